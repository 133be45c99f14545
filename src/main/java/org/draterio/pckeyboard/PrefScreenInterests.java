/*
 * Runs the interests settings screen. Three list preferences (user id, home location, current
 * location) are each paired with a free-text editor, enabled only when the chosen entry contains
 * "custom". The listener is registered in onStart and unregistered in onStop, so onStart also
 * refreshes editor summaries and enablement for changes made while stopped. On a change, a backup
 * is requested, the matching pair is updated, and list choices go to InterestManager in lower
 * case. After every change, the base URLs of InterestWS, InterestsServiceWS and AdsManagerWS are
 * re-read from preferences.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.Toast;

import com.evvofen.android.internal.ads.AdsManagerWS;
import com.evvofen.android.internal.interests.InterestsServiceWS;
import com.evvofen.android.internal.lib.ws.InterestWS;
import com.evvofen.android.internal.panel.interests.InterestManager;
import com.evvofen.android.internal.utils.ToastCentered;

public class PrefScreenInterests extends GingerPreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Holds InterestManager's simple name, not this class's.
	 */
	public static final String TAG = InterestManager.class.getSimpleName();
	private static boolean DBG=false;
	/**
	 * Each list field is paired with the EditTextPreference declared after it; the pairs are
	 * matched only by the calls in onStart and onSharedPreferenceChanged.
	 */
	private AutoSummaryListPreference iUserIdList;
	private EditTextPreference iCustomUserIdEditor;
	private AutoSummaryListPreference iHomeLocationList;
	private EditTextPreference iCustonHomeLocationEditor;
	private AutoSummaryListPreference iCurrnetLocationList;
	private EditTextPreference iCustonCurrentLocationEditor;
	
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_interests);
	   
	   iUserIdList=(AutoSummaryListPreference)findPreference("pref_interests_user_id");
	   iCustomUserIdEditor=(EditTextPreference)findPreference("pref_custom_id_editor");
	   
	   iHomeLocationList=(AutoSummaryListPreference)findPreference("pref_interests_home_location");
	   iCustonHomeLocationEditor=(EditTextPreference)findPreference("pref_custom_home_location_editor");
	   
	   iCurrnetLocationList=(AutoSummaryListPreference)findPreference("pref_interests_current_location");
	   iCustonCurrentLocationEditor=(EditTextPreference)findPreference("pref_custom_current_location_editor");
	      
		ListView list=(ListView)findViewById(android.R.id.list);
	    // A ColorDrawable of 0 is fully transparent, so the list dividers disappear.
	    list.setDivider(new ColorDrawable(0));
	    
	    Preference userPref = findPreference("pref_interests_reset_user");
	    // The reset entry is optional in the XML. Clicking it reloads the current user's interests
	    // from the server, shows a centred toast, and returns true to consume the click.
	    if(userPref!=null)
	    {
		    userPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		    {
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					InterestManager.getInstance().reloadCurrentUserInterestsFromServer();
					ToastCentered.makeText(PrefScreenInterests.this.getApplicationContext(), "User Reset", Toast.LENGTH_SHORT).show();
				    return true;
				}
		    });
	    }
		
	}
   
	@Override
	protected void onStart() {
		super.onStart();
	    // Registering here rather than in onCreate pairs with the unregister in onStop, so changes
	    // are handled only while the screen is visible.
	    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);	
		setCustomEditorSummary();
		setEditorVisibility(iUserIdList,iCustomUserIdEditor);
		setEditorVisibility(iHomeLocationList,iCustonHomeLocationEditor);
		setEditorVisibility(iCurrnetLocationList,iCustonCurrentLocationEditor);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Compares the lower-cased display entry, not the stored value, by substring. For example
	 * "Custom ID" enables the editor and any entry without "custom" disables it.
	 */
	private void setEditorVisibility(AutoSummaryListPreference aList,EditTextPreference editTextPreference) {
		
		String currentListValue=aList.getEntry().toString().toLowerCase();
		if(currentListValue.contains("custom"))
		   editTextPreference.setEnabled(true);
		else
		   editTextPreference.setEnabled(false);	
	}
   
	/**
	 * Only non-null texts are copied, so an editor never given a value keeps the summary set in
	 * the XML.
	 */
	private void setCustomEditorSummary(){
		if(iCustomUserIdEditor.getText()!=null)
		{
			iCustomUserIdEditor.setSummary(iCustomUserIdEditor.getText());
		}
		if(iCustonHomeLocationEditor.getText()!=null)
		{
			iCustonHomeLocationEditor.setSummary(iCustonHomeLocationEditor.getText());
		}
		if(iCustonCurrentLocationEditor.getText()!=null)
		{
			iCustonCurrentLocationEditor.setSummary(iCustonCurrentLocationEditor.getText());
		}
	} 
   
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        new BackupManager(this).dataChanged();
        
        
        // Only the first matching key in this chain is handled; the URL refresh at the end runs
        // for every key.
        if(iUserIdList.getKey().equals(key)) {
        	setEditorVisibility(iUserIdList,iCustomUserIdEditor);
        	
	       	 // Passes the lower-cased display entry, not the stored list value, to
	       	 // InterestManager.
	       	 InterestManager.getInstance().setCurrentUser(iUserIdList.getEntry().toString().toLowerCase());
	       
        }   
        else if(iHomeLocationList.getKey().equals(key)) {
        	setEditorVisibility(iHomeLocationList,iCustonHomeLocationEditor);
            InterestManager.getInstance().setCurrentHomeLocation(iHomeLocationList.getEntry().toString().toLowerCase());
        }
        else if(iCurrnetLocationList.getKey().equals(key)) {
        	setEditorVisibility(iCurrnetLocationList,iCustonCurrentLocationEditor);
            InterestManager.getInstance().setCurrentLocation(iCurrnetLocationList.getEntry().toString().toLowerCase());
        }
        else if(iCustomUserIdEditor.getKey().equals(key)) {
            iCustomUserIdEditor.setSummary(iCustomUserIdEditor.getText().toString());
            // Writes the summary text back as the editor text, which persists it again under the
            // same key.
            iCustomUserIdEditor.setText(iCustomUserIdEditor.getSummary().toString());
        }   
        else if(iCustonHomeLocationEditor.getKey().equals(key))
        {
        	iCustonHomeLocationEditor.setSummary(iCustonHomeLocationEditor.getText());
        }
        else if(iCustonCurrentLocationEditor.getKey().equals(key))
        {
        	iCustonCurrentLocationEditor.setSummary(iCustonCurrentLocationEditor.getText().toString());
        }	
        
        // Base URLs are re-read after every change, whichever key changed.
        InterestWS.setBaseUrlFromPref();
        InterestsServiceWS.setBaseUrlFromPref();
        AdsManagerWS.setBaseUrlFromPref(this);
        
	}

	
	
}
