/*
 * Holds the app-wide switches, time units, timeouts, server base addresses, preference keys, class
 * names and command codes that other classes read directly. Most fields are static final and set
 * from constant expressions, so Java copies their values into each class that uses them, and
 * changing one means rebuilding those classes too. The non-final static fields are shared mutable
 * state that any class can reassign at run time. Many debug and test flags are built from DBG with
 * && or ||, so one edit to DBG switches them together. The active server fields at the end begin
 * on the production constants, and callers read those rather than the _DEV/_PROD choices.
 */
package com.evvofen.android.internal;

/**
 * Global definitions.
 * Some of the definitions mark temporary code changes, others configure the app, for example switching between servers (DEV and PROD).
 * Values can be used by all classes.
 */

public class Definitions {

    public static final boolean SHOW_UPGRADE_POPUP_FROM_KB_TOO = true;
    /**
     * Not final, unlike the flags around it, so any class can turn the upgrade popup on at run
     * time, and readers see whatever value was stored last.
     */
    public static boolean ENABLE_UPGRADE_POPUP = false;
    public static final boolean UPGRADE_DIALOG_FOR_NEW_USERS_TOO = false;
    public static final boolean ENABLE_UPGRADE_NOTIFICTION = false;
    public static final int UPGRADE_DIALOG_VER = 11;
    public static final int CHANGE_PREFS_FOR_UPGRADING_USERS_COUNTER = 1;
    public static final int REPHRASE_FTUE_SHOWING_COUNT = 1;
    /**
     * Android replaces a posted notification that has the same ID, so these two IDs (1003 and
     * 1002) must stay different or one kind of notification would overwrite the other.
     */
    public static final int RATEUS_NOTIFICATIONS_ID = 1003;
    public static final int SINGLE_NOTIFICATIONS_ID = 1002;
    public static final boolean ENABLE_RATE_US_AFTER_X_HOURS = true;
    public static final boolean BI_TEST_ALART = false;
    /**
     * The int product 60 * 60 = 3600 is widened to long by 1000L, giving 3,600,000 ms. The time
     * units depend on each other and a static initialiser can't use a later field by its simple
     * name, so their order of declaration has to be kept.
     */
    public static final long HOUR = 60 * 60 * 1000L;
    /**
     * 23 * 3,600,000 = 82,800,000 ms.
     */
    public static final long RATE_US_TIME_IN_MS = (HOUR * 23);
    public static final boolean ENABLE_SHARE_GINGER_AFTER_23_HOURS = false;
    public static final long SECOND = 1000L;
    public static final long MINUTE = 60 * SECOND;
    /**
     * DAY is 86,400,000 ms and WEEK is 604,800,000 ms, both kept as long.
     */
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    /**
     * 47 * 3,600,000 = 169,200,000 ms.
     */
    public static final long SHARE_GINGER_TIME_IN_MS = HOUR * 47;
    public static final int SHARE_GINGER_VERSION = 1;
    public static final boolean DBG_BI = false;
    /**
     * A compile-time false, so code guarded by it or by the flags built from it can be dropped at
     * compile time. SWIPE_FOR_ALL_LANGUAGES, ENABLE_RUN_GC_KEYWOARD and ENABLE_DEV_MODE all follow
     * DBG exactly.
     */
    public final static boolean DBG = false;
    public final static boolean DBG_KB_ADD_COUNTER_STAMP = true;
    //TODO: never keep true in master
    public static final boolean BI_SHOW_EVENT_DISPATCHING_REASON = false && DBG_BI;
    public static final boolean ENABLE_FTUE_START_TUTORIAL = true;
    public static final boolean ENABLE_SODA_EVENTS = true;
    public static final String SODA_EVENTS_SERVER_DEV = "http://clientdev.appvendor.example:8085";
    public static final String SODA_EVENTS_SERVER_PROD = "https://sodaforwarder.appvendor.example";
    public static final boolean SWIPE_FOR_ALL_LANGUAGES = DBG;
    public static final int INTENT_INTEREST_TYPE_SHOPPING = 1;
    public static final int INTENT_INTEREST_TYPE_TRAVELING = 2;
    /**
     * These strings act as keys. Renaming one means a value stored under the old string is no
     * longer found through the new key.
     */
    public static final String USER_ID_FROM_LIST = "pref_interests_user_id";
    public static final String USER_ID_FROM_FREE_TEXT = "pref_custom_id_editor";
    public static final String HOME_LOCATION_FROM_LIST = "pref_interests_home_location";
    public static final String HOME_LOCATION_FREE_TEXT = "pref_custom_home_location_editor";
    public static final String CURRENT_LOCATION_FROM_LIST = "pref_interests_current_location";
    public static final String CURRENT_LOCATION_FREE_TEXT = "pref_custom_current_location_editor";
    public static final String PREF_KEY_INTEREST_USE_CLIENT_DEV = "pref_interest_use_client_dev";
    public static final String CUSTOM_KEYWORD = "custom";
    public static final String PREFERENCE_SEARCH_PROVIDER_KEY = "keys_search_provider";
    public static final String PREFERENCE_DEFAULT_PROVIDER_KEY = "Yahoo!";

