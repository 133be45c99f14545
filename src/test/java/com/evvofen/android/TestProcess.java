package com.evvofen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import com.evvofen.android.internal.lib.ws.GingerWSCallback;

/**
 * Test support. Robolectric keeps static fields from one test to the next, so reset() forgets the
 * process-wide singletons as a new process would; await() runs the main looper (where async
 * callbacks land) until a condition holds; received() asks the service stand-in what it was sent;
 * Answer takes a web-service call's callback.
 */
public final class TestProcess {

	private static final String[] SINGLETONS = {
			"com.evvofen.android.internal.controller.Pref#self",
			"com.evvofen.android.internal.controller.AppController#self",
			"com.evvofen.android.internal.controller.AdvertisingID#sInstance",
			"com.evvofen.android.bi.BI#sBIManager",
			"com.evvofen.android.analytics.SplunkAlert#sInstance",
			"com.evvofen.android.internal.theme.SdkThemes#sInstance",
			"com.evvofen.android.billing.FeatureCapacityManager#sInstance",
			"com.evvofen.android.billing.PurchasesManager#sSyncStarted",
			"com.evvofen.android.internal.store.GingerStoreManager#sInstance"};

	private TestProcess() {
	}

	public static void reset() throws Exception {
		for (String singleton : SINGLETONS) {
			String[] parts = singleton.split("#");
			Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
	}

	public static void await(String aWhat, Callable<Boolean> aCondition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!aCondition.call()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + aWhat);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The requests the stand-in kept for aService (uns, soda, splunk, bi, reseller), oldest first. */
	public static JSONArray received(String aService) throws Exception {
		try (InputStream in = new URL("https://uns.service.example/stand-in/received?service=" + aService).openStream();
				Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONArray(s.useDelimiter("\\A").next());
		}
	}

	public static final class Answer implements GingerWSCallback {
		private volatile Object iResult;
		private volatile Throwable iError;
		private volatile boolean iDone;

		@Override
		public void onSuccess(Object aResult) {
			iResult = aResult;
			iDone = true;
		}

		@Override
		public void onFailure(Throwable aThrowable) {
			iError = aThrowable;
			iDone = true;
		}

		@Override
		public void onCancelled() {
			iDone = true;
		}

		@Override
		public void onLoad(boolean aLoading) {
		}

		/** The call's result once it is done; its failure fails the test. */
		@SuppressWarnings("unchecked")
		public <T> T get() throws Exception {
			await("a web-service answer", () -> iDone);
			if (iError != null)
				throw new AssertionError(iError);
			return (T) iResult;
		}
	}
}
