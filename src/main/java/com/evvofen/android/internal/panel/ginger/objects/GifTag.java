/*
 * Describes one animated GIF by its url, an optional share url and a category. A string is parsed
 * as a JSON object when possible; otherwise the whole string is taken as the url. getShareUrl
 * falls back to the url when no share url is set. equals compares url and category only.
 */
package com.evvofen.android.internal.panel.ginger.objects;

import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;

public class GifTag {

    private String iUrl = "";
    private String iShareUrl =  "";
    private String iCategory = "";

    /**
     * The share url is not copied, so it stays "" and getShareUrl on the copy returns the url.
     */
    public GifTag(GifTag aGifTag) {
        iUrl = aGifTag.getUrl();
        iCategory =  aGifTag.getCategory();
    }

    /**
     * instanceof is false for null, so a null or non-GifTag argument leaves url and category
     * empty; the share url is not copied either way.
     */
    public GifTag(Object aData) {
        if (aData != null && aData instanceof GifTag) {
            iUrl = ((GifTag) aData).getUrl();
            iCategory = ((GifTag) aData).getCategory();
        } else {
            iUrl = "";
            iCategory = "";
        }

    }

    /**
     * Constructor from string. A JSON string is parsed, any other string is taken as the url.
     * @param aData JSON object or plain url
     */
    public GifTag(String aData) {

        // Text that is not a JSON object, or lacks a "url" key, becomes the url itself; share url
        // and category are then empty. In a parsed object, share url and category default to ""
        // when absent.
        try {
            JSONObject object = new JSONObject(aData);
            iUrl = object.getString("url");
            iShareUrl = object.optString("shareUrl","");
            iCategory = object.optString("category", "");
        } catch (JSONException e) {
            iUrl = aData;
            iShareUrl = "";
            iCategory = "";
        }
    }

    public GifTag(String aUrl, String aShareUrl, String aCategory) {
        iUrl = aUrl;
        iShareUrl = aShareUrl;
        iCategory = aCategory;
    }


    public String getUrl() {
        return iUrl;
    }

    /**
     * Get the share url. If none exists, return the url.
     */
    public String getShareUrl() {
        // For example, a tag built from a plain link returns that link here, because its share url
        // is empty.
        return (Utils.hasContent(iShareUrl) ? iShareUrl : iUrl);
    }

    public String getCategory() {
        return iCategory;
    }

    /**
     * Builds one tag per string, keeping the input order.
     */
    public static ArrayList<GifTag> createTagList(ArrayList<String> iGiphyURLs) {
        ArrayList<GifTag> retval = new ArrayList<GifTag>();

        for (String data : iGiphyURLs) {
            retval.add(new GifTag(data));
        }
        return retval;
    }

    /**
     * Two tags with the same url and category are equal even if their share urls differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o instanceof GifTag) {
            GifTag secondObject = (GifTag) o;
            if (secondObject.getCategory().equals(iCategory) && secondObject.getUrl().equals(iUrl)) {
                retVal = true;
            }
        }
        return retVal;
    }


}
