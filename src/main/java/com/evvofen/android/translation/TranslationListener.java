package com.evvofen.android.translation;

/**
 * Receives the results of a translation or a language detection.
 */
public interface TranslationListener {

	void onTranslationSuccess(String aTranslation, String aDetectedLangCode, String aProviderName);

	void onTranslationError(String aError);

	void onDetectionSuccess(String aLangCode);

	void onDetectionError(String aError);

	void onUnrecognizedLanguage();
}
