/*
 * A mutable pair of leading and trailing text strings; both start out empty and can be read,
 * replaced, or copied from another instance.
 */
package org.draterio.pckeyboard.ginger;

public class TextContext {

    private String leadingText = "";
    private String trailingText = "";

    public TextContext(String leadingText, String trailingText, String extractedtext){
        this.leadingText=leadingText;
        this.trailingText=trailingText;
    }

    /**
     * Copies both strings; since strings are immutable, later setter calls on either object do not
     * affect the other.
     */
    public TextContext(TextContext aOther) {
    	leadingText = aOther.leadingText;
    	trailingText = aOther.trailingText;
    }
    
    public String getLeadingText() {
        return leadingText;
    }

    public String getTrailingText() {
        return trailingText;
    }

    public void setLeadingText(String aText) {
        leadingText = aText;
    }

    public void setTrailingText(String aText) {
        trailingText = aText;
    }
}
