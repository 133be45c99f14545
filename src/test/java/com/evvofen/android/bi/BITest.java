/*
 * Checks the BI event queue: a plain sendEvent is stored in bi_events.db, and sendEventImmediately
 * then sends that stored event together with itself in one batch, after which the queue is empty.
 */
package com.evvofen.android.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.Pref;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BITest {

	/** A queued event waits in bi_events.db; an immediate one sends the queue as one batch, which then leaves it. */
	@Test
	public void immediateEventSendsTheQueuedOnesInOneBatch() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		// Pref and AdvertisingID are initialised before BI.getInstance is called.
		Pref.init(context);
		AdvertisingID.init(context);
		BI bi = BI.getInstance(context);
		Map<String, String> payload = new HashMap<String, String>();
		// A random run id goes into both payloads, so awaitReceived can pick this batch out of
		// what the service received.
		payload.put("run", UUID.randomUUID().toString());
		assertEquals(0, TestProcess.queuedEvents("bi_events.db"));

		// Each call gets its own copy of the payload map.
		bi.sendEvent("AppCloseEvent", "1.0", new HashMap<String, String>(payload));
		TestProcess.await("the queued event", () -> TestProcess.queuedEvents("bi_events.db") == 1);
		bi.sendEventImmediately("AppLaunchEvent", "1.0", new HashMap<String, String>(payload));

		// The batch's body must name both events.
		String batch = TestProcess.awaitReceived("bi", payload.get("run")).getString("body");
		assertTrue(batch, batch.contains("AppCloseEvent") && batch.contains("AppLaunchEvent"));
		TestProcess.await("the queue emptied", () -> TestProcess.queuedEvents("bi_events.db") == 0);
	}
}
