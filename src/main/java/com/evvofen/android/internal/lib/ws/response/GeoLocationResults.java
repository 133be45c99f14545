package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationResults {
    public boolean success = false;
    public String countryCode = "";

    /**
     * parse result of the geolocation service
     * @param stringResponse as returned by the server
     * @return results object
     * @throws JSONException
     */
    public static GeoLocationResults resultFromString(String stringResponse) throws JSONException {
        GeoLocationResults retVal = new GeoLocationResults();

        JSONObject jo = new JSONObject(stringResponse);
        // success is true only when "country_code" is present and non-empty; otherwise countryCode
        // stays "".
        retVal.success = jo.has("country_code") && !Utils.isEmpty(jo.getString("country_code"));

        if(retVal.success) retVal.countryCode = jo.getString("country_code");

        return retVal;
    }

}
