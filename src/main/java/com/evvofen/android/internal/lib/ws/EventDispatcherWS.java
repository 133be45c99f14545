package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.lib.ws.response.objects.ReportEventsResults;
import com.evvofen.android.internal.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * The web service an EventDispatcher hands its stored events to.
 */
public abstract class EventDispatcherWS extends HttpWS {

	/**
	 * Sends the events (one event, or a JSON array of them when batching) and tells whether the
	 * server took them.
	 */
	public abstract ReportEventsResults reportEvents(String aEvents) throws Throwable;

	/**
	 * Posts aBody as JSON with the given extra headers and returns the HTTP status code.
	 */
	protected int doHttpPost(String aUrl, String aBody, HashMap<String, String> aHeaders) throws Throwable {
		HttpURLConnection conn = null;
		try {
			conn = post(aUrl, aBody, aHeaders);
			int code = conn.getResponseCode();
			InputStream is = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				readFully(is);
				Utils.closeStream(is);
			}
			return code;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
