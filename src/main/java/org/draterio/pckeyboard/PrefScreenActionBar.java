/*
 * Action bar settings screen built from prefs_actionbar plus two rows added in code for the Tasks
 * and Notes apps, each read from the private "action_bar_state" preferences file. The search
 * provider list shows its current value as its summary, and the enable checkbox reports each
 * change through BIEvents. The reset-all entry and each app row open confirmation dialogs that act
 * through the GingerLatinIMEAdapter singleton and then mark the affected rows unset. Changes to
 * the screen's shared preferences trigger a backup, and onStop records a snapshot of the enable
 * and search engine values.
 */
package org.draterio.pckeyboard;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.view.ab.GingerABCandidateLogic;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

public class PrefScreenActionBar extends GingerPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	CheckBoxPreference enable;
	Preference reset;
	/**
	 * These rows are read by the reset-all dialog's OK handler; they are assigned later in
	 * onCreate than that listener, but only a user click can run it.
	 */
	ActionBarAppPreference taskPreference;
	ActionBarAppPreference notePreference;
	private ListPreference iSearchProviderList;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_actionbar);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		iSearchProviderList = (ListPreference) findPreference("keys_search_provider");
        // The summary shows the stored provider, or "Yahoo!" when none is stored; if it contains
        // "Yahoo!", the first list entry is selected.
        iSearchProviderList.setSummary(prefs.getString("keys_search_provider", "Yahoo!"));
		if(iSearchProviderList.getSummary().toString().contains("Yahoo!")){
			iSearchProviderList.setValueIndex(0);
		}
		iSearchProviderList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Here preference and iSearchProviderList are the same object, so both calls set
				// one summary before returning true lets the list store the value.
				preference.setSummary((String)newValue);
				iSearchProviderList.setSummary((String)newValue);              
				return true;
			}
		});

		PreferenceScreen screen = (PreferenceScreen) findPreference("action_bar_settings");
		enable = (CheckBoxPreference) screen.findPreference("enable_action_bar");
		enable.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// For a CheckBoxPreference, newValue is the Boolean of the checked state about to
				// be stored.
				Boolean isChecked = (Boolean)newValue;
				resetPrefs(isChecked);
				BIEvents.sendSmartBarSettings(isChecked);
				return true;
			}
		});

		reset = screen.findPreference("keys_actionbar_reset");
		// Only attaches the click listener; nothing is shown until the entry is clicked.
		onClickReset(PrefScreenActionBar.this, reset);
		
		String appName = null;
		// The "Tasks" and "Notes" keys hold a chosen app package; a null value builds the row as
		// unset with a null app name.
		SharedPreferences sp = getSharedPreferences("action_bar_state",	Context.MODE_PRIVATE);
		String appPackage = sp.getString("Tasks", null);
		boolean isSet = appPackage != null;
		if (isSet) {
			// For example, a package stored under "Tasks" gives isSet true and the name that
			// GingerABCandidateLogic resolves for that package.
			appName = GingerABCandidateLogic.getAppName(this, appPackage);
		}
		String title = getString(R.string.actionbar_prefrence_tasks_title);
		// Each row gets its own listener bound to its key, so confirming the reset clears only
		// that app.
		taskPreference = new ActionBarAppPreference(this, getOnAppResetListener("Tasks"),R.drawable.settings_task_icon, isSet, appName, title);
		screen.addPreference(taskPreference);
		
		appName = null;
		appPackage = sp.getString("Notes", null);
		isSet = appPackage != null;
		if (isSet) {
			appName = GingerABCandidateLogic.getAppName(this, appPackage);
		}
		title = getString(R.string.actionbar_prefrence_notes_title);
		notePreference = new ActionBarAppPreference(this,getOnAppResetListener("Notes"), R.drawable.settings_note_icon,isSet, appName, title);
		screen.addPreference(notePreference);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		new BackupManager(this).dataChanged();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetPrefs(enable.isChecked());
	}

	private void resetPrefs(boolean isABEnabled) {
	}

	/**
	 * On OK, the whole action bar is reset and both rows are marked unset, but only when the
	 * adapter instance exists; with a null instance, nothing changes. Cancel only closes the
	 * dialog.
	 */
	public void onClickReset(final Context context, Preference prefs) {
		prefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrefScreenActionBar.this);
				builder.setTitle(null);
				builder.setMessage(R.string.settings_message_reset_action_bar);
				builder.setPositiveButton(R.string.reset_action_bar_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GingerLatinIMEAdapter gingerLatinIMEAdapter = GingerLatinIMEAdapter.getInstance();
								if (gingerLatinIMEAdapter != null) {
									gingerLatinIMEAdapter.resetActionBar();
									taskPreference.updateAppState(false, null);
									notePreference.updateAppState(false, null);
								}
							}
						});
				builder.setNegativeButton(R.string.reset_action_bar_cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
				return true;
			}
		});
	}

	/**
	 * The clicked preference is cast to ActionBarAppPreference, which holds because this listener
	 * is only passed to those rows in onCreate.
	 */
	private OnPreferenceClickListener getOnAppResetListener(final String appType) {
		final OnPreferenceClickListener actionBarPrefClickListener = 
				new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrefScreenActionBar.this);
				builder.setTitle(null);
				builder.setMessage(R.string.settings_message_reset_action_bar_app);
				builder.setPositiveButton(R.string.reset_action_bar_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GingerLatinIMEAdapter gingerLatinIMEAdapter = GingerLatinIMEAdapter.getInstance();
								if (gingerLatinIMEAdapter != null) {
									// appType is the same key used to read the row from
									// "action_bar_state", "Tasks" or "Notes".
									gingerLatinIMEAdapter.resetActionBarApp(appType);
									ActionBarAppPreference aPreference = (ActionBarAppPreference) preference;
									aPreference.updateAppState(false, null);
								}
							}
						});
				builder.setNegativeButton(R.string.reset_action_bar_cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
				return true;
			}
		};
		return actionBarPrefClickListener;
	}
	
	@Override
	protected void onStop() {
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		// The snapshot is put into the inherited iBiSettingValues map; an unset search engine is
		// recorded as an empty string, and the map is sent under "SettingsSnapshotSmartBar" before
		// super.onStop.
		iBiSettingValues.put("ShowSmartBar", getIsActive(pref.getBoolean("enable_action_bar", false)));
		iBiSettingValues.put("SearchEngine", pref.getString("keys_search_provider", ""));
		setBiSettingValues("SettingsSnapshotSmartBar");
		super.onStop();
	}
}