    /**
     * The mobile-network values are 1.5 times the Wi-Fi values (3000 against 2000).
     */
    public static final int ADS_POST_CONNECT_TIMEOUT_3G = 3000;
    public static final int ADS_POST_REQUEST_TIMEOUT_3G = 3000;

    public static final int ADS_POST_CONNECT_TIMEOUT_WIFI = 2000;
    public static final int ADS_POST_REQUEST_TIMEOUT_WIFI = 2000;

    public static final int GINGER_THE_TEXT_REQUEST_TIMEOUT_WIFI = 12000;
    /**
     * Twice the Wi-Fi timeout for the same request (24000 against 12000).
     */
    public static final int GINGER_THE_TEXT_REQUEST_TIMEOUT_3G = 24000;
    public static final int TRANSLATION_CAPACITY = 100;
    /**
     * true && DBG is just DBG.
     */
    public static final boolean ENABLE_RUN_GC_KEYWOARD = true && DBG;
    public static final boolean ENABLE_SWIPE_BACKSPACE = true;
    public final static boolean SPACEBAR_FIX = true;
    public final static boolean BACKSPACE_FIX = true;

    public static final boolean ENABLE_KEYBOARD_RESIZE = true;
    public static final boolean SHOW_DATE_INSTEAD_OF_SUBTITLE = true;
    /**
     * false || DBG is just DBG, so dev mode follows the debug switch.
     */
    public static final boolean ENABLE_DEV_MODE = false || DBG;
    public static final boolean ENABLE_GA_POST = true;
    public static final boolean ENABLE_SPLUNK_POST = true;
    public static final boolean ENABLE_BI_POST = true;

    public final static boolean WP_NATIVE_ENABLED = true;
    public final static boolean WP_USE_MULTI_THREAD = true;
    public static final boolean HANDLE_MEMORY_LEAKS = true;
    public static final boolean REORDERING_TB_HOOK_AND_START_SESSION = true;

    public static final String DBG_DEVELOPER_ACCOUNT = "developer.one@mail.example";
    public static final String DBG_DEVELOPER_ACCOUNT2 = "tester1@accounts.example";
    public static final String DEVELOPER_ACCOUNT = "storetester@accounts.example";
    public static final boolean DBG_GINGER_STORE = false;
    public static final boolean DBG_FB_EMAIL = false;

