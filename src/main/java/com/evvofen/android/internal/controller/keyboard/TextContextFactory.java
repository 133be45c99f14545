/*
 * Builds TextContext snapshots from the text around the cursor in the current input connection,
 * and sizes each pull from the result of the previous one. For one email editor type flagged by
 * EditorInfoEx, it trims separator lines from the outer ends of the text. sCharsPullAmount is
 * shared static state that KeyboardController resets to the start amount on each non-restarting
 * view start.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.view.inputmethod.InputConnection;

public class TextContextFactory {
    private static final String TAG = TextContextFactory.class.getSimpleName();
    private static final boolean DBG = false;
    private static final int CHARS_PULL_START_AMOUNT = 5000;
    private static final int CHARS_PULL_ADDITION_AMOUNT = 200;
    private static final int CHARS_PULL_FLAG = 0;
    /**
     * Number of characters requested on each side of the cursor. After a pull it becomes the
     * longer side plus 200; for example, 120 characters before and 30 after gives 320.
     */
    private static int sCharsPullAmount = CHARS_PULL_START_AMOUNT;

    public static TextContext create() {
        TextContext textContext = getTextContext();

        boolean isSamsung = KeyboardController.getInstance().getEditorInfo().isInsideSamsungEmailEditor();
        if (isSamsung) {

            CharSequence textBefore = textContext.getTextBefore();
            CharSequence textAfter = textContext.getTextAfter();

            CharSequence textBeforeAfterTrimming = lTrimSeparators(textBefore);
            CharSequence textAfterAfterTrimming = rTrimSeparators(textAfter);

            textContext = new TextContext(textBeforeAfterTrimming, textAfterAfterTrimming, textContext.getSelectedText());
        }

        // Lengths are measured after trimming, so trimmed text counts as shorter than what was
        // actually pulled.
        int lenBefore = textContext.getTextBefore().length();
        int lenAfter = textContext.getTextAfter().length();

        // The pulled text reached the current pull limit, so it may be cut off:
        // reset the limit to the start amount and pull the text again
        if (sCharsPullAmount != CHARS_PULL_START_AMOUNT &&
                (lenBefore == sCharsPullAmount || lenAfter == sCharsPullAmount)) {

            setCharsPullToStartAmount();
            // The recursive call sees the start amount, so its own retry check fails and the
            // recursion stops after one level.
            textContext = create();

        } else {

            sCharsPullAmount = Math.max(lenBefore, lenAfter) + CHARS_PULL_ADDITION_AMOUNT;
        }
        return textContext;
    }

    /**
     * With no connection, all three parts are empty strings; null results from the connection also
     * become empty strings.
     */
    private static TextContext getTextContext() {
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        CharSequence beforeText = null;
        CharSequence afterText = null;
        CharSequence selectedText = null;
        if (ic != null) {
            beforeText = ic.getTextBeforeCursor(sCharsPullAmount, CHARS_PULL_FLAG);
            afterText = ic.getTextAfterCursor(sCharsPullAmount, CHARS_PULL_FLAG);
            selectedText = ic.getSelectedText(CHARS_PULL_FLAG);

            // Drop a leading zero-width space from the text before the cursor
            if (beforeText != null && beforeText.length() > 0 && beforeText.charAt(0) == '\u200B') {
                beforeText = beforeText.subSequence(1, beforeText.length());
            }
        }

        return new TextContext(returnCharsObject(beforeText), returnCharsObject(afterText), returnCharsObject(selectedText));
    }

    /**
     * Drops a leading block made of a newline, one or more spaces and another newline; for
     * example, a newline, two spaces, a newline and Hi becomes Hi. Any other start is kept, and
     * null becomes empty.
     */
    private static CharSequence lTrimSeparators(CharSequence s) {
        if (s == null) {
            s = "";
        } else {
            final int len = s.length();
            if (len > 1 && s.charAt(0) == '\n' && s.charAt(1) == ' ') {

                int i = 2;
                while (i < len &&
                        s.charAt(i) == ' ') {
                    ++i;
                }

                if (i < len &&
                        s.charAt(i) == '\n') {

                    s = s.subSequence(i + 1, s.length());
                }
            }
        }
        return s;
    }

    /**
     * Strips trailing newlines and spaces; for example, abc followed by a space and two newlines
     * becomes abc. Text made only of these characters, or null, becomes empty.
     */
    private static CharSequence rTrimSeparators(CharSequence s) {
        if (s != null) {

            int i = s.length() - 1;
            while (i >= 0) {

                if (s.charAt(i) != '\n' && s.charAt(i) != ' ') {

                    s = s.subSequence(0, i + 1);
                    break;
                }

                --i;
            }

            if (i < 0) {

                s = "";
            }
        } else {

            s = "";
        }
        return s;
    }

    private static CharSequence returnCharsObject(CharSequence aChars) {
        return aChars == null ? "" : aChars;
    }

    public static void setCharsPullToStartAmount() {
        sCharsPullAmount = CHARS_PULL_START_AMOUNT;
    }

}
