/*
 * Reads a sign-in reply into either a success record (a token and a user identifier) or a failure
 * record (an error type, a description and the providers already linked). resultFromJSON fills
 * only one of these two groups, chosen by the "success" flag. The getters of the other group
 * return null.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInResult
{
    protected boolean  success;
    protected String   userID;
    protected String   tokenID;

    protected String   errorType;
    protected String   errorDescription;
    protected String   existingAuthenticationProviders;
    

    public boolean success()
    {
        return success;
    }

    public String getUserID()
    {
        return userID;
    }

    public String getTokenID()
    {
        return tokenID;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getExistingAuthenticationProviders() {
        return existingAuthenticationProviders;
    }

    public static SignInResult resultFromJSON(String aJsonString) throws JSONException, GingerServerException
    {

        JSONObject root = new JSONObject(aJsonString);

        SignInResult result = new SignInResult();


        // The "success" key must be present and boolean, or getBoolean throws JSONException.
        result.success = root.getBoolean("success");
        if (result.success)
        {
            // On success, both "token" and "userInfo" are required.
            result.tokenID = root.getString("token");
            JSONObject userInfo = root.getJSONObject("userInfo");

            // if userInfo contains AuthenticateResult object use it, otherwise assume its the object itself
            if (userInfo.has("AuthenticateResult"))
                userInfo = userInfo.getJSONObject("AuthenticateResult");

            // Example: {"userInfo":{"AuthenticateResult":{"UserIdentifier":"u1"}}} and
            // {"userInfo":{"UserIdentifier":"u1"}} both give userID "u1".
            result.userID = userInfo.getString("UserIdentifier");
        }
        else
        {
            // Missing error keys become empty strings instead of null.
            result.errorType = root.optString("errorType", "");
            result.errorDescription = root.optString("errorDescription", "");
            // If "existingAuthenticationProviders" is absent or not an array, the exception is
            // printed and the field stays null, but the failure result is still returned. An array
            // is kept as its JSON text, such as ["a","b"].
            try {
                JSONArray jArr = root.getJSONArray("existingAuthenticationProviders");
                result.existingAuthenticationProviders = jArr.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
