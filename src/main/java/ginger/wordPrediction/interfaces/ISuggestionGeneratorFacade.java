/*
 * Declares the calls one language's generator answers: predictions, swipe and emoji suggestions,
 * feedback on chosen or disabled suggestions, personal vocabulary access, and release.
 */
package ginger.wordPrediction.interfaces;

import java.util.ArrayList;

/**
 * The suggestion generator of one language.
 */
public interface ISuggestionGeneratorFacade {
    IPredictionResult predict(String text, int maxCount, PredictionContext predictionContext);

    ArrayList<ISuggestion> getSwipeSuggestions(String text, KeyboardSwipeInfo swipeInfo, int maxCount, PredictionContext predictionContext);

    IEmojiSearchResult searchEmojis(String text, int maxCount);

    boolean supportsEmojiSearch();

    void setClientSettings(ClientSettings clientSettings);

    void userChoseSuggestion(ISuggestion suggestion);

    void disableSuggestion(ISuggestion suggestion);

    void userAcceptedGingerCorrections(String[] corrections);

    void clearPersonalVocab();

    /**
     * The personal vocabulary as JSON, the same form as the personalVocabJson argument of
     * createSuggestionGenerator.
     */
    String getPersonalVocabJson();

    PersonalVocabInfo getPersonalVocabInfo();

    void release();
}
