package com.evvofen.android.google;

/**
 * Told how a Google sign-in ended.
 */
public interface GooglePlusConnectionListener {

	void onConnectSuccess(GooglePlusInfo aGooglePlusInfo);

	void onConnectFail(String aError);

	void onConnectCanceled();
}
