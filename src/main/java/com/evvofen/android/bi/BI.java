/*
 * Builds analytics events and hands them to the EventDispatcher base class, which is given the
 * "bi_events.db" database name and a BIWS service. The public sendEvent calls wrap the name,
 * version and payload in a BIEvent. prepareEventForSending adds user, machine, version, OS and
 * advertising ids, wraps everything in a JSON envelope and passes the string to the base sendEvent
 * with an immediate or queued flag. For "AppToolsUsage" events it also tracks the current and
 * previous tool and the seconds spent in the previous one. The base class calls back here for
 * batch and single payloads and for error reporting.
 */
package com.evvofen.android.bi;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.evvofen.android.eventdispatcher.EventDispatcher;
import com.evvofen.android.eventdispatcher.EventErrorReporter;
import com.evvofen.android.eventdispatcher.db.GenericDBEvent;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.BIWS;
import com.evvofen.android.internal.lib.ws.EventDispatcherWS;
import com.evvofen.android.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BI extends EventDispatcher {

    /**
     * Public and not set in this class; its value becomes each event's "source" field and is
     * returned by getSource.
     */
    public static String SOURCE_NAME;

    /**
     * Prepended to the stored UUID to form the "Machineid" field; while it is empty, the UUID is
     * sent unchanged.
     */
    public static String MACHINE_ID_PREFIX = "";

    private static final String DATABASE_NAME = "bi_events.db";

    /**
     * Singleton created lazily by getInstance(Context).
     */
    private static BI sBIManager = null;

    private final String TAG = "BIService";

    private final String TAG_EVENT = "BIEvent";
    private final String TAG_EVENT_NEW = "BINewEvent";

    private final boolean DBG = false;

    private final String DEFAULT_BI_SOURCE = "AndroidMobileKeyboard";
    private final String iOsVersion;

    // AppToolUsage
    private String iRecentAppToolUsed = "ApplaunchEvent";
    /**
     * Seconds the previous tool was in use; recomputed on each AppToolsUsage event.
     */
    private Long iPreviousToolUsageTime = 0l;
    /**
     * Start of the current tool's use, in whole seconds since the epoch. It is set at
     * construction, so the first usage time measures from when the manager was created.
     */
    private Long iRecentAppToolStartTime = System.currentTimeMillis()
            / 1000L;
    private String iPrevAppToolUsed = "ApplaunchEvent";
    private String iClientVersion;

    /**
     * Reads the app version and Android release once, so every event carries the values current at
     * construction.
     */
    private BI(Context aContext) {
        super(aContext, DATABASE_NAME, 1000, true, true, true);
        iClientVersion = Pref.getPref().getAppVersion();

        iOsVersion = "Android " + Build.VERSION.RELEASE;

    }

    /**
     * Creates the instance on the first call with the given context; later calls return that
     * instance and ignore their argument.
     */
    public static BI getInstance(Context aContext) {
        if (sBIManager == null) {
            sBIManager = new BI(aContext);
        }

        return sBIManager;
    }

    /**
     * Valid only after getInstance(Context) has run; before that it throws NullPointerException.
     */
    public static BI getInstance() {
        if (sBIManager == null) {
            throw new NullPointerException(
                    "BI sBIManager is null, did you forget to call sBIManager() with context ?");
        }
        return sBIManager;
    }

    public String getClientVersion() {
        return iClientVersion;
    }

    public void sendEventImmediately(String aName, String aVersion,
                                     Map<String, String> aPayload) {
        // Same as sendEvent, but passes true so the base class is asked to send at once instead of
        // queueing.
        sendEvent(aName, aVersion, aPayload, true);
    }

    public void sendEvent(String aName, String aVersion,
                          Map<String, String> aPayload) {
        sendEvent(aName, aVersion, aPayload, false);
    }

    private void sendEvent(String aName, String aVersion,
                           Map<String, String> aPayload, boolean aSendImmediately) {
        BIEvent biEvent = new BIEvent(aName, aVersion, aPayload);
        sendEvent(prepareEventForSending(biEvent), aSendImmediately);
    }

    public String getiRecentAppToolUsed() {
        return iRecentAppToolUsed;
    }

    public void setiRecentAppToolUsed(String iRecentAppToolUsed) {
        this.iRecentAppToolUsed = iRecentAppToolUsed;
    }

    public Long getiPreviousToolUsageTime() {
        return iPreviousToolUsageTime;
    }

    /**
     * Moves the recent tool to previous, records how long it was used and restarts the timer.
     * Example: the start was 1000 s, now is 1045 s and the new tool is "X"; the previous tool
     * becomes the old recent one, the usage time becomes 45 and the start becomes 1045.
     */
    private void setRecentAppToolUsage(String aTool) {
        iPrevAppToolUsed = iRecentAppToolUsed;
        iRecentAppToolUsed = aTool;
        Long deltaTime = (System.currentTimeMillis() / 1000L)
                - iRecentAppToolStartTime;
        iPreviousToolUsageTime = deltaTime;
        iRecentAppToolStartTime = System.currentTimeMillis() / 1000L;
    }

    public String getSource() {
        return SOURCE_NAME;
    }

    @Override
    protected String getBatchPayloadFromEvents(List<GenericDBEvent> aEventsList) {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < aEventsList.size(); i++) {
            try {
                jsonArr.put(i, aEventsList.get(i).getData());
            } catch (JSONException e) {
                return null;
            }
        }

        return Utils.getCleanedJsonString(jsonArr.toString());
    }

    @Override
    protected List<String> getPayloadFromEvents(List<GenericDBEvent> aEventsList) {
        List<String> returnList = new Vector<String>();

        for (int i = 0; i < aEventsList.size(); i++) {
            returnList.add(aEventsList.get(i).getData());
        }

        return returnList;
    }

    @Override
    protected EventDispatcherWS getEventDispatcherWS() {
        return new BIWS();

    }

    /**
     * Fills the payload with the shared fields, creating an empty map if there is none. Tool-usage
     * fields are added for AppToolsUsage events. The result is wrapped as source, version,
     * clientTime and payload and returned as a cleaned string, or null if building the JSON fails.
     */
    private String prepareEventForSending(BIEvent biEvent) {
        String result = null;


        if (biEvent.payload == null) {
            biEvent.payload = new ArrayMap<>();
        }
        String Userid = Pref.getPref().getGingerUserID();
        String Machineid = MACHINE_ID_PREFIX + Pref.getPref().getUUID();
        String clientTime = Utils.getClientTime();
        biEvent.payload.put("GingerUserName", Userid);
        biEvent.payload.put("Machineid", Machineid);
        biEvent.payload.put("ClientVersion", iClientVersion);
        biEvent.payload.put("OsVersion", iOsVersion);
        biEvent.payload.put("Aid", AdvertisingID.getInstance().getAdId());

        // Must run before the payload is serialized so that previousTool and PreviousToolUsageTime
        // are included; the payload's "tool" value becomes the new recent tool.
        if (biEvent.type != null && biEvent.type.equals("AppToolsUsage")) {
            setRecentAppToolUsage(biEvent.payload.get("tool"));
            biEvent.payload.put("previousTool", iPrevAppToolUsed);
            biEvent.payload.put("PreviousToolUsageTime",
                    iPreviousToolUsageTime.toString());
        }

        JSONObject jsonPayload;
        JSONObject jsonEvent;
        try {
            // The payload map becomes a JSON object, and the event type is added beside the other
            // fields.
            jsonPayload = new JSONObject(biEvent.payload);
            jsonPayload.put("type", biEvent.type);

            jsonEvent = new JSONObject();
            jsonEvent.put("source", SOURCE_NAME);
            // The envelope's "version" holds the event type; getEventNameFromData reads it back
            // from here for error reports.
            jsonEvent.put("version", biEvent.type);
            jsonEvent.put("clientTime", clientTime);
            jsonEvent.put("payload", jsonPayload);

            result = Utils.getCleanedJsonString(jsonEvent.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void reportError(EventErrorReporter eventErrorReporter,
                               GenericDBEvent event, String errorMsg, int aBatchCount) {
        String biEventName = getEventNameFromData(event);
        // An empty error message is reported as "Unknown".
        eventErrorReporter.addErrorEvent(biEventName, Utils.isEmpty(errorMsg) ? "Unknown" : errorMsg, aBatchCount);
    }

    /**
     * Falls back to "BIEvent" when the stored data is not JSON or has no "version" key.
     */
    public static String getEventNameFromData(GenericDBEvent event) {
        String biEventName = "BIEvent";
        try {
            biEventName = new JSONObject(event.getData()).getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return biEventName;
    }
}
