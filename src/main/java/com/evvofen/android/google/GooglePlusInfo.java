package com.evvofen.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google account a user signed in with. extraInfo is the account's names as a JSON object,
 * sent along when the account is registered.
 */
public class GooglePlusInfo {

	public String id;
	public String email;
	public String firstName;
	public String lastName;
	public String extraInfo;

	public GooglePlusInfo(String aId, String aEmail, String aFirstName, String aLastName) {
		id = aId;
		email = aEmail;
		firstName = aFirstName;
		lastName = aLastName;
		try {
			extraInfo = new JSONObject().put("firstName", aFirstName).put("lastName", aLastName).toString();
		} catch (JSONException e) {
			extraInfo = null;
		}
	}
}
