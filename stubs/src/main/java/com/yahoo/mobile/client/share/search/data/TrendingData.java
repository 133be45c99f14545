// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.data.TrendingData (SDK not served): one trending term and its category.
package com.yahoo.mobile.client.share.search.data;

public class TrendingData {

    private final String term;
    private final String category;

    public TrendingData(String term, String category) {
        this.term = term;
        this.category = category;
    }

    public String getTerm() {
        return term;
    }
}
