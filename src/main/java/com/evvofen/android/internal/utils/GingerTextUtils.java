/*
 * Helpers for checking and correcting typed text. They apply the suggestions in a
 * GingerTheTextResult to a string, split text into sentences and words, find the sentence or word
 * around a cursor, move a cursor after a replacement and commit text through an InputConnection.
 * Sentence splitting depends on two static arrays matched by index: NOT_EOS holds abbreviations
 * whose period must not end a sentence, and NOT_EOS_TOKENS holds the placeholder for each one. The
 * placeholders are built once in the static initializer. Sentence positions from
 * getTrimmedSentences are offsets into the concatenation of the split array.
 */
package com.evvofen.android.internal.utils;

import android.view.inputmethod.InputConnection;

import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.SuggestionInfo;

import java.util.ArrayList;
import java.util.Vector;

public class GingerTextUtils {
    public static final String EOS_CHARS = "?!.)\r\n\t";
    /**
     * These are the first four characters of EOS_CHARS, so an index into EOS_CHARS below this
     * length means the character only ends a sentence when a space follows it.
     */
    public static final String EOS_CHARS_WITH_TRAILING_SPACE = "?!.)";
    public static final String EOW_CHARS = EOS_CHARS + " ,()+*&%$#\"/:;";
    public static final int APPLY_FILTER_ALL = 0;
    public static final int APPLY_FILTER_SPELLING_ONLY = 1;
    public static final String BREAKETS_CHARS = "()[]{}<>";
    /**
     * Entries that begin with a space only match after a space, so " no." matches in "say no." but
     * not in "piano.". Entries with no leading space match anywhere. Because entries are replaced
     * in array order, an earlier entry such as " u.s.a." takes that text before the later " u.s."
     * can match it.
     */
    public static final String[] NOT_EOS = {" mr.", " mrs.", " ms.", " dr.",  " w.c.",
        " a.m.", " p.m.", " ltd.", " jr.",  " ph.d."," d.c.", " u.s.a.", " u.s.", " o.k.", " p.o.", " u.k.", " i.d.",
        " incl.", " inc.", " cs.", " ld.", " abbr.", " gov.", " jun.", " b.c.", " a.d.", " cont.", " ibid.",
        " sun.", " mon.", " tue.", " wed.", " thu.", " fri.", " sat.",
        " jan.", " feb.", " mar.", " apr.", " jun.", " jul.", " aug.", " sept.", " oct.", " nov.", " dec.",
        "Mr.", "Mrs.", "Ms.", "Dr.", " etc.", "e.g.", "i.e.", " vs.", "a.k.a.", " st.",  " sq.", " no.", " tel.",
        "W.C.",   "A.M.", "p.m.", "Ltd.", "Jr.", " esp.", " dept.", " vol.", "Ph.D.",
        "D.C.", "U.S.A.", "U.S.", "O.K.", "P.O.", "U.K.", "I.D.", "Incl.", "Inc.", "Cs.", "Ld.", "Abbr.", "Gov.", " jun.",
        "B.C.", "A.D.", "Cont.", "Ibid.",
        "Sun.", "Mon.", "Tue.", "Wed.", "Thu.", "Fri.", "Sat.",
        "Jan.", "Feb.", "Mar.", "Apr.", "Jun.", "Jul.", "Aug.", "Sept.", "Oct.", "Nov.", "Dec.", "..." };
    
    private static final String[] NOT_EOS_TOKENS = new String[NOT_EOS.length];
    
    static {
        // Gives "<token-#0>", "<token-#1>" and so on, one per NOT_EOS entry at the same index.
        // None of these characters is in EOS_CHARS, so a masked abbreviation cannot split a
        // sentence.
        String tokenFormat = "<token-#%d>";
        for(int i = 0; i < NOT_EOS.length; i++)
            NOT_EOS_TOKENS[i] = String.format(tokenFormat,i);
    }

