package org.dorsabex.android.inputmethod.japanese;

import android.util.Log;

/**
 * Log of the Japanese input.
 */
public class MozcLog {

    private static final String TAG = "Mozc";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
