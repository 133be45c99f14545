/*
 * Requests ads from a remote ad server over HTTP and delivers them to an AdProviderListener.
 * postAdRequestAsync wraps postAdRequest in a GingerAdWSTask, an AsyncTask. Its background step
 * stores either the result or the thrown error, and onPostExecute reports the ad list, the error
 * message or a cancellation. postAdRequest builds a JSON body describing the device, placement and
 * ad count, sends it through doPost and parses the reply with AdProperties. Connect and read
 * timeouts are 2 s on Wi-Fi and 3 s otherwise.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GingerAdsWS {

	private static final String TAG = GingerAdsWS.class.getSimpleName();
	private static final boolean DBG = false;
	private Context iContext = null;
	public static final String GINGER_ADS_PROVIDER_URL = "https://www.ads-server.example/areq";


	public GingerAdsWS(Context aContext) {
		super();
		iContext = aContext;
	}

	/**
	 * runs a web-service call in the background and reports the result to the callback
	 */
	public abstract class GingerAdWSTask extends AsyncTask<Void, Void, Void> {
		private String iCallName;
		private AdProviderListener iCallback;
		private Object iResult;
		private Throwable iError;

		public GingerAdWSTask(AdProviderListener aCallback, String aCallName) {
			iCallback = aCallback;
			iCallName = aCallName;
		}

		/**
		 * Subclasses supply the work; anything it throws is caught in doInBackground and kept as
		 * iError.
		 */
		public abstract Object executeTask() throws Throwable;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			ThreadNamer threadNamer = new ThreadNamer(this).start();
			long startTime = System.currentTimeMillis();

			try {
				// When executeTask throws, iResult stays null, so onPostExecute takes the error
				// branch.
				iResult = executeTask();
			}
			catch (Throwable e) {
				Log.w(TAG, "exception during " + iCallName + " !", e);
				iError = e;
			}
			long wsTime = System.currentTimeMillis() - startTime;

			// Runs after the catch, so it pairs with start on both the success and the failure
			// path.
			threadNamer.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (iCallback != null) {
				if (this.isCancelled()) {
					iCallback.onAdError("Load Canceled");
				}
				else {
					// If executeTask returns null without throwing, neither the result nor the
					// error is set and no callback fires.
					if (iResult != null) {
						// executeTask must return an ArrayList of AdProperties for this cast to
						// succeed.
						iCallback.onAdLoaded((ArrayList<AdProperties>) iResult);
					}
					else {
						// on error get a string projecting the error results
						if (iError != null) {
							iCallback.onAdError(iError.getMessage());
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (iCallback != null) {
				iCallback.onAdError("Load Canceled");
			}
		}
	}

	// POST requests

	/**
	 * posts an ad request in the background, see {@link #postAdRequest(AdsRequestInfo)}
	 */
	public GingerAdWSTask postAdRequestAsync(final AdsRequestInfo adsWSObject, AdProviderListener aCallback) {
		// The call name only appears in the warning logged when the task throws.
		GingerAdWSTask retVal = new GingerAdWSTask(aCallback, "post Interests Report"
		) {
			@Override
			public Object executeTask() throws Throwable {
				return postAdRequest(adsWSObject);
			}
		};

		// AsyncTask.execute must be called on the main thread; the returned task can be cancelled,
		// which leads to onCancelled reporting "Load Canceled".
		retVal.execute();
		return retVal;
	}

	/**
	 * Runs on the background thread and returns the parsed ads; HTTP, JSON or parse failures
	 * propagate to GingerAdWSTask as iError.
	 */
	private List<AdProperties> postAdRequest(AdsRequestInfo adsWSObject) throws Throwable {
		// build the ad request
		StringBuilder lUrl = new StringBuilder(256);
		lUrl.append(GINGER_ADS_PROVIDER_URL);
		String base = lUrl.toString();

		String jsonString;
		JSONObject json = new JSONObject();
		json.put("page_url", adsWSObject.bannerPosition);
		json.put("referrer_url", "ginger");
		json.put("device_model", Build.MODEL);
		json.put("device_os", "android");
		json.put("ad_size",  adsWSObject.imageSize);
		// Whole seconds since the epoch, e.g. 12345678 ms becomes "12345".
		Long timestamp = System.currentTimeMillis() / 1000;
		String ts = timestamp.toString();
		json.put("timestamp",ts);
		json.put("user_agent", generateUserAgent());
		json.put("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
		json.put("json_reply", "1");
		json.put("gaid", AdvertisingID.getInstance().getAdId());

		json.put("num_ad", adsWSObject.numOfAds);


		jsonString = json.toString();

		long startTime = System.currentTimeMillis();
		// doPost throws on any status other than 200 or 204, so parsing only happens after a
		// successful reply.
		String json1 = doPost(base, jsonString);
		long wsTime = System.currentTimeMillis() - startTime;
		List<AdProperties> gingerAdPropertiesList = AdProperties.getAdPropertiesFromJsonForGinger(json1);
		return gingerAdPropertiesList;
	}


	/**
	 * On API 17+ with a context, returns the WebView default user agent. Otherwise it rebuilds a
	 * browser-style agent from the text inside the first parentheses of http.agent. For example,
	 * "Dalvik/1.6.0 (Linux; U; Android 4.1.2; M Build/B)" becomes "Mozilla/5.0 (Linux; U; Android
	 * 4.1.2; M Build/B; wv) AppleWebKit/…". It returns "" when no such parentheses exist.
	 */
	private String generateUserAgent() {
		String userAgentString = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && iContext != null) {	//Android 4.2 and later
			userAgentString = WebSettings.getDefaultUserAgent(iContext);
		}
		else {	//pre 4.2
			String userAgentFromHttpAgentString = System.getProperty("http.agent");
			if (userAgentFromHttpAgentString.isEmpty()) {
				userAgentString = "";
			}
			else {
				int indexOfLeft = userAgentFromHttpAgentString.indexOf("(");
				int indexOfRight = userAgentFromHttpAgentString.indexOf(")");
				if (indexOfLeft >= 0 && indexOfRight >= 0 && indexOfLeft < indexOfRight) {
					// The substring ends just after the first ")", so the replace below changes
					// exactly that one bracket.
					String deviceModule = userAgentFromHttpAgentString.substring(indexOfLeft + 1, indexOfRight + 1);
					deviceModule = deviceModule.replace(")", "; wv)");
					userAgentString = "Mozilla/5.0" + " (" + deviceModule + " AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36";
				}
			}
		}
		return userAgentString;
	}



	/**
	 * execute a POST request to the server
	 *
	 * @param url             to post
	 * @param jsonData        encoded data
	 * @return result
	 * @throws Throwable
	 */
	private String doPost(String url, String jsonData) throws Throwable {
		String retVal = null;
		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			byte[] dataBytes = jsonData.getBytes();

			URL address = new URL(url);
			connection = (HttpURLConnection) address.openConnection();


			final int NORMAL_CONNECTION_TIMEOUT = 3000;
			final int NORMAL_READ_TIMEOUT = 3000;

			final int LOCALE_CONNECTION_TIMEOUT = 2000;
			final int LOCALE_READ_TIMEOUT = 2000;

			final boolean isWiFi = NetworkUtils.isConnectedToWiFi(iContext);
			// Wi-Fi gets the shorter 2000 ms timeouts; other connections get 3000 ms.
			connection.setConnectTimeout(isWiFi ? LOCALE_CONNECTION_TIMEOUT : NORMAL_CONNECTION_TIMEOUT);
			connection.setReadTimeout(isWiFi ? LOCALE_READ_TIMEOUT : NORMAL_READ_TIMEOUT);

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The length is taken from the same bytes written below, so header and body agree.
			connection.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
			connection.setUseCaches(false);


			OutputStream os = connection.getOutputStream();
			os.write(dataBytes);
			os.close();

			// getResponseCode sends the request and waits for the status before the body is read.
			int httpCode = connection.getResponseCode();
			String httpMessage = connection.getResponseMessage();

			is = connection.getInputStream();
			if (is != null) {
				retVal = readFully(is);
			}

			// Only 200 and 204 count as success; any other code throws with whatever body was
			// read.
			if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_NO_CONTENT) {    // HTTP 204 == success
				throw new ServerHttpException(url, httpCode, httpMessage, retVal);
			}
		}
		finally {
			if (is != null) {
				Utils.closeStream(is);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * execute a GET request to the server
	 *
	 * @param url to get
	 * @return result
	 * @throws Throwable
	 */
	private String doGet(String url) throws Throwable {
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		URL u;
		String retVal;
		try {
			final int NORMAL_CONNECTION_TIMEOUT = 3000;
			final int NORMAL_READ_TIMEOUT = 3000;

			final int LOCALE_CONNECTION_TIMEOUT = 2000;
			final int LOCALE_READ_TIMEOUT = 2000;

			final boolean isWiFi = NetworkUtils.isConnectedToWiFi(iContext);
			int connectionTimeout = isWiFi ? LOCALE_CONNECTION_TIMEOUT : NORMAL_CONNECTION_TIMEOUT;
			int readTimeout = isWiFi ? LOCALE_READ_TIMEOUT : NORMAL_READ_TIMEOUT;
			u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.connect();

			int httpCode = urlConnection.getResponseCode();
			String httpMessage = urlConnection.getResponseMessage();

			if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_NO_CONTENT) {    // HTTP 204 == success
				is = urlConnection.getInputStream();
				retVal = readFully(is);
			}
			else {
				throw new ServerHttpException(url, httpCode, httpMessage, "");
			}
		}
		finally {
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
	 * Copies the stream in 4 KB chunks until read returns -1 and decodes everything as UTF-8 at
	 * the end, so multi-byte characters split across chunks still decode correctly; the caller
	 * closes the stream.
	 */
	private String readFully(InputStream inputStream) throws IOException {
		int bufferSize = 0x1000; // 4K
		byte[] buffer = new byte[bufferSize];

		int wasRead = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while ((wasRead = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, wasRead);
		}
		buffer = baos.toByteArray();
		baos.close();

		return new String(buffer, "UTF-8");
	}


}
