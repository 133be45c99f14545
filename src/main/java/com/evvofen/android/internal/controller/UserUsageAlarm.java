package com.evvofen.android.internal.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Alarms of the timed user-usage events: when one goes off, UserUsageData dispatches the event
 * named in it.
 */
public class UserUsageAlarm extends BroadcastReceiver {

	private static final String EXTRA_EVENT_NAME = "eventName";

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		AppController.getInstance().getUserUsageData().onTimer(aIntent.getStringExtra(EXTRA_EVENT_NAME));
	}

	public static boolean setAlarm(Context aContext, long aInterval, String aEventName) {
		try {
			AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aInterval, getPendingIntent(aContext, aEventName));
			return true;
		} catch (Throwable ignore) {
			return false;
		}
	}

	public static void cancelAlarm(Context aContext, String aEventName) {
		try {
			AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(getPendingIntent(aContext, aEventName));
		} catch (Throwable ignore) {
		}
	}

	/**
	 * The event name gives the request code, so each event has its own alarm.
	 */
	private static PendingIntent getPendingIntent(Context aContext, String aEventName) {
		Intent intent = new Intent(aContext, UserUsageAlarm.class);
		intent.putExtra(EXTRA_EVENT_NAME, aEventName);
		return PendingIntent.getBroadcast(aContext, aEventName.hashCode(), intent, 0);
	}
}
