/*
 * Covers the app's start and its main screen: the launcher's start through onboarding to the
 * editor, the drawer's switch to Translate, language detection in Translate, a share that must
 * leave the main screen counted as alive, and onboarding's Retry when offline. Each test starts a
 * new process with TestProcess and launches through AppStarter. AppStarter.settle is called with a
 * time in milliseconds before views are read, and TestProcess.await polls a condition under a
 * description. Drawer rows are tapped through ScreensTest.tapDrawerRow.
 */
package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.page.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** The launcher's start goes through the onboarding, which has the anonymous account made, to the editor. */
	@Test
	public void launcherStartCreatesTheAnonymousAccountAndShowsTheEditor() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Activity screen = new AppStarter().launch();

		// The launch ends on MainActivity with the anonymous account already made, so the
		// onboarding finished without any taps.
		assertEquals(MainActivity.class, screen.getClass());
		assertTrue(Pref.getPref().isUserCreated());
		View editor = screen.findViewById(R.id.txtEditor);
		assertNotNull(editor);
		assertTrue(editor.isShown());

		((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		AppStarter.settle(1000);
		// texts collects the strings shown on the screen, and the list doubles as the failure
		// message.
		List<String> drawer = AppStarter.texts(screen);
		assertTrue(drawer.toString(), drawer.containsAll(Arrays.asList("Write", "Translate", "Dictionary", "Synonyms",
				"Favorites", "Settings", "Send feedback")));

		// Its Translate takes the editor's place once the switch's animation has run, and the drawer closes.
		ScreensTest.tapDrawerRow(screen, "Translate");
		AppStarter.settle(1000);
		// Being detached from the window shows that the Translate screen replaced the editor
		// rather than covering it.
		assertFalse(editor.isAttachedToWindow());
		assertFalse(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertTrue(AppStarter.texts(screen).contains("Detect language"));
	}

	/** Translate detects the language of each text written: French, then German, which is sent from German; a language chosen by hand then stays. */
	@Test
	public void translateDetectsTheLanguageOfEachText() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Activity screen = new AppStarter().launch();
		ScreensTest.tapDrawerRow(screen, "Translate");
		AppStarter.settle(1000);
		// The left spinner inside LangaugeLayout holds the language the text is sent from.
		Spinner from = (Spinner) screen.findViewById(R.id.LangaugeLayout).findViewById(R.id.leftLanguagesSpinner);
		EditText field = (EditText) screen.findViewById(R.id.txtTyping);
		field.setText("Bonjour tout le monde, je suis très content de vous voir aujourd'hui.");
		awaitLanguage(from, "French");
		// The field is emptied between the two texts, so the German one is typed as a new text.
		field.setText("");
		field.setText("Guten Morgen, ich freue mich sehr, dich heute wieder zu sehen.");
		awaitLanguage(from, "German");
		screen.findViewById(R.id.btnTranslate).performClick();
		// Each poll settles for 200 ms before reading lblTranslation, so the translation's answer
		// has time to arrive.
		TestProcess.await("the translation", () -> {
			AppStarter.settle(200);
			return ((TextView) screen.findViewById(R.id.lblTranslation)).getText().toString().startsWith("Guten Morgen");
		});
		// Detection kept German selected through the translation.
		assertEquals("German", from.getSelectedItem().toString());

		// The language chosen by hand after that is the one the text is sent from.
		for (int i = 0; i < from.getCount(); i++)
			if ("Italian".equals(String.valueOf(from.getItemAtPosition(i))))
				from.setSelection(i);
		AppStarter.settle(1000);
		((TextView) screen.findViewById(R.id.lblTranslation)).setText("");
		// lblTranslation was emptied just before this click, so the wait below passes only on the
		// new answer.
		screen.findViewById(R.id.btnTranslate).performClick();
		TestProcess.await("the second translation", () -> {
			AppStarter.settle(200);
			return ((TextView) screen.findViewById(R.id.lblTranslation)).getText().length() > 0;
		});
		// The language chosen by hand is not replaced by detection after the send.
		assertEquals("Italian", from.getSelectedItem().toString());
	}

	private static void awaitLanguage(Spinner aFrom, String aLanguage) throws Exception {
		TestProcess.await(aLanguage + " detected", () -> {
			AppStarter.settle(200);
			return aLanguage.equals(String.valueOf(aFrom.getSelectedItem()));
		});
	}

	/** A copy through the share helper, which finishes at once, leaves the main screen counted as alive. */
	@Test
	public void aShareLeavesTheMainScreenAlive() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		new AppStarter().launch();
		// A share_clipboard view intent that carries the text to copy in its text extra.
		Intent copy = new Intent(Intent.ACTION_VIEW, Uri.parse("share_clipboard")).putExtra("text", "Hello");
		// setup brings the helper up and destroy ends it, so its whole life passes before the
		// check.
		Robolectric.buildActivity(ShareHelperActivity.class, copy).setup().destroy();
		assertTrue(AppController.getInstance().isMainActivityAlive());
	}

	/** Without a network the onboarding can't have the account made and offers its Retry. */
	@Test
	public void onboardingOffersRetryWhenTheServiceCannotBeReached() throws Exception {
		// This test does not start ServiceStandIn. The connectivity shadow reports both Wi-Fi and
		// the active network as disconnected, and this is set before the new process so the app
		// starts offline.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(none);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
		TestProcess.newProcess();
		Activity screen = new AppStarter().launch();
		// Three seconds let the onboarding's attempt fail and show its Retry button.
		AppStarter.settle(3000);

		// The app stays on OnBoardingActivity instead of reaching MainActivity.
		assertEquals(OnBoardingActivity.class, screen.getClass());
		assertTrue(screen.findViewById(R.id.splashScreenRertyBtn).isShown());
	}
}
