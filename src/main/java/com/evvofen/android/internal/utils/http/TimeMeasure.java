/*
 * Exposes start and stop calls for timing a named job; both method bodies are empty.
 */
package com.evvofen.android.internal.utils.http;

public class TimeMeasure {

	static final boolean DBG = false;

	private static final String TAG = TimeMeasure.class.getSimpleName();

	long iTimeMeasure;

	public void startTimeMeasure()
	{
	}

	public void stopTimeMeasure(String aJobName)
	{
	}
}