    /**
     * 20 * 1000 = 20,000 ms.
     */
    public static final long RETENTION_MGR_SHOW_NOTIFICATION_DELAY_MS = 20 * SECOND;
    /**
     * The flush threshold of 50 is half of the 100 events that are kept.
     */
    public static final int MAX_EVENTS_TO_FLASH_DB = 50;
    public static final int MAX_EVENTS_TO_KEEP_IN_DB = 100;
    public static final int POST_CONNECT_TIMEOUT = 15000;
    public static final int POST_REQUEST_TIMEOUT = 15000;
    public static final int REQUEST_TIMEOUT = 12000;
    /**
     * Set to REQUEST_TIMEOUT (12000), so it changes whenever that value changes, after a rebuild.
     */
    public static final int REPHRASE_TIMEOUT_MS = REQUEST_TIMEOUT;
    public static final int REPHRASE_MIN_WORDS_COUNT = 2;

    public final static String GINGER_CORRECTION_SERVER = "https://services.appvendor.example";
    public final static String GINGER_AUTH_SERVER = "https://auth.appvendor.example";
    public static final String GINGER_STORE_API_VERSION = "1.0.0";
    public final static String GINGER_LS_SERVER = "http://learn-sink.appvendor.example";
    public final static String GINGER_STORE_SERVER_DEV = "http://clientdev.appvendor.example";
    public final static String GINGER_STORE_SERVER_INTEGRATION = "http://integration-vm.appvendor.example";
    public final static String GINGER_STORE_SERVER_PROD = "https://mobilestore.appvendor.example";
    public final static String GINGER_TRANSLATE_SERVER = "https://servicesht.appvendor.example/Translation/jsonSecured";
    public final static String GINGER_BI_SERVER = "https://tr.appvendor.example/trackingEP.php";
    public final static String GINGER_BI_SERVER_DBG = "http://tr.appvendor.example/trackingEP.php";
    public final static String AD_MANAGER_SERVER_DEV = "http://clientdev.appvendor.example:8083";
    public final static String AD_MANAGER_SERVER_PROD = "https://adDisplayInfo.appvendor.example";
    public final static String DISCOVER_DEV_HASH = "YOUR_DISCOVER_DEV_HASH";
    public static final String INTERESTS_SERVER_DEV = "https://clientdev.appvendor.example";
    public static final String INTERESTS_SERVER_PROD = "https://ei.appvendor.example";

    public static final String YAHOO_SEARCH_APPID = "YOUR_YAHOO_APP_ID";
    public static final String GINGER_DATA_SERVER = "https://data.appvendor.example";
    public static final String GINGER_FAVORITES_SERVER = "https://favorites.appvendor.example";
    public static final String GINGER_REPHRASE_SERVER = "https://rephrasesrv.appvendor.example";
    public static final String GINGER_UNS_SEVER = "http://uns.appvendor.example";
    public static final String GINGER_UM_SERVER = "https://umservices.appvendor.example";
    public static final String GINGER_ACTIVATION_SERVER = "https://hthk.appvendor.example";
    /**
     * The bracketed segments are literal text in this string. Nothing here fills them in, so
     * whatever builds the request must replace them and add the query after the trailing '?'.
     */
    public static final String GINGER_CLIENT_MESSAGES_SERVER = "http://clientmessages.appvendor.example/getNextMessage/[userId]/[affiliateId]?";

    public static final String GINGER_PAGE_PACKAGE_NAME = "com.evvofen.android.page";
    /**
     * Fully qualified class names kept as plain strings. Renaming or moving one of these classes
     * gives no compile error, so these strings must be updated by hand.
     */
    public static final String GINGER_APP_ACTIVITY_NAME = "com.evvofen.android.app.activities.MainActivity";
    public static final String GINGER_APP_CREATE_THEME_ACTIVITY_NAME = "com.evvofen.android.app.activities.CreateThemeActivity";
    public static final String GINGER_APP_UPGRADES_ACTIVITY_NAME = "com.evvofen.android.app.activities.UpgradesActivity";
    public static final String GINGER_SIGNIN_ACTIVITY_NAME = "com.evvofen.android.app.activities.SigninActivity";
    public static final String GINGER_SIGNIN_ACTIVITY_POPUP_NAME = "com.evvofen.android.app.activities.SigninActivityPopupStyle";
    public static final String PUSH_SERVICE_CLASS_NAME = "com.evvofen.android.app.PushService";
    public static final String TB_IAM_CLASS_NAME = "com.evvofen.android.app.activities.TouchBeamIAMActivity";

