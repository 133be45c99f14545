/*
 * Each public call passes a server path to postAsync, which builds a GingerWSTask (the inner class
 * below). In the background the task serialises the InterestWSObject, adds an interestId only for
 * removal, posts it with doPost and parses the JSON reply through parseInterests. The outcome
 * reaches the callback on the main thread; any exception, including doPost's ServerHttpException
 * or a JSONException from a malformed reply, ends as onFailure. The server base is read from the
 * static Definitions.INTERESTS_SERVER when the task runs, so setBaseUrlFromPref affects only calls
 * that run after it.
 */
package com.evvofen.android.internal.lib.ws;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ws.response.InterestWSObject;
import com.evvofen.android.internal.panel.interests.InterestActionObject;
import com.evvofen.android.internal.panel.interests.IntersetList;
import com.evvofen.android.internal.panel.interests.IntersetObject;
import com.evvofen.android.internal.utils.ThreadNamer;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the interests server (Definitions.INTERESTS_SERVER): the user's interests, those found
 * in a sentence, and the removal of one. Each call posts the user's InterestWSObject and answers
 * the user's IntersetList.
 */
public class InterestWS extends HttpWS {

    private static final String TAG = InterestWS.class.getSimpleName();

    /**
     * The developers' server when the interests settings ask for it ("pref_interest_use_client_dev"),
     * else the production one.
     */
    public static void setBaseUrlFromPref() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext());
        boolean useDev = pref.getBoolean("pref_interest_use_client_dev", false);
        // This writes a shared static, so it changes the base for every InterestWS call, not just
        // this instance's.
        Definitions.INTERESTS_SERVER = useDev ? Definitions.INTERESTS_SERVER_DEV : Definitions.INTERESTS_SERVER_PROD;
    }

    public GingerWSTask getCurrentInterestsAsync(InterestWSObject aRequest, InterestWSCallback aCallback) {
        return postAsync("/interests/current", aRequest, null, aCallback);
    }

    public GingerWSTask reloadCurrentInterestsAsync(InterestWSObject aRequest, InterestWSCallback aCallback) {
        return postAsync("/interests/reload", aRequest, null, aCallback);
    }

    public GingerWSTask getInterestsFromSentenceAsync(InterestWSObject aRequest, InterestWSCallback aCallback) {
        return postAsync("/interests/fromSentence", aRequest, null, aCallback);
    }

    public GingerWSTask removeInterestAsync(InterestWSObject aRequest, IntersetObject aRemoved, InterestWSCallback aCallback) {
        return postAsync("/interests/remove", aRequest, aRemoved.interestId, aCallback);
    }

    private GingerWSTask postAsync(final String aMethod, final InterestWSObject aRequest, final String aInterestId,
                                   InterestWSCallback aCallback) {
        GingerWSTask task = new GingerWSTask(aCallback, aMethod) {
            @Override
            protected Object executeTask() throws Throwable {
                JSONObject body = aRequest.toJSON();
                // putOpt skips a null value, so only removeInterestAsync sends interestId; the
                // other calls post the user object alone.
                body.putOpt("interestId", aInterestId);
                // For removal the url is INTERESTS_SERVER + "/interests/remove"; the same path is
                // the call name logged on failure.
                return parseInterests(new JSONObject(doPost(Definitions.INTERESTS_SERVER + aMethod, body.toString())));
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * {"category", "hasChanged", "interests": [{"id", "category", "title", "subTitle", "picUrl",
     * "actions": [{"title", "url", "category"}]}]}
     */
    private static IntersetList parseInterests(JSONObject aJson) throws Throwable {
        // A reply without category gets "Combined", hasChanged defaults to false, and a missing
        // interests array yields an empty list.
        IntersetList list = new IntersetList(aJson.optString("category", "Combined"));
        list.hasChanged = aJson.optBoolean("hasChanged", false);
        JSONArray interests = aJson.optJSONArray("interests");
        for (int i = 0; interests != null && i < interests.length(); i++) {
            JSONObject interest = interests.getJSONObject(i);
            List<InterestActionObject> actions = new Vector<InterestActionObject>();
            JSONArray actionsJson = interest.optJSONArray("actions");
            for (int j = 0; actionsJson != null && j < actionsJson.length(); j++) {
                JSONObject action = actionsJson.getJSONObject(j);
                // An action without its own category inherits its interest's category; a missing
                // title or url throws and fails the whole call.
                actions.add(new InterestActionObject(action.getString("title"), action.getString("url"),
                        action.optString("category", interest.getString("category"))));
            }
            // id, category and title are required, while subTitle and picUrl fall back to empty
            // strings.
            list.addInterestObject(new IntersetObject(interest.getString("id"), interest.getString("category"),
                    interest.getString("title"), interest.optString("subTitle"), interest.optString("picUrl"), actions));
        }
        return list;
    }

    /** One call: onLoad(true), then onLoad(false) and onSuccess or onFailure, or onCancelled. */
    public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
        private final GingerWSCallback iCallback;
        private final String iCallName;
        private Object iResult;
        private Throwable iError;

        public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
            iCallback = aCallback;
            iCallName = aCallName;
        }

        /**
         * Runs on the worker thread; what it returns is handed to onSuccess, and what it throws to
         * onFailure.
         */
        protected abstract Object executeTask() throws Throwable;

        @Override
        protected void onPreExecute() {
            if (iCallback != null) {
                iCallback.onLoad(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The catch takes every Throwable, so finish runs whether executeTask returns or
            // throws.
            ThreadNamer threadNamer = new ThreadNamer(this).start();
            try {
                // iResult and iError are set on the worker thread and read in onPostExecute;
                // AsyncTask makes these writes visible to the main thread.
                iResult = executeTask();
            } catch (Throwable e) {
                Log.w(TAG, "exception during " + iCallName, e);
                iError = e;
            }
            threadNamer.finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With a null callback the result is dropped without notice.
            if (iCallback != null) {
                iCallback.onLoad(false);
                if (iError != null) {
                    iCallback.onFailure(iError);
                } else {
                    iCallback.onSuccess(iResult);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task reaches here instead of onPostExecute, so the callback gets
            // onCancelled without onLoad(false).
            if (iCallback != null) {
                iCallback.onCancelled();
            }
        }
    }
}
