/*
 * Represents one emoji as the text to commit plus a drawable resource id, which is 0 when none is
 * given, and a number that is set separately. Static factories build lists from parallel drawable
 * and code-point arrays, from plain strings, and from "fileName,text" recent entries. Entries in
 * the recent list become drawable ids by name lookup.
 */
package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;

import com.evvofen.android.internal.emoji.EmojiWhatsappConst;

import java.util.ArrayList;

/**
 * The Basic Class, represents 1  emoji
 */
public class EmojiObject {
    private String iEmojiText;
    private int iEmojiResourceId;

    /**
     * Defaults to 0 until setEmojiNumber is called.
     */
    private int emojiNumber;

    /*GETTERS*/

    public String getiEmojiText() {
        return iEmojiText;
    }

    public int getEmojiResourceId() {
        return iEmojiResourceId;
    }

    public EmojiObject(String emojitext, int emojiDrawable) {
        iEmojiText = emojitext;
        iEmojiResourceId = emojiDrawable;
    }

    public EmojiObject(String emojitext) {
        iEmojiText = emojitext;
        iEmojiResourceId = 0;
    }


    /**
     * Pairs the arrays by index up to the shorter length, e.g. 10 drawables and 8 ids give 8
     * objects. A non-null getWhatsappExceptions value replaces the text built from the code point.
     */
    public static ArrayList<EmojiObject> createObjectListForWhatsapp(int[] emojiArrayDrawables, int[] emojiArrayId) {
        ArrayList<EmojiObject> retVal = new ArrayList<EmojiObject>();
        for (int i = 0; i < Math.min(emojiArrayId.length,emojiArrayDrawables.length); i++) {
            String character = EmojiWhatsappConst.getWhatsappExceptions(emojiArrayId[i]);
            if (character == null) {
                // Character.toChars gives two chars for a code point above 0xFFFF, e.g. 0x1F600,
                // and throws IllegalArgumentException for an invalid code point.
                character = new String(Character.toChars(emojiArrayId[i]));
            }
            EmojiObject e = new EmojiObject(character, emojiArrayDrawables[i]);
            retVal.add(e);
        }
        return retVal;
    }

    public static ArrayList<EmojiObject> createObjectListForNormal(ArrayList<String> emojisArrayList) {
        ArrayList<EmojiObject> retVal = new ArrayList<EmojiObject>();
        for (String s : emojisArrayList) {
            EmojiObject e = new EmojiObject(s);
            retVal.add(e);
        }
        return retVal;
    }

    public static ArrayList<EmojiObject> createObjectListForWhatsappRecent(Context context, ArrayList<String> arrayList) {
        ArrayList<EmojiObject> retVal = new ArrayList<EmojiObject>();
        for (String recentName : arrayList) {
            retVal.add(EmojiObject.createEmojiObjectFromRecentWhatsapp(context,recentName));
        }
        return retVal;
    }

    /**
     * Only the first two comma-separated parts are used, e.g. "smile,:)" gives drawable name
     * "smile" and text ":)". Text that itself contains a comma is cut at it, and an entry with no
     * comma throws ArrayIndexOutOfBoundsException. getIdentifier returns 0 when no drawable has
     * that name.
     */
    public static EmojiObject createEmojiObjectFromRecentWhatsapp(Context context, String recent) {
        String recentFileName = recent.split(",")[0];
        String recentTextToCommit = recent.split(",")[1];
        int resId = context.getResources().getIdentifier(recentFileName, "drawable",
                context.getPackageName());
        EmojiObject obj = new EmojiObject(recentTextToCommit,resId);
        return obj;
    }

    public void setEmojiNumber(int number){
        emojiNumber = number;
    }

    public int getEmojiNumber(){
        return emojiNumber;
    }
}
