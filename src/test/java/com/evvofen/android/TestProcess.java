package com.evvofen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.evvofen.android.eventdispatcher.db.EventDataSource;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.view.rephrase.RephraseWindow;
import com.evvofen.android.page.R;

/**
 * Test support. Robolectric keeps static fields from one test to the next, so reset() forgets the
 * process-wide singletons as a new process would; await() runs the main looper (where async
 * callbacks land) until a condition holds; awaitReceived() asks the service stand-in what it was sent;
 * queuedEvents() counts the events an event dispatcher still holds; pickRephrase() taps the first
 * alternative of the rephrase window;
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
			"com.evvofen.android.internal.theme.ThemeProvider#sSelectedTheme",
			"com.evvofen.android.internal.theme.ThemeProvider#currentKBThemeProps",
			"com.evvofen.android.internal.theme.ThemeProvider#iListener",
			"com.evvofen.android.billing.FeatureCapacityManager#sInstance",
			"com.evvofen.android.billing.PurchasesManager#sSyncStarted",
			"com.evvofen.android.internal.store.GingerStoreManager#sInstance",
			"com.evvofen.android.internal.soda.SodaEvents#sContext",
			"com.evvofen.android.internal.wp.WPService#iLogic",
			"com.evvofen.android.internal.wp.WPConnector#sInstance"};

	private TestProcess() {
	}

	public static void reset() throws Exception {
		// The work the Application started (its first events) finishes before its singletons go.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idle();
		for (String singleton : SINGLETONS) {
			String[] parts = singleton.split("#");
			Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
		// The file provider keeps the app's folders, which each test has anew.
		Field paths = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
	}

	/** reset(), then the Application's start-up again, as in a process of its own. */
	public static void newProcess() throws Exception {
		reset();
		RuntimeEnvironment.getApplication().onCreate();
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

	/** Waits for the alternatives in the rephrase window (the app's or the keyboard's) and taps the first; returns it. */
	public static String pickRephrase() throws Exception {
		await("the rephrase window", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof RephraseWindow);
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup alternatives = (ViewGroup) window.getContentView().findViewById(R.id.viewCorrectionsParent);
		await("the alternatives", () -> alternatives.getChildCount() > 1);
		alternatives.getChildAt(0).performClick();
		// The window replaces the sentence in steps of 250 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) alternatives.getChildAt(0).findViewById(R.id.lblRephraseSuggestion)).getText().toString();
	}

	/** Waits until the stand-in kept a request for aService whose path or body holds aPart; returns the latest. */
	public static JSONObject awaitReceived(String aService, String aPart) throws Exception {
		final JSONObject[] found = new JSONObject[1];
		await(aService + " request with " + aPart, () -> {
			JSONArray all = received(aService);
			for (int i = 0; i < all.length(); i++)
				if ((all.getJSONObject(i).getString("path") + " " + all.getJSONObject(i).getString("body")).contains(aPart))
					found[0] = all.getJSONObject(i);
			return found[0] != null;
		});
		return found[0];
	}

	/** The number of events an EventDispatcher keeps queued in its database. */
	public static int queuedEvents(String aDatabase) {
		EventDataSource events = new EventDataSource(RuntimeEnvironment.getApplication(), aDatabase);
		events.open();
		try {
			return events.getEventsCount();
		} finally {
			events.close();
		}
	}

	/** The requests the stand-in kept for aService (uns, soda, splunk, bi, reseller), oldest first. */
	private static JSONArray received(String aService) throws Exception {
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
