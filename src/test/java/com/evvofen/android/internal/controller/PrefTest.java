/*
 * Sets and saves Pref values, then calls TestProcess.reset and Pref.init again and expects every
 * value to come back. The UUID read before saving must match the one read after. Setting a token
 * and the Registered state must make the user count as signed in, ever logged in and registered.
 */
package com.evvofen.android.internal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

	@Test
	public void savedPreferencesAreThereInTheNextProcess() throws Exception {
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		Pref.init(context);
		Pref pref = Pref.getPref();
		assertTrue(pref.isFirstRun());
		String uuid = pref.getUUID();
		pref.setFirstRun(false);
		pref.setUserEmail("saved@example.com");
		pref.setUserToken("token-1");
		pref.setAppState(Pref.AppState.Registered);
		pref.setAPID("apid-1");
		// The reads after the reset depend on this write happening before it.
		pref.savePreferences(context);

		TestProcess.reset();
		Pref.init(context);
		pref = Pref.getPref();
		assertFalse(pref.isFirstRun());
		assertEquals("saved@example.com", pref.getUserEmail());
		assertTrue(pref.isUserSignedIn() && pref.getUserEverLoggedIn());
		assertTrue(pref.isUserRegistered());
		assertEquals("apid-1", pref.getAPID());
		assertEquals(uuid, pref.getUUID());
	}
}
