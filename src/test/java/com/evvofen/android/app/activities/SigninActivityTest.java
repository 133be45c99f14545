/*
 * Drives the sign-in screens through Robolectric: each test makes sure ServiceStandIn is running,
 * starts a fresh app process with TestProcess and launches through AppStarter, whose follow hands
 * back the screen that a click led to. Steps click views by id, and awaitMessage waits for a
 * dialog's text. After each stage the account state is read back from Pref. signUpWithEmail is
 * public so other tests can reach a signed-up state the same way.
 */
package com.evvofen.android.app.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.page.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

	/**
	 * The drawer's Sign up makes the account with an e-mail and a password; Settings' Sign out leads to
	 * the log-in screen, where a wrong password is refused, Forgot password sends its e-mail and the
	 * right password signs the same account in again.
	 */
	@Test
	public void signUpSignOutAndSignInAgain() throws Exception {
		// The service is made ready before the new process, so the app launched after it has
		// something to call.
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		Activity main = starter.launch();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		// nanoTime gives each run a new address, so repeated runs against the same running service
		// don't sign up the same e-mail twice.
		String email = "signup" + System.nanoTime() + "@example.com";
		signUpWithEmail(starter.follow(main), email);
		assertEquals(Pref.AppState.Registered, Pref.getPref().getAppState());
		assertEquals(email, Pref.getPref().getUserEmail());
		// Kept so the end of the test can check that signing in again gives back the same user id,
		// not a new account.
		String user = Pref.getPref().getGingerUserID();

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ViewGroup bottomRows = (ViewGroup) main.findViewById(R.id.sideMenuListBottomLayout);
		// Bottom drawer rows are matched by their lblTopic text, so if no row reads exactly
		// Settings, nothing is clicked.
		for (int i = 0; i < bottomRows.getChildCount(); i++)
			if ("Settings".equals(((TextView) bottomRows.getChildAt(i).findViewById(R.id.lblTopic)).getText().toString()))
				bottomRows.getChildAt(i).performClick();
		// Gives the Settings screen a second to come up before btnLogout is looked up on main.
		AppStarter.settle(1000);
		main.findViewById(R.id.btnLogout).performClick();
		Activity signin = starter.follow(main);
		// Signing out moves the state from Registered back to Provisioned.
		assertEquals(Pref.AppState.Provisioned, Pref.getPref().getAppState());

		signin.findViewById(R.id.btnEmailConnectionLogIn).performClick();
		((EditText) signin.findViewById(R.id.txtEmail)).setText(email);
		((EditText) signin.findViewById(R.id.txtPassword)).setText("wrong12");
		// The password typed here differs from the secret12 that signUpWithEmail used, so this
		// sign-in must be refused.
		signin.findViewById(R.id.btnSignIn).performClick();
		awaitMessage("The e-mail or password is incorrect");
		signin.findViewById(R.id.lblForgotPassword).performClick();
		// Forgot password opens a dialog, and its OK sends the reset e-mail for the address still
		// in txtEmail.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		awaitMessage("We sent you an e-mail with a link to reset your password.");
		((EditText) signin.findViewById(R.id.txtPassword)).setText("secret12");
		// txtEmail still holds the address typed before; only the password changes, to the one set
		// at sign-up.
		signin.findViewById(R.id.btnSignIn).performClick();
		assertEquals(MainActivity.class, starter.follow(signin).getClass());
		assertEquals(Pref.AppState.Registered, Pref.getPref().getAppState());
		assertEquals(user, Pref.getPref().getGingerUserID());
	}

	/**
	 * Google and Facebook, which can't be had, end without an account and the sign-up options come
	 * back (Facebook's with its message); an empty e-mail gets its message.
	 */
	@Test
	public void googleFacebookAndAnEmptyEmailEndInTheirFailurePaths() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		Activity main = starter.launch();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		main.findViewById(R.id.btnSignUp).performClick();
		Activity signup = starter.follow(main);

		signup.findViewById(R.id.btnGoogleConnectSignin).performClick();
		starter.follow(signup);
		assertEquals(View.VISIBLE, signup.findViewById(R.id.allOptionsLayout).getVisibility());
		signup.findViewById(R.id.btnFacebookConnectSignin).performClick();
		starter.follow(signup);
		awaitMessage("Could not connect to Facebook. Please check your internet connection.");
		assertEquals(View.VISIBLE, signup.findViewById(R.id.allOptionsLayout).getVisibility());

		signup.findViewById(R.id.btnEmailConnectionSignin).performClick();
		((EditText) signup.findViewById(R.id.txtPasswordReg)).setText("secret12");
		signup.findViewById(R.id.btnSignIn).performClick();
		awaitMessage("Please enter your e-mail");
		assertEquals(Pref.AppState.Provisioned, Pref.getPref().getAppState());
	}

	/** Signs up with aEmail on the open sign-up screen's e-mail form; returns once the screen closed. */
	public static void signUpWithEmail(Activity aSignup, String aEmail) throws Exception {
		// The e-mail form is opened first, and only then are its address and password fields
		// filled.
		aSignup.findViewById(R.id.btnEmailConnectionSignin).performClick();
		((EditText) aSignup.findViewById(R.id.txtEmailReg)).setText(aEmail);
		((EditText) aSignup.findViewById(R.id.txtPasswordReg)).setText("secret12");
		aSignup.findViewById(R.id.btnSignIn).performClick();
		// The sign-up screen finishing counts as the sign-up being done; the caller then reads the
		// results from Pref.
		TestProcess.await("the sign-up", () -> aSignup.isFinishing());
	}

	private static void awaitMessage(String aMessage) throws Exception {
		// Passes once the latest dialog is showing and its android.R.id.message text equals
		// aMessage exactly.
		TestProcess.await("the message: " + aMessage, () -> {
			Dialog shown = ShadowDialog.getLatestDialog();
			TextView message = shown == null ? null : (TextView) shown.findViewById(android.R.id.message);
			return shown.isShowing() && message != null && aMessage.equals(message.getText().toString());
		});
	}
}
