/*
 * Advanced settings screen built from prefs_advanced whose handwriting entry opens
 * PrefScreenHandwriting via GingerIMESettings.onClickOpenActivity, and any preference change flags
 * backup data as changed.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

public class PrefScreenAdvanced extends GingerPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_advanced);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// The listener stays registered until onDestroy removes it.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		Preference pref = findPreference("keys_handwriting_settings");
		GingerIMESettings.onClickOpenActivity(PrefScreenAdvanced.this, pref, PrefScreenHandwriting.class);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Runs for every key on this screen, so the backup manager schedules a backup after any
	 * setting here changes.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		new BackupManager(this).dataChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
