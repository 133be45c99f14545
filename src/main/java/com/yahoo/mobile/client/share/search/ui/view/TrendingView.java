/*
 * Shows trending search terms in a grid. initialize must run first: it stores the settings and
 * listener, sets the column count and asks a TrendingContentLoader for content using an empty
 * query that carries the category. When content arrives, the list is cut to the configured number
 * of terms and one header cell is put in front for each column. The list is then bound through a
 * TrendingResultsAdapter and readiness is reported to the listener. Failed requests and null
 * responses are passed to the listener as errors.
 */
package com.yahoo.mobile.client.share.search.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.commands.SearchCommand;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.SearchResponseData;
import com.yahoo.mobile.client.share.search.data.TrendingData;
import com.yahoo.mobile.client.share.search.data.contentmanager.ContentManager;
import com.yahoo.mobile.client.share.search.data.contentmanager.TrendingContentLoader;
import com.yahoo.mobile.client.share.search.interfaces.ITrendingViewListener;
import com.yahoo.mobile.client.share.search.settings.TrendingViewSettings;
import com.yahoo.mobile.client.share.search.ui.activity.TrendingSearchEnum;
import com.yahoo.mobile.client.share.search.ui.contentfragment.TrendingResultsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TrendingView extends GridView implements ContentManager.IContentHandler {
    /**
     * May be null; every callback checks it before notifying.
     */
    private ITrendingViewListener listener;
    /**
     * Created in initialize with this view as its content handler.
     */
    private TrendingContentLoader contentManager;
    /**
     * Read by onContentReceived, which relies on initialize having stored it before the request
     * was made.
     */
    private TrendingViewSettings.Builder settingsBuilder;
    /**
     * Holds the response list itself, which is trimmed and extended in place.
     */
    private ArrayList<TrendingData> trendingItems;

    public TrendingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TrendingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrendingView(Context context) {
        super(context);
    }

    /**
     * Initialize Trending search view with the information provided.
     * @param builderParams Various settings that can be applied to this view.
     */
    public void initialize(TrendingViewSettings.Builder builderParams, ITrendingViewListener viewListener) {
        // A null argument means default settings.
        if(builderParams == null) {
            builderParams = new TrendingViewSettings.Builder();
        }

        this.settingsBuilder = builderParams;
        listener = viewListener;

        contentManager = new TrendingContentLoader(this, getContext());

        HashMap<String, String> additionalParams = new HashMap<String, String>();
        // The category is the only extra parameter sent with the request.
        additionalParams.put("category", settingsBuilder.getCategory().toString());
        SearchQuery searchQuery = new SearchQuery(new com.yahoo.mobile.client.share.search.data.SearchQuery.Builder(SearchQuery.EMPTY_SEARCH_QUERY)
                .setAdditionalParameters(additionalParams));
        // Set before the request so the header count added later matches the grid; it goes through
        // the validating override below.
        setNumColumns(settingsBuilder.getNumColumns());
        contentManager.requestContent(searchQuery);
    }

    @Override
    public void onProgressReceived(ContentManager cm, SearchCommand.SearchProgressEnum phase,
            SearchQuery searchQuery) {
        // do nothing
    }

    @Override
    public void onContentReceived(ContentManager cm, SearchResponseData response,
            SearchQuery handledQuery) {
        // A null response is reported as a SearchError built with the default message, and nothing
        // is bound to the grid.
        if(response == null) {
            if(listener != null) {
                String errorMessage = SearchError.getDefaultErrorMessageForCommandType(this.getContext(), 0);
                SearchError error = new SearchError(0, 1, errorMessage);
                listener.onTrendingViewError(error);
            }
            return;
        }

        // add empty data to fill in header cells
        trendingItems = (ArrayList<TrendingData>)response.getResponseList();
        // Clearing a subList removes from the backing list: with 20 items and numTerms 10,
        // subList(10, 20).clear() leaves the first 10.
        if(settingsBuilder.getNumTerms() < trendingItems.size()) {
            trendingItems.subList(settingsBuilder.getNumTerms(), trendingItems.size()).clear();
        }
        // Inserting at index i for each column puts numColumns header items at the front, so the
        // first grid row is headers: with 3 columns and 10 terms the list grows to 13, with
        // headers at positions 0 to 2.
        for(int i = 0; i < settingsBuilder.getNumColumns(); i++) {
            TrendingData data = new TrendingData(getContext().getString(R.string.yssdk_trending_view_header_text), TrendingSearchEnum.DEFAULT.toString());
            trendingItems.add(i, data);
        }


        TrendingResultsAdapter adapter = new TrendingResultsAdapter(getContext(), trendingItems, settingsBuilder);
        setAdapter(adapter);

        if(listener != null) {
            // Called only after the adapter is set, so the listener sees a populated grid.
            listener.onTrendingViewReady(this);
        }
    }

    @Override
    public void onContentError(ContentManager cm, SearchError error,
            SearchQuery failedQuery) {
        if(listener != null) {
            listener.onTrendingViewError(error);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Every column count, including the one from initialize, is validated before being
        // applied; what happens on an invalid value is up to validateNumColumns.
        TrendingViewSettings.validateNumColumns(numColumns);
        super.setNumColumns(numColumns);
    }
}
