package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import com.batch.android.BatchPushData;
import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.page.R;

import org.draterio.pckeyboard.ImeHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppStarter;
import stubs.server.ServiceStandIn;

/** The app's screens of their own, opened from the drawer and from links the manifest answers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private AppStarter starter;
	private Activity main;

	@Before
	public void launch() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		starter = new AppStarter();
		main = starter.launch();
	}

	/** Opens the drawer of the main screen aMain and taps its row aName. */
	public static void tapDrawerRow(Activity aMain, String aName) {
		((DrawerLayout) aMain.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ListView list = (ListView) aMain.findViewById(R.id.sideMenuList);
		Adapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			TextView label = (TextView) row.findViewById(R.id.lblTopic);
			if (label != null && aName.equals(label.getText().toString())) {
				list.performItemClick(row, i, rows.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no drawer row " + aName);
	}

	private static String loadedUrl(Activity aScreen) {
		return shadowOf((WebView) aScreen.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Spelling book loads its start page; Personal dictionary, once signed up, the user's page, which lists a word added on the keyboard. */
	@Test
	public void drawerOpensTheSpellingBookAndThePersonalDictionary() throws Exception {
		tapDrawerRow(main, "Spelling book");
		Activity book = starter.follow(main);
		assertEquals(SpellingBookActivity.class, book.getClass());
		assertEquals("http://www.wordcheck.example/english-online/spelling-book?media=android", loadedUrl(book));

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		SigninActivityTest.signUpWithEmail(starter.follow(main), "dictionary" + System.nanoTime() + "@example.com");
		tapDrawerRow(main, "Personal dictionary");
		Activity dictionary = starter.follow(main);
		assertEquals(PersonalDictionaryActivity.class, dictionary.getClass());
		String page = "https://www.dictionary-service.example/PersonalDictionary/" + Pref.getPref().getUserToken() + "/?media=android";
		assertEquals(page, loadedUrl(dictionary));

		// A word the keyboard's corrections bar adds (a long press on its correction, then the bubble) is on that page.
		ImeHost keyboard = new ImeHost();
		keyboard.awaitWordPrediction();
		keyboard.type("I like zorblat. ");
		AppStarter.settle(3000); // the keyboard checks the text once the typing pauses
		ViewGroup corrections = (ViewGroup) keyboard.service.getWindow().findViewById(R.id.viewCorrectionsParent);
		TestProcess.await("the correction of zorblat", () -> corrections.getChildCount() > 0);
		keyboard.service.getWindow().findViewById(R.id.btnModesToggleImageView).performClick();
		corrections.getChildAt(0).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
		TestProcess.await("zorblat in the personal dictionary", () -> {
			try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
				return in.useDelimiter("\\A").next().contains("<li>zorblat</li>");
			}
		});
	}

	/**
	 * Spelling book links (the site's and gingerpage://spelling-book) open their pages; gingerpage:// links
	 * open the store with the stand-in's products, the theme creator (whose Next and Create save a theme and
	 * select it) and the upgrades.
	 */
	@Test
	public void linksOpenTheirScreens() throws Exception {
		String word = "https://www.wordcheck.example/english-online/misspelling/recieve-receive";
		Activity book = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse(word)));
		assertEquals(word + "?media=android", loadedUrl(book));
		Activity link = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://spelling-book")));
		try (Scanner in = new Scanner(new URL(loadedUrl(link)).openStream(), "UTF-8")) { // the page the link's rewrite names
			assertTrue(in.useDelimiter("\\A").next().contains("<h1>Spelling book</h1>"));
		}

		Activity store = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://store")));
		TestProcess.await("the store's products", () -> AppStarter.texts(store).containsAll(Arrays.asList("Classic", "Ocean")));

		Activity creator = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://create-theme")));
		assertEquals(CreateThemeActivity.class, creator.getClass());
		assertTrue(AppStarter.texts(creator).containsAll(Arrays.asList("Camera", "Gallery", "Colors", "Brightness", "Next")));
		shadowOf(creator).clickMenuItem(R.id.action_go_to_next_page);
		shadowOf(creator).clickMenuItem(R.id.action_create_theme);
		AppStarter.settle(1000);
		assertEquals("My Theme 1", ThemeProvider.getSelectedKeyboardThemeProps(creator, true).getName());

		Activity upgrades = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://upgrades")));
		AppStarter.settle(1000);
		assertTrue(AppStarter.texts(upgrades).containsAll(Arrays.asList("Unlimited Corrections", "Remove Ads")));
	}

	/** Taps the notification the app posts (the local campaign's or a push's) and follows the screens it opens; returns the one in front. */
	private Activity tapNotification() throws Exception {
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		TestProcess.await("the notification", () -> shadowOf(notifications).getNotification(1002) != null);
		shadowOf(notifications).getNotification(1002).contentIntent.send();
		return starter.follow(main);
	}

	/** An hour after the install the local campaign's notification is posted; its tap, the app in the background, opens the store in the main screen, brought to the front. */
	@Test
	public void localCampaignNotificationOpensTheStore() throws Exception {
		starter.leave();
		AppStarter.pass(Duration.ofHours(1));
		Activity store = tapNotification();
		assertSame(main, store);
		assertTrue(((MainActivity) store).isRunning());
		TestProcess.await("the store's products", () -> AppStarter.texts(store).containsAll(Arrays.asList("Classic", "Ocean")));
	}

	/** A push's link to a screen the app lacks, tapped with the app in the background, opens the main screen (made anew). */
	@Test
	public void pushLinkToAnUnknownScreenOpensTheMainScreen() throws Exception {
		starter.leave();
		AppStarter.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(main.getPackageName())
				.putExtra("title", "Page").putExtra(BatchPushData.EXTRA_DEEPLINK, "gingerpage://nothing"));
		Activity front = tapNotification();
		assertEquals(MainActivity.class, front.getClass());
		assertNotSame(main, front);
		assertTrue(((MainActivity) front).isRunning());
	}
}
