/*
 * Parses a favorites reply into a success flag and one Favorite per element of "favorites". That
 * array is read only on success, so a failed reply leaves the empty default array rather than
 * null.
 */
package com.evvofen.android.app.ws.result;

import com.evvofen.android.app.object.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoritesResult {

	//example: {"success":true, "favorites": [...]}
	public boolean success;
	public Favorite [] favorites = new Favorite[0];
	
	public static GetFavoritesResult resultFromJSON(String aJsonString) throws JSONException{
		JSONObject jObj=new JSONObject(aJsonString);
		GetFavoritesResult result = new GetFavoritesResult();
		result.success = jObj.getBoolean ("success");
		if(result.success == true)
		{
			JSONArray favoritesArray = jObj.getJSONArray ("favorites");
			//create array of favorites
			result.favorites = new Favorite[favoritesArray.length()];
			for (int i=0; i < favoritesArray.length(); i++){
				JSONObject jObj2 = (JSONObject) favoritesArray.get(i);
				Favorite favorite = new Favorite (jObj2);
				result.favorites[i] = favorite;
			}
		}
		
		return result;
	}
	
}
