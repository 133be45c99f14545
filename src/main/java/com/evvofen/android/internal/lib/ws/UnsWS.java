/*
 * Sends small JSON POST notifications to a fixed HTTPS host, with the path of each call taken from
 * a template. Each async method starts its own thread, which runs the matching synchronous method
 * and logs any Throwable as a warning instead of passing it on. The synchronous methods go through
 * post, which builds the URL with createUrl, builds the JSON body with createPayload and sends it
 * with doPost. createUrl fills the templates from the user's email or APID stored in Pref, and
 * returns null when either value is missing, so the call is skipped. The static APP_NAME is shared
 * by all instances and is read only when default arguments are added to the body.
 */
package com.evvofen.android.internal.lib.ws;

import android.util.Log;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsWS {
    private static final String TAG = UnsWS.class.getSimpleName();
    private static final boolean DBG = false;
    
    private static final String PLATFORM_NAME = "android";
    
    /**
     * Path templates. createUrl replaces "<apid>" with the stored APID and "<email>" with the
     * stored user email, each URL-encoded. A template with a placeholder whose value is empty
     * produces no request at all.
     */
    private static final String MobileCountryCall = "/mobile-country/<apid>";
    private static final String MobileShareTextCall = "/mobile-share-text/<apid>";
    private static final String MobileInviteFriendCall = "/mobile-invite-friend/<apid>";
    private static final String MobileKeyboardEventCall = "/mobile-keyboard-event/<apid>";
    private static final String MobileRegisterCall = "/mobile-register/<apid>";
    private static final String MobileFirstLoginCall = "/mobile-first-login/<apid>";
    private static final String MobileRegistrationCall = "/mobile-registration/<apid>";
    private static final String UpdateClientVersionCall = "/update-mobile-client-ver/<apid>";
    private static final String MobileCorrectionsBlocked = "/<email>/mobile-corrections-blocked";
    private static final String MobileCorrectionsPurchaseFailedOrCanceled = "/<email>/mobile-corrections-purchase-failed-or-canceled";
    private static final String MobileCorrectionsPurchased = "/<email>/mobile-corrections-purchased";
    private static final String MobileCorrectionsCapacityWarningPopup = "/<email>/mobile-corrections-capacity-warning-popup";
    
    private static final String EMAIL_PLACEHOLDER = "<email>";
    private static final String APID_PLACEHOLDER = "<apid>";
    
    public static final String KEYBOARD_STATE_ENABLE = "enable";
    public static final String KEYBOARD_STATE_DISABLE = "disable";
    public static final String KEYBOARD_STATE_DEFAULT = "setDefault";
    public static final String KEYBOARD_STATE_NOT_DEFAULT = "unsetDefault";
    
    /**
     * Static and mutable, so the value set here is seen by every instance. createPayload sends it
     * as "appName" only when default arguments are requested and the value is non-null.
     */
    public static String APP_NAME = null;

    /**
     * Starts a new unpooled thread on every call and returns at once. A failure, including a
     * non-200 reply, is only logged, so the caller is never told whether the notification was
     * delivered.
     */
    public void correctionsBlockedAsync() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Utils.setThreadName(this);
                try {
                    UnsWS.this.correctionsBlocked();
                } catch (Throwable err) {
                    Log.w(TAG, "correctionsBlocked failed", err);
                }
            }
        });
        t.start();
    }
    
    public void correctionsPurchaseFailedOrCanceledAsync() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Utils.setThreadName(this);
                try {
                    UnsWS.this.correctionsPurchaseFailedOrCanceled();
                } catch (Throwable err) {
                    Log.w(TAG, "correctionsPurchaseFailedOrCanceled failed", err);
                }
            }
        });
        t.start();
    }
    
    public void correctionsCapacityWarningPopupAsync() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Utils.setThreadName(this);
                try {
                    UnsWS.this.correctionsCapacityWarningPopup();
                } catch (Throwable err) {
                    Log.w(TAG, "correctionsCapacityWarningPopup failed", err);
                }
            }
        });
        t.start();
    }
    
    public void correctionsPurchasedAsync() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Utils.setThreadName(this);
                try {
                    UnsWS.this.correctionsPurchased();
                } catch (Throwable err) {
                    Log.w(TAG, "correctionsPurchased failed", err);
                }
            }
        });
        t.start();
    }
    
    public void updateClientVersionAsync() {
    }

    public static void sendMobileCountry() {
    }

    public static void sendMobileShareText() {
    }

    public static void sendMobileInviteFriend() {
    }

    public static void sendMobileRegister() {
    }

    public static void sendMobileFirstLogin() {
    }

    public static void sendMobileRegistration() {
    }

    public void updateClientVersion() throws Throwable {
    }

    public void correctionsBlocked() throws Throwable {
        // Sends null args with addDefaultArgs false, so the request body is exactly "{}", with no
        // platform or appName fields.
        post(MobileCorrectionsBlocked, null, false);
    }
    
    public void correctionsPurchaseFailedOrCanceled() throws Throwable {
        post(MobileCorrectionsPurchaseFailedOrCanceled, null, false);
    }
    
    public void correctionsPurchased() throws Throwable {
        post(MobileCorrectionsPurchased, null, false);
    }

    private void correctionsCapacityWarningPopup() throws Throwable {
        post(MobileCorrectionsCapacityWarningPopup, null, false);
    }
    
    public void mobileCountry() throws Throwable {
    }

    public void mobileShareText() throws Throwable {
    }

    public void mobileInviteFriend() throws Throwable {
    }

    public void mobileKeyboardEvent(String aKeyboardState) throws Throwable {
    }

    public void mobileRegister() throws Throwable {
    }

    public void mobileRegistration() throws Throwable {
    }

    public void mobileFirstLogin() throws Throwable {
    }

    private void post(String aCall, Map<String, Object> args) throws Throwable {
        // This overload adds the default "platform" and "appName" fields to the body.
        post(aCall, args, true);
    }

    private void post(String aCall, Map<String, Object> args, boolean addDefaultArgs) throws Throwable {
        String url = createUrl(aCall);
        // A null URL means the stored email or APID was empty. The request is then silently
        // skipped rather than raising an error.
        if (url != null) {
            String data = createPayload(args, addDefaultArgs);
            doPost(url, data);
        }
    }

    /**
     * Starts from a copy of args, or from an empty object when args is null. The put calls replace
     * keys of the same name, so "platform" always wins over a caller's value. Example: args
     * {"a":1}, defaults on, APP_NAME "X" gives {"a":1,"platform":"android","appName":"X"},
     * although JSON key order is not fixed.
     */
    private String createPayload(Map<String, Object> args, boolean aAddDefaultArgs) throws JSONException {
        JSONObject jo;

        if (null != args) {
            jo = new JSONObject(args);
        } else {
            jo = new JSONObject();
        }

        if (aAddDefaultArgs) {
            jo.put("platform", PLATFORM_NAME);
            if (APP_NAME != null) {
                jo.put("appName", APP_NAME);
            }
        }

        return jo.toString();
    }

    /**
     * Fills the placeholders of the call; returns null if a required value is missing.
     */
    private String createUrl(String aUrlCall) throws JSONException {
        String retVal = null;

        String urlCall = aUrlCall;

        // Each placeholder is checked and filled on its own. A template with both placeholders
        // needs both values present before any URL is returned.
        if (urlCall.contains(EMAIL_PLACEHOLDER)) {
            Pref p = Pref.getPref();

            String email = p.getUserEmail();
            if (Utils.isEmpty(email)) {
                // retVal is still null at this point, so a missing email ends the call with null.
                return retVal;
            }

            String emailEncoded = URLEncodedUtils.encode(email, "UTF-8");
            urlCall = urlCall.replaceAll(EMAIL_PLACEHOLDER, emailEncoded);
        }

        if (urlCall.contains(APID_PLACEHOLDER)) {
            Pref p = Pref.getPref();
            
            String apid = p.getAPID();
            if (Utils.isEmpty(apid)) {
                return retVal;
            }

            String apidEncoded = URLEncodedUtils.encode(apid, "UTF-8");
            urlCall = urlCall.replaceAll(APID_PLACEHOLDER, apidEncoded);
        }

        // For example, "/<email>/mobile-corrections-purchased" becomes this host followed by "/",
        // the encoded email, and "/mobile-corrections-purchased".
        retVal = "https://uns.service.example" + urlCall;
        return retVal;
    }

    /**
     * Writes the body, requires HTTP 200 and returns the reply text. Connect and read each time
     * out after 15 seconds, and Content-Length is the byte count of the body. The finally block
     * closes the reply stream and disconnects even when an exception is thrown. post ignores the
     * returned text.
     */
    private String doPost(String aUrl, String aJsonData) throws Throwable {
        HttpURLConnection conn = null;
        InputStream is = null;

        String s = null;
        try {
            final byte[] bytes = aJsonData.getBytes();
            URL url = new URL(aUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            conn.setUseCaches(false);

            final OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            int code = conn.getResponseCode();
            // Only exactly 200 counts as success. Any other status, including another 2xx such as
            // 204, throws ServerHttpException with the URL and the code.
            if (code != 200) {
                throw new ServerHttpException(aUrl, code, "Http error code " + code, "");
            }

            is = conn.getInputStream();
            s = readFully(is);

            return s;
        } finally {
            if (null != is) {
                Utils.closeStream(is);
            }

            if (null != conn) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes all the bytes as
     * UTF-8 in one step. This keeps a multi-byte character intact when it is split across two
     * chunks. The stream is not closed here; doPost closes it.
     */
    private String readFully(InputStream aInputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int numRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while ((numRead = aInputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, numRead);
        }

        buffer = baos.toByteArray();
        baos.close();

        String reply = new String(buffer, "UTF-8");
        return reply;
    }
}
