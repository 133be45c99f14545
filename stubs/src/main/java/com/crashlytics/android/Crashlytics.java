// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served): no crash report service is reached; logged exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void logException(Throwable aThrowable) {
		Log.w(TAG, "non-fatal", aThrowable);
	}
}
