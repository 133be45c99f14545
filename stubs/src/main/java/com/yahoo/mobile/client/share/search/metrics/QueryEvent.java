// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.metrics.QueryEvent (SDK not served): a timed query event.
package com.yahoo.mobile.client.share.search.metrics;

public class QueryEvent {

    private final int eventType;
    private final String type;
    private final String query;
    private long timestamp;

    public QueryEvent(int eventType, String type, String query) {
        this.eventType = eventType;
        this.type = type;
        this.query = query;
        this.timestamp = System.currentTimeMillis();
    }

    public int getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
