/*
 * Builds a category's emoji string list from code points, string arrays or an existing list, then
 * drops emojis the device cannot draw by measuring their text width. Width verdicts are cached in
 * two static tables shared by every instance, so each emoji is measured at most once per process.
 * The int-array constructor with its boolean set to true skips this pruning.
 */
package com.evvofen.widget.emoji;

import android.graphics.Paint;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmojiCategory {
	public int emojiCategory;
	public List<String> iEmojiList;
	public GridView iGridView;
	private static Hashtable<String, String>  sBlankEmojis=null;
	private static Hashtable<String, String>  sExistingsEmojis=null;

	public EmojiCategory(int aCategoryId, int[] aEmojisUnicodes){
		this(aCategoryId, aEmojisUnicodes, false);
	}

    public EmojiCategory(int aCategoryId, ArrayList<String> aEmojisList){
        emojiCategory = aCategoryId;
        // The caller's list is kept and pruned in place, not copied.
        iEmojiList = aEmojisList;
        cleanMissingEmoji(iEmojiList);
    }

    public EmojiCategory(int aCategoryId, String[] aEmojisList){
        emojiCategory = aCategoryId;
        iEmojiList = new ArrayList<String>();
        for (int i = 0; i < aEmojisList.length; i++) {
            iEmojiList.add(aEmojisList[i]);
        }
        cleanMissingEmoji(iEmojiList);
    }

	public EmojiCategory(int aCategoryId, int[] aEmojisUnicodes, boolean isWhatsappEmojis){
		emojiCategory = aCategoryId;
		iEmojiList = unicodeConverter(aEmojisUnicodes);
		if(!isWhatsappEmojis){
			cleanMissingEmoji(iEmojiList);
		}
	}
	
	List<String> unicodeConverter(int[] aUnicodeArray){
		List<String>emojis = new ArrayList<String>();
		for (int i = 0; i < aUnicodeArray.length; i++) {
			// Character.toChars yields a surrogate pair above U+FFFF, so 0x1F600 becomes a
			// two-char string.
			emojis.add(new String(Character.toChars(aUnicodeArray[i])));
		}
		return emojis;
	}
	
	// Removes emojis the device cannot render: they measure no wider than two spaces.
	private void cleanMissingEmoji(List<String> aEmojisList){
		// Both tables are created together, so checking one is enough.
		if(sBlankEmojis==null){
			sBlankEmojis= new Hashtable<String, String>();
			sExistingsEmojis= new Hashtable<String, String>();
		}
		Paint paint= new Paint();
		float spaceWidth = paint.measureText("  ");
		for (int i = 0; i < aEmojisList.size(); i++) {
			final String emoji = aEmojisList.get(i);
			if(sBlankEmojis.containsKey(emoji)){
				aEmojisList.remove(i);
				// Step back so the element shifted into index i is still checked.
				i--;
			} else if(!sExistingsEmojis.containsKey(emoji)){
				float emojiWidth = paint.measureText(emoji);
				if (emojiWidth <= spaceWidth) {
					sBlankEmojis.put(emoji, emoji);
					aEmojisList.remove(i);
					i --;
				} else {
					sExistingsEmojis.put(emoji, emoji);
				}
			} 
		} 
	}
}
