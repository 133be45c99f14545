/*
 * Parses a favorite-count reply into a result whose count is read only when "success" is true, and
 * otherwise stays 0.
 */
package com.evvofen.android.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteCountResult {

	//example: {"success":true, "count": 15}
	public boolean success;
	public int count;
	
	public static FavoriteCountResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		FavoriteCountResult result = new FavoriteCountResult();
		result.success = jObj.getBoolean ("success");
		if(result.success == true)
		{
			// On success, a missing or non-numeric "count" makes getInt throw JSONException.
			result.count = jObj.getInt ("count");
		}
		
		return result;
	}
	
}