    /**
     * Non-final feature switches that code can change while the app runs.
     */
    public static  boolean ENABLE_DISCOVER = false;
    public static  boolean ENABLE_DISCOVER_IN_SMART_BAR = false;
    public static boolean ENABLE_ADS = true;
    public static boolean ENABLE_CAMPAIGNS = true;
    public final static String EXTRA_PUSH_TYPE = "push-type";
    public final static String EXTRA_LOCAL_CAMPAGIN_DATA = "local-campagin-data";
    public final static String STARTAPP_TAG = "StartApp";
    public final static String STARTAPP_GINGER_APP_ID = "YOUR_STARTAPP_APP_ID";
    public final static boolean STARTAPP_RETURN_ADS = true;
    public static boolean ENABLE_STARTAPP = true;
    public static boolean SHOW_WIDGET_PANEL = false;
    public final static String GINGER_STORE_CLASS_NAME = "com.evvofen.android.app.activities.GingerStoreActivity";
    /**
     * Holds the same class name as GINGER_STORE_CLASS_NAME, so both names open the same activity.
     */
    public final static String GINGER_KEYBOARD_THEMES_CLASS_NAME = "com.evvofen.android.app.activities.GingerStoreActivity";
    public final static String GINGER_KEYBOARD_CLASS_NAME = "org.draterio.pckeyboard.ginger.CombinedInputMethodService";
    public final static boolean ENABLE_CACHE = true;

    /**
     * Request codes that tell activity results apart. They are not final, so any change must keep
     * them different from each other.
     */
    public static int ACTIVITY_RESULT_CODE_INSTALL_KB = 1000;
    public static int ACTIVITY_RESULT_CODE_BILLING = 1001;

    /**
     * Registration source labels. They are mutable, so the text a caller reads is whatever was
     * last stored here.
     */
    public static String REG_SOURCE_INSTALL = "InstallationPage";
    public static String REG_SOURCE_DICT = "AddToDictionary";
    public static String REG_SOURCE_STORE = "MobileStore";
    public static String REG_SOURCE_SETTINGS = "KeyboardSettings";
    public static String REG_SOURCE_APP_SETTINGS = "PageSettings";
    public static String REG_SOURCE_APP = "NavMenu";
    public static String REG_SOURCE_HUB = "KeyboardMenu";
    public static String REG_SOURCE_FAV = "Favorites";
    public static String REG_SOURCE_PERSONAL_DICT = "PersonalDictionary";

