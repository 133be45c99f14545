/*
 * Runs the help settings screen, where each entry opens something else. Contact support sends
 * feedback through Utils.sendFeedback, and tutorials and about open activities named by class
 * string. The tutorials entry is removed when Utils.isPageFlavorByPackageName is true. The two
 * public static onClickOpenActivity overloads are usable from other screens: the string form
 * resolves the class, and the class form attaches the click listener that starts it.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.evvofen.android.internal.utils.Utils;

public class PrefScreenHelp extends GingerPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_help);
        
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        
        Preference contact_support ;
        Preference tutorials ;
        // Entries are looked up through the "help_settings" screen, so that key must exist in
        // prefs_help as a PreferenceScreen.
        PreferenceScreen screen=(PreferenceScreen)findPreference("help_settings");
        contact_support=screen.findPreference("contact_support");
        tutorials=screen.findPreference("tutorials");
        
        if(Utils.isPageFlavorByPackageName(PrefScreenHelp.this))
        {
        	// The removed tutorials preference still gets a click listener attached below, but it
        	// is no longer shown.
        	screen.removePreference(tutorials);
        }
        
        
        Preference about = screen.findPreference("about");
      
        onClickOpenEmailSupport(this, contact_support);
        onClickOpenActivity(this, tutorials, "com.evvofen.android.app.activities.TutorialPlayerActivity");
        onClickOpenActivity(this, about, "com.evvofen.android.app.activities.AboutActivity");
	}
	
	/**
	 * The class is resolved at setup time, not on click. If it is absent, a toast appears at once
	 * and no listener is attached, so the entry does nothing when tapped.
	 */
	public static void onClickOpenActivity(final Context context, Preference prefs, String activityClass)
	{
		try {
			Class<?> classRes = Class.forName(activityClass);
			onClickOpenActivity(context, prefs, classRes);
		} catch (ClassNotFoundException e) {
			Toast.makeText(context, "This apk does not contains " + activityClass + " class.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public static void onClickOpenActivity(final Context context, Preference prefs, final Class<?> activityClass)
	{
		// Each click builds an explicit intent for the class. ActivityNotFoundException, such as a
		// class that exists but is not a declared activity, shows a toast instead of crashing. The
		// listener always returns true to mark the click handled.
		prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(context,activityClass );
                    // Only the preference with key "keys_keyboard_theme" gets the
                    // arrived_from_settings extra, so the target can tell it was opened from
                    // settings.
                    if (preference.getKey().equals("keys_keyboard_theme")){
                        intent.putExtra("arrived_from_settings", true);
                    }
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "This keyboard does not contains " + activityClass.getSimpleName() + " activity.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}			
			
		});
	}

	private void onClickOpenEmailSupport(final Context aContext,Preference pref) {
		
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The email subject comes from R.string.app_email_support_subject.
				Utils.sendFeedback(PrefScreenHelp.this,  aContext.getString(R.string.app_email_support_subject));
				return true;
			} 
			
		});
		
	}
	
	@Override
    protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Requests a backup for any key; no preference on this screen is refreshed.
        new BackupManager(this).dataChanged();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

}
