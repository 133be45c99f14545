package com.evvofen.android.translation;

import java.util.List;

/**
 * Receives the languages the translation service can translate.
 */
public interface GetLanguagesListener {

	void onGetLanguagesSuccess(List<Language> aLanguages);

	void onGetLanguagesError(Throwable aError);
}
