/*
 * Reports app events to the AppsFlyer SDK through static methods. init must run first: it stores a
 * weak reference to the application context, starts tracking with the dev key, sets the customer
 * user id from the UUID kept in Pref, and reports a session. Most event methods pass through
 * sendTrackingWithEvent, and purchases through sendPurchase. Both fetch the context with
 * getContext and drop the event, after a log warning, when init was never called or the context
 * has been collected.
 */
package com.evvofen.android.analytics;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.evvofen.android.billing.BillingProduct;
import com.evvofen.android.internal.controller.Pref;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AppsFlyerEvents {
	
	private final static String APPS_FLAYER_DEV_KEY  = "APPSFLYER_DEV_KEY_PLACEHOLDER";	
	/**
	 * Null until init runs; getContext treats null here as "not initialized".
	 */
	private static WeakReference<Context> sContext;

	private final static String TAG = AppsFlyerEvents.class.getSimpleName();
	private final static boolean DBG = false;
	
	public static void init(Application aApp) {
		
		sContext = new WeakReference<>(aApp.getApplicationContext());
		
		AppsFlyerLib.getInstance().startTracking(aApp, APPS_FLAYER_DEV_KEY);

		// Pref must be initialized before getPref, because the customer user id is read from it on
		// the next lines.
		Pref.init(aApp);
		Pref pref = Pref.getPref();
		AppsFlyerLib.getInstance().setCustomerUserId(pref.getUUID()); 

		// sContext was set a few lines above, so the session report can get its context here
		// unless it has already been collected.
		sendStartSession();
	}
	
	public static void sendRegister() {
		
		 sendTrackingWithEvent("Register", null, null);
	}

	public static void sendSetAsDefault() {
		
		sendTrackingWithEvent("SetAsDefault", null, null);
	}

	public static void sendUnsetAsDefault() {
		
		sendTrackingWithEvent("UnSetAsDefault", null, null);
	}

	public static void sendGamesPlay() {
		
		sendTrackingWithEvent("GamesPlay", null, null);
	}

	public static void sendCreateTheme() {
		
		sendTrackingWithEvent("CreateTheme", null, null);
	}

	public static void sendFirststartWriting() {
		
		sendTrackingWithEvent("FirststartWriting", null, null);
	}

	public static void sendEmojiSelected() {
		
		sendTrackingWithEvent("EmojiSelected", null, null);
	}

	public static void sendDidDownloadTheme() {
		
		sendTrackingWithEvent("DidDownloadTheme", "didDownloadTheme", "true");
	}

	public static void sendOpenPush() {
		
		sendTrackingWithEvent("OpenPush", null, null);
	}

	public static void sendDidDownloadPack() {
		
		sendTrackingWithEvent("DidDownloadPack", "downloadPack", "true");
	}

	public static void sendDidPurchaseTheme(String aPrice)
	{
		
	}

	public static void sendDidPurchasePack(String aPrice)
	{
		
	}

	public static void sendBlockEvent() {
		
		sendTrackingWithEvent("BlockEvent", null, null);
	}

	public static void sendKeyboardKeepAlive() {
		
		sendTrackingWithEvent("KeyboardKeepAlive", null, null);
	}

	public static void sendStartSession() {
		
		Context context = getContext();
		if (context == null) {
			return;
		}

		AppsFlyerLib.getInstance().reportTrackSession(sContext.get());
	}

	public static void sendAccessThemeStore() {
		
		sendTrackingWithEvent("AccessThemeStore", null, null);
	}

	/**
	 * Builds an empty map when aParamName is null, so a plain event carries no values;
	 * sendDidDownloadPack, for example, sends the map {"downloadPack": "true"}.
	 */
	private static void sendTrackingWithEvent(String aEventName, String aParamName, String aParamValue) {

		Context context = getContext();
		if (context == null) {
			return;
		}

		Map<String, Object> eventValue = new ArrayMap<String, Object>();
		if (aParamName != null) {
			eventValue.put(aParamName, aParamValue);
		}

		AppsFlyerLib.getInstance().trackEvent(context, aEventName, eventValue);
	}

	/**
	 * aProduct must not be null because its id is read straight away. Checks run in order and the
	 * first match wins: the two prefix tests come before the exact-id tests. An id that begins
	 * with the pack prefix becomes premium_pack, and an id that matches none of the tests keeps
	 * "Unknown".
	 */
	public static void sendPurchase(BillingProduct aProduct, String orderId) {

		Context context = getContext();
		if (context == null) { return; }

		String content_type = "Unknown";
		if (aProduct.id.startsWith("com.evvofen.keyboard.theme")) { // Subscriptions are not themes...
			content_type = "premium_theme";
		} else if (aProduct.id.startsWith("com.evvofen.keyboard.pack")) {
			content_type = "premium_pack";
		} else if (aProduct.id.equals("com.evvofen.keyboard.correction_bar.subscription.monthly.195")) {
			content_type = "unlimited_correction_monthly";
		} else if (aProduct.id.equals("com.evvofen.keyboard.correction_bar.subscription.yearly")) {
			content_type = "unlimited_correction_yearly";
		} else if (aProduct.id.equals("com.evvofen.keyboard.unlimited_translation.yearly")) {
			content_type = "free_translations";
		} else if (aProduct.id.equals("com.evvofen.keyboard.all_features.subscription.yearly")) {
			content_type = "yearly_premium";
		} else if (aProduct.id.equals("com.evvofen.keyboard.themes_free.subscription.yearly")) {
			content_type = "unlimited_themes";
		}

		// Revenue and currency come from the product, and the order id is sent as the receipt id,
		// so the event is tied to one store order.
		Map<String, Object> eventValue = new ArrayMap<String, Object>();
		eventValue.put("af_revenue", aProduct.priceOnly);
		eventValue.put("af_content_type", content_type);
		eventValue.put("af_content_id", aProduct.id);
		eventValue.put("af_currency", aProduct.currency);
		eventValue.put("af_receipt_id", orderId); 

		AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
	}



	/**
	 * Returns null in two cases, each logged: init was never called, or the weakly held context
	 * has been garbage collected.
	 */
	private static Context getContext() {
		Context context;
		if (sContext == null) {
			Log.w("TAG", "Unable to send events to AppsFlyer because sContext is null. Did you call init ?");
			context = null;
		} else {
			context = sContext.get();
			if (context == null) {
				Log.w("TAG", "Unable to send events to AppsFlyer because sContext weak reference is released.");
				context = null;
			}
		}
		
		return context;
	}
}