    /**
     * Returns null for null text and the text unchanged for a null result. Only the first
     * suggestion of each correction is used. Corrections are applied from last to first, so when
     * they are in ascending index order a replacement never shifts the spans still waiting to be
     * applied.
     */
    public static String applyGingerTheTextResult(String aText, GingerTheTextResult aResult, int aApplyFilter, boolean aApplyOnlyWhenShouldReplace) {
        String retVal = null;

        if (aText == null) {
            retVal = null;
        } else if (aResult == null) {
            retVal = aText;
        } else {
            StringBuilder sb = new StringBuilder(aText);
            Correction lCorrection;
            SuggestionInfo lSuggestion;

            for (int i = aResult.corrections.length - 1; i >= 0; i--) {
                lCorrection = aResult.corrections[i];
                // A correction is skipped when it has no suggestions, or when only replaceable
                // corrections were asked for and this one is not marked shouldReplace.
                if ( !lCorrection.hasSuggestions()
                    || ( aApplyOnlyWhenShouldReplace && !lCorrection.shouldReplace) ) {
                    continue;
                }

                // Together these tests skip a correction only when the filter is
                // APPLY_FILTER_SPELLING_ONLY and the correction type is not 1. Any other filter
                // value applies every correction.
                if ( aApplyFilter == APPLY_FILTER_ALL
                    || aApplyFilter != APPLY_FILTER_SPELLING_ONLY || lCorrection.type == 1 ) {

                    lSuggestion = lCorrection.suggestions[0];
                    if (lSuggestion == null || lSuggestion.text == null) {
                        continue;
                    }

                    // mistakeTextToIndex is inclusive, hence the +1. For example, "teh cat" with a
                    // mistake at 0..2 and the suggestion "the" becomes replace(0, 3, "the").
                    sb.replace(lCorrection.mistakeTextFromIndex, lCorrection.mistakeTextToIndex + 1, lSuggestion.text);
                }
            }

            retVal = sb.toString();
        }

        return retVal;
    }

    public static boolean isEOSCharWithTrailingSpace(char aChar) {
        return isCharExistsInText(EOS_CHARS_WITH_TRAILING_SPACE, aChar);
    }

    public static boolean isEOSChar(char aChar) {
        return isCharExistsInText(EOS_CHARS, aChar);
    }

    public static boolean isEOWChar(char aChar) {
        return isCharExistsInText(EOW_CHARS, aChar);
    }

    private static boolean isCharExistsInText(String aText, char aChar) {
        return aText.indexOf(aChar) != -1;
    }

    /**
     * Takes an int so it can be passed code points. indexOf(int) finds any of the eight bracket
     * characters.
     */
    public static boolean isBrackets(int aChar) {
        return BREAKETS_CHARS.indexOf(aChar) != -1;
    }

    /**
     * Returns the matching bracket of the opposite direction. Any other value comes back
     * unchanged.
     */
    public static int flipBrackets(int aChar) {
        switch (aChar) {
            case '(':  aChar = ')';  break;
            case ')':  aChar = '(';  break;
            case '[':  aChar = ']';  break;
            case ']':  aChar = '[';  break;
            case '{':  aChar = '}';  break;
            case '}':  aChar = '{';  break;
            case '<':  aChar = '>';  break;
            case '>':  aChar = '<';  break;
        }

        return aChar;
    }

    /**
     * Places one trimmed sentence within the full text: offsetInText is where the untrimmed
     * sentence starts, and offsetInSentence is where the trimmed text starts inside it.
     */
    public static class SentenceInfo {
        public String origSentence;
        public String trimmedSentence;
        public int offsetInText;
        public int offsetInSentence;
        public int sentenceIndex;

        public SentenceInfo(String aSentence,String aTrimmedSentence, int aOffsetInText, int aOffsetInSentence, int aSentenceIndex) {
            origSentence = aSentence;
            trimmedSentence = aTrimmedSentence;
            offsetInText = aOffsetInText;
            offsetInSentence = aOffsetInSentence;
            sentenceIndex = aSentenceIndex;
        }

        public int getStart() {
            return offsetInText + offsetInSentence;
        }

        public int getEnd() {
            return getStart() + trimmedSentence.length();
        }
    }

    /**
     * Sentences that are empty after trimming are left out, but their length still counts toward
     * offsetInText, and sentenceIndex keeps the original array index. For example, ["Hi.", "
     * Bye."] gives the second entry offsetInText 3 and offsetInSentence 2, so getStart() is 5 and
     * getEnd() is 9.
     */
    public static Vector<SentenceInfo> getTrimmedSentences(String[] aSentences) {
        Vector<SentenceInfo> retVal = new Vector<SentenceInfo>();

        int offsetInText = 0;
        int offsetInSentence;
        int i;

        String sentence;
        String trimmed;
        SentenceInfo ts;

        for(i = 0; i < aSentences.length; i++) {
            sentence = aSentences[i];
            trimmed = aSentences[i].trim();
            if(trimmed.length() > 0) {
                offsetInSentence = 0;

                if(trimmed.length() < sentence.length()) {
                    // trim() only removes characters from the ends, so the trimmed text always
                    // occurs in the sentence. The -1 guard falls back to 0.
                    offsetInSentence = sentence.indexOf(trimmed);
                    if (offsetInSentence == -1) offsetInSentence = 0;
                }

                ts = new SentenceInfo(sentence, trimmed, offsetInText, offsetInSentence, i);
                retVal.add(ts);
            }

            offsetInText += sentence.length();
        }

        return retVal;
    }

