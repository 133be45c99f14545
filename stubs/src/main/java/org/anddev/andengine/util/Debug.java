// Stand-in for AndEngine (GLES1) org.anddev.andengine.util.Debug: logs errors under the "AndEngine" tag.
package org.anddev.andengine.util;

import android.util.Log;

public final class Debug {

	private static final String TAG = "AndEngine";

	public enum DebugLevel {
		WARNING
	}

	private static DebugLevel sDebugLevel = DebugLevel.WARNING;

	private Debug() {
	}

	public static void setDebugLevel(final DebugLevel pDebugLevel) {
		sDebugLevel = pDebugLevel;
	}

	/** Errors are above every level, so they are always logged. */
	public static void e(final Throwable pThrowable) {
		Log.e(TAG, pThrowable.getMessage() == null ? "" : pThrowable.getMessage(), pThrowable);
	}
}
