package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.page.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

	/** The drawer's Sign up: an e-mail and a password make the account on the users service. */
	@Test
	public void signUpWithEmailFromTheDrawer() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		Activity main = starter.launch();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		Activity signup = starter.follow(main);
		signup.findViewById(R.id.btnEmailConnectionSignin).performClick();
		String email = "signup" + System.nanoTime() + "@example.com";
		((EditText) signup.findViewById(R.id.txtEmailReg)).setText(email);
		((EditText) signup.findViewById(R.id.txtPasswordReg)).setText("secret12");
		signup.findViewById(R.id.btnSignIn).performClick();
		TestProcess.await("the sign-up", () -> signup.isFinishing());

		assertEquals(Pref.AppState.Registered, Pref.getPref().getAppState());
		assertEquals(email, Pref.getPref().getUserEmail());
	}
}
