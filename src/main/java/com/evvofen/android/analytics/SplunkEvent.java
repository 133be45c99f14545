package com.evvofen.android.analytics;

import java.util.Map;

/**
 * One alert for Splunk: its name and payload fields.
 */
public class SplunkEvent {

    public String alertName;
    public Map<String, String> payload;

    public SplunkEvent(String aAlertName, Map<String, String> aPayload) {
        alertName = aAlertName;
        payload = aPayload;
    }
}
