package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.page.R;

import org.draterio.pckeyboard.ImeHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import start.AppStarter;
import stubs.server.ServiceStandIn;

/** The theme store's free theme and the themes the user creates: each is selected, and the keyboard draws with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GingerStoreActivityTest {

	private AppStarter starter;
	private Activity main;

	@Before
	public void launch() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		starter = new AppStarter();
		main = starter.launch();
	}

	/** The shown views whose text is aText in aView's tree, in layout order (a preview's after the list's). */
	static List<TextView> shown(View aView, String aText, List<TextView> aFound) {
		if (aView instanceof TextView && aView.isShown() && aText.contentEquals(((TextView) aView).getText()))
			aFound.add((TextView) aView);
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++)
			shown(((ViewGroup) aView).getChildAt(i), aText, aFound);
		return aFound;
	}

	/** In the store aStore, previews the free theme Classic and taps its FREE. */
	private static void takeClassic(Activity aStore) throws Exception {
		TestProcess.await("the store's products", () -> AppStarter.texts(aStore).contains("Classic"));
		View tile = shown(aStore.getWindow().getDecorView(), "Classic", new ArrayList<TextView>()).get(0);
		while (tile.findViewById(R.id.storeThemeRippleLayout) == null)
			tile = (View) tile.getParent();
		tile.findViewById(R.id.storeThemeRippleLayout).performClick();
		AppStarter.settle(1000);
		List<TextView> free = shown(aStore.getWindow().getDecorView(), "FREE", new ArrayList<TextView>());
		free.get(free.size() - 1).performClick();
	}

	/**
	 * A signed-up user typing in another app opens the store by a link (the keyboard is hidden) and
	 * takes the free theme Classic: the keyboard draws its keys (#37474F) when it comes back.
	 */
	@Test
	public void aFreeThemeIsDownloadedAndApplied() throws Exception {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		SigninActivityTest.signUpWithEmail(starter.follow(main), "themes" + System.nanoTime() + "@example.com");
		starter.leave();
		ImeHost keyboard = new ImeHost();
		takeClassic(starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://store"))));
		TestProcess.await("Classic selected", () -> "Classic".equals(ThemeProvider.getSelectedKeyboardThemeProps(main, true).getName()));

		starter.leave();
		assertTrue(keyboard.drawsKeyWith('q', 0xFF37474F));
		keyboard.close();
	}

	/** An anonymous user's FREE offers the sign-up; once signed up there, the theme is downloaded, selected and drawn. */
	@Test
	public void aFreeThemeAfterTheSignUpOffer() throws Exception {
		takeClassic(starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://store"))));
		Activity offer = starter.follow(main);
		assertTrue(AppStarter.texts(offer).toString(), AppStarter.texts(offer).contains("Join now and get new keyboard themes"));
		SigninActivityTest.signUpWithEmail(offer, "offer" + System.nanoTime() + "@example.com");
		TestProcess.await("Classic selected", () -> "Classic".equals(ThemeProvider.getSelectedKeyboardThemeProps(main, true).getName()));
		starter.leave();
		ImeHost keyboard = new ImeHost();
		assertTrue(keyboard.drawsKeyWith('q', 0xFF37474F));
		keyboard.close();
	}

	/** The theme creator's steps: a background colour, a swatch for the keys, Create and Just save. */
	private static void createTheme(Activity aCreator, int aSwatch) throws Exception {
		aCreator.findViewById(R.id.btnColors).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(aCreator).clickMenuItem(R.id.action_go_to_next_page);
		aCreator.findViewById(aSwatch).performClick();
		shadowOf(aCreator).clickMenuItem(R.id.action_create_theme);
		AppStarter.settle(2000);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnJustSave).performClick();
		AppStarter.settle(1000);
	}

	/** A pixel of aPreview is the red builder theme's letters (#F44336), give or take the JPEG's error. */
	private static boolean hasRed(Bitmap aPreview) {
		for (int y = 0; y < aPreview.getHeight(); y++)
			for (int x = 0; x < aPreview.getWidth(); x++) {
				int c = aPreview.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 110 && Color.blue(c) < 100)
					return true;
			}
		return false;
	}

	private static void tapPreference(PreferenceActivity aScreen, String aTitle) {
		for (int i = 0; i < aScreen.getPreferenceScreen().getPreferenceCount(); i++) {
			if (aTitle.contentEquals(aScreen.getPreferenceScreen().getPreference(i).getTitle())) {
				aScreen.getListView().performItemClick(aScreen.getListView().getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no setting " + aTitle);
	}

	/**
	 * A theme created with blue letters is selected and drawn; the keyboard settings' Keyboard theme
	 * lists it, its button creates one with red letters, whose card shows them, and choosing the
	 * first again has the keyboard draw it.
	 */
	@Test
	public void createdThemesAreDrawnAndChosenInKeyboardTheme() throws Exception {
		createTheme(starter.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerpage://create-theme"))), R.id.btnBlue);
		assertEquals("My Theme 1", ThemeProvider.getSelectedKeyboardThemeProps(main, true).getName());
		starter.leave();
		ImeHost keyboard = new ImeHost();
		assertTrue(keyboard.drawsKeyWith('q', 0xFF2196F3));

		PreferenceActivity settings = (PreferenceActivity) keyboard.quickSetting("Settings").get();
		tapPreference(settings, "Themes and layouts");
		PreferenceActivity layouts = (PreferenceActivity) starter.follow(settings);
		tapPreference(layouts, "Keyboard theme");
		Activity themes = starter.follow(layouts);
		AppStarter.settle(1000);
		themes.findViewById(R.id.createThemeFAB).performClick();
		createTheme(starter.follow(themes), R.id.btnRed);
		assertEquals("My Theme 2", ThemeProvider.getSelectedKeyboardThemeProps(main, true).getName());

		assertEquals(themes, starter.current());
		AppStarter.settle(1000);
		View card = (View) shown(themes.getWindow().getDecorView(), "My Theme 2", new ArrayList<TextView>()).get(0).getParent().getParent();
		assertTrue("its card shows its red letters", hasRed(((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageTheme)).getDrawable()).getBitmap()));
		View first = shown(themes.getWindow().getDecorView(), "My Theme 1", new ArrayList<TextView>()).get(0);
		((View) first.getParent().getParent()).findViewById(R.id.btnRipple).performClick();
		AppStarter.settle(1000);
		assertEquals("My Theme 1", ThemeProvider.getSelectedKeyboardThemeProps(main, true).getName());
		starter.leave();
		assertTrue(keyboard.drawsKeyWith('q', 0xFF2196F3));
		assertFalse(keyboard.drawsKeyWith('q', 0xFFF44336));
		keyboard.close();
	}
}
