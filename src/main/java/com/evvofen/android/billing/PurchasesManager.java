/*
 * Decides whether a premium feature is owned and runs the purchase flows for it. Owned product ids
 * live in a private preferences set: syncPurchases replaces the set with what the billing service
 * reports, and onBillingFinished adds each product bought or already owned. A purchase can start
 * from a payment choice dialog and then goes through purchase, which starts BillingActivity and
 * waits for a local broadcast tagged with its requester id. onBillingFinished then records the
 * result, sends BI events and finishes the host activity. billCorrectionBar counts correction bar
 * uses against FeatureCapacityManager and blocks them once the limit is reached, offering a
 * subscription instead.
 */
package com.evvofen.android.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.store.GingerStoreManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Purchase flows of the premium features and what the user owns. Owned products are those the
 * billing service reports (synced once per process and on sign-in/out) and those bought here.
 * A product of the "all features" group owns every group.
 */
public class PurchasesManager {
	/**
	 * Ids are matched by prefix, so every product starting with one of these group strings belongs
	 * to that group.
	 */
	private static final String GROUP_ALL_FEATURES = "com.evvofen.keyboard.all_features.";
	private static final String GROUP_CORRECTION_BAR = "com.evvofen.keyboard.correction_bar.";
	private static final String GROUP_ADS_FREE = "com.evvofen.keyboard.ads_free.";
	private static final String GROUP_THEMES_FREE = "com.evvofen.keyboard.themes_free.";
	private static final String GROUP_TRANSLATION = "com.evvofen.keyboard.unlimited_translation.";

	private static final String PRODUCT_CORRECTION_BAR_MONTHLY = GROUP_CORRECTION_BAR + "monthly";
	private static final String PRODUCT_CORRECTION_BAR_YEARLY = GROUP_CORRECTION_BAR + "yearly";

	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";
	private static final String PREF_NAME = "purchases-manager";
	private static final String PREF_PURCHASED_IDS = "purchased-ids";
	private static final long HOUR_MS = 60 * 60 * 1000L;

	/**
	 * Set for the whole process when a sync starts and reset only when a sync fails. A new
	 * PurchasesManager therefore retries after a failure but not after a success.
	 */
	private static boolean sSyncStarted;
	/**
	 * Incremented for each purchase, so every broadcast receiver acts only on the reply to its own
	 * request.
	 */
	private static long sLastRequesterId;

	private final Context iContext;
	/**
	 * When set, dialogs and BillingActivity start from this activity. finishHostActivity clears
	 * it, so later flows fall back to iContext.
	 */
	private Activity iHostActivity;

	/**
	 * Values of the BI events of a purchase flow.
	 */
	public static class BIParams {
		public String action;
		public String failureReason;
		public long hoursFromBeginCounting;
		public String location;
		public long numOfApprovals;
		public long numOfCorrection;
		public String productId;
		public String productName;
		public String productType;
		public String trigger;
	}

	public PurchasesManager(Context aContext) {
		iContext = aContext;
		FeatureCapacityManager.init(aContext.getApplicationContext());
		if (!sSyncStarted) {
			syncPurchases(aContext.getApplicationContext());
		}
	}

	/**
	 * The activity that hosts the flow's dialogs; it is finished when the flow ends.
	 */
	public void setHostActivity(Activity aActivity) {
		iHostActivity = aActivity;
	}

