// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.data.contentmanager.TrendingContentLoader (SDK not served): no search service is reached, so every request ends in onContentError.
package com.yahoo.mobile.client.share.search.data.contentmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.data.SearchQuery;

public class TrendingContentLoader extends ContentManager {

    private final Context context;

    public TrendingContentLoader(IContentHandler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void requestContent(final SearchQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = SearchError.getDefaultErrorMessageForCommandType(context, 0);
                handler.onContentError(TrendingContentLoader.this, new SearchError(0, 1, message), query);
            }
        });
    }
}
