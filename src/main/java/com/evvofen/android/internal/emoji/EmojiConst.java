package com.evvofen.android.internal.emoji;

/**
 * The emoji of the WhatsApp-style panel by category, as code points, with the drawable of each.
 * There are no emoji images in this build: a drawable id of 0 marks an emoji shown as its text.
 */
public class EmojiConst {

	public static final int[] unicode_wa_people = EmojiWhatsappConst.getUnicodePeople();
	public static final int[] unicode_wa_nature = EmojiWhatsappConst.getUnicodeNature();
	public static final int[] unicode_wa_places = EmojiWhatsappConst.getUnicodePlaces();
	public static final int[] unicode_wa_object = EmojiWhatsappConst.getUnicodeObject();
	public static final int[] unicode_wa_symboles = EmojiWhatsappConst.getUnicodeSymbol();

	public static final int[] unicode_wa_people_drawable = new int[unicode_wa_people.length];
	public static final int[] unicode_wa_nature_drawable = new int[unicode_wa_nature.length];
	public static final int[] unicode_wa_places_drawable = new int[unicode_wa_places.length];
	public static final int[] unicode_wa_object_drawable = new int[unicode_wa_object.length];
	public static final int[] unicode_wa_symboles_drawable = new int[unicode_wa_symboles.length];
}
