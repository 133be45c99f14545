package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.lib.ws.response.objects.ReportEventsResults;
import com.evvofen.android.internal.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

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
			final byte[] bytes = aBody.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(aUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (aHeaders != null) {
				for (Map.Entry<String, String> header : aHeaders.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			conn.setUseCaches(false);

			final OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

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
