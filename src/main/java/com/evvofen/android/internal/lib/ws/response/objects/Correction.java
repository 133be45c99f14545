/*
 * Holds one correction for checked text: the mistaken text and its from/to indexes, the mistakes
 * and suggestion arrays, a type code from the TYPE_ constants, and flags and a confidence value.
 * sizeOf estimates its memory footprint by summing fixed field sizes with the sizes of each array
 * element.
 */
package com.evvofen.android.internal.lib.ws.response.objects;

public class Correction {
    public static final int TYPE_SPELLING = 1;
    public static final int TYPE_MISUSED = 2;
    public static final int TYPE_GRAMMAR = 3;
    public static final int TYPE_SYNONYMS = 4;
    public Mistake [] mistakes = new Mistake []{};
    public String mistakeText;
    public int mistakeTextFromIndex;
    public int mistakeTextToIndex;
    public SuggestionInfo[] suggestions = new SuggestionInfo [] {};
    public boolean shouldReplace;
    public int type;
    public boolean canAddToDict;
    public int confidence;

    /**
     * Only mistakeText feeds the hash, so it must be non-null before hashing, and corrections with
     * the same text hash alike whatever their range.
     */
    @Override
    public int hashCode() {
        return mistakeText.hashCode() ;
    }

    /**
     * The fixed part is 16 + 1 + 12 = 29. Each element adds 4 for its reference plus its own
     * sizeOf. One suggestion with text "cat" (18) gives 29 + 4 + 18 = 51.
     */
    public int sizeOf() {
        int retVal = 0;

        //Regular ints (4 bytes)
        retVal += 4 * 4;

        //boolean (1 byte)
        retVal += 1;

        //References (4 bytes)
        retVal += 4 * 3;

        for (Mistake element: mistakes) {
            retVal += 4; //For pointer to the Mistake object
            retVal += element.sizeOf();
        }

        for (SuggestionInfo element: suggestions) {
            retVal += 4; //For pointer to the SuggestionInfo object
            retVal += element.sizeOf();
        }

        return retVal;
    }

    /**
     * The null check is needed because the public field can be reassigned away from its empty
     * default.
     */
    public boolean hasSuggestions() {
        return (suggestions != null) && (suggestions.length > 0);
    }

    /**
     * Builds an id from the range alone, e.g. from 3 to 7 hashes "3-7", so equal ranges give equal
     * ids.
     */
    public int getMistakeRangeId() {
        return (mistakeTextFromIndex + "-" + mistakeTextToIndex).hashCode();
    }
}
