/*
 * Pairs a list of emoji strings with the search text they belong to; the no-argument form and
 * EMPTY_RESULT hold an empty list and empty text.
 */
package com.evvofen.android.internal.wp;

import ginger.wordPrediction.interfaces.IEmojiSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiSearchResult implements IEmojiSearchResult {

    private static final List<String> EMPTY = new ArrayList<String>();
    public static final EmojiSearchResult EMPTY_RESULT = new EmojiSearchResult();
    private final List<String> iEmoji;
    private final String iSearchText;

    public EmojiSearchResult() {
        this(EMPTY, "");
    }

    /**
     * Arrays.asList wraps the array without copying, so later writes to aResults show through
     * emojis() and the list cannot grow or shrink.
     */
    public EmojiSearchResult(String[] aResults, String aSearchText) {
        this(Arrays.asList(aResults), aSearchText);
    }

    public EmojiSearchResult(List<String> aResults, String aSearchText) {
        iEmoji = aResults;
        iSearchText = aSearchText;
    }

    @Override
    public List<String> emojis() {
        return iEmoji;
    }

    public String getSearchText() {
        return iSearchText;
    }

}