    /**
     * Each code is the one before plus one, so the codes run from 0 (open editor) to 25 (open
     * upgrades). Putting a new entry in the middle moves every later value up by one.
     */
    public static final int APP_CMD_OPEN_EDITOR = 0;
    public static final int APP_CMD_OPEN_FAVORITS = APP_CMD_OPEN_EDITOR + 1;
    public static final int APP_CMD_OPEN_SYNONYMS = APP_CMD_OPEN_FAVORITS + 1;
    public static final int APP_CMD_OPEN_DICTIONARY = APP_CMD_OPEN_SYNONYMS + 1;
    public static final int APP_CMD_OPEN_TRANSLATE = APP_CMD_OPEN_DICTIONARY + 1;
    public static final int APP_CMD_OPEN_GINGER_STORE = APP_CMD_OPEN_TRANSLATE + 1;
    public static final int APP_CMD_OPEN_KEYBOARD_THEMES = APP_CMD_OPEN_GINGER_STORE + 1;
    public static final int APP_CMD_OPEN_PHRASE_OF_THE_DAY = APP_CMD_OPEN_KEYBOARD_THEMES + 1;
    public static final int APP_CMD_OPEN_SPREAD_THE_WORD = APP_CMD_OPEN_PHRASE_OF_THE_DAY + 1;
    public static final int APP_CMD_OPEN_PERSONAL_DICTIONARY = APP_CMD_OPEN_SPREAD_THE_WORD + 1;
    public static final int APP_CMD_OPEN_SETTINGS = APP_CMD_OPEN_PERSONAL_DICTIONARY + 1;
    public static final int APP_CMD_OPEN_SEND_FEEDBACK = APP_CMD_OPEN_SETTINGS + 1;
    public static final int APP_CMD_OPEN_WEB_PAGE = APP_CMD_OPEN_SEND_FEEDBACK + 1;
    public static final int APP_CMD_OPEN_QUICK_TOUR = APP_CMD_OPEN_WEB_PAGE + 1;
    public static final int APP_CMD_OPEN_TTS = APP_CMD_OPEN_QUICK_TOUR + 1;
    public static final int APP_CMD_OPEN_REPHRASE = APP_CMD_OPEN_TTS + 1;
    public static final int APP_CMD_OPEN_EMOJI = APP_CMD_OPEN_REPHRASE + 1;
    public static final int APP_CMD_OPEN_KEYBOARD_SETTINGS = APP_CMD_OPEN_EMOJI + 1;
    public static final int APP_CMD_OPEN_REVIEW = APP_CMD_OPEN_KEYBOARD_SETTINGS + 1;
    public static final int APP_CMD_OPEN_SIGNIN = APP_CMD_OPEN_REVIEW + 1;
    public static final int APP_CMD_OPEN_KEYBOARD_LANGUAGES = APP_CMD_OPEN_SIGNIN + 1;
    public static final int APP_CMD_OPEN_KEYBOARD_SMART_TYPING = APP_CMD_OPEN_KEYBOARD_LANGUAGES + 1;
    public static final int APP_CMD_OPEN_RESIZE_WINDOW = APP_CMD_OPEN_KEYBOARD_SMART_TYPING + 1;
    public static final int APP_CMD_OPEN_SPELLING_BOOK = APP_CMD_OPEN_RESIZE_WINDOW + 1;
    public static final int APP_CMD_OPEN_CREATE_THEME = APP_CMD_OPEN_SPELLING_BOOK + 1;
    public static final int APP_CMD_OPEN_UPGRADES = APP_CMD_OPEN_CREATE_THEME + 1;
    public static final int POPUP_TYPE_SHARE_APP = 0;
    public static final int POPUP_TYPE_RATE_US = 1;
    /**
     * Both arrays hold three entries. final fixes only the array reference, so any class can still
     * overwrite single elements.
     */
    public static final int[] ShowAfter = {60, 120, 200};
    /**
     * All three entries are POPUP_TYPE_RATE_US (1), and POPUP_TYPE_SHARE_APP (0) does not appear.
     */
    public static final int[] PopupTypes = {POPUP_TYPE_RATE_US, POPUP_TYPE_RATE_US, POPUP_TYPE_RATE_US};
    public static final boolean ENABLE_BATCH = true;
    public static final boolean ENABLE_ACTION_BAR = true;
    public static final boolean ENABLE_GINGER_ZONE_BUTTON = true;
    public static final boolean ENABLE_ACTION_BAR_ANIMATION = false;
    public static final boolean ENABLE_GINGER_WP = true;
    public static final boolean ENABLE_INTERSTS_SERVICE = true;
    public static final boolean ENABLE_GINGER_INTERSTS_PANEL = false;
    public static final boolean ENABLE_INPUT_VIA_SWIPE = true;
    public static final boolean ENABLE_WEBVIEW_DIALOG_SUPPORT = false;
    /**
     * Non-final, so code can record at run time whether a keyboard is there.
     */
    public static boolean HAS_KEYBOARD = true;
    public static final boolean ENABLE_WHATSAPP_EMOJIS = false;
    public static final boolean ENABLE_ACTION_BAR_PRECHOSEN_APPS = false;
    public static final boolean ENABLE_AD_PIC_ON_LONGPRESS = false;
    public static final boolean ENABLE_TOUCHBEAM = true;
    public static final boolean ENABLE_TOUCHBEAM_SILENT_CAMPAIGN = false;
    public static final boolean ENABLE_IGNORE_FEATURE = true;
    public static final boolean ENABLE_SPEED_DIAL_ANIMATION = true;
    public static final String PHRASE_OF_THE_DAY_WEB_URL = "http://www.appvendor.example/content/phrase-of-the-day/?media=";
    public static final String PERSONAL_DICTIONARY_WEB_URL = "https://www.appvendor.example/PersonalDictionary/<token>/?media=";
    public static final String SPELLING_BOOK_WEB_URL = "http://www.appvendor.example/english-online/spelling-book";
    /**
     * Non-final, so the source type can be replaced at run time, while the alert source on the
     * next line is fixed.
     */
    public static String SPLUNK_SOURCE_TYPE = "GingerPageAndroid";
    public static final String SPLUNK_ALERT_SOURCE = "prod";
    public static final boolean SYNC_KB_WITH_WP = true;
    /**
     * Mutable, so install and upgrade reporting can be turned on without rebuilding.
     */
    public static boolean REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK = false;

