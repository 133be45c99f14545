/*
 * Holds client settings (an API key, a language that defaults to US, and an input view) and maps
 * locale strings onto the two supported languages. `getLanguageFromLocale` first accepts the exact
 * codes "US" and "UK". It then lower-cases other input, sends English variants found in a lazily
 * built static table to UK and any other English locale to US. Null or non-English input returns
 * null.
 */
package com.evvofen.android.internal.settings;

import android.view.View;

import java.util.HashMap;

public class GingerSettings {
	
	private static HashMap<String, String> sUkLocales;
	
	public enum Language {
		US,
		UK
	}
	
	private String apiKey;
	private Language language = Language.US;
	private View inputView;
	
	public void setApiKey(String aApiKey) {
		apiKey = aApiKey;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setLanguage(Language aLanguage) {
		language = aLanguage;
	}

	public static Language getLanguageFromLocale(String aStringCode) {
		if (null != aStringCode ) {
			if (aStringCode.equals("US")) {
				return Language.US;
			} else if (aStringCode.equals("UK")) {
				return Language.UK;
			} else {
				// Traced examples: "en_AU" becomes "en_au", which is a table key, so UK; "en_US"
				// fails the table and matches the "en_" prefix, so US; "fr_FR" returns null.
				String s = aStringCode.toLowerCase();

				if (useForUK(s)) {
					return Language.UK;
				}

				if (s.startsWith("en_")) {
					return Language.US;
				} else if (s.equals("en")) {
					return Language.US;
				}
			}
		}

		return null;
	}

	public Language getLanguage() {
		return language;
	}

    public String getLanguageStringCode() {
        // Any language other than UK, including null, is reported as "US".
        return language == Language.UK ? "UK" : "US";
	}

	public void setInputView(View aInputView) {
		inputView = aInputView;
	}
	
	public View getInputView() {
		return inputView;
	}

	private static boolean useForUK(String aLocale) {
		boolean res = false;
		if (sUkLocales == null) {
			// Keys are "en_" plus each entry and values are the bare entry, so both "en_gb" and
			// "gb" match; for "en_ca" the key is "en_en_ca" and the value "en_ca" is what matches.
			String[] locales = new String[] {"gb", "au", "en_ca", "en_in", "ie", "mt", "nz", "sg", "za"};
			sUkLocales = new HashMap<String, String>(locales.length);
			for(String s : locales) {
				String key = "en_" + s;
				sUkLocales.put(key, s);
			}
		}

		String s = aLocale.toLowerCase();
		if (sUkLocales.containsKey(s) || sUkLocales.containsValue(s)) {
			res = true;
		}

		return res;
	}
}
