/*
 * Asks a remote reselling service to perform an operation for one email address and parses the
 * reply into a ResellResults. resell builds the URL by filling the reseller and operation
 * placeholders, wraps the email in a JSON body and hands the UTF-8 bytes to doPost. doPost writes
 * the body, rejects any status other than 200 and passes the reply stream to readFully. Its
 * finally block closes the stream and disconnects.
 */
package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.internal.lib.ws.response.ResellResults;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResellerWS {
    /**
     * An operation id that a caller can pass to resell as aPackageId.
     */
    public static final String PACKAGE_ID_PREMIUM_ONE_TIME = "a74d257b-000e-4517-89bf-a21300cbbba8";

    private final String TAG = ResellerWS.class.getSimpleName();
    private final boolean DBG = false;

    private static final String ResellersCall = "/ResellersAPI/jsonSecured/v1/Resellers/<ResellerId>/Operations/<OperationId>/Perform";
    private static final String ResellerId = "YOUR_RESELLER_ID";

    public ResellResults resell(final String aEmail, final String aPackageId) throws Throwable {
        StringBuilder sb = new StringBuilder(256);
        sb.append("https://umservices.example");
        sb.append(ResellersCall);

        // With aPackageId equal to PACKAGE_ID_PREMIUM_ONE_TIME, the path ends in /Operations/
        // followed by that id and /Perform.
        String resellCallString = sb.toString().replace("<ResellerId>", ResellerId).replace("<OperationId>", aPackageId);

        JSONArray emailsArray = new JSONArray();
        // The request body has the form {"emails":[aEmail]}, a one-element array.
        emailsArray.put(0, aEmail);
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("emails", emailsArray);
        String postDataStr = Utils.getCleanedJsonString(jsonRequest.toString());
        String response = doPost(resellCallString, postDataStr.getBytes("UTF-8"));
        return ResellResults.resultFromString(response);
    }

    private String doPost(final String aUrl, final byte[] postData) throws Throwable {
        InputStream is = null;
        String retVal;
        HttpURLConnection conn = null;

        try {
            final URL url = new URL(aUrl);
            conn = (HttpURLConnection) url.openConnection();
            final int timeout = 12 * 1000; // Milliseconds;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The length must count bytes, not characters. A body containing one "é" is one
            // character longer than its ASCII part but two bytes longer.
            conn.setRequestProperty("content-length", Integer.toString(postData.length));
            conn.setRequestProperty("content-type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.close();

            final int code = conn.getResponseCode();
            // Every code other than 200, 500 included, throws ServerException with the server's
            // message and the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ServerException("Http error", conn.getResponseMessage() + " (" + code + ")");
            }

            is = conn.getInputStream();
            retVal = readFully(is);
        } finally {
            if (is != null) {
                Utils.closeStream(is);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return retVal;
    }


    private String readFully(final InputStream inputStream) throws IOException {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = 0;

        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        final byte[] bytes = baos.toByteArray();
        baos.close();

        return new String(bytes, "UTF-8");
    }


}
