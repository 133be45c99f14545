/*
 * Unlike the real Mozc service, it converts no input. Only onCreate, onDestroy, onCreateInputView
 * and dump do anything: the service kept from onCreate builds the notice view, and a tap on it
 * calls setLatin only when that service is an InputMethodParentInterface. Every other method is
 * empty or returns a fixed false or null, except onEvaluateInputViewShown, which returns its
 * argument.
 */
package org.dorsabex.android.inputmethod.japanese;

import android.content.res.Configuration;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evvofen.combinedime.CombinedInputMethodInterface;
import com.evvofen.combinedime.InputMethodParentInterface;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Stand-in for the Japanese input method (Mozc), whose conversion engine is the native library
 * libmozc that can't be had here. It is never ready: its input view only says so, and a tap on it
 * hands the input back to the Latin keyboard.
 */
public class MozcService implements CombinedInputMethodInterface {

    private InputMethodService mService;

    public void onCreate(InputMethodService aService) {
        mService = aService;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public View onCreateInputView() {
        TextView view = new TextView(mService);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 48, 0, 48);
        view.setText("Japanese input is not available. Tap to go back.");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService instanceof InputMethodParentInterface) {
                    ((InputMethodParentInterface) mService).setLatin();
                }
            }
        });
        return view;
    }

    @Override
    public void hideWindow() {
    }

    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return null;
    }

    @Override
    public void onDestroy() {
        mService = null;
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public boolean onEvaluateInputViewShown(boolean bVal) {
        return bVal;
    }

    @Override
    public void onExtractedCursorMovement(int dx, int dy) {
    }

    @Override
    public void onExtractedTextClicked() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
    }

    @Override
    public void onUnbindInput() {
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
    }

    @Override
    public void onWindowShown() {
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
    }

    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
    }

    @Override
    public void onFinishInput() {
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
    }

    @Override
    public void onBindInput() {
    }

    @Override
    public View onCreateCandidatesView() {
        return null;
    }

    @Override
    public void onInitializeInterface() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onWindowHidden() {
    }

    @Override
    public boolean setCandidatesViewShown(boolean shown) {
        return false;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        fout.println("MozcService stand-in: not ready (no libmozc)");
    }
}
