/*
 * Posts the events JSON to the tracking server and counts only HTTP 200 as success.
 */
package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.lib.ws.response.objects.ReportEventsResults;

import java.net.HttpURLConnection;

/**
 * Posts BI events to the tracking server.
 */
public class BIWS extends EventDispatcherWS {

	@Override
	public ReportEventsResults reportEvents(String aEvents) throws Throwable {
		// Definitions.DBG_BI picks the debug server over the production one.
		String url = Definitions.DBG_BI ? Definitions.GINGER_BI_SERVER_DBG : Definitions.GINGER_BI_SERVER;
		int code = doHttpPost(url, aEvents, null);
		// A 500 reply yields error "Http error code 500"; on 200 the text is dropped.
		return ReportEventsResults.resultFromString(code == HttpURLConnection.HTTP_OK, "Http error code " + code);
	}
}
