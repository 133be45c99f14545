/*
 * Keeps the list of enabled keyboard languages, and an index into it, both loaded from the default
 * shared preferences. Stepping forward or back wraps around the list and saves the new current
 * language. Locales are built on each call from the stored "language" or "language_COUNTRY"
 * strings.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvofen.android.internal.settings.GingerLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The keyboard languages chosen in InputLanguageSelection ("selected_languages", e.g. "en,fr_CA,")
 * and the one typed in now, kept in "input_language". With none chosen, the system language is
 * taken when the keyboard has it, else English.
 */
public class LanguageSwitcher {

    private static final String PREF_SELECTED_LANGUAGES = "selected_languages";
    private static final String PREF_INPUT_LANGUAGE = "input_language";

    private final Context mContext;
    private String[] mLanguages;
    private int mCurrentIndex;

    public LanguageSwitcher(Context context) {
        mContext = context;
        loadLocales();
    }

    /** Reads the chosen languages and the current one again. */
    public void loadLocales() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        List<String> languages = new ArrayList<String>();
        // Entries are trimmed and empty ones dropped, so "en,fr_CA," gives en and fr_CA.
        for (String language : sp.getString(PREF_SELECTED_LANGUAGES, "").split(",")) {
            if (language.trim().length() > 0) {
                languages.add(language.trim());
            }
        }
        if (languages.isEmpty()) {
            Locale system = mContext.getResources().getConfiguration().locale;
            String language = new GingerLocale(system).getLanguage();
            List<String> kbd = Arrays.asList(GingerLocale.KBD_LOCALIZATIONS);
            // The system language is tried first in its converted form and then as the platform
            // gives it, each checked against the keyboard's localisation list, with "en" as the
            // last choice; so the list is never empty.
            languages.add(kbd.contains(language) ? language : kbd.contains(system.getLanguage()) ? system.getLanguage() : "en");
        }
        mLanguages = languages.toArray(new String[languages.size()]);
        // A saved language that is not in the list gives indexOf -1, which becomes 0, the first
        // language.
        mCurrentIndex = Math.max(0, languages.indexOf(sp.getString(PREF_INPUT_LANGUAGE, "")));
    }

    public String[] getEnabledLanguages() {
        return mLanguages;
    }

    public int getLocaleCount() {
        return mLanguages.length;
    }

    /** The current language, "language" or "language_COUNTRY". */
    public String getInputLanguage() {
        return mLanguages[mCurrentIndex];
    }

    public GingerLocale getInputLocale() {
        return toLocale(mCurrentIndex);
    }

    public GingerLocale getNextInputLocale() {
        return toLocale((mCurrentIndex + 1) % mLanguages.length);
    }

    public GingerLocale getPrevInputLocale() {
        // Adding the length before taking the remainder keeps the index from going negative: from
        // index 0 of 2 it gives 1.
        return toLocale((mCurrentIndex + mLanguages.length - 1) % mLanguages.length);
    }

    public void next() {
        setCurrent((mCurrentIndex + 1) % mLanguages.length);
    }

    public void prev() {
        setCurrent((mCurrentIndex + mLanguages.length - 1) % mLanguages.length);
    }

    /** Whether the current language's script has capital letters, so a sentence may start with one. */
    public boolean allowAutoCap() {
        Locale locale = getInputLocale().getAndroidLocale();
        String name = locale.getDisplayLanguage(locale);
        // Compares the language's own name in upper and lower case; a script without case, where
        // the two are equal, gives false.
        return !name.toUpperCase(locale).equals(name.toLowerCase(locale));
    }

    private void setCurrent(int index) {
        mCurrentIndex = index;
        // apply saves the choice without waiting for it to reach storage.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(PREF_INPUT_LANGUAGE, mLanguages[index]).apply();
    }

    private GingerLocale toLocale(int index) {
        // Splits at the first underscore only, so "fr_CA" becomes language fr and country CA.
        String[] parts = mLanguages[index].split("_", 2);
        return new GingerLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
    }
}
