// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.data.SearchQuery (SDK not served): a query string with extra parameters.
package com.yahoo.mobile.client.share.search.data;

import com.yahoo.mobile.client.share.search.interfaces.IQuery;

import java.util.HashMap;
import java.util.Map;

public class SearchQuery implements IQuery {

    public static final SearchQuery EMPTY_SEARCH_QUERY = new SearchQuery(new Builder());

    private final String queryString;
    private final Map<String, String> additionalParameters;

    public SearchQuery(Builder builder) {
        queryString = builder.queryString;
        additionalParameters = new HashMap<String, String>(builder.additionalParameters);
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public static class Builder {
        private String queryString = "";
        private final Map<String, String> additionalParameters = new HashMap<String, String>();

        Builder() {
        }

        public Builder(SearchQuery query) {
            queryString = query.queryString;
            additionalParameters.putAll(query.additionalParameters);
        }

        public Builder setAdditionalParameters(Map<String, String> parameters) {
            additionalParameters.putAll(parameters);
            return this;
        }
    }
}
