// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity (SDK not served): the search-to-link screen; no search service is reached, so it ends at once, cancelled.
package com.yahoo.mobile.client.share.search.ui.activity;

public class SearchToLinkActivity extends SearchActivity {

    public static class IntentBuilder extends SearchActivity.IntentBuilder {
        public IntentBuilder() {
            super(SearchToLinkActivity.class);
        }

        public IntentBuilder addWebVertical() {
            addVertical("web");
            return this;
        }

        public IntentBuilder addImageVertical() {
            addVertical("image");
            return this;
        }

        public IntentBuilder addVideoVertical() {
            addVertical("video");
            return this;
        }
    }
}
