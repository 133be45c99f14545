// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.interfaces.ITrendingViewListener (SDK not served).
package com.yahoo.mobile.client.share.search.interfaces;

import android.view.View;

import com.yahoo.mobile.client.share.search.SearchError;

public interface ITrendingViewListener {
    void onTrendingViewReady(View trendingView);

    void onTrendingViewError(SearchError error);
}
