package com.evvofen.android.internal.panel.ginger.objects;

/**
 * What an emoji cell of a panel page holds: the emoji's text, its drawable (WhatsApp mode) or the
 * factor its text was shrunk by.
 */
public class EmojiTagObject {

    private final boolean iWhatsappMode;
    private CharSequence iText;
    private int iResourceId;
    private float iTextResizeFactor = 1.0f;

    public EmojiTagObject(boolean aWhatsappMode) {
        iWhatsappMode = aWhatsappMode;
    }


    public CharSequence getText() {
        return iText;
    }

    public void setText(CharSequence aText) {
        iText = aText;
    }

    public int getResourceId() {
        return iResourceId;
    }

    public void setResourceId(int aResourceId) {
        iResourceId = aResourceId;
    }

    public float getTextResizeFactor() {
        return iTextResizeFactor;
    }

    public void setTextResizeFactor(float aFactor) {
        iTextResizeFactor = aFactor;
    }
}
