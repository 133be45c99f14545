/*
 * Queues alert events as JSON strings and hands them to the inherited dispatcher, which sends them
 * through the web service object built by getEventDispatcherWS. Callers pass an event-type name
 * and a string map to sendAlert or sendAlertImmediately. prepareEventForSending merges that map
 * with device, user and build fields into one JSON string, and getBatchPayloadFromEvents or
 * getPayloadFromEvents later turn stored events back into request bodies. Exception reports add
 * snapshots of app, keyboard, thread and drawing state; the drawing state comes from static
 * setters called ahead of time and kept in static fields. init must run before getInstance.
 */
package com.evvofen.android.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.evvofen.android.eventdispatcher.EventDispatcher;
import com.evvofen.android.eventdispatcher.EventErrorReporter;
import com.evvofen.android.eventdispatcher.db.GenericDBEvent;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.keyboard.EditingUtils;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.lib.ws.EventDispatcherWS;
import com.evvofen.android.internal.lib.ws.SplunkAlertWS;
import com.evvofen.android.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplunkAlert extends EventDispatcher {
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String USERNAME = "YOUR_USERNAME";
    public static final boolean INCLUDE_IP_TO_SPLUNK_ALERT = false;
    private static final String CLIENT_IP = "clientIP";
    private static final String TAG = SplunkAlert.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Set only by the first init call and returned by getInstance for the rest of the process.
     */
    private static SplunkAlert sInstance;
    //keys for postData map
    private static final String ALERT_NAME_FIELD = "eventType";
    private static final String APP_VERSION = "appVersion";
    private static final String DEVICE_ID = "deviceId";
    private static final String OS = "OS";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_BRAND = "deviceBrand";
    private static final String HOST_APP = "hostApp";
    private static final String USER_ID = "userId";
    private static final String PROCESSOR_ARCH = "ProcessorArch";
    //eventType values
    public static final String ALERT_NAME_NOT_FOUND = "notFoundAlertName";
    public static final String DICTIOARY_DOWNLOAD_FAILURE = "dictionaryDownloadFailure";
    public static final String DICTIOARY_DOWNLOAD_SUCCESS = "dictionaryDownloadSuccess";
    public static final String PURCHASE_FEATURE_RESULT = "purchaseFeatureResult";
    public static final String STARTAPP_FAILURE = "startAppFailure";
    public static final String REMOVE_OLD_EVENTS = "removeOldEventsReport";
    public static final String CREATE_THEME_RESULT = "createThemeResult";
    public static final String COPY_DICTIONARIES_FROM_EXT_STORAGE_SUCCESS = "copyDicFromExternalStorageSuccess";
    public static final String COPY_DICTIONARIES_FROM_EXT_STORAGE_FAILURE = "copyDicFromExternalStorageFailure";
    public static final String STORE_OPERATION_SUCCESS = "storeOperationSuccess";
    public static final String STORE_OPERATION_FAILURE = "storeOperationFailure";
    public static final String STORE_OPERATION_CANCEL = "storeOperationCancel";
    public static final String ADS_REPORT = "adsReport";
    public static final String ADS_AMOUT_OVERFLOW = "adsAmountOverflow";
    public static final String BOARDING_NOT_NOW_ALERT = "boardingNotNowAlert";
    public static final String ENABLE_GINGER_ALERT = "enableGingerAlert";
    public static final String TME_REPORT = "tmeReport";
    public static final String WP_LOAD_FAILURE = "wpLoadFailure";
    public static final String APP_INSTALL = "appInstall";
    public static final String APP_UPGRADE = "appUpgrade";
    public static final String CROP_LOAD_EVENT = "cropLoadEvent";
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_REGISTRATION = "userRegistration";
    public static final String GEOLOCALE = "geoLocaleEvent";
    public static final String OPEN_KEYBOARD_SLOWLY = "openKeyboardSlowly";
    public static final String LONG_POPUP_RETRY_SUCCESS = "longPopupRetrySuccess";
    public static final String EVENT_DISPATCHER_OVERFLOW_OLD = "eventDispatcherOverflow_old";
    public static final String FACEBOOK_SIGNIN_SUCCESS = "facebookSigninSuccess";
    public static final String FACEBOOK_SIGNIN_FAILED = "facebookSigninFailure";
    public static final String GOOLE_PLUS_SIGNIN_SUCCESS = "googlePlusSigninSuccess";
    public static final String GOOLE_PLUS_SIGNIN_FAILED = "googlePlusSigninFailure";
    public static final String FEED_PANEL_OPERATION_SUCCESS = "feedPanelOperationSuccess";
    public static final String FEED_PANEL_OPERATION_FAILURE = "feedPanelOperationFailure";
    public static final String EMOJI_REPORT = "emojiReport";
    public static final String FEEDS_LOADING_ALERT = "feedsLoadingAlert";
    private static final String CAUGHT_EXCEPTION_REPORT = "caughtExceptionReport";
    private static final String CRASH_REPORT = "crashReport";
    public static final String KEY_PERIODIC_CALL = "keyCall";
    public static final String KEY_VERY_SLOW_CALL = "keyVerySlowCall";
    public static final String KEY_CONSEC_SLOW_CALLS = "keyConsecSlowCalls";
    public static final String EDITOR_INFO_REPORT = "editorInfoReport";
    public static final String EVENTDISPATCHER_SEND_ERRORS = "BIeventSendError";
    public static final String EVENTDISPATCHER_OVERFLOW = "BIeventOverflow";
    public static final String SHOW_WINDOW_FAILURE = "showWindowFailure";
    //inner types of stack trace map
    private static final String GEO_LOCALE = "geoLocale";
    private static final String FROM_WP_SERVICE = "fromWPService";
    private static final String KEYBOARD_CREATED = "keyboardCreated";
    private static final String MAIN_ACTIVITY_STATE = "mainActivityState";
    private static final String LAST_FRAGMENT_COMMAND = "lastFragmentCommand";
    private static final String ADDITIONAL_INFO = "additionalInfo";
    private static final String APP_STATE = "appState";
    private static final String KB_STATE = "kbState";
    private static final String CURRENT_THREADS_INFO = "currentThreadsInfo";
    private static final String CURRENT_DRAWING_INFO = "currentDrawingInfo";
    private static final String STACK_TRACE = "stackTrace";
    private static final String DATABASE_NAME = "splunk_events.db";
    /**
     * Drawing and swipe state written by the static setters below and read only when a crash
     * report asks for drawing or keyboard info; times are wall-clock milliseconds, and 0 means
     * never set.
     */
    private static String sInvalidateStackTrace;
    private static String sPostInvalidateStackTrace;
    private static String sBufferDrawLevel;
    private static long sOnBufferDrawTime;
    private static long sInvalidateStackTraceTime;
    private static long sPostInvalidateStackTraceTime;
    private static boolean sSwipeStarted;
    private static long sSwipeStartedTime;
    private static boolean sUseBackBuffer;
    private static boolean sBufferCreated;

    /**
     * Instance field, so each SplunkAlert builds the same endpoint from the fixed prefix plus the
     * configured source type; getEventDispatcherWS passes it to every new web service object.
     */
    public final String URL = "https://splunk.example/services/receivers/simple?source=prod" + "&sourcetype=" +
            Definitions.SPLUNK_SOURCE_TYPE;

    private SplunkAlert(Context aContext) {
        super(aContext, DATABASE_NAME, 1001, false, true, false);
    }

    /**
     * Only the first call creates the instance; later calls ignore their context, so the first
     * context passed is the one kept.
     */
    public static void init(Context aContext) {
        if (sInstance == null) {
            sInstance = new SplunkAlert(aContext);
        }
    }

    /**
     * Fails fast with a NullPointerException and a hint message when init has not run, instead of
     * returning null.
     */
    public static SplunkAlert getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("Splunk alert instance is null. Did you forget to call SplunkAlert.init() ?");
        }
        return sInstance;
    }

    public static String getB64Auth(String login, String pass) {
        String source = login + ":" + pass;
        // The standard alphabet is used, and NO_WRAP adds no line breaks, so
        // the value fits on one header line. For example, "a" and "b" give "a:b", which gives
        // "Basic YTpi".
        String ret = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        return ret;
    }

    /**
     * Asks a public lookup service for this device's address and reads the "ip" field of its JSON
     * reply. Connect and read each time out after 12000 ms. Any failure, including bad JSON or a
     * missing field, leaves the empty string. The stream and connection are released in finally
     * whether or not the call succeeded.
     */
    private String getClientIp() {
        String ipaddress = "";
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        int timeout = 12000;

        try {
            URL url = new URL("http://ip2country.sourceforge.net/ip2c.php?format=JSON");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            urlConnection.connect();
            is = urlConnection.getInputStream();
            String str = readFully(is);
            JSONObject obj = new JSONObject(str);
            ipaddress = obj.getString("ip");

        } catch (Throwable e) {
            //return whatever address was resolved so far
        } finally {
            if (is != null) {
                Utils.closeStream(is);
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return ipaddress;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, then decodes all collected bytes
     * at once as UTF-8. Decoding only at the end keeps multi-byte characters intact when they span
     * a chunk boundary. The caller still owns and closes the input stream.
     */
    private String readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            int length = inputStream.read(buffer);
            if (length == -1) break;
            baos.write(buffer, 0, length);
        }

        buffer = baos.toByteArray();
        baos.close();

        return new String(buffer, "UTF-8");
    }

    /**
     * Uses the same path as sendAlertImmediately, but passes false for the immediate flag to the
     * inherited sendEvent.
     */
    public void sendAlert(String aAlertName, Map<String, String> aPayload) {
        sendAlertImpl(aAlertName, aPayload, false);
    }

    public void sendAlertImmediately(String aAlertName, Map<String, String> aPayload) {
        sendAlertImpl(aAlertName, aPayload, true);
    }

    /**
     * Wraps the name and map in a SplunkEvent, turns it into one JSON string, and passes that
     * string and the flag to the inherited sendEvent.
     */
    public void sendAlertImpl(String aAlertName, Map<String, String> aPayload, boolean aSendImmediately) {
        SplunkEvent splunkEvent = new SplunkEvent(aAlertName, aPayload);
        sendEvent(prepareEventForSending(splunkEvent), aSendImmediately);
    }

    public void onAlertSent(String aAlertName, int aHttpStatusCode) {

    }

    /**
     * send uncaught exception alert immediately
     *
     * @param aEx the uncaught exception
     */
    public void reportUncaughtException(Throwable aEx, boolean aWithThreadsInfo) {
        // Payload layout: stackTrace, fromWPService, geoLocale and hasThreadsInfo are always
        // present, as are appState and kbState. The thread and drawing snapshots are added only
        // when aWithThreadsInfo is true. Each nested JSON object is stored as its string form,
        // because the payload map holds only strings.
        JSONObject stackTrace = Utils.getExceptionStackTraceInsideJson(aEx, "stackTraceData");
        String fromWPService = String.valueOf(Utils.isOnWpService(iContext));
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put(STACK_TRACE, stackTrace.toString());
        payload.put(FROM_WP_SERVICE, fromWPService);
        String geo = Pref.getPref().getGeoLocale();
        // An empty or missing saved geo locale is reported as "unknown", so the field is never
        // blank.
        if (Utils.isEmpty(geo)) {
            geo = "unknown";
        }
        payload.put(GEO_LOCALE, geo);
        // Recorded as "true" or "false", so readers can tell an omitted snapshot from a failed
        // one.
        payload.put("hasThreadsInfo", String.valueOf(aWithThreadsInfo));
        if (aWithThreadsInfo) {
            payload.put(CURRENT_THREADS_INFO, getCurrentThreadsInfo().toString());
            payload.put(CURRENT_DRAWING_INFO, getCurrentDrawingInfo().toString());
        }
        // App and keyboard state are read at report time and give an empty object on any error, so
        // they never stop the crash report from going out.
        payload.put(APP_STATE, getAppState().toString());
        payload.put(KB_STATE, getKBState().toString());
        sendAlertImmediately(CRASH_REPORT, payload);
    }

    /**
     * send caught exception alert immediately
     *
     * @param aEx             the exception that was caught
     * @param aAdditionalInfo additional info, can be grab bag for example
     */
    public void reportCaughtException(Throwable aEx, String aAdditionalInfo) {
        JSONObject stackTrace = Utils.getExceptionStackTraceInsideJson(aEx, "stackTraceData");
        String os = "Android " + android.os.Build.VERSION.RELEASE;
        String deviceModel = android.os.Build.MODEL;
        String fromWPService = String.valueOf(Utils.isOnWpService(iContext));
        // A null note becomes the empty string, so the additionalInfo key is always present.
        aAdditionalInfo = aAdditionalInfo == null ? "" : aAdditionalInfo;

        HashMap<String, String> data = new HashMap<String, String>();
        data.put(STACK_TRACE, stackTrace.toString());
        // OS and deviceModel are also added by prepareEventForSending from the same Build fields,
        // and that later put replaces these values.
        data.put(OS, os);
        data.put(DEVICE_MODEL, deviceModel);
        data.put(FROM_WP_SERVICE, fromWPService);
        data.put(ADDITIONAL_INFO, aAdditionalInfo);

        sendAlertImmediately(CAUGHT_EXCEPTION_REPORT, data);
    }

    @Override
    protected String getBatchPayloadFromEvents(List<GenericDBEvent> aEvents) {
        // Each stored event string becomes one element of a JSON array, in list order. Because the
        // elements are strings, they are encoded as quoted JSON strings rather than nested
        // objects. If any put throws, null is returned and no partial array is produced.
        JSONArray array = new JSONArray();
        String s = null;
        int i = 0;
        for (i = 0; i < aEvents.size(); i++) {
            try {
                array.put(i, aEvents.get(i).getData());
            } catch (JSONException e) {
                return s;
            }
        }
        s = Utils.getCleanedJsonString(array.toString());
        return s;
    }

    /**
     * a list of formed event JSON objects, each entry equals to the correpsonding event on the same index in the event list. these events will be sent to the WS
     *
     * @param aEvents a list of events from DB
     * @return a list of formed event JSON objects
     */
    @Override
    protected List<String> getPayloadFromEvents(List<GenericDBEvent> aEvents) {
        // The result matches the input one to one by index, so the dispatcher can pair each body
        // with its event; the stored strings are returned unchanged.
        List<String> returnList = new Vector<String>();
        for (int i = 0; i < aEvents.size(); i++) {
            returnList.add(aEvents.get(i).getData());
        }
        return returnList;
    }

    @Override
    protected void reportError(EventErrorReporter aErrorReporter, GenericDBEvent aEvent, String aWSResultToErrorString, int aHttpStatusCode) {
        //not in use
    }


    @Override
    protected EventDispatcherWS getEventDispatcherWS() {
        // A new web service object is built on each call, always pointing at URL.
        return new SplunkAlertWS(URL);
    }


    /**
     * prepare the event data for sending a request to splunk
     *
     * @param aSplunkEvent the event to send to splunk
     * @return the cleaned String event data, or null if building the JSON failed
     */
    private String prepareEventForSending(SplunkEvent aSplunkEvent) {
        // Fields are written in a fixed order, and a later put replaces an earlier one with the
        // same key. For example, a payload entry "OS"="x" is replaced by the device's "Android
        // <release>" value, and a payload key "eventType" replaces the alert name set first. Any
        // JSONException makes the whole result null after the stack trace is printed.
        String cleanedJsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put(ALERT_NAME_FIELD, aSplunkEvent.alertName);

            //put standard fields
            for (String key : aSplunkEvent.payload.keySet()) {
                json.put(key, aSplunkEvent.payload.get(key));
            }

            //put env properties
            json.put(DEVICE_ID, Pref.getPref().getUUID());
            json.put(USER_ID, Pref.getPref().getGingerUserID());
            json.put(APP_VERSION, Pref.getPref().getAppVersion());
            // Reads the JVM's os.arch system property, which names the CPU architecture the
            // runtime reports.
            json.put(PROCESSOR_ARCH, System.getProperty("os.arch"));

            String os = "Android " + android.os.Build.VERSION.RELEASE;
            String deviceModel = android.os.Build.MODEL;
            String deviceBrand = android.os.Build.BRAND;
            json.put(OS, os);
            json.put(DEVICE_MODEL, deviceModel);
            json.put(DEVICE_BRAND, deviceBrand);

            cleanedJsonString = Utils.getCleanedJsonString(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            cleanedJsonString = null;
        }

        return cleanedJsonString;
    }

    /**
     * extract alert name from raw alert string
     *
     * @param aRawEvent string format of splunk alert. should be string of json
     * @return the alert name (eventype field) or ALERT_NAME_NOT_FOUND if parsing failed or the field wasn't found
     */
    public static String getAlertFromString(String aRawEvent) {
        // Starts as ALERT_NAME_NOT_FOUND. That value is kept for null input, text that does not
        // parse as JSON, or JSON without an "eventType" string field, because getString throws in
        // that last case too. For example, {"eventType":"appInstall"} gives "appInstall", and {}
        // gives "notFoundAlertName".
        String answer = ALERT_NAME_NOT_FOUND;
        if (aRawEvent != null) {
            try {
                aRawEvent = Utils.getCleanedJsonString(aRawEvent);
                JSONObject JSON = new JSONObject(aRawEvent);
                String alert = JSON.getString(ALERT_NAME_FIELD);
                answer = alert;
            } catch (Throwable e) {
                //keep ALERT_NAME_NOT_FOUND
            }
        }
        return answer;
    }

    /**
     * Gives an empty object when the app controller has no instance yet. Otherwise "started" is
     * checked before "alive", so an activity that is both is reported as "started", and one that
     * is neither as "dead". A JSON error replaces any partial result with an empty object.
     */
    private JSONObject getAppState() {
        JSONObject appInfo = new JSONObject();

        try {
            if (AppController.isInstanceCreated()) {
                String state = "dead";
                if (AppController.getInstance().isMainActivityStarted()) {
                    state = "started";
                } else if (AppController.getInstance().isMainActivityAlive()) {
                    state = "created";
                }
                appInfo.put(MAIN_ACTIVITY_STATE, state);
                appInfo.put(LAST_FRAGMENT_COMMAND, String.valueOf(AppController.getInstance().getLastFragmentCommand()));
            }

        } catch (JSONException e) {
            //ignore this
            appInfo = new JSONObject();
        }

        return appInfo;
    }

    private JSONObject getKBState() {
        // One timestamp is taken up front, so every elapsed-time field here is measured from the
        // same moment.
        JSONObject kbInfo = new JSONObject();
        long time = System.currentTimeMillis();
        try {
            // keyboardCreated is always written first, so a report made before the keyboard exists
            // still shows "false" and nothing else.
            kbInfo.put(KEYBOARD_CREATED, String.valueOf(KeyboardController.isCreated()));
            if (KeyboardController.isCreated()) {
                kbInfo.put(HOST_APP, String.valueOf(KeyboardController.getInstance().getEditorInfo().getPackageName()));
                kbInfo.put("isShown", String.valueOf(KeyboardController.getInstance().isInputWindowShown()));
                kbInfo.put("inputLanguage", String.valueOf(KeyboardController.getInstance().getInputLanguageParams().getInputLanguage()));
                kbInfo.put("lastUserInteractionCode", String.valueOf(KeyboardController.getInstance().getEditingUtils().getLastUserInteraction()));
                EditingUtils eu = KeyboardController.getInstance().getEditingUtils();
                // Touch fields are added only when an action was recorded.
                // touchEventHappenBeforeMS is elapsed time; for example, now 10000 and last touch
                // 9400 give "600".
                int eventAction = eu.getLastTouchEventAction();
                //-1 means no touch event was recorded
                if (eventAction != -1) {
                    kbInfo.put("lastTouchEvent", "action=" + String.valueOf(eventAction) + ", xy=[" + String.valueOf(eu.getLastTouchEventX()) + "," + String.valueOf(eu.getLastTouchEventY()) + ")");
                    kbInfo.put("touchEventHappenBeforeMS", String.valueOf(time - KeyboardController.getInstance().getEditingUtils().getLastTouchEventTime()));
                }
                kbInfo.put("swipeStarted", String.valueOf(sSwipeStarted));
                // The start time is kept when a swipe ends, so swipeStartedTime can refer to an
                // earlier swipe while swipeStarted is "false"; it is omitted only when no swipe
                // has ever started.
                if (sSwipeStartedTime != 0) {
                    kbInfo.put("swipeStartedTime", String.valueOf(time - sSwipeStartedTime));
                }
            }

        } catch (Throwable e) {
            //ignore this
            kbInfo = new JSONObject();
        }

        return kbInfo;
    }

    private JSONObject getCurrentDrawingInfo() {
        JSONObject info = new JSONObject();
        long time = System.currentTimeMillis();
        try {
            // Each trace is written with its age in milliseconds, and only once it has been set.
            // The two boolean flags are always written.
            if (sPostInvalidateStackTrace != null) {
                info.put("postInvalidateStackTrace", sPostInvalidateStackTrace);
                info.put("postInvalidateStackTraceBefore", time - sPostInvalidateStackTraceTime);
            }

            if (sInvalidateStackTrace != null) {
                info.put("invalidateStackTrace", sInvalidateStackTrace);
                info.put("invalidateStackTraceBefore", time - sInvalidateStackTraceTime);
            }

            if (sBufferDrawLevel != null) {
                info.put("bufferDrawLevel", sBufferDrawLevel);
                // sOnBufferDrawTime comes from setOnBufferDrawTime, not from setOnBufferDrawLevel.
                // If it was never set, the age equals the current epoch time in milliseconds.
                info.put("bufferDrawBefore", time - sOnBufferDrawTime);
            }

            info.put("useBackBuffer", sUseBackBuffer);
            info.put("bufferCreated", sBufferCreated);

        } catch (Throwable e) {
            info = new JSONObject();
        }

        return info;
    }


    private JSONObject getCurrentThreadsInfo() {
        JSONObject threadsInfo = new JSONObject();
        try {
            // activeCount is an estimate. enumerate fills at most threadsCount slots, so threads
            // started in between are left out, and slots for threads that ended stay null.
            int threadsCount = Thread.activeCount();
            threadsInfo.put("threadsCount", String.valueOf(threadsCount));

            JSONObject threadsList = new JSONObject();
            Thread[] threads = new Thread[threadsCount];
            Thread.enumerate(threads);
            // Counts only threads that are listed, so keys run "#1 name", "#2 name" with no gaps
            // even when null slots are skipped.
            int num = 1;
            for (Thread th : threads) {
                //threads may have ended between counting and enumerating
                if (th == null) {
                    continue;
                }
                JSONObject threadJson = new JSONObject();
                //thread state
                threadJson.put("threadState", String.valueOf(th.getState()));

                //thread stack trace
                ArrayList<String> lines = new ArrayList<String>();

                StackTraceElement[] st = th.getStackTrace();
                for (StackTraceElement el : st) {
                    // Each frame is cut to its first two dot-separated parts. For example,
                    // "com.evvofen.android.Foo.bar(Foo.java:10)" becomes
                    // "com.evvofen". A frame with no dot is dropped.
                    String[] parts = el.toString().split("\\.");
                    if (parts != null && parts.length > 1) {
                        String line = parts[0] + "." + parts[1]; // com.evvofen

                        // Only consecutive repeats are collapsed. For example, frames cut to
                        // "android.os", "android.os", "java.lang" are stored as "android.os",
                        // "java.lang", while a prefix that comes back later is kept again.
                        if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(line)) {
                            lines.add(line);
                        }
                    }
                }
                JSONArray stackTrace = new JSONArray();
                for (String line : lines) {
                    stackTrace.put(line);
                }
                threadJson.put("threadStackTrace", stackTrace);
                threadsList.put("#" + num + " " + th.getName(), threadJson);
                num++;
            }
            threadsInfo.put("threadsList", threadsList);
        } catch (Throwable e) {
            //ignore this
            threadsInfo = new JSONObject();
        }
        return threadsInfo;
    }


    /**
     * Stores only the level; its time is set separately by setOnBufferDrawTime, and
     * getCurrentDrawingInfo reports both as a pair.
     */
    public static void setOnBufferDrawLevel(String aLevel) {
        sBufferDrawLevel = aLevel;
    }

    /**
     * Stores the trace together with the current time, so the crash report can give its age.
     */
    public static void setInvalidateStackTrace(String traceIt) {
        sInvalidateStackTrace = traceIt;
        sInvalidateStackTraceTime = System.currentTimeMillis();
    }

    /**
     * Same as setInvalidateStackTrace, but for the post-invalidate trace and its own timestamp.
     */
    public static void setPostInvalidateStackTrace(String traceIt) {
        sPostInvalidateStackTrace = traceIt;
        sPostInvalidateStackTraceTime = System.currentTimeMillis();
    }

    public static void setOnBufferDrawTime() {
        sOnBufferDrawTime = System.currentTimeMillis();
    }

    /**
     * Only whether the buffer object is non-null is kept; the object itself is not held.
     */
    public static void setUseBackBuffer(boolean aUseBackBuffer, Object mBuffer) {
        sUseBackBuffer = aUseBackBuffer;
        sBufferCreated = mBuffer != null;
    }

    /**
     * The start time is updated only when a swipe starts. Passing false clears the flag but keeps
     * the last start time, which getKBState still reports.
     */
    public static void setSwipeStarted(boolean aSwipeStarted) {
        sSwipeStarted = aSwipeStarted;
        if (sSwipeStarted) {
            sSwipeStartedTime = System.currentTimeMillis();
        }
    }

    /**
     * Passes the "onProcessStarted" label to the inherited dispatchEvents, so events already
     * queued in the database are handed to dispatch when the process starts.
     */
    public void onProcessStarted() {
        dispatchEvents("onProcessStarted");
    }

}
