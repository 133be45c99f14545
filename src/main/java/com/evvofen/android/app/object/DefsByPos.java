package com.evvofen.android.app.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefsByPos {

	public String pos = "";
	public Defs[] defs = new Defs[0];

	/**
	 * "Pos" and "Defs" are both required.
	 */
	public DefsByPos(JSONObject aObject) throws JSONException {
		pos = aObject.getString("Pos");
		JSONArray jsonArray = aObject.getJSONArray("Defs");
		defs = new Defs[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			defs[i] = new Defs(jsonArray.getJSONObject(i));
		}
	}
}
