/*
 * Posts a map of values as JSON to a method path on the events server, on a background AsyncTask
 * that reports back through a callback. sendAsync wraps send in an anonymous GingerWSTask and
 * starts it. The task runs send off the main thread, keeps its result or thrown error, and reports
 * to the callback on the main thread. The callback gets onLoad(true) before the work starts and
 * onLoad(false) before the outcome or cancellation is reported.
 */
package com.evvofen.android.internal.lib.ws;

import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.utils.ThreadNamer;

import java.util.Map;

import org.json.JSONObject;

public class SodaEventsWS extends HttpWS {
    private static final String TAG = SodaEventsWS.class.getSimpleName();
    private static boolean DBG = false;
    
    /**
     * These are path suffixes meant to be passed as aMethodName; send appends them to the server
     * base.
     */
    public static String SendEventMethod = "/SodaForwader/v1/Forward/sendEvent";
    public static String SendUserProfileMethod = "/SodaForwader/v1/Forward/sendUserProfile";

    public GingerWSTask sendAsync(final String aMethodName, final Map aParams, final GingerWSCallback aCallback) {
        GingerWSTask retVal = new GingerWSTask(aCallback, "send Event Async") {

            @Override
            public Object executeTask() throws Throwable {
                return send(aMethodName, aParams);
            }
        };
        // AsyncTask requires execute() to run on the main thread, so sendAsync must be called
        // there. The returned task lets the caller cancel it.
        retVal.execute();
        return retVal;
    }

    private String send(String aMethodName, final Map aParams) throws Throwable {
        StringBuilder sb = new StringBuilder(256);
        sb.append(Definitions.SODA_EVENTS_SERVER);
        sb.append(aMethodName);
        String url = sb.toString();
        JSONObject jObject = new JSONObject(aParams);
        String jsonString = jObject.toString();
        if (DBG) {
            String prettyJson = jObject.toString(4);
            Log.i(TAG, prettyJson);
        }
        return doPost(url, jsonString);
    }

    public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
        private GingerWSCallback iCallback;
        private String iCallName;
        private Object iResult;
        private Throwable iError;

        public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
            iCallback = aCallback;
            iCallName = aCallName;
        }

        public abstract Object executeTask() throws Throwable;

        @Override
        protected void onPreExecute() {
            if (iCallback != null) {
                iCallback.onLoad(true);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            ThreadNamer threadNamer = new ThreadNamer(this).start();

            try {
                // Any Throwable, not only exceptions, is caught here. The failure is kept in
                // iError and reported through onFailure instead of ending the worker thread.
                iResult = executeTask();
            } catch (Throwable aError) {
                Log.w(TAG, "exception during " + iCallName + " !", aError);
                iError = aError;
            }

            threadNamer.finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aResult) {
            super.onPostExecute(aResult);

            if (iCallback != null) {
                if (isCancelled()) {
                    iCallback.onCancelled();
                } else {
                    iCallback.onLoad(false);
                    // A non-null result wins over any error. If send returned null and nothing was
                    // thrown, neither onSuccess nor onFailure is called.
                    if (iResult != null) {
                        iCallback.onSuccess(iResult);
                    } else if (iError != null) {
                        iCallback.onFailure(iError);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (iCallback != null) {
                iCallback.onLoad(false);
                iCallback.onCancelled();
            }
        }
    }
}
