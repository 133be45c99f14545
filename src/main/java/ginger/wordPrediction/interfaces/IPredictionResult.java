/*
 * One prediction: its suggestions, whether they complete or follow the word, and spacing hints.
 */
package ginger.wordPrediction.interfaces;

import java.util.ArrayList;

public interface IPredictionResult {
    ArrayList<ISuggestion> suggestions();

    PredictionMode predictionMode();

    String lastToken();

    boolean shouldAddSpaceAfterText();

    boolean shouldRemoveSpaceBeforeLastToken();

    boolean isEndOfSentence();
}
