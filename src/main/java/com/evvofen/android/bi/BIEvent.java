package com.evvofen.android.bi;

import java.util.Map;

/**
 * One BI event before it is serialized: its type, version and payload fields.
 */
public class BIEvent {

    public String type;
    public String version;
    public Map<String, String> payload;

    public BIEvent(String aType, String aVersion, Map<String, String> aPayload) {
        type = aType;
        version = aVersion;
        payload = aPayload;
    }
}
