/*
 * Starts SodaEvents after Pref and AdvertisingID and waits for Pref to record that the user
 * profile was sent. It then sends a play-game event and checks what the service received, both the
 * event and the profile.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.soda.SodaEvents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SodaEventsWSTest {

	/** SodaEvents sends the user's profile once on start, then each event it is given. */
	@Test
	public void profileOnStartAndThenAGameEventArePosted() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		Pref.init(context);
		AdvertisingID.init(context);
		SodaEvents.init(context);
		TestProcess.await("the profile sent", () -> Pref.getPref().isSodaUserProfileWasSent());
		// nanoTime makes the game name unique, so the request matched below belongs to this run.
		String game = "Pong" + System.nanoTime();

		SodaEvents.sendPlayGameEvent(game);

		// The request is matched on games. followed by the lower-cased name, while
		// targetEntityName in the body keeps the original case.
		JSONObject request = TestProcess.awaitReceived("soda", "games." + game.toLowerCase());
		assertTrue(request.getString("path").endsWith(SodaEventsWS.SendEventMethod));
		JSONObject event = new JSONObject(request.getString("body"));
		assertTrue(event.getInt("activity") == 19 && event.getString("targetEntityName").equals(game));
		// The profile request must also be among the requests the service received.
		TestProcess.awaitReceived("soda", SodaEventsWS.SendUserProfileMethod);
	}
}
