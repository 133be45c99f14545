/*
 * Starts Pref, AdvertisingID, BI and AppController in turn and waits for the anonymous user. It
 * then follows how shouldGoPremium reacts to the licence file in the files directory. The file
 * holds an end time as bytes, read with byteArrayToLong. The test overwrites it using
 * longToByteArray to move that end time into the past.
 */
package com.evvofen.android.internal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.view.cp.GingerTheSentancesDispatcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

	/**
	 * One day in milliseconds, also used as the tolerance when comparing the licence end.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** ginger_sdk_use_license is on: the first check starts a 14-day licence; once it is over, checking stays blocked. */
	@Test
	public void checkingIsBlockedWhenTheTrialLicenceIsOver() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		GingerSettings settings = new GingerSettings();
		settings.setApiKey("AndroidStandalone");
		Pref.init(context);
		AdvertisingID.init(context);
		BI.getInstance(context);
		AppController.init(context, settings);
		// Every check below assumes the anonymous user already exists.
		TestProcess.await("the anonymous user", () -> Pref.getPref().isUserCreated());
		AppController app = AppController.getInstance();

		assertFalse(app.shouldGoPremium());
		File licence = new File(context.getFilesDir(), "ginger/license.dat");
		long end = AppController.byteArrayToLong(Files.readAllBytes(licence.toPath()), false);
		// The stored end must lie within one day of now plus 14 days, which allows for the time
		// taken between the write and this check.
		assertTrue(Math.abs(System.currentTimeMillis() + 14 * DAY - end) < DAY);
		assertFalse(app.shouldGoPremium());

		// fourteen days later
		Files.write(licence.toPath(), AppController.longToByteArray(System.currentTimeMillis() - 1));
		// An end one millisecond in the past must block and delete the file. Checking again with
		// no file must still block, so a missing file does not start a new trial.
		assertTrue(app.shouldGoPremium());
		assertFalse(licence.exists());
		assertTrue(app.shouldGoPremium());
		// Once blocked, a sentence check starts no request: performGingerTheText returns 0, while
		// GingerWSTest expects 1 for the same text.
		assertEquals(0, new GingerTheSentancesDispatcher(context, settings, null).performGingerTheText("I has a apple.", true, null, null, 0, 14, false));
	}
}
