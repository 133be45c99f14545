/*
 * Parses a message-descriptor reply into public fields. A false or missing "success" field marks
 * the result as an error and keeps only the optional "message". Otherwise the id, url, width and
 * height are copied as strings.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNextMessageResult extends Response {
    
    /**
     * Stays false when the input has no content, so an empty or null reply looks like success with
     * every field null.
     */
    public boolean error = false;

    // ////////////////////////////////////////////////////////////////////////
    // Serialized members...
    // ////////////////////////////////////////////////////////////////////////
    public String id;
    public String url;
    public String width;
    public String height;
    public String errorMessage = null;

    // ////////////////////////////////////////////////////////////////////////
    // methods...
    // ////////////////////////////////////////////////////////////////////////
    public static GetNextMessageResult resultFromJSON(String aJsonString) throws JSONException, ServerException {
        GetNextMessageResult retVal = new GetNextMessageResult();
        JSONObject jo;
        if (Utils.hasContent(aJsonString)) {
            jo = new JSONObject(aJsonString);
            // A reply without "success" counts as an error.
            retVal.error = !jo.optBoolean("success", false);
            if(retVal.error) {
                if(jo.has("message")) retVal.errorMessage = jo.getString("message");
            } else {
                // isNull is true both for an absent key and for JSON null, so in either case the
                // field stays null.
                if (!jo.isNull("id"))
                    retVal.id = jo.getString("id");
                if (!jo.isNull("url"))
                    retVal.url = jo.getString("url");
                if (!jo.isNull("width"))
                    retVal.width = jo.getString("width");
                if (!jo.isNull("height"))
                    retVal.height = jo.getString("height");
            }
        }

        return retVal;
    }
}
