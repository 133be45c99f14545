/*
 * Read-only holder for the text before the cursor, the text after it and the selected text, pulled
 * in one pass by TextContextFactory.
 */
package com.evvofen.android.internal.controller.keyboard;

public class TextContext {
    private CharSequence iTextBefore = "";
    private CharSequence iTextAfter = "";
    private CharSequence iSelectedText = "";

    /**
     * Stores the values as given, with no null check; the empty-string initializers are always
     * overwritten.
     */
    public TextContext(CharSequence aTextBefore, CharSequence aTextAfter, CharSequence aSelectedText) {
        iTextBefore = aTextBefore;
        iTextAfter = aTextAfter;
        iSelectedText = aSelectedText;
    }

    public CharSequence getTextBefore() {
        return iTextBefore;
    }

    public CharSequence getTextAfter() {
        return iTextAfter;
    }

    public CharSequence getSelectedText() {
        return iSelectedText;
    }
}
