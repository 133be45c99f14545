/*
 * Parses one word entry from JSON into the defined word, an array of definition groups built by
 * DefsByPos and a list of related words, all filled in the constructor; any missing key or wrong
 * type throws JSONException.
 */
package com.evvofen.android.app.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefsByWord {
	public String definedWord = "";
	public DefsByPos[] defsByPos = new DefsByPos[0];
	public ArrayList<String> seeAlso = new ArrayList<String>();

	public DefsByWord(JSONObject aObject) throws JSONException {

		definedWord = aObject.getString("DefinedWord");

		// Get DefsByPos
		JSONArray josnArray = aObject.getJSONArray("DefsByPos");
		// Sized from the JSON array, so an empty array gives an empty array rather than null.
		defsByPos = new DefsByPos[josnArray.length()];
		for (int i = 0; i < josnArray.length(); i++) {
			JSONObject jsonObject = (JSONObject) josnArray.get(i);
			defsByPos[i] = new DefsByPos(jsonObject);
		}

		// Get seeAlso
		JSONArray seeAlsoj = aObject.getJSONArray("SeeAlso");
		for (int i = 0; i < seeAlsoj.length(); i++) {
			// Each SeeAlso item must be an object, and only its Word string is kept.
			JSONObject seeAlsoS = (JSONObject) seeAlsoj.get(i);
			seeAlso.add(seeAlsoS.getString("Word"));
		}
	}
}
