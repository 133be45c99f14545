/*
 * Binds WPService the way the system would, then checks its completions and its personal
 * vocabulary. The set-up resolves the bind action through the package manager and creates the
 * service. It registers the service's binder for that intent, so WPConnector's bind reaches this
 * instance, and then waits for the English word list to load. Each test asks for suggestions
 * through the connector and waits for the asynchronous reply before it asserts.
 */
package com.evvofen.android.internal.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The keyboard's word prediction: WPConnector binds WPService by its action, as the system resolves
 * it from the manifest, and the service loads the engine and the English word list.
 */
@RunWith(RobolectricTestRunner.class)
public class WPServiceTest {

	private ServiceController<WPService> iService;
	private WPConnectorInterface iWP;

	@Before
	public void bind() throws Exception {
		TestProcess.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.evvofen.android.keyboard.wp_service.ACTION_BIND").setPackage(app.getPackageName());
		// This is null when no service in the manifest declares the action, and building the
		// component name below then fails on resolved.serviceInfo.
		ResolveInfo resolved = app.getPackageManager().resolveService(bind, 0);
		iService = Robolectric.buildService(WPService.class, bind).create();
		// Robolectric answers bindService calls that match this intent with this component and
		// with the binder taken directly from onBind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name), iService.get().onBind(bind));

		final String[] loaded = new String[1];
		WPConnector.init(app);
		iWP = WPConnector.getInstance();
		// Each report overwrites the last one, and only an "en" report ends the wait below.
		iWP.setOnLoadWPListener(aLang -> loaded[0] = aLang);
		TestProcess.await("the English word list to load", () -> "en".equals(loaded[0]));
	}

	@After
	public void unbind() {
		WPConnector.releaseInstance();
		iService.destroy();
	}

	@Test
	public void completesTheWordBeingTyped() throws Exception {
		// The text ends inside a word, so the mode is Completion and the last token is "hel".
		PredictResult result = predict("Well, hel", 13);
		assertEquals(PredictionMode.Completion, result.predictionMode());
		assertEquals("hel", result.lastToken());
		assertTrue(texts(result).toString(), texts(result).contains("hello"));
	}

	@Test
	public void predictsTheNextWordTheUserChoseAfterTheSameWord() throws Exception {
		// This is the baseline: without the user's choice, "elephant" does not follow "purple ".
		assertFalse(texts(predict("I saw a purple ", 3)).contains("elephant"));

		predict("I saw a purple ele", 3);
		iWP.userChoseSuggestion(new Suggestion("elephant", false, false, false, "Completion", false));

		// A new sentence with the same word before the caret. The trailing space asks for the next
		// word, not a completion.
		PredictResult result = predict("There is a purple ", 3);
		assertEquals(PredictionMode.Prediction, result.predictionMode());
		assertEquals("elephant", result.suggestions().get(0).text());
		assertTrue(result.suggestions().get(0).fromPersonalVocab());
	}

	private PredictResult predict(String aText, int aMaxCount) throws Exception {
		final PredictResult[] result = new PredictResult[1];
		// The reply comes through a callback, so it is kept in a one-element array, because a
		// lambda can only write through an effectively final variable.
		iWP.getSuggestions(aText, null, "en", PredictionContext.Default, aMaxCount, aResult -> result[0] = aResult);
		TestProcess.await("suggestions for \"" + aText + "\"", () -> result[0] != null);
		return result[0];
	}

	private static List<String> texts(PredictResult aResult) {
		List<String> texts = new ArrayList<String>();
		for (ISuggestion suggestion : aResult.suggestions()) {
			texts.add(suggestion.text());
		}
		return texts;
	}
}
