/*
 * Parses a synonyms reply into the original word and one SynsByPos per part-of-speech group in
 * "SynsByPos", in reply order. Both keys are required, so either one missing throws JSONException.
 */
package com.evvofen.android.app.ws.result;

import com.evvofen.android.app.object.SynsByPos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSynonymsResult {
	
	public String origWord = "";
	/**
	 * Starts as an empty array, not null, and is replaced only when parsing reaches the array.
	 */
	public SynsByPos[] synsByPos = new SynsByPos[0];
	/*examnple
	 * {
	    "OrigWord": "test",
	    "SynsByPos": [
	        {
	            "Pos": "Noun",
	            "Syns": [
	                "dress rehearsal"
	            ]
	        }
	    ]
	}
	 */
	public static GetSynonymsResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		GetSynonymsResult result = new GetSynonymsResult();
		result.origWord = jObj.getString ("OrigWord");
		JSONArray synsByPosArray = jObj.getJSONArray ("SynsByPos");
		//create array of synonyms by part of speech
		result.synsByPos = new SynsByPos[synsByPosArray.length()];
		for (int i=0; i < synsByPosArray.length(); i++){
			// An element that is not a JSON object fails this cast with ClassCastException.
			JSONObject jObj2 = (JSONObject) synsByPosArray.get(i);
			SynsByPos synsByPos = new SynsByPos (jObj2);
			result.synsByPos[i] = synsByPos;
		}
		return result;
	}

}