    /**
     * Abbreviations are first masked with their tokens so their periods do not split. Each
     * sentence keeps its breaking character and any space after it stays with the next sentence,
     * so joining the result rebuilds the text. For example, "Hi Mr. Lee. Bye." gives "Hi Mr. Lee."
     * and " Bye.".
     */
    public static String[] splitToSentences(String aText) {
        Vector<Integer> usedTokens = new Vector<>();
        int i = 0;
        String updatedText;
        for(i = 0; i < NOT_EOS.length; i++) {
            updatedText = aText.replace(NOT_EOS[i], NOT_EOS_TOKENS[i]);
            if(!updatedText.equals(aText)) {
                aText = updatedText;
                usedTokens.add(i);
            }
        }

        Vector<String> sentences = new Vector<String>();

        boolean breakIt;
        int breakCharIndex;
        int start = 0;
        for(i = 0; i < aText.length(); i++) {
            breakCharIndex = EOS_CHARS.indexOf(aText.charAt(i));
            if(breakCharIndex != -1) {
                breakIt = true;
                // The characters ?, !, . and ) break only when a space follows them, so "3.5" and
                // a final period at the very end of the text do not split. A carriage return,
                // newline or tab always breaks.
                if(breakCharIndex < EOS_CHARS_WITH_TRAILING_SPACE.length()
                    && ( ((i+1) == aText.length()) || (aText.charAt(i+1) != ' ')) ) {

                    breakIt = false;
                }

                if(breakIt) {
                    sentences.add(aText.substring(start,i+1));
                    start = i+1;
                }
            }
        }

        // The rest of the text is always added, even when it is empty. For example, "Hi.\n" gives
        // "Hi.\n" and "".
        sentences.add(aText.substring(start, aText.length()));

        String []retVal = new String[sentences.size()];
        sentences.toArray(retVal);

        // Only the tokens actually substituted are restored, in every sentence, which puts back
        // the exact abbreviation text.
        if(!usedTokens.isEmpty()) {
            int size = usedTokens.size();
            for(int idxToken = 0; idxToken < size; idxToken++) {
                for(int idxSentence = 0; idxSentence < retVal.length; idxSentence++) {
                    i = usedTokens.elementAt(idxToken);
                    retVal[idxSentence] = retVal[idxSentence].replace(NOT_EOS_TOKENS[i], NOT_EOS[i]);
                }
            }
        }        

        return retVal;
    }
    
    /**
     * Follows the same steps as splitToSentences: mask the abbreviations, break at the same
     * characters, add the rest of the text, then restore the tokens.
     */
    public static String[] splitToSentencesForRephrase(String aText) {
        Vector<Integer> usedTokens = new Vector<Integer>();
        int i = 0;
        String updatedText;
        for(i = 0; i < NOT_EOS.length; i++) {
            updatedText = aText.replace(NOT_EOS[i], NOT_EOS_TOKENS[i]);
            if(!updatedText.equals(aText)) {
                aText = updatedText;
                usedTokens.add(i);
            }
        }

        Vector<String> sentences = new Vector<String>();

        boolean breakIt;
        int breakCharIndex;
        int start = 0;
        for(i = 0; i < aText.length(); i++) {
            breakCharIndex = EOS_CHARS.indexOf(aText.charAt(i));
            if(breakCharIndex != -1) {
                breakIt = true;
                if(breakCharIndex < EOS_CHARS_WITH_TRAILING_SPACE.length()
                    && ( ((i+1) == aText.length()) || (aText.charAt(i+1) != ' ')) ) {

                    breakIt = false;
                }

                if(breakIt) {
                    sentences.add(aText.substring(start,i+1));
                    start = i+1;
                }
            }
        }

        sentences.add(aText.substring(start, aText.length()));

        String []retVal = new String[sentences.size()];
        sentences.toArray(retVal);

        if(!usedTokens.isEmpty()) {
            int size = usedTokens.size();
            for(int idxToken = 0; idxToken < size; idxToken++) {
                for(int idxSentence = 0; idxSentence < retVal.length; idxSentence++) {
                    i = usedTokens.elementAt(idxToken);
                    retVal[idxSentence] = retVal[idxSentence].replace(NOT_EOS_TOKENS[i], NOT_EOS[i]);
                }
            }
        }

        return retVal;
    }

