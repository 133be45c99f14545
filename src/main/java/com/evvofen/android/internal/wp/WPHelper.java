/*
 * Static entry points for word prediction and emoji search. The shorter predict overloads fill in
 * defaults and chain down to the full one: three results, PredictionContext.Default, null swipe
 * info, and the input language the keyboard controller reports at call time. The full overload,
 * like searchEmoji, calls WPConnector.init with the caller's context before handing the request to
 * the connector singleton.
 */
package com.evvofen.android.internal.wp;

import android.content.Context;

import com.evvofen.android.internal.controller.keyboard.KeyboardController;

import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

public class WPHelper {
	/**
	 * Mutable holder for one emoji search request; context is passed to WPConnector.init and
	 * listener is carried to the connector with the rest of the request.
	 */
	public static class SearchEmojiParams {
		public String text;
		public int maxResultCount;
		public String currLocale;
		public WPConnector.OnSearchEmojiResultListener listener;
		public Context context;
	}

	public static void predict(Context aContext, String aText, WPConnector.OnGetSuggestionsListener aListener) {
		predict(aContext, aText, 3, aListener);
	}

	public static void predict(Context aContext, String aText, int aMaxCount,
			WPConnector.OnGetSuggestionsListener aListener) {
		predict(aContext, aText, aMaxCount, PredictionContext.Default, aListener);
	}

	public static void predict(Context aContext, String aText, int aMaxCount,
			PredictionContext aPredictionContext, WPConnector.OnGetSuggestionsListener aListener) {
		// The language is read from the keyboard controller singleton on every call, so a language
		// switch takes effect on the next prediction.
		predict(aContext, aText, null, KeyboardController.getInstance().getInputLanguageParams()
				.getInputLanguage(), aPredictionContext, aMaxCount, aListener);
	}

	public static void predict(Context aContext, String aText, KeyboardSwipeInfo aSwipeInfo, String aLang,
			PredictionContext aPredictionContext, int aMaxCount, WPConnector.OnGetSuggestionsListener aListener) {
		// init runs on every request before getInstance is used, so neither entry point relies on
		// the connector having been set up elsewhere.
		WPConnector.init(aContext);
		WPConnector.getInstance().getSuggestions(aText, aSwipeInfo, aLang, aPredictionContext, aMaxCount, aListener);
	}

	public static void searchEmoji(SearchEmojiParams aParams) {
		WPConnector.init(aParams.context);
		WPConnector.getInstance().searchEmoji(aParams);
	}

}
