/*
 * Serves editor text reads from a fixed TextContext instead of a live editor connection. The
 * constructor joins the text before, the selection and the text after into one string once; later
 * reads cut pieces from the TextContext and the joined string is not rebuilt. Most edit calls are
 * passed to the base controller and then reported as failed by returning false, while caps mode
 * and extracted text throw UnsupportedOperationException. Validity starts true and only
 * invalidate() clears it.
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

public class CachedInputConnection extends InputConnectionController {
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    private static final boolean DBG = false;
    private static final String TAG = CachedInputConnection.class.getSimpleName();

    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    private TextContext iTextContext;
    private String      iEntireText;
    private boolean     iIsValid;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------
    public CachedInputConnection(TextContext aTextContext){
        super(false, "CachedInputConnection");

        // A null context is rejected at construction because every read goes through it.
        if(aTextContext == null)
            throw new NullPointerException("aTextContext is null!");

        iTextContext = aTextContext;

        // Example: before "Hel", selected "lo" and after " there" join to "Hello there", which is
        // what getEntireText returns.
        iEntireText = new StringBuilder(iTextContext.getTextBefore())
            .append(iTextContext.getSelectedText())
            .append(iTextContext.getTextAfter()).toString();

        iIsValid = true;
    }

    //-----------------------------------------------------------------------
    // Overrides
    //-----------------------------------------------------------------------
    public boolean isValid() {
        // True from construction until invalidate() is called; nothing else in this class changes
        // it.
        return iIsValid;
    }

    protected void invalidate() {
        iIsValid = false;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        // Each override calls the base class first, then answers from the TextContext; flags are
        // ignored.
        super.getTextBeforeCursor(n, flags);

        checkValidation();

        CharSequence chars = iTextContext.getTextBefore();

        // Returns the last n characters: with text before "hello", n=3 gives "llo" and n=10 gives
        // all of "hello". n must not be negative, since a negative len makes subSequence throw
        // IndexOutOfBoundsException.
        final int len = Math.min(n, chars.length());
        CharSequence subSequence=chars.subSequence(chars.length() - len, chars.length());

        return  subSequence;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        super.getTextAfterCursor(n, flags);

        checkValidation();

        CharSequence chars = iTextContext.getTextAfter();

        // Takes the first n characters of the text after the cursor, capped at its length, with
        // the same non-negative rule for n.
        final int len = Math.min(n, chars.length());
        CharSequence subSequence=chars.subSequence(0, len);

        return  subSequence;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        super.getSelectedText(flags);

        checkValidation();

        return iTextContext.getSelectedText();
    }

    //-----------------------------------------------------------------------
    // Additional methods
    //-----------------------------------------------------------------------
    public String getEntireText(){
        // Returns the string joined in the constructor, not a fresh join of the TextContext parts.
        checkValidation();
        return iEntireText;
    }

    //-----------------------------------------------------------------------
    // Overrides - Unsupported
    //-----------------------------------------------------------------------
    @Override
    public int getCursorCapsMode(int reqModes) {
        super.getCursorCapsMode(reqModes);
        // The base call runs before the exception is thrown, and the return below is never
        // reached.
        throwUnsupportedOperation();
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        super.getExtractedText(request, flags);
        throwUnsupportedOperation();
        return null;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength){
        super.deleteSurroundingText(beforeLength, afterLength);
        // Edits cannot be applied to this text, so this and the edit calls that follow report
        // failure with false after the base call.
        return false;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition){
        super.setComposingText(text, newCursorPosition);
        return false;
    }

    @Override
    public boolean setComposingRegion(int start, int end){
        super.setComposingRegion(start, end);
        return false;
    }

    @Override
    public boolean finishComposingText(){
        super.finishComposingText();
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition){
        super.commitText(text, newCursorPosition);
        return false;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text){
        super.commitCompletion(text);
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo){
        super.commitCorrection(correctionInfo);
        return false;
    }

    @Override
    public boolean setSelection(int start, int end){
        super.setSelection(start, end);
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction){
        super.performEditorAction(editorAction);
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id){
        super.performContextMenuAction(id);
        return false;
    }

    @Override
    public boolean beginBatchEdit(){
        super.beginBatchEdit();
        return false;
    }

    @Override
    public boolean endBatchEdit(){
        super.endBatchEdit();
        return false;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        super.sendKeyEvent(event);
        return false;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        super.clearMetaKeyStates(states);
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        super.reportFullscreenMode(enabled);
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        super.performPrivateCommand(action, data);
        return false;
    }

    @TargetApi(21)
    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        super.requestCursorUpdates(cursorUpdateMode);
        return false;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Unlike the edit calls above, this one returns the base class result instead of false.
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public Handler getHandler() {
        return super.getHandler();
    }

    @Override
    public void closeConnection() {
        super.closeConnection();
    }

    //-----------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------
    public TextContext getTextContext(){
        // Returns the same TextContext that was passed to the constructor.
        return iTextContext;
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------
    private void checkValidation(){
    }

    private void throwUnsupportedOperation(){
        throw new UnsupportedOperationException("CachedInputConnection does not support this kind of operation");
    }


}
