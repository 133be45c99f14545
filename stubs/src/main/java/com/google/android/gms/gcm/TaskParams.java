// Stand-in for Google Play services gcm.TaskParams (not served): what GcmTaskService.onRunTask gets about the task it runs.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {

	private final Bundle iExtras;

	TaskParams(Bundle aExtras) {
		iExtras = aExtras;
	}

	public Bundle getExtras() {
		return iExtras;
	}
}
