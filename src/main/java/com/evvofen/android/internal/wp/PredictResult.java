/*
 * Carries one word-prediction answer: the suggestion list plus the last token, prediction mode and
 * two spacing flags that tell the caller how to place the chosen text. WPConnector builds it from
 * a service reply and falls back to the shared EMPTY instance when no request is sent.
 */
package com.evvofen.android.internal.wp;

import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;

public class PredictResult implements IPredictionResult {

    /**
     * Built through the one-argument constructor, so this shared value has a null token and mode
     * and both spacing flags false.
     */
    public static final PredictResult EMPTY = new PredictResult(WPSerivceLogicV2.EMPTY_RESULT);
    private String iLastToken;
    private PredictionMode iPredictionMode;
    private ArrayList<ISuggestion> iSuggestions;
    private boolean iShouldRemoveSpaceBeforeLastToken;
    private boolean iShouldAddSpaceAfter;

    /**
     * Leaves lastToken and predictionMode null and both spacing flags false.
     */
    public PredictResult(ArrayList<ISuggestion> aSuggestions) {
        iSuggestions = aSuggestions;
    }

    public PredictResult(ArrayList<ISuggestion> aSuggestions, String aLastToken, PredictionMode aPredictionMode, boolean aShouldAddSpaceAfterText, boolean aShouldRemoveSpaceBeforeLastToken) {
        iSuggestions = aSuggestions;
        iLastToken = aLastToken;
        iPredictionMode = aPredictionMode;
        iShouldAddSpaceAfter = aShouldAddSpaceAfterText;
        iShouldRemoveSpaceBeforeLastToken = aShouldRemoveSpaceBeforeLastToken;
    }

    @Override
    public String lastToken() {
        return iLastToken;
    }

    @Override
    public boolean isEndOfSentence() {
        // Always false; no field records an end of sentence.
        return false;
    }

    @Override
    public PredictionMode predictionMode() {
        return iPredictionMode;
    }

    @Override
    public ArrayList<ISuggestion> suggestions() {
        return iSuggestions;
    }

    @Override
    public boolean shouldRemoveSpaceBeforeLastToken() {
        return iShouldRemoveSpaceBeforeLastToken;
    }

    @Override
    public boolean shouldAddSpaceAfterText() {
        return iShouldAddSpaceAfter;
    }

    /**
     * Leaves the suggestion list out of the text.
     */
    @Override
    public String toString() {
        return "token=" + iLastToken + ", predictionMode=" + iPredictionMode +
                ", shouldRemoveSpaceBeforeLastToken=" + iShouldRemoveSpaceBeforeLastToken +
                ", shouldAddSpaceAfterText=" + iShouldAddSpaceAfter;
    }
}
