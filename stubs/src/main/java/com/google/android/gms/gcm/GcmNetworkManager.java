// Stand-in for Google Play services gcm.GcmNetworkManager (not served): keeps the scheduled tasks and runs each one's GcmTaskService.onRunTask once its window has opened and its network (and charging) condition holds.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcmNetworkManager {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = 2;

	private static final String TAG = GcmNetworkManager.class.getSimpleName();
	private static GcmNetworkManager sInstance;

	private final Context iContext;
	/**
	 * Pending tasks live only in this object's memory, so they are lost with the app process. Play
	 * services keeps them in its own process.
	 */
	private final Handler iHandler = new Handler(Looper.getMainLooper());
	/** Pending tasks by service name and tag, with the uptime at which each one's window opens. */
	private final Map<String, OneoffTask> iPending = new HashMap<String, OneoffTask>();
	private final Map<String, Long> iWindowStart = new HashMap<String, Long>();
	private boolean iReceiverRegistered;

	private final Runnable iCheck = new Runnable() {
		@Override
		public void run() {
			runDueTasks();
		}
	};

	private final BroadcastReceiver iConditionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			runDueTasks();
		}
	};

	private GcmNetworkManager(Context aContext) {
		iContext = aContext;
	}

	public static synchronized GcmNetworkManager getInstance(Context aContext) {
		if (sInstance == null) {
			Context app = aContext.getApplicationContext();
			sInstance = new GcmNetworkManager(app != null ? app : aContext);
		}
		return sInstance;
	}

	/**
	 * The end of the execution window is never read in this stub, so a task kept waiting on its
	 * conditions has no deadline. Play services uses the window end to bound when the task runs.
	 */
	public void schedule(OneoffTask aTask) {
		String key = key(aTask.iServiceName, aTask.iTag);
		synchronized (iPending) {
			// Without updateCurrent a pending task with the same tag is kept as it is.
			if (iPending.containsKey(key) && !aTask.iUpdateCurrent) {
				return;
			}
			iPending.put(key, aTask);
			iWindowStart.put(key, SystemClock.uptimeMillis() + aTask.iWindowStartSec * 1000);
		}
		iHandler.postDelayed(iCheck, aTask.iWindowStartSec * 1000);
	}

	public void cancelTask(String aTag, Class<? extends GcmTaskService> aService) {
		String key = key(aService.getName(), aTag);
		synchronized (iPending) {
			iPending.remove(key);
			iWindowStart.remove(key);
		}
	}

	private static String key(String aServiceName, String aTag) {
		return aServiceName + "/" + aTag;
	}

	private void runDueTasks() {
		List<OneoffTask> due = new ArrayList<OneoffTask>();
		boolean waiting = false;
		synchronized (iPending) {
			long now = SystemClock.uptimeMillis();
			for (Map.Entry<String, OneoffTask> entry : new ArrayList<Map.Entry<String, OneoffTask>>(iPending.entrySet())) {
				OneoffTask task = entry.getValue();
				if (iWindowStart.get(entry.getKey()) > now) {
					continue;
				}
				if (conditionsHold(task)) {
					due.add(task);
					iPending.remove(entry.getKey());
					iWindowStart.remove(entry.getKey());
				}
				else {
					waiting = true;
				}
			}
		}
		listenForConditions(waiting);
		for (OneoffTask task : due) {
			run(task);
		}
	}

	private boolean conditionsHold(Task aTask) {
		if (aTask.iRequiredNetwork == Task.NETWORK_STATE_CONNECTED) {
			ConnectivityManager cm = (ConnectivityManager) iContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
			if (info == null || !info.isConnected()) {
				return false;
			}
		}
		if (aTask.iRequiresCharging) {
			Intent battery = iContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
				return false;
			}
		}
		return true;
	}

	private void listenForConditions(boolean aListen) {
		if (aListen && !iReceiverRegistered) {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			iContext.registerReceiver(iConditionReceiver, filter);
			iReceiverRegistered = true;
		}
		else if (!aListen && iReceiverRegistered) {
			iContext.unregisterReceiver(iConditionReceiver);
			iReceiverRegistered = false;
		}
	}

	/**
	 * The int that onRunTask returns is dropped, so a task is never run again. The library
	 * reschedules a task that returns RESULT_RESCHEDULE.
	 */
	private void run(final OneoffTask aTask) {
		// Like the service it stands in for, onRunTask runs on a thread of its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GcmTaskService service = (GcmTaskService) Class.forName(aTask.iServiceName).newInstance();
					service.attach(iContext);
					service.onCreate();
					try {
						service.onRunTask(new TaskParams(aTask.iExtras != null ? aTask.iExtras : new Bundle()));
					}
					finally {
						service.onDestroy();
					}
				}
				catch (Exception e) {
					Log.e(TAG, "Unable to run task " + aTask.iTag, e);
				}
			}
		}, "GcmTask " + aTask.iTag).start();
	}
}
