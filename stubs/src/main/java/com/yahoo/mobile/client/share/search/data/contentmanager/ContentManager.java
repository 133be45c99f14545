// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.data.contentmanager.ContentManager (SDK not served): requests content for a query and reports it to its handler.
package com.yahoo.mobile.client.share.search.data.contentmanager;

import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.commands.SearchCommand;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.SearchResponseData;

public abstract class ContentManager {

    protected final IContentHandler handler;

    protected ContentManager(IContentHandler handler) {
        this.handler = handler;
    }

    public abstract void requestContent(SearchQuery query);

    public interface IContentHandler {
        void onProgressReceived(ContentManager cm, SearchCommand.SearchProgressEnum phase, SearchQuery query);

        void onContentReceived(ContentManager cm, SearchResponseData response, SearchQuery query);

        void onContentError(ContentManager cm, SearchError error, SearchQuery query);
    }
}
