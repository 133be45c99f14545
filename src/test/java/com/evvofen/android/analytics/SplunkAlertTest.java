/*
 * Checks that an install alert sent through SplunkAlert reaches the splunk service with this
 * device's id and then leaves its local queue, after resetting the process singletons and
 * initializing Pref before SplunkAlert.
 */
package com.evvofen.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplunkAlertTest {

	/** An alert is queued in splunk_events.db, posted with its authorization and removed once taken. */
	@Test
	public void alertSentImmediatelyIsTakenAndLeavesTheQueue() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		Pref.init(context);
		SplunkAlert.init(context);
		// A random run id goes into the alert's extras, so awaitReceived can pick this test's
		// request out of every request the service kept from earlier tests.
		String run = UUID.randomUUID().toString();
		assertEquals(0, TestProcess.queuedEvents("splunk_events.db"));

		SplunkAlert.getInstance().sendAlertImmediately(SplunkAlert.APP_INSTALL, Collections.singletonMap("run", run));

		JSONObject alert = new JSONObject(TestProcess.awaitReceived("splunk", run).getString("body"));
		assertTrue(alert.getString("eventType").equals("appInstall") && alert.getString("deviceId").equals(Pref.getPref().getUUID()));
		// The queue is polled through await, which idles the main looper between checks, rather
		// than asserted once.
		TestProcess.await("the queue emptied", () -> TestProcess.queuedEvents("splunk_events.db") == 0);
	}
}
