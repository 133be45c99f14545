// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.metrics.ISearchMetricsLogger (SDK not served).
package com.yahoo.mobile.client.share.search.metrics;

import com.yahoo.mobile.client.share.search.interfaces.IQuery;

public interface ISearchMetricsLogger {
    void logEvent(String type, int eventType, IQuery query);

    void logEvent(int eventType, IQuery query);
}
