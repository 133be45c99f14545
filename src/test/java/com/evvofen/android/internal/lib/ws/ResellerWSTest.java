/*
 * Calls ResellerWS.resell synchronously with the premium one-time package, once with a fresh email
 * and once with a malformed one. The first call must succeed and reach a path ending in
 * Operations, the package id and Perform; the request is found by its email with
 * TestProcess.awaitReceived. The second call must fail with exactly one reason naming the invalid
 * value.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.lib.ws.response.ResellResults;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ResellerWSTest {

	/** As AppController asks the reseller service for premium on registration. */
	@Test
	public void premiumIsResoldToAnEmailAndRefusedForAMalformedOne() throws Throwable {
		ServiceStandIn.ensureRunning();
		// A random part keeps the email unused between runs, so awaitReceived matches only this
		// run's request.
		String email = "resell" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

		ResellResults sold = new ResellerWS().resell(email, ResellerWS.PACKAGE_ID_PREMIUM_ONE_TIME);
		assertTrue(sold.success);
		JSONObject request = TestProcess.awaitReceived("reseller", email);
		assertTrue(request.getString("path").endsWith("/Operations/" + ResellerWS.PACKAGE_ID_PREMIUM_ONE_TIME + "/Perform"));

		ResellResults refused = new ResellerWS().resell("not-an-email", ResellerWS.PACKAGE_ID_PREMIUM_ONE_TIME);
		assertFalse(refused.success);
		assertArrayEquals(new String[] {"InvalidEmail: not-an-email"}, refused.failReasons);
	}
}
