// Stands in for the word-prediction engine's suggestion generator of one language (outside code that can't be had): completions, next words, swipe words and emoji search, from a word list and what the user chose.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PersonalVocabInfo;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A word's score is its probability after the previous word: word-pair counts mixed with single
 * word counts, where each choice of the user's (and each contact's name) weighs as much as
 * PERSONAL_WEIGHT occurrences in the word list.
 */
class SuggestionGenerator implements ISuggestionGeneratorFacade {
	private static final int PERSONAL_WEIGHT = 1000;
	/** Share of the word-pair estimate in a score, when the previous word has known followers. */
	private static final double PAIR_SHARE = 0.8;
	/** Words offered after a word with no known followers. */
	private static final int FREQUENT_WORDS = 50;
	private static final String PUNCTUATION = ",.!?;:";
	private static final String SENTENCE_END = ".!?";
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz'";
	private static final String[] KEY_ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
	private static final double[] KEY_ROW_OFFSETS = {0, 0.5, 1};

	private final WordPredictionApplication iApplication;
	private LanguageModel iModel;
	private final PersonalVocabulary iVocabulary;
	private final Set<?> iEmojis;
	private final String iLang;
	private final boolean iWpAndEmoji;
	private ClientSettings iClientSettings;
	private EmojiNames iEmojiNames;
	/** The word before the text of the last prediction, to which a chosen suggestion is paired. */
	private String iLastPrev;

	SuggestionGenerator(WordPredictionApplication aApplication, LanguageModel aModel, PersonalVocabulary aVocabulary,
			Set<?> aEmojis, String aLang, boolean aWpAndEmoji, ClientSettings aClientSettings) {
		iApplication = aApplication;
		iModel = aModel;
		iVocabulary = aVocabulary;
		iEmojis = aEmojis;
		iLang = aLang;
		iWpAndEmoji = aWpAndEmoji;
		iClientSettings = aClientSettings;
	}

	/** The text before the cursor, as a prediction reads it. */
	private static class Input {
		/** The word being typed; empty after a space or a mark. */
		String token = "";
		/** The lower-case word before it, LanguageModel.SENTENCE_START, or null after other marks. */
		String prev;
		String lastToken = "";
		String text;
	}

	private static boolean isWordChar(char aChar) {
		return Character.isLetterOrDigit(aChar) || aChar == '\'';
	}

	private static String stripQuotes(String aWord) {
		int start = 0;
		while (start < aWord.length() && aWord.charAt(start) == '\'') {
			start++;
		}
		return aWord.substring(start);
	}

