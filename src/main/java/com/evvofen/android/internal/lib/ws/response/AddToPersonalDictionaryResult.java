/*
 * Turns a server JSON reply into one dictionary status code. resultFromJSON first lets
 * ServerException.checkForException inspect the whole object, then reads "DictionaryStatus" from
 * the nested "AddToPersonalDictionaryResult" object.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToPersonalDictionaryResult extends Response {

    // ////////////////////////////////////////////////////////////////////////
    // constants
    // ////////////////////////////////////////////////////////////////////////
    public static final int Unknown = -1;
    /**
     * Named values for DictionaryStatus as stored in responseCode. Unknown (-1) is only the value
     * before parsing.
     */
    public static final int ExistsInDictionary = 0;
    public static final int ExistsInPersonalDictionary = 1;
    public static final int AddedToPersonalDictionary = 2;
    public static final int AddingToPersonalDictionaryFailed = 3;
    
    // ////////////////////////////////////////////////////////////////////////
    // members
    // ////////////////////////////////////////////////////////////////////////
    private int responseCode = Unknown;

    // ////////////////////////////////////////////////////////////////////////
    // methods...
    // ////////////////////////////////////////////////////////////////////////
    public static AddToPersonalDictionaryResult resultFromJSON(String aJsonString) throws JSONException, ServerException {
        AddToPersonalDictionaryResult retVal = new AddToPersonalDictionaryResult();
        JSONObject jo = new JSONObject(aJsonString);
        // The error check runs before any field is read, so a server error reply throws
        // ServerException rather than JSONException for the missing fields.
        ServerException.checkForException(jo);

        JSONObject dict = jo.getJSONObject("AddToPersonalDictionaryResult");
        // The integer is stored as sent, without checking it against the constants above. A reply
        // without this key throws JSONException.
        retVal.responseCode = dict.getInt("DictionaryStatus");

        return retVal;
    }

    // ////////////////////////////////////////////////////////////////////////
    // responseCode get method
    // ////////////////////////////////////////////////////////////////////////
    public int getResponseCode() {
        return responseCode;
    }
}
