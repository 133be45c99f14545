/*
 * Base activity that, on every create, sets up the analytics, BI and Pref components. On the first
 * create in the process it also records whether the app was opened from the launcher and builds
 * fallback settings. The settings, the launcher flag and the defaults live in static fields, so
 * every subclass instance sees the same values. getGingerSettings resolves settings in a fixed
 * order: explicitly set settings, then AppController's, then the defaults. Window focus changes
 * are passed to registered listeners, and start, stop, new-intent and destroy events are forwarded
 * to Batch.
 */
package com.evvofen.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.batch.android.Batch;
import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class GingerBaseActivity extends AppCompatActivity {
    private static final String TAG = GingerBaseActivity.class.getSimpleName();

    /**
     * Static and tested for null in onCreate, so only the intent of the first instance created in
     * the process decides the flag; later activities keep that value even when they are opened
     * another way.
     */
    private static Boolean sFromLauncher;

    /**
     * Set only through setGingerSettings and shared by every instance; when non-null it wins over
     * the AppController and default settings.
     */
    private static GingerSettings iSettings;
    private static GingerSettings iDefaultSettings;

    protected GingerAnalytics iGA;
    protected BI iBI;

    // Window focus change listeners
    private ArrayList<OnWindowFocusChangedListener> iFocusChangeListeners;


    /**
     * initGingerComponents runs right after super, so iGA, iBI and Pref are ready before a
     * subclass continues its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init common basic fields
        initGingerComponents();

        // Ginger launched from launcher or other app
        if (sFromLauncher == null) {
            sFromLauncher = checkIsLaunchedFromLauncher(getIntent());
        }

        // initialize default settings used when no other settings are available
        if (iDefaultSettings == null) {
            iDefaultSettings = new GingerSettings();
            // The default API key depends only on whether Utils reports a Kindle device.
            iDefaultSettings.setApiKey(Utils.isKindleDevice() ? "KindleStandalone" : "AndroidStandalone");
        }
    }

    protected boolean isLaunchedFromLauncher() {
        // Returns false while the flag is still null, which happens only before the first
        // onCreate.
        return sFromLauncher != null ? sFromLauncher.booleanValue() : false;
    }

    /**
     * Example: with no settings set and no AppController instance yet, the defaults built in
     * onCreate are returned; before any onCreate those defaults are still null.
     */
    public GingerSettings getGingerSettings() {
        if (iSettings != null) {
            return iSettings;
        } else if (AppController.isInstanceCreated()) {
            return AppController.getInstance().getGingerSettings();
        } else {
            return iDefaultSettings;
        }
    }

    public void setGingerSettings(GingerSettings aSettings) {
        iSettings = aSettings;
    }

    public GingerAnalytics getGA() {
        return iGA;
    }

    public BI getBI() {
        return iBI;
    }

    private void initGingerComponents() {
        iGA = GingerAnalytics.init(this);
        iBI = BI.getInstance(this);
        Pref.init(this);
    }

    /**
     *  Prepare common launch event params
     */
    public static HashMap<String, String> createLaunchParams() {
        HashMap<String, String> payload = new HashMap<>();
        // String.valueOf turns each boolean into "true" or "false", so both entries are always
        // present.
        payload.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));
        payload.put("IsFirstLaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));

        return payload;
    }

    protected HashMap<String, String> createLaunchParamsWithKeyboardState() {
        // Returns the map from createLaunchParams with no entries added.
        HashMap<String, String> payload = createLaunchParams();

        return payload;
    }

    /**
     * TRUE is returned in case the intent has the "fromLauncher" extra set, or the intent is
     * "android.intent.action.MAIN", category is "android.intent.category.LAUNCHER"
     * and the reset-task-if-needed flag is set.
     */
    private boolean checkIsLaunchedFromLauncher(Intent aIntent) {
        // Example: a MAIN intent in the LAUNCHER category without the reset-task-if-needed bit
        // gives false, and so does a null intent or one with a null action and no extra.
        boolean fromLauncher = false;
        if (aIntent != null && aIntent.getBooleanExtra("fromLauncher", false)) {
            fromLauncher = true;

        } else if (aIntent != null && aIntent.getAction() != null) {
            if (aIntent.getAction().equals("android.intent.action.MAIN") == true &&
                    aIntent.hasCategory("android.intent.category.LAUNCHER") == true &&
                    (aIntent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) ==
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) {

                fromLauncher = true;
            }
        }

        return fromLauncher;
    }

    /**
     *  Listeners add themselves to be notified for onWindowFocusChanged()
     */
    public synchronized void addOnWindowFocusChangedListener(OnWindowFocusChangedListener aListener) {
        // The list is created lazily, and contains uses equals, so registering the same listener
        // twice keeps a single entry.
        if (iFocusChangeListeners == null) {
            iFocusChangeListeners = new ArrayList<OnWindowFocusChangedListener>();
        }

        if (iFocusChangeListeners.contains(aListener) == false) {
            iFocusChangeListeners.add(aListener);
        }
    }

    public synchronized void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener aListener) {
        if (iFocusChangeListeners != null) {
            iFocusChangeListeners.remove(aListener);

            if (iFocusChangeListeners.isEmpty()) {
                // Setting the empty list back to null lets onWindowFocusChanged skip iteration and
                // matches the lazy creation in add.
                iFocusChangeListeners = null;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Iteration holds the same monitor as add and remove, so another thread cannot change the
        // list mid-loop; each listener gets this activity as the second argument.
        synchronized(this) {
            if (iFocusChangeListeners != null) {
                for (OnWindowFocusChangedListener l : iFocusChangeListeners) {
                    l.onWindowFocusChanged(hasFocus, this);
                }
            }
        }
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus, Activity activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Batch receives the new intent before super; on start it is told after super, while stop
        // and destroy reach it before super.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }
}
