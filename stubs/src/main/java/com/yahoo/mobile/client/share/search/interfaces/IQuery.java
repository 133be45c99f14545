// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.interfaces.IQuery (SDK not served).
package com.yahoo.mobile.client.share.search.interfaces;

public interface IQuery {
    String getQueryString();
}
