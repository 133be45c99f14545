// Stands in for the word-prediction engine's prediction result (outside code that can't be had).
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;

class PredictionResult implements IPredictionResult {
	private final ArrayList<ISuggestion> iSuggestions;
	private final PredictionMode iMode;
	private final String iLastToken;
	private final boolean iAddSpaceAfterText;
	private final boolean iRemoveSpaceBeforeLastToken;
	private final boolean iEndOfSentence;

	PredictionResult(ArrayList<ISuggestion> aSuggestions, PredictionMode aMode, String aLastToken, boolean aAddSpaceAfterText,
			boolean aRemoveSpaceBeforeLastToken, boolean aEndOfSentence) {
		iSuggestions = aSuggestions;
		iMode = aMode;
		iLastToken = aLastToken;
		iAddSpaceAfterText = aAddSpaceAfterText;
		iRemoveSpaceBeforeLastToken = aRemoveSpaceBeforeLastToken;
		iEndOfSentence = aEndOfSentence;
	}

	@Override
	public ArrayList<ISuggestion> suggestions() {
		return iSuggestions;
	}

	@Override
	public PredictionMode predictionMode() {
		return iMode;
	}

	@Override
	public String lastToken() {
		return iLastToken;
	}

	@Override
	public boolean shouldAddSpaceAfterText() {
		return iAddSpaceAfterText;
	}

	@Override
	public boolean shouldRemoveSpaceBeforeLastToken() {
		return iRemoveSpaceBeforeLastToken;
	}

	@Override
	public boolean isEndOfSentence() {
		return iEndOfSentence;
	}
}
