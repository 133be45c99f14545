package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import com.evvofen.android.TestProcess;
import com.evvofen.android.page.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.AppStarter;
import stubs.server.ServiceStandIn;

/** The upgrades, which the billing stand-in prices and refuses as unpaid, and the quick tour the upgrade popup opens. */
@RunWith(RobolectricTestRunner.class)
public class UpgradesActivityTest {

	private AppStarter starter;
	private Activity main;

	@Before
	public void launch() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		starter = new AppStarter();
		main = starter.launch();
	}

	/** Unlimited corrections' Upgrade offers its monthly and yearly prices; Next opens billing, which refuses and closes, and it stays to buy. */
	@Test
	public void anUpgradeIsPricedAndItsPurchaseRefused() throws Exception {
		Activity upgrades = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://upgrades")));
		AppStarter.settle(1000);
		List<String> shown = AppStarter.texts(upgrades);
		assertEquals("Upgrade", shown.get(shown.indexOf("Unlimited Corrections") - 1));
		View row = GingerStoreActivityTest.shown(upgrades.getWindow().getDecorView(), "Unlimited Corrections", new ArrayList<TextView>()).get(0);
		while (row.findViewById(R.id.btnUpgrade) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.btnUpgrade).performClick();
		Activity purchase = starter.follow(upgrades);
		AppStarter.settle(2000);
		Dialog prompt = ShadowDialog.getLatestDialog();
		List<String> prices = AppStarter.texts(prompt.getWindow().getDecorView());
		assertTrue(prices.toString(), prices.contains("$2.99 / Month") && prices.contains("$19.99 / Year\nSave $15.89"));
		prompt.findViewById(android.R.id.button1).performClick();
		assertEquals(upgrades, starter.follow(purchase)); // the billing screen, which is done
		assertEquals("Billing Unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(purchase.isFinishing());
		assertEquals(shown, AppStarter.texts(upgrades));
	}

	/** Opened from the upgrade popup, the app plays the quick tour's video from the CDN, and it closes when the video ends. */
	@Test
	public void theQuickTourPlaysItsVideo() throws Exception {
		Activity tour = starter.open(new Intent().setClassName(main, StartActivity.class.getName()).putExtra("opened-from-upgrade-popup", true));
		assertEquals(TutorialPlayerActivity.class, tour.getClass());
		assertEquals(2000, AppStarter.play((VideoView) tour.findViewById(R.id.videoView)));
		assertTrue(tour.isFinishing());
	}
}
