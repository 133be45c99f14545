// Stand-in for Batch's com.batch.android.json.JSONObject (Batch SDK not served): wraps android's org.json.JSONObject.
package com.batch.android.json;

/**
 * Parse errors and any NullPointerException become this package's JSONException, message only.
 */
public class JSONObject {

	private final org.json.JSONObject iObject;

	public JSONObject(String aJson) throws JSONException {
		try {
			iObject = new org.json.JSONObject(aJson);
		}
		catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		catch (NullPointerException e) {
			throw new JSONException("null input");
		}
	}

	public String getString(String aName) throws JSONException {
		try {
			return iObject.getString(aName);
		}
		catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String optString(String aName, String aFallback) {
		return iObject.optString(aName, aFallback);
	}
}
