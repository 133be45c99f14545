package com.android.vending.billing;

/** Lets tests in other packages turn the billing stand-in's paid mode on and off. */
public final class PaidBilling {

	private PaidBilling() {
	}

	public static void set(boolean aPaid) {
		InAppBillingStandIn.setPaidForTest(aPaid);
	}
}
