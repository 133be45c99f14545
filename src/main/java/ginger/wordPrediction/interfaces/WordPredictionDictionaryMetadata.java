/*
 * Pairs a dictionary's language with its version; both strings are fixed at construction, read
 * through plain getters and never checked.
 */
package ginger.wordPrediction.interfaces;

public class WordPredictionDictionaryMetadata {
    private final String language;
    private final String version;

    public WordPredictionDictionaryMetadata(String language, String version) {
        this.language = language;
        this.version = version;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getVersion() {
        return this.version;
    }
}
