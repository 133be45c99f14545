/*
 * Sends the app T-Me theme requests and checks the report broadcast it sends back for each one.
 * The test registers its own receiver for the reports, sends an id the CDN lacks and then one it
 * has, and checks each report's extras. For the applied theme it also checks the selected theme's
 * name and the colour the keyboard draws. The reports list is shared by the receiver and the
 * waits, so each wait counts on the order of the sends.
 */
package com.evvofen.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.theme.ThemeProvider;

import org.draterio.pckeyboard.ImeHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import start.AppStarter;
import stubs.server.ServiceStandIn;

/** A T-Me theme sent to the app is downloaded from the theme CDN and applied, and the outcome is reported back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TMeIntentReceiverTest {

	/** The theme 4021 (Sunset, keys #E65100) is applied and drawn; the CDN's unknown 999 is reported failed. */
	@Test
	public void aTMeThemeIsAppliedAndAnUnknownOneReportedFailed() throws Exception {
		ServiceStandIn.ensureRunning();
		// newProcess rather than reset alone, so the Application's start-up runs again before the
		// app is launched and left.
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		starter.launch();
		starter.leave();
		// A plain ArrayList suffices because Robolectric runs onReceive on the main looper, which
		// await idles on the test's own thread.
		List<Intent> reports = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				reports.add(aIntent);
			}
		}, new IntentFilter("com.evvofen.android.keyboard.TME_THEME_APPLIED"));

		AppStarter.broadcast(new Intent("com.evvofen.android.keyboard.TME_THEME_RECEIVED").putExtra("TmeThemeId", 999));
		// The failing id goes first, so each report's index matches its send: 0 for 999, 1 for
		// 4021.
		TestProcess.await("the report of 999", () -> reports.size() == 1);
		assertFalse(reports.get(0).getBooleanExtra("TmeThemeApplied", true));
		assertEquals("failed to download theme.", reports.get(0).getStringExtra("TmeThemeAppliedError"));

		AppStarter.broadcast(new Intent("com.evvofen.android.keyboard.TME_THEME_RECEIVED").putExtra("TmeThemeId", 4021));
		TestProcess.await("the report of 4021", () -> reports.size() == 2);
		assertTrue(reports.get(1).getBooleanExtra("TmeThemeApplied", false));
		assertEquals("Sunset", ThemeProvider.getSelectedKeyboardThemeProps(RuntimeEnvironment.getApplication(), true).getName());
		ImeHost keyboard = new ImeHost();
		assertTrue(keyboard.drawsKeyWith('q', 0xFFE65100));
		keyboard.close();
	}
}
