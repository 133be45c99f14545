/*
 * Declares the callback surface of an input method as one contract: creating and destroying the
 * service, binding and starting input, creating the input and candidate views, key events,
 * selection and cursor updates, window show and hide, insets, fullscreen evaluation, and dumping
 * state. Most methods share their name and parameters with InputMethodService callbacks, so an
 * implementer can route each service callback to the matching method here. Two signatures differ
 * from the service methods of the same name: onEvaluateInputViewShown takes a boolean argument,
 * and setCandidatesViewShown returns a boolean.
 */
package com.evvofen.combinedime;

import android.content.res.Configuration;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface CombinedInputMethodInterface {
	
	public abstract void hideWindow();

	public abstract boolean isReady();

	/**
	 * Returns the AbstractInputMethodImpl object that receives the system's input method calls for
	 * this service.
	 */
	public abstract AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface();

	public abstract void onDestroy();
	public abstract void onDisplayCompletions(CompletionInfo[] completions);

	public abstract boolean onEvaluateFullscreenMode();

	/**
	 * Unlike the no-argument service method, this one receives a boolean that an implementation
	 * can use when it decides whether the input view is shown.
	 */
	public abstract boolean onEvaluateInputViewShown(boolean bVal);

	public abstract void onExtractedCursorMovement(int dx, int dy);

	public abstract void onExtractedTextClicked();
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	public abstract boolean onKeyUp(int keyCode, KeyEvent event);

	public abstract void onStartInput(EditorInfo attribute, boolean restarting);

	public abstract void onStartInputView(EditorInfo info, boolean restarting);

	public abstract void onUnbindInput();

	/**
	 * Receives the old and new selection bounds together with the bounds of the candidate
	 * (composing) region, which the platform reports as -1 when there is none.
	 */
	public abstract void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd);

	public abstract void onWindowShown();

	public abstract void onComputeInsets(InputMethodService.Insets outInsets);

	public abstract void onFinishCandidatesView(boolean finishingInput);

	public abstract void onFinishInput();

	public abstract void onFinishInputView(boolean finishingInput);

	public abstract void onBindInput();

	public abstract View onCreateCandidatesView();

	public abstract View onCreateInputView();

	public abstract void onInitializeInterface();

	public abstract void onConfigurationChanged(Configuration configuration);

	public abstract void onWindowHidden();

	public abstract boolean setCandidatesViewShown(boolean shown);

	/**
	 * Matches the signature of Service.dump, so diagnostic output can be passed straight through.
	 */
	public abstract void dump(FileDescriptor fd, PrintWriter fout, String[] args);

}
