// Stands in for the word-prediction engine's personal vocabulary (outside code that can't be had): the words and word pairs the user chose, kept as JSON.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.PersonalVocabInfo;
import ginger.wordPrediction.interfaces.PersonalVocabularySerializationException;
import ginger.wordPrediction.interfaces.WordPredictionVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form: {"version":1, "words":{"Word":[count,lastUsedMillis],...},
 * "pairs":{"word next":[count,lastUsedMillis],...}, "disabled":["word",...]}. An entry not used for
 * EXPIRY_MILLIS is expired: it no longer counts and is left out of the JSON.
 */
class PersonalVocabulary {
	static final long EXPIRY_MILLIS = 180L * 24 * 60 * 60 * 1000;
	/** Entries chosen fewer times than this are counted as under the threshold. */
	static final int FREQUENCY_THRESHOLD = 2;

	static class Entry {
		final String text;
		int count;
		long lastUsed;

		Entry(String aText, int aCount, long aLastUsed) {
			text = aText;
			count = aCount;
			lastUsed = aLastUsed;
		}

		boolean expired(long aNow) {
			return aNow - lastUsed > EXPIRY_MILLIS;
		}
	}

	/** Lower-case word -> entry. */
	final HashMap<String, Entry> iWords = new HashMap<String, Entry>();
	/** Lower-case previous word -> lower-case next word -> entry. */
	final HashMap<String, HashMap<String, Entry>> iPairs = new HashMap<String, HashMap<String, Entry>>();
	final HashSet<String> iDisabled = new HashSet<String>();

	static PersonalVocabulary fromJson(String aJson) {
		PersonalVocabulary vocabulary = new PersonalVocabulary();
		if (aJson == null || aJson.trim().isEmpty()) {
			return vocabulary;
		}
		try {
			JSONObject json = new JSONObject(aJson);
			int version = json.getInt("version");
			if (version != WordPredictionVersion.PersonalVocabularyVersion) {
				throw new PersonalVocabularySerializationException("personal vocabulary version " + version, null);
			}
			JSONObject words = json.getJSONObject("words");
			for (Iterator<String> it = words.keys(); it.hasNext();) {
				String text = it.next();
				JSONArray value = words.getJSONArray(text);
				vocabulary.iWords.put(text.toLowerCase(), new Entry(text, value.getInt(0), value.getLong(1)));
			}
			JSONObject pairs = json.getJSONObject("pairs");
			for (Iterator<String> it = pairs.keys(); it.hasNext();) {
				String pair = it.next();
				JSONArray value = pairs.getJSONArray(pair);
				int space = pair.indexOf(' ');
				vocabulary.pairs(pair.substring(0, space)).put(pair.substring(space + 1),
						new Entry(pair.substring(space + 1), value.getInt(0), value.getLong(1)));
			}
			JSONArray disabled = json.getJSONArray("disabled");
			for (int i = 0; i < disabled.length(); i++) {
				vocabulary.iDisabled.add(disabled.getString(i));
			}
		} catch (JSONException e) {
			throw new PersonalVocabularySerializationException("unreadable personal vocabulary", e);
		}
		return vocabulary;
	}

	String toJson(long aNow) {
		try {
			JSONObject words = new JSONObject();
			for (Entry entry : iWords.values()) {
				if (!entry.expired(aNow)) {
					words.put(entry.text, new JSONArray().put(entry.count).put(entry.lastUsed));
				}
			}
			JSONObject pairs = new JSONObject();
			for (Map.Entry<String, HashMap<String, Entry>> prev : iPairs.entrySet()) {
				for (Entry entry : prev.getValue().values()) {
					if (!entry.expired(aNow)) {
						pairs.put(prev.getKey() + " " + entry.text, new JSONArray().put(entry.count).put(entry.lastUsed));
					}
				}
			}
			return new JSONObject().put("version", WordPredictionVersion.PersonalVocabularyVersion).put("words", words)
					.put("pairs", pairs).put("disabled", new JSONArray(iDisabled)).toString();
		} catch (JSONException e) {
			throw new PersonalVocabularySerializationException("personal vocabulary not written", e);
		}
	}

	private HashMap<String, Entry> pairs(String aPrevLower) {
		HashMap<String, Entry> nexts = iPairs.get(aPrevLower);
		if (nexts == null) {
			nexts = new HashMap<String, Entry>();
			iPairs.put(aPrevLower, nexts);
		}
		return nexts;
	}

	/** Counts aWord once more, and the pair it makes with aPrevLower when that is not null. */
	void learn(String aPrevLower, String aWord, long aNow) {
		String lower = aWord.toLowerCase();
		iDisabled.remove(lower);
		Entry entry = iWords.get(lower);
		if (entry == null || entry.expired(aNow)) {
			iWords.put(lower, new Entry(aWord, 1, aNow));
		} else {
			entry.count++;
			entry.lastUsed = aNow;
		}
		if (aPrevLower != null) {
			HashMap<String, Entry> nexts = pairs(aPrevLower);
			Entry pair = nexts.get(lower);
			if (pair == null || pair.expired(aNow)) {
				nexts.put(lower, new Entry(lower, 1, aNow));
			} else {
				pair.count++;
				pair.lastUsed = aNow;
			}
		}
	}

	/** Forgets aLower and the pairs it is in, and keeps it from being suggested. */
	void disable(String aLower) {
		iWords.remove(aLower);
		iPairs.remove(aLower);
		for (HashMap<String, Entry> nexts : iPairs.values()) {
			nexts.remove(aLower);
		}
		iDisabled.add(aLower);
	}

	boolean isDisabled(String aLower) {
		return iDisabled.contains(aLower);
	}

	void clear() {
		iWords.clear();
		iPairs.clear();
		iDisabled.clear();
	}

	/** The entry of a word in use, or null. */
	Entry word(String aLower, long aNow) {
		Entry entry = iWords.get(aLower);
		return entry == null || entry.expired(aNow) ? null : entry;
	}

	int pairCount(String aPrevLower, String aLower, long aNow) {
		HashMap<String, Entry> nexts = iPairs.get(aPrevLower);
		Entry pair = nexts == null ? null : nexts.get(aLower);
		return pair == null || pair.expired(aNow) ? 0 : pair.count;
	}

	/** The words in use after aPrevLower, lower-case form to count. */
	Map<String, Integer> next(String aPrevLower, long aNow) {
		HashMap<String, Integer> next = new HashMap<String, Integer>();
		HashMap<String, Entry> nexts = iPairs.get(aPrevLower);
		if (nexts != null) {
			for (Map.Entry<String, Entry> pair : nexts.entrySet()) {
				if (!pair.getValue().expired(aNow)) {
					next.put(pair.getKey(), pair.getValue().count);
				}
			}
		}
		return next;
	}

	PersonalVocabInfo info(long aNow) {
		int entries = 0, effective = 0, underThreshold = 0, expired = 0;
		HashSet<Entry> all = new HashSet<Entry>(iWords.values());
		for (HashMap<String, Entry> nexts : iPairs.values()) {
			all.addAll(nexts.values());
		}
		for (Entry entry : all) {
			entries++;
			if (entry.expired(aNow)) {
				expired++;
			} else {
				effective++;
			}
			if (entry.count < FREQUENCY_THRESHOLD) {
				underThreshold++;
			}
		}
		return new PersonalVocabInfo(entries, effective, underThreshold, expired);
	}
}
