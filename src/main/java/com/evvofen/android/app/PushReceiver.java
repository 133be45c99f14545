package com.evvofen.android.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.evvofen.android.internal.Definitions;

/**
 * Receives remote pushes and hands them to PushService under a wake lock, which PushService
 * releases when it is done with the push.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		// The push's extras travel with the copy.
		Intent service = new Intent(aIntent);
		service.setComponent(new ComponentName(aContext, PushService.class));
		service.putExtra(Definitions.EXTRA_PUSH_TYPE, Definitions.PushType.remote);
		startWakefulService(aContext, service);
		setResultCode(Activity.RESULT_OK);
	}
}
