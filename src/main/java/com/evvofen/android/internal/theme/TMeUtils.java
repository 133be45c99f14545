/*
 * Holds the constants used to fetch and announce downloaded keyboard themes, plus one helper that
 * turns the outcome of applying a theme into a string map and sends it as a "tmeReport" alert. The
 * map always carries "success"; each optional argument adds its own key only when it is non-null.
 */
package com.evvofen.android.internal.theme;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.internal.utils.Utils;

import java.util.HashMap;

public class TMeUtils {
    public static final String TME_API = "http://themecdn.timmystudios.com/get_ginger_theme?id=";
    public static final String TME_SEND_THEME_INTENT = "com.evvofen.android.keyboard.TME_THEME_APPLIED";
    public static final String TME_REC_THEME_INTENT = "com.evvofen.android.keyboard.TME_THEME_RECEIVED";
    public static final String TME_SOURCE_NAME_FOR_BI = "T-ME";
    public static final String TME_THEME_ID_EXTRA = "TmeThemeId";
    public static final String TME_THEME_APPLIED_EXTRA = "TmeThemeApplied";
    public static final String TME_THEME_APPLIED_ERROR_EXTRA = "TmeThemeAppliedError";

    public static void sendSplunkReport(boolean aSuccess, String aReason, String aThemeId, Throwable aException, Long aFileSize, String aUrl) {
        HashMap<String, String> alertParams = new HashMap<String, String>();
        // Booleans are sent as the literal strings "true" or "false".
        alertParams.put("success", (aSuccess ? "true" : "false"));

        if (aReason != null) {
            alertParams.put("reason", aReason);
        }

        if (aThemeId != null) {
            alertParams.put("tmeId", aThemeId);
        }

        if (aException != null) {
            // The exception is wrapped in JSON under "stackTraceData", and that JSON's string form
            // is what gets stored.
            alertParams.put("stackTrace", Utils.getExceptionStackTraceInsideJson(aException, "stackTraceData").toString());
        }

        if (aFileSize != null) {
            // Concatenating with "" turns a file size such as 2048L into "2048".
            alertParams.put("zipSize", aFileSize+"");
        }
        
        if (aUrl != null) {
            alertParams.put("zipUrl", aUrl);
        }
        
        SplunkAlert.getInstance().sendAlert("tmeReport", alertParams);
    }
}
