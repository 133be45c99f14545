// Stand-in for Google Play services gcm.Task (not served): a task for GcmNetworkManager to run on its GcmTaskService.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {

	/** The task runs only while a network is connected. */
	public static final int NETWORK_STATE_CONNECTED = 0;

	final String iServiceName;
	final String iTag;
	final int iRequiredNetwork;
	final boolean iRequiresCharging;
	final boolean iUpdateCurrent;
	final Bundle iExtras;

	Task(String aServiceName, String aTag, int aRequiredNetwork, boolean aRequiresCharging, boolean aUpdateCurrent, Bundle aExtras) {
		if (aServiceName == null || aTag == null) {
			throw new IllegalArgumentException("A task needs a service and a tag");
		}
		iServiceName = aServiceName;
		iTag = aTag;
		iRequiredNetwork = aRequiredNetwork;
		iRequiresCharging = aRequiresCharging;
		iUpdateCurrent = aUpdateCurrent;
		iExtras = aExtras;
	}
}
