/*
 * Builds a settings screen of keyboard languages, with one checkbox row and progress bar per
 * locale, and saves the checked ones as a comma-separated list under "selected_languages".
 * onCreate builds the rows from getUniqueLocales and checks them from the saved list. It also
 * registers a receiver whose progress broadcasts drive the row bars. onPreferenceClick sends
 * download or stop broadcasts when a row is tapped, and onPause writes the selection back. Row
 * position is the shared key: mAvailableLanguages entry i, mPrefs[i] and the index given to each
 * row must stay aligned. Static helpers turn a GingerLocale into a display name and expose
 * per-language keyboard behaviour sets.
 */
package org.draterio.pckeyboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.settings.GingerLocale;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.dorsabex.android.inputmethod.japanese.session.MozcJNI;
import org.draterio.pckeyboard.ginger.LocalStrings;

public class InputLanguageSelection extends GingerPreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * When false, onCreate finishes the activity before building anything, so onDestroy then finds
     * both receivers still null.
     */
    public static boolean HAS_KEYBOARD = true;
    /**
     * Gates the debug-only log lines for clicks, download events and resume.
     */
    private static boolean DBG = false;

    private static final String TAG = "PCKeyboardILS";

    /**
     * Rows shown on screen, in the order they were added. Index i here matches mPrefs[i] and the
     * index passed to that row's constructor, which getLanguageIndex, onPause and
     * onPreferenceClick all rely on.
     */
    private ArrayList<Loc> mAvailableLanguages = new ArrayList<Loc>();

    private static final boolean PRINT_LANGUAGES = false;
    private static final boolean SHOW_4_AND_5_ROWS = false;
    private static final String[] BLACKLIST_LANGUAGES =
            { "zh", "rm", "si", "my" }; // "zh" - Chinese (General)
    /**
     * Codes that isLanguageSupported rejects, compared case-insensitively; zh is absent here, so
     * Chinese rows are still offered.
     */
    private static String[] BLACKLIST_LANGUAGES_EXLUSE_CHINESE = { "rm", "si", "my" };

    /**
     * Filled once by the static blocks below when the class loads and read as per-language
     * switches. Entries are bare language codes, which is why both iw and he appear for Hebrew.
     */
    public static final Set<String> NOCAPS_LANGUAGES = new HashSet<String>();
    public static final Set<String> NODEADKEY_LANGUAGES = new HashSet<String>();
    public static final Set<String> NOAUTOSPACE_LANGUAGES = new HashSet<String>();

    // languages sharing the dictionary currently being downloaded
    private static HashSet<String> additionalDictionaryLangs = null;

    /**
     * Finishes this activity on a local FINISH_ACTIVITIES broadcast; it is registered through
     * LocalBroadcastManager, so it must be unregistered through that same manager.
     */
    private BroadcastReceiver iFinishBroadcastReceiver;
    /**
     * Receives dictionary download progress as system-wide broadcasts; it is set only once
     * onCreate gets past the HAS_KEYBOARD check.
     */
    private BroadcastReceiver iDownloadProgressBroadcastReceiver;
    static {
        NOCAPS_LANGUAGES.add("ar"); // Arabic
        NOCAPS_LANGUAGES.add("iw"); // Hebrew (legacy code)
        NOCAPS_LANGUAGES.add("he"); // Hebrew
        NOCAPS_LANGUAGES.add("th"); // Thai
        NOCAPS_LANGUAGES.add("ko"); // Korean
        NOCAPS_LANGUAGES.add("ur"); // Urdu
        NOCAPS_LANGUAGES.add("fa"); // Persian/Farsi
        NOCAPS_LANGUAGES.add("zh"); // Chinese
	NOCAPS_LANGUAGES.add("hi"); // Hindi
    }
    static {
        NODEADKEY_LANGUAGES.add("ar"); // Arabic
        NODEADKEY_LANGUAGES.add("iw"); // Hebrew (legacy code)
        NODEADKEY_LANGUAGES.add("he"); // Hebrew
        NODEADKEY_LANGUAGES.add("th"); // Thai
        NODEADKEY_LANGUAGES.add("ur"); // Urdu
        NODEADKEY_LANGUAGES.add("fa"); // Persian/Farsi
        NODEADKEY_LANGUAGES.add("hi"); // Hindi
    }

    static {
        NOAUTOSPACE_LANGUAGES.add("th"); // Thai
    }

    private static final String[] KBD_5_ROW = {
            "ar", // Arabic
            "bg", // Bulgarian
            "bg_PH", // Bulgarian Phonetic
            "cs", // Czech
            "cs_QY", // Czech QWERTY
            "da", // Danish
            "de", // German
            "el", // Greek
            "en", // English
            "en_DV", // English Dvorak
            "en_GB", // English GB
            "es", // Spanish
            "es_LA",
            "fa", // Persian/Farsi
            "fi", // Finnish
            "fr", // French
            "fr_CA", // French Canadian
            "he", // Hebrew
            "hr", // Croatian
            "hy", // Armenian
            "it", // Italian
            "iw", // Hebrew (legacy code)
            "lo", // Lao
            "nb", // Norwegian Bokmal
            "pt_PT", // Portuguese
            "ro", // Romanian
            "ru", // Russian
            "ru_PH", // Russian Phonetic
            "si", // Sinhalese
            "sk", // Slovak
            "sk_QY", // Slovak QWERTY
            "sl", // Slovenian
            "sr", // Serbian
            "sv", // Swedish
            "th", // Thai
            "tr", // Turkish
            "uk", // Ukrainian
            "ur",  // Urdu
            "tr_QK", // Turkish QWERTY
            "ms", // Malay
            "ms_MA" // Malay

    };

    private static final String[] KBD_4_ROW = {
            "ar", // Arabic
            "bg", // Bulgarian
            "bg_PH", // Bulgarian Phonetic
            "cs", // Czech
            "cs_QY", // Czech QWERTY
            "da", // Danish
            "de", // German
            "el", // Greek
            "en", // English
            "en_DV", // English Dvorak
            "fa", // Persian/Farsi
            "fr", // French
            "fr_CA", // French Canadian
            "he", // Hebrew
            "hi", // Hindi
            "hr", // Croatian
            "hy", // Armenian
            "iw", // Hebrew (legacy code)
            "nb", // Norwegian Bokmal
            "ru", // Russian
            "ru_PH", // Russian Phonetic
            "sk", // Slovak
            "sk_QY", // Slovak QWERTY
            "sl", // Slovenian
            "sr", // Serbian
            "sv", // Swedish
            "tr", // Turkish
            "uk", // Ukrainian
            "ur", // Urdu
            "tr_QK", // Turkish QWERTY
            "ms", // Malay
            "ms_MA" // Malay
    };

    /**
     * Shortens a parenthesised region in the display name to two letters. The region text runs
     * from just after '(' to one character before ')' and is split on spaces or hyphens. Two or
     * more words give the first letters of the first two words; one word gives its first two
     * letters upper-cased. Worked example: "X (Canada)" gives region "Canad", one word, so "(C" +
     * 'a' + ")" upper-cased is "(CA)" and the result is "X (CA)". Names without both brackets, or
     * whose region is two characters or fewer, come back unchanged, and null stays null.
     */
    public static String getLocaleNameShortened(GingerLocale l) {

        final String s = getLocaleName(l);

        if (s == null)
            return null;


        if (s.contains("(") && s.contains(")")) {


            // create a new and shorter country: "Spanish (Latin American)" => (LA)
            final int start = s.indexOf("(");
            final int end = s.indexOf(")");
            String longCountry = s.substring(start + 1, end - 1);
            if (longCountry.length() > 2) {
                String[] countryArray = longCountry.split(" |-");
                String shortInitials = "(" + countryArray[0].charAt(0);
                if (countryArray.length > 1)
                    shortInitials += countryArray[1].charAt(0) + ")";
                else shortInitials = (shortInitials + countryArray[0].charAt(1) + ")").toUpperCase();

                // start - 1 drops the space before '(' and a single space is put back before the
                // initials.
                return s.substring(0, start - 1) + " " + shortInitials;
            }
        }
        return s;
    }

    /**
     * Looks up a display name in a fixed chain of language/country tests where the first match
     * wins. The country-specific tests must stay above the language-only ones, as with he plus IL
     * before plain he. Dvorak and 4x11 English use literal strings; the others come from
     * LocalStrings, which onCreate points at this context first.
     */
    public static String getLocaleName(GingerLocale l) {
        String result = null;

        final String lang = l.getLangCode();
        final String country = l.getCountryCode();

        if (lang.equals("en") && country.equals("DV")) result = "English (Dvorak)";
        else if (lang.equals("en") && country.equals("EX")) result = "English (4x11)";
        else if (lang.equals("af") && country.equals("ZA")) result = LocalStrings.getString(R.string.af_ZA_language_name);
        else if (lang.equals("en") && country.equals("")) result = LocalStrings.getString(R.string.en_language_name);
        else if (lang.equals("en") && country.equals("GB")) result = LocalStrings.getString(R.string.en_GB_language_name);
        else if (lang.equals("he") && country.equals("IL")) result = LocalStrings.getString(R.string.he_language_name);
        else if (lang.equals("es") && country.equals("")) result = LocalStrings.getString(R.string.es_language_name);
        else if (lang.equals("es") && country.equals("LA")) result = LocalStrings.getString(R.string.es_LA_language_name);
        else if (lang.equals("es") && country.equals("US")) result = LocalStrings.getString(R.string.es_US_language_name);
        else if (lang.equals("fr") && country.equals("")) result = LocalStrings.getString(R.string.fr_language_name);
        else if (lang.equals("fr") && country.equals("CA")) result = LocalStrings.getString(R.string.fr_CA_language_name);
        else if (lang.equals("cs") && country.equals("QY")) result = LocalStrings.getString(R.string.cs_QY_language_name);
        else if (lang.equals("sk") && country.equals("QY")) result = LocalStrings.getString(R.string.sk_QY_language_name);
        else if (lang.equals("ru") && country.equals("PH")) result = LocalStrings.getString(R.string.ru_PH_language_name);
        else if (lang.equals("bg") && country.equals("PH")) result = LocalStrings.getString(R.string.bg_PH_language_name);
        else if (lang.equals("pt") && country.equals("")) result = LocalStrings.getString(R.string.pt_language_name);
        else if (lang.equals("pt") && country.equals("PT")) result = LocalStrings.getString(R.string.pt_PT_language_name);
        else if (lang.equals("si")) result = LocalStrings.getString(R.string.si_language_name);
	else if (lang.equals("hi")) result = LocalStrings.getString(R.string.hi_language_name);
        else if (lang.equals("tl")) result = LocalStrings.getString(R.string.tl_language_name);
        else if (lang.equals("ko")) result = LocalStrings.getString(R.string.ko_language_name);

        else if (lang.equals("hy")) result = LocalStrings.getString(R.string.hy_language_name);
        else if (lang.equals("lo")) result = LocalStrings.getString(R.string.lo_language_name);
        else if (lang.equals("my")) result = LocalStrings.getString(R.string.my_language_name);
        else if (lang.equals("ky")) result = LocalStrings.getString(R.string.ky_language_name);

        else if (lang.equals("iw")) result = LocalStrings.getString(R.string.iw_language_name);
        else if (lang.equals("he")) result = LocalStrings.getString(R.string.he_language_name);
        else if (lang.equals("tr") && country.equals("QK")) result = LocalStrings.getString(R.string.tr_QK_language_name);
        else if (lang.equals("ms") && country.equals("MA")) result = LocalStrings.getString(R.string.ms_MA_language_name);

        if (result == null) {
            // The locale is named in its own language rather than the device language, and its
            // first character is then upper-cased.
            result = l.getAndroidLocale().getDisplayName(l.getAndroidLocale());
            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
        }

        return result;
    }

    private boolean isJapaneseReady() {

        return isJapaneseReady(this);

    }

    /**
     * Readiness here means only that MozcJNI reports its native library loaded.
     */
    public static boolean isJapaneseReady(Context context)
    {
	return MozcJNI.isMozcNativeLoaded();
    }

    /**
     * Linear search by bare language code that returns the first matching row, or -1. Rows sharing
     * a language, such as a plain and a regional variant, resolve to the earliest one, because
     * getUniqueLocales places same-language codes next to each other.
     */
    int getLanguageIndex(String language) {
        for (int i = 0; i < mAvailableLanguages.size(); i++ ) {
            if (mAvailableLanguages.get(i).locale.getLanguage().equals(language)) {
                return i;
            }
        }
        return -1;
    }

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Published before the early return, so getInstance sees this activity even if it finishes
        // at once; onDestroy clears it.
        sInstance = this;

        if (!HAS_KEYBOARD) {
            finish();
            return;
        }

        // The list's container may be absent, hence the null check before its padding is removed.
        final ViewGroup vg = (ViewGroup) getListView().getParent();
        if (vg != null) {
            vg.setPadding(0, 0, 0, 0);
        }

        // Must run before getUniqueLocales below, which resolves every row title through
        // LocalStrings.
        LocalStrings.setContext(this);
        // lock phones (but not phablets) to portrait
        if (Utils.isPhone(this) && !Utils.isPhablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Intent intent = getIntent();
        // When the activity is opened with a language extra of "ja", a dialog appears whose OK
        // button closes the activity. The rest of onCreate still runs and builds the list behind
        // it.
        if (intent.getExtras() != null && "ja".equals(intent.getExtras().getSerializable("language"))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Japanese dictionary was downloaded");
            alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.show();
        }

        // onPause casts every preference on this screen to a language row and maps its position to
        // mAvailableLanguages, so this XML must contribute no preferences of its own.
        addPreferencesFromResource(R.xml.language_prefs);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String selectedLanguagePref = DictionaryDownloadManager.getSelectedLanguages(sp, false);
        // None saved yet: the keyboard types in the language it started with.
        if (selectedLanguagePref.length() == 0) {
            selectedLanguagePref = new LanguageSwitcher(this).getInputLanguage();
        }
        Log.i(TAG, "selected languages: " + selectedLanguagePref);

        // Splitting "en,fr," yields ["en","fr"], because Java's split drops trailing empty
        // strings.
        final String[] languageList = selectedLanguagePref.split(",");

        mAvailableLanguages = getUniqueLocales();
        Set<String> availableLanguages = new HashSet<String>();

        for (int index = 0; index < mAvailableLanguages.size(); index++ ) {
            final GingerLocale locale = mAvailableLanguages.get(index).locale;

            final String language = locale.getLanguage();
            availableLanguages.add(language);
        }

        // A saved code matches a row either directly or through its first two characters. "en_GB"
        // is not an available language, so it falls back to "en". A short code with no row, or a
        // longer code whose prefix has none, is dropped.
        Set<String> languageSelections = new HashSet<String>();
        for (int index = 0; index < languageList.length; index++) {
            String spec = languageList[index];
            if (availableLanguages.contains(spec)) {
                languageSelections.add(spec);
            } else {
                if (spec.length() > 2) {
                    String lang = spec.substring(0, 2);  // only get 2 char language
                    if (availableLanguages.contains(lang)) {
                        languageSelections.add(lang);
                    }
                }
            }
        }

        HashMap<String, String> addedLanguage = new HashMap<String, String>();

        final PreferenceGroup parent = getPreferenceScreen();
        // Sized for the list before duplicates are removed, so trailing slots stay null when
        // titles repeat.
        mPrefs = new CheckBoxPreferenceWithProgressBar[mAvailableLanguages.size()];

        Log.d(TAG, "mAvailableLanguages.size(): " + mAvailableLanguages.size());

        // The bound is re-read on each pass because removing duplicates shrinks the list.
        for (int i = 0; i < mAvailableLanguages.size(); i++)
        {
            // Created before the duplicate test. When the title repeats, the entry is removed and
            // i is stepped back, so the next pass overwrites this same slot with a row for the
            // entry that slid into position i. That keeps mPrefs[i], its index and
            // mAvailableLanguages entry i in step.
            mPrefs[i] = new CheckBoxPreferenceWithProgressBar(this, this, i);
            final GingerLocale locale = mAvailableLanguages.get(i).locale;

            String title = mAvailableLanguages.get(i).label;

            if (addedLanguage.containsKey(title)) {
                mAvailableLanguages.remove(i);
                i = i - 1;

            } else {
                addedLanguage.put(title, title);

                mPrefs[i].setTitle(title);

                final String fivecode = locale.getLanguage();

                final String language = locale.getLanguage();

                // Checked state goes by bare language, so every row sharing a language gets the
                // same state.
                boolean checked = languageSelections.contains( fivecode );
                mPrefs[i].setChecked(checked);
                if (checked) {
                    boolean isDownloading = false;
                    // With no running input method instance or no download manager, nothing counts
                    // as downloading. A checked row whose dictionary is mid-download is flagged
                    // through startDownloadOnStartup.
                    if (LatinIME.getInstance() != null && LatinIME.getInstance().mDictionaryDownloadManager != null) {
                        isDownloading = LatinIME.getInstance().mDictionaryDownloadManager.isDictionaryBeingDownloaded(language);
                    }
                    if (DictionaryDownloadManager.doesLanguageHaveDictionary(language) && isDownloading) {
                        if (DBG)
                            Log.d(TAG, "startDownloadOnStartup: " + language);
                        mPrefs[i].startDownloadOnStartup = true;
                    }
                }

                boolean has4Row = false;
                boolean has5Row = false;
                List<String> summaries = new ArrayList<String>(/* rows */3);
                if (has5Row) {
                    summaries.add("5-row");
                }
                if (has4Row) {
                    summaries.add("4-row");
                }

                boolean isDownloading = false;
                if (LatinIME.getInstance() != null && LatinIME.getInstance().mDictionaryDownloadManager != null) {
                    isDownloading = LatinIME.getInstance().mDictionaryDownloadManager.isDictionaryBeingDownloaded(language);
                }
                // The dictionary note appears only when a dictionary is present and none is
                // downloading; hasDictionary counts English as present.
                if (hasDictionary(locale) && !isDownloading) {
                    summaries.add(getResources().getString(R.string.has_dictionary));
                }

                // Parts are joined with ", "; with no parts the row's summary is left untouched.
                if (!summaries.isEmpty()) {
                    StringBuilder summary = new StringBuilder();
                    for (int j = 0; j < summaries.size(); j++) {
                        if (j > 0) {
                            summary.append(", ");
                        }
                        summary.append(summaries.get(j));
                    }
                    mPrefs[i].setSummary(summary.toString());
                }

                parent.addPreference(mPrefs[i]);
            }
        }

        final IntentFilter filterUL = new IntentFilter("org.draterio.pckeyboard.dictionary_downloaded");

        // Each broadcast carries a language and a percent. -1 shows a network-error toast, 100
        // completes the rows, and any other value moves the progress bars. When
        // getOtherLangsForDicitonary reports several languages sharing one dictionary, all their
        // rows are updated together.
        iDownloadProgressBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent rawIntent) {
                Bundle bundleExtras = rawIntent.getExtras();

                if (bundleExtras != null) {

                    String language = bundleExtras.getString("language");
                    // The row is found from the language as sent, before the dictionary mapping
                    // below replaces it.
                    int prefIndex = getLanguageIndex(language);

                    int percentage = bundleExtras.getInt("percent");
                    if (percentage == -1) {
                        Toast.makeText(context, context.getResources().getString(R.string.ginger_sdk_dialog_error_network_general), Toast.LENGTH_SHORT).show();
                    }

                    if (percentage == 100) {
                        // Clears the cached sharing set so the next download starts with a fresh
                        // lookup.
                        additionalDictionaryLangs = null;
                        // Existence checks use the mapped dictionary language whenever
                        // getDictionaryForLang returns one.
                        final String wpLang = WPSettings.getDictionaryForLang(language);
                        if (wpLang != null)
                            language = wpLang;
                        if (DictionaryDownloadManager.dictionaryExists(context, language) &&
                                mPrefs[prefIndex] != null) {
                            if (DBG)
                                Log.d(TAG, "calling finish download of: " + language);
                            HashSet<String> dictionaryLangs = WPSettings.getOtherLangsForDicitonary(language);
                            // For a shared dictionary every sharing row gets the dictionary note,
                            // but only checked rows are told the download finished.
                            if (dictionaryLangs != null && dictionaryLangs.size() > 1) {
                                for (String additionalLang : dictionaryLangs) {
                                    prefIndex = getLanguageIndex(additionalLang);
                                    if (mPrefs[prefIndex].isChecked()) {
                                        mPrefs[prefIndex].finishDownload();
                                    }
                                    mPrefs[prefIndex].setSummary(getResources().getString(R.string.has_dictionary));
                                }
                            } else {
                                mPrefs[prefIndex].finishDownload();
                                mPrefs[prefIndex].setSummary(getResources().getString(R.string.has_dictionary));
                            }
                        }
                    } else if (mPrefs[prefIndex] != null) {
                        // The sharing set is looked up at percent 0, or on the first progress
                        // event after it was cleared, and then kept in the static field. An empty
                        // set stands for none, so later events do not look it up again.
                        if (percentage == 0 || additionalDictionaryLangs == null) {
                            additionalDictionaryLangs = WPSettings.getOtherLangsForDicitonary(language);
                            if (additionalDictionaryLangs == null) {
                                additionalDictionaryLangs = new HashSet<String>();
                            }

                        }
                        // Only checked sharing rows show progress; a set of one language falls
                        // through to updating the single row.
                        if (additionalDictionaryLangs != null && additionalDictionaryLangs.size() > 1) {
                            for (String additionalLang : additionalDictionaryLangs) {
                                prefIndex = getLanguageIndex(additionalLang);
                                if (mPrefs[prefIndex].isChecked()) {
                                    mPrefs[prefIndex].setProgress(percentage);
                                }
                            }
                        } else {
                            mPrefs[prefIndex].setProgress(percentage);
                        }
                    }
                }
            }
        };
        registerReceiver(iDownloadProgressBroadcastReceiver, filterUL);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gingerkeyboard.FINISH_ACTIVITIES");
        iFinishBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // This local registration pairs with the local unregister in onDestroy, and the
        // system-wide one above with the plain unregisterReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(iFinishBroadcastReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
        // Both receivers are null when onCreate returned early, hence the checks before
        // unregistering.
        if (iFinishBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(iFinishBroadcastReceiver);

        if (iDownloadProgressBroadcastReceiver != null)
            unregisterReceiver(iDownloadProgressBroadcastReceiver);
    }

    /**
     * English counts as having a dictionary without any check; any other language asks
     * DictionaryDownloadManager whether its dictionary exists.
     */
    private boolean hasDictionary(GingerLocale locale) {
        if (locale.getLanguage().equalsIgnoreCase("en"))
            return true;

        return DictionaryDownloadManager.dictionaryExists(this, locale.getLanguage());
    }

    /**
     * Joins language and country with an underscore: en plus GB gives "en_GB", and an empty
     * country gives just "en".
     */
    public static String get5Code(Locale locale) {
        final String country = locale.getCountry();
        return locale.getLanguage()
                + (TextUtils.isEmpty(country) ? "" : "_" + country);
    }

    @Override protected void onResume() {
        super.onResume();
        if (DBG)
            Log.i(TAG, "InputLanguageSelection onResume");

        // The check runs on every resume, so the screen closes with a toast whenever this keyboard
        // is not the default input method, including after switching away and back.
        if (!InputMethodUtils.isDefault(this)) {
            Toast.makeText(this, "Ginger Keyboard is not enabled. Input language screen is not accessible", Toast.LENGTH_LONG).show();
            finish();
        } else {
            View list = getListView();
            if (list != null) {
                list.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Rebuilds the selection from the screen's rows. Position i on the screen is read as
        // mAvailableLanguages entry i, so the screen must hold only the language rows, in the
        // order onCreate added them. Each checked row adds its bare code plus a comma, e.g.
        // "en,fr,".
        String checkedLanguages = "";
        PreferenceGroup parent = this.getPreferenceScreen();

        int count = parent.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            CheckBoxPreferenceWithProgressBar pref = (CheckBoxPreferenceWithProgressBar)parent.getPreference(i);
            if (pref.isChecked()) {
                final GingerLocale l = mAvailableLanguages.get(i).locale;

                checkedLanguages = checkedLanguages + l.getLanguage()  + ",";
            }
        }
        // No checked rows gives null, and putString with a null value removes the saved key.
        if (checkedLanguages.length() < 1) checkedLanguages = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // This defaults to the new value, so when nothing was saved no change is seen and no
        // update broadcast goes out. It is also never null when checkedLanguages is non-null,
        // which checkLangOrder depends on.
        String currentSelectedLanguages = sp.getString("selected_languages", checkedLanguages);

        // Any string difference, even a change of order only, sends the update broadcast.
        if (currentSelectedLanguages != null && !currentSelectedLanguages.equals(checkedLanguages)) {

            Intent intentSelection = new Intent("org.draterio.pckeyboard.update_languages");
            sendBroadcast(intentSelection);
        }

        if (checkedLanguages != null) {
            // Restores the saved order when only the order differs: saved "fr,en," and checked
            // "en,fr," hold the same two codes, so "fr,en," is written back.
            checkedLanguages = checkLangOrder(currentSelectedLanguages, checkedLanguages);
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("selected_languages", checkedLanguages);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Sorted copy joined as "set(a, b)" for the log lines; the set itself is not modified.
     */
    private static String asString(Set<String> set) {
        StringBuilder out = new StringBuilder();
        out.append("set(");
        String[] parts = new String[set.size()];
        String[] sorted = set.toArray(parts);
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            if (i > 0) out.append(", ");
            out.append(sorted[i]);
        }
        out.append(")");
        return out.toString();
    }

    /**
     * Collects the keyboard locale codes from GingerLocale.KBD_LOCALIZATIONS into a set,
     * normalising six-character entries, then sorts them so variants of one language sit together.
     * Each code becomes a Loc of its display name and locale, with excluded languages skipped.
     * zz_ZZ is also skipped unless it comes first or follows another zz row. The result is ordered
     * by code, not by label.
     */
    ArrayList<Loc> getUniqueLocales() {
        final Set<String> localeSet = new HashSet<String>();
        final Set<String> langSet = new HashSet<String>();

        for (int i = 0; i < GingerLocale.KBD_LOCALIZATIONS.length; i++) {
            String kl = GingerLocale.KBD_LOCALIZATIONS[i];
            if (kl.length() == 2 && langSet.contains(kl))
                continue;
            if (kl.length() == 6) {
                // Keeps characters 0-1 and 4-5 joined by an underscore, so an entry "ab-cDE"
                // becomes "ab_DE" and the two middle characters are dropped.
                kl = kl.substring(0, 2) + "_" + kl.substring(4, 6);
            }
            localeSet.add(kl);
        }

        Log.i(TAG, "localeSet=" + asString(localeSet));
        Log.i(TAG, "langSet=" + asString(langSet));

        Log.d(TAG, "KBD_LOCALIZATIONS length: " + GingerLocale.KBD_LOCALIZATIONS.length);
        Log.d(TAG, "localeSet length: " + localeSet.size());

        String[] locales = new String[localeSet.size()];
        String[] sortedLocales = localeSet.toArray(locales);
        // Sorting by code groups same-language codes together, which the previous-entry test below
        // relies on.
        Arrays.sort(sortedLocales);

        final ArrayList<Loc> uniqueLocales = new ArrayList<Loc>();

        int origSize = sortedLocales.length;
        Loc[] preprocess = new Loc[origSize];
        int finalSize = 0;

        for (int i = 0 ; i < origSize; i++ ) {
            String s = sortedLocales[i];

            GingerLocale l = new GingerLocale(Utils.createLocaleFromLanguageCode(s));

            if (l != null) {
                // The first two characters of the code serve both the exclusion test and the
                // same-language test against the previous row.
                String language = s.substring(0, 2);

                if (!isLanguageSupported(language))
                    continue;

                if (finalSize == 0) {
                    preprocess[finalSize++] =
                            new Loc(getLocaleName(l), l);

                } else {
                    // check previous entry: same language and a country?
                    if (preprocess[finalSize-1].locale.getLanguage().equals(language))
                    {
                        // When a same-language variant follows, the earlier row's label is
                        // recomputed from that row's own locale.
                        preprocess[finalSize-1].label = getLocaleName(preprocess[finalSize-1].locale);
                        String displayName = getLocaleName(l);
                        preprocess[finalSize++] = new Loc(displayName, l);
                    } else if (s.equals("zz_ZZ")) {
                        // We don't want to add this language to the list.
                    } else {
                        String displayName = getLocaleName(l);
                        preprocess[finalSize++] = new Loc(displayName, l);
                    }
                }
            }
        }
        // Copy the unique locales to the real collection.
        for (int i = 0; i < finalSize; i++)
            uniqueLocales.add(preprocess[i]);

        Log.d(TAG, "uniqueLocales length: " + uniqueLocales.size());

        return uniqueLocales;
    }

    /**
     * Case-insensitive linear membership test; a null value never matches.
     */
    private static boolean arrayContains(String[] array, String value) {
        for (int i = 0; i < array.length; i++)
            if (array[i].equalsIgnoreCase(value)) {
                return true;
            }
        return false;
    }

    /**
     * True unless the code is in the exclusion list, compared case-insensitively; zh is not
     * excluded.
     */
    public static boolean isLanguageSupported(String language) {
        return !arrayContains(BLACKLIST_LANGUAGES_EXLUSE_CHINESE, language);
    }

    /**
     * Pairs a display label with its locale; the label stays writable because getUniqueLocales
     * rewrites it. Ordering compares labels with the default-locale Collator, created once when
     * the class loads, so it follows language collation rules rather than raw character codes.
     */
    private static class Loc
            implements Comparable<Object> {
        static Collator sCollator = Collator.getInstance();

        String label;
        GingerLocale locale;

        public Loc(String label, GingerLocale locale) {
            this.label = label;
            this.locale = locale;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public int compareTo(Object o) {
            return sCollator.compare(this.label, ((Loc)o).label);
        }
    }

    /**
     * Rows indexed like mAvailableLanguages; slots past the final list size stay null after
     * duplicate removal.
     */
    CheckBoxPreferenceWithProgressBar mPrefs[];

    /**
     * Tapping a row that shows its cancel control stops the download and unchecks the row; a
     * checked row starts a download when one is needed. The language comes from the row's stored
     * index, which relies on the alignment kept in onCreate. Every tap is first reported as a
     * language-selected usage event. Returns false, leaving the click unconsumed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        CheckBoxPreferenceWithProgressBar pref = (CheckBoxPreferenceWithProgressBar)preference;
        String language = mAvailableLanguages.get(pref.getLanguageIndex()).locale.getLanguage();

        if (DBG)
            Log.d(TAG, "onPreferenceClick: " + language);

        AppController.getInstance().getUserUsageData().onLanguageSelected.setEventLabel(language);
        AppController.getInstance().getUserUsageData().onLanguageSelected.dispatchEvent();

        if (pref.isCancelable()) {
            // stop only if no other language sharing this dictionary is still downloading
            boolean isAdditionalLangDownloaded = false;
            // Sharing is judged by each other row's cancelable state, not by asking the download
            // manager. This row is unchecked and its cancel hidden even when no stop is sent.
            HashSet<String> dictionaryLangs = WPSettings.getOtherLangsForDicitonary(language);
            if (dictionaryLangs != null && dictionaryLangs.size() > 1) {
                for (String additionalLang : dictionaryLangs) {
                    int prefIndex = getLanguageIndex(additionalLang);
                    if (!additionalLang.equalsIgnoreCase(language) && mPrefs[prefIndex].isCancelable()) {
                        isAdditionalLangDownloaded = true;
                    }
                }
            }
            if (!isAdditionalLangDownloaded) {
                Intent intentSelection = new Intent("org.draterio.pckeyboard.stop_download_language");
                intentSelection.putExtra("language", language);
                sendBroadcast(intentSelection);
                if (DBG) {
                    Log.d(TAG, "send STOP_DOWNLOAD_LANGUAGE: " + language);
                }
            }

            pref.setChecked(false);
            pref.showCancel(false);
        } else {
            if (pref.isChecked() ) {
                // Japanese downloads only while MozcJNI reports the native library not loaded; no
                // dictionary check is made for it.
                if (language.equals("ja")) {
                    if (!isJapaneseReady()) {
                        pref.setBarVisibility(true);

                        Intent intentSelection = new Intent("org.draterio.pckeyboard.download_language");
                        intentSelection.putExtra("language", language);
                        sendBroadcast(intentSelection);
                        pref.showCancel (true);
                    }

                } else {

                    // From here the checks and the download broadcast use the mapped dictionary
                    // language, so a language sharing another's dictionary asks for that other
                    // code.
                    String wpLang = WPSettings.getDictionaryForLang(language);
                    if (wpLang != null)
                        language = wpLang;

                    boolean isDownloading = false;
                    if (LatinIME.getInstance() != null && LatinIME.getInstance().mDictionaryDownloadManager != null) {
                        isDownloading = LatinIME.getInstance().mDictionaryDownloadManager.isDictionaryBeingDownloaded(language);
                    }

                    // A download starts when the language has a dictionary at all and it is either
                    // missing or already downloading. In the downloading case the broadcast is
                    // sent again and the bar shown.
                    if (DictionaryDownloadManager.doesLanguageHaveDictionary(language) &&
                            (!DictionaryDownloadManager.dictionaryExists(this, language) || isDownloading)) {
                        pref.setBarVisibility(true);
                        Intent intentSelection = new Intent("org.draterio.pckeyboard.download_language");
                        intentSelection.putExtra("language", language);
                        sendBroadcast(intentSelection);
                        pref.showCancel(true);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set by onCreate and cleared by onDestroy. It holds only the most recently created screen,
     * and getInstance returns null once that screen is destroyed.
     */
    private static InputLanguageSelection sInstance = null;
    public static InputLanguageSelection getInstance() {
        return sInstance;
    }

    /**
     * Before Lollipop, when the framework inflater returns no view, the five named widget types
     * are built as their AppCompat versions. Other names, and every view on Lollipop and later,
     * keep the framework's result.
     */
    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
        View result = super.onCreateView(name, context, attrs);
        if ( result == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if ( name.equalsIgnoreCase( "EditText" )) {
                result = new AppCompatEditText(this, attrs);
            } else if ( name.equalsIgnoreCase( "Spinner" ) ) {
                result = new AppCompatSpinner(this, attrs);
            } else if ( name.equalsIgnoreCase( "CheckBox" ) ) {
                result = new AppCompatCheckBox(this, attrs);
            } else if ( name.equalsIgnoreCase( "RadioButton" ) ) {
                result = new AppCompatRadioButton(this, attrs);
            } else if ( name.equalsIgnoreCase( "CheckedTextView" ) ) {
                result = new AppCompatCheckedTextView(this, attrs);
            }
        }
        return result;
    }

    // check only language definitions and not the order
    // if lang not changed or only order of langs changed - restore previous order
    private String checkLangOrder(String currentSelectedLanguages, String checkedLanguages) {
        // Order-insensitive, case-insensitive comparison: equal counts with every previous code
        // present in the new list return the previous string, otherwise the new one. Example:
        // "fr,en," and "en,fr," both split into two codes and each of fr and en is found, so
        // "fr,en," is kept. "fr," against "en,fr," differs in count and returns "en,fr,".
        boolean equal = false;
        final String[] array1 = currentSelectedLanguages.split(",");
        final String[] array2 = checkedLanguages.split(",");
        if (array1.length == array2.length) { // first check the number of languages
            for (int i = 0; i < array1.length; i++) {
                boolean found = false;
                for (int j = 0; j < array2.length; j++) {
                    if (array1[i].equalsIgnoreCase(array2[j])) {
                        found = true;
                    }
                }
                if (!found)
                    return checkedLanguages;
            }
            equal = true;
        }
        return (equal) ? currentSelectedLanguages : checkedLanguages;
    }
}
