/*
 * Static entry point for translation and language detection. Every method builds a fresh
 * TranslatorWS and hands it the listener and the text, so results come back through the listener
 * rather than a return value. Any source or target code the caller leaves out is sent as
 * Language.AUTO_DETECT. The language list sits in one static field that stays null until
 * setLanguagesForTranslation stores a list; requestLanguageCodesForTranslation does not write to
 * it here.
 */
package com.evvofen.android.translation;

import com.evvofen.android.internal.lib.ws.TranslatorWS;

import java.util.List;

public class Translator {
	private static List<Language> sLanguageForTranslation = null;
	
	public static List<Language> getLanguagesForTranslation() {
		return sLanguageForTranslation;
	}
	
	public static void setLanguagesForTranslation(List<Language> aLanguages) {
		sLanguageForTranslation = aLanguages;
	}

	public static void doTranslation(TranslationListener aListener, String sentenceToTranslate) {
		new TranslatorWS().translateText(Language.AUTO_DETECT,Language.AUTO_DETECT,aListener,sentenceToTranslate);
	}

	public static void doTranslationFromLanguage(String languageCode,TranslationListener aListener, String sentenceToTranslate) {
		new TranslatorWS().translateText(languageCode, Language.AUTO_DETECT, aListener,sentenceToTranslate);	
		}
	
	public static void doTranslationFromToLanguage(String languageCodeFrom, String languageCodeTo,TranslationListener aListener, String sentenceToTranslate) {
		new TranslatorWS().translateText(languageCodeFrom, languageCodeTo, aListener,sentenceToTranslate);	
		}
	
	public static void requestLanguageCodesForTranslation(GetLanguagesListener aListener){
		new TranslatorWS().requestLanguageCodesForTranslation(aListener);
	}
	
	public static void detectLanguage(String textToDetect, TranslationListener aListener){
		// TranslatorWS.detectLanguage takes the listener first and the text second, the reverse of
		// this method's parameters.
		new TranslatorWS().detectLanguage(aListener, textToDetect);
	}

	
}
