/*
 * Shows the swipe settings screen and enables the swipe switch only while word prediction is on,
 * rereading that setting on each resume. Every preference change flags data for backup, and onStop
 * records the swipe switch under an analytics snapshot name.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

/**
 * Input method settings.
 */
public class PrefScreenSwipe extends GingerPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SwitchPreference swipeOn;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.prefs_swipe);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // May be null if the XML lacks this key; onResume checks for that.
        swipeOn = (SwitchPreference) findPreference("swipe_on");

    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        BackupManager mBackupManager = new BackupManager(this);
        mBackupManager.dataChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (swipeOn != null) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A never-written key falls back to the app's resource default rather than false. Only
            // the enabled state is changed, so the swipe switch keeps its checked value while
            // disabled.
            boolean isWPEnabled = sp.getBoolean("smart_writing_enable_word_prediction",
                    getResources().getBoolean(R.bool.default_enable_word_prediction));
            swipeOn.setEnabled(isWPEnabled);
        }
    }

    @Override
    protected void onStop() {
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Reads with a default of false, unlike the resource default used for word prediction in
        // onResume.
        iBiSettingValues.put("ActivationStream", getIsActive(prefs.getBoolean("swipe_on", false)));
        setBiSettingValues("SettingsSnapshotStream");
        super.onStop();
    }
}
