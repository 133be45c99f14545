package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.page.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	private void tapDrawerRow(String aName) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ListView list = (ListView) main.findViewById(R.id.sideMenuList);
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

	/** Spelling book loads its start page; Personal dictionary, once signed up, the user's page. */
	@Test
	public void drawerOpensTheSpellingBookAndThePersonalDictionary() throws Exception {
		tapDrawerRow("Spelling book");
		Activity book = starter.follow(main);
		assertEquals(SpellingBookActivity.class, book.getClass());
		assertEquals("http://www.wordcheck.example/english-online/spelling-book?media=android", loadedUrl(book));

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		Activity signup = starter.follow(main);
		signup.findViewById(R.id.btnEmailConnectionSignin).performClick();
		((EditText) signup.findViewById(R.id.txtEmailReg)).setText("dictionary" + System.nanoTime() + "@example.com");
		((EditText) signup.findViewById(R.id.txtPasswordReg)).setText("secret12");
		signup.findViewById(R.id.btnSignIn).performClick();
		TestProcess.await("the sign-up", () -> signup.isFinishing());
		tapDrawerRow("Personal dictionary");
		Activity dictionary = starter.follow(main);
		assertEquals(PersonalDictionaryActivity.class, dictionary.getClass());
		assertEquals("https://www.dictionary-service.example/PersonalDictionary/" + Pref.getPref().getUserToken() + "/?media=android",
				loadedUrl(dictionary));
	}

	/**
	 * A spelling book link opens its page; gingerpage:// links open the store with the stand-in's
	 * products, the theme creator (whose Next and Create save a theme and select it) and the upgrades.
	 */
	@Test
	public void linksOpenTheirScreens() throws Exception {
		String word = "https://www.wordcheck.example/english-online/misspelling/recieve-receive";
		Activity book = starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse(word)));
		assertEquals(word + "?media=android", loadedUrl(book));

		starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://store")));
		TestProcess.await("the store's products", () -> AppStarter.texts(main).containsAll(Arrays.asList("Classic", "Ocean")));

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
}
