/*
 * Parses the server's reply to an anonymous-user creation into a result that holds only a user ID.
 * It reuses the parent's userID field and parcel support. Its static resultFromJSON hides the
 * parent's method of the same name, so a caller must call it through this class to read the
 * "CreateAnonymousUserResult" key.
 */
package com.evvofen.android.internal.lib.ws.response;

import android.os.Parcelable;

import com.evvofen.android.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCreateAnonymousUserResult extends RestCreateUserResult implements Parcelable
{
    public static RestCreateUserResult resultFromJSON(String aJsonString) throws JSONException, GingerServerException
    {
        JSONObject response = new JSONObject(aJsonString);
        
        // perform a check for exception
        GingerServerException.checkForException(response);
        
        // Throws JSONException if the key is missing, after the server-error check has passed.
        JSONObject root = response.getJSONObject("CreateAnonymousUserResult");
        
        RestCreateAnonymousUserResult result = new RestCreateAnonymousUserResult();
        
        // The reply's "UserName" is stored as the user ID.
        result.userID = root.getString("UserName");
        
        return result;
    }
}
