// Stand-in for Google Play services auth.api.Auth (not served): Google sign-in is not available here.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.UnavailableApi;

public final class Auth {

	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = UnavailableApi.create("Auth.GOOGLE_SIGN_IN_API");

	public static final SignInApi GoogleSignInApi = new SignInApi();

	private Auth() {
	}

	public static final class SignInApi {
		/** The action of the sign-in screen, whose stand-in answers "not available". */
		public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

		SignInApi() {
		}

		public Intent getSignInIntent(GoogleApiClient aClient) {
			return new Intent(ACTION_SIGN_IN).setClass(aClient.getContext(), SignInStandInActivity.class);
		}

		public PendingResult<Status> signOut(GoogleApiClient aClient) {
			return PendingResults.immediatePendingResult(UnavailableApi.notAvailable("Google sign-in"));
		}

		/**
		 * Ignores aData and always returns a result with no account and a not-available Status,
		 * where the library reads the sign-in outcome from the intent.
		 */
		public GoogleSignInResult getSignInResultFromIntent(Intent aData) {
			return new GoogleSignInResult(null, UnavailableApi.notAvailable("Google sign-in"));
		}
	}
}
