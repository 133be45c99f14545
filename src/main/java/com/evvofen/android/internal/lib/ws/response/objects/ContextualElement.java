package com.evvofen.android.internal.lib.ws.response.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.android.internal.utils.GingerTextUtils;

/**
 * A lightweight class that holds info about a word and the sentence in which this word appears
 */
public class ContextualElement implements Parcelable {

	public String word;
	public String sentence;

	public int wordIndex;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is wordIndex, word, sentence; the Parcel constructor must read in exactly
		// this order.
		dest.writeInt(wordIndex);
		dest.writeString(word);
		dest.writeString(sentence);
	}

	public ContextualElement() {
		word = "";
		sentence = "";
		wordIndex = 0;
	}

	private ContextualElement(Parcel in) {
		wordIndex = in.readInt();
		word = in.readString();
		sentence = in.readString();
	}

	/**
	 * Creates a contextual element for a word at the given index of a whole text,
	 * holding the sentence the word is in and the word's index inside that sentence.
	 */
	public static ContextualElement createSelectedTextContextualElement(String aWord, String aWholeText, int aIndexInWholeText) {
		ContextualElement contextualSearch;

		contextualSearch = new ContextualElement();
		contextualSearch.wordIndex = aIndexInWholeText;
		contextualSearch.word = aWord;

		String wholeText = aWholeText;
		String sentences[] = GingerTextUtils.splitToSentences(wholeText);
		int counter = 0;
		for (String sentence : sentences) {
			// The word belongs to the sentence whose span [counter, counter + length) holds its
			// index. With sentence lengths 10 and 20 and index 14, the second sentence matches
			// with counter 10.
			if ((contextualSearch.wordIndex >= counter) && (contextualSearch.wordIndex < counter + sentence.length())) {
				//we found it - this is the sentence that this word is in.
				contextualSearch.sentence = sentence;
				break;
			}

			counter += sentence.length();
		}

		// This makes the index relative to the sentence, so 14 becomes 4 in the example above.
		contextualSearch.wordIndex -= counter;
		contextualSearch.word = contextualSearch.word.trim();
		// The word is searched from that offset in the sentence, so the trimmed text is found at
		// or after it. String.indexOf gives -1 when there is no such occurrence.
		contextualSearch.wordIndex = contextualSearch.sentence.indexOf(
				contextualSearch.word,
				contextualSearch.wordIndex
		);
		return contextualSearch;
	}

	public static final Creator<ContextualElement> CREATOR =
			new Creator<ContextualElement>() {

				@Override
				public ContextualElement createFromParcel(Parcel source) {
					return new ContextualElement(source);
				}

				@Override
				public ContextualElement[] newArray(int size) {
					return new ContextualElement[size];
				}
			};
}
