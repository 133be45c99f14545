package org.draterio.pckeyboard;

import android.content.SharedPreferences;

/**
 * Saves preference changes without waiting for the disk.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
