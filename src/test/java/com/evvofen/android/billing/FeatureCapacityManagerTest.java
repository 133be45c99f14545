/*
 * Checks the correction bar's free-use limit through PurchasesManager.billCorrectionBar, where a
 * true return means the bar is blocked. One test counts uses and then repeats the last check after
 * TestProcess.reset and a fresh Pref.init. The other backdates the install time stored in the
 * feature-capacity-manager preferences.
 */
package com.evvofen.android.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The correction bar's free use, as the candidate view bills it through PurchasesManager. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCapacityManagerTest {

	private Application iApp;

	@Before
	public void start() throws Exception {
		TestProcess.reset();
		iApp = RuntimeEnvironment.getApplication();
		Pref.init(iApp);
	}

	@Test
	public void correctionBarIsBlockedAfterFifteenUsesAlsoInALaterProcess() throws Exception {
		PurchasesManager purchases = new PurchasesManager(iApp);
		// Calls with a second argument of 0 through 14 must all return false, so fifteen uses pass
		// unblocked.
		for (int i = 0; i < 15; i++)
			assertFalse("use " + i, purchases.billCorrectionBar(1, i, "Keyboard", null, 0));
		// The call with 15 is the first expected to block.
		assertTrue(purchases.billCorrectionBar(1, 15, "Keyboard", null, 0));

		TestProcess.reset();
		Pref.init(iApp);
		// A new PurchasesManager built after the reset must still block, so the limit cannot live
		// only in the first instance's memory.
		assertTrue(new PurchasesManager(iApp).billCorrectionBar(1, 15, "Keyboard", null, 0));
	}

	@Test
	public void correctionBarIsBlockedSevenDaysAfterInstallation() throws Exception {
		// Eight days is chosen to land past the seven-day window.
		long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L;
		// commit writes synchronously, so the backdated value is stored before PurchasesManager
		// reads it.
		iApp.getSharedPreferences("feature-capacity-manager", Context.MODE_PRIVATE).edit().putLong("install-time", eightDaysAgo).commit();

		// The use count here is 0, so the block can come only from the install time.
		assertTrue(new PurchasesManager(iApp).billCorrectionBar(1, 0, "Keyboard", null, 0));
	}
}
