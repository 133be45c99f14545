/*
 * Parses the add-favorite reply into a result. The id is read only when "success" is true, so
 * after a failed reply it stays null.
 */
package com.evvofen.android.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteResult {

	//example: {"success":true,"id":"pXX34tErrIsX56sCs"}
	public boolean success;
	public String id;
	
	public static AddFavoriteResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		AddFavoriteResult result = new AddFavoriteResult();
		result.success = jObj.getBoolean ("success");
		if(result.success == true)
		{
			// A successful reply must carry "id"; without it getString throws JSONException.
			result.id = jObj.getString ("id");
		}
		
		return result;
	}
}
