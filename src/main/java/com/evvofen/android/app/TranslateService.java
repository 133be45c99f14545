package com.evvofen.android.app;

import com.evvofen.android.translation.GetLanguagesListener;
import com.evvofen.android.translation.Language;
import com.evvofen.android.translation.TranslationListener;
import com.evvofen.android.translation.Translator;

import java.util.List;

/**
 * The app's translator: init loads the languages the service translates once, then texts are
 * translated and their languages detected through it.
 */
public class TranslateService {

	public interface OnInit {
		void onInitSuccess();

		void onInitFailure(Throwable aError);
	}

	private static final TranslateService sInstance = new TranslateService();

	public static TranslateService getInstance() {
		return sInstance;
	}

	public static boolean beenInit() {
		return Translator.getLanguagesForTranslation() != null;
	}

	public static List<Language> getLanguagesForTranslation() {
		return Translator.getLanguagesForTranslation();
	}

	public static void init(final OnInit aOnInit) {
		Translator.requestLanguageCodesForTranslation(new GetLanguagesListener() {
			@Override
			public void onGetLanguagesSuccess(List<Language> aLanguages) {
				Translator.setLanguagesForTranslation(aLanguages);
				aOnInit.onInitSuccess();
			}

			@Override
			public void onGetLanguagesError(Throwable aError) {
				aOnInit.onInitFailure(aError);
			}
		});
	}

	public void detectLanguage(String aText, TranslationListener aListener) {
		Translator.detectLanguage(aText, aListener);
	}

	public void doTranslationFromToLanguage(String aFromLanguageCode, String aToLanguageCode, TranslationListener aListener, String aText) {
		Translator.doTranslationFromToLanguage(aFromLanguageCode, aToLanguageCode, aListener, aText);
	}
}
