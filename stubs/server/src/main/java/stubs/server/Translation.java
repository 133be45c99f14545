/*
 * Stands in for the translation service (W9: GetSupportedLanguageList, DetectLanguage, TranslateText).
 * Languages are told apart by the n-gram language detector that LanguageTool's language identifier is
 * built on (its own identifier needs every LanguageTool language module present). No served package
 * translates, so the translation is a plain stand-in: the text comes back as it was sent, with the
 * languages it was asked for, and translationEngine "stand-in".
 */
package stubs.server;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Translation {

	private static final String UNDEFINED = "Undefined";

	private final LanguageDetector iDetector;
	/** language code -> English name */
	private final Map<String, String> iLanguages = new TreeMap<String, String>();

	Translation() {
		try {
			List<LanguageProfile> profiles = new LanguageProfileReader().readAllBuiltIn();
			iDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(profiles).build();
			for (LanguageProfile p : profiles) {
				String code = p.getLocale().toString();
				iLanguages.put(code, Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH));
			}
		} catch (IOException e) {
			throw new IllegalStateException("the language profiles do not load", e);
		}
	}

	private synchronized String detect(String aText) {
		Optional<LdLocale> language = iDetector.detect(aText);
		return language.isPresent() ? language.get().toString() : UNDEFINED;
	}

	StandInServer.Reply handle(String aCall, StandInServer.Request r) throws JSONException {
		if (aCall.equals("GetSupportedLanguageList")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> e : iLanguages.entrySet())
				list.put(new JSONObject().put("languageCode", e.getKey()).put("languageName", e.getValue()));
			return StandInServer.Reply.json(list);
		}
		if (aCall.equals("DetectLanguage"))
			return StandInServer.Reply.json(new JSONObject().put("detectedLanguageCode", detect(r.param("text"))));
		if (aCall.equals("TranslateText"))
			return StandInServer.Reply.json(translate(r.param("textToTranslate"), r.param("fromLanguage"), r.param("toLanguage")));
		return StandInServer.Reply.error(404, "no such translation call: " + aCall);
	}

	/** An empty language is detected (from) or English (to). */
	private JSONObject translate(String aText, String aFrom, String aTo) throws JSONException {
		if (aText.trim().isEmpty())
			return StandInServer.serverException("ArgumentException", "no text to translate");
		for (String code : new String[] {aFrom, aTo})
			if (!code.isEmpty() && !iLanguages.containsKey(code))
				return StandInServer.serverException("LanguageNotSupportedException", "language " + code + " is not supported");
		String from = aFrom.isEmpty() ? detect(aText) : aFrom;
		String to = aTo.isEmpty() ? "en" : aTo;
		return new JSONObject().put("translatedText", aText).put("fromLanguage", from).put("toLanguage", to)
				.put("translationEngine", "stand-in");
	}
}
