/*
 * Sends JSON GET requests and returns the reply body as UTF-8 text, and turns correction records
 * into JSON objects. doGet configures and opens the connection, picks the stream to read from the
 * status code and hands it to readFully. Its finally block releases the stream and the connection
 * on every path. CorrectionEntry holds one correction and maps its fields onto fixed JSON keys.
 */
package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnsinkWS {
    private static final String UpdateApproveStats = "/update_approve_stats?";
    private static final String UserRegister = "/user_register?";
    private final String TAG = LearnsinkWS.class.getSimpleName();
    private final boolean DBG = false;

    public void userRegister() throws Throwable {
    }

    public void updateApproveStats(final CorrectionEntry[] aCorrections) {
    }

    private String doGet(final String aUrl) throws Throwable {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        String retVal;
        final int timeout = 12 * 1000; // Milliseconds

        try {
            final URL url = new URL(aUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            urlConnection.connect();

            final int code = urlConnection.getResponseCode();
            // 200 and 500 both count as readable replies. Any other code, such as 404, throws
            // ServerException with the server's message and the code, e.g. "Not Found (404)".
            if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                throw new ServerException("Http error", urlConnection.getResponseMessage() + " (" + code + ")");
            }

            is = (code == HttpURLConnection.HTTP_INTERNAL_ERROR) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            retVal = readFully(is);
        } finally {
            if (is != null) {
                Utils.closeStream(is);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return retVal;
    }

    private String readFully(final InputStream inputStream) throws IOException {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = 0;

        // Copies 4096-byte chunks until read returns -1. A 10000-byte body takes reads of 4096,
        // 4096 and 1808 bytes, which are decoded together at the end.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        final byte[] bytes = baos.toByteArray();
        baos.close();

        return new String(bytes, "UTF-8");
    }

    public static class CorrectionEntry {
        public String correctWord = "";
        public String incorrectWord = "";
        public int from = 0;
        public int to = 0;

        /**
         * correctWord is sent as "correction" and incorrectWord as "fragment". from and to keep
         * their names and default to 0.
         */
        JSONObject toJSONObject() throws JSONException {
            JSONObject retVal = new JSONObject();
            retVal.put("correction", this.correctWord);
            retVal.put("fragment", this.incorrectWord);
            retVal.put("from", this.from);
            retVal.put("to", this.to);
            return retVal;
        }
    }
}
