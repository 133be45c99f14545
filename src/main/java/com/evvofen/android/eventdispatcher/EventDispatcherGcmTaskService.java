package com.evvofen.android.eventdispatcher;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

/*
 * This class is responsible for Gcm Task based dispatcher events
 * It is used when the GCM task Api is available
 */
public class EventDispatcherGcmTaskService extends GcmTaskService {
	private static final boolean DBG = false;
	private static final String TAG = EventDispatcherGcmTaskService.class.getSimpleName();
	/**
	 * The tag is this prefix plus the dispatcher id, e.g. "oneoff 1000"; cancelOneTime must build
	 * the same tag.
	 */
	public static final String GCM_ONEOFF_TAG = "oneoff ";

	@Override
	public void onInitializeTasks() {
		super.onInitializeTasks();
	}

	@Override
	public int onRunTask(TaskParams taskParams) {
		int retVal = GcmNetworkManager.RESULT_FAILURE;
		Bundle extras = taskParams.getExtras();
		// Bundle.getInt returns 0 when the key is missing, which dispatchEventsForId ignores.
		int dispatcherId = extras.getInt("dispatcherId"); /* 0 = illegal value...we don't have dispatcher for 0... */
		EventDispatcher.dispatchEventsForId(dispatcherId, "GcmTaskService");
		// Always reports success, since dispatchEvents only starts the work on another thread or
		// defers it; failed sends are retried by the dispatcher itself, not by GCM.
		retVal = GcmNetworkManager.RESULT_SUCCESS;
		return retVal;
	}

	public static boolean isGcmApiAvailable(Context aContext) {
		boolean available = false;
		//check whether it is possible to use the the GoogleApiAvailability
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int errorCheck = api.isGooglePlayServicesAvailable(aContext);
		// Any other status, including Play services needing an update, sends scheduling to the
		// alarm path.
		if(errorCheck == ConnectionResult.SUCCESS) {
			available = true;

		}
		return available;
	}



	/**
	 * Schedules a one-off dispatch task with the GcmNetworkManager.
	 *
	 * @param aContext the context to use
	 * @param aStartWindowSec earliest time the task may run in seconds
	 * @param aEndWindowSec latest time the task may run in seconds
	 * @param aDispatcherId the id of the dispatcher to trigger
	 * @return true if the task was scheduled
	 */
	public static boolean scheduleOneTime(Context aContext, long aStartWindowSec, long aEndWindowSec, int aDispatcherId) {
		boolean retVal = false;
		try {
			Bundle data = new Bundle();
			data.putInt("dispatcherId", aDispatcherId);  /* Important communication between EventDispatchers */

			// Window values are seconds from now; the task runs only once a network is connected.
			OneoffTask oneoff = new OneoffTask.Builder().
					setService(EventDispatcherGcmTaskService.class).
					setTag(GCM_ONEOFF_TAG + aDispatcherId).
					setExecutionWindow(aStartWindowSec, aEndWindowSec).
					setRequiredNetwork(Task.NETWORK_STATE_CONNECTED).
					setRequiresCharging(false).
					setExtras(data).
					setUpdateCurrent(true)./*if already pending task exist (from the same tag) chose to modify/update it and don't create a new one */
							build();

			GcmNetworkManager.getInstance(aContext).schedule(oneoff);

			// True only means schedule() did not throw.
			retVal = true;
		}
		catch (Throwable ex) {
			Log.e(TAG, "Unable to scheduleOneTime", ex);
		}
		return retVal;
	}

	public static void cancelOneTime(Context aContext, int aDispatcherId) {
		try {
			// Failures are logged and swallowed; a task that was not cancelled still triggers a
			// dispatch later.
			GcmNetworkManager.getInstance(aContext).cancelTask(GCM_ONEOFF_TAG + aDispatcherId, EventDispatcherGcmTaskService.class);
		} catch (Throwable ex) {
			Log.e(TAG, "Unable to cancelOneTime", ex);
		}
	}
}
