/*
 * Tracks in-app usage as named events, keeps counters and campaign flags in a SharedPreferences
 * file whose name includes the id returned by Pref, and hands events to their dispatchers. The
 * constructor restores saved counters and one-time campaign flags, then parses the local campaign
 * definitions from a raw JSON resource into a map keyed by name. Counting events add values
 * through append and dispatch once their pending amount reaches a per-event threshold; save writes
 * the counters back. Campaign-linked events start a local campaign by sending its JSON to a push
 * service through an explicit Intent. Timer events are scheduled with UserUsageAlarm on install or
 * upgrade and fired again through onTimer by their event name.
 */
package com.evvofen.android.internal.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.EventDispatchers.EventDispatcher;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUsageData {

    private final String TAG = UserUsageData.class.getSimpleName();
    private static final boolean DBG = false;

    private Context iContext;

    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaign_id";


    //<editor-fold desc="Campaigns">


    enum TriggerOn {
        /**
         * Always runs the campaign on every trigger; OneTime runs it until triggeredBefore becomes
         * true, which is persisted, so the campaign runs at most once for a given preferences
         * file.
         */
        Always,OneTime
    }

    /**
     * Pairs a campaign name with its trigger rule and remembers whether it has fired; the name
     * must match a campaign_name in the raw JSON, or executeLocalCampaign only logs a warning.
     */
    private class CampaignToTrigger{

        /**
         * Starts false and is overwritten by load() from the key campaignName +
         * "_triggeredBefore", but only for campaigns listed in localCampaigns.
         */
        boolean triggeredBefore;
        TriggerOn triggerOn;
        String campaignName;

        CampaignToTrigger(String aCampaignName, TriggerOn aTriggerOn) {
            triggerOn = aTriggerOn;
            campaignName = aCampaignName;
        }

        /**
         * Re-checks shouldTrigger itself, so a caller that fires late, such as an alarm that goes
         * off after a OneTime campaign already ran, does nothing.
         */
        public void trigger(){
            if (shouldTrigger()){
                executeLocalCampaign(campaignName);
                if (!triggeredBefore) {
                    //need to set the its because we use the value in shouldTrigger()
                    triggeredBefore = true;
                    // Written right away with apply() instead of waiting for save(), because
                    // save() writes only the unit counters and never this flag.
                    getUserPreferences().edit().putBoolean(campaignName + "_triggeredBefore",triggeredBefore).apply();
                }
            }
        }
        /**
         * With Definitions.ENABLE_CAMPAIGNS false nothing runs whatever the rule; otherwise a
         * OneTime campaign is allowed only while triggeredBefore is false.
         */
        public boolean shouldTrigger(){
            return Definitions.ENABLE_CAMPAIGNS && (triggerOn==TriggerOn.Always || (triggerOn == TriggerOn.OneTime && !triggeredBefore));
        }
    }

    /**
     * Must be declared before localCampaigns and lcPushVisitStore, because instance fields
     * initialize in text order and a later declaration would leave null in those arrays.
     */
    private CampaignToTrigger iLCOnboardingAccessStore = new CampaignToTrigger("OnboardingAccessStore", TriggerOn.OneTime);
    /**
     * load() restores the fired flag only for campaigns in this array; a CampaignToTrigger left
     * out would start with triggeredBefore false on every construction.
     */
    private CampaignToTrigger[] localCampaigns = new CampaignToTrigger[]{
            iLCOnboardingAccessStore
    };
    //</editor-fold>

    //<editor-fold desc="Active Events">

    public final Event premiumStatus = new Event(EVENT_CATEGORY, EVENT_NAME_PREMIUM_STATUS, new EventDispatcher[]{EventDispatchers.BatchAttDispatcher});
    public final Event userCurrentTheme = new Event(EVENT_CATEGORY, EVENT_NAME_CURRENT_THEME, new EventDispatcher[]{EventDispatchers.BatchAttDispatcher});
    public final Event onPremiumPurchase = new Event(EVENT_CATEGORY, EVENT_NAME_PREMIUM_PURCHASE, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});
    /**
     * Uses BuyAsPackCampaignWithEvent, so besides the batch dispatch, a label naming a known pack
     * also starts that pack's local campaign.
     */
    public final Event onBuyThemeFromPack = new BuyAsPackCampaignWithEvent(EVENT_CATEGORY, EVENT_NAME_BUY_THEME_FROM_PACK, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});
    public final Event onAppUpgrade = new Event(EVENT_CATEGORY, EVENT_NAME_APP_UPGRADE, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});

    public final Event onThemeCreateOrDownload = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_CREATE_OR_DOWNLOAD, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});

    public final Event onAccessStore = new Event(EVENT_CATEGORY, EVENT_NAME_ON_ACCESS_STORE, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});


    /**
     * A threshold of 0 means any append that leaves the pending amount at or above zero dispatches
     * at once.
     */
    public final UnitsEvent onCorrectionsBlocked = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_BLOCKED, VALUE_NAME_APPEAR, VALUE_UNIT_APPEARS, 0, new EventDispatcher[]{EventDispatchers.BatchEventDispatcher});

    public final Event downloadedThemes = new Event(EVENT_CATEGORY,EVENT_NAME_THEME_DOWNLOADED, new EventDispatcher[]{EventDispatchers.BatchTagDispatcher});
    public final Event pushReceived = new Event(EVENT_CATEGORY,EVENT_NAME_PUSH_RECEIVED, new EventDispatcher[]{EventDispatchers.BatchTagDispatcher});
    public final Event inAppPurchasesTag = new Event(EVENT_CATEGORY,EVENT_NAME_INAPP_PURCHASES, new EventDispatcher[]{EventDispatchers.BatchTagDispatcher});


    /**
     * The dispatcher array is empty, so when the alarm fires, dispatching only triggers the
     * onboarding campaign; UserType.New limits scheduling to onAppInstall.
     */
    public final TimerInstallEventWithCampaign lcPushVisitStore = new TimerInstallEventWithCampaign(EVENT_CATEGORY, EVENT_NAME_LC_PUSH_VISIT_STORE,
            new EventDispatcher[]{}, iLCOnboardingAccessStore, 3600000 , UserType.New); // one hour

    /**
     * startTimers and onTimer walk only this array; a timer event not added here is never
     * scheduled or matched.
     */
    private final TimerInstallEventWithCampaign[] timerEvents = new TimerInstallEventWithCampaign[]{
            lcPushVisitStore
    };

    //</editor-fold>

    //<editor-fold desc="Aggregated*Events * " >

    public final UnitsEvent onSavedTaps = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_OF_SAVED_TAPS, VALUE_NAME_NUMBER_OF_SAVED_TAPS, VALUE_UNIT_KEY, 100, new EventDispatcher[]{});

    /**
     * The threshold is in the event's own unit: swipe distance is batched every 50 centimeter
     * units, while emoji and approval events below dispatch every 5.
     */
    public final UnitsEvent onSwipeDistance = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_SWIPE_DISTANCE, VALUE_NAME_SWIPE_DISTANCE, VALUE_UNIT_DISTANCE, 50, new EventDispatcher[]{});

    public final UnitsEvent onEmojiUse = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_OF_EMOJIS, VALUE_NAME_NUMBER_OF_EMOJIS, VALUE_UNIT_KEY, 5, new EventDispatcher[]{});

    public final UnitsEvent onApprovalUse = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_APPROVALS, VALUE_NAME_NUMBER_APPROVALS, VALUE_UNIT_WORD, 5, new EventDispatcher[]{});

    public final UnitsEvent onThemePromotedShared = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_THEME_PROMOTED_SHARED, VALUE_NAME_THEME_PROMOTED_SHARED, VALUE_UNIT_SHARE, 1, new EventDispatcher[]{});

    public final UnitsEvent onPODShare = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_POD_SHARE, VALUE_NAME_POD_SHARE, VALUE_UNIT_SHARE, 1, new EventDispatcher[]{});

    public final UnitsEvent onInviteAFriend = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_INVITE_A_FRIEND, VALUE_NAME_INVITE_A_FRIEND, VALUE_UNIT_SHARE, 1, new EventDispatcher[]{});

    public final UnitsEvent onShareTheme = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_THEME, VALUE_NAME_SHARE_THEME, VALUE_UNIT_SHARE, 1, new EventDispatcher[]{});

    public final UnitsEvent onSharePack = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_PACK, VALUE_NAME_SHARE_PACK, VALUE_UNIT_SHARE, 1, new EventDispatcher[]{});

    /**
     * The four game score events share one value name and unit, but their event names differ, so
     * their preference keys stay distinct.
     */
    public final UnitsEvent onGameScoreSquash = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_SQUASH, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatcher[]{});
    public final UnitsEvent onGameScore2048 = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_2048, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatcher[]{});
    public final UnitsEvent onGameScoreSnake = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_SNAKE, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatcher[]{});
    public final UnitsEvent onGameScoreCopter = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_COPTER, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatcher[]{});


    /**
     * load, save and flushAllEvents cover only these events. Keys are built from getEventName(),
     * so two listed events with the same name would overwrite each other's saved counters.
     */
    public final UnitsEvent[] unitsEventsList = new UnitsEvent[] {
        onCorrectionsBlocked,
        onSavedTaps,
        onSwipeDistance,
        onEmojiUse,
        onApprovalUse,
        onThemePromotedShared,
        onPODShare,
        onInviteAFriend,
        onShareTheme,
        onSharePack,
        onGameScore2048,
        onGameScoreCopter,
        onGameScoreSnake,
        onGameScoreSquash,
    };

    //</editor-fold>

    //<editor-fold desc="Simple Events">

    public final Event onLanguageSelected = new Event(EVENT_CATEGORY, EVENT_NAME_DOWNLOADED_LANGUAGE, new EventDispatcher[]{});

    public final Event onThemePredefinedUsage = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_PREDEFINED_USAGE, new EventDispatcher[]{});


    public final Event onRateUs = new Event(EVENT_CATEGORY, EVENT_NAME_RATE_US, new EventDispatcher[]{});

    public final Event onShareCampaign = new Event(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_CAMPAIGN, new EventDispatcher[]{});


    // [start] Install ----

    public final Event onInstallation = new Event(EVENT_CATEGORY, EVENT_NAME_ON_INSTALLATION, new EventDispatcher[]{});;

    public final Event onPopupBottonClick = new Event(EVENT_CATEGORY, EVENT_NAME_ON_POPUP_BUTTON_CLICK, new EventDispatcher[]{});;

    // [end] Install----


    public final Event onGameSession = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION, new EventDispatcher[]{});
    public final Event onGameSessionSnake = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_SNAKE, new EventDispatcher[]{});
    public final Event onGameSessionSquash = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_SQUASH, new EventDispatcher[]{});

    public final Event onGameSession2048 = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_2048, new EventDispatcher[]{});
    public final Event onGameSessionCopter = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_COPTER, new EventDispatcher[]{});


    public final Event onGameShare = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SHARE, new EventDispatcher[]{});

    public final Event OnAddAppToSmartBar = new Event(EVENT_CATEGORY, EVENT_NAME_ON_ADD_APP_TO_SMARTBAR, new EventDispatcher[]{});
    public final Event OnUpgrade = new Event(EVENT_CATEGORY, EVENT_NAME_ON_UPGRADE, new EventDispatcher[]{});
    public final Event OnCustomeThemeCreated = new Event(EVENT_CATEGORY, EVENT_NAME_ON_CUSTOM_THEME_CREATED, new EventDispatcher[]{});

    public final Event onThemePurchased = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_PURCHASED, new EventDispatcher[]{});

    public final Event onThemeRewardsUse = new Event(EVENT_CATEGORY, EVENT_NAME_ON_REWARD_USE_THEME, new EventDispatcher[]{});
    public final Event onPacksRewardsUse = new Event(EVENT_CATEGORY, EVENT_NAME_ON_REWARD_USE_PACK, new EventDispatcher[]{});

    public final Event onCorrectionsCapacityWarningPopup = new Event(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_CAPACITY_WARNING_POPUP, new EventDispatcher[]{});
    public final Event onCorrectionsPurchaseFailedOrCanceled = new Event(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_PURCHASE_FAILED_OR_CANCELED, new EventDispatcher[]{});

    //</editor-fold>

    private HashMap<String,JSONObject> iLocalCampaigns;

    // Event Names
    private static final String EVENT_CATEGORY = "User Usage";
    private static final String EVENT_NAME_INVITE_A_FRIEND = "Invite a Friend";

    private static final String EVENT_NAME_POD_SHARE = "POD Shared";

    private static final String EVENT_NAME_THEME_PURCHASED = "Theme Purchased";

    private static final String EVENT_NAME_THEME_PURCHASED_INCOME = "Theme Purchased Income";
    private static final String EVENT_NAME_THEME_PREDEFINED_USAGE = "Predefined Theme Used";

    private static final String EVENT_NAME_APP_UPGRADE = "upgrade";

    private static final String EVENT_NAME_ON_ACCESS_STORE = "access_store";

    private static final String EVENT_NAME_ON_GAME_SCORE_SQUASH = "Squash Game Score";
    private static final String EVENT_NAME_ON_GAME_SCORE_2048 = "2048 Game Score";
    private static final String EVENT_NAME_ON_GAME_SCORE_SNAKE = "Snake Game Score";
    private static final String EVENT_NAME_ON_GAME_SCORE_COPTER = "Copter Game Score";

    private static final String EVENT_NAME_CORRECTIONS_BLOCKED = "kb_correction_blocked";
    private static final String EVENT_NAME_ON_GAME_SHARE = "Share Game";
    private static final String EVENT_NAME_NUMBER_OF_EMOJIS = "emoji_used";

    private static final String EVENT_NAME_NUMBER_APPROVALS = "Approval";

    private static final String EVENT_NAME_NUMBER_OF_SAVED_TAPS = "Saved Tap";

    private static final String EVENT_NAME_SWIPE_DISTANCE = "Swipe Distance";

    private static final String EVENT_NAME_THEME_PROMOTED_SHARED = "Theme Promoted";

    private static final String EVENT_NAME_RATE_US = "Rate Us";

    private static final String EVENT_NAME_DOWNLOADED_LANGUAGE = "Language Downloaded";

    private static final String EVENT_NAME_ON_SHARE_CAMPAIGN = "Share Campaign";

    private static final String EVENT_NAME_ON_SHARE_PACK = "On Share Pack";
    private static final String EVENT_NAME_ON_SHARE_THEME = "On Share Theme";

    private static final String EVENT_NAME_ON_INSTALLATION = "InstallEvent";
    private static final String EVENT_NAME_ON_POPUP_BUTTON_CLICK = "Click on popup button";
    public static final String EVENT_NAME_ON_PROMO_TEXT_CLICK = "Click on the promo text";

    private static final String EVENT_NAME_ON_GAME_SESSION = "Game Session";
    private static final String EVENT_NAME_ON_GAME_SESSION_SNAKE = "Snake Game Session";
    private static final String EVENT_NAME_ON_GAME_SESSION_SQUASH = "Squash Game Session";

    private static final String EVENT_NAME_ON_GAME_SESSION_2048 = "2048 Game Session";
    private static final String EVENT_NAME_ON_GAME_SESSION_COPTER = "Copter Game Session";

    private static final String EVENT_NAME_ON_ADD_APP_TO_SMARTBAR = "Add App To SmartBar";

    private static final String EVENT_NAME_ON_UPGRADE = "Upgrade";

    private static final String EVENT_NAME_ON_CUSTOM_THEME_CREATED = "Custom Theme Created";

    private static final String EVENT_NAME_THEME_CREATE_OR_DOWNLOAD = "theme_create_or_download";

    private static final String EVENT_NAME_BUY_THEME_FROM_PACK = "buy_theme_from_pack";

    private static final String EVENT_NAME_PREMIUM_STATUS = "premium_status";

    private static final String EVENT_NAME_CURRENT_THEME = "user_current_theme";

    private static final String EVENT_NAME_PREMIUM_PURCHASE = "premium_purchase";

    private static final String EVENT_NAME_ON_REWARD_USE_THEME = "Theme Reward Used";
    private static final String EVENT_NAME_ON_REWARD_USE_PACK = "Pack Reward Used";

    private static final String EVENT_NAME_CORRECTIONS_CAPACITY_WARNING_POPUP = "Corrections Capacity Warning Popup";
    private static final String EVENT_NAME_CORRECTIONS_PURCHASE_FAILED_OR_CANCELED = "Corrections Purchase Failed or Canceled";
    private static final String EVENT_NAME_CORRECTIONS_PURCHASED = "correction_subscription";
    private static final String EVENT_NAME_IS_CORRECTION_PREMIUM = "is_correction_premium";
    private static final String EVENT_NAME_IS_THEME_OR_PACK_PURCHASED = "is_theme_or_pack_purchased";
    private static final String EVENT_NAME_THEME_DOWNLOADED = "user_themes_download_list";
    private static final String EVENT_NAME_PUSH_RECEIVED = "push_received";
    private static final String EVENT_NAME_INAPP_PURCHASES = "inAppPurchases";
    private static final String VALUE_NAME_SCORE = "game over";
    private static final String VALUE_NAME_POD_SHARE = "phrase of the day";
    private static final String VALUE_NAME_INVITE_A_FRIEND = "invite a friend";
    private static final String VALUE_NAME_SHARE_PACK = "share a pack";

    private static final String VALUE_NAME_SHARE_THEME = "share a theme";

    private static final String VALUE_NAME_APPEAR = "appear count";
    private static final String VALUE_NAME_SWIPE_DISTANCE = "distance";

    private static final String VALUE_NAME_NUMBER_OF_EMOJIS = "emojis count";

    private static final String VALUE_NAME_NUMBER_APPROVALS = "approvals";

    private static final String VALUE_NAME_NUMBER_OF_SAVED_TAPS = "taps saved";

    private static final String VALUE_NAME_NUMBER_OF_TAPS = "taps count";

    private static final String VALUE_NAME_THEME_PROMOTED_SHARED = "theme promotion";

    private static final String VALUE_NAME_THEME_PURCHASED_INCOME = "income";


    private static final String VALUE_UNIT_APPEARS = "appears";

    private static final String VALUE_UNIT_DISTANCE = "centimeter";

    private static final String VALUE_UNIT_KEY = "key";

    private static final String VALUE_UNIT_WORD = "word";

    private static final String VALUE_UNIT_SHARE = "share";

    private static final String VALUE_UNIT_SCORE = "points";

    private static final String VALUE_UNIT_CURRENCY = "none";

    /**
     * Also used as the alarm id: startTimers registers the alarm under this name and onTimer finds
     * the event by comparing against it.
     */
    private static final String EVENT_NAME_LC_PUSH_VISIT_STORE = "lc_push_visit_store";


    /**
     * Instance fields, including every event array, are already built when this body runs, so
     * load() can walk unitsEventsList and localCampaigns.
     */
    UserUsageData(Context aContext) {
        iContext = aContext;
        // The check comes after the assignment but before any use, so a null context fails here
        // rather than inside getSharedPreferences.
        if (iContext == null) {
            throw new NullPointerException("aContext can not be null!");
        }

        load();

        // Only JSONException is caught; iLocalCampaigns then stays null and every campaign lookup
        // returns null. A missing resource string throws NullPointerException, which is not caught
        // and leaves the constructor.
        try {
            iLocalCampaigns = loadLocalCampagins();
        } catch (JSONException e) {
            Log.e(TAG,"Unable to load the local campaigns!", e);
        }
    }

    /**
     * Restores each listed counter from keys named eventName + "_totalValue" and eventName +
     * "_aggregatedValue", defaulting to 0 when a key is absent.
     */
    private void load() {
        SharedPreferences pref = getUserPreferences();

        // The private setters of the inner UnitsEvent are reachable here because an enclosing
        // class may access private members of its inner classes.
        for (UnitsEvent event : unitsEventsList) {
            event.setTotalValue(pref.getFloat(event.getEventName() + "_totalValue", 0f));
            event.setAggregatedValue(pref.getFloat(event.getEventName() + "_aggregatedValue", 0f));

        }

        //load campaign status
        for (CampaignToTrigger campaign : localCampaigns) {
            campaign.triggeredBefore = pref.getBoolean(campaign.campaignName + "_triggeredBefore", false);
        }

    }

    /**
     * Persists only the two unit counters of each listed event; campaign flags are saved in
     * trigger(). apply() writes asynchronously, so a value read back right away comes from the
     * in-memory preferences.
     */
    void save() {
        SharedPreferences.Editor editor = getUserPreferences().edit();
        for (UnitsEvent event : unitsEventsList) {
            editor.putFloat(event.getEventName() + "_totalValue", event.getTotalValue());
            editor.putFloat(event.getEventName() + "_aggregatedValue", event.getAggregatedValue());
        }
        editor.apply();
    }

    /**
     * Sends every counter that still has a pending amount below its threshold; each dispatch
     * resets that amount to 0 in memory only, and the reset reaches storage only when save() runs.
     */
    public void flushAllEvents() {
        for (UnitsEvent event : unitsEventsList) {
            // Events with no pending amount are skipped. For example, onEmojiUse with 3 pending
            // and threshold 5 is sent here and reset to 0, while one already at 0 is not sent.
            if (event.getAggregatedValue() > 0) {
                event.dispatchEvent();
            }
        }
    }

    private SharedPreferences getUserPreferences() {
        // The file name depends on the current user id from Pref, so counters and campaign flags
        // saved under one id are not seen after that id changes.
        return iContext.getSharedPreferences("pref-UserUsageStatus-" + Pref.getPref().getGingerUserID(), Context.MODE_PRIVATE);
    }

    /**
     * Expects a JSON array of objects, each with a string campaign_name; the whole object is
     * stored under that name and is later sent unchanged as the campaign payload.
     */
    private HashMap<String, JSONObject> loadLocalCampagins() throws JSONException {
        String string = Utils.getRawResAsString(iContext, R.raw.local_camp);
        if (string == null) {
            throw new NullPointerException("Unable to getRawResAsString");
        }

        HashMap<String, JSONObject> retVal = new HashMap<>();

        //read campaigns
        JSONArray campagins = new JSONArray(string);
        // An element that is not an object, or lacks campaign_name, throws JSONException and stops
        // the whole load, so no campaign is available.
        for (int i = 0; i < campagins.length(); i++) {
            JSONObject campagin = campagins.getJSONObject(i);

            String campaign_name = campagin.getString("campaign_name");

            // When two entries share a campaign_name, the later one in the array replaces the
            // earlier.
            retVal.put(campaign_name, campagin);
        }

        return retVal;
    }

    /**
     * Returns null both when loading failed and when the name is unknown; executeLocalCampaign
     * treats both as an undefined campaign.
     */
    private JSONObject getCampaign(String aCampaignName) {
        return iLocalCampaigns == null ? null : iLocalCampaigns.get(aCampaignName);
    }

    /**
     * Used both by CampaignToTrigger.trigger and directly by BuyAsPackCampaignWithEvent, which
     * skips the one-time tracking and the ENABLE_CAMPAIGNS check.
     */
    private void executeLocalCampaign(String aCampaignName) {
        JSONObject campaign = getCampaign(aCampaignName);
        if (campaign == null) {
            Log.w(TAG, "Unable to trigger campagin! " + aCampaignName + " is not defined.");
            return;
        }

        String appPackageName = Definitions.GINGER_APP_PACKAGE_NAME;
        Intent intent = new Intent();
        // An explicit component in the package from Definitions receives the push type local and
        // the campaign's full JSON text as extras.
        intent.setClassName(appPackageName, "com.evvofen.android.app.PushService");
        intent.putExtra("push-type", Definitions.PushType.local);
        intent.putExtra("local-campagin-data", campaign.toString());
        iContext.startService(intent);
    }

    //<editor-fold desc="TIMER EVENTS">

    public void onAppInstall(){
        startTimers(UserType.New);
    }

    public void onAppUpgeade(){
        startTimers(UserType.Upgrade);
    }

    /**
     * Cancels and re-arms each matching alarm, so calling this twice leaves one pending alarm per
     * event, timed from the latest call.
     */
    private void startTimers(UserType aForUserType){
        //schedule the event after its interval if its campaigns should still be triggered.
        for (TimerInstallEventWithCampaign event : timerEvents) {
            // An interval of 0 disables scheduling. For lcPushVisitStore (3600000 ms,
            // UserType.New), onAppInstall schedules it but onAppUpgeade does not, and once
            // OnboardingAccessStore has fired, shouldTriggerCampaigns is false and nothing is
            // scheduled.
            if (event.intervalFromInstall != 0 &&
                    (event.forUserType == UserType.All || event.forUserType == aForUserType) &&
                    event.shouldTriggerCampaigns()) {
                UserUsageAlarm.cancelAlarm(iContext, event.getEventName() );
                UserUsageAlarm.setAlarm(iContext, event.intervalFromInstall, event.getEventName());
            }
        }
    }

    /**
     * Receives the id set by startTimers; a null id or a name matching no timer event does
     * nothing.
     */
    public void onTimer(String aDispatcherId){
        if (aDispatcherId != null) {
            for (TimerInstallEventWithCampaign event : timerEvents) {
                // Ids are matched by exact, case-sensitive string equality with the event name.
                if (event.getEventName().equals(aDispatcherId)) {
                    event.dispatchEvent();
                }
            }
        }
    }

    //</editor-fold>

    public class EventWithCampaign extends Event {

        /**
         * Campaigns run after the normal dispatch, in array order, each one checking its own rule.
         */
        private final CampaignToTrigger[] iCampaignsToTrigger;

        public EventWithCampaign(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers, CampaignToTrigger aCampaignToTrigger) {
            this(aEventCategory, aEventName, aEventDispatchers, new CampaignToTrigger[]{aCampaignToTrigger});
        }

        public EventWithCampaign(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers, CampaignToTrigger[] aCampaignsToTrigger){
            super(aEventCategory, aEventName, aEventDispatchers);
            iCampaignsToTrigger = aCampaignsToTrigger;
        }

        /**
         * The normal dispatchers run first, so the event is sent even if no campaign fires.
         */
        @Override
        public void dispatchEvent() {
            super.dispatchEvent();
            if (iCampaignsToTrigger != null) {
                for (CampaignToTrigger campaign : iCampaignsToTrigger) {
                    campaign.trigger();
                }
            }
        }

        /**
         * True as soon as one campaign may still fire; startTimers uses it to avoid arming an
         * alarm whose campaigns are all used up.
         */
        public boolean shouldTriggerCampaigns() {
            if (iCampaignsToTrigger != null)
                for (CampaignToTrigger campaign : iCampaignsToTrigger) {
                    if (campaign.shouldTrigger()) {
                        return true;
                    }
                }
            return false;
        }
    }

    /**
     * All matches both onAppInstall and onAppUpgeade; New and Upgrade match only the corresponding
     * call.
     */
    enum UserType {
        New, Upgrade,All
    }

    public class TimerInstallEventWithCampaign extends EventWithCampaign {
        /**
         * Delay passed to UserUsageAlarm.setAlarm, in milliseconds as the one-hour value on
         * lcPushVisitStore shows; 0 means never scheduled.
         */
        private long intervalFromInstall;
        private UserType forUserType;

        public TimerInstallEventWithCampaign(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers, CampaignToTrigger aCampaignToTrigger, long aIntervalFromInstall, UserType aUserType) {
            super(aEventCategory, aEventName, aEventDispatchers, aCampaignToTrigger);
            intervalFromInstall = aIntervalFromInstall;
            forUserType = aUserType;
        }

        public TimerInstallEventWithCampaign(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers, CampaignToTrigger[] aCampaignsToTrigger, long aIntervalFromInstall, UserType aUserType) {
            super(aEventCategory, aEventName, aEventDispatchers, aCampaignsToTrigger);
            intervalFromInstall = aIntervalFromInstall;
            forUserType = aUserType;
        }



    }

    /**
     * Reads the pack from the event label when dispatched; set the label through setEventLabel
     * before calling dispatchEvent.
     */
    public class BuyAsPackCampaignWithEvent extends Event{
        /**
         * Keys must equal the label exactly; an unknown or differently cased pack name starts no
         * campaign. The double-brace form builds an anonymous HashMap subclass for each instance.
         */
        HashMap<String, String> iPack2Campaign = new HashMap<String, String>(){{
            put("mood", "BuyAsPackMood");
            put("materialdesign", "BuyAsPackMaterial");
            put("cities", "BuyAsPackCities");
            put("cosmic", "BuyAsPackCosmic");
            put("fantasy", "BuyAsPackFantasy");
            put("conceptual", "BuyAsPackConceptual");
            put("texture", "BuyAsPackTexture");
        }};

        public BuyAsPackCampaignWithEvent(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers) {
            super(aEventCategory, aEventName, aEventDispatchers);
        }

        @Override
        public void dispatchEvent() {
            super.dispatchEvent();

            // The label stays set after dispatch, so a later dispatch without a new label starts
            // the same pack campaign again.
            String pack = getEventLabel();
            if (pack != null) {
                String campaignName = iPack2Campaign.get(pack);
                if (campaignName != null) {
                    executeLocalCampaign(campaignName);
                }
            }
        }

    }

    /**
     * Holds the event's name, label, attributes and tags. Each event field above is one long-lived
     * instance, so whatever is set stays on it across dispatches until replaced.
     */
    public class Event
    {
        private String iEventCategory;

        private String iEventName;

        private String iEventLabel;

        /**
         * Created on the first valid addAttribute, so getEventAttributes returns null until then.
         */
        private HashMap<String, Object> iEventAttributes;

        private List<String> iEventTags;
        private List<String> iEventTagsToRemove;


        /**
         * Never null for the events built here; an empty array makes dispatchEvent send nothing.
         */
        protected EventDispatcher[] iEventDispatchers;

        public Event(String aEventCategory, String aEventName, EventDispatcher[] aEventDispatchers)
        {
            iEventCategory = aEventCategory;
            iEventName = aEventName;
            iEventDispatchers = aEventDispatchers;
        }

        public String getEventCategory()
        {
            return iEventCategory;
        }

        public String getEventName() { return iEventName; }

        public String getEventLabel() { return iEventLabel; }

        public Event setEventLabel(String aEventLabel) {
            iEventLabel = aEventLabel;
            return this;
        }

        /**
         * An empty key or null value is dropped silently; a repeated key replaces the earlier
         * value.
         */
        public Event addAttribute(String key, Object value) {
            if (!Utils.isEmpty(key) && value != null) {
                if (iEventAttributes == null) {
                    iEventAttributes = new HashMap<>();
                }
                iEventAttributes.put(key, value);
            }

            return this;
        }

        /**
         * Returns the live map, not a copy, or null when no attribute was added.
         */
        public Map<String, Object> getEventAttributes() {
            return iEventAttributes;
        }

        /**
         * Adding a tag also removes it from the pending removals, so the two lists never hold the
         * same tag; duplicates are ignored.
         */
        public Event addTag(String tag) {
            if (!TextUtils.isEmpty(tag)) {
                if (iEventTags == null) {
                    iEventTags = new ArrayList<>();
                }
                if (!iEventTags.contains(tag)) {
                    iEventTags.add(tag);
                }
                // For example, removeTag("a") then addTag("a") leaves "a" only in the add list.
                if (iEventTagsToRemove != null && iEventTagsToRemove.contains(tag)) {
                    iEventTagsToRemove.remove(tag);
                }
            }
            return this;
        }

        /**
         * The mirror of addTag: the tag moves to the removal list and is dropped from the add
         * list.
         */
        public Event removeTag(String tag) {
            if (!TextUtils.isEmpty(tag)) {
                if (iEventTagsToRemove == null) {
                    iEventTagsToRemove = new ArrayList<>();
                }
                if (!iEventTagsToRemove.contains(tag)) {
                    iEventTagsToRemove.add(tag);
                }
                if (iEventTags != null && iEventTags.contains(tag)) {
                    iEventTags.remove(tag);
                }
            }
            return this;
        }

        public List<String> getEventTags() { return iEventTags; }

        public List<String> getEventTagsToRemove() { return iEventTagsToRemove; }

        /**
         * Each dispatcher gets the same instance, in array order.
         */
        public void dispatchEvent() {
            for (EventDispatcher dispatcher : iEventDispatchers) {
                dispatcher.dispatchEvent(this);
            }
        }
    }

    /**
     * Adds numeric values and sends them in batches: the pending amount grows with each append and
     * goes out once it reaches the threshold.
     */
    public class UnitsEvent extends Event {

        /**
         * Running sum of every appended value; dispatching never resets it, so it only changes
         * through append or load.
         */
        protected float iTotalValue;

        /**
         * Sum appended since the last dispatch; this is what dispatching reports and then sets
         * back to 0.
         */
        protected float iAggregatedValue;

        /**
         * Threshold fixed at construction; a pending amount at or above it triggers dispatch
         * inside append.
         */
        private final float iValueToAggregate;

        private String iValueUnit, iValueName;

        public UnitsEvent(String aEventCategory, String aEventName, String aValueName, String aValueUnit, float aValueToAggregate, EventDispatcher[] aEventDispatchers) {
            super(aEventCategory, aEventName, aEventDispatchers);
            this.iValueName = aValueName;
            this.iValueUnit = aValueUnit;
            this.iValueToAggregate = aValueToAggregate;
        }

        //The unit is normally set in the constructor.
        //It should be set only if needed to be changed dynamically.
        public void setValueUnit(String valueUnit) {
            this.iValueUnit = valueUnit;
        }

        public String getValueUnit() {
            return iValueUnit;
        }

        public String getValueName() { return iValueName; }

        public float getAggregatedValue() {
            return iAggregatedValue;
        }

        /** retrieved from preference in load state */
        private void setTotalValue(float aCurrValue){
            iTotalValue = aCurrValue;
        }

        private void setAggregatedValue(float aAggregatedValue) {

            this.iAggregatedValue = aAggregatedValue;
        }
        public float getTotalValue(){
            return iTotalValue;
        }

        /**
         * For example onSavedTaps with threshold 100: appending 60 then 50 leaves 110 pending,
         * which dispatches and resets to 0 while the total stays 110.
         */
        public void append(float aAppendCount) {

            iTotalValue += aAppendCount;
            iAggregatedValue += aAppendCount;
            // Uses >= so an amount exactly equal to the threshold is sent; with threshold 0 a
            // single non-negative append dispatches.
            if (iAggregatedValue >= iValueToAggregate) {
                dispatchEvent();
            }
        }

        /**
         * Calls dispatchUnitsEvent rather than the base dispatchEvent. With an empty dispatcher
         * array, as on the counting events above, reaching the threshold only clears the pending
         * amount.
         */
        @Override
        public void dispatchEvent() {
            // Dispatchers read the pending amount before the reset that follows the loop.
            for (EventDispatcher dispatcher : iEventDispatchers) {
                dispatcher.dispatchUnitsEvent(this);
            }
            //each send reset the value
            iAggregatedValue = 0;
        }
    }
}
