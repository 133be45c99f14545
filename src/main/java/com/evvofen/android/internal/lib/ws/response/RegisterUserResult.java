/*
 * Parses the reply to a user registration and can carry the user id across a Parcel.
 * resultFromJSON checks for a server error, reads the required "UserIdentifier", and collects any
 * feature names under LicenseInfo, then LicensePolicy, then Features. Only userID is written to
 * and read from a Parcel, so features do not survive a Parcel round trip.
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

public class RegisterUserResult implements Parcelable {

    // ////////////////////////////////////////////////////////////////////////
    // Serialized members...
    // ////////////////////////////////////////////////////////////////////////
    protected String userID;

    /**
     * Null unless the full LicenseInfo/LicensePolicy/Features path is present. It is an empty list
     * when that array is empty.
     */
    protected List<String> features;

    // ////////////////////////////////////////////////////////////////////////
    // methods...
    // ////////////////////////////////////////////////////////////////////////
    public String getUserID() {
        return userID;
    }

    public static RegisterUserResult resultFromJSON(String aJsonString) throws JSONException, GingerServerException {
        final JSONObject response = new JSONObject(aJsonString);
        // Server error replies throw GingerServerException before any field is read.
        GingerServerException.checkForException(response);
        JSONObject jo = response.getJSONObject("RegisterUserResult");

        RegisterUserResult result = new RegisterUserResult();
        result.userID = jo.getString("UserIdentifier");

        // Each level is optional. A missing or non-object level leaves features null instead of
        // throwing.
        JSONObject licenseInfoObj = jo.optJSONObject("LicenseInfo");
        if (null != licenseInfoObj) {
            JSONObject licensePolicyObj = licenseInfoObj.optJSONObject("LicensePolicy");
            if (null != licensePolicyObj) {
                final JSONArray features = licensePolicyObj.optJSONArray("Features");
                if (null != features) {
                    result.features = new ArrayList<String>();
                    for (int i = 0; i < features.length(); i++) {
                        // Each element is converted with toString, so a numeric feature 5 becomes
                        // "5".
                        result.features.add(features.get(i).toString());
                    }
                }
            }
        }

        return result;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Parceling
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only userID is written. createFromParcel must read the same single string in the same
        // order.
        dest.writeString(userID);
    }

    public static final Parcelable.Creator<RegisterUserResult> CREATOR = new Parcelable.Creator<RegisterUserResult>() {
        @Override
        public RegisterUserResult createFromParcel(Parcel in) {
            return new RegisterUserResult(in);
        }

        @Override
        public RegisterUserResult[] newArray(int size) {
            return new RegisterUserResult[size];
        }
    };

    /**
     * Reads back the single string written by writeToParcel. features stays null, so hasFeatures
     * is false on an object made from a Parcel.
     */
    public RegisterUserResult(Parcel in) {
        String tempUserID = in.readString();
        userID = tempUserID;
    }

    public RegisterUserResult() {
        super();
    }

    public boolean hasFeatures() {
        // False both when features is null and when the list is empty.
        return (null != features) && (0 < features.size());
    }
}
