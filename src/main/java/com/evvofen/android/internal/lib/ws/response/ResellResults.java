/*
 * Parses a reply with a required "SuccessInfo" text and optional "FailReasons". Success means
 * SuccessInfo equals "Success" in any letter case, and the fail reasons are read only when the
 * reply is not a success.
 */
package com.evvofen.android.internal.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResellResults {

    public boolean success = false;
    public String successInfo = "";
    public String[] failReasons = new String[0];

    public static ResellResults resultFromString(String response) throws JSONException {
        ResellResults retVal = new ResellResults();

        JSONObject jo = new JSONObject(response);
        retVal.successInfo = jo.getString("SuccessInfo");
        retVal.success = retVal.successInfo.equalsIgnoreCase("Success");
        // FailReasons is ignored on success. An empty array keeps the zero-length default instead
        // of allocating.
        if(!retVal.success && jo.has("FailReasons")){
            JSONArray array = jo.getJSONArray("FailReasons");
            if(array.length() > 0) {
                retVal.failReasons = new String[array.length()];
                for (int i = 0; i < retVal.failReasons.length; i++){
                    // Each element is read as a string, and a missing or null element throws
                    // JSONException.
                    retVal.failReasons[i] = array.getString(i);
                }
            }
        }

        return retVal;
    }

}
