package com.evvofen.android.internal.interests;

/**
 * Follows the editor so that interests can be found in what the user writes.
 */
public interface InterestsServiceInterface {

	void onStartInputView(boolean aRestarting);

	void onFinishInputView();

	void onUpdateSelection();
}
