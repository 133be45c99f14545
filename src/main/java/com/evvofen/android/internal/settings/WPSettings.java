/*
 * Static helpers built on the word-prediction library's version metadata. They answer whether a
 * language has a prediction or swipe dictionary and build a language's dictionary download URL
 * from its dictionary name and version. They also record downloaded versions in the private
 * preferences file named "SP_DOWNLOADED_SET". `saveLangOnDownloadComplete` writes the current
 * version under the language string. `isLangDownloaded` reads the entry stored under
 * `getDictionaryForLang`'s result and compares it with an expected version.
 */
package com.evvofen.android.internal.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ginger.wordPrediction.interfaces.WordPredictionDictionaryMetadata;
import ginger.wordPrediction.interfaces.WordPredictionVersion;

import java.util.HashSet;

public class WPSettings {

	public static final String DICTIONARIES_FOLDER_URL = "https://cdn.example/mobile/word_prediction_dics/";

	public final static String SP_DOWNLOADED_SET = "wp_setting_sp";
	public final static String SP_DOWNLOADED_SETS_KEY = "downloaded_langs";	

	
	public final static String TAG = WPSettings.class.getName(); 

    private static boolean DBG = false;

    public static boolean doesLanguageHaveDictionary(String lang) {
        boolean retVal = WordPredictionVersion.isLanguageEnabled(lang);
        if(DBG){
            Log.d(TAG, "WPSetting check for lang: " + lang + ": " + retVal);
        }
        return retVal;
    }

    public static boolean doesLanguageHaveDictionaryForSwipe(String aLang) {
        /*here the code will check if aLang is in the supportedlangs for swiping */
        if(aLang != null && aLang.equalsIgnoreCase("he")) {
            return true;
        }
        return WordPredictionVersion.SupportedSwipeLangs.contains(aLang);
    }

    /**
     * Upper-cases only the second underscore-separated part and drops any later parts: "en_us"
     * becomes "en_US" and "a_b_c" becomes "a_B". Input without an underscore is returned
     * unchanged, and null input throws.
     */
    @SuppressLint("DefaultLocale")
    public static String capCountry (String lang) {
        String[] langArray = lang.split("_");
        if (langArray.length >= 2) {
            String capped = langArray[1].toUpperCase();
            lang = langArray[0] + "_" + capped;
        }

        return lang;
    }

    /**
     * This and `getVersionForLang` return null when the library has no metadata for the language.
     */
    public static String getDictionaryForLang(String lang) {
        WordPredictionDictionaryMetadata metaDic = WordPredictionVersion.getDictionaryMetadataForLanguage(lang);
        return (metaDic != null) ? metaDic.getLanguage() : null;
    }

    public static String getVersionForLang(String lang) {
        WordPredictionDictionaryMetadata metaDic = WordPredictionVersion.getDictionaryMetadataForLanguage(lang);
        return (metaDic != null) ? metaDic.getVersion() : null;
    }

    public static String getDownloadURL(String lang) {
        if (lang == null) {
            return null;
        }

        // The URL is the folder, the dictionary name, the version and a fixed file name; a
        // language without metadata yields literal "null" segments through string concatenation.
        String downloadURL = DICTIONARIES_FOLDER_URL + getDictionaryForLang(lang)+ "/"
                + getVersionForLang(lang) + "/data.jpg";

        return downloadURL;
    }

    public static void saveLangOnDownloadComplete(Context context, String lang) {
        // Only languages the library enables are recorded, and `commit` writes synchronously.
        if (doesLanguageHaveDictionary(lang)) {
            SharedPreferences sp = context.getSharedPreferences(
                    "SP_DOWNLOADED_SET", Context.MODE_PRIVATE);

            sp.edit().putString(lang, WPSettings.getVersionForLang(lang))
                    .commit();
        }
    }

    public static boolean isLangDownloaded(Context context, String lang) {
        // Compares against the version the library currently reports, so an entry holding an older
        // version counts as not downloaded.
        return isLangDownloaded(context, lang, WPSettings.getVersionForLang(lang));
    }

    // Finds if the lang of the current version is downloaded
    public static boolean isLangDownloaded(Context context, String lang,
            String version) {
        String dictionary = WPSettings.getDictionaryForLang(lang);

        SharedPreferences sp = context.getSharedPreferences(
                "SP_DOWNLOADED_SET", Context.MODE_PRIVATE);

        String versionFromSharedPref = sp.getString(dictionary, null);

        // A missing entry or any version difference gives false.
        return versionFromSharedPref != null
                && versionFromSharedPref.equals(version);
    }

    /**
     * True only for languages the word-prediction library lacks but `GingerLocale` reports as
     * having a dictionary.
     */
    public static boolean isHackersWPLanguage(String aLang) {
        if(WPSettings.doesLanguageHaveDictionary(aLang)) {
            return false;
        }
        return GingerLocale.doesLangHaveDictionary(aLang);
    }

    public static HashSet<String> getOtherLangsForDicitonary(String aLang) {
        if(!WPSettings.doesLanguageHaveDictionary(aLang)){
            return null;
        }
        return WordPredictionVersion.getLanguagesThatUseSameDictionaryAs(aLang);
    }

    public static boolean isLangPartOfSet(String aLang) {
        boolean res = false;
        if(WPSettings.doesLanguageHaveDictionary(aLang)){
            String wpLang = WPSettings.getDictionaryForLang(aLang);
            // The dictionary name is fed back in as a language, so this is null unless that name
            // is itself an enabled language.
            HashSet<String> langSet = WPSettings.getOtherLangsForDicitonary(wpLang);
            // A set of one means the dictionary serves a single language, so `res` stays false;
            // membership is compared ignoring case.
            if (langSet != null && langSet.size() > 1) {
                for(String lang : langSet) {
                    if (lang.equalsIgnoreCase(aLang)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }
}
