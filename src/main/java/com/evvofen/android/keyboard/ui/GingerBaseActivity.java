/*
 * A base activity that creates the shared iGA and iBI helpers, then registers a local receiver
 * that finishes the activity when the FINISH_ACTIVITIES action is broadcast in-process. The
 * receiver is registered in onCreate and unregistered in onDestroy. This keeps the pair balanced
 * over the activity's life. Subclasses use the helpers and the launch-parameter maps built here to
 * tag their iBI events.
 */
package com.evvofen.android.keyboard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.InputMethodUtils;

import java.util.HashMap;

public class GingerBaseActivity extends AppCompatActivity {
	private static final String TAG = GingerBaseActivity.class.getSimpleName();
	protected BI iBI;
	protected GingerAnalytics iGA;

    private BroadcastReceiver iFinishBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs right after super.onCreate. A subclass that calls super.onCreate first can
		// therefore use iGA and iBI in the rest of its own onCreate.
		initGingerComponents();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gingerkeyboard.FINISH_ACTIVITIES");
        iFinishBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                finish();
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, so a send
        // of this action there closes every live instance of this base class.
        LocalBroadcastManager.getInstance(this).registerReceiver(iFinishBroadcastReceiver, intentFilter);

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration from onCreate. Without it the receiver, and the activity it
        // closes over, would stay registered after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iFinishBroadcastReceiver);
    }

    private void initGingerComponents() {
		iGA=GingerAnalytics.init(this);
		iBI=BI.getInstance(this);
	}

	/**
	 * Values are stored as the strings "true" or "false". For example, a first launch that is not
	 * after an upgrade gives Isfirstlaunch=true and IsfirstlaunchAfterUpgrade=false.
	 */
	protected HashMap<String, String> createLaunchParams() {
		HashMap<String, String> payload=new HashMap<String, String>();
		payload.put("Isfirstlaunch",String.valueOf(Pref.getPref().getPresenceMainState()==Pref.PresenceMainState.AppFirstLaunch));
		payload.put("IsfirstlaunchAfterUpgrade",String.valueOf(Pref.getPref().isAfterUpgrade()));
		return payload;
	}

	/**
	 * Builds on the base map, so the result holds four keys. Isenabled and Isdefault reflect the
	 * input method state at the moment of the call.
	 */
	protected HashMap<String, String> createLaunchParamsWithKeyboardState() {
		HashMap<String, String> payload=createLaunchParams();
		payload.put("Isenabled",String.valueOf(InputMethodUtils.isEnabled(this)));
		payload.put("Isdefault",String.valueOf(InputMethodUtils.isDefault(this)));
		return payload;
	}

}
