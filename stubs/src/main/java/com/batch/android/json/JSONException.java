// Stand-in for Batch's com.batch.android.json.JSONException (Batch SDK not served): thrown like org.json's.
package com.batch.android.json;

public class JSONException extends Exception {

	public JSONException(String aMessage) {
		super(aMessage);
	}
}
