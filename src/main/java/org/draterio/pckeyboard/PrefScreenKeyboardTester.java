/*
 * Configures a keyboard tester screen. onCreate looks up seven preferences, and resetPrefs
 * recomputes their summaries and enabled states from the mode list and the master checkbox. It
 * runs in onResume and after each change. Modes are matched against the values "Test With Timer"
 * and "Auto-Regression Mode"; any other value leaves the mode-specific summaries as they were. The
 * listener is registered in onCreate and unregistered in onDestroy, and each change also requests
 * a backup.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

public class PrefScreenKeyboardTester extends GingerPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private CheckBoxPreference prefTesterEnabled;
	private ListPreference prefTesterMode;
	private EditTextPreference prefTesterNumOfTests;
	private EditTextPreference prefTesterSpeedStartingKpmValue;
	private CheckBoxPreference prefTesterSpeedIncEnabled;
	private EditTextPreference prefTesterSpeedIncValue;
	private CheckBoxPreference prefTesterDisableSpellCheck;
	
	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);        
        addPreferencesFromResource(R.xml.prefs_keyboard_tester);
        
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
	    prefs.registerOnSharedPreferenceChangeListener(this);
	    
		prefTesterEnabled = (CheckBoxPreference) findPreference("keyboard_tester_enable");
		prefTesterMode = (ListPreference) findPreference("keyboard_tester_mode");
		prefTesterNumOfTests = (EditTextPreference) findPreference("keyboard_tester_num_of_tests");
		prefTesterSpeedStartingKpmValue = (EditTextPreference) findPreference("keyboard_tester_speed_kpm");
		prefTesterSpeedIncEnabled = (CheckBoxPreference) findPreference("keyboard_tester_inc_speed");
		prefTesterSpeedIncValue = (EditTextPreference) findPreference("keyboard_tester_inc_speed_value");
		prefTesterDisableSpellCheck = (CheckBoxPreference) findPreference("keyboard_tester_disable_correction");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes on every return to the screen, since values may have changed while it was
		// hidden.
		resetPrefs();
	}

	private void resetPrefs() {
		// In timer mode the speed-increase checkbox is forced off. Summaries echo the stored text,
		// e.g. "120" gives "120 keys per minute" and "5" gives "Repeat for 5 minutes".
		if (prefTesterMode.getValue().equals("Test With Timer")) {
			prefTesterSpeedIncValue.setSummary("Unavailable for keys with timer mode");
			prefTesterSpeedStartingKpmValue.setSummary(prefTesterSpeedStartingKpmValue.getText() + " keys per minute");
			prefTesterNumOfTests.setSummary("Repeat for " + prefTesterNumOfTests.getText() + " minutes");
			prefTesterSpeedIncEnabled.setChecked(false);
		}
		else if (prefTesterMode.getValue().equals("Auto-Regression Mode")) {
			prefTesterSpeedIncEnabled.setSummary("Unavailable for regression mode");
			prefTesterSpeedIncValue.setSummary("Unavailable for regression mode");
			prefTesterSpeedStartingKpmValue.setSummary("Unavailable for regression mode");
			prefTesterNumOfTests.setSummary("Unavailable for regression mode");
		}
		// The mode summary shows the display entry, not the stored value.
		prefTesterMode.setSummary(prefTesterMode.getEntry());
		
		// With the master checkbox off, every dependent preference is disabled.
		boolean setAll = prefTesterEnabled.isChecked();
		prefTesterMode.setEnabled(setAll);
		prefTesterDisableSpellCheck.setEnabled(setAll);
		
		// When enabled, regression mode disables test count, starting speed and both
		// speed-increase items. Timer mode enables test count and starting speed but not speed
		// increase. Any other mode enables test count and the speed-increase checkbox, and the
		// increase value only when that checkbox is checked.
		boolean isRegression = prefTesterMode.getValue().equals("Auto-Regression Mode");
		prefTesterNumOfTests.setEnabled(setAll && !isRegression);
		boolean isKeys = (prefTesterMode.getValue().equals("Test With Timer") && !isRegression);
		prefTesterSpeedStartingKpmValue.setEnabled(isKeys && setAll);
		boolean isTimed = (prefTesterMode.getValue().equals("Test With Timer"));
		prefTesterSpeedIncEnabled.setEnabled(!isTimed && setAll && !isRegression);
		prefTesterSpeedIncValue.setEnabled(!isTimed && setAll && !isRegression && prefTesterSpeedIncEnabled.isChecked());
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change requests a backup and recomputes all summaries and enabled states.
        new BackupManager(this).dataChanged();
        resetPrefs();
	}
	
}
