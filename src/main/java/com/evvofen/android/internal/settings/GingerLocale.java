package com.evvofen.android.internal.settings;

import java.util.Locale;

/**
 * A keyboard language: an Android Locale named by its "language" or "language_COUNTRY" code.
 */
public class GingerLocale {

    /** The languages the keyboard has layouts for; Japanese is typed on its own input method. */
    public static final String[] KBD_LOCALIZATIONS = {
            "en", "en_GB", "es", "es_LA", "es_US", "fr", "fr_CA", "it", "ja", "nl", "pt_BR"
    };

    /** The languages whose keyboard dictionaries can be downloaded. */
    public static final String[] mCodesWithDictionaries = {
            "en", "en_GB", "es", "es_LA", "es_US", "fr", "fr_CA", "it", "ja", "nl", "pt_BR"
    };

    private final Locale iLocale;

    public GingerLocale(Locale aLocale) {
        iLocale = aLocale;
    }

    public Locale getAndroidLocale() {
        return iLocale;
    }

    /**
     * The language with its country, if any: "en", "en_GB".
     */
    public String getLanguage() {
        String country = iLocale.getCountry();
        return iLocale.getLanguage() + (country.length() == 0 ? "" : "_" + country);
    }

    public String getLangCode() {
        return iLocale.getLanguage();
    }

    public String getCountryCode() {
        return iLocale.getCountry();
    }

    public static boolean doesLangHaveDictionary(String aLang) {
        for (String code : mCodesWithDictionaries) {
            if (code.equals(aLang)) {
                return true;
            }
        }
        return false;
    }
}
