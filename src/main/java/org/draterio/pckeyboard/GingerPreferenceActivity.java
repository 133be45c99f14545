package org.draterio.pckeyboard;

import android.preference.PreferenceActivity;

import com.evvofen.android.bi.BIEvents;

import java.util.HashMap;

/**
 * Base of the keyboard's settings screens: a screen puts the values of its settings in
 * iBiSettingValues and reports them together as one event when it stops.
 */
public class GingerPreferenceActivity extends PreferenceActivity {

    protected HashMap<String, String> iBiSettingValues = new HashMap<String, String>();

    protected String getIsActive(boolean aActive) {
        return aActive ? "On" : "Off";
    }

    /** Sends the values gathered as the event aEventName and starts a new gathering. */
    protected void setBiSettingValues(String aEventName) {
        BIEvents.sendSettingsSnapshot(aEventName, new HashMap<String, String>(iBiSettingValues));
        iBiSettingValues.clear();
    }
}
