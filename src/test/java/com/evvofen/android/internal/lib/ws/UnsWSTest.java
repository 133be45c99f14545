/*
 * Stores an email in Pref and calls UnsWS.correctionsBlockedAsync. It then finds the request by
 * that email with TestProcess.awaitReceived and checks it is a POST to a path built from the email
 * and mobile-corrections-blocked. The call takes no argument, so the email must be set in Pref
 * beforehand.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertEquals;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnsWSTest {

	/** As PurchasesManager tells the notification service that the user's corrections were blocked. */
	@Test
	public void blockedCorrectionsNotificationReachesTheServiceUnderTheUsersEmail() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Pref.init(RuntimeEnvironment.getApplication());
		// A random part makes the email, and so the request matched on it, unique to this run.
		String email = "uns" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		Pref.getPref().setUserEmail(email);

		new UnsWS().correctionsBlockedAsync();

		JSONObject request = TestProcess.awaitReceived("uns", email);
		assertEquals("/" + email + "/mobile-corrections-blocked", request.getString("path"));
		assertEquals("POST", request.getString("method"));
	}
}