    /**
     * True when the text is not empty, does not end in a listed abbreviation and ends with a
     * character from EOS_CHARS. For example, "Hello." gives true, "Call Dr." and "Wait..." give
     * false, and "ok)" gives true.
     */
    public static boolean isCompleteSentence(String aText) {
        boolean retVal = false;
        if(aText != null) {
            int len = aText.length();
            if(len > 0 && (checkForNotEOS(aText) == null) && isEOSChar(aText.charAt(len - 1)) )
                retVal = true;
        }
        return retVal;
    }
    
    /**
     * Trims the string first and only checks strings ending in a period. Returns the first NOT_EOS
     * entry the string ends with, or null. "i told mr." matches " mr.", but "mr." on its own does
     * not, because that entry needs a space before it.
     */
    public static String checkForNotEOS(String aString) {
        String retVal = null;
        aString = aString.trim();
        int length = aString.length();
        if (length > 0 && aString.charAt(length - 1) == '.') {
            for (int i = 0; i < NOT_EOS.length; i++) {
                if (aString.endsWith(NOT_EOS[i])) {
                    retVal = NOT_EOS[i];
                    break;
                }
            }
        }
        return retVal;
    }

    public static class SentenceInText {
        public String sentence;
        public int start;
        public int end;

        public SentenceInText(String aSentence, int aStart, int aEnd) {
            sentence = aSentence;
            start = aStart;
            end = aEnd;
        }
    }

    /**
     * Text that is null or shorter than 2 characters is returned whole as 0..length. For a null
     * text the result is a null sentence with 0..0. Otherwise start is inclusive and end is
     * exclusive.
     */
    public static SentenceInText getSentenceAtPos(String aText, int aPos) {
        SentenceInText retVal;

        if(aText == null || aText.length() < 2)
            retVal = new SentenceInText(aText, 0, aText == null ? 0 : aText.length());
        else {
            int start;
            int end;

            boolean breakIt;
            int breakCharIndex;
            int textLen = aText.length();
            // Clamps the cursor to 0..textLen, so a position past either end still yields the
            // first or last sentence.
            aPos = Math.min(Math.max(aPos, 0), textLen);

            if (aPos >= textLen)
                end = textLen;
            else {
                // Stops one character before the end, so the end++ below can reach textLen but
                // never go past it.
                for (end = aPos; end < (textLen - 1); end++) {
                    breakCharIndex = EOS_CHARS.indexOf(aText.charAt(end));
                    if (breakCharIndex != -1) {
                        breakIt = true;
                        // Here a ?, !, . or ) does not break when the next character is another of
                        // those four, as in "?!" or "..", or when it is the last character of the
                        // text.
                        if (breakCharIndex < EOS_CHARS_WITH_TRAILING_SPACE.length()
                                && (((end + 1) == textLen) || isEOSCharWithTrailingSpace(aText.charAt(end + 1)))) {

                            breakIt = false;
                        }

                        if (breakIt) {
                            break;
                        }
                    }
                }

                // Makes end exclusive and just after the breaking character, so that character
                // belongs to this sentence.
                end++;
            }

            if(aPos <= 0)
                start = 0;
            else {
                // Scans back from the character before the cursor. If no break is found the loop
                // ends at -1, and start++ below turns that into 0.
                for (start = aPos - 1; start > -1; start--) {
                    breakCharIndex = EOS_CHARS.indexOf(aText.charAt(start));
                    if (breakCharIndex != -1) {
                        breakIt = true;
                        if (breakCharIndex < EOS_CHARS_WITH_TRAILING_SPACE.length()
                                && (((start + 1) == textLen) || isEOSCharWithTrailingSpace(aText.charAt(start + 1)))) {

                            breakIt = false;
                        }

                        if (breakIt) {
                            break;
                        }
                    }
                }

                start++;
            }

            retVal = new SentenceInText(aText.substring(start, end), start, end);
        }

        return retVal;
    }

