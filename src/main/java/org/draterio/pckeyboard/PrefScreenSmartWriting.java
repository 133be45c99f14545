/*
 * Builds the smart-writing settings screen from an XML resource, caches its switches, and keeps
 * their enabled and checked states consistent as the word-prediction and auto-replace switches
 * change. onCreate loads the preferences and wires click handlers for the contact-permission
 * entry, the handwriting sub-screen and clearing the personal dictionary. onResume removes entries
 * that do not apply and installs change listeners, so the dependent switches are recomputed each
 * time the screen returns. Every shared-preference change flags data for backup, and onStop
 * records a snapshot of the switch values through the inherited analytics map.
 */
package org.draterio.pckeyboard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.PermissionActivity;
import com.evvofen.android.internal.view.PermissionResult;
import com.evvofen.android.internal.wp.WPConnector;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

/**
 * Input method settings.
 */
public class PrefScreenSmartWriting extends GingerPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PermissionResult {

    /**
     * Filled by findPreference in onCreate and used later without null checks, so the XML resource
     * must define each of these keys.
     */
    private SwitchPreference prefWordPredicition;
    private SwitchPreference prefAutoReplace;
    private SwitchPreference prefAutoSpace;
    private SwitchPreference prefQuickFix;
    private Preference prefContactPermission;

