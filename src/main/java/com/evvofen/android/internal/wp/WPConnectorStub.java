/*
 * A do-nothing WPConnectorInterface. Each suggestion, emoji-search and BI-data request answers its
 * listener at once, on the caller's thread, with an empty result, or null for BI data. The
 * language queries return empty strings, bindService returns false, and the remaining methods
 * ignore their arguments.
 */
package com.evvofen.android.internal.wp;

import com.evvofen.android.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public class WPConnectorStub implements WPConnectorInterface {

	@Override
	public void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag) {
	}

	@Override
	public void getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, String aLang,
			WPConnector.OnGetSuggestionsListener aListener) {
		// The listener runs before this method returns, so callers get the empty result
		// synchronously; a null aListener would throw.
		aListener.onGetSuggestions(PredictResult.EMPTY);
	}

	@Override
	public void getSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, String aLang,
			PredictionContext aPredictionContext, int aMaxCount, WPConnector.OnGetSuggestionsListener aListener) {
		aListener.onGetSuggestions(PredictResult.EMPTY);
	}

	@Override
	public void searchEmoji(WPHelper.SearchEmojiParams aParams) {
		// The listener is taken from the params object, so aParams.listener must be set before
		// calling.
		aParams.listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
	}

	@Override
	public String getLoadedLang() {
		return "";
	}

	@Override
	public String clearLoadedLang() {
		return "";
	}

	@Override
	public void savePersonalVocabilary() {
	}

	@Override
	public void getBIData(WPConnector.OnGetBIData aListener) {
		// The listener receives null, not an empty map, so it has to cope with a null argument.
		aListener.onGetBIData(null);
	}

	@Override
	public void onCorrection(String[] aCorrections) {
	}

	@Override
	public void setAutoReplaceSettings(boolean aAutoReplace, boolean aQuickFix, boolean aAutoSpacing,
			boolean aEmojiPrediction) {
	}

	@Override
	public void clearPersonalVocab() {
	}

	@Override
	public void userChoseSuggestion(Suggestion aSuggestion) {
	}

	@Override
	public void disableSuggestion(ISuggestion aSuggestion) {
	}

	@Override
	public void setOnLoadWPListener(WPConnector.OnLoadWPListener aOnLoadWPListener) {
	}

	@Override
	public boolean bindService() {
		// Reports that no binding took place.
		return false;
	}

	@Override
	public void unbindService() {
	}
}
