/*
 * Turns a spell-check response string into a result holding one flag. It runs
 * ServerException.checkForException on the parsed object before reading
 * IsSpelledCorrectlyResult.IsCorrect.
 */
package com.evvofen.android.internal.lib.ws.response.objects;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestIsSpelledCorrectly {
	public boolean isCorrect;

	public static RestIsSpelledCorrectly resultFromJSON(String aJsonString) throws JSONException, ServerException {
		RestIsSpelledCorrectly result = new RestIsSpelledCorrectly();
		JSONObject response = new JSONObject(aJsonString);
		ServerException.checkForException(response);

		result.isCorrect = response.getJSONObject("IsSpelledCorrectlyResult").getBoolean("IsCorrect");

		return result;
	}
}
