// Stand-in for StartApp's com.startapp.android.publish.StartAppSDK (StartApp SDK not served): no ad service is reached.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {

	private StartAppSDK() {
	}

	public static void init(Context aContext, String aDevId, String aAppId, boolean aReturnAds) {
	}
}
