/*
 * Implements every InputConnection method as a call that traces itself and returns the interface's
 * "nothing done" answer: null for the text and handler queries, 0 for the caps mode and false for
 * each edit. Tracing goes to the verbose log with the connection's name as the tag, and its
 * messages carry the arguments, including the composing or committed text itself. These return
 * values are what a subclass gives back for any method it does not override.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

/**
 * Base of the keyboard's input connections. Subclasses call each method here before doing their
 * own work; with tracing on, every call is logged under the connection's name. On its own it
 * reaches no editor: queries answer nothing and edits report failure.
 */
public class InputConnectionController implements InputConnection {

    /**
     * Fixed at construction; when false, every method skips logging and only returns.
     */
    private final boolean iTraceCalls;
    private final String iName;

    public InputConnectionController(boolean aTraceCalls, String aName) {
        iTraceCalls = aTraceCalls;
        iName = aName;
    }

    /**
     * Logging is the only work done here; the message is built by the caller before this check, so
     * its string concatenation happens even with tracing off.
     */
    private void trace(String aCall) {
        if (iTraceCalls) {
            Log.v(iName, aCall);
        }
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        trace("getTextBeforeCursor(" + n + ")");
        // Under the InputConnection contract, null here means no text is available, as when the
        // connection is no longer valid.
        return null;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        trace("getTextAfterCursor(" + n + ")");
        return null;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        trace("getSelectedText()");
        return null;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        trace("getCursorCapsMode(" + reqModes + ")");
        // 0 sets none of the requested caps mode flags.
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        trace("getExtractedText()");
        return null;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        trace("deleteSurroundingText(" + beforeLength + ", " + afterLength + ")");
        // false is the contract's answer when the connection is no longer valid, so callers treat
        // the edit as not applied.
        return false;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        trace("deleteSurroundingTextInCodePoints(" + beforeLength + ", " + afterLength + ")");
        return false;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // The traced text is the CharSequence's toString, so spans and styling are not shown, and
        // a null text appears as "null".
        trace("setComposingText(" + text + ")");
        return false;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        trace("setComposingRegion(" + start + ", " + end + ")");
        return false;
    }

    @Override
    public boolean finishComposingText() {
        trace("finishComposingText()");
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        trace("commitText(" + text + ")");
        return false;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        trace("commitCompletion()");
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        trace("commitCorrection()");
        return false;
    }

    @Override
    public boolean setSelection(int start, int end) {
        trace("setSelection(" + start + ", " + end + ")");
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        trace("performEditorAction(" + editorAction + ")");
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        trace("performContextMenuAction(" + id + ")");
        return false;
    }

    @Override
    public boolean beginBatchEdit() {
        trace("beginBatchEdit()");
        // Returning false reports that no batch edit is now in progress.
        return false;
    }

    @Override
    public boolean endBatchEdit() {
        trace("endBatchEdit()");
        return false;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        trace("sendKeyEvent(" + event + ")");
        // The key event's toString goes into the trace, so its action and key code appear there.
        return false;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        trace("clearMetaKeyStates(" + states + ")");
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        trace("reportFullscreenMode(" + enabled + ")");
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        trace("performPrivateCommand(" + action + ")");
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        trace("requestCursorUpdates(" + cursorUpdateMode + ")");
        return false;
    }

    @Override
    public Handler getHandler() {
        trace("getHandler()");
        // A null handler lets the framework use its default thread for calls on this connection.
        return null;
    }

    @Override
    public void closeConnection() {
        // Nothing to release: this class holds only its trace settings.
        trace("closeConnection()");
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Reports rich content such as an image as not accepted.
        trace("commitContent()");
        return false;
    }
}
