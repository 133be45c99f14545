/*
 * Walks favorites end to end on the main screen. Tapping Favorites without an account opens the
 * pop-up sign-up. After that, the editor's favorite action adds a text, updates it and adds
 * another, and the Favorites list is searched and a row deleted. Toasts and list contents are
 * awaited by polling: awaitToast clears the toast after each match, and awaitFavorites compares
 * the list's items in order.
 */
package com.evvofen.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.activities.ScreensTest;
import com.evvofen.android.app.activities.SigninActivityPopupStyle;
import com.evvofen.android.app.activities.SigninActivityTest;
import com.evvofen.android.app.object.Favorite;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FavoritsFragmentTest {

	/**
	 * Favorites offers a user without an account to sign up; once signed up, the editor's text is added
	 * from the editor's menu, opened from the list and updated, a new text added, and the list (from the
	 * favorites service) is searched and a favorite deleted.
	 */
	@Test
	public void addUpdateListSearchAndDelete() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		Activity main = starter.launch();
		ScreensTest.tapDrawerRow(main, "Favorites");
		Activity signup = starter.follow(main);
		// A user with no account gets SigninActivityPopupStyle rather than the full sign-in
		// screen.
		assertEquals(SigninActivityPopupStyle.class, signup.getClass());
		SigninActivityTest.signUpWithEmail(signup, "favorites" + System.nanoTime() + "@example.com");
		// back on the main screen, signed up, the Favorites asked for open; Write goes back to the editor
		AppStarter.settle(1000);
		// After sign-up the main screen shows the Favorites that was asked for, empty for the new
		// account.
		assertTrue(AppStarter.texts(main).contains("No favorites to show"));
		ScreensTest.tapDrawerRow(main, "Write");
		AppStarter.settle(1000);

		((EditText) main.findViewById(R.id.txtEditor)).setText("Meet me at the station at noon.");
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		awaitToast("Added to favorites");
		ScreensTest.tapDrawerRow(main, "Favorites");
		awaitFavorites(main, "Meet me at the station at noon.");
		((ListView) main.findViewById(R.id.favorivsList)).getChildAt(0).findViewById(R.id.viewSwipContent).performClick();
		// Opening the first row puts that favorite back in the editor, so the next favorite action
		// counts as an update.
		AppStarter.settle(500);
		((EditText) main.findViewById(R.id.txtEditor)).setText("Meet me at the station at one.");
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		awaitToast("Favorite updated");
		// Clearing the editor drops the opened favorite, so the next text is added rather than
		// updating it.
		shadowOf(main).clickMenuItem(R.id.action_clear);
		((EditText) main.findViewById(R.id.txtEditor)).setText("Call me when you land.");
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		awaitToast("Added to favorites");

		ScreensTest.tapDrawerRow(main, "Favorites");
		// The newer text comes first, and awaitFavorites checks this order.
		awaitFavorites(main, "Call me when you land.", "Meet me at the station at one.");
		SearchView search = (SearchView) MenuItemCompat.getActionView(((MainActivity) main).getMainFragment().getMenu().findItem(R.id.action_search));
		// The second argument submits the query as well as setting it.
		search.setQuery("station", true);
		awaitFavorites(main, "Meet me at the station at one.");
		((ListView) main.findViewById(R.id.favorivsList)).getChildAt(0).findViewById(R.id.favoritesMoreButton).performClick();
		// The row's more button opens a popup window, and its delete item removes that favorite.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.fav_more_delete).performClick();
		awaitFavorites(main, "Call me when you land.");
	}

	private static void awaitToast(String aText) throws Exception {
		TestProcess.await("the toast " + aText, () -> aText.equals(ShadowToast.getTextOfLatestToast()));
		// Reset so that a later wait for the same text, such as the second Added to favorites,
		// can't match this toast.
		ShadowToast.reset();
	}

	/** Waits until the favorites list of the main screen aMain shows aTexts. */
	private static void awaitFavorites(Activity aMain, String... aTexts) throws Exception {
		TestProcess.await("the favorites " + Arrays.toString(aTexts), () -> {
			ListView list = (ListView) aMain.findViewById(R.id.favorivsList);
			List<String> shown = new ArrayList<>();
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
				shown.add(((Favorite) list.getAdapter().getItem(i)).getText());
			// The child count must match too, so the rows are laid out and not only held in the
			// adapter; while the list is missing, the shown list stays empty.
			return shown.equals(Arrays.asList(aTexts)) && list.getChildCount() == aTexts.length;
		});
	}
}
