package com.evvofen.android.internal.controller.keyboard;

/**
 * The keyboard's current input language and the languages the user selected.
 */
public class InputLanguageParams {

    private String iInputLanguage = "en";
    private String[] iSelectedLanguages = new String[] { "en" };

    public String getInputLanguage() {
        return iInputLanguage;
    }

    public String[] getSelectedLanguagesArray() {
        return iSelectedLanguages;
    }

    /**
     * Hebrew has two codes, "iw" (Java's) and "he".
     */
    public boolean isHebrewLocale() {
        return iInputLanguage.startsWith("iw") || iInputLanguage.startsWith("he");
    }
}
