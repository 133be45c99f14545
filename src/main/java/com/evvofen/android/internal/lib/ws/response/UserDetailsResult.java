/*
 * Parses a user-details reply into the user identifier plus an optional list of licensed feature
 * names, and carries the result between Android components as a Parcelable. resultFromJSON checks
 * for a server error and requires "GetUserDetailsResult.UserIdentifier". It then walks
 * LicenseInfo, LicensePolicy and Features, any of which may be absent. Only userID goes through
 * the parcel, so a result rebuilt from a Parcel has features null and hasFeatures returns false.
 */
package com.evvofen.android.internal.lib.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.android.internal.lib.ws.response.objects.GingerServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsResult implements Parcelable
{
    protected String userID;
    /**
     * Stays null when any level of the license path is missing, while an empty "Features" array
     * gives an empty list.
     */
    protected List<String> features;

    public String getUserID() {
        return userID;
    }

    public static UserDetailsResult resultFromJSON(String aJsonString) throws JSONException, GingerServerException
    {
        JSONObject response = new JSONObject(aJsonString);
        
        // perform a check for exception
        GingerServerException.checkForException(response);
        
        JSONObject root = response.getJSONObject("GetUserDetailsResult");
        
        UserDetailsResult result = new UserDetailsResult();
        
        result.userID = root.getString("UserIdentifier");

        // optJSONObject returns null for a missing or non-object value instead of throwing, so the
        // nested checks stop quietly at the first gap.
        JSONObject licenseInfo = root.optJSONObject("LicenseInfo");
        if (licenseInfo != null) {

            JSONObject licensePolicy = licenseInfo.optJSONObject("LicensePolicy");
            if (licensePolicy != null) {

                JSONArray features = licensePolicy.optJSONArray("Features");
                if (features != null) {
                    result.features = new ArrayList<String>();
                    for (int i = 0; i < features.length(); i++) {
                        // Each element goes through toString, so a non-string feature such as 5 is
                        // stored as "5".
                        result.features.add(features.get(i).toString());
                    }
                }
            }
        }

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
        // Writes userID only, which must match the single readString in the Parcel constructor.
        dest.writeString(userID);
    }
    
    public static final Parcelable.Creator<UserDetailsResult> CREATOR = new Parcelable.Creator<UserDetailsResult>()
    {
        public UserDetailsResult createFromParcel(Parcel in)
        {
            return new UserDetailsResult(in);
        }

        public UserDetailsResult[] newArray(int size)
        {
            return new UserDetailsResult[size];
        }
    };

    public UserDetailsResult(Parcel in) {
        userID = in.readString();
    }

    public UserDetailsResult() {

    }

    /**
     * Example: features null or [] gives false, and ["X"] gives true.
     */
    public boolean hasFeatures() {
        return features != null && features.size() > 0;
    }
}
