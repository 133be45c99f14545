/*
 * Calls AdsManagerWS.getAdDisplayInfoForAppPartAsync for one app part and checks both the answer
 * and the request. The answer arrives through TestProcess.Answer and must be an empty provider
 * list. The request, read back with TestProcess.awaitReceived, must carry the app part, machineId
 * and clientVersion in its query.
 */
package com.evvofen.android.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvofen.android.TestProcess;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerWSTest {

	/** The ad display info of an app part is asked for with the device's ids and comes back with no provider. */
	@Test
	public void adDisplayInfoOfAnAppPart() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		TestProcess.Answer answer = new TestProcess.Answer();
		new AdsManagerWS(RuntimeEnvironment.getApplication()).getAdDisplayInfoForAppPartAsync("GAMES", answer);

		List<AdProvider> providers = answer.get();
		assertTrue(providers.isEmpty());
		JSONObject query = TestProcess.awaitReceived("ads", "/AdDisplayInfo").getJSONObject("query");
		assertEquals("GAMES", query.getString("appPart"));
		// The whole query is used as the failure message, so a missing id shows what was actually
		// sent.
		assertTrue(query.toString(), query.has("machineId") && query.has("clientVersion"));
	}
}
