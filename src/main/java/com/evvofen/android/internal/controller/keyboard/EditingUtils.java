/*
 * Gathers editing helpers that work against the current editor through the KeyboardController
 * singleton's cached and live connections. Reads prefer the cached connection when it is valid and
 * fall back to the live one, turning null into an empty string. replace() rewrites a span with
 * sequences of composing and selection calls chosen per editor. The class also tracks the last
 * key, swiped word, touch and user interaction. Typing and swiping open a half-second window
 * during which selection updates do not count as cursor navigation.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;

import com.evvofen.android.internal.utils.GingerTextUtils;

public class EditingUtils {
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    private static final boolean DBG = false;
    private static final String  TAG = EditingUtils.class.getSimpleName();

    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    public static final int USER_INTERACTION_NAVIGATE_CURSOR = 0;
    public static final int USER_INTERACTION_TYPING          = 1;
    public static final int USER_INTERACTION_SWIPING         = 2;

    private static final long SEC               = 1000L;
    /**
     * Upper bound on the characters inquireCursorPos reads, so a reported position never exceeds
     * it.
     */
    private static final int  INQUIRE_POS_WITH_LEN_OF = 1000;

    private int             iLastKeyCode;
    private String          iLastSwipedWord;
    private int             iLastUserInteraction;
    /**
     * Wall-clock milliseconds until which selection updates are ignored; 0 means no window is
     * open.
     */
    private long            iIgnoreUpdateSelectionUntil;

    /**
     * Touch fields hold -1 until the first setLastTouchEvent call.
     */
    private int iLastTouchEventAction = -1;
    private int iLastTouchEventX = -1;
    private int iLastTouchEventY = -1;
    private long iLastTouchEventTime;


    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------
    public boolean isEditorEmpty() {
        // With neither a valid cached connection nor a live one the result stays false, so a
        // missing editor is not treated as empty.
        boolean result = false;
        KeyboardController kb = KeyboardController.getInstance();
        if (kb.isCachedInputConnectionValid() == true)
         {
            result = kb.getCachedInputConnection().getEntireText().length() == 0;
         }
        else
        {
            InputConnection ic = kb.getCurrentInputConnection();
            if (ic != null)
            {
                // Probes one character on each side instead of reading all the text; a character
                // before the cursor ends the check without a second call.
                CharSequence before = ic.getTextBeforeCursor(1, 0);
                if (before != null && before.length() > 0)
                {
                    result = false;
                }
                else
                {
                    CharSequence after = ic.getTextAfterCursor(1, 0);
                    result = after == null || after.length() <= 0;
                }
            }
        }

        return result;
    }

    public int flipBracketsIfNeeded(int aChar){

        // Brackets are flipped only in a Hebrew input locale. On most brands they always flip. On
        // the brand checked below they flip in the named composer package, in other matching email
        // editors whose package version name starts with a digit of 5 or more, and otherwise only
        // while text is being composed.
        if(GingerTextUtils.isBrackets(aChar)){
            KeyboardController kb=KeyboardController.getInstance();
            if(kb.getInputLanguageParams().isHebrewLocale()) {
                if (!Build.BRAND.equalsIgnoreCase("samsung"))
                    aChar = GingerTextUtils.flipBrackets(aChar);
                else {//brand is Samsung
                    if (kb.getEditorInfo().isInsideSamsungEmailEditor()) {
                        if (kb.getEditorInfo().getPackageName().equals("com.samsung.android.email.composer")) {
                            aChar = GingerTextUtils.flipBrackets(aChar);
                            return aChar;
                        } else {
                            PackageInfo info = kb.getEditorInfo().getPackageInfo();
                            // Compares only the first character of the version name: "5.1" or
                            // "7.0" passes, "4.4" does not.
                            if (info != null && info.versionName.charAt(0) >= '5') {
                                aChar = GingerTextUtils.flipBrackets(aChar);
                                return aChar;
                            }
                        }
                    }
                    if (kb.getUpdateSelectionParams().isComposingText())
                        aChar = GingerTextUtils.flipBrackets(aChar);
                }
            }
        }

        return aChar;
    }

    public boolean replace(int start, int end, String text) {

        return replace(start, end, text, false);
    }

    /**
     * text must be non-null. Returns false only when there is no live connection, otherwise true
     * whichever branch ran.
     */
    public boolean replace(int start, int end, String text, boolean aShouldComposeAtEnd) {

        boolean result = false;

        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if (ic == null)
        {
            return result;
        }
        EditorInfoEx editorInfo = KeyboardController.getInstance().getEditorInfo();
        int oldLen = end - start;
        int newLen = text.length();
        int lenDiff = oldLen - newLen;

        // Shrinking text at offset 0 in this editor pads it with spaces to the old length,
        // composes over the span and then deletes the padding. Replacing 0..5 with "abc" gives
        // lenDiff 2, composes "abc  " and deletes 2 characters before the cursor.
        if (editorInfo.isInsideHTCEmailEditor() && lenDiff > 0 && start == 0) {
            ic.setComposingRegion(start, end);
            String spaces = "";
            for (int i = 0; i < lenDiff; i++)
                spaces += " ";
            ic.setComposingText(text + spaces, 1);
            ic.finishComposingText();
            ic.deleteSurroundingText(spaces.length(), 0);
        } else if (start == end && !editorInfo.isInsideHTCEmailEditor()) {
            // An empty span is a plain insert: composing text is finished first, the cursor is
            // placed at start and the text is committed there.
            ic.finishComposingText();
            // This editor gets its selection reset to 0 before the real cursor position is set.
            if (editorInfo.isInsideSamsungEmailEditor())
                ic.setSelection(0, 0);
            ic.setSelection(start, start);
            if (editorInfo.isInsideLGG2EmailEditor())
                GingerTextUtils.commitForLGEmailEditor(text, 1, ic);
            else
                ic.commitText(text, 1);
        } else {

            // To replace a span, editor-specific selection steps run first. The span then becomes
            // the composing region and is overwritten with the new text.
            if (editorInfo.isInsideSamsungEmailEditor())
                ic.setSelection(0, 0);
            else if (editorInfo.isInsideHTCEmailEditor() || editorInfo.isInsideLGG2EmailEditor()) {
                ic.setSelection(start, end);
            } else if (editorInfo.isInsideLGG3EmailEditor()) {
                ic.finishComposingText();
                // Reads one character before the cursor and commits it back over start..start+1
                // before the region is set.
                CharSequence Temp = ic.getTextBeforeCursor(1, 1);
                ic.setSelection(start, start + 1);
                ic.commitText(Temp, 1);
            }
            if (editorInfo.isInsideLGG2EmailEditor())
                ic.finishComposingText();
            ic.setComposingRegion(start, end);

            ic.setComposingText(text, 1);
            // With aShouldComposeAtEnd the new text stays as composing text, so later calls can
            // keep changing it.
            if (!aShouldComposeAtEnd) {
                ic.finishComposingText();
            }
        }
        result = true;

        return result;
    }

    /**
     * Uses the cached connection when it is valid, else the live one, and never returns null.
     */
    public CharSequence getTextBeforeCursor(int n) {

        CharSequence retVal;
        KeyboardController kb = KeyboardController.getInstance();
        if (kb.isCachedInputConnectionValid() == true)
        {
            retVal = kb.getCachedInputConnection().getTextBeforeCursor(n, 0);
        }
        else
        {
            InputConnection ic = kb.getCurrentInputConnection();
            if (ic == null)
            {
                retVal = "";
            }
            else
            {
                retVal = ic.getTextBeforeCursor(n, 0);
                if (retVal == null)
                    retVal = "";
            }
        }

        return retVal;
    }

    public CharSequence getTextAfterCursor(int n) {

        CharSequence retVal;
        KeyboardController kb = KeyboardController.getInstance();
        if (kb.isCachedInputConnectionValid() == true)
        {
            retVal = kb.getCachedInputConnection().getTextAfterCursor(n, 0);
        }
        else
        {
            InputConnection ic = kb.getCurrentInputConnection();
            if (ic == null)
            {
                retVal = "";
            }
            else
            {
                retVal = ic.getTextAfterCursor(n, 0);
                if (retVal == null)
                    retVal = "";
            }
        }

        return retVal;
    }

    /**
     * Estimates the cursor offset as the length of up to 1000 characters before it, so a deeper
     * cursor reports 1000. Returns -1 when there is no connection or the read gives null, and
     * always uses the live connection.
     */
    public int inquireCursorPos()
    {
        int result = -1;
        KeyboardController kb = KeyboardController.getInstance();
        InputConnection ic = kb.getCurrentInputConnection();
        if (ic != null)
        {
            CharSequence textBefore = ic.getTextBeforeCursor(INQUIRE_POS_WITH_LEN_OF, 0);
            if (textBefore != null)
            {
                result = textBefore.length();
            }
        }
        return result;
    }

    /**
     * Returns up to 30 characters before the cursor as context, never null.
     */
    public CharSequence getContextTextForWP() {

        //Add paritial word from cursor to the left.
        CharSequence text = getTextBeforeCursor(30);

        if (text == null)
            text = "";

        return text;
    }

    public String getEntireText() {

        KeyboardController kb = KeyboardController.getInstance();
        // Expects a cached connection to exist, reads its joined text and does not fall back to
        // the live editor.
        return kb.getCachedInputConnection().getEntireText();
    }

    public int getLastKeyCode() {

        return iLastKeyCode;
    }

    public void setLastKeyCode(int aCode) {

        iLastKeyCode = aCode;
        iLastUserInteraction = USER_INTERACTION_TYPING;
        // Opens a half-second window: a key at 10,000 ms sets the limit to 10,500, and
        // onUpdateSelection calls before then keep the interaction as typing.
        iIgnoreUpdateSelectionUntil = System.currentTimeMillis() + (SEC / 2);
    }

    public void setLastSwipedWord(String aWord) {

        iLastSwipedWord = aWord;
        iLastUserInteraction = USER_INTERACTION_SWIPING;
        iIgnoreUpdateSelectionUntil = System.currentTimeMillis() + (SEC / 2);
    }

    public void onUpdateSelection() {

        long currTime = System.currentTimeMillis();
        // Once the window has passed, or none was open, a selection change counts as cursor
        // navigation and the window is cleared to 0. With a limit of 10,500, an update at 10,600
        // switches to navigate.
        if (iIgnoreUpdateSelectionUntil == 0 || iIgnoreUpdateSelectionUntil < currTime) {
            iLastUserInteraction = USER_INTERACTION_NAVIGATE_CURSOR;
            iIgnoreUpdateSelectionUntil = 0;
        }
    }

    public int getLastUserInteraction() {

        return iLastUserInteraction;
    }

    public void setLastTouchEvent(MotionEvent aTouchEvent) {

        // Coordinates are truncated to int, and the time is read from the clock when recorded, not
        // taken from the event.
        iLastTouchEventAction   = aTouchEvent.getAction();
        iLastTouchEventX        = (int)aTouchEvent.getX();
        iLastTouchEventY        = (int)aTouchEvent.getY();
        iLastTouchEventTime     = System.currentTimeMillis();
    }

    public int getLastTouchEventAction() {

        return iLastTouchEventAction;
    }

    public int getLastTouchEventX() {

        return iLastTouchEventX;
    }

    public int getLastTouchEventY() {

        return iLastTouchEventY;
    }

    public long getLastTouchEventTime() {

        return iLastTouchEventTime;
    }

}
