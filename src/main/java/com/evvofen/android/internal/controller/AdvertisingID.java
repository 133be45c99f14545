package com.evvofen.android.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Holds the Google advertising id and the limit-ad-tracking state of the user.
 */
public class AdvertisingID {
    private static final String TAG = AdvertisingID.class.getName();
    private static final boolean DBG = false;

    private static final String PREF_AD_ID = "ad_id";
    private static final String PREF_AD_ID_PULL_TIME = "ad_id_pull_time";
    private static final String PREF_AD_OPT_OUT = "ad_opt_out";
    private static final String PREF_AD_OPT_OUT_PULL_TIME = "ad_opt_out_pull_time";

    private static AdvertisingID sInstance;

    private String iAdId;
    private boolean iAdOptOut;

    private Thread iPullAdIdThread;

    // the time the ad id was pulled last time.
    private long iAdIdPullTime;
    /**
     * 43200000 ms is 12 hours. Because the pull time is persisted, the interval also holds across
     * process restarts.
     */
    private static final long PULL_AD_INTERVAL = 43200000L; // half a day.

    // the time the opt out of google ad was pulled last time.
    private long iAdOptOutPullTime;
    /**
     * 600000 ms is 10 minutes between limit-ad-tracking checks.
     */
    private static final long PULL_AD_OPT_OUT_INTERVAL = 600000L; // ten minutes.

    private Context iContext;

    /**
     * A call back to be executed when the pullAdId task is complete.
     */
    private Runnable iPullCallback;

    /**
     * Inits AdvertisingID instance
     */
    public static void init(Context aContext) {
        // Only the first call creates the instance. Later calls, even with another context, are
        // ignored.
        if (sInstance == null) {
            sInstance = new AdvertisingID(aContext);
        }
    }

    /**
     * Gets AdvertisingID instance
     */
    public static AdvertisingID getInstance() {
        // init() must have run before any caller uses the instance.
        if (sInstance == null) {
            throw new NullPointerException("AdvertisingID not initialized - did you forget to call init()?");
        }
        return sInstance;
    }

    /**
     * @return the advertising id, or null if it was not pulled yet.
     */
    public String getAdId() {
        return iAdId;
    }


    /**
     * @return true if the user has opt out of google ads.
     */
    public boolean isOptOut() {
        return iAdOptOut;
    }

    /**
     * Loads the persisted state first, so the interval checks in checkAdTasks() compare against
     * the last saved pull times.
     */
    private AdvertisingID(Context aContext) {
        if (aContext == null) {
            throw new NullPointerException("Can't create AdvertisingID. aContext is null!");
        }

        iContext = aContext;

        loadPref();
        checkAdTasks();
    }

    private void loadPref() {
        SharedPreferences pref = getSharedPref();

        iAdId = pref.getString(PREF_AD_ID, null);
        // A missing time defaults to 0, so a fresh install pulls at once: 0 + interval is always
        // in the past.
        iAdIdPullTime = pref.getLong(PREF_AD_ID_PULL_TIME, 0l);

        iAdOptOut = pref.getBoolean(PREF_AD_OPT_OUT, false);
        iAdOptOutPullTime = pref.getLong(PREF_AD_OPT_OUT_PULL_TIME, 0l);
    }

    /**
     * Checks all the timeout relevant tasks.
     */
    public void checkAdTasks() {
        pullAdIdIfTimePassed();
        pullAdOptOutIfTimePassed();
    }

    private boolean pullAdIdIfTimePassed() {
        boolean pulled = false;
        // Pulled at time T, the next pull is allowed from T + 43200000 on, not at T + 43199999.
        if (iAdIdPullTime + PULL_AD_INTERVAL <= System.currentTimeMillis()) {
            pullAdId();
            pulled = true;
        }

        return pulled;
    }

    private void pullAdOptOutIfTimePassed() {
        if (iAdOptOutPullTime + PULL_AD_OPT_OUT_INTERVAL <= System.currentTimeMillis()) {
            isOptOutOfGoogleAds();
        }
    }

