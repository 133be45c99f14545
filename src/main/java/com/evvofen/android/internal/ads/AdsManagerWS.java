/*
 * Fetches, for a given app part, the list of ad providers from the ad manager server, away from
 * the main thread. getAdDisplayInfoForAppPartAsync wraps getAdDisplayInfoForAppPart in a
 * GingerWSTask, which runs it in the background and reports loading state, result or error to a
 * GingerWSCallback on the main thread. The synchronous path builds a query URL from app, device
 * and user identifiers, fetches it with doGet, reads the body with readFully and turns each entry
 * of the adProviders JSON array into an AdProvider. The server base URL is the shared
 * Definitions.AD_MANAGER_SERVER field, which setBaseUrlFromPref may overwrite.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.BasicNameValuePair;
import com.evvofen.android.internal.utils.http.NameValuePair;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsManagerWS {
	/**
	 * Path plus query separator appended after the server base URL; the encoded arguments follow
	 * the "?" directly, so the full URL is base, this path, then the URLEncodedUtils output.
	 */
	private static String AdDisplayInfoForAppPart="/AdDisplayInfo?";
	
    private static final String TAG = AdsManagerWS.class.getSimpleName();
    /**
     * Gates both the server switch in setBaseUrlFromPref and the logging of request URLs and
     * response bodies.
     */
    private static boolean DBG = true;
    
    /**
     * Used only to read the device type when building the request arguments.
     */
    private Context iContext;

    public AdsManagerWS(Context context) {
        this.iContext = context;
    }
    
    /**
     * Writes one of two server base URLs into the shared Definitions.AD_MANAGER_SERVER, chosen by
     * the pref_interest_use_client_dev boolean preference (false when unset); when DBG is false
     * the existing value is left as is. It must run before a request is built for the choice to
     * take effect.
     */
    static public void setBaseUrlFromPref(Context context)
    {
    	if(DBG)
    	{
    		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean useDev = pref.getBoolean("pref_interest_use_client_dev", false); 
            Definitions.AD_MANAGER_SERVER= (useDev) ? "http://clientdev.ads.example:8083" : "https://addisplayinfo.ads.example";
    	}
    	
    }

    /**
     * Creates and immediately starts a task that runs getAdDisplayInfoForAppPart in the
     * background; on success the callback receives the List<AdProvider> typed as Object, and the
     * caller keeps the returned task, for example to cancel it.
     */
    public GingerWSTask getAdDisplayInfoForAppPartAsync(final String aAppPart, GingerWSCallback aCallback){
        GingerWSTask retVal = new GingerWSTask(aCallback, "getAdDisplayInfoForAppPart"){
            @Override
            public Object executeTask() throws Throwable {
                return getAdDisplayInfoForAppPart(aAppPart);
            }
        };
        
        // AsyncTask.execute must be called on the main thread; onPreExecute then reports
        // onLoad(true) before the background work begins.
        retVal.execute();
        return retVal;
    } 
    
    /**
     * Connects to the ad manager to get more information about the ads to display for an app part.
     * @param aAppPart - The part in the app that the ads will be displayed
     * @return - List of {@link AdProvider} which knows how to fetch appropriate 
     * ads from various companies
     * @throws Throwable
     * @see AdProvider
     */
    private List<AdProvider> getAdDisplayInfoForAppPart(String aAppPart) throws Throwable {
        // Initial capacity only; the builder grows if the URL is longer.
        StringBuilder sb = new StringBuilder(256);
        sb.append(Definitions.AD_MANAGER_SERVER);
        sb.append(AdDisplayInfoForAppPart);
        
        // The order of the pairs added below fixes the order of parameters in the query string.
        List<NameValuePair> argList = new LinkedList<NameValuePair>();
        
        argList.add(new BasicNameValuePair("appPart", aAppPart)); 
        argList.add(new BasicNameValuePair("deviceType", Utils.getDeviceType(iContext)));
        argList.add(new BasicNameValuePair("deviceModel", Build.MODEL));
        argList.add(new BasicNameValuePair("machineId", Pref.getPref().getUUID()));
        argList.add(new BasicNameValuePair("adid", AdvertisingID.getInstance().getAdId()));
        argList.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
        argList.add(new BasicNameValuePair("clientVersion", Pref.getPref().getAppVersion()));  
        
        // Encodes every name and value with UTF-8 and joins them into the query string that
        // follows the "?" added above.
        String args = URLEncodedUtils.format(argList, "UTF-8");
        sb.append(args);
        String url = sb.toString();

        // Throws for any status other than 200 or 204; an empty body makes the JSONObject
        // constructor below throw a JSONException.
        String res = doGet(url);

        // The response must be a JSON object holding an adProviders array; a missing key throws
        // JSONException, which GingerWSTask hands to onFailure.
        JSONArray array = new JSONObject(res).getJSONArray("adProviders");
        ArrayList<AdProvider> providers = new ArrayList<AdProvider>();
        for (int i = 0; i < array.length(); i++) {
            // Each array element is passed whole to the AdProvider constructor, so providers keep
            // the server's order.
            providers.add(new AdProvider(array.getJSONObject(i)));
        }
        return providers;
    }

	/**
     * This utility method sends an HTTP Post request to the given URL with the given plain-text contents
     * @param aUrl The URL to send the request to
     * @param aJsonData The plain-text contents to send in the body of the Post request
     * @return The response received in reply to the request
     * @throws Throwable
     */
    private String doPost(String aUrl, String aJsonData) throws Throwable {
        // Stays null when the connection yields no input stream.
        String response = null;
        if (DBG) {
            Log.i(TAG, "doPost to url: " + aUrl + "\nWith data: " + aJsonData);
        }
        InputStream in = null;

        HttpURLConnection conn = null;
        try {
            // getBytes() uses the platform default charset; Content-Length below is this byte
            // count, not the character count.
            byte[] data = aJsonData.getBytes();
            URL url = new URL(aUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 15 second connect and read timeouts, longer than the 12 seconds doGet uses.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setUseCaches(false);
            
            // The body must be written and the stream closed before the response code is read.
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            int httpCode = conn.getResponseCode();
            String httpMessage = conn.getResponseMessage();

            in = conn.getInputStream();
            if (in != null) {
                response = readFully(in);
            }

            if (DBG) {
                Log.i(TAG, "Http code " + httpMessage + " - " + httpCode + ". Response is: " + response);
            }

            // Only 200 and 204 count as success; other codes throw ServerHttpException carrying
            // the response body read above.
            if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ServerHttpException(aUrl, httpCode, httpMessage, response);
            }

        } finally {
            // Runs on every path, including thrown exceptions, so the stream is closed and the
            // connection released.
            if (in != null) {
                Utils.closeStream(in);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }
    
    /**
     * Sends a GET with an Accept: application/json header and 12 second connect and read timeouts,
     * and returns the whole body decoded as UTF-8.
     */
    protected String doGet(String aUrl) throws Throwable {      
        HttpURLConnection urlConnection = null;
        String retVal;
        InputStream is = null;
        try {
            if (DBG) {
                Log.i(TAG, "doGet from url: " + aUrl);
            }
            
            int timeout = 12 * 1000;
            URL u = new URL(aUrl);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();
            int httpCode = urlConnection.getResponseCode();
            String httpMessage = urlConnection.getResponseMessage();

            // The status is checked before the body is read, so failure exceptions carry an empty
            // body string.
            if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ServerHttpException(aUrl, httpCode, httpMessage, "");
            }

            if (DBG) {
                Log.i(TAG, "GingerStoreWS - Http result: " + httpCode + " - " + httpMessage);
            }
            is = urlConnection.getInputStream();                    
            // Reads until end of stream; a read that exceeds the 12 second timeout throws and
            // skips straight to the finally block.
            retVal = readFully(is);
            if (DBG) {
                Log.i(TAG, "Recv:");
                Log.i(TAG, retVal);
            }
        } finally {
            if (is != null) {
                Utils.closeStream(is);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return retVal;
    }

    /**
     * Collects the whole stream in memory in 4096-byte chunks and decodes it once at the end;
     * decoding per chunk could split a multi-byte UTF-8 character across two reads. An empty
     * stream yields an empty string.
     */
    private String readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int length = inputStream.read(buffer);
            if (length == -1) {
                break;
            }
            baos.write(buffer, 0, length);
        }
        buffer = baos.toByteArray();
        baos.close();
        String text = new String(buffer, "UTF-8");
        return text;
    }
    
  //////////////////////////////////////
    //      -- Inner Classes --
    //////////////////////////////////////
    public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
        private GingerWSCallback iCallback;
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the main
         * thread, an ordering AsyncTask provides.
         */
        private Object iResult;
        /**
         * Holds whatever executeTask threw; consulted only when iResult is null.
         */
        private Throwable iError;
        private String iCallName;

        public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
            this.iCallback = aCallback;
            this.iCallName = aCallName;
        }

        /**
         * Runs on the main thread before doInBackground, telling the callback that loading has
         * started.
         */
        @Override
        protected void onPreExecute() {
            if (iCallback != null) {
                iCallback.onLoad(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) { 
            // ThreadNamer is started before executeTask and finished after it; because the catch
            // below takes every Throwable, finish is reached on success and failure alike.
            ThreadNamer threadNamer = new ThreadNamer(this).start();
            try {
                iResult = executeTask();
            } catch (Throwable e) {
                Log.w(TAG, "exception during " + iCallName + " !", e);
                iError = e;
            }
            threadNamer.finish();
            return null;
        }

        /**
         * On the main thread, reports onLoad(false) first, then onSuccess or onFailure; if
         * executeTask returned null without throwing, neither of the two is called.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (iCallback != null) {
                if (isCancelled()) {
                    iCallback.onCancelled();
                } else {
                    iCallback.onLoad(false);
                    if (iResult != null) {
                        iCallback.onSuccess(iResult);
                    } else if (iError != null) {
                        iCallback.onFailure(iError);
                    }

                }
            }
        }

        /**
         * Runs on the main thread in place of onPostExecute after cancellation, ending the loading
         * state before reporting the cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (iCallback != null) {
                iCallback.onLoad(false);
                iCallback.onCancelled();
            }
        }

        /**
         * Runs on the background thread; a non-null return value reaches onSuccess and anything
         * thrown reaches onFailure.
         */
        public abstract Object executeTask() throws Throwable;
    }

}
