/*
 * Stands in for the dictionary service (W7: GetSynonyms, GetContextualSynonyms, GetDefinitions,
 * GetContextualDefinitions), the rephrase service (W5) and the synonym corrections of GingerTheUserText
 * (W1 with generateSynonyms): all read from WordNet 3.1 through extJWNL.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Pointer;
import net.sf.extjwnl.data.PointerType;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Lexicon {

	private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)?");
	private static final int MAX_ALTERNATIVES = 5;

	private final Dictionary iDictionary;

	Lexicon() {
		try {
			iDictionary = Dictionary.getDefaultResourceInstance();
		} catch (JWNLException e) {
			throw new IllegalStateException("WordNet does not load", e);
		}
	}

	static String posName(POS aPos) {
		switch (aPos) {
			case NOUN: return "Noun";
			case VERB: return "Verb";
			case ADJECTIVE: return "Adjective";
			default: return "Adverb";
		}
	}

	private List<IndexWord> lookUp(String aWord) throws JWNLException {
		List<IndexWord> words = new ArrayList<IndexWord>();
		if (aWord.trim().isEmpty())
			return words;
		for (IndexWord w : iDictionary.lookupAllIndexWords(aWord.trim()).getIndexWordArray())
			words.add(w);
		return words;
	}

	/** {"OrigWord", "SynsByPos": [{"Pos", "Syns": [{"Word", "Contextual"}]}]}, the part of speech in context first. */
	synchronized JSONObject synonyms(String aWord, String aPosInContext) throws JWNLException, JSONException {
		List<JSONObject> groups = new ArrayList<JSONObject>();
		for (IndexWord w : lookUp(aWord)) {
			String pos = posName(w.getPOS());
			boolean contextual = pos.equals(aPosInContext);
			JSONArray syns = new JSONArray();
			for (String s : synonymsOf(w, Integer.MAX_VALUE))
				syns.put(new JSONObject().put("Word", s).put("Contextual", contextual));
			if (syns.length() == 0)
				continue;
			JSONObject group = new JSONObject().put("Pos", pos).put("Syns", syns);
			if (contextual)
				groups.add(0, group);
			else
				groups.add(group);
		}
		return new JSONObject().put("OrigWord", aWord).put("SynsByPos", new JSONArray(groups));
	}

	/**
	 * {"OrigWord", "PosInContext", "DefsByWord": [{"DefinedWord", "DefsByPos": [{"Pos", "Defs": [{"Def", "HighFreq"}]}],
	 * "SeeAlso": [{"Word"}]}]}, one entry for each base form the word has.
	 */
	synchronized JSONObject definitions(String aWord, String aPosInContext, boolean aContextual) throws JWNLException, JSONException {
		Map<String, JSONArray> byLemma = new LinkedHashMap<String, JSONArray>();
		Map<String, Set<String>> seeAlso = new LinkedHashMap<String, Set<String>>();
		for (IndexWord w : lookUp(aWord)) {
			JSONArray defs = new JSONArray();
			int sense = 0;
			for (Synset s : w.getSenses()) {
				boolean frequent = sense++ == 0;
				for (Word member : s.getWords())
					if (member.getLemma().equalsIgnoreCase(w.getLemma()) && member.getUseCount() > 0)
						frequent = true;
				defs.put(new JSONObject().put("Def", definitionOf(s)).put("HighFreq", frequent));
			}
			JSONObject byPos = new JSONObject().put("Pos", posName(w.getPOS())).put("Defs", defs);
			String lemma = w.getLemma();
			if (!byLemma.containsKey(lemma)) {
				byLemma.put(lemma, new JSONArray());
				seeAlso.put(lemma, new LinkedHashSet<String>());
			}
			if (w.getPOS() != null && posName(w.getPOS()).equals(aPosInContext)) {
				// the part of speech in context first
				JSONArray reordered = new JSONArray().put(byPos);
				JSONArray old = byLemma.get(lemma);
				for (int i = 0; i < old.length(); i++)
					reordered.put(old.get(i));
				byLemma.put(lemma, reordered);
			} else {
				byLemma.get(lemma).put(byPos);
			}
			seeAlso.get(lemma).addAll(relatedForms(w));
		}
		JSONArray defsByWord = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byLemma.entrySet()) {
			JSONArray also = new JSONArray();
			for (String s : seeAlso.get(e.getKey()))
				if (also.length() < MAX_ALTERNATIVES)
					also.put(new JSONObject().put("Word", s));
			defsByWord.put(new JSONObject().put("DefinedWord", e.getKey()).put("DefsByPos", e.getValue()).put("SeeAlso", also));
		}
		return new JSONObject().put("OrigWord", aWord).put("PosInContext", aContextual && aPosInContext != null ? aPosInContext : "")
				.put("DefsByWord", defsByWord);
	}

	/** The gloss without its quoted examples. */
	private static String definitionOf(Synset aSynset) {
		String gloss = aSynset.getGloss();
		int examples = gloss.indexOf("; \"");
		if (examples < 0)
			examples = gloss.startsWith("\"") ? 0 : -1;
		return (examples >= 0 ? gloss.substring(0, examples) : gloss).trim();
	}

	private static Set<String> relatedForms(IndexWord aWord) {
		Set<String> forms = new LinkedHashSet<String>();
		for (Synset s : aWord.getSenses())
			for (Pointer p : s.getPointers())
				if (p.getType() == PointerType.DERIVATION || p.getType() == PointerType.SEE_ALSO) {
					try {
						for (Word w : p.getTargetSynset().getWords())
							if (!w.getLemma().equalsIgnoreCase(aWord.getLemma()))
								forms.add(w.getLemma());
					} catch (JWNLException e) {
						// a pointer that does not resolve adds nothing
					}
				}
		return forms;
	}

	/** The other words of the word's senses, most frequent sense first. */
	private static List<String> synonymsOf(IndexWord aWord, int aSenses) {
		Set<String> syns = new LinkedHashSet<String>();
		int sense = 0;
		for (Synset s : aWord.getSenses()) {
			if (sense++ >= aSenses)
				break;
			for (Word w : s.getWords())
				if (!w.getLemma().equalsIgnoreCase(aWord.getLemma()))
					syns.add(w.getLemma());
		}
		return new ArrayList<String>(syns);
	}

	/** Synonyms of the first sense of a word given in its base form ("going" and "is" give none). */
	private List<String> plainSynonyms(String aWord) throws JWNLException {
		if (aWord.length() < 3)
			return new ArrayList<String>();
		for (IndexWord w : lookUp(aWord))
			if (w.getLemma().equalsIgnoreCase(aWord)) {
				List<String> syns = synonymsOf(w, 1);
				if (!syns.isEmpty())
					return syns.subList(0, Math.min(MAX_ALTERNATIVES, syns.size()));
			}
		return new ArrayList<String>();
	}

	private static String likeCase(String aWord, String aModel) {
		if (!aModel.isEmpty() && Character.isUpperCase(aModel.charAt(0)))
			return aWord.substring(0, 1).toUpperCase(Locale.ENGLISH) + aWord.substring(1);
		return aWord;
	}

	/** W5: {"Sentences": [{"Sentence"}]}, each with one word of the sentence given as a WordNet synonym. */
	synchronized JSONObject rephrase(String aSentence) throws JWNLException, JSONException {
		JSONArray sentences = new JSONArray();
		Matcher m = WORD.matcher(aSentence);
		while (m.find() && sentences.length() < MAX_ALTERNATIVES) {
			List<String> syns = plainSynonyms(m.group());
			if (syns.isEmpty())
				continue;
			String alternative = aSentence.substring(0, m.start()) + likeCase(syns.get(0), m.group()) + aSentence.substring(m.end());
			sentences.put(new JSONObject().put("Sentence", alternative));
		}
		return new JSONObject().put("Sentences", sentences);
	}

	/** W1 with generateSynonyms: a correction of type 4 for each word outside aTaken that has synonyms. */
	synchronized List<JSONObject> synonymCorrections(String aText, boolean[] aTaken) throws JWNLException, JSONException {
		List<JSONObject> corrections = new ArrayList<JSONObject>();
		Matcher m = WORD.matcher(aText);
		while (m.find()) {
			boolean taken = false;
			for (int i = m.start(); i < m.end(); i++)
				taken |= aTaken[i];
			List<String> syns = taken ? new ArrayList<String>() : plainSynonyms(m.group());
			if (syns.isEmpty())
				continue;
			JSONArray suggestions = new JSONArray();
			for (String s : syns)
				suggestions.put(new JSONObject().put("Text", likeCase(s, m.group())).put("LrnCatId", 0));
			corrections.add(new JSONObject().put("Confidence", 0).put("From", m.start()).put("To", m.end() - 1).put("Type", 4)
					.put("ShouldReplace", false).put("Mistakes", new JSONArray()).put("Suggestions", suggestions));
		}
		return corrections;
	}
}
