package org.draterio.pckeyboard;

/**
 * A store of words that suggests the words a typed sequence of keys may stand for, and the words
 * that may follow a word.
 */
public abstract class Dictionary {

    /** A word of a dictionary, alone or as the one after another word. */
    public enum DataType {
        UNIGRAM, BIGRAM
    }

    /** Takes the words a dictionary finds, one at a time. */
    public interface WordCallback {
        /**
         * The word is word[wordOffset..wordOffset+wordLength); frequency orders the words, dicTypeId
         * tells which dictionary found it.
         */
        boolean addWord(char[] word, int wordOffset, int wordLength, int frequency, int dicTypeId, DataType dataType);
    }

    /** The words the keys typed so far may stand for; nextLettersFrequencies may be null. */
    public abstract void getWords(WordComposer composer, WordCallback callback, int[] nextLettersFrequencies);

    /** The words that follow previousWord and start with the keys typed so far. */
    public abstract void getBigrams(WordComposer composer, CharSequence previousWord, WordCallback callback,
            int[] nextLettersFrequencies);

    public abstract boolean isValidWord(CharSequence word);

    /** Frees what the dictionary holds; it finds nothing after this. */
    public abstract void close();
}
