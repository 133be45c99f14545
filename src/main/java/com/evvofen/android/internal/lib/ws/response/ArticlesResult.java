/*
 * Builds a list of FeedArticle objects from a JSON array returned by a content feed server. The
 * two-argument (int, String) constructor hands an HTTP failure to ContentFeedResult and leaves the
 * list empty. The (String, String) constructor parses every array element into a FeedArticle.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.FeedArticle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesResult extends ContentFeedResult{

    private static final String JSON_ID = "id";
    private static final String JSON_TYPE = "type";
    private static final String JSON_SOURCE = "source";
    private static final String JSON_IMG = "img";
    private static final String JSON_TITLE = "title";
    private static final String JSON_TEXT = "text";
    private static final String JSON_LINK = "link";
    
    /**
     * Stays empty after the failure constructor and after an empty JSON array.
     */
    public ArrayList<FeedArticle> articles = new ArrayList<FeedArticle>();

    // ////////////////////////////////////////////////////////////////////////
    // constructor (fail)
    // ////////////////////////////////////////////////////////////////////////
    public ArticlesResult(int aHttpErrorCode, String aHttpErrorMessage) {
        super(aHttpErrorCode, aHttpErrorMessage);
    }

    // ////////////////////////////////////////////////////////////////////////
    // constructor (success)
    // ////////////////////////////////////////////////////////////////////////
    public ArticlesResult(String json, String contentFeedServer) throws JSONException {

        // The JSON text must be a top-level array. An object or malformed text throws
        // JSONException from the constructor.
        JSONArray articlesJson = new JSONArray(json);
        if (articlesJson.length() == 0){
            return;
        }
        for (int i = 0; i < articlesJson.length(); i++){
            JSONObject article = articlesJson.getJSONObject(i);

            FeedArticle newArticle = new FeedArticle();

            // All seven fields are required. A missing one throws JSONException, which ends
            // construction with no result object.
            newArticle.id = article.getInt(JSON_ID);
            newArticle.type = article.getString(JSON_TYPE);
            newArticle.source = article.getString(JSON_SOURCE);
            newArticle.img = contentFeedServer + article.getString(JSON_IMG);
            newArticle.title = article.getString(JSON_TITLE);
            newArticle.text = article.getString(JSON_TEXT);
            newArticle.link = article.getString(JSON_LINK);

            articles.add(newArticle);
        }

    }

    // ////////////////////////////////////////////////////////////////////////
    // toString
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public String toString(){
        // Delegates to the list, so the output depends on FeedArticle.toString.
        return articles.toString();
    }
}
