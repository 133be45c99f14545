/*
 * Static helpers that read Android's ConnectivityManager, TelephonyManager and system settings to
 * describe the device's current connection, turn errors into localized messages, and send bare
 * HTTP GET requests. getConnectionTypeAsString chains the checks in a fixed order. It tests
 * airplane mode first, then Wi-Fi, and only then the cellular type, which
 * getCellularConnectionTypeAsString turns into a label. doGetAsync runs doGet on a new thread and
 * discards every error, so callers never learn the outcome. The class keeps no state between
 * calls, and each method fetches its system service from the Context it is given.
 */
package com.evvofen.android.internal.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evvofen.android.internal.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetworkUtils {
    private static final boolean DBG = false;

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * True only when an active network exists and is fully connected. When there is no active
     * network, getActiveNetworkInfo gives null and the method returns false rather than throwing.
     */
    public static boolean isConnected(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looser than isConnected, because a network that is still connecting also counts. This can
     * therefore be true before any traffic can flow.
     */
    public static boolean isOnline(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAirplaneModeOn(Context aContext) {
        // The setting defaults to 0 (off) when it is absent, and any nonzero value counts as on.
        boolean ret = Settings.System.getInt(aContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        return ret;
    }

    public static boolean isConnectedToWiFi(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network by type rather than for the active network, so the answer is
        // about Wi-Fi alone.
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return true;
        }
        return false;
    }

    public static String getCountryCode(Context aContext) {
        TelephonyManager telephonyManager = ((TelephonyManager) aContext.getSystemService(aContext.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * The int is one of TelephonyManager's NETWORK_TYPE_* codes and is the input that
     * getCellularConnectionTypeAsString expects.
     */
    public static int getCellularNetworkType(Context aContext) {
        TelephonyManager telephonyManager = ((TelephonyManager) aContext.getSystemService(aContext.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkType();
    }

    public static String getNetworkOperatorName(Context aContext) {
        TelephonyManager telephonyManager = ((TelephonyManager) aContext.getSystemService(aContext.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Order decides ties: when airplane mode and Wi-Fi are both on, the result is "AirplaneMode".
     * The cellular type is read only when neither applies, so NETWORK_TYPE_LTE, for example,
     * yields "Cellular_LTE".
     */
    public static String getConnectionTypeAsString(Context aContext) {
        String s;
        if (NetworkUtils.isAirplaneModeOn(aContext)) {
            s = "AirplaneMode";
        }
        else if (NetworkUtils.isConnectedToWiFi(aContext)) {
            s = "WiFi";
        }
        else
        {
            int networkType = NetworkUtils.getCellularNetworkType(aContext);
            s = getCellularConnectionTypeAsString(networkType);
        }
        return s;
    }

    /**
     * The result always starts with "Cellular_" and gets a suffix for each listed code, so
     * NETWORK_TYPE_HSPAP gives "Cellular_HSPAP". A code with no case in the switch leaves just the
     * bare prefix.
     */
    public static String getCellularConnectionTypeAsString(int cellularType) {

        String retVal = "Cellular_";
        switch (cellularType){
            case TelephonyManager.NETWORK_TYPE_1xRTT : {
                retVal+="1xRTT";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA: {

                retVal+="CDMA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                retVal+="EDGE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EHRPD: {

                retVal+="EHRPD";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0: {

                retVal+="EVDO_0";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                retVal+="EVDO_A";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_B: {

                retVal+="EVDO_B";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                retVal+="GPRS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                retVal+="HSDPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPA: {
                retVal+="HSPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                retVal+="HSPAP";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                retVal+="HSUPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                retVal+="IDEN";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                retVal+="LTE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                retVal+="UMTS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: {

                retVal+="UNKNOWN";
                break;
            }
        }
        return retVal;
    }

    /**
     * NetworkErrorException and UnknownHostException both map to the device-offline message, and
     * SocketTimeoutException maps to the timeout message. Anything else gets the general network
     * message when aCasuedOnlyByNetwork is true and the short general message otherwise. The tests
     * use instanceof, so subclasses land in the same branch as their parent.
     */
    public static String internetExceptionToReadableMessage(Context aContext, Throwable aThrowable, boolean aCasuedOnlyByNetwork) {
        return  aThrowable instanceof NetworkErrorException ? aContext.getString(R.string.ginger_sdk_dialog_error_device_offline) :
                aThrowable instanceof SocketTimeoutException  ? aContext.getString(R.string.ginger_sdk_dialog_error_socket_timeout) :
                aThrowable instanceof UnknownHostException  ? aContext.getString(R.string.ginger_sdk_dialog_error_device_offline) :
                aContext.getString(aCasuedOnlyByNetwork ? R.string.ginger_sdk_dialog_error_network_general : R.string.ginger_sdk_dialog_error_general_short);
    }

    /**
     * Fire-and-forget: the request runs on a fresh thread named for this method, and every
     * Throwable is swallowed. Callers get no status, no result and no error.
     */
    public static void doGetAsync(final String aUrl, final int aTimeoutMS) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.setThreadName(this);
                try {
                    doGet(aUrl, aTimeoutMS);
                }catch (Throwable th) {}
            }
        });
        thread.setName("NetworkUtils.doGetAsync");
        thread.start();
    }

    /**
     * Sends one GET and uses aTimeoutMS for both the connect and the read timeout, where 0 means
     * no limit as in HttpURLConnection. The body is never read. A bad URL, a timeout or an unknown
     * host reaches the caller as an exception, and the connection is disconnected in the finally
     * block either way.
     */
    public static void doGet(String aUrl, int aTimeoutMS) throws Throwable{
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try {
            final URL u = new URL(aUrl);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(aTimeoutMS);
            urlConnection.setReadTimeout(aTimeoutMS);

            urlConnection.connect();

            urlConnection.getResponseCode(); // the response code is read only to complete the request
        }
        finally {
            if (is != null) {
                Utils.closeStream(is);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
