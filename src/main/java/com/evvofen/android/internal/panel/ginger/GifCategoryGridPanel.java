/*
 * Shows a grid with one preview tile per fixed category in iCategories, followed by a credits
 * item. onResume rebuilds the tags from category title entries cached in GiphyPrefs. A category
 * with no cached entry becomes a placeholder when online or a fail tile when offline. When the
 * grid binds a placeholder, getViewItem starts one search for that category and records it in
 * iGiphyTasks so it is not repeated. The callback caches the first preview as the category title
 * and all previews as that category's child list, then replaces the tile in place.
 * setNextCategoryToDisplay opens a category at once or defers it to the next onResume.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evvofen.android.internal.controller.GiphyPrefs;
import com.evvofen.android.internal.lib.ws.GiphyWS;
import com.evvofen.android.internal.lib.ws.GiphyWSCallback;
import com.evvofen.android.internal.lib.ws.response.GiphyResults;
import com.evvofen.android.internal.lib.ws.response.objects.GiphyObject;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GifCategoryGridPanel extends GifGridPanel {

    private final String TAG = GifCategoryGridPanel.class.getSimpleName();
    /**
     * JSON strings with url, shareUrl and category keys, loaded from GiphyPrefs in onResume and
     * extended by the callback.
     */
    ArrayList<String> iGiphyURLs;
    /**
     * Tags shown in the grid, in iCategories order, with the credits item last.
     */
    ArrayList<GifTag> iGiphyURLsTAGs;

    /**
     * Category requested while not resumed; onResume opens it and then clears it.
     */
    private String iNextCatName;
    private boolean iNextCatNameSearchMode;

    /**
     * Query values shared with GifCategoryChildGridPanel and passed to the web service as strings.
     */
    static String iRating = "pg-13";
    static String iAmount = "20";
    static String iOffset = "0";


    int PLACE_HOLDER_SIZE = 6;
    /**
     * Search terms, with "+" joining words; this order sets the tile order, and getViewItem
     * indexes this array by grid position.
     */
    String[] iCategories = { "OK", "YES", "NO", "WHATEVER",
            "THUMBS+UP", "THANK+YOU", "APPLAUSE",
            "LOL",  "HIGH+FIVE",  "CUTE", "FAIL",
            "SAD", "HAPPY", "WINK", "KISS", "FLIRTING", "BORED",
            "EXCITED","FRUSTRATED","TIRED","HUNGRY","DRUNK",
            "LOVE","LONELY","DISAPPOINTED","SHOCKED","CAT","DOG"
    };

    /**
     * Maps a category to its running request, so rebinding views does not request the same
     * category twice; it is cleared on any failure.
     */
    private HashMap<String, GiphyWS.GingerWSTask> iGiphyTasks = new HashMap<>();
    private boolean iCouldntLoadAnything = false;

    private GiphyWSCallback giphyCallBack = new GiphyWSCallback() {
        @Override
        public synchronized void onSuccess(Object aResponse) {
            GiphyResults res = (GiphyResults) aResponse;


            if (res.giphyList.size() > 0) {
                boolean foundPresentorChild = false;
                ArrayList<String> childUrlList = new ArrayList<>();
                for (GiphyObject go : res.giphyList) {
                    String childPreviewUrl = go.getPreviewUrl();
                    String childShareUrl = go.getShareUrl();

                    if (childPreviewUrl != null) {
                        // Only the first result with a preview becomes the category title: for
                        // results [null, A, B] the title is A and the child list is [A, B].
                        if (!foundPresentorChild) {
                            JSONObject jsonTag = new JSONObject();
                            try {
                                jsonTag.put("url", childPreviewUrl);
                                jsonTag.put("shareUrl", childShareUrl);
                                jsonTag.put("category", res.tag);
                                GiphyPrefs.addGiphyCategoryTitleUrl(iContext, jsonTag.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            iGiphyURLs.add(jsonTag.toString());
                            // Replaces the category's current tile in place; the grid is refreshed
                            // only while resumed, and onResume rebuilds it from the cache
                            // otherwise.
                            replaceOrAddTag(childPreviewUrl, childShareUrl, res.tag);
                            //only refresh the grid while this panel is resumed
                            if (isResumed())
                                setItems(iGiphyURLsTAGs);

                            foundPresentorChild = true;
                        }
                        // Every result with a preview, the title included, goes into the child
                        // list cached for the child panel.
                        try {
                            JSONObject jsonTag = new JSONObject();
                            jsonTag.put("url", childPreviewUrl);
                            jsonTag.put("shareUrl", childShareUrl);
                            childUrlList.add(jsonTag.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (foundPresentorChild)
                    GiphyPrefs.addGiphyChildCategoryUrls(iContext, childUrlList, res.tag);


            }
        }

        // Inserts the new tag at the matching tag's index and then removes the old one. Breaking
        // right after this change stops the iteration before the modified list is read again. If
        // no tag matches, the list is left unchanged.
        private void replaceOrAddTag(String childPreviewUrl, String childShareUrl, String cat){
            for (GifTag g : iGiphyURLsTAGs){
                if (g.getCategory().equals(cat)){
                    iGiphyURLsTAGs.add(iGiphyURLsTAGs.indexOf(g), new GifTag(childPreviewUrl, childShareUrl, g.getCategory()));
                    iGiphyURLsTAGs.remove(g);
                    break;
                }
            }
        }

        @Override
        public synchronized void onLoad(boolean aLoading) {
        }

        // Clearing the whole map lets getViewItem request any placeholder again; the retry flag is
        // set only if the device is actually offline.
        @Override
        public synchronized void onFailure(Throwable ex) {
            //clear task map so the categories can be requested again
            iGiphyTasks.clear();
            if (!NetworkUtils.isOnline(iContext)) {
                iCouldntLoadAnything = true;
            }
        }

        @Override
        public void onCancelled() {
        }
    };

    public GifCategoryGridPanel(Context aContext) {
        super(aContext);
        this.iContext = aContext;
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        View view = super.onCreate(savedInstanceState);

        // Both lists are created here, so onCreate must run before onResume or the callback uses
        // them.
        this.iGiphyURLs = new ArrayList<>();
        this.iGiphyURLsTAGs = new ArrayList<>();

        iCouldntLoadAnything = false;
        return view;
    }

    /**
     * Opens the category now when resumed; otherwise stores it, and a later call overwrites an
     * earlier one.
     */
    public void setNextCategoryToDisplay(String catName, boolean searchMode){
        if (isResumed())
            openCategory(catName, searchMode);
        else{
            this.iNextCatName = catName;
            this.iNextCatNameSearchMode = searchMode;
        }
    }

    @Override
    protected View getViewItem(View view, Object data, int pos){

        // Only placeholders without a recorded task trigger a request. The term comes from
        // iCategories[pos], which matches because generateTags emits the tags in iCategories
        // order.
        if(((GifTag) data).getUrl().equals("PLACE_HOLDER_TAG") && (!this.iGiphyTasks.containsKey(((GifTag) data).getCategory()))){
            GiphyWS ws = new GiphyWS();
            GiphyWS.GingerWSTask task = ws.searchEndpointsAsync(iCategories[pos], iRating, iAmount, iOffset, giphyCallBack);
            this.iGiphyTasks.put(((GifTag) data).getCategory(), task);
        }
        return super.getViewItem(view, data, pos);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached title entries; a missing or unparsable entry leaves its category to be a
        // placeholder or a fail tile.
        this.iGiphyURLs = GiphyPrefs.getGiphyCategoriesTitlesUrls(this.iContext);
        this.generateTags();

        // The credits item follows the 28 category tiles, for 29 items.
        this.iGiphyURLsTAGs.add(new GifTag("GIPHY_CREDITS_TAG", "GIPHY_CREDITS_TAG", ""));

        this.setItems(iGiphyURLsTAGs);

        //open a category that was requested while this panel was not resumed
        if (iNextCatName != null) {
            this.openCategory(iNextCatName, iNextCatNameSearchMode);
            iNextCatName = null;
            iNextCatNameSearchMode = false;
        }

    }

    /**
     * Parses the cached entries into a category map, where a later entry for the same category
     * overwrites an earlier one and a malformed entry is skipped.
     */
    private void generateTags() {
        this.iGiphyURLsTAGs.clear();
        HashMap<String, GifTag> hashmap = new HashMap<>();

        if (this.iGiphyURLs != null) {
            for (String s : iGiphyURLs){
                JSONObject jsonTag;
                try {
                    jsonTag = new JSONObject(s);
                    GifTag newTag = new GifTag(jsonTag.getString("url"), jsonTag.getString("shareUrl"), jsonTag.getString("category"));
                    hashmap.put(newTag.getCategory(), newTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Emits exactly one tag per category, in iCategories order, whatever the order of the
        // cache.
        for (String category : iCategories){
            GifTag g = hashmap.get(category);
            if (g != null) {
                this.iGiphyURLsTAGs.add(new GifTag(g));
            } else {
                //online: set a placeholder that gets loaded when shown
                if (NetworkUtils.isOnline(iContext))
                    this.iGiphyURLsTAGs.add(new GifTag("PLACE_HOLDER_TAG", "PLACE_HOLDER_TAG", category));
                else {
                    // Offline: remembers to rebuild the grid once the connection returns.
                    iCouldntLoadAnything = true;
                    //we're offline. set a fail image and we'll try again once we get back online
                    this.iGiphyURLsTAGs.add(new GifTag("FAIL_TAG", "FAIL_TAG", category));
                }

            }
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void releaseViewItem(View view) {

        super.releaseViewItem(view);
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        super.onLoadState(savedInstanceState);
    }


    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //category clicks are not handled by this panel
    }


    @Override
    protected void connectionIsBackFromOffline() {
        // Rebuilds the tags now that the device is online, so uncached categories become
        // placeholders and load when shown; the credits item is appended again.
        if (iCouldntLoadAnything){
            this.generateTags();
            this.iGiphyURLsTAGs.add(new GifTag("GIPHY_CREDITS_TAG", "GIPHY_CREDITS_TAG", ""));
            this.setItems(iGiphyURLsTAGs);
            iCouldntLoadAnything = false;
        }
    }

    /**
     * Sets the flag so that the next connectionIsBackFromOffline call rebuilds the grid.
     */
    @Override
    protected void notifyCouldntLoadAnything() {
        iCouldntLoadAnything = true;
    }
}
