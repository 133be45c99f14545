/*
 * Keeps one process-wide monitor fed by the system's battery-changed broadcasts: init registers
 * the receiver and replays the current sticky reading, each reading becomes a new BatteryParams,
 * and every registered listener is then called with it. The time left is the milliseconds per
 * percent between the last two level changes, times the percents still to go, so it needs two
 * readings in the same charging state before it is non-zero.
 */
package com.evvofen.android.internal.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the battery: its level, whether and how it charges, and how long it has left (until
 * full while charging, until empty otherwise) at the pace the level last changed.
 */
public class BatteryMonitor {

	public interface OnBattreyChangeListener {
		void OnBattreyChange(BatteryParams aBatteryParams);
	}

	public static class BatteryParams {
		private final int iBatteryLevel;
		private final int iPlugged;
		private final boolean iCharging;
		private final long iLeftBatteryTimeMS;

		BatteryParams(int aBatteryLevel, int aPlugged, boolean aCharging, long aLeftBatteryTimeMS) {
			iBatteryLevel = aBatteryLevel;
			iPlugged = aPlugged;
			iCharging = aCharging;
			iLeftBatteryTimeMS = aLeftBatteryTimeMS;
		}

		/** Percent, or -1 when unknown. */
		public int getBatteryLevel() {
			return iBatteryLevel;
		}

		public boolean isCharging() {
			return iCharging;
		}

		public boolean isAcCharge() {
			return iPlugged == BatteryManager.BATTERY_PLUGGED_AC;
		}

		public boolean isUsbCharge() {
			return iPlugged == BatteryManager.BATTERY_PLUGGED_USB;
		}

		/** 0 until the level has changed once in the same charging state. */
		public long getLeftBatteryTimeMS() {
			return iLeftBatteryTimeMS;
		}
	}

	/**
	 * Set once by init; getInstance throws until then.
	 */
	private static BatteryMonitor sInstance;

	private final List<OnBattreyChangeListener> iListeners = new ArrayList<OnBattreyChangeListener>();
	private BatteryParams iLastBatteryParams;
	/**
	 * -1 means no usable reading yet, which makes the next reading restart the timing.
	 */
	private int iLastLevel = -1;
	private boolean iLastCharging;
	private long iLastLevelChangeTime;

	/**
	 * Starts following the battery; once per process.
	 */
	public static synchronized void init(Context aContext) {
		if (sInstance == null) {
			sInstance = new BatteryMonitor();
			// Registered on the application context, so the receiver does not depend on the
			// caller's lifetime; for this sticky broadcast the call also returns the last battery
			// intent, so a first reading exists before any change.
			Intent sticky = aContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					sInstance.onBatteryChanged(intent);
				}
			}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (sticky != null) {
				sInstance.onBatteryChanged(sticky);
			}
		}
	}

	public static BatteryMonitor getInstance() {
		if (sInstance == null) {
			throw new NullPointerException("BatteryMonitor not initialized - did you forget to call init()?");
		}
		return sInstance;
	}

	public BatteryParams getLastBatteryParams() {
		return iLastBatteryParams;
	}

	public void addOnBattreyChangeListener(OnBattreyChangeListener aListener) {
		// A listener added twice is kept once and so called once per change.
		if (!iListeners.contains(aListener)) {
			iListeners.add(aListener);
		}
	}

	public void removeOnBattreyChangeListener(OnBattreyChangeListener aListener) {
		iListeners.remove(aListener);
	}

	private void onBatteryChanged(Intent aIntent) {
		int level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// E.g. level 45 of scale 50 gives 45 * 100 / 50 = 90; a missing level or scale gives -1.
		int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
		int status = aIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		int plugged = aIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		long now = System.currentTimeMillis();
		long left = 0;
		// A new charging state or a first reading restarts the timing with no estimate, since the
		// old pace no longer applies.
		if (charging != iLastCharging || iLastLevel == -1) {
			iLastLevelChangeTime = now;
		} else if (percent != iLastLevel && percent >= 0) {
			// E.g. falling from 80 to 78 over 600000 ms gives 300000 ms per percent and,
			// discharging, 300000 * 78 = 23400000 ms left; the divisor is never 0 because the
			// level changed.
			long msPerPercent = (now - iLastLevelChangeTime) / Math.abs(percent - iLastLevel);
			left = msPerPercent * (charging ? 100 - percent : percent);
			iLastLevelChangeTime = now;
		} else if (iLastBatteryParams != null) {
			left = iLastBatteryParams.getLeftBatteryTimeMS();
		}
		iLastLevel = percent;
		iLastCharging = charging;
		iLastBatteryParams = new BatteryParams(percent, plugged, charging, left);
		// Iterates a copy so a listener may add or remove listeners during its own call.
		for (OnBattreyChangeListener listener : new ArrayList<OnBattreyChangeListener>(iListeners)) {
			listener.OnBattreyChange(iLastBatteryParams);
		}
	}
}
