/*
 * Holds one custom emoji as its text string, display name and drawable resource id. The
 * no-argument constructor gives empty strings and id 0, and the copy constructor copies all three
 * fields. equals treats two objects as equal only when all three match.
 */
package com.evvofen.android.internal.panel.ginger.objects;

public class EmojiArtObject {

    private String iUnicodeString;
    private String iName;
    private int iResourceId;

    public EmojiArtObject(){
        iUnicodeString = "";
        iName = "";
        iResourceId = 0;
    }

    public EmojiArtObject(String aString, String aName, int aResourceId){
        iUnicodeString = aString;
        iName = aName;
        iResourceId = aResourceId;
    }

    /**
     * Copies the three values, so the setters on either object do not affect the other.
     */
    public EmojiArtObject(EmojiArtObject emojiArtObj){
        iUnicodeString = emojiArtObj.getiUnicodeString();
        iName = emojiArtObj.getiName();
        iResourceId = emojiArtObj.getiResourceId();
    }

    public String getiUnicodeString() {
        return iUnicodeString;
    }

    public String getiName() {
        return iName;
    }

    public int getiResourceId() {
        return iResourceId;
    }

    public void setiUnicodeString(String aString){
        iUnicodeString = aString;
    }

    public void setiName(String iName) {
        this.iName = iName;
    }

    public void setiResourceId(int iResourceId) {
        this.iResourceId = iResourceId;
    }
    /**
     * Compares the name and string with equals on the other object's values, so both must be
     * non-null; the id is compared with ==.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        if (obj instanceof EmojiArtObject) {
            EmojiArtObject secondObject = (EmojiArtObject) obj;
            if (secondObject.getiName().equals(iName) && secondObject.getiUnicodeString().equals(iUnicodeString) && secondObject.getiResourceId() == iResourceId) {
                retVal = true;
            }
        }
        return retVal;
    }
}
