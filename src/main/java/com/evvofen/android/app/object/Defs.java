/*
 * Builds one dictionary definition from a JSON object, keeping its text and a high-frequency flag.
 */
package com.evvofen.android.app.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Defs {

	public String def = "";

	public boolean highFreq = false;

	public Defs(JSONObject aObject) throws JSONException {
		def = aObject.getString("Def");
		highFreq = aObject.getBoolean("HighFreq");
	}
}
