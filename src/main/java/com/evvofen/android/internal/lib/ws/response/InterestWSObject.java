package com.evvofen.android.internal.lib.ws.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every interests service request says about the user: who and where they are, the app they
 * type in, when, and (to find interests in it) the sentence last written.
 */
public class InterestWSObject {
    public String lastQuery;
    public String clientTimeStamp;
    public String clientIp;
    public String userId;
    public String currentApplication;
    public String currentLocation;
    public String homeLocation;

    public InterestWSObject(String lastQuery, String clientTimeStamp, String clientIp, String userId,
                            String currentApplication, String currentLocation, String homeLocation) {
        this.lastQuery = lastQuery;
        this.clientTimeStamp = clientTimeStamp;
        this.clientIp = clientIp;
        this.userId = userId;
        this.currentApplication = currentApplication;
        this.currentLocation = currentLocation;
        this.homeLocation = homeLocation;
    }

    /** The request body; null values are left out. */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("lastQuery", lastQuery);
        json.putOpt("clientTimeStamp", clientTimeStamp);
        json.putOpt("clientIp", clientIp);
        json.putOpt("userId", userId);
        json.putOpt("currentApplication", currentApplication);
        json.putOpt("currentLocation", currentLocation);
        json.putOpt("homeLocation", homeLocation);
        return json;
    }
}
