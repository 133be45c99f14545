/*
 * Wraps synchronous calls to the in-app billing library in a listener API. Each query runs on the
 * calling thread, and its outcome is posted to the main looper, so the listeners run there.
 * startBillingService sets the started flag that the query and purchase calls check first; while
 * it is false they answer RESULT_SERVICE_UNAVAILABLE. A purchase spans two calls: purchaseProduct
 * stores the product id, the consume flag and the listener, and handleOnActivityResult reads them
 * back from the activity's result. stopBillingService clears the flag and the pending listener,
 * and it drops every answer already posted.
 */
package com.evvofen.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the in-app billing service. Answers reach the listeners on the main thread; stopping
 * the service drops answers not yet delivered.
 */
public class BillingManager {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * handleOnActivityResult uses this request code to recognize the result of its own purchase.
	 */
	private static final int REQUEST_CODE_PURCHASE = 1001;

	/**
	 * Answers go through this handler so that removeCallbacksAndMessages in stopBillingService can
	 * drop all of them at once.
	 */
	private final Handler iHandler = new Handler(Looper.getMainLooper());
	private boolean iStarted;
	// The purchase waiting for its activity result
	private String iPurchaseProductId;
	private boolean iPurchaseConsume;
	/**
	 * Set only once the purchase intent has started. The first matching result clears it, so a
	 * second result with the same request code is ignored.
	 */
	private PurchaseListener iPurchaseListener;