	/**
	 * @param aProductGroup a product id prefix, e.g. "com.evvofen.keyboard.themes_free."
	 */
	public static boolean checkIfPurchased(Context aContext, String aProductGroup) {
		for (String id : getPurchasedIds(aContext)) {
			// An all-features id matches any group. With only
			// com.evvofen.keyboard.all_features.yearly saved, the ads-free group also counts as
			// purchased.
			if (id.startsWith(aProductGroup) || id.startsWith(GROUP_ALL_FEATURES)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPayingUser(Context aContext) {
		// Any saved id makes the user a paying user, as do purchases known to the store manager.
		return !getPurchasedIds(aContext).isEmpty() || GingerStoreManager.hasPurchases();
	}

	public static void onLogin(Context aContext) {
		// Sign-in and sign-out both start a fresh sync, which replaces the saved ids.
		syncPurchases(aContext.getApplicationContext());
	}

	public static void onLogout(Context aContext) {
		syncPurchases(aContext.getApplicationContext());
	}

	/**
	 * Counts aAppendCount uses of the correction bar while its free capacity lasts, and warns when
	 * this use took the last of it. Once the capacity or period is over, the use is blocked and the
	 * payment choice dialog opens over aWindowToken, aDialogOffsetY above the window's bottom.
	 * @return true when the use is blocked
	 */
	public boolean billCorrectionBar(int aAppendCount, long aCorrectionsCountSoFar, String aLocation, IBinder aWindowToken, int aDialogOffsetY) {
		// Owners of the group, or of all features, are never metered.
		if (checkIfPurchased(iContext, GROUP_CORRECTION_BAR)) {
			return false;
		}
		FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().CorrectionBarFeature;
		// The limit covers both capacity and time. failureReason tells the two apart through
		// isCapacityOver, and the location doubles as the trigger on this path.
		if (feature.isReachedLimit()) {
			BIParams biParams = createCorrectionBarBIParams(aCorrectionsCountSoFar, aLocation, aLocation);
			biParams.failureReason = feature.isCapacityOver() ? "CapacityOver" : "TimeOver";
			BIEvents.sendBlockEvent(biParams);
			new UnsWS().correctionsBlockedAsync();
			openCorrectionBarPaymentChoiceDialog(aCorrectionsCountSoFar, aLocation, aLocation, aWindowToken, null, aDialogOffsetY, null);
			return true;
		}
		// The use is counted first and then checked. The warning therefore shows on the use that
		// exhausts the capacity, and that use is still allowed, since the method returns false.
		feature.append(aAppendCount);
		if (feature.isCapacityOver()) {
			showCapacityWarningDialog(aCorrectionsCountSoFar, aLocation, aWindowToken, aDialogOffsetY);
		}
		return false;
	}

	/**
	 * Lets the user choose the monthly or yearly correction bar subscription, then buys it.
	 * @param aWindowToken the window the dialog attaches to (null: the host activity's)
	 * @param aOnPurchased run once the subscription is bought (may be null)
	 * @param aDialogOffsetY used with aWindowToken: the dialog's distance from the window's bottom
	 * @param aDialogTitle null for the default title
	 */
	public void openCorrectionBarPaymentChoiceDialog(long aCorrectionsCountSoFar, String aLocation, String aTrigger,
			IBinder aWindowToken, final Runnable aOnPurchased, int aDialogOffsetY, String aDialogTitle) {
		// One BIParams object is shared by the whole flow. The dialog and purchase steps overwrite
		// its action, failure reason and product fields before each event they send.
		final BIParams biParams = createCorrectionBarBIParams(aCorrectionsCountSoFar, aLocation, aTrigger);

		PaymentChoiceDialog.Product monthly = new PaymentChoiceDialog.Product();
		monthly.iabID = PRODUCT_CORRECTION_BAR_MONTHLY;
		monthly.type = TYPE_SUBS;
		monthly.title = "Month";
		monthly.billingType = PaymentChoiceDialog.Product.BillingType.Monthly;
		PaymentChoiceDialog.Product yearly = new PaymentChoiceDialog.Product();
		yearly.iabID = PRODUCT_CORRECTION_BAR_YEARLY;
		yearly.type = TYPE_SUBS;
		yearly.title = "Year";
		yearly.comparePriceWithId = monthly.iabID;
		yearly.billingType = PaymentChoiceDialog.Product.BillingType.Yearly;

		PaymentChoiceDialog.Params params = new PaymentChoiceDialog.Params();
		params.dialogTitle = TextUtils.isEmpty(aDialogTitle) ? "Unlimited corrections" : aDialogTitle;
		params.products = new PaymentChoiceDialog.Product[] {monthly, yearly};
		// The yearly product is preselected.
		params.defaultProductId = yearly.iabID;
		params.windowToken = aWindowToken;
		// With a window token, the dialog is pinned at bottom center, aDialogOffsetY up, with a
		// dimmed background and reduced window padding.
		if (aWindowToken != null) {
			params.dialogGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			params.dialogXY = new Point(0, aDialogOffsetY);
			params.forceDimmedBackground = true;
			params.reduceWindowPadding = true;
		}

		PaymentChoiceDialog dialog = new PaymentChoiceDialog(getDialogContext());
		dialog.setOnFinishListener(new PaymentChoiceDialog.OnFinishListener() {
			@Override
			public void onFinish(PaymentChoiceDialog.FinishParams aFinishParams) {
				biParams.action = aFinishParams.reason.name();
				biParams.failureReason = aFinishParams.error;
				biParams.productId = aFinishParams.product.iabID;
				biParams.productType = aFinishParams.product.type;
				BIEvents.sendPurchasePopup(biParams);
				// Only Next goes on to buy the chosen product. Any other finish reason reports a
				// failed or canceled purchase and finishes the host activity.
				if (aFinishParams.reason == PaymentChoiceDialog.FinishParams.Reason.Next) {
					purchase(aFinishParams.product.iabID, aFinishParams.product.type, biParams, aOnPurchased);
				} else {
					new UnsWS().correctionsPurchaseFailedOrCanceledAsync();
					finishHostActivity();
				}
			}
		});
		// The Show event is sent before the dialog opens. onFinish later reuses the same params,
		// with the finish reason as the action.
		biParams.action = "Show";
		BIEvents.sendPurchasePopup(biParams);
		dialog.show(params);
	}

	public void purchaseAdsFreeOnetime(String aLocation) {
		purchase(GROUP_ADS_FREE + "onetime", TYPE_INAPP, createBIParams("AdsFree", aLocation, aLocation), null);
	}

	public void purchaseUnlimitedThemesYearlySubscription(String aLocation) {
		purchase(GROUP_THEMES_FREE + "yearly", TYPE_SUBS, createBIParams("UnlimitedThemes", aLocation, aLocation), null);
	}

	public void purchaseTranslationYearlySubscription(String aLocation) {
		purchase(GROUP_TRANSLATION + "yearly", TYPE_SUBS, createBIParams("Translation", aLocation, aLocation), null);
	}

	public void purchaseAllFeaturesYearlySubscription(String aLocation) {
		purchase(GROUP_ALL_FEATURES + "yearly", TYPE_SUBS, createBIParams("AllFeatures", aLocation, aLocation), null);
	}

	/**
	 * Shown after the use that exhausted the free capacity. Upgrade opens the payment choice
	 * dialog with the trigger CapacityWarning; any other choice ends the flow by finishing the
	 * host activity.
	 */
	private void showCapacityWarningDialog(final long aCorrectionsCountSoFar, final String aLocation, final IBinder aWindowToken, final int aDialogOffsetY) {
		CapacityWarningDialog.Params params = new CapacityWarningDialog.Params();
		params.dialogTitle = "Unlimited corrections";
		params.dialogMessage = "You have used all your free corrections. Upgrade to keep correcting your writing.";
		params.windowToken = aWindowToken;
		if (aWindowToken != null) {
			params.dialogGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			params.dialogXY = new Point(0, aDialogOffsetY);
			params.forceDimmedBackground = true;
			params.reduceWindowPadding = true;
		}

		CapacityWarningDialog dialog = new CapacityWarningDialog(getDialogContext());
		dialog.setOnFinishListener(new CapacityWarningDialog.OnFinishListener() {
			@Override
			public void onFinish(CapacityWarningDialog.FinishParams aFinishParams) {
				if (aFinishParams.reason == CapacityWarningDialog.FinishParams.Reason.Upgrade) {
					openCorrectionBarPaymentChoiceDialog(aCorrectionsCountSoFar, aLocation, "CapacityWarning", aWindowToken, null, aDialogOffsetY, null);
				} else {
					finishHostActivity();
				}
			}
		});
		new UnsWS().correctionsCapacityWarningPopupAsync();
		dialog.show(params);
	}

	/**
	 * Buys through BillingActivity (no UI) and waits for its local broadcast.
	 */
	private void purchase(String aProductId, String aProductType, final BIParams aBIParams, final Runnable aOnPurchased) {
		// Pre-increment makes the first id 1, never the 0 that getLongExtra returns for a
		// broadcast without one.
		final long requesterId = ++sLastRequesterId;
		aBIParams.productId = aProductId;
		aBIParams.productType = aProductType;

		final Context appContext = iContext.getApplicationContext();
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
		broadcastManager.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				// The receiver stays registered until a broadcast with this requester id arrives.
				// Broadcasts for other requests pass through it without effect.
				if (aIntent.getLongExtra(BillingActivity.EXTRA_REQUESTER_ID, 0) == requesterId) {
					broadcastManager.unregisterReceiver(this);
					onBillingFinished(appContext, (BillingActivity.FinishParams) aIntent.getSerializableExtra(BillingActivity.ACTION_EXTRA_FINISH_PARAMS),
							aBIParams, aOnPurchased);
				}
			}
		}, new IntentFilter(BillingActivity.BILLING_ACTIVITY_CALLBACK));

		Context context = getDialogContext();
		Intent intent = new Intent(context, BillingActivity.class);
		intent.putExtra(BillingActivity.EXTRA_REQUESTER_ID, requesterId);
		intent.putExtra(BillingActivity.EXTRA_OPERATION_TYPE, BillingActivity.OPERATION_TYPE_PURCHASE_PRODUCT);
		intent.putExtra(BillingActivity.EXTRA_PRODUCT_ID, aProductId);
		intent.putExtra(BillingActivity.EXTRA_PRODUCT_TYPE, aProductType);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		aBIParams.action = "Show";
		BIEvents.sendBillingPopup(aBIParams);
		context.startActivity(intent);
	}

