package com.evvofen.android.internal.lib.ws.response.objects;

public class ReportEventsResults {

	public boolean success = false;
	public String error = "";

	/**
	 * The error text is kept only when the report failed.
	 */
	public static ReportEventsResults resultFromString(boolean aSuccess, String aError) {
		ReportEventsResults retVal = new ReportEventsResults();
		retVal.success = aSuccess;
		if (!aSuccess && aError != null) {
			retVal.error = aError;
		}
		return retVal;
	}
}
