/*
 * Turns a JSON array of feed-section objects into a list of FeedSection values in server order,
 * and marks each section right-to-left based on its language code. The error constructor instead
 * passes an HTTP code and message to ContentFeedResult and leaves the list empty.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.FeedSection;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsResult extends ContentFeedResult{

    public ArrayList<FeedSection> sections = new ArrayList<FeedSection>();

    public SectionsResult(int aHttpErrorCode, String aHttpErrorMessage)
    {
        super(aHttpErrorCode,aHttpErrorMessage);

    }

    /**
     * Each element needs "id", "type", "name", "country" and "lang". A missing or mistyped key
     * throws JSONException, and no object is returned. An empty array "[]" yields an empty list.
     */
    public SectionsResult(String json) throws JSONException {

        JSONArray array = new JSONArray(json);

        if (array.length() != 0)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                FeedSection section = new FeedSection();
                section.id = object.getInt("id");
                section.type = object.getString("type");
                section.name = object.getString("name");
                section.country = object.getString("country");
                section.lang = object.getString("lang");
                section.isRTL = isRTL(section.lang);
                sections.add(section);
            }
        }


    }

    /**
     * Example: "he" or "iw" gives true, and any other code, such as "ar", gives false. The
     * comparison is exact, so "HE" also gives false.
     */
    private boolean isRTL(String lang) {
        return !Utils.isEmpty(lang) && (lang.equals("he") || lang.equals("iw"));
    }

    public String toString(){

        return sections.toString();
    }
}
