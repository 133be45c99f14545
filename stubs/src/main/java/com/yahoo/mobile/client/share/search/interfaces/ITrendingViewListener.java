// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.interfaces.ITrendingViewListener (SDK not served).
package com.yahoo.mobile.client.share.search.interfaces;

import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.ui.view.TrendingView;

public interface ITrendingViewListener {
    void onTrendingViewReady(TrendingView view);

    void onTrendingViewError(SearchError error);
}
