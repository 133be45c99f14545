/*
 * Developer screen whose four entries each set a Pref flag so that a popup or prompt is offered
 * again, then confirm with a short toast. Rate Us and Tell a Friend are scheduled for the next
 * startup by setting their flags true. The suggestion prompt and FTUE flags are set false so they
 * count as not yet clicked or shown. Each listener returns false, so the click is not reported as
 * handled.
 */
package org.draterio.pckeyboard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.evvofen.android.internal.controller.Pref;

public class PrefScreenDeveloperPopups extends GingerPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_developer_popups);
		
		PreferenceScreen screen = (PreferenceScreen) findPreference("developer_popups");
		Preference rateUs = screen.findPreference("enable_rate_us_popup");
		Preference tellAFriend = screen.findPreference("enable_tell_a_friend_popup");
		Preference ftue = screen.findPreference("enable_ftue_popup");
		Preference suggestionPermission = screen.findPreference("suggestion_permission_bar");
		
		rateUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@SuppressLint("ShowToast")
			public boolean onPreferenceClick(Preference preference) {
				// The flag is written through Pref with this activity as context; only the next
				// startup acts on it.
				Pref.getPref().setShowRateUsDialogOnNextStartup(PrefScreenDeveloperPopups.this, true);
				Toast.makeText(PrefScreenDeveloperPopups.this, "Rate Us Popup Enabled", Toast.LENGTH_SHORT).show();
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs.
				return false;
			}
	    });
		
		tellAFriend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@SuppressLint("ShowToast")
			public boolean onPreferenceClick(Preference preference) {
				Pref.getPref().setShowShareGingerDialogOnNextStartup(PrefScreenDeveloperPopups.this, true);
				Toast.makeText(PrefScreenDeveloperPopups.this, "Tell a Friend Popup Enabled", Toast.LENGTH_SHORT).show();
				return false;
			}
	    });
		
		suggestionPermission.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Setting "already clicked" back to false lets the suggestion permission bar be
				// shown again.
				Pref.getPref().setWPSuggestionPromptAlreadyBeenClicked(PrefScreenDeveloperPopups.this, false);
				Toast.makeText(PrefScreenDeveloperPopups.this, "Suggestion Permission Bar Enabled", Toast.LENGTH_SHORT).show();
				return false;
			}
	    });
		
		ftue.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the "was shown" flag lets the FTUE start dialog be shown again.
				Pref.getPref().setFtueStartDialogWasShown(PrefScreenDeveloperPopups.this, false);
				Toast.makeText(PrefScreenDeveloperPopups.this, "FTUE Enabled", Toast.LENGTH_SHORT).show();
				return false;
			}
	    });
	}
}
