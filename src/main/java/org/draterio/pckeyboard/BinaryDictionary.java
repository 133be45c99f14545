/*
 * Wraps a compacted binary word dictionary held in a direct ByteBuffer and queried through native
 * methods from the jni_pckeyboard library. The buffer can come directly from a caller, from a list
 * of files or from input streams; the files and streams are concatenated into one buffer and
 * handed to openNative, whose returned handle (0 means not open) every query needs. getWords and
 * getBigrams pack the typed keys into a fixed grid of alternatives, let native code fill shared
 * output arrays, then walk those arrays and pass each word to the WordCallback. The shared arrays
 * make one instance unsuited to overlapping queries, and close() releases the handle once.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

/**
 * Implements a static, compacted, binary dictionary of standard words.
 */
public class BinaryDictionary extends Dictionary {
    private static final String TAG = BinaryDictionary.class.getSimpleName();
    
    /**
     * Each typed position gets this many candidate key codes, so position i occupies
     * mInputCodes[i*16 .. i*16+15].
     */
    private static final int MAX_ALTERNATIVES = 16;
    private static final int MAX_WORDS = 18;
    private static final int MAX_BIGRAMS = 60;

    private static final int TYPED_LETTER_MULTIPLIER = 2;
    private static final boolean ENABLE_MISSED_CHARACTERS = true;

    private int mDicTypeId;
    /**
     * Native dictionary handle returned by openNative; 0 means nothing is loaded or it has been
     * closed, and queries check for it.
     */
    private int mNativeDict;
    private int mDictLength;
    private static final boolean DBG = false;
    /**
     * Keeps a reference to the direct buffer passed to openNative for as long as this object
     * lives.
     */
    private ByteBuffer mNativeDictDirectBuffer;
    
    /**
     * 48 × 16 = 768 ints; MAX_WORD_LENGTH is a compile-time constant, so it can be used here
     * before its declaration.
     */
    private int[] mInputCodes = new int[MAX_WORD_LENGTH * MAX_ALTERNATIVES];
    protected static final int MAX_WORD_LENGTH = 48; // sync with native code!!!

    /**
     * Flat result grids: word j starts at j*48 and ends at the first 0 char, so at most 18 words
     * (864 chars) for unigrams and 60 words (2880 chars) for bigrams; frequencies line up by word
     * index.
     */
    private char[] mOutputChars = new char[MAX_WORD_LENGTH * MAX_WORDS];
    private char[] mOutputChars_bigrams = new char[MAX_WORD_LENGTH * MAX_BIGRAMS];
    private int[] mFrequencies = new int[MAX_WORDS];
    private int[] mFrequencies_bigrams = new int[MAX_BIGRAMS];

    /**
     * Create a dictionary from a byte buffer
     * @param context the application context
     * @param byteBuffer the buffer containing the raw binary dictionary
     */
    public BinaryDictionary(Context context, ByteBuffer byteBuffer, int dicTypeId) {
        if (byteBuffer != null) {
            // Native code needs a direct buffer, so a heap buffer is copied into a newly allocated
            // direct one of the same capacity after rewinding the source to position 0.
            if (byteBuffer.isDirect()) {
            	mNativeDictDirectBuffer = byteBuffer;
            } else {
            	mNativeDictDirectBuffer = ByteBuffer.allocateDirect(byteBuffer.capacity());
                ((Buffer) byteBuffer).rewind();
                mNativeDictDirectBuffer.put(byteBuffer);
            }

    		mDictLength = byteBuffer.capacity();
    		mNativeDict = openNative(mNativeDictDirectBuffer, TYPED_LETTER_MULTIPLIER,
                    2, mDictLength);        
        }
        
		 mDicTypeId = dicTypeId;
	}
    
    /**
     * A null or empty file array leaves mNativeDict at 0, so every query returns nothing and
     * isValidWord returns false.
     */
    public BinaryDictionary(Context context, File[] dictionaryFiles, int dicTypeId) {
        if (dictionaryFiles != null && dictionaryFiles.length > 0) {
            loadDictionary(context, dictionaryFiles);
        }

        mDicTypeId = dicTypeId;
    }
    
    public BinaryDictionary(Context context, InputStream[] aInputStreams, int dicTypeId) {
        if (aInputStreams != null && aInputStreams.length > 0) {
            loadDictionary(aInputStreams);
        }
        
        mDicTypeId = dicTypeId;
	}

