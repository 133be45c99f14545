/*
 * Builds the themes and layouts screen and trims entries that do not fit the device or the enabled
 * languages: keyboard popups on large tablets, the extra number row on low-density displays, and
 * the Japanese entry when "ja" is not enabled. Other entries are wired to open the Japanese, theme
 * and action-bar activities. Preference changes flag data for backup, and onStop records three
 * layout switches as an analytics snapshot.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evvofen.android.internal.utils.Utils;

import org.dorsabex.android.inputmethod.japanese.preference.MozcClassicPreferenceActivity;

/**
 * Input method settings.
 */
public class PrefScreenThemesAndLayouts extends GingerPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.prefs_themes_and_layouts);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Every entry below is looked up in this screen, and removals also go through it.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("themes_and_layouts_settings");

        Preference japanese = preferenceScreen.findPreference("keys_japanese_settings");

        Preference actionBarSettings = preferenceScreen.findPreference("keys_actionbar_setting");
        Preference pref = preferenceScreen.findPreference("enable_extra_row_of_numbers");
        Preference prefTheme = preferenceScreen.findPreference("keys_keyboard_theme");

        if (Utils.isTabletLarge(getApplicationContext())) {
            // hide keyboard popups option on large tablets
            Preference popupsPref = preferenceScreen.findPreference("enable_keyboard_popups");
            preferenceScreen.removePreference(popupsPref);
        }

        GingerIMESettings.onClickOpenActivity(this, japanese, MozcClassicPreferenceActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("openThemeSelection", true);
        bundle.putBoolean("arrived_from_settings", true);
        // The theme entry opens an activity given by class name string and passes both boolean
        // extras set to true.
        GingerIMESettings.onClickOpenActivity(this, prefTheme, "com.evvofen.android.app.activities.GingerStoreActivity", bundle);

        GingerIMESettings.onClickOpenActivity(this, actionBarSettings, PrefScreenActionBar.class);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = systemService.getDefaultDisplay();
        // Only densityDpi is used. The number-row entry is removed only when it equals DENSITY_LOW
        // (120 dpi); every other density keeps it.
        display.getMetrics(displayMetrics);


        if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            preferenceScreen.removePreference(pref);
        }
        removeJapCheck(preferenceScreen, japanese);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        BackupManager mBackupManager = new BackupManager(this);
        mBackupManager.dataChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scans the enabled languages for an exact "ja" and removes the Japanese entry when none
     * matches. For example, ["en","ja"] keeps it and ["en"] removes it. When LatinIME or its
     * language switcher is null, nothing is checked and the entry stays.
     */
    private void removeJapCheck(PreferenceScreen aScreen, Preference aJapPref) {
        boolean shouldRemove = true;
        LatinIME latinIme = LatinIME.getInstance();
        if ((latinIme != null) && (latinIme.mLanguageSwitcher != null)) {
            String[] langs = latinIme.mLanguageSwitcher.getEnabledLanguages();
            for (int i= 0; i < langs.length; i++) {
                if (langs[i].equals("ja")) {
                    shouldRemove = false;
                    break;
                }
            }
            if (shouldRemove) {
                aScreen.removePreference(aJapPref);
            }
        }
    }

    @Override
    protected void onStop() {
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Reads each switch with a default of false, then sends the map under the layout snapshot
        // name before super.onStop.
        iBiSettingValues.put("NumberKeysLayout", getIsActive(prefs.getBoolean("enable_extra_row_of_numbers", false)));
        iBiSettingValues.put("ArrowsKeys", getIsActive(prefs.getBoolean("enable_row_of_arrows", false)));
        iBiSettingValues.put("ShowKeyboardPopus", getIsActive(prefs.getBoolean("enable_keyboard_popups", false)));
        setBiSettingValues("SettingsSnapshotLayout");
        super.onStop();
    }
}
