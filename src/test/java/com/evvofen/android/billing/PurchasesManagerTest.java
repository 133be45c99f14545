/*
 * Runs a one-time ads-free purchase through PurchasesManager and BillingActivity, then checks
 * ownership with checkIfPurchased. PaidBilling.set decides whether the billing service takes the
 * payment. The first purchase runs with it off and must leave nothing owned. The second runs with
 * it on and must own only the ads-free prefix. The @After method switches payment off again, so
 * the next test starts unpaid.
 */
package com.evvofen.android.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PaidBilling;
import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchasesManagerTest {

	/**
	 * Product prefix passed to checkIfPurchased, kept with its trailing dot.
	 */
	private static final String ADS_FREE = "com.evvofen.keyboard.ads_free.";

	@After
	public void unpaid() {
		PaidBilling.set(false);
	}

	@Test
	public void nothingIsOwnedUntilTheBillingServiceTakesAPayment() throws Exception {
		TestProcess.reset();
		Application app = RuntimeEnvironment.getApplication();
		Pref.init(app);
		PurchasesManager purchases = new PurchasesManager(app);
		// Runs whatever the constructor posted to the main looper before ownership is first
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PurchasesManager.checkIfPurchased(app, ADS_FREE));

		purchases.purchaseAdsFreeOnetime("Settings");
		runBillingActivity(app);
		assertFalse(PurchasesManager.checkIfPurchased(app, ADS_FREE));

		PaidBilling.set(true);
		purchases.purchaseAdsFreeOnetime("Settings");
		runBillingActivity(app);
		assertTrue(PurchasesManager.checkIfPurchased(app, ADS_FREE));
		// Another product prefix stays unowned, so one payment does not count as owning every
		// product.
		assertFalse(PurchasesManager.checkIfPurchased(app, "com.evvofen.keyboard.themes_free."));
	}

	/** Opens the BillingActivity the purchase started and answers its purchase screen with the billing service's result. */
	private static void runBillingActivity(Application aApp) {
		// Takes the Intent the purchase call started and builds the BillingActivity from it
		// unchanged.
		Intent billing = shadowOf(aApp).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
		// Lets the activity's main-looper work run so it can start its purchase screen for a
		// result.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// If no purchase screen was started, there is nothing to answer. Otherwise RESULT_OK is
		// sent back with the request intent as the data.
		if (purchase != null)
			shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, purchase.intent);
		shadowOf(Looper.getMainLooper()).idle();
		// In both cases the activity must finish itself once the result is handled.
		assertTrue(activity.isFinishing());
	}
}
