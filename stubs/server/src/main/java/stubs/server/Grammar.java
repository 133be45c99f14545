/*
 * Stands in for the grammar and spelling service (W1: GingerTheUserText, AddToPersonalDictionary):
 * LanguageTool's English rules check the text and their matches become the corrections; a word added
 * to a user's personal dictionary is no longer flagged for that user. Also tags the part of speech of
 * a word in its sentence for the contextual dictionary calls (W7).
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.RuleMatch;

final class Grammar {

	private static final int TYPE_SPELLING = 1;
	private static final int TYPE_MISUSED = 2;
	private static final int TYPE_GRAMMAR = 3;
	private static final int LRN_CAT_ACCEPT_SPACE = 40;
	private static final int MAX_SUGGESTIONS = 5;

	static final int EXISTS_IN_DICTIONARY = 0;
	static final int EXISTS_IN_PERSONAL_DICTIONARY = 1;
	static final int ADDED_TO_PERSONAL_DICTIONARY = 2;
	static final int ADDING_FAILED = 3;

	private final Lexicon iLexicon;
	private final JLanguageTool iUS;
	private final JLanguageTool iUK;
	/** user identifier -> (word in lower case -> word as added), in the order added */
	private final Map<String, Map<String, String>> iPersonal = new HashMap<String, Map<String, String>>();

	Grammar(Lexicon aLexicon) {
		iLexicon = aLexicon;
		iUS = new JLanguageTool(Languages.getLanguageForShortCode("en-US"));
		iUK = new JLanguageTool(Languages.getLanguageForShortCode("en-GB"));
		// the first check loads the rules and dictionaries: done here, not in a client's time
		matches("UK", "This are a sentnce.");
		matches("US", "This are a sentnce.");
	}

	private List<RuleMatch> matches(String aLang, String aText) {
		JLanguageTool tool = "UK".equalsIgnoreCase(aLang) ? iUK : iUS;
		synchronized (tool) {
			try {
				return tool.check(aText);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** W1 GingerTheUserText: {"LightGingerTheUserTextResult": [corrections in text order]}; "To" is the last index. */
	JSONObject check(StandInServer.Request r) throws Exception {
		String text = r.param("text");
		Set<String> personal = personalWords(r.param("userIdentifier"));
		boolean avoidCapitalization = Boolean.parseBoolean(r.param("avoidCapitalization"));
		List<JSONObject> corrections = new ArrayList<JSONObject>();
		boolean[] taken = new boolean[text.length()];
		for (RuleMatch m : matches(r.param("lang"), text)) {
			int from = m.getFromPos();
			int to = m.getToPos();
			if (to <= from)
				continue;
			boolean spelling = m.getRule().isDictionaryBasedSpellingRule();
			if (spelling && personal.contains(text.substring(from, to).toLowerCase(Locale.ENGLISH)))
				continue;
			String category = m.getRule().getCategory().getId().toString();
			if (avoidCapitalization && category.equals("CASING"))
				continue;
			int type = spelling ? TYPE_SPELLING : category.equals("CONFUSED_WORDS") ? TYPE_MISUSED : TYPE_GRAMMAR;
			boolean space = m.getRule().getId().contains("WHITESPACE");
			JSONArray suggestions = new JSONArray();
			for (String s : m.getSuggestedReplacements())
				if (suggestions.length() < MAX_SUGGESTIONS)
					suggestions.put(new JSONObject().put("Text", s).put("LrnCatId", space ? LRN_CAT_ACCEPT_SPACE : 0));
			boolean single = suggestions.length() == 1;
			JSONArray mistakes = new JSONArray().put(new JSONObject().put("From", from).put("To", to - 1).put("CanAddToDict", spelling));
			corrections.add(new JSONObject().put("Confidence", single ? 100 : suggestions.length() == 0 ? 0 : 100 / suggestions.length())
					.put("From", from).put("To", to - 1).put("Type", type).put("ShouldReplace", single)
					.put("Mistakes", mistakes).put("Suggestions", suggestions));
			for (int i = from; i < to; i++)
				taken[i] = true;
		}
		if (Boolean.parseBoolean(r.param("generateSynonyms")))
			corrections.addAll(iLexicon.synonymCorrections(text, taken));
		Collections.sort(corrections, (a, b) -> Integer.compare(a.optInt("From"), b.optInt("From")));
		return new JSONObject().put("LightGingerTheUserTextResult", new JSONArray(corrections));
	}

	/** W1 AddToPersonalDictionary: {"AddToPersonalDictionaryResult": {"DictionaryStatus"}}. */
	JSONObject addToPersonalDictionary(StandInServer.Request r) throws JSONException {
		String word = r.param("word").trim();
		String user = r.param("userIdentifier");
		int status;
		if (word.isEmpty() || word.contains(" ") || user.isEmpty()) {
			status = ADDING_FAILED;
		} else if (personalWords(user).contains(word.toLowerCase(Locale.ENGLISH))) {
			status = EXISTS_IN_PERSONAL_DICTIONARY;
		} else if (isKnown(word, r.param("lang"))) {
			status = EXISTS_IN_DICTIONARY;
		} else {
			synchronized (iPersonal) {
				iPersonal.get(user).put(word.toLowerCase(Locale.ENGLISH), word);
			}
			status = ADDED_TO_PERSONAL_DICTIONARY;
		}
		return new JSONObject().put("AddToPersonalDictionaryResult", new JSONObject().put("DictionaryStatus", status));
	}

	private boolean isKnown(String aWord, String aLang) {
		for (RuleMatch m : matches(aLang, aWord))
			if (m.getRule().isDictionaryBasedSpellingRule())
				return false;
		return true;
	}

	private Set<String> personalWords(String aUser) {
		synchronized (iPersonal) {
			if (!iPersonal.containsKey(aUser))
				iPersonal.put(aUser, new LinkedHashMap<String, String>());
			return new LinkedHashSet<String>(iPersonal.get(aUser).keySet());
		}
	}

	/** The words of the user's personal dictionary as added, in the order added. */
	List<String> personalDictionary(String aUser) {
		synchronized (iPersonal) {
			return iPersonal.containsKey(aUser) ? new ArrayList<String>(iPersonal.get(aUser).values()) : new ArrayList<String>();
		}
	}

	/** "Noun", "Verb", "Adjective" or "Adverb" as LanguageTool tags the word at aIndex of the sentence; null if none. */
	String partOfSpeechAt(String aSentence, int aIndex, String aLang) throws IOException {
		JLanguageTool tool = "UK".equalsIgnoreCase(aLang) ? iUK : iUS;
		AnalyzedSentence sentence;
		synchronized (tool) {
			sentence = tool.getAnalyzedSentence(aSentence);
		}
		for (AnalyzedTokenReadings token : sentence.getTokensWithoutWhitespace()) {
			if (aIndex < token.getStartPos() || aIndex >= token.getEndPos())
				continue;
			for (AnalyzedToken reading : token.getReadings()) {
				String tag = reading.getPOSTag();
				if (tag == null)
					continue;
				if (tag.startsWith("NN"))
					return "Noun";
				if (tag.startsWith("VB"))
					return "Verb";
				if (tag.startsWith("JJ"))
					return "Adjective";
				if (tag.startsWith("RB"))
					return "Adverb";
			}
		}
		return null;
	}
}
