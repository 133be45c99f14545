package org.dorsabex.android.inputmethod.japanese.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Stand-in for the settings screen of the Japanese input method (Mozc), whose engine is the native
 * library libmozc that can't be had here: the screen only says that Japanese input is not
 * available.
 */
public class MozcClassicPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Preference unavailable = new Preference(this);
        unavailable.setTitle("Japanese input");
        unavailable.setSummary("Not available in this build");
        unavailable.setEnabled(false);
        screen.addPreference(unavailable);
        setPreferenceScreen(screen);
    }
}
