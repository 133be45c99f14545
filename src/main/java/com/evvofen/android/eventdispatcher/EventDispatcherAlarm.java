package com.evvofen.android.eventdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * This class is responsible for Alarm based dispatcher events
 * It is used when the GCM task Api is not available or scheduling with it failed
 */
public class EventDispatcherAlarm extends BroadcastReceiver {
	private static final boolean DBG = false;
	private static final String TAG = EventDispatcherAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		// getIntExtra falls back to 0, which dispatchEventsForId ignores.
		int dispatcherId = aIntent.getIntExtra("dispatcherId", 0); /* 0 = illegal value...we don't have dispatcher for 0... */
		EventDispatcher.dispatchEventsForId(dispatcherId, "OnAlarm");
	}

	public static boolean setAlarm(Context aContext, long aInterval, int aDispatcherId) {
		boolean setAlarmCompleted = false;
		try {
			AlarmManager am = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(aContext, EventDispatcherAlarm.class);
			intent.putExtra("dispatcherId", aDispatcherId);  /* Important communication between EventDispatchers */
			// The dispatcher id is the request code, so each dispatcher has its own PendingIntent
			// and a new alarm replaces its previous one.
			PendingIntent pi = PendingIntent.getBroadcast(aContext, aDispatcherId, intent, 0);
			// One-shot wall-clock alarm that wakes the device, aInterval milliseconds from now.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aInterval, pi);
			setAlarmCompleted = true;
		} catch (Throwable ignore) {
		}
		// False makes the caller dispatch immediately instead.
		return setAlarmCompleted;
	}

	public static void cancelAlarm(Context aContext, int aDispatcherId) {
		try {
			Intent intent = new Intent(aContext, EventDispatcherAlarm.class);
			intent.putExtra("dispatcherId", aDispatcherId);  /* Important communication between EventDispatchers */

			// Rebuilds the same intent and request code so it matches the PendingIntent from
			// setAlarm; extras play no part in that match.
			PendingIntent sender = PendingIntent.getBroadcast(aContext, aDispatcherId, intent, 0);
			AlarmManager alarmManager = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);
		} catch (Throwable ignore) {
		}
	}
}
