/*
 * Wraps a live InputConnection so the keyboard can observe each editor operation. Most overrides
 * first call the base controller with the same arguments, then forward to the wrapped connection
 * and return its result. When a text-changing call succeeds, the KeyboardController singleton is
 * told through onTextUpdated(). A successful finishComposingText is reported to the
 * InputConnectionEvents listener instead. flashRegion marks a span by committing a correction
 * whose old and new text are the same string.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

public class CurrentInputConnection extends InputConnectionController {
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    private static final boolean DBG = false;
    private static final String TAG = CurrentInputConnection.class.getSimpleName();

    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    private final InputConnection       iInputConnection;
    private final InputConnectionEvents iInputConnectionEvents;
    private       long iTimeMeasure;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------
    public CurrentInputConnection(InputConnection aInputConnection, InputConnectionEvents aInputConnectionEvents){
        super(true, "CurrentInputConnection");

        // Both collaborators are required because every forwarded call and every finish
        // notification uses them.
        if(aInputConnection == null)
            throw new NullPointerException("aInputConnection cannot be null!");

        if(aInputConnectionEvents == null)
            throw new NullPointerException("aInputConnectionEvents cannot be null!");

        iInputConnection = aInputConnection;
        iInputConnectionEvents = aInputConnectionEvents;
    }

    //-----------------------------------------------------------------------
    // Overrides
    //-----------------------------------------------------------------------
    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        super.getTextBeforeCursor(n, flags);
        startTimeMeasure();
        // Reads are forwarded unchanged, and the wrapped connection's value is returned as it is,
        // null included.
        CharSequence retVal = iInputConnection.getTextBeforeCursor(n, flags);
        stopTimeMeasure("getTextBeforeCursor()");

        return retVal;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        super.getTextAfterCursor(n, flags);
        startTimeMeasure();
        CharSequence retVal = iInputConnection.getTextAfterCursor(n, flags);
        stopTimeMeasure("getTextAfterCursor()");

        return retVal;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        super.getSelectedText(flags);
        startTimeMeasure();
        CharSequence retVal = iInputConnection.getSelectedText(flags);
        stopTimeMeasure("getSelectedText()");

        return retVal;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        super.getCursorCapsMode(reqModes);
        return iInputConnection.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        super.getExtractedText(request, flags);
        return iInputConnection.getExtractedText(request, flags);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength){
        super.deleteSurroundingText(beforeLength, afterLength);
        // onTextUpdated() fires only after the wrapped call reports success, so a failed edit
        // leaves the controller unnotified.
        boolean success =  iInputConnection.deleteSurroundingText(beforeLength, afterLength);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition){
        super.setComposingText(text, newCursorPosition);
        boolean success =  iInputConnection.setComposingText(text, newCursorPosition);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean setComposingRegion(int start, int end){
        super.setComposingRegion(start, end);
        // Moving the composing region changes no text, so no update is sent; setSelection, batch
        // edits, meta key clearing and the other calls without an if(success) follow the same
        // rule.
        return iInputConnection.setComposingRegion(start, end);
    }

    @Override
    public boolean finishComposingText(){
        super.finishComposingText();
        // A successful finish is reported to the events listener rather than through
        // onTextUpdated().
        boolean success =  iInputConnection.finishComposingText();
        if(success)
            iInputConnectionEvents.sendOnFinishComposingText();
        return success;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition){
        super.commitText(text, newCursorPosition);
        boolean success =  iInputConnection.commitText(text, newCursorPosition);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text){
        super.commitCompletion(text);
        boolean success =  iInputConnection.commitCompletion(text);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo){
        super.commitCorrection(correctionInfo);
        boolean success =  iInputConnection.commitCorrection(correctionInfo);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean setSelection(int start, int end){
        super.setSelection(start, end);
        return iInputConnection.setSelection(start, end);
    }

    @Override
    public boolean performEditorAction(int editorAction){
        super.performEditorAction(editorAction);
        boolean success =  iInputConnection.performEditorAction(editorAction);
        // A successful editor action counts as a text update.
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean performContextMenuAction(int id){
        super.performContextMenuAction(id);
        boolean success = iInputConnection.performContextMenuAction(id);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public boolean beginBatchEdit(){
        super.beginBatchEdit();
        return iInputConnection.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit(){
        super.endBatchEdit();
        return iInputConnection.endBatchEdit();
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        super.sendKeyEvent(event);
        // Any key event the editor accepts triggers onTextUpdated(), whether or not it changed the
        // text.
        boolean success = iInputConnection.sendKeyEvent(event);
        if(success)
            KeyboardController.getInstance().onTextUpdated();

        return success;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        super.clearMetaKeyStates(states);
        startTimeMeasure();
        boolean retVal = iInputConnection.clearMetaKeyStates(states);
        stopTimeMeasure("clearMetaKeyStates()");

        return retVal;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        super.reportFullscreenMode(enabled);
        return iInputConnection.reportFullscreenMode(enabled);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        super.performPrivateCommand(action, data);
        boolean success = iInputConnection.performPrivateCommand(action, data);
        if(success)
            KeyboardController.getInstance().onTextUpdated();

        return success;
    }

    @TargetApi(21)
    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        super.requestCursorUpdates(cursorUpdateMode);

        return iInputConnection.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // The base class is skipped here, unlike the other edit calls, but a successful delete
        // still triggers onTextUpdated().
        boolean success = iInputConnection.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        if(success)
            KeyboardController.getInstance().onTextUpdated();
        return success;
    }

    @Override
    public Handler getHandler() {
        // getHandler and closeConnection go straight to the wrapped connection without the base
        // call.
        return iInputConnection.getHandler();
    }

    @Override
    public void closeConnection() {
        iInputConnection.closeConnection();
    }

    //-----------------------------------------------------------------------
    // Additional methods
    //-----------------------------------------------------------------------
    public boolean flashRegion(int aStart, int aEnd) {
        // Turns a range into a run of spaces of the same length and hands it to the String
        // overload. Equal ends give false at once, and reversed ends are swapped, so
        // flashRegion(7, 3) becomes start 3 with four spaces.
        boolean result;
        if (aStart == aEnd)
        {
            result = false;
        }
        else
        {
            if (aStart > aEnd)
            {
                int temp = aStart;
                aStart = aEnd;
                aEnd = temp;
            }

            int len = aEnd - aStart;
            StringBuffer temp = new StringBuffer(len);
            for (int i = 0; i < len; ++i)
                temp.append(' ');

            result = flashRegion(aStart, temp.toString());
        }
        return result;
    }

    /**
     * Marks aLenOfText.length() characters from aStart by committing a correction. Returns false
     * without calling the editor for a negative start or a null or empty string.
     */
    public boolean flashRegion(int aStart, String aLenOfText) {
        boolean result = false;

        if (aStart >= 0)
        {
            if (aLenOfText != null)
            {
                if (aLenOfText.length() != 0)
                {
                    // Old and new text are the same string, so the correction names a span and its
                    // length rather than a change of text.
                    CorrectionInfo correctionInfo = new CorrectionInfo(aStart, aLenOfText, aLenOfText);
                    // Calls the wrapped connection directly, so the commitCorrection override is
                    // bypassed: there is no base call and no onTextUpdated().
                    result = iInputConnection.commitCorrection(correctionInfo);
                }
            }
        }

        return result;
    }

    //-----------------------------------------------------------------------
    // Debug Methods
    //-----------------------------------------------------------------------
    private void startTimeMeasure(){
    }

    private void stopTimeMeasure(String aMethodName){
    }

}
