/*
 * Starts the app's singletons, then drives the text service through GingerWS and the dispatchers:
 * sentence checks, the personal dictionary, registration and sign-in, and rephrasing. Direct
 * GingerWS calls hand their result to a TestProcess.Answer and block in get. Dispatcher calls
 * report through listeners, so those tests store the result in a one-element array and poll it
 * with TestProcess.await. Every test begins from the anonymous user that startApp waits for.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.AddToPersonalDictionaryResult;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.SignInResult;
import com.evvofen.android.internal.lib.ws.response.UserDetailsResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.view.cp.GingerTheSentancesDispatcher;
import com.evvofen.android.internal.view.cp.GingerTheSentancesEvents;
import com.evvofen.android.internal.view.rephrase.RephraseDispatcher;
import com.evvofen.android.internal.view.rephrase.RephraseEvents;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

/** The text service's calls as the app makes them, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GingerWSTest {

	/**
	 * Shared by the tests and rebuilt for each one by startApp.
	 */
	private Context iContext;
	private GingerSettings iSettings;
	/**
	 * Built only after the anonymous user exists.
	 */
	private GingerWS iWS;

	/** As the app starts: Pref, BI, then AppController, which creates an anonymous user. */
	@Before
	public void startApp() throws Exception {
		// The service must be running before AppController.init, whose anonymous user is awaited
		// below.
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		iContext = RuntimeEnvironment.getApplication();
		iSettings = new GingerSettings();
		iSettings.setApiKey("AndroidStandalone");
		Pref.init(iContext);
		AdvertisingID.init(iContext);
		BI.getInstance(iContext);
		AppController.init(iContext, iSettings);
		// Polls until Pref records the user as created.
		TestProcess.await("the anonymous user", () -> Pref.getPref().isUserCreated());
		iWS = new GingerWS(iContext, iSettings);
	}

	@Test
	public void sentenceCheckOfTheAnonymousUserComesBackWithCorrections() throws Exception {
		// The anonymous user leaves the app in the Provisioned state.
		assertEquals(Pref.AppState.Provisioned, Pref.getPref().getAppState());
		// A one-element array lets the anonymous listener record the result, because captured
		// locals must be effectively final.
		final GingerTheTextResult[] done = new GingerTheTextResult[1];
		GingerTheSentancesDispatcher dispatcher = new GingerTheSentancesDispatcher(iContext, iSettings, null);
		int requests = dispatcher.performGingerTheText("I has a apple.", true, new GingerTheSentancesEvents() {
			@Override
			public void onGingerTheSentanceDone(GingerTheTextResult aResult, int aOffsetInText, int aOffsetInSentence,
					String aOrignText, Object aUserData, boolean aFromCache) {
				done[0] = aResult;
			}
			@Override
			public void onGingerTheSentanceCanceled(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrignText, Object aUserData) {
			}
			@Override
			public void onGingerTheSentanceFailure(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrignText, Object aUserData) {
				throw new AssertionError(aError);
			}
			@Override
			public void onSpellCheckingStarted() {
			}
			@Override
			public void onSpellCheckingError(Throwable aError) {
			}
			@Override
			public void onSpellCheckingEnded() {
			}
		}, null, 0, 14, false);

		assertEquals(1, requests);
		// The result arrives on the listener, so the test polls until it has been stored.
		TestProcess.await("the checked sentence", () -> done[0] != null);
		// Only the first suggestion for each mistake is checked: have for has, and an for a.
		assertEquals("have", suggestionsFor(done[0], "has")[0].text);
		assertEquals("an", suggestionsFor(done[0], "a")[0].text);
	}

	@Test
	public void wordAddedToThePersonalDictionaryIsNoLongerFlaggedForThatUser() throws Exception {
		String user = Pref.getPref().getGingerUserID();
		String text = "We met Zorblatt today.";
		// Before anything is added, the made-up word is flagged and marked as addable to the
		// dictionary.
		assertTrue(correctionOf(check(text, user), "Zorblatt").canAddToDict);

		TestProcess.Answer added = new TestProcess.Answer();
		iWS.addToPersonalDictionaryAsync("Zorblatt", user, added);
		// The result type is given as a type argument to get, so the response code can be read
		// without a cast.
		assertEquals(AddToPersonalDictionaryResult.AddedToPersonalDictionary, added.<AddToPersonalDictionaryResult>get().getResponseCode());

		// After the word is added, the same text checked for the same user has no correction for
		// it. Another user id still gets one, so the entry is per user.
		assertEquals(null, correctionOf(check(text, user), "Zorblatt"));
		assertNotNull(correctionOf(check(text, "another-user"), "Zorblatt"));
	}

	@Test
	public void registeredUserHasDetailsSignsOutToTheAnonymousOneAndAWrongPasswordIsRefused() throws Exception {
		// A random eight-character part keeps the email unused from run to run.
		String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		AppController.getInstance().registerUser(iSettings, email, "mobile", null);
		// registerUser completes asynchronously, so the test waits for Pref to report the user as
		// registered.
		TestProcess.await("the registration", () -> Pref.getPref().isUserRegistered());
		TestProcess.Answer details = new TestProcess.Answer();
		iWS.getUserDetailsAsync(details);
		// The details must belong to the user id now stored in Pref.
		assertEquals(Pref.getPref().getGingerUserID(), details.<UserDetailsResult>get().getUserID());
		// Signing out must switch back to the anonymous user id and the Provisioned state.
		AppController.getInstance().signoutUser();
		assertEquals(Pref.getPref().getAnonymousUserID(), Pref.getPref().getGingerUserID());
		assertEquals(Pref.AppState.Provisioned, Pref.getPref().getAppState());

		// Derived from the fresh email so it is also new on each run; it is passed in three of
		// signUpAsync's arguments.
		String other = "signup" + email;
		TestProcess.Answer signUp = new TestProcess.Answer();
		iWS.signUpAsync("Android", other, other, "secret1", other, "", null, null, signUp);
		assertTrue(signUp.<SignInResult>get().success());
		TestProcess.Answer wrong = new TestProcess.Answer();
		// A wrong password must fail with error type UnauthorizedAccessException. The right one
		// must sign in to the same user id that the sign-up returned.
		iWS.signInAsync(other, "secret2", null, null, wrong);
		assertFalse(wrong.<SignInResult>get().success());
		assertEquals("UnauthorizedAccessException", wrong.<SignInResult>get().getErrorType());
		TestProcess.Answer right = new TestProcess.Answer();
		iWS.signInAsync(other, "secret1", null, null, right);
		assertEquals(signUp.<SignInResult>get().getUserID(), right.<SignInResult>get().getUserID());

		TestProcess.Answer forgot = new TestProcess.Answer();
		// forgotPasswordAsync must answer TRUE for the signed-up email and FALSE for an email that
		// was never registered.
		iWS.forgotPasswordAsync(other, forgot);
		assertEquals(Boolean.TRUE, forgot.get());
		TestProcess.Answer unknown = new TestProcess.Answer();
		iWS.forgotPasswordAsync("nobody-" + other, unknown);
		assertEquals(Boolean.FALSE, unknown.get());
	}

	@Test
	public void rephraseOffersWholeSentenceAlternatives() throws Exception {
		final GingerTheTextResult[] done = new GingerTheTextResult[1];
		// The result reaches onRephraseDone, and any error is rethrown from onRephraseError as an
		// AssertionError.
		new RephraseDispatcher(iContext, iSettings, null).performRephrase("I bought a big house", 0, new RephraseEvents() {
			@Override
			public void onRephraseDone(GingerTheTextResult aResult, int aOffsetInEditor, String aOriginalText, Object aUserData, boolean aIsFromCache) {
				done[0] = aResult;
			}
			@Override
			public void onRephraseError(Throwable aThrowable) {
				throw new AssertionError(aThrowable);
			}
			@Override
			public void onRephraseStarted() {
			}
			@Override
			public void onRephraseEnded() {
			}
		}, null);

		TestProcess.await("the rephrase", () -> done[0] != null);
		// The first correction covers the whole sentence as its mistake text.
		Correction whole = done[0].corrections[0];
		assertEquals("I bought a big house", whole.mistakeText);
		assertTrue(whole.suggestions.length > 0);
		assertTrue(whole.suggestions[0].text.matches("I \\w+ a \\w+ \\w+"));
	}

	/**
	 * Runs a plain check for the given user id, with client name android_ plus the app version and
	 * country US, and blocks until the answer arrives.
	 */
	private GingerTheTextResult check(String aText, String aUser) throws Exception {
		TestProcess.Answer answer = new TestProcess.Answer();
		iWS.gingerTheTextAsync(aText, false, false, false, "android_" + Pref.getPref().getAppVersion(), aUser, null, "US", false, answer);
		return answer.get();
	}

	/**
	 * Returns the first correction whose mistake text equals the word exactly, or null if there is
	 * none. A null result is how the tests show a word is no longer flagged.
	 */
	private static Correction correctionOf(GingerTheTextResult aResult, String aMistake) {
		for (Correction c : aResult.corrections)
			if (c.mistakeText.equals(aMistake))
				return c;
		return null;
	}

	/**
	 * Like correctionOf, but fails the test when the word has no correction, so callers can index
	 * the suggestions directly.
	 */
	private static SuggestionInfo[] suggestionsFor(GingerTheTextResult aResult, String aMistake) {
		Correction c = correctionOf(aResult, aMistake);
		assertNotNull("no correction of " + aMistake, c);
		return c.suggestions;
	}
}
