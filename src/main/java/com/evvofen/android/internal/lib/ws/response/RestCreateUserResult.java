/*
 * Builds a user-ID result from the server's JSON reply and carries it between Android components
 * as a Parcelable. resultFromJSON checks the reply for a server error before it reads
 * "CreateUserResult.UserName". writeToParcel and the Parcel constructor must write and read the
 * same single string in the same order.
 */
package com.evvofen.android.internal.lib.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.android.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCreateUserResult implements Parcelable
{
    /**
     * Protected so that the subclass's factory can assign it directly.
     */
    protected String userID;

    public String getUserID() {
        return userID;
    }

    /**
     * Throws JSONException on malformed text or when "CreateUserResult" or its "UserName" is
     * missing. The GingerServerException check runs first, so a server error is raised before any
     * structural parsing.
     */
    public static RestCreateUserResult resultFromJSON(String aJsonString) throws JSONException, GingerServerException
    {
        JSONObject response = new JSONObject(aJsonString);
        
        // perform a check for exception
        GingerServerException.checkForException(response);
        
        JSONObject root = response.getJSONObject("CreateUserResult");
        
        RestCreateUserResult result = new RestCreateUserResult();
        
        result.userID = root.getString("UserName");

        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only userID is written, and flags are not used.
        dest.writeString(userID);
    }
    
    public static final Parcelable.Creator<RestCreateUserResult> CREATOR = new Parcelable.Creator<RestCreateUserResult>()
    {
        public RestCreateUserResult createFromParcel(Parcel in)
        {
            return new RestCreateUserResult(in);
        }

        public RestCreateUserResult[] newArray(int size)
        {
            return new RestCreateUserResult[size];
        }
    };

    /**
     * Reads back the one string that writeToParcel wrote.
     */
    public RestCreateUserResult(Parcel in) {
        userID = in.readString();
    }

    /**
     * Leaves userID null until resultFromJSON assigns it.
     */
    public RestCreateUserResult() {

    }
}
