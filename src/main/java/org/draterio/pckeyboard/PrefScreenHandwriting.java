/*
 * Runs the handwriting settings screen. Three list preferences get summaries that follow their
 * current value through GingerIMESettings.setSummeryWhenValueChanged. The character-set entry is
 * removed unless a string resource flag is the text "true". The change listener is registered in
 * onCreate and unregistered in onDestroy; each change only requests a backup.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class PrefScreenHandwriting extends GingerPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = PrefScreenHandwriting.class.getSimpleName();
    private static final boolean DBG = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_handwriting);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        ListPreference strokeWidth = (ListPreference) findPreference("stroke_width");
        GingerIMESettings.setSummeryWhenValueChanged(strokeWidth);

        Preference timeout = findPreference("timeout");
        GingerIMESettings.setSummeryWhenValueChanged((ListPreference)timeout);
        
        Preference characterColor = findPreference("character_color");
        GingerIMESettings.setSummeryWhenValueChanged((ListPreference)characterColor);
        
        // Hiding is the default; it stays true if reading the resource throws, because the catch
        // swallows everything.
        boolean hideTraditionalAndSimplifiedSelection = true;
        
        try
        {
        	// parseBoolean yields true only for "true" in any letter case, so any other text hides
        	// the character-set entry.
        	Boolean flag = Boolean.parseBoolean(getString(R.string.ginger_chinese_support_separation_between_traditional_and_simplified));
        	
        	if (flag.booleanValue())
        	{
        		hideTraditionalAndSimplifiedSelection = false;
        	}
        	else
        	{
        		hideTraditionalAndSimplifiedSelection = true;        		
        	}        		        	
        }catch(Throwable e) {}        
        
        if (hideTraditionalAndSimplifiedSelection)
        {
        	PreferenceScreen hwPref = (PreferenceScreen)findPreference("prefs_handwriting_screen");
        	Preference pref1 = findPreference("settings_character_set");
        	
        	// Removal needs both the parent screen and the entry; if either lookup returns null,
        	// the screen is left as loaded.
        	if ((hwPref != null) && (pref1 != null))
        	{
        		hwPref.removePreference(pref1);
        	}
        }      
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Requests a backup for any key; nothing on this screen is recomputed.
        new BackupManager(this).dataChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
