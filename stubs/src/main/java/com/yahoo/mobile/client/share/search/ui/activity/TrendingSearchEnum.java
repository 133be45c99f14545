// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.activity.TrendingSearchEnum (SDK not served): trending categories.
package com.yahoo.mobile.client.share.search.ui.activity;

public enum TrendingSearchEnum {
    DEFAULT
}
