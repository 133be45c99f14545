package com.evvofen.android.app.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynsByPos {

	public String pos = "";
	public Syns[] syns = new Syns[0];

	/**
	 * "Pos" and "Syns" are both required.
	 */
	public SynsByPos(JSONObject aObject) throws JSONException {
		pos = aObject.getString("Pos");
		JSONArray jsonArray = aObject.getJSONArray("Syns");
		syns = new Syns[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			syns[i] = new Syns(jsonArray.getJSONObject(i));
		}
	}
}