    /**
     * Parent group from which the contact-permission and handwriting entries are removed in
     * onResume.
     */
    PreferenceScreen preferenceScreen;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.prefs_smart_writing);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Paired with the unregister call in onDestroy; the listener fires for every key,
        // including values written by the setChecked cascades below.
        prefs.registerOnSharedPreferenceChangeListener(this);

        preferenceScreen = (PreferenceScreen) findPreference("smart_writing_settings");
        prefWordPredicition = (SwitchPreference) findPreference("smart_writing_enable_word_prediction");
        prefAutoReplace = (SwitchPreference) findPreference("smart_writing_auto_replace");
        prefAutoSpace = (SwitchPreference) findPreference("smart_writing_auto_space");
        prefQuickFix = (SwitchPreference) findPreference("smart_writing_quick_fix");
        prefContactPermission = findPreference("suggest_contact_names");

        prefContactPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The permission name and the result listener go through static fields rather than
                // intent extras, so they must be set before startActivity; whichever screen set
                // them last receives gotPermissionResult.
                PermissionActivity.iPermission = Manifest.permission.READ_CONTACTS;
                PermissionActivity.permissionResultListener = PrefScreenSmartWriting.this;
                Context context = PrefScreenSmartWriting.this;
                Intent intent = new Intent(PrefScreenSmartWriting.this, PermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
                // Returning false reports the click as unhandled, so the preference's default
                // click handling still runs after the activity is launched.
                return false;
            }
        });


        // This entry may be removed again in onResume when Chinese is not among the selected
        // languages.
        Preference pref = findPreference("keys_handwriting_settings");
        GingerIMESettings.onClickOpenActivity(this, pref, PrefScreenHandwriting.class);

        pref = findPreference("clear_personal_dic");
        onClickClearPersonalDic(this, pref);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private boolean isChineseEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String langs = prefs.getString("selected_languages", "");
        // Wrapping the comma-separated list in commas makes "zh" match only as a whole item:
        // "en,zh" becomes ",en,zh," and matches, while a code such as "zht" does not; an empty
        // list gives ",," and returns false.
        return ("," + langs + ",").contains(",zh,");
    }


    @Override
    protected void onResume() {
        super.onResume();

        //Check if we need to keep the contact permission UI

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // From API 23 the permission is granted at runtime, so the entry stays only until it
            // is granted; below 23 it is removed outright. Repeating removePreference on later
            // resumes just returns false.
            if (Utils.checkForPermission(this, Manifest.permission.READ_CONTACTS)) {
                preferenceScreen.removePreference(prefContactPermission);
            }
        } else { //Less than Android 6.0 remove the UI
            preferenceScreen.removePreference(prefContactPermission);
        }

        //Remove handwriting settings if Chinese is disabled

        if (!isChineseEnabled()) {
            // The null check matters because an earlier resume may already have removed the
            // handwriting entry.
            PreferenceScreen screen = (PreferenceScreen) findPreference("smart_writing_settings");
            Preference keys_handwriting = screen.findPreference("keys_handwriting_settings");
            if (keys_handwriting != null) {
                screen.removePreference(keys_handwriting);
            }
        }

        //Update UI according to auto replace pref

        if (!prefAutoReplace.isChecked()) {
            prefAutoSpace.setEnabled(false);
            prefAutoSpace.setChecked(false);
        } else {
            prefQuickFix.setChecked(true);
            prefQuickFix.setEnabled(false);

        }

        //Listen to WP prefs changes
        prefWordPredicition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean checkedWp = (Boolean) newValue;
                // newValue is the proposed state and the old value is still stored, so
                // auto-replace is read from its current checked state; returning true lets the new
                // value persist.
                resetPrefs(checkedWp, prefAutoReplace.isChecked());
                return true;
            }

        });

        //Listen to Auto Replace prefs changes
        prefAutoReplace.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean checkedAr = (Boolean) newValue;
                // Auto-replace on: quick-fix is checked and locked, and auto-space becomes
                // editable. Off: auto-space is cleared and locked, and quick-fix stays checked but
                // becomes editable.
                if (checkedAr) {
                    prefQuickFix.setChecked(true);
                    prefQuickFix.setEnabled(false);
                    prefAutoSpace.setEnabled(true);
                } else {
                    prefAutoSpace.setEnabled(false);
                    prefAutoSpace.setChecked(false);
                    prefQuickFix.setChecked(true);
                    prefQuickFix.setEnabled(true);
                }
                return true;
            }

        });
    }

    /**
     * Word prediction off clears and disables auto-replace, auto-space and quick-fix and disables
     * the contact entry. Word prediction on re-enables auto-replace and the contact entry, checks
     * quick-fix, and splits on auto-replace: with it true, auto-space is editable and quick-fix
     * locked; with it false, the reverse. The previous checked states of auto-replace and
     * auto-space are not restored.
     */
    private void resetPrefs(boolean isCheckedWP, boolean isCheckedAR) {
        if (!isCheckedWP) {
            prefAutoReplace.setEnabled(false);
            prefAutoReplace.setChecked(false);
            prefAutoSpace.setEnabled(false);
            prefAutoSpace.setChecked(false);
            prefQuickFix.setEnabled(false);
            prefQuickFix.setChecked(false);
            prefContactPermission.setEnabled(false);
        } else {
            prefAutoSpace.setEnabled(isCheckedAR);
            prefAutoReplace.setEnabled(true);
            prefQuickFix.setEnabled(!isCheckedAR);
            prefQuickFix.setChecked(true);
            prefContactPermission.setEnabled(true);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        BackupManager mBackupManager = new BackupManager(this);
        // dataChanged only tells the backup service that data changed; a burst of changes from one
        // switch toggle leads to several such calls.
        mBackupManager.dataChanged();
    }

    /**
     * Shows a confirmation dialog on click. Confirming clears the personal vocabulary, disables
     * the entry for the rest of this screen's life and reports the event with the current keyboard
     * type, or an empty string when the adapter instance is null. Cancel only dismisses.
     */
    public void onClickClearPersonalDic(Context context, final Preference prefs) {
        prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrefScreenSmartWriting.this);
                builder.setTitle(null);
                builder.setMessage(R.string.settings_message_clear_personal_dic_query);
                builder.setPositiveButton(R.string.clear_personal_dic_query_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WPConnector.getInstance().clearPersonalVocab();
                                prefs.setEnabled(false);
                                String currentKeyboard = "";
                                if (GingerLatinIMEAdapter.getInstance() != null) {
                                    currentKeyboard = GingerLatinIMEAdapter.getInstance().getKeyboardType();
                                }
                                BIEvents.sendClearPredictionPersonalDictionary(currentKeyboard, "FullDictionary");
                            }
                        });
                builder.setNegativeButton(R.string.clear_personal_dic_query_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
    }

    @Override
    public void gotPermissionResult(boolean success) {
        // The literal string "null" is reported when the keyboard controller does not exist, so
        // the event always carries a package value.
        String packageName = "null";
        if (KeyboardController.isCreated()) {
            packageName = KeyboardController.getInstance().getEditorInfo().getPackageName();
        }
        BIEvents.sendPermissionPreference("Contacts", "Settings", packageName, success);
    }

    @Override
    protected void onStop() {
        // Each key is read with a default of false, mapped through getIsActive into
        // iBiSettingValues and sent under one snapshot name; this happens before super.onStop.
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        iBiSettingValues.put("WordPrediction", getIsActive(prefs.getBoolean("smart_writing_enable_word_prediction", false)));
        iBiSettingValues.put("AutoReplace", getIsActive(prefs.getBoolean("smart_writing_auto_replace", false)));
        iBiSettingValues.put("QuickFixes", getIsActive(prefs.getBoolean("smart_writing_quick_fix", false)));
        iBiSettingValues.put("AutoSpacing", getIsActive(prefs.getBoolean("smart_writing_auto_space", false)));
        iBiSettingValues.put("AutoCapitalization", getIsActive(prefs.getBoolean("smart_writing_auto_capitalization", false)));
        iBiSettingValues.put("QuickPeriod", getIsActive(prefs.getBoolean("smart_writing_auto_punctuate", false)));
        iBiSettingValues.put("EmojiPrediction", getIsActive(prefs.getBoolean("smart_writing_emoji_prediction", false)));
        setBiSettingValues("SettingsSnapshotSmartTyping");
        super.onStop();
    }
}