    /**
     * Twice the general post timeouts: 15000 * 2 = 30000 for both connect and request.
     */
    public static final int EVENT_DISPATCHER_CONNECT_TIMEOUT = POST_CONNECT_TIMEOUT * 2;
    public static final int EVENT_DISPATCHER_REQUEST_TIMEOUT = POST_REQUEST_TIMEOUT * 2;

    public static final boolean ENABLE_NEWS_FEED = false;
    public static final String CONTENT_FEED_SERVER = "https://newsfeed.feedpartner.example";
    /**
     * Mutable, so one assignment can make every product free for the rest of the process.
     */
    public static boolean ALL_PRODUCTS_FREE = false;
    /**
     * A charset name string, ready for APIs that take an encoding by name.
     */
    public static final String WS_TEXT_ENCODING = "UTF-8";
    public static final boolean GINGER_STORE_DL_TO_SHARE_WITH_MACHINE_ID = true;
    public static final String API_KEY = "YOUR_API_KEY";
    public static final boolean FAIL_SAFE_STORE = true;
    /**
     * false && DBG stays false even when DBG is true.
     */
    public static final boolean TEST_STORE_LOADING_TIME = false && DBG;
    public static final boolean OPTIMIZATION_USE_URL_CONNECTION = true;
    public static final boolean OPTIMIZATION_DONT_SAVE_WORD_FOR_HACKERS_DICT = true;
    public static final boolean OPTIMIZATION_GINGER_THE_TEXT_AFTER_DELAY_ONLY = true;
    public static final boolean OPTIMIZATION_DISABLE_TB_DURING_TYPING = false;
    public static final boolean OPTIMIZATION_SINGLE_LINE = false;
    public static final boolean OPTIMIZATION_UPDATE_KEY_POPUP = true;

    public static final boolean OPTIMIZATION_START_INPUT_VIEW = true;
    public static final boolean OPTIMIZATION_KEYBOARD_BG_CREATION = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION_USING_INIT_INTERFACE_CALLBACK = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_CREATION_EMOJI_PANE_IN_BG = false;
    public static final boolean OPTIMIZATION_INPUT_CONNECTION_CALLS = true;
    public static final boolean OPTIMIZATION_INPUT_VIEW_DRAWING_VIA_BACK_BUFFER = true;
    public static final boolean OPTIMIZATION_FRESCO_SHUTDOWN = true;
    public static final boolean OPTIMIZATION_REUSE_WP_VIEWS = true;


