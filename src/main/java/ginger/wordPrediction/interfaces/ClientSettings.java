/*
 * Holds four mutable on/off preferences, which the constructor sets together and which can then be
 * read and changed one at a time. Both IWordPredictionApplication.initialize and
 * ISuggestionGeneratorFacade.setClientSettings take it.
 */
package ginger.wordPrediction.interfaces;

/**
 * The user's prediction preferences that the suggestion generators follow.
 */
public class ClientSettings {
    private boolean autoReplace;
    private boolean autoSpacing;
    private boolean emojiPrediction;
    private boolean quickFix;

    /**
     * The argument order is autoReplace, autoSpacing, emojiPrediction, quickFix; all four are
     * booleans, so a swapped pair still compiles.
     */
    public ClientSettings(boolean autoReplace, boolean autoSpacing, boolean emojiPrediction, boolean quickFix) {
        this.autoReplace = autoReplace;
        this.autoSpacing = autoSpacing;
        this.emojiPrediction = emojiPrediction;
        this.quickFix = quickFix;
    }

    public boolean autoReplace() {
        return this.autoReplace;
    }

    public void setAutoReplace(boolean autoReplace) {
        this.autoReplace = autoReplace;
    }

    public boolean autoSpacing() {
        return this.autoSpacing;
    }

    public void setAutoSpacing(boolean autoSpacing) {
        this.autoSpacing = autoSpacing;
    }

    public boolean emojiPrediction() {
        return this.emojiPrediction;
    }

    public void setEmojiPrediction(boolean emojiPrediction) {
        this.emojiPrediction = emojiPrediction;
    }

    public boolean quickFix() {
        return this.quickFix;
    }

    public void setQuickFix(boolean quickFix) {
        this.quickFix = quickFix;
    }
}
