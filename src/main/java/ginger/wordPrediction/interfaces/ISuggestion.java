/*
 * One suggested text, with flags telling where it came from and how to treat it.
 */
package ginger.wordPrediction.interfaces;

public interface ISuggestion {
    String text();

    boolean fromPersonalVocab();

    boolean autoReplace();

    boolean isUserTextFallback();

    String suggestionTypeForBi();

    boolean isEmoji();
}