	private void onBillingFinished(Context aContext, BillingActivity.FinishParams aFinishParams, BIParams aBIParams, Runnable aOnPurchased) {
		// Records the billing outcome on the shared params before sending the result event.
		aBIParams.action = aFinishParams.reason.name();
		aBIParams.failureReason = aFinishParams.error;
		BIEvents.sendBillingPopup(aBIParams);

		boolean correctionBar = aBIParams.productId.startsWith(GROUP_CORRECTION_BAR);
		// Done and AlreadyOwned both add the id locally. The transaction event tells them apart as
		// purchase or restorePurchase.
		if (aFinishParams.reason == BillingActivity.FinishParams.Reason.Done
				|| aFinishParams.reason == BillingActivity.FinishParams.Reason.AlreadyOwned) {
			// Copied because the set returned by getStringSet must not be modified.
			Set<String> ids = new HashSet<String>(getPurchasedIds(aContext));
			ids.add(aBIParams.productId);
			savePurchasedIds(aContext, ids);
			BIEvents.sendInAppTransaction(aFinishParams.reason == BillingActivity.FinishParams.Reason.Done ? "purchase" : "restorePurchase", aBIParams);
			if (correctionBar) {
				new UnsWS().correctionsPurchasedAsync();
			}
			if (aOnPurchased != null) {
				aOnPurchased.run();
			}
		} else if (correctionBar) {
			new UnsWS().correctionsPurchaseFailedOrCanceledAsync();
		}
		// Runs on every outcome, so the host activity closes whether or not the purchase
		// succeeded.
		finishHostActivity();
	}

