/*
 * Builds the language-to-dictionary table once, when the class is initialized. The constant string
 * is split into "lang,version" pairs, and languages in UnfinishedLangs are skipped. Each remaining
 * language is mapped to a metadata object, and any aliases listed in FakeLanguages are mapped to
 * the same object. The static lookups only read that table.
 */
package ginger.wordPrediction.interfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class WordPredictionVersion {
    public static final String BuildVersion = "73889.2612";
    public static final int PersonalVocabularyVersion = 1;
    private static final String DynamicallySetDictionaryVersionsString = "en,73663.2581;en_GB,73710.2599;es,73710.2599;fr,71408.2561;fr_CA,71408.2561;he,73710.2599;it,71411.2562;nl,71405.2560;pt_BR,73710.2599;ru,71220.2548";
    /**
     * Not consulted when the dictionary table is built, so a language can be swipe-enabled here
     * without having a dictionary there.
     */
    public static final HashSet SupportedSwipeLangs = new HashSet(Arrays.asList("en", "en_GB", "it", "es", "es_US", "es_LA", "fr", "fr_CA", "nl", "pt_BR", "ru"));
    private static final HashSet UnfinishedLangs = new HashSet(Arrays.asList());
    private static final HashMap FakeLanguages = new HashMap();
    private static final HashMap LanguageToDictionaryMetadataMap;

    static {
        FakeLanguages.put("es", new HashSet(Arrays.asList("es_US", "es_LA")));
        LanguageToDictionaryMetadataMap = getLanguageToDictionaryMetadataMap();
    }

    private static ArrayList getDictionariesMetadata() {
        String[] allLangsAndVersionstrings = DynamicallySetDictionaryVersionsString.split(";");
        ArrayList res = new ArrayList();
        for (int i = 0; i < allLangsAndVersionstrings.length; i++) {
            String[] langAndVersion = allLangsAndVersionstrings[i].split(",");
            String lang = langAndVersion[0];
            String version = langAndVersion[1];
            if (!UnfinishedLangs.contains(lang)) {
                // If a language appears twice, the later entry overwrites the earlier one when the
                // map is filled.
                res.add(new WordPredictionDictionaryMetadata(lang, version));
            }
        }
        return res;
    }

    public static WordPredictionDictionaryMetadata getDictionaryMetadataForLanguage(String lang) {
        // Returns null for a language with no entry. An alias returns its base language's object,
        // so getLanguage() gives "es" for "es_US".
        return (WordPredictionDictionaryMetadata) LanguageToDictionaryMetadataMap.get(lang);
    }

    private static HashMap getLanguageToDictionaryMetadataMap() {
        HashMap languageToDictionaryMetadataMap = new HashMap();
        ArrayList dictionariesMetadata = getDictionariesMetadata();
        for (int i = 0; i < dictionariesMetadata.size(); i++) {
            WordPredictionDictionaryMetadata wordPredictionDictionaryMetadata = (WordPredictionDictionaryMetadata) dictionariesMetadata.get(i);
            String lang = wordPredictionDictionaryMetadata.getLanguage();
            languageToDictionaryMetadataMap.put(lang, wordPredictionDictionaryMetadata);
            if (FakeLanguages.containsKey(lang)) {
                Iterator it = ((HashSet) FakeLanguages.get(lang)).iterator();
                while (it.hasNext()) {
                    languageToDictionaryMetadataMap.put((String) it.next(), wordPredictionDictionaryMetadata);
                }
            }
        }
        return languageToDictionaryMetadataMap;
    }

    /**
     * Finds the real dictionary language for lang, then collects every key that maps to it. For
     * "es_LA" that gives {"es", "es_US", "es_LA"}. A language with no entry gives an empty set.
     */
    public static HashSet getLanguagesThatUseSameDictionaryAs(String lang) {
        HashSet relatedLanguages = new HashSet();
        if (LanguageToDictionaryMetadataMap.containsKey(lang)) {
            String langWithSameDictionary = ((WordPredictionDictionaryMetadata) LanguageToDictionaryMetadataMap.get(lang)).getLanguage();
            Iterator it = LanguageToDictionaryMetadataMap.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (((WordPredictionDictionaryMetadata) LanguageToDictionaryMetadataMap.get(key)).getLanguage().equals(langWithSameDictionary)) {
                    relatedLanguages.add(key);
                }
            }
        }
        return relatedLanguages;
    }

    /**
     * True for both real languages and aliases, so "es_US" counts as enabled.
     */
    public static boolean isLanguageEnabled(String lang) {
        return LanguageToDictionaryMetadataMap.containsKey(lang);
    }
}
