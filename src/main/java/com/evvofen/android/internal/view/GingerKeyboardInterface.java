/*
 * Declares the callbacks an input method makes to its candidate bar: the candidates view is
 * created and destroyed, input starts and finishes, the selection moves, writing starts, the
 * language changes and the rephrase key is pressed.
 */
package com.evvofen.android.internal.view;

import android.view.View;

/**
 * The input-method events a candidate bar follows.
 */
public interface GingerKeyboardInterface {

	void onCreateCandidatesView();

	void onDestoryCandidatesView();

	void onStartInputView(View aInputView, int aCursorPos, boolean aRestarting);

	void onFinishInputView(boolean aFinishingInput);

	void onUpdateSelection(int aOldSelStart, int aOldSelEnd, int aNewSelStart, int aNewSelEnd,
			int aCandidatesStart, int aCandidatesEnd, boolean aComposing, boolean aDontRetrievePrediction);

	void onStartWriting();

	void onLanguageChanged(String aLocale);

	void onRephrasePressed(boolean aWhenEnabled);
}