    /**
     * Get the ad-id.
     *
     * @param aPullCallback will be called when ad-id is available
     */
    public synchronized void getAdIdAsync(Runnable aPullCallback) {
        // Replaces any pending callback, so only the latest caller is notified.
        iPullCallback = aPullCallback;

        if (iPullCallback != null) {
            // The callback runs on the caller's thread when an id is known or no pull is due. When
            // a pull thread is already running, the callback is only stored and that thread runs
            // it.
            if (hasAdId()) {
                iPullCallback.run();
                iPullCallback = null;
            } else if (iPullAdIdThread == null) {
                // we are not pulling and don't have an ad-id. will
                // try to pull if interval passed, otherwise run the callback.

                if (!pullAdIdIfTimePassed()) {
                    iPullCallback.run();
                    iPullCallback = null;
                }
            }
        }
    }

    /**
     * @return whether or not this advertising ID has an actual value
     */
    private boolean hasAdId() {
        return Utils.hasContent(iAdId);
    }

    /**
     * Try to pull the ad id from google-play. The actual call is made from a different thread.
     */
    private synchronized void pullAdId() {
        // At most one pull thread exists at a time. The pull time is saved before starting, so a
        // failed pull still waits the full interval.
        if (iPullAdIdThread == null) {
            // set pull time to prevent pull when the thread is running.
            iAdIdPullTime = System.currentTimeMillis();
            SharedPreferences.Editor edit = getSharedPref().edit();
            edit.putLong(PREF_AD_ID_PULL_TIME, iAdIdPullTime);
            edit.commit();

            // Pull the ad-id.
            iPullAdIdThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(iContext);

                        String currAdId = adInfo.getId();
                        // A null id from the service keeps the stored one. An unchanged id neither
                        // writes nor sends an event.
                        if (currAdId != null) {
                            if (iAdId == null) {
                                setAdId(currAdId, false);
                            } else if (!currAdId.equals(iAdId)) {
                                setAdId(currAdId, true);
                            }

                        }
                    } catch (Throwable t) {
                        // we catch all. since we only use the ad id for analytics purpose,
                        // a failure here does no harm to the client flow.

                        Log.e(TAG, "Unable to get ADID!", t);
                    }

                    // Cleared before the callback runs, so a callback that asks again is not left
                    // waiting on a finished thread.
                    Runnable callback;
                    synchronized (AdvertisingID.this) {
                        iPullAdIdThread = null;
                        callback = iPullCallback;
                        iPullCallback = null;
                    }

                    if (callback != null) {
                        callback.run();
                    }
                }
            });


            iPullAdIdThread.setName("PullAdvertiserIdThread");
            iPullAdIdThread.start();
        }
    }

    /**
     * aBeenUpdated is true only when a different stored id is replaced. The event receives its
     * negation, marking a first receipt.
     */
    private void setAdId(String aNewAdId, boolean aBeenUpdated) {
        iAdId = aNewAdId;

        SharedPreferences.Editor edit = getSharedPref().edit();
        edit.putString(PREF_AD_ID, iAdId);
        edit.commit();

        BIEvents.sendAdvertiserIdReceived(iAdId, iContext, !aBeenUpdated);
    }

    private SharedPreferences getSharedPref() {
        return iContext.getSharedPreferences("advertising-id-pref", Context.MODE_PRIVATE);
    }

    /**
     * The time is saved before the thread starts, so a failed check still waits the full ten
     * minutes.
     */
    private void isOptOutOfGoogleAds() {

        // we set the time here to avoid subsequent calls.
        iAdOptOutPullTime = System.currentTimeMillis();

        SharedPreferences.Editor edit = getSharedPref().edit();
        edit.putLong(PREF_AD_OPT_OUT_PULL_TIME, iAdOptOutPullTime);
        edit.commit();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Utils.setThreadName("GetGoogleOptOutThread");
                boolean isoptedOut;

                try {
                    isoptedOut = AdvertisingIdClient.getAdvertisingIdInfo(iContext).isLimitAdTrackingEnabled();
                } catch (Throwable t) {
                    Log.e(TAG, "Unable to get limit-ad-tracking state!", t);
                    return;
                }

                // On any failure the previous value is kept.
                iAdOptOut = isoptedOut;
                SharedPreferences.Editor optOutEdit = getSharedPref().edit();
                optOutEdit.putBoolean(PREF_AD_OPT_OUT, isoptedOut);
                optOutEdit.commit();
            }
        });

        thread.start();
    }
}
