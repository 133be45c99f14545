/*
 * Common contract for WPConnector and WPConnectorStub, letting callers use either through
 * WPConnector.getInstance, with init choosing between them by ENABLE_WP. Suggestion, emoji-search
 * and BI-data requests answer through listener callbacks rather than return values, and
 * bindService and unbindService manage the link to the prediction service.
 */
package com.evvofen.android.internal.wp;

import com.evvofen.android.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public interface WPConnectorInterface {

    void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag);

    void getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, String aLang, PredictionContext aPredictionContext, int aMaxCount, WPConnector.OnGetSuggestionsListener aListener);

    void getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, String aLang, WPConnector.OnGetSuggestionsListener aListener);

    void searchEmoji(WPHelper.SearchEmojiParams aParams);

    String getLoadedLang();

    /**
     * WPConnector always returns "" after clearing.
     */
    String clearLoadedLang();

    void savePersonalVocabilary();

    void getBIData(WPConnector.OnGetBIData aListener);

    void onCorrection(String[] mCorrections);

    void setAutoReplaceSettings(boolean mAutoReplace, boolean mQuickFix, boolean mAutoSpacing, boolean enableEmojiPrediction);

    void clearPersonalVocab();

    void userChoseSuggestion(Suggestion aSuggestion);

    void disableSuggestion(ISuggestion aSuggestion);

    void setOnLoadWPListener(WPConnector.OnLoadWPListener aListener);

    /**
     * WPConnector returns false only when the platform refuses the bind.
     */
    boolean bindService();

    void unbindService();
}
