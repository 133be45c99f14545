// Stand-in for the Google sign-in screen of Play services (not served): it answers at once, with no account, so the caller's failure path runs.
package com.google.android.gms.auth.api;

import android.app.Activity;
import android.os.Bundle;

public class SignInStandInActivity extends Activity {

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// Neither OK nor canceled: the sign-in ended without an account (Auth.GoogleSignInApi reads it as "not available").
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