	private static Input read(String aText) {
		Input input = new Input();
		String text = aText == null ? "" : aText;
		input.text = text;
		int start = text.length();
		while (start > 0 && isWordChar(text.charAt(start - 1))) {
			start--;
		}
		input.token = stripQuotes(text.substring(start));
		int end = start;
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		if (end == 0) {
			input.prev = LanguageModel.SENTENCE_START;
		} else if (isWordChar(text.charAt(end - 1))) {
			int wordStart = end;
			while (wordStart > 0 && isWordChar(text.charAt(wordStart - 1))) {
				wordStart--;
			}
			String prev = stripQuotes(text.substring(wordStart, end)).toLowerCase(Locale.ROOT);
			input.prev = prev.isEmpty() ? null : prev;
		} else if (SENTENCE_END.indexOf(text.charAt(end - 1)) >= 0) {
			input.prev = LanguageModel.SENTENCE_START;
		}
		if (!input.token.isEmpty()) {
			input.lastToken = input.token;
		} else if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
			input.lastToken = text.substring(text.length() - 1);
		}
		return input;
	}

	/** Scores words after one previous word, with the totals it needs counted once. */
	private class Scorer {
		final String prev;
		final long now = System.currentTimeMillis();
		final WordPredictionApplication.Contacts contacts = iApplication.contacts();
		final double singleTotal;
		final double pairTotal;
		final Map<String, Integer> ownNext;

		Scorer(String aPrev) {
			prev = aPrev;
			long own = 0;
			for (String word : iVocabulary.iWords.keySet()) {
				PersonalVocabulary.Entry entry = iVocabulary.word(word, now);
				own += entry == null ? 0 : entry.count;
			}
			singleTotal = iModel.total() + PERSONAL_WEIGHT * (own + contacts.words.size()) + 1;
			ownNext = prev == null ? new HashMap<String, Integer>() : iVocabulary.next(prev, now);
			long ownPairs = 0;
			for (int count : ownNext.values()) {
				ownPairs += count;
			}
			pairTotal = prev == null ? 0 : iModel.pairTotal(prev) + PERSONAL_WEIGHT * (ownPairs + contactsNext().size());
		}

		Set<String> contactsNext() {
			HashSet<String> next = prev == null ? null : contacts.next.get(prev);
			return next == null ? new HashSet<String>() : next;
		}

		double score(String aLower) {
			PersonalVocabulary.Entry own = iVocabulary.word(aLower, now);
			double single = (iModel.count(aLower)
					+ PERSONAL_WEIGHT * ((own == null ? 0 : own.count) + (contacts.words.containsKey(aLower) ? 1 : 0))) / singleTotal;
			if (pairTotal == 0) {
				return single;
			}
			Integer ownPair = ownNext.get(aLower);
			double pair = (iModel.pairCount(prev, aLower)
					+ PERSONAL_WEIGHT * ((ownPair == null ? 0 : ownPair) + (contactsNext().contains(aLower) ? 1 : 0))) / pairTotal;
			return PAIR_SHARE * pair + (1 - PAIR_SHARE) * single;
		}

		boolean known(String aLower) {
			return iModel.contains(aLower) || iVocabulary.word(aLower, now) != null || contacts.words.containsKey(aLower);
		}

		boolean own(String aLower) {
			return iVocabulary.word(aLower, now) != null || ownNext.containsKey(aLower);
		}

		/** The word as the user wrote it, as the contact is named, or as the list writes it. */
		String text(String aLower) {
			PersonalVocabulary.Entry own = iVocabulary.word(aLower, now);
			if (own != null) {
				return own.text;
			}
			String contact = contacts.words.get(aLower);
			if (contact != null) {
				return contact;
			}
			String text = iModel.text(aLower);
			return text != null ? text : aLower;
		}

		String type(String aLower, String aWordType) {
			return !iModel.contains(aLower) && iVocabulary.word(aLower, now) == null && contacts.words.containsKey(aLower)
					? WordSuggestion.TYPE_CONTACT : aWordType;
		}

		/** aLowers, best first, without disabled words. */
		List<String> rank(Collection<String> aLowers) {
			final HashMap<String, Double> scores = new HashMap<String, Double>();
			for (String lower : aLowers) {
				if (!iVocabulary.isDisabled(lower)) {
					scores.put(lower, score(lower));
				}
			}
			List<String> ranked = new ArrayList<String>(scores.keySet());
			Collections.sort(ranked, new Comparator<String>() {
				@Override
				public int compare(String aFirst, String aSecond) {
					int byScore = Double.compare(scores.get(aSecond), scores.get(aFirst));
					return byScore != 0 ? byScore : aFirst.compareTo(aSecond);
				}
			});
			return ranked;
		}
	}

	@Override
	public synchronized IPredictionResult predict(String aText, int aMaxCount, PredictionContext aPredictionContext) {
		Input input = read(aText);
		iLastPrev = input.prev;
		LinkedHashMap<String, ISuggestion> suggestions = new LinkedHashMap<String, ISuggestion>();
		boolean completion = !input.token.isEmpty();
		String lastToken = input.lastToken;
		if (iModel != null) {
			Scorer scorer = new Scorer(input.prev);
			boolean words = true;
			if (aPredictionContext != null && aPredictionContext.fieldType() == FieldType.Email) {
				int space = input.text.length();
				while (space > 0 && !Character.isWhitespace(input.text.charAt(space - 1))) {
					space--;
				}
				String address = input.text.substring(space);
				for (String email : iApplication.userEmails()) {
					if (!address.isEmpty() && email.toLowerCase(Locale.ROOT).startsWith(address.toLowerCase(Locale.ROOT))) {
						suggestions.put(email.toLowerCase(Locale.ROOT), new WordSuggestion(email, false, false, false, WordSuggestion.TYPE_EMAIL, false));
						completion = true;
						lastToken = address;
						words = address.equals(input.token);
					}
				}
			}
			if (words && completion) {
				complete(input, scorer, suggestions);
			} else if (words) {
				List<String> next = scorer.rank(followers(scorer));
				for (String lower : next) {
					suggestions.put(lower, new WordSuggestion(scorer.text(lower), scorer.own(lower), false, false,
							scorer.type(lower, WordSuggestion.TYPE_PREDICTION), false));
				}
			}
		}
		ArrayList<ISuggestion> result = new ArrayList<ISuggestion>(suggestions.values());
		while (result.size() > Math.max(aMaxCount, 0)) {
			result.remove(result.size() - 1);
		}
		addEmoji(input, completion, result, aMaxCount);
		String text = input.text;
		boolean autoSpacing = iClientSettings.autoSpacing();
		boolean endsWithMark = text.length() > 0 && PUNCTUATION.indexOf(text.charAt(text.length() - 1)) >= 0;
		boolean spaceBeforeMark = endsWithMark && text.length() >= 3 && text.charAt(text.length() - 2) == ' '
				&& isWordChar(text.charAt(text.length() - 3));
		String trimmed = text.trim();
		return new PredictionResult(result, completion ? PredictionMode.Completion : PredictionMode.Prediction, lastToken,
				autoSpacing && endsWithMark, autoSpacing && spaceBeforeMark,
				trimmed.length() > 0 && SENTENCE_END.indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0);
	}

	/** The words seen after the previous word; the most frequent words when there are none. */
	private Collection<String> followers(Scorer aScorer) {
		HashSet<String> next = new HashSet<String>();
		if (aScorer.prev != null) {
			next.addAll(iModel.next(aScorer.prev).keySet());
			next.addAll(aScorer.ownNext.keySet());
			next.addAll(aScorer.contactsNext());
		}
		if (next.isEmpty()) {
			next.addAll(iModel.mostFrequent(FREQUENT_WORDS));
			for (String word : iVocabulary.iWords.keySet()) {
				if (iVocabulary.word(word, aScorer.now) != null) {
					next.add(word);
				}
			}
		}
		return next;
	}

	/**
	 * A known typed word comes first; an unknown one is offered as typed (a fallback), after the
	 * closest known word when auto-replace is on. Then the words it begins, best first.
	 */
	private void complete(Input aInput, Scorer aScorer, Map<String, ISuggestion> aSuggestions) {
		String token = aInput.token;
		String lower = token.toLowerCase(Locale.ROOT);
		if (aScorer.known(lower) && !iVocabulary.isDisabled(lower)) {
			aSuggestions.put(lower, new WordSuggestion(withCase(token, aScorer.text(lower)), aScorer.own(lower), false, false,
					aScorer.type(lower, WordSuggestion.TYPE_COMPLETION), false));
		} else {
			if (iClientSettings.autoReplace() && token.length() >= 2) {
				List<String> corrections = aScorer.rank(corrections(lower, aScorer));
				if (!corrections.isEmpty()) {
					String correction = corrections.get(0);
					aSuggestions.put(correction, new WordSuggestion(withCase(token, aScorer.text(correction)), aScorer.own(correction),
							true, false, WordSuggestion.TYPE_CORRECTION, false));
				}
			}
			if (!aSuggestions.containsKey(lower)) {
				aSuggestions.put(lower, new WordSuggestion(token, false, false, true, WordSuggestion.TYPE_USER_TEXT, false));
			}
		}
		HashSet<String> words = new HashSet<String>(iModel.withPrefix(lower).keySet());
		for (String word : iVocabulary.iWords.keySet()) {
			if (word.startsWith(lower) && iVocabulary.word(word, aScorer.now) != null) {
				words.add(word);
			}
		}
		for (String word : aScorer.contacts.words.keySet()) {
			if (word.startsWith(lower)) {
				words.add(word);
			}
		}
		for (String word : aScorer.rank(words)) {
			if (!aSuggestions.containsKey(word)) {
				aSuggestions.put(word, new WordSuggestion(withCase(token, aScorer.text(word)), aScorer.own(word), false, false,
						aScorer.type(word, WordSuggestion.TYPE_COMPLETION), false));
			}
		}
	}

	/** Known words one deletion, transposition, change or insertion away from aLower. */
	private Collection<String> corrections(String aLower, Scorer aScorer) {
		HashSet<String> edits = new HashSet<String>();
		for (int i = 0; i <= aLower.length(); i++) {
			String head = aLower.substring(0, i);
			String tail = aLower.substring(i);
			if (!tail.isEmpty()) {
				edits.add(head + tail.substring(1));
			}
			if (tail.length() > 1) {
				edits.add(head + tail.charAt(1) + tail.charAt(0) + tail.substring(2));
			}
			for (int l = 0; l < LETTERS.length(); l++) {
				char letter = LETTERS.charAt(l);
				if (!tail.isEmpty()) {
					edits.add(head + letter + tail.substring(1));
				}
				edits.add(head + letter + tail);
			}
		}
		edits.remove(aLower);
		HashSet<String> known = new HashSet<String>();
		for (String edit : edits) {
			if (aScorer.known(edit)) {
				known.add(edit);
			}
		}
		return known;
	}

	/** aText written as the user writes aToken: capitalized, or in capitals when aToken is. */
	private static String withCase(String aToken, String aText) {
		if (aToken.length() > 1 && aToken.equals(aToken.toUpperCase(Locale.ROOT)) && !aToken.equals(aToken.toLowerCase(Locale.ROOT))) {
			return aText.toUpperCase(Locale.ROOT);
		}
		if (!aToken.isEmpty() && Character.isUpperCase(aToken.charAt(0)) && !aText.isEmpty()) {
			return Character.toUpperCase(aText.charAt(0)) + aText.substring(1);
		}
		return aText;
	}

	/** With emoji prediction on, an emoji named by the word just written or typed in full. */
	private void addEmoji(Input aInput, boolean aCompletion, List<ISuggestion> aSuggestions, int aMaxCount) {
		if (!iWpAndEmoji || !iClientSettings.emojiPrediction() || aMaxCount <= 0 || iModel == null) {
			return;
		}
		String word = aCompletion ? aInput.token.toLowerCase(Locale.ROOT) : aInput.prev;
		if (word == null || word.equals(LanguageModel.SENTENCE_START) || (aCompletion && !iModel.contains(word))) {
			return;
		}
		String emoji = emojiNames().named(word);
		if (emoji != null) {
			if (aSuggestions.size() >= aMaxCount) {
				aSuggestions.remove(aSuggestions.size() - 1);
			}
			aSuggestions.add(new WordSuggestion(emoji, false, false, false, WordSuggestion.TYPE_EMOJI, true));
		}
	}

	private EmojiNames emojiNames() {
		if (iEmojiNames == null) {
			iEmojiNames = new EmojiNames(iEmojis);
		}
		return iEmojiNames;
	}

	/**
	 * Words that begin at the swipe's first key and end at its last, whose letters the path
	 * crosses in order (a double letter on one key). Scored as a prediction after the text, less
	 * for each key the path turned at, or lingered on, that the word does not hold.
	 */
	@Override
	public synchronized ArrayList<ISuggestion> getSwipeSuggestions(String aText, KeyboardSwipeInfo aSwipeInfo, int aMaxCount,
			PredictionContext aPredictionContext) {
		ArrayList<ISuggestion> suggestions = new ArrayList<ISuggestion>();
		StringBuilder letters = new StringBuilder();
		List<Double> timing = new ArrayList<Double>();
		String swiped = aSwipeInfo == null || aSwipeInfo.path() == null ? "" : aSwipeInfo.path().toLowerCase(Locale.ROOT);
		double[] timingPerLetter = aSwipeInfo == null ? null : aSwipeInfo.timingPerLetter();
		for (int i = 0; i < swiped.length(); i++) {
			if (Character.isLetter(swiped.charAt(i))) {
				letters.append(swiped.charAt(i));
				timing.add(timingPerLetter != null && i < timingPerLetter.length ? timingPerLetter[i] : 0);
			}
		}
		final String path = letters.toString();
		if (iModel == null || path.isEmpty()) {
			return suggestions;
		}
		Input input = read((aText == null ? "" : aText) + " ");
		iLastPrev = input.prev;
		Scorer scorer = new Scorer(input.prev);
		Set<Character> corners = corners(path);
		Set<Character> lingered = lingered(path, timing);
		HashSet<String> words = new HashSet<String>(iModel.words().keySet());
		words.addAll(iVocabulary.iWords.keySet());
		words.addAll(scorer.contacts.words.keySet());
		final HashMap<String, Double> scores = new HashMap<String, Double>();
		for (String word : words) {
			String wordLetters = word.replace("'", "");
			if (iVocabulary.isDisabled(word) || !scorer.known(word) || !crosses(path, wordLetters)) {
				continue;
			}
			double score = Math.log(scorer.score(word));
			for (char corner : corners) {
				score -= wordLetters.indexOf(corner) < 0 ? 2.3 : 0;
			}
			for (char key : lingered) {
				score -= wordLetters.indexOf(key) < 0 ? 1.1 : 0;
			}
			scores.put(word, score);
		}
		List<String> ranked = new ArrayList<String>(scores.keySet());
		Collections.sort(ranked, new Comparator<String>() {
			@Override
			public int compare(String aFirst, String aSecond) {
				int byScore = Double.compare(scores.get(aSecond), scores.get(aFirst));
				return byScore != 0 ? byScore : aFirst.compareTo(aSecond);
			}
		});
		for (int i = 0; i < ranked.size() && i < aMaxCount; i++) {
			String word = ranked.get(i);
			suggestions.add(new WordSuggestion(scorer.text(word), scorer.own(word), false, false, WordSuggestion.TYPE_SWIPE, false));
		}
		return suggestions;
	}

	private static boolean crosses(String aPath, String aWord) {
		int last = aPath.length() - 1;
		if (aWord.isEmpty() || aWord.charAt(0) != aPath.charAt(0) || aWord.charAt(aWord.length() - 1) != aPath.charAt(last)) {
			return false;
		}
		int at = 0;
		for (int i = 1; i < aWord.length(); i++) {
			if (aWord.charAt(i) == aWord.charAt(i - 1)) {
				continue;
			}
			at = i == aWord.length() - 1 ? (at < last ? last : -1) : aPath.indexOf(aWord.charAt(i), at + 1);
			if (at < 0) {
				return false;
			}
		}
		return true;
	}

	/** Keys of a QWERTY layout where the path turns by more than 60 degrees. */
	private static Set<Character> corners(String aPath) {
		HashSet<Character> corners = new HashSet<Character>();
		for (int i = 1; i < aPath.length() - 1; i++) {
			double[] a = key(aPath.charAt(i - 1)), b = key(aPath.charAt(i)), c = key(aPath.charAt(i + 1));
			if (a == null || b == null || c == null) {
				continue;
			}
			double x1 = b[0] - a[0], y1 = b[1] - a[1], x2 = c[0] - b[0], y2 = c[1] - b[1];
			double lengths = Math.hypot(x1, y1) * Math.hypot(x2, y2);
			if (lengths > 0 && (x1 * x2 + y1 * y2) / lengths < 0.5) {
				corners.add(aPath.charAt(i));
			}
		}
		return corners;
	}

	private static double[] key(char aLetter) {
		for (int row = 0; row < KEY_ROWS.length; row++) {
			int column = KEY_ROWS[row].indexOf(aLetter);
			if (column >= 0) {
				return new double[] {column + KEY_ROW_OFFSETS[row], row};
			}
		}
		return null;
	}

	/** Keys inside the path that the finger stayed on half as long again as on the average key. */
	private static Set<Character> lingered(String aPath, List<Double> aTiming) {
		HashSet<Character> lingered = new HashSet<Character>();
		double total = 0;
		for (double time : aTiming) {
			total += time;
		}
		double mean = total / aTiming.size();
		for (int i = 1; i < aPath.length() - 1; i++) {
			if (mean > 0 && aTiming.get(i) > 1.5 * mean) {
				lingered.add(aPath.charAt(i));
			}
		}
		return lingered;
	}

	@Override
	public synchronized IEmojiSearchResult searchEmojis(String aText, int aMaxCount) {
		return new EmojiNames.Result(aText == null ? new ArrayList<String>() : emojiNames().search(aText, aMaxCount));
	}

	/** Emoji names are English. */
	@Override
	public boolean supportsEmojiSearch() {
		return iLang != null && iLang.toLowerCase(Locale.ROOT).startsWith("en") && !iEmojis.isEmpty();
	}

	@Override
	public synchronized void setClientSettings(ClientSettings aClientSettings) {
		iClientSettings = aClientSettings;
	}

	/** Learns the chosen word, and the pair it makes with the word before the last prediction. */
	@Override
	public synchronized void userChoseSuggestion(ISuggestion aSuggestion) {
		if (aSuggestion == null || aSuggestion.isEmoji() || aSuggestion.text() == null) {
			return;
		}
		String word = stripQuotes(aSuggestion.text().trim());
		if (word.isEmpty() || word.indexOf(' ') >= 0 || word.indexOf('@') >= 0) {
			return;
		}
		learn(iLastPrev, word);
	}

	private void learn(String aPrevLower, String aWord) {
		String lower = aWord.toLowerCase(Locale.ROOT);
		String text = iModel != null && iModel.contains(lower) ? iModel.text(lower) : aWord;
		iVocabulary.learn(aPrevLower, text, System.currentTimeMillis());
	}

	@Override
	public synchronized void disableSuggestion(ISuggestion aSuggestion) {
		if (aSuggestion != null && aSuggestion.text() != null && !aSuggestion.text().trim().isEmpty()) {
			iVocabulary.disable(aSuggestion.text().trim().toLowerCase(Locale.ROOT));
		}
	}

	/** Learns the words of each accepted correction, and the pairs they make. */
	@Override
	public synchronized void userAcceptedGingerCorrections(String[] aCorrections) {
		for (String correction : aCorrections) {
			String prev = null;
			for (String word : correction == null ? new String[0] : correction.split("[^\\p{L}\\p{N}']+")) {
				word = stripQuotes(word);
				if (!word.isEmpty()) {
					learn(prev, word);
					prev = word.toLowerCase(Locale.ROOT);
				}
			}
		}
	}

	@Override
	public synchronized void clearPersonalVocab() {
		iVocabulary.clear();
	}

	@Override
	public synchronized String getPersonalVocabJson() {
		return iVocabulary.toJson(System.currentTimeMillis());
	}

	@Override
	public synchronized PersonalVocabInfo getPersonalVocabInfo() {
		return iVocabulary.info(System.currentTimeMillis());
	}

	/** Lets the word list and emoji names go; predictions are empty from then on. */
	@Override
	public synchronized void release() {
		iModel = null;
		iEmojiNames = null;
	}
}
