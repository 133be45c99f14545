/*
 * Developer options screen that links entries to the popups screen, a touch beam activity named by
 * string, and the keyboard tester. The preview checkbox reapplies developer mode flags through
 * GingerStoreWS on each change. The client-dev checkbox switches the static
 * Definitions.GINGER_STORE_SERVER between two hosts, once at creation from the stored box state
 * and again on each toggle.
 */
package org.draterio.pckeyboard;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerStoreWS;

public class PrefScreenDeveloperOptions extends GingerPreferenceActivity {
	
	/**
	 * Read from the Pref singleton when the activity object is constructed, before onCreate runs.
	 */
	private String apid = Pref.getPref().getAPID();
	private CheckBoxPreference previewCheckBox;
	private CheckBoxPreference clientDevCheckBox;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_developer_option);
		
		PreferenceScreen screen = (PreferenceScreen) findPreference("developer_options");
		Preference automaticTest = screen.findPreference("automatic_test");
		Preference touchbeam = screen.findPreference("touchbeam_screen");
		Preference popups = screen.findPreference("enable_popups");
		GingerIMESettings.onClickOpenActivity(PrefScreenDeveloperOptions.this, popups, PrefScreenDeveloperPopups.class);

		previewCheckBox = (CheckBoxPreference) findPreference("developer_preview");
		// Each checkbox is wired only when findPreference returns it; otherwise that step is
		// skipped without error.
		if (previewCheckBox != null){
			previewCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new state is stored first, so the recheck reads it and developer mode
					// follows the box.
					previewCheckBox.setChecked(((Boolean)newValue).booleanValue());
					GingerStoreWS.setDeveloperModeFlags(getApplicationContext(), true);
					return true;
				}
		    });	
		}		
		
		clientDevCheckBox = (CheckBoxPreference) findPreference("developer_clientdev");
		if (clientDevCheckBox != null){
			// Applied at once from the stored box state so the server field matches the box even
			// if the user never toggles it.
			initStoreServerURL(clientDevCheckBox.isChecked());
			clientDevCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is the state about to be stored; applying it before returning true
					// keeps the static field in step with the box.
					initStoreServerURL(((Boolean)newValue).booleanValue());
					return true;
				}
			});	
		}
		
		// The touch beam activity is passed as a class name string, while the tester is passed as
		// a class.
		GingerIMESettings.onClickOpenActivity(PrefScreenDeveloperOptions.this, touchbeam,"org.draterio.pckeyboard.ginger.TouchBeamActivity");
		GingerIMESettings.onClickOpenActivity(PrefScreenDeveloperOptions.this, automaticTest, PrefScreenKeyboardTester.class);
	}

	@SuppressWarnings("deprecation")
	private void initStoreServerURL(boolean isOnclientdev){
		if (isOnclientdev){
			Definitions.GINGER_STORE_SERVER = "http://clientdev.example";
		} else {
			Definitions.GINGER_STORE_SERVER = "https://mobilestore.example";
		}
	}
	
}