    private final void loadDictionary(InputStream[] aInputStreams) {
    	int inputStreamIdx = 0;
        int totalDicSize = 0;
        int bytesRead = 0;
        
        try {
            totalDicSize = 0;

            for (inputStreamIdx = 0; inputStreamIdx < aInputStreams.length; inputStreamIdx++) {
                // The total size is the sum of available() over all streams, and the direct buffer
                // is sized to exactly that sum in native byte order.
                totalDicSize += aInputStreams[inputStreamIdx].available();
            }

            mNativeDictDirectBuffer = ByteBuffer.allocateDirect(totalDicSize).order(ByteOrder.nativeOrder());
            int position = 0;

            for (inputStreamIdx = 0; inputStreamIdx < aInputStreams.length; ++inputStreamIdx) {
                ReadableByteChannel byteChannel = Channels.newChannel(aInputStreams[inputStreamIdx]);
                // Each stream gets one read call into the shared buffer; if the bytes read across
                // all streams differ from the sum, the dictionary is not opened and mDictLength
                // stays 0.
                bytesRead = byteChannel.read(mNativeDictDirectBuffer);
                position += bytesRead;
            }
            
            if (position != totalDicSize) {
                Log.e(TAG, "Read " + position + " bytes, expected " + totalDicSize);
            } else {
                mNativeDict = openNative(mNativeDictDirectBuffer, TYPED_LETTER_MULTIPLIER, 2, totalDicSize);
                mDictLength = totalDicSize;
            }
            if (mDictLength > 10000)
                Log.i("PCKeyboard", "Loaded dictionary, len=" + mDictLength);
        } catch (IOException e) {
            Log.w(TAG, "No available memory for binary dictionary");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load native dictionary", e);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Failed to load native dictionary", e);
        } finally {
            // The streams are closed here whether loading succeeded or not, so callers must not
            // reuse them afterwards.
            try {
                if (aInputStreams != null) {
                    for (int i = 0; i < aInputStreams.length; i++) {
                        aInputStreams[i].close();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to close input stream");
            }
        }
    }

    private final void loadDictionary(Context context, File[] dictionaryFiles) {
        InputStream inputStreams[] = new InputStream[dictionaryFiles.length];

        for (int i = 0; i < dictionaryFiles.length; i++)
        {
            try {
                inputStreams[i] = new FileInputStream(dictionaryFiles[i]);
            }
            catch (FileNotFoundException e)
            {
                // Stream i failed to open and is still null, so only the earlier streams 0..i-1
                // are closed before giving up and leaving the dictionary unopened.
                for (int j = i-1; j >= 0; --j)
                {
                    try {
                        if (inputStreams[j] != null)
                            inputStreams[j].close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                return; // a missing file aborts loading
            }
        }

        loadDictionary(inputStreams);
    }

    @Override public void getBigrams(final WordComposer codes, final CharSequence previousWord,
            final WordCallback callback, int[] nextLettersFrequencies)
    {
        // Only the alternatives for the first typed position are copied into mInputCodes; the rest
        // of the grid stays -1, while codesSize still reports the full length.
        char[] chars = previousWord.toString().toCharArray();
        Arrays.fill(mOutputChars_bigrams, (char) 0);

        Arrays.fill(mFrequencies_bigrams, 0);

        final int codesSize = codes.size();

        Arrays.fill(mInputCodes, -1);
        int[] alternatives = codes.getCodesAt(0);
        System.arraycopy(alternatives, 0, mInputCodes, 0, Math.min(alternatives.length, MAX_ALTERNATIVES));

        int count = getBigramsNative(mNativeDict, chars, chars.length, mInputCodes, codesSize, mOutputChars_bigrams, 
                   mFrequencies_bigrams, MAX_WORD_LENGTH, MAX_BIGRAMS, MAX_ALTERNATIVES);

        for (int j = 0; j < count; j++) {

            // Results end at the first frequency below 1 even if count is larger, and empty
            // strings (first char 0) are skipped.
            if (mFrequencies_bigrams[j] < 1) break;
            final int start = j * MAX_WORD_LENGTH;
            int len = 0;
            while (mOutputChars_bigrams[start + len] != 0) {
                len++;
            }
            if (len > 0) {
                callback.addWord(mOutputChars_bigrams, start, len, mFrequencies_bigrams[j], mDicTypeId, DataType.BIGRAM);
            }
        }
    }
    
    
    @Override public void getWords(final WordComposer codes, final WordCallback callback,
            int[] nextLettersFrequencies) {
        final int codesSize = codes.size();
        // Won't deal with really long words.
        if (codesSize > MAX_WORD_LENGTH - 1) return;

        Arrays.fill(mInputCodes, -1);
        for (int i = 0; i < codesSize; i++) {
            int[] alternatives = codes.getCodesAt(i);
            System.arraycopy(alternatives, 0, mInputCodes, i * MAX_ALTERNATIVES,
                    Math.min(alternatives.length, MAX_ALTERNATIVES));
        }
        
        Arrays.fill(mOutputChars, (char) 0);
        Arrays.fill(mFrequencies, 0);

        // The input grid and output arrays are reset before this check, so with no dictionary
        // loaded they are still left cleared.
        if (mNativeDict == 0) return;

        Log.i("SuggestTrace", "getSuggestionsNative start");
        // skipPos -1 runs a normal lookup; the next-letter frequency array, if given, is passed
        // along with its length.
        int count = getSuggestionsNative(mNativeDict, mInputCodes, codesSize, mOutputChars, mFrequencies,
                MAX_WORD_LENGTH, MAX_WORDS, MAX_ALTERNATIVES, -1, nextLettersFrequencies,
                nextLettersFrequencies != null ? nextLettersFrequencies.length : 0);
        Log.i("SuggestTrace", "getSuggestionsNative end");

        // Check for missing characters in the middle (i.e. exactly one skip)
        if (count < 5) {
            for (int skip = 0; skip < codesSize; skip++) {
                int tempCount = getSuggestionsNative(mNativeDict, mInputCodes, codesSize, mOutputChars, mFrequencies,
                        MAX_WORD_LENGTH, MAX_WORDS, MAX_ALTERNATIVES, skip, null, 0);
                count = Math.max(count, tempCount);
                if (tempCount > 0) break;
            }
        }

        for (int j = 0; j < count; j++) {

            if (mFrequencies[j] < 1) break;
            final int start = j * MAX_WORD_LENGTH;
            int len = 0;
            while (mOutputChars[start + len] != 0) {
                len++;
            }
            if (len > 0) {
                callback.addWord(mOutputChars, start, len, mFrequencies[j], mDicTypeId, DataType.UNIGRAM);
            }
        }
    }

    @Override public boolean isValidWord(CharSequence word) {
        // A null word or an unopened dictionary reports the word as not valid without a native
        // call.
        if (word == null || mNativeDict == 0) return false;
        char[] chars = word.toString().toCharArray();

        return isValidWordNative(mNativeDict, chars, chars.length);
    }

    public int getSize() {
        return mDictLength;
    }

    /**
     * Synchronized, and it clears the handle after closing, so repeated calls and the later call
     * from finalize() do nothing.
     */
    @Override public synchronized void close() {
        if (mNativeDict != 0) {
            closeNative(mNativeDict);
            mNativeDict = 0;
        }
    }

    @Override protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
    
    private native int openNative(ByteBuffer bb, int typedLetterMultiplier, int fullWordMultiplier, int dictSize);
    
    private native void closeNative(int dict);
    private native boolean isValidWordNative(int nativeData, char[] word, int wordLength);
    private native int getSuggestionsNative(int dict, int[] inputCodes, int codesSize,
            char[] outputChars, int[] frequencies,
            int maxWordLength, int maxWords, int maxAlternatives, int skipPos, int[] nextLettersFrequencies, int nextLettersSize);
    private native int getBigramsNative(int dict, char[] prevWordForBigrams, int prevWordLength, int[] inputCodes,
            int codesSize, char[] outputChars, int[] frequencies, int maxWordLength,
            int maxBigrams, int maxAlternatives);
    
    // Load the native dictionary library
    static {
		// A load failure is only logged, so later native calls can throw UnsatisfiedLinkError;
		// loadDictionary catches that error, but the ByteBuffer constructor does not.
		try {
			System.loadLibrary("jni_pckeyboard");
			Log.i("PCKeyboard", "loaded jni_pckeyboard");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("BinaryDictionary",
					"Could not load native library jni_pckeyboard");
		}
	}

}
