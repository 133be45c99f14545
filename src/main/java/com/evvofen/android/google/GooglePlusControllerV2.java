/*
 * Signs a user in with the Google Sign-In API and reports the account to a
 * GooglePlusConnectionListener. The constructor builds a client auto-managed by the activity,
 * requesting the email address. signIn starts the sign-in activity under RC_SIGN_IN. The host must
 * forward onActivityResult, which turns the returned intent into a GoogleSignInResult.
 * handleSignInResult maps it to the listener's onConnectCanceled, onConnectSuccess or
 * onConnectFail.
 */
package com.evvofen.android.google;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GooglePlusControllerV2 implements GoogleApiClient.OnConnectionFailedListener{

	private static final boolean DBG = false;

	private AppCompatActivity iActivity;
	private GoogleApiClient iGoogleApiClient;
	private GooglePlusConnectionListener iConnectionListener;

	/**
	 * Request code the host's onActivityResult must pass through unchanged; results with other
	 * codes are ignored.
	 */
	public static final int RC_SIGN_IN = 3275;

	private static final String TAG = GooglePlusControllerV2.class.getSimpleName();

	public GooglePlusControllerV2(AppCompatActivity aActivity){
		iActivity = aActivity;
		buildApi();
	}

	/**
	 * enableAutoManage ties connect and disconnect to the activity's lifecycle, which is why
	 * onStart and onStop have nothing to do.
	 */
	private void buildApi(){
		//configure the google sign in api
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build();

		//build the api client
		iGoogleApiClient = new GoogleApiClient.Builder(iActivity.getApplicationContext())
			.enableAutoManage(iActivity /* FragmentActivity */, this /* OnConnectionFailedListener */)
			.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			.build();
	}

	public void onStart(){
	}

	public void onStop(){
	}

	/**
	 * Each call replaces the listener that the next sign-in result is reported to.
	 */
	public void signIn(GooglePlusConnectionListener aGooglePlusConnectionListener) {
		iConnectionListener = aGooglePlusConnectionListener;

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(iGoogleApiClient);
		iActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public void signOut() {
		try{
			Auth.GoogleSignInApi.signOut(iGoogleApiClient);
		}
		catch (IllegalStateException e){
			// Ignored: the client is not connected
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult aConnectionResult) {
		// Connection failures are not handled
	}

	//Call this from the onActivityResult of the activity implementing this feature
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(resultCode, result);
		}
	}

	private void handleSignInResult(int resultCode, GoogleSignInResult result) {
		// A cancelled result is checked first, so it reports onConnectCanceled without looking at
		// the result's success.
		if(resultCode == Activity.RESULT_CANCELED){
			if (iConnectionListener != null) {
				iConnectionListener.onConnectCanceled();
			}
		}
		else if (result.isSuccess()) {
			// Signed in successfully
			GoogleSignInAccount acct = result.getSignInAccount();

			String firstName = "";
			String lastName = "";
			String fullName = acct.getDisplayName();
			if(fullName != null){
				// Splits the display name on spaces: the first word becomes the first name and the
				// second the last name. For example "A B C" gives "A" and "B", and "A" alone
				// leaves the last name "".
				String nameArray[] = fullName.split(" ");
				if(nameArray != null && nameArray.length >=1){
					firstName = nameArray[0];
				}
				if(nameArray != null && nameArray.length >=2){
					lastName = nameArray[1];
				}
			}

			GooglePlusInfo retVal = new GooglePlusInfo(acct.getId(), acct.getEmail(), firstName, lastName);

			if (iConnectionListener != null) {
				iConnectionListener.onConnectSuccess(retVal);
			}
		}
		else {
			// Sign-in failed
			if (iConnectionListener != null) {
				// The failure is passed on as the result's status message.
				iConnectionListener.onConnectFail(result.getStatus().getStatusMessage());
			}
		}
	}
}
