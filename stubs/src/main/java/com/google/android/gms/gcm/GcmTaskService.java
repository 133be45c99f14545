// Stand-in for Google Play services gcm.GcmTaskService (not served): the service whose onRunTask GcmNetworkManager runs.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

	/** Called to schedule again the tasks that were lost; the stand-in loses none. */
	public void onInitializeTasks() {
	}

	/** Runs the task on a worker thread; returns GcmNetworkManager.RESULT_SUCCESS or RESULT_FAILURE. */
	public abstract int onRunTask(TaskParams aParams);

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}

	void attach(Context aContext) {
		attachBaseContext(aContext);
	}
}
