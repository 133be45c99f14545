// Stands in for the word-prediction engine's language model (outside code that can't be had): word counts and word-pair counts read from a language folder.
package ginger.wordPrediction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A language folder holds words.txt ("word TAB count") and, optionally, bigrams.txt ("word next TAB
 * count", "<s>" standing for a sentence's start). Words are looked up by their lower-case form.
 */
class LanguageModel {
	static final String SENTENCE_START = "<s>";
	static final String WORDS_FILE = "words.txt";
	static final String BIGRAMS_FILE = "bigrams.txt";

	/** Lower-case word -> the word as written in the list. */
	private final TreeMap<String, String> iWords = new TreeMap<String, String>();
	private final HashMap<String, Integer> iCounts = new HashMap<String, Integer>();
	private final HashMap<String, HashMap<String, Integer>> iNext = new HashMap<String, HashMap<String, Integer>>();
	private final HashMap<String, Integer> iNextTotals = new HashMap<String, Integer>();
	/** Lower-case words, most frequent first. */
	private final ArrayList<String> iByCount = new ArrayList<String>();
	private long iTotal;

	static LanguageModel load(String aLangPath) throws IOException {
		final LanguageModel model = new LanguageModel();
		for (String[] line : read(new File(aLangPath, WORDS_FILE))) {
			String lower = line[0].toLowerCase();
			int count = Integer.parseInt(line[1]);
			model.iWords.put(lower, line[0]);
			model.iCounts.put(lower, count);
			model.iTotal += count;
			model.iByCount.add(lower);
		}
		Collections.sort(model.iByCount, new Comparator<String>() {
			@Override
			public int compare(String aFirst, String aSecond) {
				return model.count(aSecond) - model.count(aFirst);
			}
		});
		File bigrams = new File(aLangPath, BIGRAMS_FILE);
		if (bigrams.exists()) {
			for (String[] line : read(bigrams)) {
				int space = line[0].indexOf(' ');
				String prev = line[0].substring(0, space).toLowerCase();
				String next = line[0].substring(space + 1).toLowerCase();
				int count = Integer.parseInt(line[1]);
				HashMap<String, Integer> nexts = model.iNext.get(prev);
				if (nexts == null) {
					nexts = new HashMap<String, Integer>();
					model.iNext.put(prev, nexts);
				}
				nexts.put(next, count);
				Integer total = model.iNextTotals.get(prev);
				model.iNextTotals.put(prev, (total == null ? 0 : total) + count);
			}
		}
		return model;
	}

	private static List<String[]> read(File aFile) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.lastIndexOf('\t');
				if (tab > 0) {
					lines.add(new String[] {line.substring(0, tab), line.substring(tab + 1).trim()});
				}
			}
		} finally {
			in.close();
		}
		return lines;
	}

	boolean contains(String aLower) {
		return iWords.containsKey(aLower);
	}

	String text(String aLower) {
		return iWords.get(aLower);
	}

	int count(String aLower) {
		Integer count = iCounts.get(aLower);
		return count == null ? 0 : count;
	}

	long total() {
		return iTotal;
	}

	/** Lower-case words starting with aLowerPrefix, with their written forms. */
	Map<String, String> withPrefix(String aLowerPrefix) {
		return iWords.subMap(aLowerPrefix, true, aLowerPrefix + Character.MAX_VALUE, false);
	}

	/** The aCount most frequent lower-case words. */
	List<String> mostFrequent(int aCount) {
		return iByCount.subList(0, Math.min(aCount, iByCount.size()));
	}

	/** Every word, lower-case form to written form. */
	Map<String, String> words() {
		return iWords;
	}

	/** The words seen after aPrevLower, with their counts; empty when none. */
	Map<String, Integer> next(String aPrevLower) {
		HashMap<String, Integer> nexts = iNext.get(aPrevLower);
		return nexts == null ? new HashMap<String, Integer>() : nexts;
	}

	int pairCount(String aPrevLower, String aLower) {
		Integer count = next(aPrevLower).get(aLower);
		return count == null ? 0 : count;
	}

	int pairTotal(String aPrevLower) {
		Integer total = iNextTotals.get(aPrevLower);
		return total == null ? 0 : total;
	}
}
