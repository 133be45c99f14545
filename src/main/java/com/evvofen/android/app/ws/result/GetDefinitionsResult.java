/*
 * Turns a definitions reply into the original word, its part of speech in context and one
 * DefsByWord per element of the "DefsByWord" array, kept in reply order. All three keys are
 * required, and a missing one throws JSONException.
 */
package com.evvofen.android.app.ws.result;

import com.evvofen.android.app.object.DefsByWord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDefinitionsResult {
	
	public String origWord = "";
	public String posInContext = ""; //could be: Noun, Adjective, ""
	public DefsByWord[] defsByWord = new DefsByWord[0];
	
	public static GetDefinitionsResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		GetDefinitionsResult result = new GetDefinitionsResult();
		result.origWord = jObj.getString ("OrigWord");
		result.posInContext = jObj.getString ("PosInContext");
		JSONArray defsByWordArray = jObj.getJSONArray ("DefsByWord");
		//create array of defs
		result.defsByWord = new DefsByWord[defsByWordArray.length()];
		for (int i=0; i < defsByWordArray.length(); i++){
			// Each element must be a JSON object; any other value fails this cast with
			// ClassCastException rather than JSONException.
			JSONObject jObj2 = (JSONObject) defsByWordArray.get(i);
			DefsByWord defsByWord = new DefsByWord (jObj2);
			result.defsByWord[i] = defsByWord;
		}
		return result;
	}

}
