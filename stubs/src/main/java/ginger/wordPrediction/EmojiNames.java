// Stands in for the word-prediction engine's emoji search (outside code that can't be had): finds emojis by the words of their Unicode names.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.IEmojiSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each emoji's name is made from the Unicode names of its code points (Character.getName), leaving
 * out joiners, variation selectors, skin tones and tags; a pair of regional indicators is named
 * "flag" and its country. A query matches an emoji when each of its words begins a word of the
 * name, or its stem does ("smile" finds "smiling face").
 */
class EmojiNames {

	static class Result implements IEmojiSearchResult {
		private final List<String> iEmojis;

		Result(List<String> aEmojis) {
			iEmojis = aEmojis;
		}

		@Override
		public List<String> emojis() {
			return iEmojis;
		}
	}

	private static class Named {
		final String emoji;
		final String[] words;

		Named(String aEmoji, String[] aWords) {
			emoji = aEmoji;
			words = aWords;
		}
	}

	private static final String[] SUFFIXES = {"ing", "ed", "es", "s", "e"};
	private final List<Named> iNamed = new ArrayList<Named>();

	EmojiNames(Set<?> aEmojis) {
		List<String> emojis = new ArrayList<String>();
		for (Object emoji : aEmojis) {
			emojis.add(emoji.toString());
		}
		Collections.sort(emojis);
		for (String emoji : emojis) {
			String name = name(emoji);
			if (!name.isEmpty()) {
				iNamed.add(new Named(emoji, name.split(" ")));
			}
		}
	}

	static String name(String aEmoji) {
		StringBuilder name = new StringBuilder();
		int[] points = new int[aEmoji.codePointCount(0, aEmoji.length())];
		for (int i = 0, at = 0; i < points.length; i++, at += Character.charCount(points[i - 1])) {
			points[i] = aEmoji.codePointAt(at);
		}
		if (points.length == 2 && isRegionalIndicator(points[0]) && isRegionalIndicator(points[1])) {
			String region = new String(new char[] {(char) ('A' + points[0] - 0x1F1E6), (char) ('A' + points[1] - 0x1F1E6)});
			return ("flag " + new Locale("", region).getDisplayCountry(Locale.ENGLISH)).toLowerCase(Locale.ENGLISH);
		}
		for (int point : points) {
			if (point == 0x200D || (point >= 0xFE00 && point <= 0xFE0F) || (point >= 0x1F3FB && point <= 0x1F3FF)
					|| (point >= 0xE0000 && point <= 0xE007F)) {
				continue;
			}
			String pointName = Character.getName(point);
			if (pointName != null) {
				name.append(name.length() > 0 ? " " : "").append(pointName.toLowerCase(Locale.ENGLISH).replace('-', ' '));
			}
		}
		return name.toString();
	}

	private static boolean isRegionalIndicator(int aPoint) {
		return aPoint >= 0x1F1E6 && aPoint <= 0x1F1FF;
	}

	static String stem(String aWord) {
		for (String suffix : SUFFIXES) {
			if (aWord.endsWith(suffix) && aWord.length() - suffix.length() >= 3) {
				return aWord.substring(0, aWord.length() - suffix.length());
			}
		}
		return aWord;
	}

	/** Emojis matching every word of aText: those naming the words exactly first, then shorter names. */
	List<String> search(String aText, int aMaxCount) {
		final String[] query = aText.trim().toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}']+");
		List<Named> found = new ArrayList<Named>();
		for (Named named : iNamed) {
			if (query.length > 0 && !query[0].isEmpty() && exactWords(named, query) >= 0) {
				found.add(named);
			}
		}
		Collections.sort(found, new Comparator<Named>() {
			@Override
			public int compare(Named aFirst, Named aSecond) {
				int exact = exactWords(aSecond, query) - exactWords(aFirst, query);
				return exact != 0 ? exact : aFirst.words.length - aSecond.words.length;
			}
		});
		List<String> emojis = new ArrayList<String>();
		for (int i = 0; i < found.size() && emojis.size() < aMaxCount; i++) {
			emojis.add(found.get(i).emoji);
		}
		return emojis;
	}

	/** The first emoji (by the shortest name) one of whose name's words is aWord, or null. */
	String named(String aWord) {
		Named best = null;
		for (Named named : iNamed) {
			if ((best == null || named.words.length < best.words.length) && exactWords(named, new String[] {aWord}) == 1) {
				best = named;
			}
		}
		return best == null ? null : best.emoji;
	}

	/** How many query words are whole words of the name; -1 when a query word matches none. */
	private static int exactWords(Named aNamed, String[] aQuery) {
		int exact = 0;
		for (String word : aQuery) {
			boolean matched = false, whole = false;
			for (String nameWord : aNamed.words) {
				if (nameWord.startsWith(word) || nameWord.startsWith(stem(word))) {
					matched = true;
					whole |= nameWord.equals(word) || stem(nameWord).equals(stem(word));
				}
			}
			if (!matched) {
				return -1;
			}
			exact += whole ? 1 : 0;
		}
		return exact;
	}
}
