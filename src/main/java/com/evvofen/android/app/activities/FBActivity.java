package com.evvofen.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.internal.utils.NetworkUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook login for the sign-in screen. A successful login is followed by a request for the
 * user's "me" data; the outcome of each step reaches the subclass through the abstract callbacks.
 */
public abstract class FBActivity extends GingerBaseActivity {

	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday");
	/**
	 * The "me" fields the sign-in reads: id, email and names for the account, the rest for the
	 * extra info sent to the server.
	 */
	private static final String ME_FIELDS = "id,email,first_name,last_name,gender,birthday,languages,work";

	/**
	 * Set by the subclass in setLayout; it starts the login through onLoginClick.
	 */
	protected OnClickListener onFBButtonListener;

	private CallbackManager iCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(iCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult aResult) {
				requestMeData(aResult.getAccessToken());
			}

			@Override
			public void onCancel() {
				onFacebookOperationCanceled();
			}

			@Override
			public void onError(FacebookException aError) {
				onFacebookSessionError(aError);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login activity reports back here.
		iCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public OnClickListener getOnFBButtonListener() {
		return onFBButtonListener;
	}

	/**
	 * Starts the Facebook login. Offline nothing starts: the session error is reported and false
	 * is returned.
	 */
	protected boolean onLoginClick() {
		if (!NetworkUtils.isConnected(this)) {
			onFacebookSessionError(new FacebookException("No internet connection"));
			return false;
		}
		LoginManager.getInstance().logInWithReadPermissions(this, READ_PERMISSIONS);
		return true;
	}

	protected void facebookLogout() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Takes back every permission the user gave the app, so a later login asks again.
	 */
	protected void revokeUserLogin(String aUserId) {
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + aUserId + "/permissions", null, HttpMethod.DELETE).executeAsync();
	}

	private void requestMeData(final AccessToken aAccessToken) {
		GraphRequest request = GraphRequest.newMeRequest(aAccessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject aObject, GraphResponse aResponse) {
				if (aResponse.getError() != null || aObject == null) {
					onRequestFacebookMEFailure(aResponse.getError());
				} else {
					onRequestFacebookMEData(new GraphUserWithInfo(aAccessToken, aObject));
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", ME_FIELDS);
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Sets onFBButtonListener and hangs it on the given Facebook button.
	 */
	protected abstract void setLayout(View aFacebookButton);

	protected abstract void onFacebookOperationCanceled();

	protected abstract void onFacebookSessionError(Throwable aError);

	protected abstract void onRequestFacebookMEData(GraphUserWithInfo aUser);

	protected abstract void onRequestFacebookMEFailure(FacebookRequestError aError);
}
