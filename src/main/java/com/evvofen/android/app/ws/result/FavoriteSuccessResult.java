/*
 * Parses a reply that carries only a "success" flag; a missing or non-boolean flag makes
 * getBoolean throw JSONException.
 */
package com.evvofen.android.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSuccessResult {

	//example: {"success":true}
	public boolean success;
	
	public static FavoriteSuccessResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		FavoriteSuccessResult result = new FavoriteSuccessResult();
		result.success = jObj.getBoolean ("success");

		return result;
	}
	
}
