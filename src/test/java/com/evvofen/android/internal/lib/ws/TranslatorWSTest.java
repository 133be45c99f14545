/*
 * Initialises TranslateService, detects the language of a French sentence, and translates a short
 * English phrase, with every answer arriving on a callback. The callbacks write into array slots:
 * answer[0] holds the translation, answer[1] the detected code or the provider name, and answer[2]
 * any error text. The test polls those slots with TestProcess.await.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.TranslateService;
import com.evvofen.android.translation.Language;
import com.evvofen.android.translation.TranslationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServiceStandIn;

/** The translation calls as the Translate screen makes them through TranslateService. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorWSTest {

	@Test
	public void languagesDetectionAndTranslation() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		// One-element arrays let the anonymous callbacks record results, because captured locals
		// must be effectively final.
		final Throwable[] failed = new Throwable[1];
		final boolean[] initialised = new boolean[1];
		TranslateService.init(new TranslateService.OnInit() {
			@Override
			public void onInitSuccess() {
				initialised[0] = true;
			}

			@Override
			public void onInitFailure(Throwable aError) {
				failed[0] = aError;
			}
		});
		// Waits for either init callback; the next line shows any failure as the message if init
		// did not succeed.
		TestProcess.await("the language list", () -> initialised[0] || failed[0] != null);
		assertTrue(String.valueOf(failed[0]), TranslateService.beenInit());
		List<String> codes = new ArrayList<String>();
		for (Language language : TranslateService.getLanguagesForTranslation())
			codes.add(language.languageCode);
		// The list of codes is printed on failure; it must include both fr and en.
		assertTrue(codes.toString(), codes.contains("fr") && codes.contains("en"));

		final String[] answer = new String[3];
		TranslationListener listener = new TranslationListener() {
			@Override
			public void onTranslationSuccess(String aTranslation, String aDetectedLangCode, String aProviderName) {
				answer[0] = aTranslation;
				answer[1] = aProviderName;
			}

			@Override
			public void onTranslationError(String aError) {
				answer[2] = "translation error " + aError;
			}

			@Override
			public void onDetectionSuccess(String aLangCode) {
				// Shares slot 1 with the provider name from a translation.
				answer[1] = aLangCode;
			}

			@Override
			public void onDetectionError(String aError) {
				answer[2] = "detection error " + aError;
			}

			@Override
			public void onUnrecognizedLanguage() {
				answer[2] = "unrecognized";
			}
		};
		TranslateService.getInstance().detectLanguage("Bonjour tout le monde, je suis très content de vous voir.", listener);
		TestProcess.await("the detection", () -> answer[1] != null || answer[2] != null);
		assertEquals(null, answer[2]);
		assertEquals("fr", answer[1]);

		// Cleared so the provider-name check below cannot pass on the fr left over from detection.
		answer[1] = null;
		TranslateService.getInstance().doTranslationFromToLanguage("en", "fr", listener, "Good morning");
		TestProcess.await("the translation", () -> answer[0] != null || answer[2] != null);
		assertEquals(null, answer[2]);
		assertNotNull(answer[1]);
	}
}
