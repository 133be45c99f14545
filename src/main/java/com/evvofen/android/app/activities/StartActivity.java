/*
 * Acts as a pass-through launch screen. On creation it records an analytics launch event, labelled
 * by whether the launcher started it, and a launch BI event. It then starts the main activity,
 * forwarding the "opened-from-upgrade-popup" flag (false when absent), and finishes itself so it
 * does not stay in the back stack.
 */
package com.evvofen.android.app.activities;

import android.content.Intent;
import android.os.Bundle;

import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.Pref;

public class StartActivity extends GingerBaseActivity {
    private static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GA event
        iGA.sendEvent(Pref.getPref().getCurrentPresenceMainTrackCategory(), "AppLaunch", isLaunchedFromLauncher() ? "Launcher" : "NotLauncher", null);
        BIEvents.appLaunchEvent(this, "NotDefined");

        boolean isFromUpgradePopup = getIntent().getBooleanExtra("opened-from-upgrade-popup", false);

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("opened-from-upgrade-popup", isFromUpgradePopup);
        startActivity(i);
        finish();
    }
}
