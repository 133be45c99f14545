/*
 * Collects query events in a queue per type and, when a query finishes, turns their timestamps
 * into durations that it sends to the instrument from SearchSettingsProvider. A queue is created
 * for each type given at construction, and events for any other type are dropped. Event 1 starts a
 * new measurement by clearing the queue and stamping itself with the current time. Events 2 to 4
 * are queued, and event 5 drains the queue, keeps the timestamp for each event kind, computes the
 * differences and logs them. The typed logEvent is synchronized, which guards the shared queues
 * and startTime.
 */
package com.yahoo.mobile.client.share.search.metrics;

import com.yahoo.mobile.client.share.search.interfaces.IQuery;
import com.yahoo.mobile.client.share.search.settings.SearchSettingsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class QueryTimingLogger implements ISearchMetricsLogger{
    /**
     * Keys are fixed at construction, and each queue keeps events in arrival order.
     */
    protected Map<String, Queue<QueryEvent>> queues;
    /**
     * Written by each event 1 and used only to stamp that event.
     */
    private long startTime;
    private String viewName;

    public QueryTimingLogger(String viewName,
                             List<String> types) {
        queues = new HashMap<String, Queue<QueryEvent>>();
        this.viewName = viewName;
        initQueues(types);
    }

    public QueryTimingLogger(String viewName) {
        this(viewName, null);
    }

    private void initQueues(List<String> types) {
        // A null or empty list falls back to a single "default" queue, which is the queue the
        // logEvent without a type writes to.
        if (types == null || types.size() == 0) {
            types = new ArrayList<String>();
            types.add("default");
        }
        for (String type : types) {
            Queue<QueryEvent> queue = new LinkedList<QueryEvent>();
            queues.put(type, queue);
        }
    }

    @Override
    public synchronized final void logEvent(String type,
                                             int eventType,
                                             IQuery query) {
        // The event is built before the type is checked, so query must be non-null even for a type
        // that has no queue.
        QueryEvent event = new QueryEvent(eventType, type, query.getQueryString());
        Queue<QueryEvent> queue = queues.get(type);
        // first make sure we have such queue, then store event data for later measurements
        if (queue != null) {
            long timeMilliSeconds = 0;
            long endTime = 0;
            long parsedTime = 0;
            long renderStartTime = 0;
            long responseReceivedTime = 0;
            long totalDuration = 0;
            long parsingTime = 0;
            long viewRenderingTime = 0;
            switch (eventType) {
                case 1:
                    startTime = System.currentTimeMillis();
                    // Clearing drops events left over from an earlier measurement that never
                    // reached event 5.
                    queue.clear();
                    event.setTimestamp(startTime);
                    queue.add(event);
                    break;
                case 2:
                    queue.add(event);
                    break;
                case 3:
                    queue.add(event);
                    break;
                case 4:
                    queue.add(event);
                    break;
                case 5:
                    queue.add(event);
                    String queryString = query.getQueryString();
                    // iterate through the queue to get all events
                    QueryEvent tEvent;
                    // Polling empties the queue as it reads, so nothing carries over into the next
                    // measurement. If one kind appears more than once, the last one polled wins.
                    tEvent = queue.poll();

                    while (tEvent != null) {
                        switch (tEvent.getEventType()) {
                            case 1:
                                timeMilliSeconds = tEvent.getTimestamp();
                                break;
                            case 2:
                                endTime = tEvent.getTimestamp();
                                break;
                            case 3:
                                parsedTime = tEvent.getTimestamp();
                                break;
                            case 4:
                                renderStartTime = tEvent.getTimestamp();
                                break;
                            case 5:
                                totalDuration = tEvent.getTimestamp();
                                break;
                            default:
                                break;
                        }
                        tEvent = queue.poll();
                    }
                    // if one of the times is missing for some reason just dump it
                    if (timeMilliSeconds == 0 || endTime == 0 || totalDuration == 0) {
                        return;
                    }
                    // Example: start 1000, response 1300, parsed 1350, render start 1400, done
                    // 1600 gives response 300, parsing 50, rendering 200 and total 600.
                    responseReceivedTime = endTime - timeMilliSeconds;
                    if (parsedTime != 0) {
                        parsingTime = parsedTime - endTime;
                    }
                    if (renderStartTime != 0) {
                        // Uses the raw event 5 timestamp, so it must run before totalDuration
                        // becomes a duration.
                        viewRenderingTime = totalDuration - renderStartTime;
                    }
                    totalDuration = totalDuration - timeMilliSeconds;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("type", type);
                    params.put("query", queryString);
                    params.put("viewName", viewName);
                    // Send response received params
                    params.put("response_received_" + viewName, String.valueOf(responseReceivedTime));
                    // Optional timings are omitted when they are zero, which includes a step that
                    // took 0 ms.
                    if (parsingTime != 0) {
                        params.put("parsing_time_" + viewName, String.valueOf(parsingTime));
                    }
                    if (viewRenderingTime != 0) {
                        params.put("view_rendering_" + viewName, String.valueOf(viewRenderingTime));
                    }
                    // log the total duration
                    SearchSettingsProvider.getInstance().getInstrument().logDurationEvent("refresh_query_" +
                            viewName, totalDuration, params);
                    break;
                default:
                    //silently ignore
                    break;
            }
        }
    }

    @Override
    /**
     * we always set the type for the default queue
     */
    public final void logEvent(int eventType, IQuery
            query){
        // If the logger was built with a type list that lacks "default", these calls find no queue
        // and are ignored.
        logEvent("default", eventType, query);
    }
}
