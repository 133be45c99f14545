/*
 * Writes 120 events to an EventDataSource and checks that only the newest 100 remain, in insertion
 * order. Dropping 120 − 100 = 20 events makes event 20 the first one kept and event 119 the last.
 */
package com.evvofen.android.eventdispatcher.db;

import static org.junit.Assert.assertEquals;

import com.evvofen.android.eventdispatcher.EventErrorReporter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDataSourceTest {

	/** An event dispatcher's queue keeps the newest 100 events; older ones are dropped as new ones come. */
	@Test
	public void queueDropsTheOldestEventsAboveItsLimit() {
		EventDataSource events = new EventDataSource(RuntimeEnvironment.getApplication(), "splunk_events.db");
		EventErrorReporter overflow = new EventErrorReporter("BIeventOverflow");
		// The reporter is created with reporting off and is passed to every createEvent call.
		overflow.setEnableErrorReporting(false);
		events.open();
		for (int i = 0; i < 120; i++)
			events.createEvent("event " + i, overflow);

		List<GenericDBEvent> kept = events.getAllEvents();
		assertEquals(100, kept.size());
		assertEquals("event 20", kept.get(0).getData());
		assertEquals("event 119", kept.get(99).getData());
		events.close();
	}
}
