package com.evvofen.android.internal.emoji;

/**
 * The emoji of the picture-emoji panels by category, as Unicode code points, and the conversions
 * between code points and the codes their drawables are named by.
 */
public class EmojiWhatsappConst {

	private static final int[] UNICODE_PEOPLE = range(0x1F600, 0x1F64F);
	private static final int[] UNICODE_NATURE = range(0x1F400, 0x1F43F);
	private static final int[] UNICODE_OBJECTS = range(0x1F4A0, 0x1F4FF);
	private static final int[] UNICODE_PLACES = range(0x1F680, 0x1F6C5);
	private static final int[] UNICODE_SYMBOLS = range(0x1F500, 0x1F53D);

	private static int[] range(int aFirst, int aLast) {
		int[] codes = new int[aLast - aFirst + 1];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = aFirst + i;
		}
		return codes;
	}

	public static int[] getUnicodePeople() {
		return UNICODE_PEOPLE;
	}

	public static int[] getUnicodeNature() {
		return UNICODE_NATURE;
	}

	public static int[] getUnicodeObject() {
		return UNICODE_OBJECTS;
	}

	public static int[] getUnicodePlaces() {
		return UNICODE_PLACES;
	}

	public static int[] getUnicodeSymbol() {
		return UNICODE_SYMBOLS;
	}

	/**
	 * The drawables are named by the code points themselves, so a code point is its own emoji
	 * code; callers then try the reverse conversion, which gives the same.
	 */
	public static int unicodeToEmojiCode(int aCodePoint) {
		return aCodePoint;
	}

	public static int emojiCodeToUnicode(int aEmojiCode) {
		return aEmojiCode;
	}

	/**
	 * The text of emoji that one code point can't spell: the keycaps of '#' and the digits. null
	 * for all others.
	 */
	public static String getWhatsappExceptions(int aCodePoint) {
		if (aCodePoint == '#' || (aCodePoint >= '0' && aCodePoint <= '9')) {
			return (char) aCodePoint + "\uFE0F\u20E3";
		}
		return null;
	}

	public static boolean isValidWhatsappResId(int aResId) {
		return aResId != 0;
	}
}
