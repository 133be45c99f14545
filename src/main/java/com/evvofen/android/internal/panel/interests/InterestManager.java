/*
 * A lazily created singleton that keeps one combined list of interests for the current user and
 * syncs it with the InterestWS web service. Every request is built from an InterestWSObject that
 * holds the user id, home and current location, current app and a local timestamp, and building it
 * first re-reads those values from shared preferences. Fetch, reload and remove calls replace the
 * list contents on success and fire the list-updated listener. A sentence query replaces the list
 * only when the server marks the result as changed, and then raises the notification count and
 * fires the count listener. Failures, cancels and load events are only logged when DBG is on.
 */
package com.evvofen.android.internal.panel.interests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.InterestWS;
import com.evvofen.android.internal.lib.ws.InterestWSCallback;
import com.evvofen.android.internal.lib.ws.response.InterestWSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InterestManager {

    public final static String TAG =  InterestManager.class.getSimpleName();
    /**
     * DBG gates only the Log.d calls; the Log.i calls in getInterestWSObject and addNotifications
     * log regardless.
     */
    private static boolean DBG = false;

    /**
     * These are static and are overwritten by setValuesFromPref, which runs at the start of every
     * request build.
     */
    private static String iCurrentUser = "aid";
    private static String iCurrentLocation = "Tel Aviv, Israel";
    private static String iCurrentHomeLocation = "Tel Aviv, Israel";


    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static InterestManager instance = null;


    public final static String CATEGORY_SHOPPING = "SHOPPING";
    public final static String CATEGORY_TRAVEL = "TRAVEL";

    /**
     * This one list object is cleared and refilled in place, so any list reference handed out
     * earlier sees later server results.
     */
    private IntersetList iIntersetList = new IntersetList("Combined");

    private OnNotificationsCountChangeListener iOnNotificationsCountChangeListener;
    private OnIntersestsListUpdatedListener iOnIntersestsListUpdatedListener;

    /**
     * Raised by one per changed sentence query and reset by clearNotifications; both report the
     * old and new values to the count listener.
     */
    private int iNotificationsCount = 0;

    public interface OnNotificationsCountChangeListener {
        void OnNotificationsCountChanged(int aPreviousCount, int aCurrentCount);
    }

    public interface OnIntersestsListUpdatedListener {
        void OnIntersestsListUpdated();
    }

    public static InterestManager getInstance(){
        if (instance == null) {
            instance = new InterestManager();
        }

        return instance;
    }

    private void InterestManager(){
    }

    private Context getContext(){
        return AppController.getInstance().getApplicationContext();
    }

    /**
     * The local list is cleared first, so an empty server result empties it. The items themselves
     * are the response's objects, not copies.
     */
    private void loadInterestsFromLists(IntersetList aResutlsInterests){

        iIntersetList.intersetObjectList.clear();

        for(IntersetObject newItem : aResutlsInterests.intersetObjectList){
            iIntersetList.addInterestObject(newItem);
        }

    }

    /**
     * Returns the backing Vector itself, so callers see, and can change, the live contents.
     */
    public List<IntersetObject> getCurrentUserInterestsList(){
        return iIntersetList.intersetObjectList;
    }

    public IntersetList getCurrentUserInterests(){
        return iIntersetList;
    }

    /**
     * Same success handling as getCurrentUserInterestsFromServer; only the InterestWS call
     * differs. No sentence is sent because lastQuery is passed as null.
     */
    public void reloadCurrentUserInterestsFromServer(){
        if (DBG) Log.d(TAG, "getCurrentUserInterestsList");

        InterestWS wsTask = new InterestWS();
        wsTask.reloadCurrentInterestsAsync(getInterestWSObject(null), new InterestWSCallback(){
            @Override
            public void onSuccess(Object aResponse) {
                if (DBG) Log.d(TAG, "onSuccess");
                // The cast assumes the service always hands back an IntersetList; any other type
                // throws ClassCastException inside the callback.
                final IntersetList resutlsInterests = (IntersetList)aResponse;
                loadInterestsFromLists(resutlsInterests);
                if(iOnIntersestsListUpdatedListener != null) {
                    iOnIntersestsListUpdatedListener.OnIntersestsListUpdated();
                }
            }
            @Override
            public void onFailure(Throwable aErr) {
                if (DBG) Log.d(TAG, "onFailure");
            }
            @Override
            public void onCancelled() {
                if (DBG) Log.d(TAG, "onCancelled");
            }
            @Override
            public void onLoad(boolean aLoading) {
                if (DBG) Log.d(TAG, "onLoad - " + aLoading);
            }
        });
    }
    public void getCurrentUserInterestsFromServer(){
        if (DBG) Log.d(TAG, "getCurrentUserInterestsFromServer");

        InterestWS wsTask = new InterestWS();
        wsTask.getCurrentInterestsAsync(getInterestWSObject(null), new InterestWSCallback(){
            @Override
            public void onSuccess(Object aResponse) {
                if (DBG) Log.d(TAG, "onSuccess");
                final IntersetList resutlsInterests = (IntersetList)aResponse;
                loadInterestsFromLists(resutlsInterests);
                if(iOnIntersestsListUpdatedListener != null) {
                    iOnIntersestsListUpdatedListener.OnIntersestsListUpdated();;
                }
            }
            @Override
            public void onFailure(Throwable aErr) {
                if (DBG) Log.d(TAG, "onFailure");
            }
            @Override
            public void onCancelled() {
                if (DBG) Log.d(TAG, "onCancelled");
            }
            @Override
            public void onLoad(boolean aLoading) {
                if (DBG) Log.d(TAG, "onLoad - " + aLoading);
            }
        });
    }

    /**
     * aContext is only passed on to addNotifications. The query result is applied asynchronously
     * in the callback, not before this method returns.
     */
    public void queryInterest(String aSentence, final Context aContext) {
        if (DBG) Log.d(TAG, "queryInterest: " + aSentence + "|");

        InterestWS wsTask = new InterestWS();
        wsTask.getInterestsFromSentenceAsync(getInterestWSObject(aSentence), new InterestWSCallback(){
            @Override
            public void onSuccess(Object aResponse) {
                if (DBG) Log.d(TAG, "onSuccess");
                final IntersetList resutlsInterests = (IntersetList)aResponse;
                // An unchanged result leaves both the local list and the notification count
                // untouched.
                if(resutlsInterests.hasChanged) {
                    if (DBG) Log.d(TAG, "resutlsInterests hasChanged");
                    loadInterestsFromLists(resutlsInterests);
                    addNotifications(aContext);
                }
            }
            @Override
            public void onFailure(Throwable aErr) {
                if (DBG) Log.d(TAG, "onFailure");
            }
            @Override
            public void onCancelled() {
                if (DBG) Log.d(TAG, "onCancelled");
            }
            @Override
            public void onLoad(boolean aLoading) {
                if (DBG) Log.d(TAG, "onLoad - " + aLoading);
            }
        });
    }

    public void setOnNotificationsCountChangeListener(OnNotificationsCountChangeListener aListener){
        iOnNotificationsCountChangeListener = aListener;
    }
    public void setOnIntersestsListUpdatedListener(OnIntersestsListUpdatedListener aListener){
        iOnIntersestsListUpdatedListener = aListener;
    }

    /**
     * Preferences are re-read first, so the user id and locations sent are whatever
     * setValuesFromPref just loaded. The timestamp uses the device's default time zone with no
     * zone suffix, and the client IP is always sent as null.
     */
    private InterestWSObject getInterestWSObject(String aSentence){
        setValuesFromPref();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String datestring = dateFormat.format(new Date());
        String getClientTimeStamp = datestring;

        String getClientIp = null;
        String lastQuery = aSentence;
        String userId = iCurrentUser;

        String currentApplication = Pref.getPref().getCurrentApp();
        String currLocation = iCurrentLocation;
        String homeLocation = iCurrentHomeLocation;

        Log.i(TAG, "VALUES ARE -- userId: "+userId+", homeLocation: "+homeLocation+", currLocation: "+currLocation);

        return new InterestWSObject(lastQuery, getClientTimeStamp, getClientIp, userId, currentApplication, currLocation, homeLocation);
    }

    /**
     * The count has no upper bound. If no count listener is set, the change is logged at info
     * level and otherwise dropped.
     */
    private void addNotifications(Context aContext){

        if (DBG) Log.d(TAG, "addNotifications");

        // iNotificationsCount goes up by one, and the listener is given the previous and current
        // counts.
        int previousCount = iNotificationsCount;
        iNotificationsCount = iNotificationsCount + 1;
        int currentCount = iNotificationsCount;


        if(iOnNotificationsCountChangeListener!=null){
            Log.i(TAG, "OnNotificationsCountChangeListener ok");
            iOnNotificationsCountChangeListener.OnNotificationsCountChanged(previousCount, currentCount);
        }else{
            Log.i(TAG, "OnNotificationsCountChangeListener is null !!!");

        }
    }

    /**
     * Notifies even when the count was already zero, in which case the listener receives 0 for
     * both values.
     */
    public void clearNotifications(){

        int previousCount = iNotificationsCount;
        iNotificationsCount = 0;
        int currentCount = iNotificationsCount;

        if(iOnNotificationsCountChangeListener!=null){
            iOnNotificationsCountChangeListener.OnNotificationsCountChanged(previousCount, currentCount);
        }
    }

    /**
     * A null argument reloads the user id and both locations from preferences instead. Both paths
     * then reload the interests from the server.
     */
    public void setCurrentUser(String aCurrentUser){
        if(aCurrentUser != null) {
            iCurrentUser = aCurrentUser;
        } else {
            setValuesFromPref();
        }

        reloadCurrentUserInterestsFromServer();
    }
    /**
     * Unlike setCurrentUser, neither location setter triggers a server call.
     */
    public void setCurrentLocation(String aCurrentLoaction){
        if(aCurrentLoaction != null) {
            iCurrentLocation = aCurrentLoaction;
        } else{
            setValuesFromPref();
        }
    }
    public void setCurrentHomeLocation(String aCurrentHomeLocation){
        if(aCurrentHomeLocation != null) {
            iCurrentHomeLocation = aCurrentHomeLocation;
        } else{
            setValuesFromPref();
        }
    }
    /**
     * The literal list value "this device" stands for the device itself and is replaced by the
     * advertising id. When that id is null or empty, the stored UUID is used instead.
     */
    private void setValuesFromPref(){
        //get from shared pref
        String currentUserId = readPref("pref_interests_user_id", "pref_custom_id_editor", R.string.interests_user_ids_default_value);

        String adid = AdvertisingID.getInstance().getAdId();
        if (adid == null || adid.isEmpty()) {
            adid = Pref.getPref().getUUID();
        }

        currentUserId = currentUserId.equals("this device") ? adid : currentUserId;

        iCurrentUser = currentUserId;
        iCurrentHomeLocation = readPref("pref_interests_home_location", "pref_custom_home_location_editor", R.string.interests_home_location_default_value);;
        iCurrentLocation = readPref("pref_interests_current_location", "pref_custom_current_location_editor", R.string.interests_location_default_value);;
    }

    /**
     * Reads the list preference, falling back to the resource default. If the chosen value
     * contains "custom" in any letter case, for example "Custom", the free-text preference under
     * aKeyForCustom is returned instead, with the same default.
     */
    private String readPref(String aKeyForList,String aKeyForCustom ,int aResIdDefaultValue)
    {
        Context context = AppController.getInstance().getApplicationContext();
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        String defaultValue = context.getResources().getString(aResIdDefaultValue);
        String valueFromList = sharedPrefs.getString(aKeyForList, defaultValue);
        String valueToReturn = valueFromList;

        if(valueFromList.toLowerCase().contains("custom")){
            //read from custom edittext
            valueToReturn = sharedPrefs.getString(aKeyForCustom, defaultValue);
        }

        return valueToReturn;
    }


    /**
     * A null object is ignored. On success the server's list replaces the local one, rather than
     * the single local removal being kept as is.
     */
    public void onInterestObjectRemoved(IntersetObject aRemovedObject){
        if(aRemovedObject != null){
            InterestWS wsTask = new InterestWS();
            wsTask.removeInterestAsync(getInterestWSObject(null), aRemovedObject, new InterestWSCallback() {
                @Override
                public void onSuccess(Object aResponse) {
                    final IntersetList resutlsInterests = (IntersetList)aResponse;
                    loadInterestsFromLists(resutlsInterests);
                    if(iOnIntersestsListUpdatedListener != null) {
                        iOnIntersestsListUpdatedListener.OnIntersestsListUpdated();;
                    }
                }
                @Override
                public void onFailure(Throwable aErr) {
                    if (DBG) Log.d(TAG, "aRemovedObject - onFailure");
                }
                @Override
                public void onCancelled() {
                    if (DBG) Log.d(TAG, "aRemovedObject - onCancelled");
                }
                @Override
                public void onLoad(boolean aLoading) {
                    if (DBG) Log.d(TAG, "onLoad - " + aLoading);
                }
            });
        }
    }

}