	/**
	 * Replaces the owned products with those the billing service reports.
	 */
	private static void syncPurchases(final Context aContext) {
		// Set before the asynchronous work, so a PurchasesManager created meanwhile does not start
		// a second sync.
		sSyncStarted = true;
		// Each sync uses its own BillingManager, which every outcome stops.
		final BillingManager billingManager = new BillingManager();
		billingManager.startBillingService(aContext, new StartBillingListener() {
			@Override
			public void onSuccess() {
				billingManager.getPurchasedProducts(new String[] {TYPE_INAPP, TYPE_SUBS}, new ProductListener() {
					@Override
					public void onRecievedPurchasedProducts(List<BillingProduct> aList) {
						billingManager.stopBillingService();
						// The service's list replaces the saved ids entirely, so ids added locally
						// but not reported are dropped.
						Set<String> ids = new HashSet<String>();
						for (BillingProduct product : aList) {
							ids.add(product.id);
						}
						savePurchasedIds(aContext, ids);
					}

					@Override
					public void onRecievedPurchasedProductsFailed(int aResultCode, Throwable aCtx) {
						billingManager.stopBillingService();
						// A failed query leaves the saved ids unchanged and lets the next
						// constructor retry.
						sSyncStarted = false;
					}

					@Override
					public void onRecievedProductData(List<BillingProduct> aProducts) {
						// not in use here
					}

					@Override
					public void onRecievedProductDataFailed(int aResultCode, Throwable aCtx) {
						// not in use here
					}
				});
			}

			@Override
			public void onFail() {
				billingManager.stopBillingService();
				sSyncStarted = false;
			}
		});
	}

