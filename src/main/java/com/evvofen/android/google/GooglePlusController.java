/*
 * Signs a user in through the Play services Plus API and reads back their profile, resolving
 * connection failures through resolution intents or an error dialog. The host must call init
 * first, then forward onStart/onStop, onActivityResult and its onCreateDialog (through getDialog)
 * to this object. Failures reported to onConnectionFailed keep their resolution and error code.
 * signIn or the sign-in button then launches that resolution, and a RESULT_OK result reconnects in
 * STATE_SIGN_IN so the next failure is resolved at once. onConnected loads the current Person and
 * passes a GooglePlusInfo to the listener. mSignInProgress, shared with the nested click listeners
 * and dialog callbacks, tracks which of the STATE_* phases is active.
 */
package com.evvofen.android.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvofen.android.internal.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class GooglePlusController implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	private static final boolean DBG = false;
	
	/**
	 * Dialog id passed to showDialog in resolveSignInError and matched again in getDialog.
	 */
	public static final int DIALOG_PLAY_SERVICES_ERROR = 0;
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_SIGN_IN = 1;
	public static final int STATE_IN_PROGRESS = 2;
	/**
	 * Request code shared by the resolution intent and the error dialog, so both results come back
	 * through the RC_SIGN_IN case in onActivityResult.
	 */
	public static final int RC_SIGN_IN = 0;
	public static final String SAVED_PROGRESS = "sign_in_progress";
	/**
	 * Cached profile, filled in onConnected or lazily by getConnectedUser and read by the name and
	 * id getters.
	 */
	Person currentUser;
	
	
	private Activity mainActivity; 
	private GoogleApiClient mGoogleApiClient;
	private GooglePlusConnectionListener mConnectionListener;

	/**
	 * Holds one of the STATE_* values; onConnectionFailed reads it to decide whether to ignore,
	 * record or resolve a failure.
	 */
	private int mSignInProgress; 
	/**
	 * Resolution and error code from the latest onConnectionFailed; a null intent makes
	 * resolveSignInError show the dialog built from mSignInError instead.
	 */
	private PendingIntent mSignInIntent;
	private int mSignInError;
	private ConnectionResult mConnectionResult;
	private SignInOnClickListener signInOnClickListener;
	private SignOutOnClickListener signOutOnClickListener;

	private static final String TAG = GooglePlusController.class.getSimpleName();
	
	/**
	 * Must run before any other method, because they dereference mGoogleApiClient without checking
	 * it. It registers this object for both connection callbacks.
	 */
	public void init(Context context, Activity activity){
		mainActivity = activity;
		mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login")) 
	            .build();
	}
	
	public void onStart(){
		mGoogleApiClient.connect();
	}
	
	public void onStop(){
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	/**
	 * The first call creates the listener and sets the controller's listener. Later calls return
	 * that same instance and ignore their argument.
	 */
	public SignInOnClickListener getSignInListener(GooglePlusConnectionListener aGooglePlusConnectionListener){
		if (signInOnClickListener == null) {
			signInOnClickListener = new SignInOnClickListener(aGooglePlusConnectionListener);
		}
		
		return (signInOnClickListener);
	}
	
	/**
	 * Returns the lazily created sign-out listener.
	 */
	public SignOutOnClickListener getSignOutListener(){
		if (signOutOnClickListener == null) {
			signOutOnClickListener = new SignOutOnClickListener();
		}
		
		return (signOutOnClickListener);
	}
	
	/**
	 * Returns "" unless the client is connected and a Person is available; a null display name
	 * also becomes "".
	 */
	public String getName(){
		String retVal = "";
		
		if (mGoogleApiClient.isConnected() && getConnectedUser()){
		    retVal = currentUser.getDisplayName();
		    if (retVal == null) {
				retVal = "";
			}
		}
		return retVal;
	}
	
	public String getFirstName(){
		String retVal = "";
		
		// The getName() null check keeps a profile without a structured name from throwing; the
		// given name itself is returned as is.
		if (mGoogleApiClient.isConnected() && getConnectedUser() && currentUser.getName() != null){
		    retVal = currentUser.getName().getGivenName();
		}
		
		return retVal;
	}
	
	public String getLastName(){
		String retVal = "";
		
		if (mGoogleApiClient.isConnected()  && getConnectedUser() && currentUser.getName() != null){
		    retVal = currentUser.getName().getFamilyName();
		}
		
		return retVal;
	}
	
	/**
	 * Unlike the other getters, this one checks the client for null and reads the account name
	 * rather than the Person. A SecurityException is printed and "" returned.
	 */
	public String getEmail(){
		String retVal = "";
		
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				try {
					retVal = Plus.AccountApi.getAccountName(mGoogleApiClient);
				} catch (SecurityException e) {		
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}

	public String getId(){
		String retVal = "";
		
		if (mGoogleApiClient.isConnected() && getConnectedUser()){
			String id = currentUser.getId();
			if (id != null) {
				retVal = id;
			}
		}
				
		return retVal;
	}

	public int getmSignInProgress() {
		return (mSignInProgress);
	}

	public void setmSignInProgress(int aSignInProgress) {
		mSignInProgress = aSignInProgress;
	}

	public int getmSignInError() {
		return mSignInError;
	}

	public void setmSignInError(int mSignInError) {
		this.mSignInError = mSignInError;
	}

	@Override
	public void onConnectionFailed(ConnectionResult aResult) {
		// While a resolution is on screen (STATE_IN_PROGRESS), further failures are dropped so a
		// second resolution is not started over it.
		if (mSignInProgress != STATE_IN_PROGRESS) {
			mSignInIntent = aResult.getResolution();
			mSignInError = aResult.getErrorCode();

			// Failures are resolved at once only after the user has asked to sign in. In
			// STATE_DEFAULT they are just stored for a later signIn or click.
			if (mSignInProgress == STATE_SIGN_IN) {
				resolveSignInError();
			}
		}
	}
	
    // Called once the client has connected; reports the signed-in user to the listener
	@Override
	public void onConnected(Bundle connectionHint) {
		// Reloads the Person so the getters below reflect the account that just connected.
		currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		GooglePlusInfo googlePlusInfo = new GooglePlusInfo(getId(), getEmail(), getFirstName(), getLastName());
		
		if (mConnectionListener != null) {
			mConnectionListener.onConnectSuccess(googlePlusInfo);
		}
		
		// Back to STATE_DEFAULT, so a later failure is only recorded, not resolved automatically.
		mSignInProgress = STATE_DEFAULT;
	}
	
	/**
	 * Fetches the Person on first need; false means the getters fall back to "".
	 */
	private boolean getConnectedUser() {
		if (currentUser == null) {
			currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		}
		
		return (currentUser != null);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		mGoogleApiClient.connect();
	}

	public void onActivityResult(
		int requestCode, 
		int responseCode, 
		Intent intent,
		Activity activity) {
		
		switch (requestCode) {
		case RC_SIGN_IN:
			// RESULT_OK moves to STATE_SIGN_IN: if the reconnect below fails again,
			// onConnectionFailed resolves that failure straight away.
			if (responseCode == Activity.RESULT_OK) {
				mSignInProgress = STATE_SIGN_IN;
			} else {
				Log.e(TAG, "Google Play services resolution cancelled");
				mSignInProgress = STATE_DEFAULT;
			
				if (mConnectionListener != null) {
					mConnectionListener.onConnectFail("Google Play services resolution cancelled");
				}
			}

			// Reconnects after either outcome, skipping connect when a connection attempt is
			// already running.
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
			break;
		}	
	}
	
	/**
	 * If already connected, the listener is told at once. If idle, the stored failure is resolved.
	 * If connecting, nothing happens here and onConnected reports later.
	 */
	public void signIn(GooglePlusConnectionListener aGooglePlusConnectionListener) {
		this.mConnectionListener = aGooglePlusConnectionListener;
		
		if (mGoogleApiClient.isConnected()) {
			GooglePlusInfo googlePlusInfo = new GooglePlusInfo(getId(), getEmail(), getFirstName(), getLastName());
			mConnectionListener.onConnectSuccess(googlePlusInfo);
		}
		else if (!mGoogleApiClient.isConnecting()) {
			resolveSignInError();
		}	
	}
	
	public void signOut() {
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}
	
	
    /* A helper method to resolve the current ConnectionResult error. */
    private void resolveSignInError() {
		// STATE_IN_PROGRESS is set before launching, so failures that arrive while the resolution
		// screen is open are ignored.
		if (mSignInIntent != null) {
			try {
				mSignInProgress = STATE_IN_PROGRESS;
				mainActivity.startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, 
						null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the sign-in
				// state and attempt to connect to get an updated ConnectionResult.
				Log.i(TAG, "Sign in intent could not be sent: "
						+ e.getLocalizedMessage());
				mSignInProgress = STATE_SIGN_IN;
				mGoogleApiClient.connect();
			}
		} else {
			// Google Play services wasn't able to provide an intent for some
			// error types, so we show the default Google Play services error
			// dialog which may still start an intent on our behalf if the
			// user can resolve the issue.
			mainActivity.showDialog(DIALOG_PLAY_SERVICES_ERROR );
		}
    }

    /**
     * Only DIALOG_PLAY_SERVICES_ERROR yields a dialog; any other id returns null.
     */
    public Dialog getDialog(int id) {
		Dialog retVal = null;
		
		switch (id) {
		case DIALOG_PLAY_SERVICES_ERROR:
			// A recoverable error gets the Play services dialog, whose action returns through
			// onActivityResult with RC_SIGN_IN. Cancelling it resets the state and reports
			// failure.
			if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
				retVal = GooglePlayServicesUtil.getErrorDialog(mSignInError,
						mainActivity, RC_SIGN_IN, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.e(TAG, "Google Play services resolution cancelled");
								mSignInProgress = STATE_DEFAULT;
							
								if (mConnectionListener != null) {
									mConnectionListener.onConnectFail("Google Play services resolution cancelled");
								}
							}
						});
			} else {
				// An unrecoverable error gets a plain alert; closing it only logs the error code
				// and resets the state, and the listener is not notified.
				retVal = new AlertDialog.Builder(mainActivity)
						.setMessage(R.string.play_services_error)
						.setPositiveButton(R.string.play_services_error_close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Log.e(TAG, "Google Play services error could not be "
												+ "resolved: " + mSignInError);
										mSignInProgress = STATE_DEFAULT;
									}
								}).create();
			}
		default:
			break;
		}
		
		return(retVal);
	}

	public class SignInOnClickListener implements View.OnClickListener {

		/**
		 * Sets the controller's listener, replacing any one set earlier by signIn.
		 */
		public SignInOnClickListener(GooglePlusConnectionListener aGooglePlusConnectionListener) {
			mConnectionListener = aGooglePlusConnectionListener;
		}
		
		@Override
		public void onClick(View view) {
			// Clicks are ignored while the client is connecting; otherwise the last recorded
			// failure is resolved.
			if (!mGoogleApiClient.isConnecting()) {
				resolveSignInError();
			}
		}
	}

	public class SignOutOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!mGoogleApiClient.isConnecting()) {
				// We only process button clicks when GoogleApiClient is not transitioning
				// between connected and not connected.
				if (mGoogleApiClient.isConnected()) {
					// After the default account is cleared, the client reconnects at once, so the
					// next outcome arrives through onConnected or onConnectionFailed.
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					Toast.makeText(mainActivity, "User disconnected!", Toast.LENGTH_LONG).show();
					mGoogleApiClient.disconnect();
					mGoogleApiClient.connect();
				}
				else {
					Toast.makeText(mainActivity, "User ALREADY disconnected!", Toast.LENGTH_LONG).show();
				}
			}	
		}

	}

}
