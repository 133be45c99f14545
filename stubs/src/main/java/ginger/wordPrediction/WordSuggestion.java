// Stands in for the word-prediction engine's suggestion type (outside code that can't be had).
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.ISuggestion;

class WordSuggestion implements ISuggestion {
	static final String TYPE_COMPLETION = "Completion";
	static final String TYPE_PREDICTION = "Prediction";
	static final String TYPE_CORRECTION = "Correction";
	static final String TYPE_USER_TEXT = "UserText";
	static final String TYPE_CONTACT = "Contact";
	static final String TYPE_EMAIL = "Email";
	static final String TYPE_SWIPE = "Swipe";
	static final String TYPE_EMOJI = "Emoji";

	private final String iText;
	private final boolean iFromPersonalVocab;
	private final boolean iAutoReplace;
	private final boolean iUserTextFallback;
	private final String iType;
	private final boolean iEmoji;

	WordSuggestion(String aText, boolean aFromPersonalVocab, boolean aAutoReplace, boolean aUserTextFallback, String aType,
			boolean aEmoji) {
		iText = aText;
		iFromPersonalVocab = aFromPersonalVocab;
		iAutoReplace = aAutoReplace;
		iUserTextFallback = aUserTextFallback;
		iType = aType;
		iEmoji = aEmoji;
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

	@Override
	public boolean isUserTextFallback() {
		return iUserTextFallback;
	}

	@Override
	public String suggestionTypeForBi() {
		return iType;
	}

	@Override
	public boolean isEmoji() {
		return iEmoji;
	}
}