	private static Set<String> getPurchasedIds(Context aContext) {
		return getPref(aContext).getStringSet(PREF_PURCHASED_IDS, new HashSet<String>());
	}

	/**
	 * The store learns of a change of the free-themes state.
	 */
	private static void savePurchasedIds(Context aContext, Set<String> aIds) {
		// Checked before and after saving. apply updates the in-memory preferences at once, so the
		// second check already sees aIds, and the store is told only when the themes group changes
		// state.
		boolean themesFree = checkIfPurchased(aContext, GROUP_THEMES_FREE);
		getPref(aContext).edit().putStringSet(PREF_PURCHASED_IDS, aIds).apply();
		if (themesFree != checkIfPurchased(aContext, GROUP_THEMES_FREE)) {
			GingerStoreManager.getInstance(aContext).allThemesForFree(!themesFree);
		}
	}

	private static SharedPreferences getPref(Context aContext) {
		return aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private BIParams createBIParams(String aProductName, String aLocation, String aTrigger) {
		BIParams biParams = new BIParams();
		biParams.productName = aProductName;
		biParams.location = aLocation;
		biParams.trigger = aTrigger;
		return biParams;
	}

	private BIParams createCorrectionBarBIParams(long aCorrectionsCountSoFar, String aLocation, String aTrigger) {
		BIParams biParams = createBIParams("CorrectionBar", aLocation, aTrigger);
		FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().CorrectionBarFeature;
		biParams.numOfApprovals = feature.getCurrentCapacity();
		biParams.numOfCorrection = aCorrectionsCountSoFar;
		long startTime = feature.getStartTime();
		// Whole hours since metering began, rounded down: a start 3.5 hours ago gives 12,600,000 /
		// 3,600,000 = 3. The result is 0 when no start time is set.
		biParams.hoursFromBeginCounting = startTime > 0 ? (System.currentTimeMillis() - startTime) / HOUR_MS : 0;
		return biParams;
	}

	private Context getDialogContext() {
		return iHostActivity != null ? iHostActivity : iContext;
	}

	private void finishHostActivity() {
		if (iHostActivity != null) {
			iHostActivity.finish();
			iHostActivity = null;
		}
	}
}
