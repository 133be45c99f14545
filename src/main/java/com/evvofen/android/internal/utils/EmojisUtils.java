/*
 * Builds and caches the set of emoji this device can draw, and maps emoji codes to drawable
 * resource names. loadAllEmojis picks category string arrays by API level and passes each through
 * createValidEmojisList, which decodes hex codes into text and drops entries that Paint cannot
 * draw or that measure too wide. The surviving list is stored as JSON in SharedPreferences per
 * category and per SDK level, so later runs skip the measuring. The results build up in the static
 * allValidEmoji, and a lazily created static Paint is shared by every glyph check. The two
 * WhatsApp lookup methods try the same fixed sequence of drawable names, built from a code point
 * and its EmojiWhatsappConst counterpart.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.emoji.EmojiWhatsappConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;

public class EmojisUtils {
    private static final String TAG = EmojisUtils.class.getSimpleName();

    private static final String PREF_NAME = "emojis-prefs-v5.0";
    private static final String PREF_KEY_NAME = "category_";

    public static final int CATEGORY_TYPE_RECENT          = 0;
    public static final int CATEGORY_TYPE_PEOPLE          = 11;
    public static final int CATEGORY_TYPE_NATURE          = 9;
    public static final int CATEGORY_TYPE_OBJECTS         = 12;
    public static final int CATEGORY_TYPE_PLACES          = 14;
    public static final int CATEGORY_TYPE_FLAGS           = 15;
    public static final int CATEGORY_TYPE_SYMBOLS         = 10;
    public static final int CATEGORY_TYPE_TEXTUAL         = 16;

    public static final int CATEGORY_TYPE_8CAT_PEOPLE    = 1;
    public static final int CATEGORY_TYPE_8CAT_NATURE    = 2;
    public static final int CATEGORY_TYPE_8CAT_FOOD      = 3;
    public static final int CATEGORY_TYPE_8CAT_PLACES    = 4;
    public static final int CATEGORY_TYPE_8CAT_ACTIVITY  = 5;
    public static final int CATEGORY_TYPE_8CAT_OBJECTS   = 6;
    public static final int CATEGORY_TYPE_8CAT_SYMBOLS   = 7;
    public static final int CATEGORY_TYPE_8CAT_FLAGS     = 8;


    public static final int CATEGORY_TYPE_WHATSAPP_PEOPLE = 17;
    public static final int CATEGORY_TYPE_WHATSAPP_NATURE = 18;
    public static final int CATEGORY_TYPE_WHATSAPP_PLACES = 19;
    public static final int CATEGORY_TYPE_WHATSAPP_OBJECTS = 20;
    public static final int CATEGORY_TYPE_WHATSAPP_SYMBOLS = 21;
    /**
     * Stays null until loadAllEmojis runs. After that it is only ever added to, so every later
     * call returns this same set.
     */
    private static HashSet<String> allValidEmoji;

    private static String  fileNameFromCodeString;

    /**
     * Created by whichever glyph check runs first and then reused by all of them.
     */
    private static Paint paintForTestingGlyphs;
    /**
     * A value of 0 means the reference width has not been measured yet (see checkIsValidEmoji).
     */
    private static float comperatorWidth = 0F;

    private static boolean whatsappLoaded = false;
    private static List<String> sTopEmojiList;

    /**
     * Does nothing once allValidEmoji exists. On KitKat and later it loads the eight-category
     * arrays; on older versions it loads the older arrays, and flags only if a test flag draws.
     * Duplicates across categories collapse in the HashSet, and category order is not kept.
     */
    public static void loadAllEmojis(Context aContext){

        if (allValidEmoji == null){
            allValidEmoji = new HashSet<>();
            //Adding to emojis order
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_smiley_people,
                    CATEGORY_TYPE_8CAT_PEOPLE));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_animals_nature,
                    CATEGORY_TYPE_8CAT_NATURE));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_food_drink,
                    CATEGORY_TYPE_8CAT_FOOD));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_travel_places,
                    CATEGORY_TYPE_8CAT_PLACES));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_activity,
                    CATEGORY_TYPE_8CAT_ACTIVITY));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_objects,
                    CATEGORY_TYPE_8CAT_OBJECTS));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_symbols,
                    CATEGORY_TYPE_8CAT_SYMBOLS));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_eight_flags,
                    CATEGORY_TYPE_8CAT_FLAGS));
            } else {
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_nature,
                    CATEGORY_TYPE_NATURE));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_symbols,
                    CATEGORY_TYPE_SYMBOLS));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_faces,
                    CATEGORY_TYPE_PEOPLE));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_objects,
                    CATEGORY_TYPE_OBJECTS));
                allValidEmoji.addAll(loadEmojis(aContext,
                    R.array.emoji_places,
                    CATEGORY_TYPE_PLACES));
                if (canShowFlagEmoji()) {
                    allValidEmoji.addAll(loadEmojis(aContext,
                        R.array.emoji_flags,
                        CATEGORY_TYPE_FLAGS));
                }
            }
        }
    }
    /**
     * Character.toChars turns each supplementary code point into a surrogate pair, so each string
     * here is two chars long.
     */
    private static String[] topEmoji = new String[]{
        new String(Character.toChars(0x1f60D)),
        new String(Character.toChars(0x1F382)),
        new String(Character.toChars(0x1F618)),
        new String(Character.toChars(0x1F609)),
        new String(Character.toChars(0x1F601)) };

    /**
     * The resource array is copied into an ArrayList because createValidEmojisList removes entries
     * through its iterator. A bare Arrays.asList list is fixed-size and would throw
     * UnsupportedOperationException on remove.
     */
    private static ArrayList<String> loadEmojis(Context aContext, int emojiArrayId, int categoryType){
        String[] strArray = aContext.getResources().getStringArray(emojiArrayId);
        ArrayList<String> allEmojisList = new ArrayList<String>(Arrays.asList(strArray));
        return createValidEmojisList(aContext, allEmojisList, categoryType);
    }

    /**
     * Filters the given list in place and returns that same list. The recent category is always
     * rebuilt from the list passed in. Any other category is rebuilt only when no cached JSON
     * exists for it; otherwise the list's contents are replaced with the cached strings. The
     * rebuilt list is written with commit, which blocks until the write finishes.
     */
    public static ArrayList<String> createValidEmojisList(Context aContext, ArrayList<String> emojisArrayList, int categoryType)
    {
        SharedPreferences pref = aContext.getSharedPreferences(EmojisUtils.generatePrefName(), Context.MODE_PRIVATE);
        // The key is the prefix plus the category number, for example "category_1" for the
        // eight-category people array.
        String categorySavedInPrefs = pref.getString(PREF_KEY_NAME + categoryType, null);
        if ((categoryType == CATEGORY_TYPE_RECENT) || (categorySavedInPrefs == null)){
            //ConcurrentModificationException will not occur here because
            //its an ArrayList and not ArrayMap
            ListIterator<String> iter = emojisArrayList.listIterator();
            while (iter.hasNext()) {
                String iterString = iter.next();
                //Remove emoji with special file extension.
                if (iterString.contains("|")) {
                    iter.remove();
                    continue;
                }
                // Turns a code such as "1f44d,1f3fb" into one string of two code points. The
                // method always builds a String, so the cast holds.
                String iterString1 = (String)getCharSequenceFromCode(iterString);
                // Textual entries skip the glyph test but still go through the width test below.
                if (categoryType == CATEGORY_TYPE_TEXTUAL) {
                    //We cant filter Textual other wise we put <File Icon> in here.
                } else if (!EmojisUtils.checkIsValidEmoji(iterString1)) {
                    iter.remove();
                    continue;
                }
                // Flag categories use the flag-specific test instead of the width ratio.
                if ((categoryType == CATEGORY_TYPE_FLAGS) ||
                    (categoryType == CATEGORY_TYPE_8CAT_FLAGS)) {
                    if (!EmojisUtils.checkIsValidFlagEmoji(iterString1)) {
                        iter.remove();
                        continue;
                    }
                } else {
                    // The ratio is reference width divided by emoji width, so values below 1 mean
                    // the emoji is wider than the reference. For example, with a reference of 40
                    // px and an emoji of 80 px the ratio is 0.5 and the emoji is removed. A zero
                    // emoji width gives infinity, or NaN if both widths are zero, and neither is
                    // below 1, so such an entry is kept.
                    if ((EmojisUtils.checkEmojiSize(iterString1) < 1)) {
                        iter.remove();
                        continue;
                    }
                }
                // Overriding the string with String with data
                iter.set(iterString1);
            }
            SharedPreferences.Editor editor = pref.edit();
            // Cached values are already decoded. When they are read back through the else branch
            // they are not decoded or measured again.
            editor.putString(PREF_KEY_NAME + categoryType, arrayToJson(emojisArrayList));
            editor.commit();
        } else {
            emojisArrayList.clear();
            // If the stored JSON cannot be parsed, jsonToArray gives an empty list, so the
            // category stays empty for as long as that preference entry remains.
            emojisArrayList.addAll(jsonToArray(categorySavedInPrefs));
        }
        return emojisArrayList;
    }

    private static String arrayToJson(ArrayList<String> aEmojiArray) {
        JSONArray json = new JSONArray();
        for(String emoji:aEmojiArray) {
            json.put(emoji);
        }
        return json.toString();
    }

    /**
     * If a JSONException is thrown, the strings read before it are kept and the rest are dropped.
     * Malformed text as a whole yields an empty list.
     */
    private static ArrayList<String> jsonToArray(String aEmojisFromPrefs) {
        ArrayList<String> retVal = new ArrayList<>();
        JSONArray json;
        try {
            json = new JSONArray(aEmojisFromPrefs);
            for (int i = 0; i < json.length(); i++) {
                retVal.add(json.getString(i));
            }
        } catch (JSONException ignored) {

        }
        return retVal;
    }


    /**
     * The SDK level is appended to the file name, so results measured on one platform version are
     * never reused on another and the cache is rebuilt after an OS update.
     */
    private static String generatePrefName() {
        return PREF_NAME + Build.VERSION.SDK_INT;
    }

    /**
     * Each comma-separated part is parsed as hex and appended as a code point; "fe0f" is parsed
     * but left out. If any part is not valid hex, the whole input is returned unchanged,
     * discarding any parts already decoded.
     */
    private static CharSequence getCharSequenceFromCode(String emojiCode) {
        String result = "";
        try {
            String[] innerCodes = emojiCode.split(",");
            for (String codeElement : innerCodes) {
                int codeElementInt = (int)Long.parseLong(codeElement, 16);
                if (!codeElement.equals("fe0f")) {
                    result = result + new String(Character.toChars(codeElementInt));
                }
            }
        } catch (NumberFormatException exception) {
            result = emojiCode;
        }
        return result;
    }

    public static boolean canShowFlagEmoji(){
        // Uses one fixed two-code-point flag sequence as the sample; its result decides whether
        // any flag array is loaded.
        return checkIsValidFlagEmoji("\uD83C\uDDE8\uD83C\uDDED");
    }

    /**
     * From Android M on, Paint.hasGlyph decides whether the whole sequence draws. Below M, the
     * flag is compared by width against the fixed reference emoji.
     */
    private static boolean checkIsValidFlagEmoji(String flag) {
        if (paintForTestingGlyphs == null) {
            paintForTestingGlyphs = new Paint();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return paintForTestingGlyphs.hasGlyph(flag);
        } else {
            // A flag without a glyph is drawn as separate letters,
            // so it is wider than 1.25 times a standard emoji.
            float flagWidth = paintForTestingGlyphs.measureText(flag);
            float standardWidth = paintForTestingGlyphs.measureText("\uD83D\uDC27");
            // For example, a reference width of 40 px gives a limit of 50 px, so a flag measuring
            // 60 px is rejected.
            return flagWidth < (standardWidth * 1.25);
        }
    }

    /**
     * Below M, the emoji counts as drawable only if it measures wider than the fixed reference
     * string. That reference width is measured once and cached in comperatorWidth.
     */
    public static boolean checkIsValidEmoji(String emoji) {
        if (paintForTestingGlyphs == null) {
            paintForTestingGlyphs = new Paint();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return paintForTestingGlyphs.hasGlyph(emoji);
        } else {
            float emojiMeasure = paintForTestingGlyphs.measureText(emoji);
            // If the reference string itself measures 0, the cache stays at 0 and the string is
            // measured again on every call.
            if(comperatorWidth == 0b0) {
                comperatorWidth = paintForTestingGlyphs.measureText("\uFFFE");
            }
            return emojiMeasure > comperatorWidth;
        }
    }

    /**
     * Returns the reference width divided by the emoji width. A result of 1 means equal width,
     * above 1 means the emoji is narrower, and below 1 means it is wider.
     */
    public static float checkEmojiSize(String emoji) {
        if (paintForTestingGlyphs == null) {
            paintForTestingGlyphs = new Paint();
        }
        float emojiWidth = paintForTestingGlyphs.measureText(emoji);
        float standardWidth = paintForTestingGlyphs.measureText("\uD83D\uDC27");
        return standardWidth / emojiWidth;
    }

    /**
     * Loads the emoji on first use and returns the shared set itself, so a caller that changes it
     * changes what every later caller receives.
     */
    public static HashSet getAllEmojiAsStringType(Context aContext) {
        if (allValidEmoji == null) {
            loadAllEmojis(aContext);
        }
        return allValidEmoji;
    }

    /**
     * Builds a new set on every call with no caching and no glyph checks. Each part of a
     * multi-part entry is added as its own integer, so "1f44d,1f3fb" adds two values. The
     * EmojiWhatsappConst code points are then added as well.
     */
    public static HashSet getAllEmojiAsIntType(Context aContext) {
        HashSet<Integer> returnSet = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addToHashSet(aContext, returnSet, R.array.emoji_eight_smiley_people);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_animals_nature);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_food_drink);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_travel_places);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_activity);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_objects);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_symbols);
            addToHashSet(aContext, returnSet, R.array.emoji_eight_flags);
        } else {
            addToHashSet(aContext, returnSet, R.array.emoji_nature);
            addToHashSet(aContext, returnSet, R.array.emoji_symbols);
            addToHashSet(aContext, returnSet, R.array.emoji_faces);
            addToHashSet(aContext, returnSet, R.array.emoji_objects);
            addToHashSet(aContext, returnSet, R.array.emoji_places);
            if (canShowFlagEmoji()) {
                addToHashSet(aContext, returnSet, R.array.emoji_flags);
            }
        }
        addToHashSet(aContext, returnSet, R.array.emoji_nature);
        for (int i : EmojiWhatsappConst.getUnicodePeople()) {
            returnSet.add(i);
        }
        for (int i : EmojiWhatsappConst.getUnicodeObject()) {
            returnSet.add(i);
        }
        for (int i : EmojiWhatsappConst.getUnicodeNature()) {
            returnSet.add(i);
        }
        for (int i : EmojiWhatsappConst.getUnicodePlaces()) {
            returnSet.add(i);
        }
        int[] unicodeSymbol = EmojiWhatsappConst.getUnicodeSymbol();
        for (int i : unicodeSymbol) {
            returnSet.add(i);
        }
        return returnSet;
    }

    /**
     * Code points are gathered in a temporary set and merged at the end. The try covers one whole
     * entry, so a bad hex part stops that entry but keeps the parts already parsed from it. Unlike
     * getCharSequenceFromCode, "fe0f" is not skipped here.
     */
    private static void addToHashSet(Context aContext, HashSet<Integer> hashSet, int emojiArrayId){
        HashSet<Integer> valuesToAdd = new HashSet<>();
        String[] strArray = aContext.getResources().getStringArray(emojiArrayId);
        for (String codes: strArray) try {
            if (!codes.contains("|")) {
                String[] innerCodes = codes.split(",");
                for (String code : innerCodes) {
                    int codeElementInt = (int) Long.parseLong(code, 16);
                    valuesToAdd.add(codeElementInt);
                }
            }
        } catch (NumberFormatException ignored) {

        }
        hashSet.addAll(valuesToAdd);
    }

    /**
     * The eight-category ids and the older ids map to the same labels. The WhatsApp ids and any
     * unknown value return an empty string.
     */
    public static String getCategoryName(int aCategory){
        return aCategory == EmojisUtils.CATEGORY_TYPE_RECENT ? "RECENT" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_PEOPLE ? "PEOPLE" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_NATURE ? "NATURE" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_FOOD ? "FOOD" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_PLACES ? "PLACES":
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_ACTIVITY ? "ACTIVITY" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_OBJECTS ?  "OBJECTS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_SYMBOLS ?  "SYMBOLS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_8CAT_FLAGS ? "FLAGS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_NATURE ? "NATURE" :
            aCategory == EmojisUtils.CATEGORY_TYPE_SYMBOLS ? "SYMBOLS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_PEOPLE ? "PEOPLE" :
            aCategory == EmojisUtils.CATEGORY_TYPE_OBJECTS ? "OBJECTS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_PLACES ? "PLACES":
            aCategory == EmojisUtils.CATEGORY_TYPE_FLAGS ? "FLAGS" :
            aCategory == EmojisUtils.CATEGORY_TYPE_TEXTUAL ? "ASCII-SMILES" : "";
    }

    /**
     * Holds decimal strings, not the hex strings used by the resource arrays.
     */
    public static String[] tempWhatsappBlackList = new String[]{
        "10052", "9875", "9993", "10002", "8596", "8597", "8505", "10549", "10548",
        "10055", "9989", "12336", "10006", "10133", "10134", "10135", "10004", "9745"
    };

    public static boolean isWhatsappLoaded() {
        return whatsappLoaded;
    }

    // Return the drawable resource ID of a given hex emoji code, or 0 if none is found
    public static int getWhatsappResourceId(Context context, String item) {
        // The input must be hex; non-hex input makes parseLong throw NumberFormatException. If
        // unicodeToEmojiCode leaves the value unchanged, the reverse mapping is tried to fill
        // hexa2.
        String emojiResourceName = item;
        // Getting the file name
        int codePoint = (int) Long.parseLong(emojiResourceName, 16);
        int whatsappCode = EmojiWhatsappConst.unicodeToEmojiCode(codePoint);
        if (whatsappCode == codePoint) {
            whatsappCode = EmojiWhatsappConst.emojiCodeToUnicode(codePoint);
        }
        // Integer.toHexString gives lowercase with no leading zeros, so an input of "00A9" looks
        // up names built from "a9".
        String hexa = Integer.toHexString(codePoint);
        String hexa2 = Integer.toHexString(whatsappCode);
        int whatsappResId = 0;
        // The six lookups run in a fixed order: hexa, em_hexa, st+hexa2, st+hexa, hexa2, em_hexa2.
        // The first non-zero id wins, since getIdentifier returns 0 when no resource of that name
        // exists.
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier(hexa,
                "drawable",
                context.getPackageName());
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("em_" + hexa,
                "drawable",
                context.getPackageName());
        }
        // For the st prefix the mapped code is tried before the raw one; for the other prefixes
        // the raw code comes first.
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("st" + hexa2,
                "drawable",
                context.getPackageName());
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("st" + hexa,
                "drawable",
                context.getPackageName());
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier(hexa2,
                "drawable",
                context.getPackageName());
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("em_" + hexa2,
                "drawable",
                context.getPackageName());
        }
        return whatsappResId;
    }

    // Returns Whatsapp string name of a given Unicode emoji code
    public static String getWhatsappFileNameByUnicode(Context context, String emojiUnicode) {

        // Only the first code point is used, so a sequence with modifiers is looked up by its base
        // code point alone.
        int codePoint = getCodePointFromUnicode(emojiUnicode);

        int resId = EmojisUtils.getWhatsappResourceId(context, Integer.toHexString(codePoint));

        String retval = null;

        try {
            // When no drawable matched, resId is 0 and getResourceEntryName throws
            // NotFoundException, which turns into a null result.
            retval = context.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            retval = null;
        }
        return retval;
    }

    /**
     * Returns 0 for null or empty input, because codePointAt throws and the exception is caught.
     */
    private static int getCodePointFromUnicode(String emoji) {
        // retrieving emoji code point

        int codePoint = 0;

        try {
            codePoint = emoji.codePointAt(0);
        } catch (Exception e) {
            // not able to get code point for some radom reason. Return it as if not found
            return codePoint;
        }

        return codePoint;
    }

    //Return the drawable file name of a given decimal emoji code, or "" if none is found
    public static String getFileNameFromCodeString(Context context, String emojiResourceName) {
        // Getting the file name
        int codePoint = Integer.parseInt(emojiResourceName);
        // Takes a decimal code and tries the same six names in the same order as
        // getWhatsappResourceId, but returns the matching name instead of its id. For example,
        // "128512" becomes hexa "1f600". Non-numeric input makes parseInt throw
        // NumberFormatException.
        int whatsappCode = EmojiWhatsappConst.unicodeToEmojiCode(codePoint);
        if (whatsappCode == codePoint) {
            whatsappCode = EmojiWhatsappConst.emojiCodeToUnicode(codePoint);
        }
        String hexa = Integer.toHexString(codePoint);
        String hexa2 = Integer.toHexString(whatsappCode);
        int whatsappResId = 0;
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier(hexa,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return hexa;
            }
        }

        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("em_" + hexa,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return "em_" + hexa;
            }
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("st" + hexa2,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return "st" + hexa2;
            }
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("st" + hexa,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return "st" + hexa;
            }
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier(hexa2,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return hexa2;
            }
        }
        if (whatsappResId == 0) {
            whatsappResId = context.getResources().getIdentifier("em_" + hexa2,
                "drawable",
                context.getPackageName());
            if (whatsappResId != 0) {
                return "em_" + hexa2;
            }
        }
        return "";
    }

    /**
     * Returns the shared static array itself, not a copy, so changes made by a caller affect every
     * later caller.
     */
    public static String[] getTopEmoji() {
        return topEmoji;
    }

    public static List<String> getTopEmojiAsList() {
        // The list wraps the same array, so set writes through to topEmoji, while add and remove
        // throw.
        if (sTopEmojiList == null) {
            sTopEmojiList = Arrays.asList(getTopEmoji());
        }
        return sTopEmojiList;
    }
}
