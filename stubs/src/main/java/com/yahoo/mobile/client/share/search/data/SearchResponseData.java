// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.data.SearchResponseData (SDK not served): the list of results a search answered with.
package com.yahoo.mobile.client.share.search.data;

import java.util.ArrayList;
import java.util.List;

public class SearchResponseData {

    private final ArrayList<?> responseList;

    public SearchResponseData(ArrayList<?> responseList) {
        this.responseList = responseList;
    }

    public List<?> getResponseList() {
        return responseList;
    }
}