	/**
	 * Result codes 1 to 8 are the billing service's errors (0 is OK).
	 */
	public static boolean isBillingErrorCode(int aCode) {
		// For example, 6 gives true, while 0 (OK) and 9 give false.
		return aCode >= RESULT_USER_CANCELED && aCode <= RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * The service counts as started when it supports in-app products.
	 */
	public void startBillingService(Context aContext, final StartBillingListener aListener) {
		iStarted = InAppBillingStandIn.isBillingSupported("inapp") == RESULT_OK;
		// Copied into a final local because the posted runnable may run after stopBillingService
		// has reset the field.
		final boolean started = iStarted;
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					aListener.onSuccess();
				} else {
					aListener.onFail();
				}
			}
		});
	}

	public void stopBillingService() {
		iStarted = false;
		iPurchaseListener = null;
		// A null token removes every pending callback and message of this handler, so answers
		// posted but not yet run are never delivered.
		iHandler.removeCallbacksAndMessages(null);
	}

	public boolean isStarted() {
		return iStarted;
	}

	public int isBillingSupported(String aType) {
		return iStarted ? InAppBillingStandIn.isBillingSupported(aType) : RESULT_SERVICE_UNAVAILABLE;
	}

	/**
	 * Each id is looked up under the given types in turn until found.
	 */
	public void getProductData(ArrayList<String> aIds, String[] aTypes, final ProductListener aListener) {
		final List<BillingProduct> products = new ArrayList<BillingProduct>();
		// Holds the ids still unmatched. Each product found is removed, so the next type is asked
		// only for the rest.
		List<String> remainingIds = new ArrayList<String>(aIds);
		int result = iStarted ? RESULT_OK : RESULT_SERVICE_UNAVAILABLE;
		Throwable error = iStarted ? null : notStarted();
		try {
			// With ids [a, b] and types [inapp, subs], if inapp returns only a, then subs is asked
			// for b alone. The loop stops once every id is found or a call returns a non-OK code.
			// It is skipped entirely when the service is not started.
			for (int i = 0; i < aTypes.length && result == RESULT_OK && !remainingIds.isEmpty(); i++) {
				List<String> details = new ArrayList<String>();
				result = InAppBillingStandIn.getProductDetails(aTypes[i], remainingIds, details);
				for (String json : details) {
					// A reply without productId throws JSONException. That turns the whole request
					// into RESULT_ERROR and drops the products already found.
					BillingProduct product = parseProduct(json);
					remainingIds.remove(product.id);
					products.add(product);
				}
			}
		} catch (JSONException ex) {
			result = RESULT_ERROR;
			error = ex;
		}
		final int resultCode = result;
		final Throwable resultError = error;
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				if (resultCode == RESULT_OK) {
					aListener.onRecievedProductData(products);
				} else {
					aListener.onRecievedProductDataFailed(resultCode, resultError);
				}
			}
		});
	}

	public void getPurchasedProducts(String[] aTypes, final ProductListener aListener) {
		final List<BillingProduct> products = new ArrayList<BillingProduct>();
		int result = iStarted ? RESULT_OK : RESULT_SERVICE_UNAVAILABLE;
		Throwable error = iStarted ? null : notStarted();
		try {
			// Purchases of all the types are merged into one list. The first non-OK type stops the
			// loop, and its code is the one reported.
			for (int i = 0; i < aTypes.length && result == RESULT_OK; i++) {
				List<String> purchases = new ArrayList<String>();
				result = InAppBillingStandIn.getPurchases(aTypes[i], purchases);
				for (String json : purchases) {
					products.add(parseProduct(json));
				}
			}
		} catch (JSONException ex) {
			result = RESULT_ERROR;
			error = ex;
		}
		final int resultCode = result;
		final Throwable resultError = error;
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				if (resultCode == RESULT_OK) {
					aListener.onRecievedPurchasedProducts(products);
				} else {
					aListener.onRecievedPurchasedProductsFailed(resultCode, resultError);
				}
			}
		});
	}

	/**
	 * Store products are one-time ("inapp") products.
	 */
	public void purchaseProduct(Activity aActivity, String aIdInStore, boolean aIsConsumable, PurchaseListener aListener) {
		purchaseProduct(aActivity, aIdInStore, "inapp", aIsConsumable, aListener);
	}

	/**
	 * Opens the service's purchase in aActivity, whose onActivityResult must pass the result to
	 * handleOnActivityResult. With aConsume the product is consumed once bought.
	 */
	public void purchaseProduct(Activity aActivity, String aProductId, String aProductType, boolean aConsume, PurchaseListener aListener) {
		if (!iStarted) {
			postPurchaseFailed(aListener, RESULT_SERVICE_UNAVAILABLE, notStarted());
			return;
		}
		Intent intent = InAppBillingStandIn.getPurchaseIntent(aProductId, aProductType);
		// The intent carries the service's response code, and a missing extra counts as
		// RESULT_ERROR.
		int result = intent.getIntExtra(InAppBillingStandIn.EXTRA_RESPONSE_CODE, RESULT_ERROR);
		if (result != RESULT_OK) {
			postPurchaseFailed(aListener, result, null);
			return;
		}
		// Kept for handleOnActivityResult. A later purchaseProduct call overwrites them.
		iPurchaseProductId = aProductId;
		iPurchaseConsume = aConsume;
		iPurchaseListener = aListener;
		aActivity.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
	}

	/**
	 * @return true when the result belongs to the purchase started here
	 */
	public boolean handleOnActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		if (aRequestCode != REQUEST_CODE_PURCHASE || iPurchaseListener == null) {
			return false;
		}
		PurchaseListener listener = iPurchaseListener;
		iPurchaseListener = null;

		int result = aData != null ? aData.getIntExtra(InAppBillingStandIn.EXTRA_RESPONSE_CODE, RESULT_ERROR) : RESULT_ERROR;
		// A canceled activity counts as a user cancel when it returned no data or reported OK. A
		// real error code in the data is kept: canceled with code 6 still fails with 6.
		if (aResultCode == Activity.RESULT_CANCELED && (aData == null || result == RESULT_OK)) {
			result = RESULT_USER_CANCELED;
		}
		String purchaseData = aData != null ? aData.getStringExtra(InAppBillingStandIn.EXTRA_PURCHASE_DATA) : null;
		// An OK result without purchase data has nothing to parse, so it is turned into
		// RESULT_ERROR.
		if (result == RESULT_OK && purchaseData == null) {
			result = RESULT_ERROR;
		}
		if (result != RESULT_OK) {
			listener.onPurchaseFailed(result, null);
			return true;
		}

		BillingProduct product;
		try {
			product = parseProduct(purchaseData);
			// The purchase data must be for the product stored by purchaseProduct. A mismatch
			// takes the same failure path as bad JSON.
			if (!product.id.equals(iPurchaseProductId)) {
				throw new JSONException("Purchase data is of another product: " + product.id);
			}
		} catch (JSONException ex) {
			listener.onPurchaseFailed(RESULT_ERROR, ex);
			return true;
		}
		// Success is reported before consuming, so a listener can get onPurchaseSuccess followed
		// by onConsumeFailed. These calls are made directly, on the thread running
		// handleOnActivityResult, and are not posted.
		listener.onPurchaseSuccess(product);

		if (iPurchaseConsume) {
			int consumeResult = InAppBillingStandIn.consume(product.id);
			if (consumeResult == RESULT_OK) {
				listener.onConsumeSuccess(product);
			} else {
				listener.onConsumeFailed(consumeResult, null);
			}
		}
		return true;
	}

	private void postPurchaseFailed(final PurchaseListener aListener, final int aResultCode, final Throwable aEx) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				aListener.onPurchaseFailed(aResultCode, aEx);
			}
		});
	}

	private static Throwable notStarted() {
		return new IllegalStateException("The billing service is not started.");
	}

	private static BillingProduct parseProduct(String aJson) throws JSONException {
		JSONObject json = new JSONObject(aJson);
		// productId is required, and getString throws when it is missing. The other fields fall
		// back to empty strings through optString.
		return new BillingProduct(json.getString("productId"), json.optString("type"), json.optString("price"),
				json.optString("priceMicros"), json.optString("currency"), json.optString("title"), json.optString("description"));
	}
}
