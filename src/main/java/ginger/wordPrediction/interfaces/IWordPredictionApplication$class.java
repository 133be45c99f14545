/*
 * Static helpers for IWordPredictionApplication: one returns true for any argument, the other does
 * nothing.
 */
package ginger.wordPrediction.interfaces;

public abstract class IWordPredictionApplication$class {
    public static boolean createSuggestionGenerator$default$6(IWordPredictionApplication $this) {
        return true;
    }

    public static void $init$(IWordPredictionApplication $this) {
    }
}
