// Stands in for Google Play's in-app billing service, which can't be had here: it answers as for a user who has bought nothing.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Supports the product types "inapp" and "subs". Product details name each product asked for with
 * its price in US dollars (a monthly subscription 2.99, a yearly one 19.99, a one-time upgrade 4.99,
 * any other product 0.99), there are no purchases, and a purchase is refused with
 * RESULT_BILLING_UNAVAILABLE.
 * Only test code can turn on paid mode, in which purchases go through and are owned.
 */
public class InAppBillingStandIn {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_RESPONSE_CODE = "response-code";
	public static final String EXTRA_PURCHASE_DATA = "purchase-data";

	private static boolean sPaid;
	/** Owned product ids and their types, in purchase order. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();

	/**
	 * For test code only. Paid mode lets purchases go through; leaving it forgets what was bought.
	 */
	static synchronized void setPaidForTest(boolean aPaid) {
		sPaid = aPaid;
		if (!aPaid) {
			sOwned.clear();
		}
	}

	public static int isBillingSupported(String aType) {
		return "inapp".equals(aType) || "subs".equals(aType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * Adds to aDetails a JSON record (productId, type, price, priceMicros, currency) for each of aIds.
	 */
	public static synchronized int getProductDetails(String aType, List<String> aIds, List<String> aDetails) {
		int result = isBillingSupported(aType);
		if (result == RESULT_OK) {
			for (String id : aIds) {
				long micros = id.endsWith(".monthly") ? 2990000 : id.endsWith(".yearly") ? 19990000 : id.endsWith(".onetime") ? 4990000 : 990000;
				aDetails.add("{\"productId\":" + JSONObject.quote(id) + ",\"type\":" + JSONObject.quote(aType) + ",\"price\":\""
						+ String.format(Locale.US, "$%.2f", micros / 1e6) + "\",\"priceMicros\":\"" + micros + "\",\"currency\":\"USD\"}");
			}
		}
		return result;
	}

	/**
	 * Adds to aPurchases a JSON record (productId, type) for each owned product of aType.
	 */
	public static synchronized int getPurchases(String aType, List<String> aPurchases) {
		int result = isBillingSupported(aType);
		if (result == RESULT_OK) {
			for (Map.Entry<String, String> owned : sOwned.entrySet()) {
				if (owned.getValue().equals(aType)) {
					aPurchases.add(toJson(owned.getKey(), aType));
				}
			}
		}
		return result;
	}

	/**
	 * The returned intent holds EXTRA_RESPONSE_CODE. When that is RESULT_OK it opens the purchase,
	 * and its extras are also the result the purchase returns.
	 */
	public static synchronized Intent getPurchaseIntent(String aProductId, String aType) {
		Intent intent = new Intent(ACTION_PURCHASE);
		int result = isBillingSupported(aType);
		if (result == RESULT_OK) {
			result = sOwned.containsKey(aProductId) ? RESULT_ITEM_ALREADY_OWNED : sPaid ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}
		if (result == RESULT_OK) {
			sOwned.put(aProductId, aType);
			intent.putExtra(EXTRA_PURCHASE_DATA, toJson(aProductId, aType));
		}
		intent.putExtra(EXTRA_RESPONSE_CODE, result);
		return intent;
	}

	public static synchronized int consume(String aProductId) {
		return sOwned.remove(aProductId) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static String toJson(String aProductId, String aType) {
		return "{\"productId\":" + JSONObject.quote(aProductId) + ",\"type\":" + JSONObject.quote(aType) + "}";
	}
}
