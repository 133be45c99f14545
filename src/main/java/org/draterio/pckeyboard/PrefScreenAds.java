/*
 * Ads settings screen that keeps the static AdsWindowService.ENABLE_ADS flag in step with the
 * "asd_window_on" preference, using a boolean resource as its default. The flag is updated on each
 * preference change and again on stop, when a BI snapshot of its value is also sent.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.ads.window.AdsWindowService;

public class PrefScreenAds extends GingerPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_ads);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		new BackupManager(this).dataChanged();
		// Every changed key rereads the flag, and the resource default applies when
		// "asd_window_on" is not stored.
		boolean defValue = this.getResources().getBoolean(R.bool.default_asd_window_on);
		boolean newValue = prefs.getBoolean("asd_window_on", defValue);
		AdsWindowService.ENABLE_ADS = newValue;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();
		boolean defValue = this.getResources().getBoolean(
				R.bool.default_asd_window_on);
		boolean newValue = prefs.getBoolean("asd_window_on", defValue);
		// Applied again at stop so the static flag and the sent snapshot match the stored value
		// even if nothing changed on this screen.
		AdsWindowService.ENABLE_ADS = newValue;
		BIEvents.sendSettingsSnapshotWindowAds(newValue);
		super.onStop();
	}

}
