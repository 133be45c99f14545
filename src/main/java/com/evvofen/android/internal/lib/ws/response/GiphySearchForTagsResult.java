/*
 * Reads tag names from a tag-search reply, keeping at most maxCount of them. A top-level "status"
 * other than 200 sets success false and copies "msg". A parse failure after the status check sets
 * success false only when no tag was collected.
 */
package com.evvofen.android.internal.lib.ws.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphySearchForTagsResult {
    public boolean success = false;
    public String msg = "";
    public List<String> tags = new ArrayList<String>();

    public GiphySearchForTagsResult(String response, int maxCount) throws JSONException{
        //Decode the reply json
        JSONObject jsonReply = new JSONObject(response);
        // A reply without "status" throws JSONException from the constructor.
        if(jsonReply.getInt("status") != 200){
            success = false;
            msg = jsonReply.optString("msg");
        } else {
            success = true;
            try {
                JSONArray objects = jsonReply.getJSONObject("result").getJSONArray("objects");
                //On 200 - array of objects is relevant
                for (int i = 0; i < objects.length() && i < maxCount; i++) {
                    String name = objects.getJSONObject(i).getString("name");
                    tags.add(name);
                }
            } catch (Throwable ex) {
                // A failure partway through keeps the tags read so far, and success stays true
                // with a shorter list.
                if(tags.isEmpty()) {
                    success = false;
                    msg = "unable to parse the incoming tags data\nError is: "+ex.toString();
                }
            }
        }
    }
}