    /**
     * Each test flag is false && DBG, a constant false whatever DBG holds. To turn one on, its own
     * literal must become true and DBG must be true as well.
     */
    public static final boolean TEST_DO_NOT_CALL_TO_PREDICT = false && DBG;
    public static final boolean TEST_DO_NOT_CALL_TO_GINGER_THE_TEXT = false && DBG;
    public static final boolean TEST_HIDE_SUGGESTIONS = false && DBG;
    public static final boolean TEST_HIDE_KEYBOARD_DRAW = false && DBG;
    public static final boolean TEST_MEMORY_CONSUPTION = false && DBG;
    public static final boolean TEST_HIDE_KEY_POPUP = false && DBG;
    public static final boolean TEST_STOP_CP_LINE = false && DBG;
    /**
     * A fixed true, not tied to DBG like the test flags above.
     */
    public static final boolean NLP_USE_LAST_TOKEN = true;

    public static final boolean TME_ENABLED = true;
    public static final boolean CHECK_DISCOVER_INIT_LIB_FAILURE = false;

    public static final String GINGER_KEYBOARD_PACKAGE_NAME = "com.evvofen.android.keyboard";
    /**
     * Another keyboard package name. GINGER_APP_PACKAGE_NAME below starts from the package on the
     * line above instead.
     */
    public static final String GINGER_TEST_KEYBOARD_PACKAGE_NAME = "org.draterio.pckeyboard";
    public final static String DOWNLOAD_LANGUAGE = "org.draterio.pckeyboard.download_language";
    public final static String STOP_DOWNLOAD_LANGUAGE = "org.draterio.pckeyboard.stop_download_language";
    public final static String UPDATE_AVAILABLE_LANGUAGES = "org.draterio.pckeyboard.update_languages";
    public static final boolean USE_FRESCO = true;
    public static final boolean COPY_EN_DICTIONARY_FROM_ASSETS = false;
    /**
     * Like the test flags above, both of these are false && DBG and so stay false.
     */
    public static final boolean TEST_UPGRADE_DIALOG = false && DBG;
    public static final boolean AUTO_SPACE_AFTER_PUNCUATION = false && DBG;
    /**
     * 10 * 1024 = 10240. Its unit is set by the code that reads it.
     */
    public static final int CACHE_SIZE = 10 * 1024;
    public static final int WP_CONTEXT_TEXT_MAX_LEN = 30;
    public static final boolean IGNORE_BILLING_SERVICE = false;

    /**
     * 10 * 60,000 = 600,000 is worked out before dividing by 1,000. The division is exact because
     * MINUTE is a whole multiple of SECOND.
     */
    public static final long BI_EXECTION_WINDOW_TIME_SEC = 10 * MINUTE / SECOND; // 600 seconds

    /**
     * These active selections are not final and start on the production constants. Assigning a
     * _DEV or integration constant to one sends every later read of that field to the new server.
     */
    public static String GINGER_STORE_SERVER = GINGER_STORE_SERVER_PROD;
    public static String INTERESTS_SERVER = INTERESTS_SERVER_PROD;
    public static String AD_MANAGER_SERVER = AD_MANAGER_SERVER_PROD;
    public static String SODA_EVENTS_SERVER = SODA_EVENTS_SERVER_PROD;
    /**
     * Starts as the keyboard package name. Because the field is mutable, code can point it at
     * another package at run time.
     */
    public static String GINGER_APP_PACKAGE_NAME = GINGER_KEYBOARD_PACKAGE_NAME;

    //enums
    public static enum PushType {
        /**
         * The constant names are lowercase, so name() gives "remote" or "local", and valueOf only
         * accepts that exact lowercase text. Their ordinals are 0 and 1.
         */
        remote, local
    }
}
