/*
 * Gives subclasses three helpers: post, which opens a JSON POST; readFully, which drains a stream
 * into a UTF-8 string; and doPost, which chains the two. The connection post returns belongs to
 * the caller, who must read the response and disconnect, as doPost does in its finally block.
 */
package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Base of the web-service clients that post a JSON body and read the reply.
 */
public class HttpWS {

	/**
	 * Posts aJsonData to aUrl and returns the reply's body. Any status other than 200 throws
	 * ServerHttpException.
	 */
	protected String doPost(String aUrl, String aJsonData) throws Throwable {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = post(aUrl, aJsonData, null);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The empty response argument makes getHttpErrorMessage return just "Http error
				// code 404" for a 404.
				throw new ServerHttpException(aUrl, code, "Http error code " + code, "");
			}
			is = conn.getInputStream();
			return readFully(is);
		} finally {
			if (is != null) {
				Utils.closeStream(is);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens a POST of aJsonData with the given extra headers and sends the body.
	 */
	protected HttpURLConnection post(String aUrl, String aJsonData, Map<String, String> aHeaders) throws IOException {
		// Encoding first gives the exact byte count for Content-Length, as a non-ASCII character
		// can take several bytes.
		final byte[] bytes = aJsonData.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(aUrl).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		conn.setRequestProperty("Accept", "application/json");
		if (aHeaders != null) {
			for (Map.Entry<String, String> header : aHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
		conn.setUseCaches(false);

		try {
			final OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write disconnects before rethrowing, since the caller never receives the
			// connection to close.
			conn.disconnect();
			throw e;
		}
		return conn;
	}

	protected String readFully(InputStream aInputStream) throws IOException {
		byte[] buffer = new byte[4096];
		int numRead;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((numRead = aInputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, numRead);
		}
		// Decoding once after all reads keeps intact a multi-byte character that is split across
		// two 4096-byte chunks.
		return new String(baos.toByteArray(), "UTF-8");
	}
}
