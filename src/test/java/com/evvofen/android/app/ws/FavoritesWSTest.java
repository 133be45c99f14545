/*
 * Calls FavoritesWS directly, without screens. Setup brings the app up to a created anonymous user
 * and builds the client on the same settings. Each test then chains asynchronous calls and reads
 * each result through a TestProcess.Answer. One test adds, searches, counts and removes a
 * favorite; the other reads synonyms and contextual definitions.
 */
package com.evvofen.android.app.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.object.Defs;
import com.evvofen.android.app.object.Syns;
import com.evvofen.android.app.ws.result.AddFavoriteResult;
import com.evvofen.android.app.ws.result.FavoriteCountResult;
import com.evvofen.android.app.ws.result.GetDefinitionsResult;
import com.evvofen.android.app.ws.result.GetFavoritesResult;
import com.evvofen.android.app.ws.result.GetSynonymsResult;
import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.settings.GingerSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

/** The lexicon and favorites calls as the app's screens make them, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesWSTest {

	/**
	 * Built in setup, only after the anonymous user exists.
	 */
	private FavoritesWS iWS;

	@Before
	public void startApp() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Context context = RuntimeEnvironment.getApplication();
		// The same settings object, with its API key, goes to both AppController and the client.
		GingerSettings settings = new GingerSettings();
		settings.setApiKey("AndroidStandalone");
		GingerAnalytics.init(context);
		BI.getInstance(context);
		AppController.init(context, settings);
		// Waits for AppController's start to make the anonymous user before any call is made.
		TestProcess.await("the anonymous user", () -> Pref.getPref().isUserCreated());
		iWS = new FavoritesWS(context, settings);
	}

	/** A text added to the favorites is counted and found by search; removed, it is gone. */
	@Test
	public void anAddedFavoriteIsFoundBySearchUntilRemoved() throws Exception {
		// An Answer is passed as the callback, and its get returns what the call delivered.
		TestProcess.Answer added = new TestProcess.Answer();
		iWS.addFavoriteAsync("Writing well takes practice.", "Editor", added);
		AddFavoriteResult favorite = added.get();
		assertTrue(favorite.success);

		TestProcess.Answer found = new TestProcess.Answer();
		iWS.searchFavoritesAsync("practice", 10, found);
		GetFavoritesResult search = found.get();
		assertEquals(1, search.favorites.length);
		// The favorite found has the id that the add returned.
		assertEquals(favorite.id, search.favorites[0].getId());
		assertEquals("Writing well takes practice.", search.favorites[0].getText());
		TestProcess.Answer count = new TestProcess.Answer();
		iWS.favoriteCountAsync(count);
		// One favorite in all: the one just added.
		assertEquals(1, ((FavoriteCountResult) count.get()).count);

		TestProcess.Answer removed = new TestProcess.Answer();
		iWS.removeFavoriteAsync(favorite.id, removed);
		// Its result is only waited for, so the search after it runs on the state after the
		// removal.
		removed.get();
		TestProcess.Answer again = new TestProcess.Answer();
		iWS.searchFavoritesAsync("practice", 10, again);
		assertEquals(0, ((GetFavoritesResult) again.get()).favorites.length);
	}

	/** Synonyms and definitions of a word, plain and in its sentence. */
	@Test
	public void synonymsAndDefinitionsOfAWord() throws Exception {
		TestProcess.Answer synonyms = new TestProcess.Answer();
		iWS.getSynonymsAsync("happy", synonyms);
		assertTrue(words((GetSynonymsResult) synonyms.get()).toString(), words(synonyms.get()).contains("glad"));

		TestProcess.Answer inContext = new TestProcess.Answer();
		// 14 is where bank starts in the sentence: "We sat on the " takes indices 0 to 13.
		iWS.getContextualDefinitionsAsync("bank", "We sat on the bank of the river.", 14, inContext);
		GetDefinitionsResult definitions = inContext.get();
		assertEquals("bank", definitions.origWord);
		List<String> defs = new ArrayList<String>();
		// Only the first word's first part of speech is read.
		for (Defs d : definitions.defsByWord[0].defsByPos[0].defs)
			defs.add(d.def);
		assertTrue(defs.toString(), defs.toString().contains("body of water"));
	}

	/**
	 * Flattens the synonyms of every part of speech into one list of words.
	 */
	private static List<String> words(GetSynonymsResult aResult) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < aResult.synsByPos.length; i++)
			for (Syns s : aResult.synsByPos[i].syns)
				words.add(s.word);
		return words;
	}
}
