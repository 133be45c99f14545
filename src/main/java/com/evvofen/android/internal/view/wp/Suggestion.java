/*
 * Holds one prediction's text and its flags. All of them are fixed at construction except the
 * auto-replace flag, which setAutoReplace can change later. empty() builds a blank placeholder for
 * an unused slot.
 */
package com.evvofen.android.internal.view.wp;

import ginger.wordPrediction.interfaces.ISuggestion;

/**
 * One word-prediction suggestion as the keyboard shows it.
 */
public class Suggestion implements ISuggestion {

	private final String iText;
	private final boolean iFromPersonalVocab;
	private boolean iAutoReplace;
	private final boolean iUserTextFallback;
	private final String iSuggestionTypeForBi;
	private final boolean iIsEmoji;

	public Suggestion(String aText, boolean aFromPersonalVocab, boolean aAutoReplace, boolean aUserTextFallback,
			String aSuggestionTypeForBi, boolean aIsEmoji) {
		iText = aText;
		iFromPersonalVocab = aFromPersonalVocab;
		iAutoReplace = aAutoReplace;
		iUserTextFallback = aUserTextFallback;
		iSuggestionTypeForBi = aSuggestionTypeForBi;
		iIsEmoji = aIsEmoji;
	}

	/**
	 * A suggestion with no text, for an empty slot in the bar.
	 */
	public static Suggestion empty() {
		// Every flag is false, so a blank slot never auto-replaces and counts as neither personal
		// vocabulary nor an emoji.
		return new Suggestion("", false, false, false, "", false);
	}

	@Override
	public String text() {
		return iText;
	}

	@Override
	public boolean fromPersonalVocab() {
		return iFromPersonalVocab;
	}

	@Override
	public boolean autoReplace() {
		return iAutoReplace;
	}

	/**
	 * Changes this object in place, so autoReplace() returns the new value from then on.
	 */
	public void setAutoReplace(boolean aAutoReplace) {
		iAutoReplace = aAutoReplace;
	}

	@Override
	public boolean isUserTextFallback() {
		return iUserTextFallback;
	}

	@Override
	public String suggestionTypeForBi() {
		return iSuggestionTypeForBi;
	}

	@Override
	public boolean isEmoji() {
		return iIsEmoji;
	}
}
