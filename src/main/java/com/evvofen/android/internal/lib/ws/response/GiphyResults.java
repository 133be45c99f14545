package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.GiphyObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed Giphy reply. success is true only when meta.status is 200.
 */
public class GiphyResults {
    public boolean success = false;
    public String msg = "";
    public ArrayList<GiphyObject> giphyList = new ArrayList<GiphyObject>();
    //Store the tag for call
    public String tag = "";

    public GiphyResults(String response) throws JSONException{
        init(response);
    }
    public GiphyResults(String response, String aTag) throws JSONException{
        tag = aTag;
        init(response);
    }

    private void init(String response) throws JSONException{
        //A giphy reply is a JSON containing a meta and data references.

        //Decode the reply json
        JSONObject jsonReply = new JSONObject(response);
        // A missing "meta" throws JSONException. On a non-200 status, a missing "msg" throws as
        // well.
        if(jsonReply.getJSONObject("meta").getInt("status") != 200){
            success = false;
            msg = jsonReply.getString("msg");
        } else {
            //On 200 - array of data is relevant
            JSONArray arrayOfObjects = jsonReply.getJSONArray("data");
            // One malformed item throws and discards the whole result. success is set only after
            // every item has parsed.
            for(int i = 0; i < arrayOfObjects.length(); i++){
                GiphyObject g = new GiphyObject(arrayOfObjects.getJSONObject(i));
                giphyList.add(g);
            }
            success = true;
        }
    }
}
