package com.evvofen.android.app.activities;

import com.facebook.AccessToken;

import org.json.JSONObject;

/**
 * The Facebook user's "me" data together with the access token it was read with.
 */
public class GraphUserWithInfo {

	public final AccessToken accessToken;
	public final JSONObject info;

	public GraphUserWithInfo(AccessToken aAccessToken, JSONObject aInfo) {
		accessToken = aAccessToken;
		info = aInfo;
	}
}