    /**
     * Apostrophes are swapped for a placeholder before the split, so contractions such as "Don't"
     * stay whole. The split happens at every word boundary except the start. Pieces are trimmed,
     * and a piece that is then empty or starts with ., ? or ! is dropped. Other punctuation, such
     * as ",", is kept. For example, "Don't go." gives ["Don't", "go"].
     */
    public static String[] getWordsFromSentence(String aText) {
        String[] retVal = null;

        if (aText == null) {
            retVal = null;
        } else {
            retVal = aText.replaceAll("'", "aapostrophetokenn").split("(?!^)\\b");
            if (retVal.length != 0) {
                String word;
                ArrayList<String> wordsOnly = new ArrayList<String>(retVal.length);

                for (int i = 0; i < retVal.length; i++) {
                    word = retVal[i].trim().replace("aapostrophetokenn", "'");
                    if (word.length() > 0 && word.charAt(0) != '.' && word.charAt(0) != '?' && word.charAt(0) != '!') {
                        wordsOnly.add(word);
                    }
                }

                retVal = new String[wordsOnly.size()];
                wordsOnly.toArray(retVal);
            }
        }

        return retVal;
    }

    /**
     * Needs non-null text, because splitToSentences calls replace on it. Newlines always split, so
     * a line starting with > or < is detected. A sentence that follows ". " starts with a space
     * and is not counted.
     */
    public static boolean isInlineReply(String aText) {
        boolean isInline = false;
        String[] lines = splitToSentences(aText);
        for (String line : lines) {
            if (line.length() > 0 && (line.charAt(0) == '>' || line.charAt(0) == '<')) {
                isInline = true;
                break;
            }
        }

        return isInline;
    }

    /**
     * Moves a cursor after the span mistakeFrom..mistakeTo is replaced with text ending at
     * correctionTo. Take a mistake at 10..14 and correctionTo 17: a cursor at 14 goes to 17, one
     * at 12 stays at min(12, 17) = 12, one at 20 shifts by 3 to 23, and one at 8 stays. If
     * correctionTo were 11, a cursor at 13 would clamp to 11.
     */
    public static int getNewCursorPos(int currPos, int mistakeFrom, int mistakeTo, int correctionTo) {
        int retVal;
        int diffOffset = correctionTo - mistakeTo;
        if (currPos == mistakeTo) {
            retVal = correctionTo;
        } else if (currPos > mistakeFrom && currPos < mistakeTo) {
            retVal = Math.min(currPos, correctionTo);
        } else {
            if (currPos <= mistakeFrom) {
                retVal = currPos;
            } else {
                retVal = currPos + diffOffset;
            }
        }

        return retVal;

    }

    /**
     * Word edges are EOW_CHARS, and end is exclusive. In "hi there", position 4 gives "there"
     * (3..8). A cursor on the space at position 2 gives the word before it, "hi" (0..2). Empty
     * text, as judged by Utils.isEmpty, gives "" at 0..0.
     */
    public static SentenceInText getWordAtPos(String aText, int aPos) {
        SentenceInText retVal;

        if(Utils.isEmpty(aText))
            retVal = new SentenceInText("",0,0);
        else {
            int start;
            int end;

            int textLen = aText.length();
            aPos = Math.min(Math.max(aPos, 0), textLen);

            if (aPos >= textLen)
                end = textLen;
            else {
                // When the cursor sits on a separator, the loop stops at once and end equals aPos.
                for (end = aPos; end < textLen; end++) {
                    if (isEOWChar(aText.charAt(end))) {
                        break;
                    }
                }
            }

            if(aPos <= 0)
                start = 0;
            else {
                for (start = aPos - 1; start > -1; start--) {
                    if (isEOWChar(aText.charAt(start))) {
                        break;
                    }
                }

                start++;
            }

            retVal = new SentenceInText(aText.substring(start, end), start, end);
        }

        return retVal;
    }

    public static void commitForLGEmailEditor(String text, int newCursorPosition, InputConnection ic) {
        if (Utils.hasContent(text)) {
            // When the text ends in whitespace, the text is committed after
            // Utils.trimTrailingBlanks and a single space is committed separately, with the same
            // cursor position, after it.
            final boolean isSpaceAtEnd = Character.isWhitespace(text.charAt(text.length() - 1));
            ic.commitText(Utils.trimTrailingBlanks(text), newCursorPosition);
            if (isSpaceAtEnd) ic.commitText(" ", newCursorPosition);
        }
    }
}
