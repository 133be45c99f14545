package org.draterio.pckeyboard;

import java.util.ArrayList;

/**
 * The keys of the word being typed: for each character, the code typed and the codes of the keys
 * near the touch, which a dictionary may take instead.
 */
public class WordComposer {

    private final ArrayList<int[]> mCodes = new ArrayList<int[]>();

    /** Adds a character: its code first, then the near keys' codes. */
    public void add(int primaryCode, int[] nearCodes) {
        int[] codes;
        if (nearCodes != null && nearCodes.length > 0 && nearCodes[0] == primaryCode) {
            codes = nearCodes.clone();
        } else {
            codes = new int[] { primaryCode };
        }
        mCodes.add(codes);
    }

    public void deleteLast() {
        if (!mCodes.isEmpty()) {
            mCodes.remove(mCodes.size() - 1);
        }
    }

    public void reset() {
        mCodes.clear();
    }

    public int size() {
        return mCodes.size();
    }

    /** The codes of the character at index: the one typed first. */
    public int[] getCodesAt(int index) {
        return mCodes.get(index);
    }
}
