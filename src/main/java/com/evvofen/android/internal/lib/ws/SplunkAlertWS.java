/*
 * Posts an event payload to a fixed endpoint with an Authorization header and reports the status
 * code to the alert singleton.
 */
package com.evvofen.android.internal.lib.ws;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.internal.lib.ws.response.objects.ReportEventsResults;

import java.util.HashMap;

public class SplunkAlertWS extends EventDispatcherWS {
    private final String TAG = SplunkAlertWS.class.getSimpleName();
    private final boolean DBG = false;
    private final String iURL;

    public SplunkAlertWS(final String aURL) {
        super();
        iURL = aURL;
    }

    @Override
    public ReportEventsResults reportEvents(final String aEvents) throws Throwable {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", SplunkAlert.getB64Auth("report", "YOUR_PASSWORD"));
        // The status code reaches only onAlertSent, together with the alert name taken from the
        // payload. The returned result is built from true and an empty error whatever the code
        // was.
        int code = doHttpPost(iURL, aEvents, headers);
        boolean result = true;
        String error = "";
        String alertName = SplunkAlert.getAlertFromString(aEvents);
        SplunkAlert.getInstance().onAlertSent(alertName, code);
        return ReportEventsResults.resultFromString(result, error);
    }
}
