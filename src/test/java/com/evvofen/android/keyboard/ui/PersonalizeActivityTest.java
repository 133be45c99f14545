/*
 * Drives the app from its launch through the set-up to the themes store. With the keyboard enabled
 * but not the default, the app opens the wizard. Once the keyboard is made the default and the
 * wizard regains the focus, the third step opens Personalize. Its Themes button opens the store,
 * and the test waits for the store's product list.
 */
package com.evvofen.android.keyboard.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Collections;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.activities.GingerStoreActivity;
import com.evvofen.android.installer.R;
import com.evvofen.android.internal.Definitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PersonalizeActivityTest {

	/**
	 * The keyboard enabled but not picked, the app starts in the set-up; picked, its third step
	 * opens Personalize with no keyboard language chosen yet, whose Themes open the store.
	 */
	@Test
	public void setUpOpensPersonalizeWhoseThemesOpenTheStore() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		// This is the only enabled input method, and DEFAULT_INPUT_METHOD is still unset, so the
		// app sees the keyboard enabled but not picked.
		InputMethodInfo keyboard = new InputMethodInfo(app.getPackageName(), Definitions.GINGER_KEYBOARD_CLASS_NAME, "Keyboard", null);
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Collections.singletonList(keyboard));
		AppStarter starter = new AppStarter();
		Activity wizard = starter.launch();
		assertEquals(InstallationWizardActivity.class, wizard.getClass());
		// The user picks the keyboard in the system's picker, which gives the set-up the focus back.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				app.getPackageName() + "/" + Definitions.GINGER_KEYBOARD_CLASS_NAME);
		// The wizard is told it has the focus again, which is when it sees the new default.
		wizard.onWindowFocusChanged(true);
		AppStarter.settle(1000);
		wizard.findViewById(R.id.btnBgStepTree).performClick();
		Activity personalize = starter.follow(wizard);

		assertEquals(PersonalizeActivity.class, personalize.getClass());
		assertEquals("", ((TextView) personalize.findViewById(R.id.lblLanguages)).getText().toString());
		personalize.findViewById(R.id.btnThemes).performClick();
		Activity store = starter.follow(personalize);
		assertEquals(GingerStoreActivity.class, store.getClass());
		TestProcess.await("the store's products", () -> {
			AppStarter.settle(200);
			return AppStarter.texts(store).contains("Classic");
		});
	}
}
