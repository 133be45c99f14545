/*
 * Builds analytics event payloads for a keyboard app and hands them to BI.getInstance(). Each
 * public send method takes a fresh string map from createParams, fills event-specific keys and
 * calls sendEvent or sendEventImmediately, most of them inside a try that logs any Throwable
 * instead of throwing. Some sends read one-shot context that a setter stored earlier (copy
 * location and tool, tool-usage location, store entry point) and then clear or reset it, so the
 * setter must run before the matching send. Frequent events are thinned by countdown counters,
 * while swipe, emoji and writing statistics build up in static maps and go out later as summaries.
 * onKeyboardUsage drives the time-based flushes, and all of this state lives in static fields
 * shared by every caller in the process.
 */
package com.evvofen.android.bi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.PackageInstallInfo;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.wp.GingerWPCandidateLogic;
import com.evvofen.android.internal.wp.WPConnector;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base Gingerbase BI events Class
 */
public class BIEvents {

    private static final boolean DBG = false;

    /**
     * Log tag for the catch blocks below; the two push-event methods log with an empty tag
     * instead.
     */
    protected static final String TAG = BIEvents.class.getSimpleName();

    /**
     * Wall-clock millis of the last hourly and daily flush in onKeyboardUsage. Because they start
     * at 0, the first call with a real epoch time runs both flushes at once.
     */
    private static long iLastTimelaunchedHourly = 0;
    private static long iLastTimelaunchedDaily = 0;

    /**
     * Millisecond durations computed in int arithmetic before widening to long. For example, the
     * 24-hour value is 24*60*60*1000 = 86,400,000, which is well under the int limit of about 2.1
     * billion.
     */
    private static final long INVERVAL_30_SECONDS = 30 * 1000;
    private static final long INVERVAL_5_SECONDS = 5 * 1000;
    private static final long INVERVAL_1_HOUR = 60 * 60 * 1000;
    private static final long INVERVAL_24_HOURS = 24*60 * 60 * 1000;
    /**
     * After a sampled send the counter is reset to this value and counted back down to 1, so only
     * one call in ten is sent: calls 1, 11, 21 and so on.
     */
    private static final int DROP_RATIO_10 = 10; // drop significant events in order to reduce the number of events
    /**
     * Same countdown scheme with five: emoji sends fall on calls 1, 6, 11 and so on.
     */
    private static final int DROP_RATIO_5 = 5; // drop significant events in order to reduce the number of events

    /**
     * Latest per-language personal-vocabulary snapshot delivered to the callback in
     * setPersonalVocabularyInfoToBi. Each value is a comma-separated string that must hold at
     * least four counts.
     */
    private static Map<String, String> entriesHash;
    /**
     * Per-keyboard-type swipe aggregates. The map is created lazily by addSwipeUsageData and
     * emptied by launchSwipeUsage.
     */
    private static Map<String, SwipeDetails> swipeDetails;

    /**
     * Entry-point labels for setAccessStoreFrom. The nav label is also the default that
     * launchAccessThemeStore() restores after each launch.
     */
    public static final String enteredFromHub = "KeyboardMenu";
    public static final String enteredFromNav = "NavMenu";
    public static final String enteredFromPush = "PushNotification";
    /**
     * Marker that addCampaignInfo looks for inside a tool-usage location; it is also the
     * normalized location it returns.
     */
    private final static String promotedThemeString = "PromotedTheme";

    /**
     * One-shot context for sendCopyEvent(). Both fields are nulled after a send, so these initial
     * values only reach the first call.
     */
    private static String mClickLocation = "unknown";
    private static String mCopyTool = "";
    /**
     * Pending location override for the next sendAppToolsUsage call; null means the caller's own
     * location is used.
     */
    private static String mAppToolUsageLocation = null;
    /**
     * Sampling countdowns: a value of 1 means the next call sends, any other value is decremented
     * instead. Each event has its own counter, so they are sampled independently.
     */
    private static int counterPredictedWordChoice = 1;
    private static int counterAutoReplaceCancellation = 1;
    /**
     * Keyboard opens counted since the last report; reset to 0 after a successful send.
     */
    private static int sNumOfKeyboardOpen = 0;
    /**
     * Store entry point consumed and reset by launchAccessThemeStore().
     */
    private static String iEnteredFrom = enteredFromNav;
    /**
     * Per-process guard so the first-keyboard-open preference is consulted at most once.
     */
    private static boolean firstKeyboardOpen = true;
    private static int counterEmojiSelected = 1;
    /**
     * Emoji clicks per category gathered since the last emoji send; cleared only after a
     * successful send.
     */
    private static Map<String,Integer> emojiPerTab = new ArrayMap<>();
    /**
     * Per-input-language writing counters. After each flush the map is replaced rather than
     * cleared.
     */
    private static Map<String,UserWritingStats> userWritingStats = new ArrayMap<>();
    /**
     * Time of the last writing-stats flush. Zero means the four-hour window has not been started
     * yet.
     */
    private static long iLastSendWritingStats = 0;

    /**
     * Provider value recorded in push events. toString() yields the constant's own name, so the
     * payload carries "batch" or "local".
     */
    public enum PushProvider {
        batch,
        local
    }

    /**
     * Counter bag for one input language. The userWritingStatsAdd methods mutate it, and
     * checkToSendUserWritingStats and sendUserWritingStats read it.
     */
    public static class UserWritingStats{
        /**
         * All counters start at zero. A language only takes part in the flush decision once any
         * one of them is non-zero.
         */
        private int numOfAutoCorrect = 0;
        private int numOfAutoCorrectCancellation = 0;
        private int numOfSwipe = 0;
        private int numOfSwipeCancellation = 0;
        private int numOfSwipePredictionBarChoices = 0;
        private int numOfRegularPredictionBarChoices = 0;
        private int numOfCorrectionApproved = 0;
        private int numOfClicksOnApprove = 0;
        private int numOfCorrections = 0;
    }

    /**
     * Sets the Click Location to be used by {@link #sendCopyEvent()}
     *
     * @param ClickLocation
     */
    public static void setClickLocation(String ClickLocation) {
        mClickLocation = ClickLocation;
    }

    /**
     * Sets the search Location to be used by {@link #sendCopyEvent()}
     *
     * @param CopyTool
     */
    public static void setCopyTool(String CopyTool) {
        mCopyTool = CopyTool;
    }

    /**
     * Sends the copy event using the cached click location and copy tool as set by {@link #setClickLocation(String)} and {@link #setCopyTool(String)}
     */
    public static void sendCopyEvent() {
        //Avoid sending BI on copy all in the initial copy mode (not when updating again and again)
        if (mCopyTool != null) {
            // A null click location falls back to "contextMenu". It is null when the previous send
            // cleared it or a caller set it to null.
            if (mClickLocation == null) mClickLocation = "contextMenu";
            // Delegates to the two-argument overload, which builds and sends the payload.
            sendCopyEvent(mClickLocation, mCopyTool);
            // Clearing both fields makes the cached context one-shot. A later call without a new
            // setCopyTool sends nothing, because mCopyTool is then null.
            mClickLocation = null;
            mCopyTool = null;
        }
    }

    /**
     * Sends Copy Event
     *
     * @param location The location from where it was copied . (quickmenu / contextmenu / keyboard / search)
     * @param tool     Which tools it was copied from (LongTapBarButton / ContextMenuBarButton / KeyboardControlBar / GingerSearch)
     */
    public static void sendCopyEvent(String location, String tool) {
        try {
            // Every send method starts from a new map from createParams, so keys never carry over
            // between events.
            Map<String, String> params = createParams();
            params.put("location", location);
            params.put("Tool", tool);
            // The event name and version "1.0" go with the map to sendEvent. Any Throwable raised
            // while building or sending is caught below and logged, so the caller is not
            // interrupted.
            BI.getInstance().sendEvent("TextCopy", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TextCopy !", ex);
        }
    }

    /**
     * Sends Copy Event
     *
     * @param location The location from where it was copied . (quickReplace/ quickmenu / contextmenu / keyboard / search)
     * @param tool     Which tools it was copied from (QuickReplaceButton / GingerPopup / LongTapBarButton / ContextMenuBarButton / KeyboardControlBar / GingerSearch)
     */
    public static void sendQuickReplace(String location, String tool, String aDestinationApp) {
        try {
            Map<String, String> params = createParams();
            params.put("location", location);
            params.put("Tool", tool);
            // Unlike the copy event, this payload also names the app that received the text.
            params.put("DestinationApp", aDestinationApp);
            BI.getInstance().sendEvent("QuickReplace", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TextCopy !", ex);
        }
    }

    /**
     * Sends AppTextExport Event: Share text email/whatsapp/etc with destination
     *
     * @param aDestinationApp
     */
    public static void sendAppTextExport(String aDestinationApp, String aPresentingTool) {
        try {
            Map<String, String> params = createParams();
            params.put("application", aDestinationApp);
            // The event name is taken from the caller's aPresentingTool, so one method serves
            // several share tools; only the destination app goes in the map.
            BI.getInstance().sendEvent(aPresentingTool, "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for " + aPresentingTool + "!", ex);
        }

        // This call sits outside the try, so the usage counter is reported even when the first
        // event failed. An exception thrown here is not caught and reaches the caller.
        GingerAnalytics.getInstance().sendEvent("Usage", "AppShareText", "", null);
    }

    /**
     * Sends TellAFriendPopup
     *
     * @param aUserClicked
     */
    public static void sendTellAFriendPopup(String aUserClicked) {
        try {
            Map<String, String> params = createParams();
            // The trigger is the feature-usage count with "Actions" appended; for example, a count
            // of 12 is sent as "12Actions".
            params.put("trigger", Pref.getPref().getFeatureUsageCount() + "Actions");
            params.put("userClicked", aUserClicked);
            // The popup counter is turned into text by string concatenation; for example, 3
            // becomes "3".
            params.put("counter", "" + Pref.getPref().getTellAFriendPopupCounter());
            // This event is versioned "2.0", unlike most events here, which use "1.0".
            BI.getInstance().sendEvent("TellAFriendPopup", "2.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TellAFriendPopup !", ex);
        }
    }

    /**
     * Sends Share app event to an external app By User, without a campaign ID
     *
     * @param aDestinationApp The Destinasition app OR email
     */
    public static void sendTellAFriendRequest(String aDestinationApp, boolean aFromPopup, String aLocation) {
        // Passes a null campaign, which the four-argument overload leaves out of the payload.
        sendTellAFriendRequest(aDestinationApp, aFromPopup, aLocation, null);
    }

    /**
     * Sends Share app event to an external app By User
     *
     * @param aDestinationApp The Destinasition app OR email
     * @param aCampaignId     Sends the Campaign ID if applicable
     */
    public static void sendTellAFriendRequest(String aDestinationApp, boolean aFromPopup, String aLocation, String aCampaignId) {
        try {
            Map<String, String> params = createParams();
            params.put("DestinationApp", aDestinationApp);
            // Location and trigger are attached only when the share came from the popup. Other
            // shares carry just the destination and, if present, the campaign.
            if (aFromPopup) {
                params.put("location", aLocation);
                params.put("trigger", Pref.getPref().getFeatureUsageCount() + "Actions");
            }

            // Campaign ids that Utils.isEmpty rejects are left out rather than sent as blank
            // values.
            if (!Utils.isEmpty(aCampaignId)) {
                params.put("CampaignId", aCampaignId);
            }

            BI.getInstance().sendEvent("TellAFriendRequest", "2.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TellAFriendRequest !", ex);
        }
    }

    /**
     * Sends Share app event to an external app By User
     *
     * @param aDestinationApp The Destinasition app OR email
     */
    public static void sendTellAFriendRequest(String aDestinationApp, boolean aFromPopup) {
        // Popup-originated shares use "TellAFriendPopup" as their location.
        sendTellAFriendRequest(aDestinationApp, aFromPopup, "TellAFriendPopup");
    }

    /**
     * Sends Add To Favorite Service Event (TTS, transli)
     *
     * @param biServiceType
     */
    public static void sendAddToFavorite(String biServiceType) {

        try {
            Map<String, String> params = createParams();
            // The type key is fixed; the service kind is sent under location.
            params.put("type", "AddToFavorite");
            params.put("location", biServiceType);
            BI.getInstance().sendEvent("AddToFavorite", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AddToFavorite !", ex);
        }

        // Like the share event above, this usage report runs outside the try, so it is sent even
        // if the first event failed.
        GingerAnalytics.getInstance().sendEvent("Usage", "AddedToFavourite", "", null);
    }

    /**
     * Sends app tool usage
     */
    public static void sendAppToolsUsage(String aTool, String aLocation) {

        try {
            Map<String, String> params = createParams();

            // The tool name is sent as given; the location is resolved in the next steps.
            params.put("tool", aTool);
            // addCampaignInfo may add a campaign key and normalizes promoted-theme locations. A
            // null aLocation throws inside contains, and the whole event is then only logged.
            String s = addCampaignInfo(params, aLocation);
            // A pending override set through setAppToolUsageLocation wins over the caller's
            // location. It is consumed here, so it affects exactly one event.
            if (mAppToolUsageLocation != null) {
                params.put("location", mAppToolUsageLocation);
                mAppToolUsageLocation = null;
            } else if (s != null) {
                params.put("location", s);
            }

            BI.getInstance().sendEvent("AppToolsUsage", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AppToolsUsage Editor !", ex);
        }
    }

    /**
     * Splits promoted-theme locations of the form marker+campaign. For example,
     * "PromotedTheme+spring" puts campaign=spring into params and returns "PromotedTheme". Any
     * location containing the marker is reduced to the bare marker, but the campaign is kept only
     * when the split yields exactly two parts, so "PromotedTheme" or "PromotedTheme+a+b" add no
     * campaign. Other locations are returned unchanged.
     */
    private static String addCampaignInfo(Map<String, String> params, String aLocation) {
        if (aLocation.contains(promotedThemeString)) {
            // The plus sign is escaped because String.split takes a regular expression.
            String[] arr = aLocation.split("\\+");
            if (arr.length == 2) {
                params.put("campaign",arr[1]);
            }
            aLocation = promotedThemeString;
        }
        return aLocation;
    }

    /**
     * Returns the pending location for the next tool usage event
     * @return
     */
    public static String getAppToolUsageLocation() {
        // Lets callers check whether an override is still pending. Reading it does not consume it.
        return mAppToolUsageLocation;
    }

    /**
     * Stores a one-shot location for the next sendAppToolsUsage call; passing null cancels any
     * pending one.
     */
    public static void setAppToolUsageLocation(String mAppToolUsageLocation) {
        BIEvents.mAppToolUsageLocation = mAppToolUsageLocation;
    }

    /**
     * Open Landscape Menu from Editor
     */
    public static void sendOpenLandscapeMenu() {
        try {
            // Passes a null parameter map instead of an empty one from createParams.
            BI.getInstance().sendEvent("OpenLandscapeMenu", "1.0", null);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendOpenLandscapeMenu !", ex);
        }
    }

    /**
     * Upgrade popup shown
     */
    public static void sendShowUpgradePopup() {

        try {
            Map<String, String> params = createParams();
            // The upgrade popup is reported through the generic message-open event, identified by
            // a fixed id and type.
            params.put("msg_id", "UpgradePopup");
            params.put("msg_type", "UpgradePopup");
            BI.getInstance().sendEvent("MessageOpenEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendShowUpgradePopup !", ex);
        }

    }

    /**
     * Upgrade popup closed
     */
    public static void sendCloseUpgradePopupWithTrigger(String trigger) {

        try {
            Map<String, String> params = createParams();
            params.put("msg_id", "UpgradePopup");
            params.put("msg_type", "UpgradePopup");
            // The close event carries the same id and type as the open event, plus the caller's
            // trigger.
            params.put("trigger", trigger);
            BI.getInstance().sendEvent("MessageCloseEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendShowUpgradePopup !", ex);
        }
    }

    /**
     * App is closed or crashed
     */
    public static void sendAppClose() {
        try {
            Map<String, String> params = createParams();
            // The previous tool and its usage time are read back from the BI instance. Calling
            // toString() on a null usage time throws, and the catch then logs the failure instead
            // of sending.
            params.put("previousTool", BI.getInstance().getiRecentAppToolUsed());
            params.put("PreviousToolUsageTime", BI.getInstance().getiPreviousToolUsageTime().toString());
            BI.getInstance().sendEvent("AppCloseEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AppCloseEvent !", ex);
        }
    }

    /**
     * Send TTS request
     * Location - which language selected
     */
    public static void sendTextToSpeech(String location) {
        try {
            Map<String, String> params = createParams();
            // Per the javadoc, the location holds the selected language.
            params.put("location", location);
            BI.getInstance().sendEvent("TextToSpeech", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TextToSpeech !", ex);
        }

        GingerAnalytics.getInstance().sendEvent("Usage", "ClickedTextToSpeech", "", null);
    }

    /**
     * Word Prediction (study suggestion) toggle state changed
     * ButtonPressed - which button was pressed
     * State - new state of the switched button (on/off)
     */
    public static void sendWordPredictionSettings(String aButtonName, boolean aModification) {
        try {
            Map<String, String> params = createParams();

            // The boolean is sent as "On" or "Off" rather than "true" or "false".
            params.put("State", aModification ? "On" : "Off");
            params.put("button", aButtonName);
            BI.getInstance().sendEvent("WordPredictionSettings", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for WordPredictionSettings !", ex);
        }
    }

    /**
     * App rate popup is shown
     */
    public static void sendRateUsPopup(String aUserClicked) {
        try {
            Map<String, String> params = createParams();

            // Same trigger format as the share popup, for example "7Actions".
            params.put("trigger", Pref.getPref().getFeatureUsageCount() + "Actions");
            params.put("userClicked", aUserClicked);
            BI.getInstance().sendEvent("RateUsPopup", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for RateUsPopup !", ex);
        }
    }

    /**
     * Overload for the rating flow. It omits the trigger and adds the in-app rating as a decimal
     * string; for example, 4 becomes "4".
     */
    public static void sendRateUsPopup(String userClicked, int rating) {
        try {
            Map<String, String> params = createParams();
            params.put("userClicked", userClicked);
            params.put("InternalRating", String.valueOf(rating));
            BI.getInstance().sendEvent("RateUsPopup", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for RateUsPopup !", ex);
        }
    }

    /**
     * A user selected error numbers for corrections, after
     * selecting IntelliPad option
     */
    public static void sendAccessGrammarCorrections(int aErrorNum, String aLocation) {
        try {
            Map<String, String> params = createParams();

            // The error count is turned into text by concatenation with an empty string.
            params.put("errorNum", "" + aErrorNum);
            params.put("location", aLocation);
            BI.getInstance().sendEvent("AccessGrammarCorrections", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for accessGrammarCorrections", ex);
        }
    }

    /**
     * Reports opening PushNotification from a campaign
     * BI Event "OpenPushNotification
     *
     * @param aPushProvider push provider batch or local
     * @param aUrl          Url
     * @param aCampaignName campaign name
     */
    public static void sendOpenPushNotification(final PushProvider aPushProvider, String aUrl, String aCampaignName) {
        try {
            // A null URL is normalized to an empty string, so the Url key always holds text.
            aUrl = aUrl == null ? "" : aUrl;
            final Map<String, String> params = createParams();
            // Notification type and campaign id are sent as empty strings; only the campaign name
            // identifies the campaign.
            params.put("NotificationType", "");
            // aPushProvider must be non-null; otherwise toString() throws and the event is only
            // logged.
            params.put("Provider", aPushProvider.toString());
            params.put("CampaignId", "");
            params.put("CampaignName", aCampaignName);
            params.put("Url", aUrl);

            BI.getInstance().sendEvent("OpenPushNotification", "1.0", params);
        } catch (Throwable ex) {
            Log.e("", "Unable to generate BI event for OpenPushNotification !", ex);
        }
    }

    public static void sendPushReceived(final PushProvider aPushProvider, String aCampaignName) {
        try {
            final Map<String, String> params = createParams();
            // Same fixed empty fields as the open event, so received and opened events line up by
            // campaign name.
            params.put("NotificationType", "");
            params.put("Provider", aPushProvider.toString());
            params.put("CampaignId", "");
            params.put("CampaignName", aCampaignName);

            BI.getInstance().sendEvent("PushReceived", "1.0", params);
        } catch (Throwable ex) {
            Log.e("", "Unable to generate BI event for PushReceived !", ex);
        }
        // This runs outside the try. The usage-data tracker gets the campaign name as a tag even
        // when the event above failed, and an exception here reaches the caller.
        AppController.getInstance().getUserUsageData().pushReceived.addTag(aCampaignName).dispatchEvent();
    }


    /**
     * Word should be sent when pressed mSelected from suggestion bar or auto correction
     */
    public static void sendPredictedWordChoice(String aApplication, String aKeyboardType,
                                               int aOriginalWordLength, int aChosenWordLength, int aChosenWordRank, boolean aOnTheFly,
                                               String aSuggestionType, boolean aAutoReplaced, String aText, boolean personalVoc, boolean aIsEmoji) {
        // Sends when the countdown is at 1, otherwise decrements it. Trace: call 1 sends and sets
        // the counter to 10; calls 2 to 10 lower it from 10 to 1; call 11 sends again. That gives
        // one event per ten choices.
        if (counterPredictedWordChoice == 1) {
            try {
                Map<String, String> params = createParams();
                params.put("originalWordLength", "" + aOriginalWordLength);
                params.put("chosenWordLength", "" + aChosenWordLength);
                params.put("chosenWordRank", "" + aChosenWordRank);
                params.put("onTheFly", "" + aOnTheFly);
                params.put("KeyboardType", aKeyboardType);
                params.put("Application", aApplication);
                params.put("SuggestionType", aSuggestionType);
                params.put("AutoReplaced", "" + aAutoReplaced);
                params.put("FromPersonalVocabulary", "" + personalVoc);
                params.put("IsEmoji", String.valueOf(aIsEmoji));
                // The chosen text is reported only for personal-vocabulary words that
                // Utils.hasContent accepts. Every other choice sends an empty Prediction.
                params.put("Prediction", (!personalVoc || !Utils.hasContent(aText)) ? "" : aText);

                BI.getInstance().sendEvent("PredictedWordChoice", "1.0", params);
                // The countdown is reset only after a successful send. If sending throws, it stays
                // at 1 and the next call tries again.
                counterPredictedWordChoice = DROP_RATIO_10;
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for predictedWordChoice", ex);
            }
        } else {
            counterPredictedWordChoice--;
        }
    }

    /**
     * Sets the one-shot entry point for the next launchAccessThemeStore() call.
     */
    public static void setAccessStoreFrom(String mEnteredFrom) {
        iEnteredFrom = mEnteredFrom;
    }

    /**
     * User launched the Ginger Store
     */
    public static void launchAccessThemeStore() {
        // A null entry point falls back to the nav label.
        if (iEnteredFrom == null) {
            iEnteredFrom = enteredFromNav;
        }
        launchAccessThemeStore(iEnteredFrom);
        // Reset after use, so a later launch without setAccessStoreFrom reports the nav menu
        // rather than a stale entry point.
        iEnteredFrom = enteredFromNav;
    }

    /**
     * User launched the themes mStore
     */
    public static void launchAccessThemeStore(String aLocation) {
        try {

            Map<String, String> params = createParams();
            params.put("location", aLocation);
            BI.getInstance().sendEvent("AccessThemeStore", "1.0", params);
            // The second tracker is notified inside the same try, so it is skipped if the send
            // above throws.
            AppsFlyerEvents.sendAccessThemeStore();
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AccessThemeStore", ex);
        }
    }
    /**
     * User started downloading a theme or pack
     *
     * @param product
     */
    public static void launchThemeDownloadInitiated(StoreProductEx product) {
        try {
            Map<String, String> params = createParams();
            // product must be non-null; its id and title are copied as given.
            params.put("ThemeID", product.productId);
            params.put("ThemeName", product.productTitle);
            // The type checks run in increasing precedence, and each later match overwrites the
            // earlier one. A free product that also unlocks on app share is reported as
            // "Promoted", and a hidden reward is reported as "Reward" whatever its other flags.
            String type = "Premium";
            if (product.isFree) {
                type = "Free";
            }
            if (product.unlockOnShareApp) {
                type = "Promoted";
            }
            if (product.isHiddenReward()) {
                type = "Reward";
            }
            params.put("ThemeType", type);
            // isPack() chooses between "Pack" and "Theme".
            params.put("SingleThemeOrPack", product.isPack() ? "Pack" : "Theme");

            BI.getInstance().sendEvent("ThemeDownloadInitiated", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ThemeDownloadInitiated", ex);
        }
    }

    public static void launchSetTheme(String productTitle, String productId) {
        // Supplies a fixed default string as the theme source.
        launchSetTheme(productTitle, productId, "Ginger");
    }

    public static void launchSetTheme(String productTitle, String productId, String themeSource) {
        try {
            Map<String, String> params = createParams();
            params.put("ThemeID", productId);
            params.put("ThemeName", productTitle);
            // The source tells themes set from this app apart from those set through external
            // requests.
            params.put("ThemeSource", themeSource);

            BI.getInstance().sendEvent("SetTheme", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SetTheme", ex);
        }
    }

    public static void sendSetThemeFailure(String source, String themeName, Context context) {
        try {
            Map<String, String> params = createParams();
            params.put("ThemeSource", source);
            // The failing theme's source and name are the only event-specific keys.
            params.put("ThemeName", themeName);

            BI.getInstance(context).sendEvent("SetThemeFailure ", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SetThemeFailure ", ex);
        }
    }
    /**
     * Send BI when request to set an external theme was received
     *
     * @param source   - external theme source
     * @param newUser  reported as "Installed" when true
     * @param context
     */
    public static void sendExternalThemeRequest(String source, boolean newUser, Context context) {
        try {
            Map<String, String> params = createParams();
            params.put("ThemeSource", source);
            // newUser=true is reported as "Installed", false as "NotInstalled".
            params.put("GingerState", newUser ? "Installed" : "NotInstalled");

            BI.getInstance(context).sendEvent("ExternalThemeRequest", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ExternalThemeRequest ", ex);
        }
    }


    /**
     * In NU - "Skip Registration" press then dialog call
     *
     * @param aSkipSuccess True if user finish reqistration
     */
    public static void sendSkipRegistration(boolean aSkipSuccess) {
        try {
            Map<String, String> params = createParams();

            // The boolean is sent as "true" or "false" via String.valueOf.
            params.put("SkipSuccess", String.valueOf(aSkipSuccess));
            BI.getInstance().sendEventImmediately("SkipRegistration", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SkipRegistration", ex);
        }
    }

    /**
     * @param aOriginalWord
     * @param aCancelledReplacementWord
     * @param aSuggestionType           Spell, Swipe
     * @param aKeyboardType
     * @param aFromPersonalVocab
     */
    public static void autoReplaceCancellation(String aOriginalWord, String aCancelledReplacementWord,
                                               String aSuggestionType, String aKeyboardType, boolean aFromPersonalVocab) {
        // Same one-in-ten countdown as sendPredictedWordChoice but with its own counter. A failed
        // send leaves the counter at 1, so the next cancellation retries.
        if (counterAutoReplaceCancellation == 1) {
            try {
                Map<String, String> params = createParams();

                params.put("OriginalWord", aOriginalWord);
                params.put("CancelledReplacementWord", aCancelledReplacementWord);
                params.put("SuggestionType", aSuggestionType);
                params.put("KeyboardType", aKeyboardType);
                // Sent as "true" or "false".
                params.put("FromPersonalVocabulary", String.valueOf(aFromPersonalVocab));
                BI.getInstance().sendEvent("AutoReplaceCancellation", "1.0", params);
                counterAutoReplaceCancellation = DROP_RATIO_10;
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for AutoReplaceCancellation", ex);
            }
        } else {
            counterAutoReplaceCancellation--;
        }
    }

    /**
     * Share theme request from theme editor
     *
     * @param themeName         - theme name to be share
     * @param themeId           - theme id
     * @param destinationApp    - destination app
     * @param location
     * @param singleThemeOrPack - single theme or pack
     * @param doesThemeExist    - does need to save theme for sharing
     */
    public static void sendShareThemeReport(String themeName, String themeId, String destinationApp, String location, String singleThemeOrPack, boolean doesThemeExist) {

        try {
            Map<String, String> params = createParams();

            params.put("ThemeName", themeName);
            params.put("ThemeID", themeId);
            params.put("DestinationApp", destinationApp);
            params.put("location", location);
            params.put("SingleThemeOrPack", singleThemeOrPack);
            // Appending the boolean to an empty string yields "true" or "false".
            params.put("DoesThemeExist", "" + doesThemeExist);

            BI.getInstance().sendEvent("ThemeShare", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ThemeShare", ex);
        }
    }

    /**
     * Share custom themes request from theme editor
     *
     * @param themeName      - theme name to be share
     * @param themeId        - theme id
     * @param destinationApp - destination app
     */
    public static void sendShareCustomThemeReport(String themeName, String themeId, String destinationApp, String location) {

        try {
            Map<String, String> params = createParams();

            params.put("ThemeName", themeName);
            params.put("ThemeID", themeId);
            params.put("DestinationApp", destinationApp);
            // Same keys as the theme share event, without the pack flag and the existence flag.
            params.put("location", location);

            BI.getInstance().sendEvent("CustomThemeShare", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for CustomThemeShare", ex);
        }
    }

    /**
     * hold key longeg than threshold and vibrates
     *
     * @param aDuration Keep Key Pressed interval (Sec)
     */
    public static void KeytapVibrationDuration(int aDuration) {
        try {
            Map<String, String> params = createParams();

            // The duration is sent as a whole number in decimal text.
            params.put("Duration", String.valueOf(aDuration));
            BI.getInstance().sendEvent("KeytapVibrationDuration", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for KeytapVibrationDuration", ex);
        }
    }

    /**
     * This method sends a BI event for first gingerboard opening on each installation
     *
     * @param context application context
     */
    private static void launchFirstKeyboardOpenEvent(Context context) {
        // The in-memory flag stops repeated preference reads within the process. Whether the event
        // is sent at all is decided by Pref.isFirstKeyboardOpen.
        if (firstKeyboardOpen) {
            if (Pref.getPref().isFirstKeyboardOpen(context)) {
                Map<String, String> params = BIEvents.createParams();
                // Includes the advertising id exactly as AdvertisingID holds it at this moment.
                String adId = AdvertisingID.getInstance().getAdId();
                params.put("AdvertiserId", adId);
                // There is no try here, so an exception from building or sending this event
                // propagates to onKeyboardUsage and from there to its caller.
                BI.getInstance().sendEventImmediately("FirstKeyboardOpen", "1.0", params);
            }
            // Cleared even when the preference says this is not the first open, so the check runs
            // at most once per process.
            firstKeyboardOpen = false;
        }
    }

    /**
     * SmartBar Usage
     *
     * @param aAction                - press Unpined log in button or Add News Feed package
     * @param aPackageName           - the PackageName to be used also for ga
     * @param aHostingApplication    - the app the User is writing into
     */
    public static void sendSmartBarUsage(String aAction, String aPackageName, String aHostingApplication) {
        try {
            Map<String, String> params = createParams();
            // The action and both package names are sent as given.
            params.put("Action", aAction);
            params.put("PackageName", aPackageName);
            params.put("HostingApplication", aHostingApplication);
            BI.getInstance().sendEvent("SmartBarUsage", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SmartBarUsage", ex);
        }
    }

    /**
     * SmartBar Modification
     */
    public static void sendSmartBarModification(String Modification, String PackageType, String GenericPackageReplaced) {
        try {
            Map<String, String> params = createParams();
            params.put("modification", Modification);
            params.put("PackageType", PackageType);
            // The key spelling differs between events, for example "modification" here and
            // "Action" elsewhere, so each event keeps its own key set.
            params.put("GenericPackageReplaced", GenericPackageReplaced);
            BI.getInstance().sendEvent("SmartBarModification", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SmartBarModification", ex);
        }
    }

    /**
     * KeyboardTutorialScreen Google +1
     *
     * @param aAction - press on + 1
     */
    public static void sendGooglePlusOneButton(String aAction) {
        try {
            Map<String, String> params = createParams();
            // The caller's action string is reported under Button.
            params.put("Button", aAction);
            BI.getInstance().sendEvent("GooglePlusOneButton", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for GooglePlusOneButton", ex);
        }
    }

    /**
     * Keyboard Tutorial Screen Image View
     */
    public static void sendTutorialScreenImageView() {
        try {
            Map<String, String> params = createParams();
            // There are no event-specific keys; the empty map from createParams is sent.
            BI.getInstance().sendEvent("TutorialScreenImageView", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for TutorialScreenImageView", ex);
        }
    }

    /**
     * Finish the FTUE
     */
    public static void sendFinishViewFTUE() {
        try {
            Map<String, String> params = createParams();
            // Same empty payload, sent through sendEventImmediately rather than sendEvent.
            BI.getInstance().sendEventImmediately("FinishViewFTUE", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for FinishViewFTUE", ex);
        }
    }

    /**
     * Sent when a GIF is selected in GiphyKeyboard
     *
     * @param tab        Which GIF tab was open on selection
     * @param category   In which tab category the GIF was at
     * @param hostingApp
     */
    public static void sendGiphySelected(String tab, String category, String hostingApp) {
        try {
            Map<String, String> params = createParams();
            // The tab, category and hosting app are sent as given.
            params.put("Tab", tab);
            params.put("Category", category);
            params.put("HostingApp", hostingApp);

            BI.getInstance().sendEvent("GiphySelected", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for GiphySelected", ex);
        }
    }

    /**
     * Counts an emoji click in EmojiKeyboard per tab; the accumulated counts are sent once every few selections
     * @param emojiCategory name
     * @param hostingApp
     */
    public static void sendEmojiSelected(String hostingApp, String emojiCategory) {
        // Every call counts the click, whether or not this call sends. A category seen for the
        // first time starts from 0.
        Integer countPerTab = emojiPerTab.get(emojiCategory);
        if (countPerTab == null) {
            countPerTab = 0;
        }
        emojiPerTab.put(emojiCategory, countPerTab + 1);
        // Sends on calls 1, 6, 11 and so on. After a send the countdown is 5 and calls 2 to 5
        // lower it to 1, so call 6 sends the five clicks gathered on calls 2 to 6.
        if (counterEmojiSelected == 1) {
            try {
                Map<String, String> params = createParams();
                // HostingApp is the app of the call that sends, even though the counts may include
                // clicks made earlier in other apps.
                params.put("HostingApp", hostingApp);

                // Counts are serialized as a JSON array of objects with tabName and
                // numOfEmojisClicked keys, for example
                // [{"tabName":"Smileys","numOfEmojisClicked":3}], and sent as a single string
                // parameter.
                JSONArray emojiPerTabJson = new JSONArray();

                Set<Map.Entry<String,Integer>> emojiSet = emojiPerTab.entrySet();
                for( Map.Entry<String,Integer> entry: emojiSet){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tabName", entry.getKey());
                    jsonObject.put("numOfEmojisClicked", entry.getValue());
                    emojiPerTabJson.put(jsonObject);
                }
                params.put("EmojiPerTab", emojiPerTabJson.toString());

                BI.getInstance().sendEvent("EmojiSelected", "1.0", params);

                // The second tracker is notified only on sampled sends, not on every click.
                AppsFlyerEvents.sendEmojiSelected();
                // The countdown is reset and the map cleared only after the send succeeds. On
                // failure the counts are kept and the next call, with the countdown still at 1,
                // tries again.
                counterEmojiSelected = DROP_RATIO_5;
                emojiPerTab.clear();
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for GiphySelected", ex);
            }
        } else {
            counterEmojiSelected--;
        }
    }

    /**
     * Sent for specific word typed in ULM that an emoji was selected or for LWS searches
     * @param hostingApp
     * @param searchQuery
     * @param emojiPosition index of the selected emoji for LWS only
     * @param emoji for ULM
     * @param sessionId sessionId generated per EmojiContainer showup or for LWS when search results were cleared
     * @param keyboardLanguage which language is selected in the Keyboard
     */
    public static void sendEmojiSearchSelected(String hostingApp, String searchQuery, int emojiPosition, String emoji, String sessionId, String keyboardLanguage) {
        try {
            Map<String, String> params = createParams();
            params.put("HostingApp", hostingApp);
            params.put("SearchQuery", searchQuery);
            // The position is sent as a decimal string.
            params.put("EmojiPosition", String.valueOf(emojiPosition));
            params.put("Emoji", emoji);
            // The session id links these per-selection events to the session summary that carries
            // the same id.
            params.put("SessionId", sessionId);
            params.put("KeyboardLanguage", keyboardLanguage);

            BI.getInstance().sendEvent("EmojiSearchSelected", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for EmojiSearchSelected", ex);
        }
    }

    /**
     * A complete summary of emo-related actions for a sessionId
     * @param hostingApp
     * @param lastActionWasEmoji indicates if the user didn't return to the keyboard
     * @param sessionId
     * @param didStartWriting has the session started with the user writing or only selecting emoji
     * @param numOfEmojiSelected number of all emoji selections made
     * @param keyboardLanguage last selected in the EmojiPad for ULM or default in LWS
     * @param fullQueryKey current query when session ended
     */
    public static void sendEmojiSessionComplete(String hostingApp, boolean lastActionWasEmoji, String sessionId, boolean didStartWriting, int numOfEmojiSelected, String keyboardLanguage, String fullQueryKey) {
        try {
            Map<String, String> params = createParams();
            // The booleans and the selection count are sent as strings alongside the session id.
            params.put("HostingApp", hostingApp);
            params.put("LastActionWasEmoji", String.valueOf(lastActionWasEmoji));
            params.put("SessionId", sessionId);
            params.put("DidStartWriting", String.valueOf(didStartWriting));
            params.put("NumOfEmojiSelected", String.valueOf(numOfEmojiSelected));
            params.put("KeyboardLanguage", keyboardLanguage);
            // The query current at the end of the session is sent as given; null stays null in the
            // map.
            params.put("FullQueryKey", fullQueryKey);

            BI.getInstance().sendEvent("EmojiSessionComplete", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for EmojiSessionComplete", ex);
        }
    }

    /**
     * Sent when an emoji art search select
     * @param name The selected emoji art name
     * @param hostingApp
     */
    public static void sendEmojiArtSelected(String name, String hostingApp) {
        try {
            Map<String, String> params = createParams();
            params.put("Name", name);
            // The emoji art name and hosting app are the only event-specific keys.
            params.put("HostingApp", hostingApp);

            BI.getInstance().sendEvent("EmojiArtSelected", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for EmojiArtSelected", ex);
        }
    }

    /**
     * Sent when an sticker is selected in StickerKeyboard
     */
    public static void sendStickerSelected(String aName) {
        try {
            Map<String, String> params = createParams();
            // The sticker name is reported under the Category key.
            params.put("Category", aName);
            BI.getInstance().sendEvent("StickerSelected", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for StickerSelected", ex);
        }
    }

    /**
     * Sent when opening the feed for the first time and each time user changes a
     * category
     *
     * @param aName
     */
    public static void sendFeedContentCategorySelection(String aName) {
        try {
            Map<String, String> params = createParams();
            // Sent as given each time the category changes.
            params.put("Category", aName);
            BI.getInstance().sendEvent("FeedContentCategorySelection", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for FeedContentCategorySelection", ex);
        }
    }

    /**
     * Sent when opening a link in the Feed Container
     *
     * @param hostingApp
     */

    public static void sendSelectArticleFromFeed(String hostingApp) {
        try {
            Map<String, String> params = createParams();
            // Only the hosting app is recorded for an article opened from the feed.
            params.put("HostingApp", hostingApp);
            BI.getInstance().sendEvent("SelectArticleFromFeed", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SelectArticleFromFeed", ex);
        }
    }

    /**
     * Sent on Share click in ql
     */
    public static void sendFeedContentShare(String hostingApp) {
        try {
            Map<String, String> params = createParams();
            // Same single-key payload as the article event, under a different event name.
            params.put("HostingApp", hostingApp);
            BI.getInstance().sendEvent("FeedContentShare", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for FeedContentShare", ex);
        }
    }

    /**
     * Sent when selecting the promoted pack inside the promoted theme
     *
     * @param themeId
     * @param packId
     */
    public static void sendOpenPackPreviewFromTheme(String themeId, String packId) {
        try {
            Map<String, String> params = createParams();
            // The theme and pack ids identify which promoted pack was opened from which theme.
            params.put("ThemeId", themeId);
            params.put("PackId", packId);
            BI.getInstance().sendEvent("OpenPackPreviewFromTheme", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenPackPreviewFromTheme", ex);
        }
    }

//    Open Speed Dial

    /**
     * Sent when selecting the speed dial panel
     *
     * @param hostingApp
     */
    public static void sendOpenSpeedDial(String hostingApp) {
        try {
            Map<String, String> params = createParams();
            // Only the hosting app is recorded.
            params.put("HostingApp", hostingApp);
            BI.getInstance().sendEvent("OpenSpeedDial", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenSpeedDial", ex);
        }
    }

    /**
     * Sent when selecting a Button from the Welcome Screen
     */
    public static void sendWelcomeScreenSelection(String button) {
        try {
            Map<String, String> params = createParams();
            // The caller's label is reported under Button.
            params.put("Button", button);
            BI.getInstance().sendEvent("WelcomeScreenSelection", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for WelcomeScreenSelection", ex);
        }
    }

    /**
     * A user has toggled the smartbar visibility through the settings screen
     * @param aShowSmartBar the current state
     */
    public static void sendSmartBarSettings(boolean aShowSmartBar) {
        try {
            Map<String, String> params = createParams();
            // The state is sent as "On" or "Off".
            params.put("State", aShowSmartBar ? "On" : "Off");
            // The button is fixed, because this toggle is the only setting reported by this event.
            params.put("Button", "ShowSmartBar");
            BI.getInstance().sendEvent("SmartBarSettings", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SmartBarSettings", ex);
        }
    }

// -------------------------- in App Messsaging ------------


    /**
     * A push or in-app message were received in the keyboard and opened.
     * Can't be closed via back button
     */
    public static void sendOpenCampaign(String campaignId, String campaignSource) {
        try {
            Map<String, String> params = createParams();
            // The campaign id and source are the only event-specific keys.
            params.put("CampaignId", campaignId);
            params.put("CampaignSource", campaignSource);
            BI.getInstance().sendEvent("OpenCampaign", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenCampaign", ex);
        }
    }


//---------------------------------- feed content --------------------

    /**
     * Sent when closing the feed container
     *
     * @param didOpen    if the user opened a link
     * @param didShare   if the user shared a link inside the container
     * @param sessionTime
     */
    public static void sendFeedContentSummary(long sessionTime, boolean changedCat, boolean scrolled,
                                              boolean didOpen, boolean didShare) {
        try {
            Map<String, String> params = createParams();
            // The flags are sent as "true" or "false".
            params.put("Scroll", String.valueOf(scrolled));
            params.put("CategoryChange", String.valueOf(changedCat));
            params.put("Share", String.valueOf(didShare));
            params.put("OpenArticle", String.valueOf(didOpen));
            // Duration is sessionTime as decimal text, in whatever unit the caller measured.
            params.put("Duration", String.valueOf(sessionTime));
            BI.getInstance().sendEvent("FeedContentSummary", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for FeedContentSummary", ex);
        }
    }
// -------------------------- resize keyboard---------------------

    public static void sendResizeKeyboard(String deviceSize, int resizeVal) {
        try {
            Map<String, String> params = createParams();
            // String.valueOf on a String leaves it unchanged, except that null becomes "null".
            params.put("DeviceSize", String.valueOf(deviceSize));
            // The resize height is sent as an integer string.
            params.put("Height", String.valueOf(resizeVal));

            BI.getInstance().sendEvent("ResizeKeyboard", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ResizeKeyboard", ex);
        }
    }

    /**
     * Send information after app upgrade
     *
     * @param lastCode
     * @param currCode
     * @param aIsFirstAppActivation
     * @param aInstallInfo
     */
    public static void sendUpgradeEvent(Context aContext, String lastCode, String currCode, boolean aIsFirstAppActivation, PackageInstallInfo aInstallInfo) {
        try {
            Map<String, String> params = createParams();
            params.put("FromVersion", lastCode);
            params.put("ToVersion", currCode);
            params.put("IsFirstAppActivation", String.valueOf(aIsFirstAppActivation));
            // Install and update times from aInstallInfo are formatted by
            // Utils.getTimeAsClientTime. A null aInstallInfo throws and the event is only logged.
            params.put("GoogleInstallDateEstimation",
                    Utils.getTimeAsClientTime(aInstallInfo.getFirstInstallTime()));
            params.put("GoogleLastUpdateTime",
                    Utils.getTimeAsClientTime(aInstallInfo.getLastUpdateTime()));
            // Records the Facebook SDK version string reported by FacebookSdk.
            params.put("FacebookSdkVersion",FacebookSdk.getSdkVersion());
                // Adds the shared device fields to the same map.
                setDeviceProps(aContext, params);
            // The event version is the current version code here, not the fixed "1.0" used
            // elsewhere.
            BI.getInstance().sendEventImmediately("UpgradeEvent", currCode, params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for UpgradeEvent", ex);
        }
    }

    /**
     * Send information about installation to app
     *
     * @param currCode
     * @param aIsFirstAppActivation
     * @param aInstallInfo
     */
    public static void sendInstallationEvent(Context aContext, String currCode, boolean aIsFirstAppActivation, PackageInstallInfo aInstallInfo) {
        try {
            Map<String, String> params = createParams();
            // The current version code travels as a parameter, and the event version stays "1.0".
            params.put("CurrentVersionCode", currCode);
            params.put("IsFirstAppActivation", String.valueOf(aIsFirstAppActivation));
            params.put("GoogleInstallDateEstimation",
                    Utils.getTimeAsClientTime(aInstallInfo.getFirstInstallTime()));
            params.put("GoogleLastUpdateTime",
                    Utils.getTimeAsClientTime(aInstallInfo.getLastUpdateTime()));
            params.put("FacebookSdkVersion",FacebookSdk.getSdkVersion());
            // Adds the same device fields as the upgrade event.
            setDeviceProps(aContext, params);
            BI.getInstance().sendEventImmediately("InstallEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for InstallationEvent", ex);
        }
    }

    /**
     * Fills the device descriptors shared by the install and upgrade events: model, brand,
     * operator, form factor, screen inches, locale, pixel resolution, CPU architecture and storage
     * location.
     */
    private static void setDeviceProps(Context aContext, Map<String, String> params) {
        params.put("DeviceModel", Build.MODEL);
        params.put("DeviceBrand", Build.BRAND);
        params.put("ServiceProvider", NetworkUtils.getNetworkOperatorName(aContext));
        // Form factor is checked from largest down. A device that counts as a large tablet is
        // reported as "Tablet" even if it would also count as a phablet; anything else is "Phone".
        params.put("TabletOrPhone", Utils.isTabletLarge(aContext) ? "Tablet" : (Utils.isPhablet(aContext) ? "Phablet" : "Phone"));
        params.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(aContext)));
        // The default JVM locale string, for example "en_US".
        String locale = Locale.getDefault().toString();
        params.put("DeviceLocale", locale);
        // Width and height in pixels from ViewUtils, for example "1080x1920".
        params.put("ScreenResolution", String.format("%dx%d", ViewUtils.getScreenWidth(aContext), ViewUtils.getScreenHeight(aContext)));
        // os.arch is a standard JVM system property naming the CPU architecture.
        params.put("ProcessorArchitecture", System.getProperty("os.arch"));
        // Stays the literal string "null" if the package lookup throws NameNotFoundException, so
        // the key is always present.
        String storageType = "null";
        try {
            if (Utils.isAppInstalledOnExternalStorage(aContext)) {
                storageType = "external";
            } else {
                storageType = "internal";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        params.put("StorageType", storageType);
    }

//---------------------------------- Local push notification events---------------------

    /**
     * Sent when a push notification is displayed
     * @param notificationType the type, i.e dailyQuote, riddles etc.
     * @param trigger what triggered the notification i.e "1Actions", "animatedBirthdayWished" ..
     */
    public static void sendLocalPushNotificationReceived(String notificationType, String trigger) {
        try {
            Map<String, String> params = createParams();
            // The notification type and trigger are sent as given.
            params.put("NotificationType", notificationType);
            params.put("Trigger", trigger);
            BI.getInstance().sendEvent("LocalPushNotificationReceived", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for LocalPushNotificationReceived", ex);
        }
    }

    /**
     * Sent when a we receive the Advertiser Id
     * @param AdID the advertiser id
     * @param aFirstCreation send the event right away if true
     */
    public static void sendAdvertiserIdReceived(String AdID, Context context, boolean aFirstCreation) {
        try {
            Map<String, String> params = createParams();
            params.put("AdvertiserId", AdID);
            // On first creation the event goes through sendEventImmediately; later receipts go
            // through sendEvent.
            if (aFirstCreation) {
                BI.getInstance(context).sendEventImmediately("AdvertiserIdReceived", "1.0", params);
            } else {
                BI.getInstance(context).sendEvent("AdvertiserIdReceived", "1.0", params);
            }

        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AdvertiserIdReceived ", ex);
        }
    }

    /**
     * Sent when a Campaign hast been received and registered. Can be received from
     *  a GCM or Facebook source
     * @param campaignSrc GCM, Facebook ..
     * @param campaignId Id
     */
    public static void sendCampaignReceived(String campaignSrc, String campaignId, String campaignName, Context context) {
        try {
            Map<String, String> params = createParams();
            params.put("CampaignId", campaignId);
            // The campaign source, id and name are sent as given.
            params.put("CampaignSource", campaignSrc);
            params.put("CampaignName", campaignName);

            BI.getInstance(context).sendEvent("CampaignReceived", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for CampaignReceived ", ex);
        }
    }

    /**
     * Sent after a long tap on a predicted word
     * @param aPredictionLongTapped - sg
     * @param aAdditionalPredictionChosen - other letters were pressed sg!
     * @param aChoseFromAdditional - other prediction was chosen
     */
    public static void sendLongTapOnPredictedWord(Context context, String aPredictionLongTapped, String aAdditionalPredictionChosen, boolean aChoseFromAdditional){
        try {
            Map<String, String> params = createParams();
            params.put("PredictionLongTapped", aPredictionLongTapped);
            params.put("AdditionalPredictionChosen", aAdditionalPredictionChosen);
            // Sent as "true" or "false".
            params.put("ChoseFromAdditional", String.valueOf(aChoseFromAdditional));

            BI.getInstance(context).sendEvent("LongTapOnPredictedWord", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for LongTapOnPredictedWord ", ex);
        }
    }


    /**
     * Drives the time-based flushes from keyboard activity. The swipe summary goes out at most
     * once an hour, and the vocabulary and keep-alive reports at most once a day. The
     * writing-stats check and the first-open event run on every call.
     */
    public static void onKeyboardUsage(long aCurrTime, Context context) {
        // The window is measured from aCurrTime, but the mark stored below comes from
        // System.currentTimeMillis(). For example, with a mark at T the next swipe flush needs
        // aCurrTime later than T plus one hour.
        if (aCurrTime > iLastTimelaunchedHourly + INVERVAL_1_HOUR) {
            launchSwipeUsage();
            iLastTimelaunchedHourly = System.currentTimeMillis();
        }

        if (aCurrTime > iLastTimelaunchedDaily + INVERVAL_24_HOURS) {
            // Requests vocabulary data through a callback; the vocabulary events are sent from
            // that callback, not from here.
            setPersonalVocabularyInfoToBi();
            // Keep-alive is sent first to BI and then to the second tracker.
            sendKBKeepAlive(context);
            AppsFlyerEvents.sendKeyboardKeepAlive();
            iLastTimelaunchedDaily = System.currentTimeMillis();
        }
        // Runs on every keyboard usage, so the four-hour writing-stats window is checked even when
        // no new counter was added.
        checkToSendUserWritingStats();
        // Runs last, and its exceptions are not caught here.
        launchFirstKeyboardOpenEvent(context);
    }

    public static void setPersonalVocabularyInfoToBi() {
        // The callback stores the data in entriesHash before sending, so the latest snapshot stays
        // available. A null result leaves the previous snapshot untouched and sends nothing.
        GingerWPCandidateLogic.getPersonalVocabularyInfoToBi(new WPConnector.OnGetBIData() {
            @Override
            public void onGetBIData(Map<String, String> aData) {
                if (aData != null) {
                    entriesHash = aData;
                    launchPersonalVocabularyInfoToBi();
                }
            }
        });
    }

    /**
     * Sends one vocabulary event per language key in entriesHash.
     */
    private static void launchPersonalVocabularyInfoToBi() {
        if (entriesHash != null) {
            try {
                Set<String> hashKeys = entriesHash.keySet();
                for (String langKey : hashKeys) {

                    // Each value must split into at least four comma-separated counts. For
                    // example, "120,95,20,5" gives EntriesNum 120, EffectiveEntriesNum 95,
                    // ExpiredEntriesNum 20 and FrequencyUnderThresholdEntriesNum 5. A shorter or
                    // null value throws, and because the try wraps the whole loop, the remaining
                    // languages are skipped this round.
                    String[] strArr = entriesHash.get(langKey).split(",");
                    String entries = strArr[0];
                    String effEntries = strArr[1];
                    String expiredEntries = strArr[2];
                    String underThreshEntries = strArr[3];

                    Map<String, String> params = createParams();
                    params.put("Language", langKey);
                    params.put("EntriesNum", entries);
                    params.put("EffectiveEntriesNum", effEntries);
                    params.put("ExpiredEntriesNum", expiredEntries);
                    params.put("FrequencyUnderThresholdEntriesNum",underThreshEntries);
                    BI.getInstance().sendEvent("PersonalVocabularyInfo", "1.0", params);
                }
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for predictedWordChoice", ex);
            }
        }
    }

    /**
     * Emits one summary per keyboard type that has at least one swipe, then empties the map.
     */
    private static void launchSwipeUsage() {
        if (swipeDetails != null) {
            Set<String> hashKeys = swipeDetails.keySet();
            for (String langKey : hashKeys){

                if(swipeDetails.get(langKey).swipeCount > 0) {
                    // Each language has its own try, so a failure for one does not stop the
                    // others.
                    try {
                        Map<String, String> params = createParams();
                        params.put("SwipeNum", String.valueOf(swipeDetails.get(langKey).swipeCount));
                        params.put("CharsNum", String.valueOf(swipeDetails.get(langKey).charCount));
                        // Unidentified swipes and cancellations are the counts added by
                        // addSwipeUnidentified and addSwipeCancellation since the last flush.
                        params.put("NoSuggestionSwipes", String.valueOf(swipeDetails.get(langKey).numOfUnidentified));
                        params.put("SwipeCancellationNum", String.valueOf(swipeDetails.get(langKey).numOfCancellations));
                        params.put("KeyboardType", langKey);
                        BI.getInstance().sendEvent("SwipeUsage", "1.0", params);
                    } catch (Throwable ex) {
                        Log.e(TAG, "Unable to generate BI event for SwipeUsage", ex);
                    }
                }
            }
            // Cleared after the loop whatever the outcome, so failed summaries are not retried and
            // counting restarts from zero.
            swipeDetails.clear();
        }
    }

    /**
     * Records one swipe of CharsNum characters for the given keyboard type, creating the map on
     * first use.
     */
    public static void addSwipeUsageData(int CharsNum, String lang){
        if(swipeDetails == null){
            swipeDetails = new ArrayMap<>();
        }

        SwipeDetails s = swipeDetails.get(lang);
        if(s != null) {
            // For an existing entry, the swipe count goes up by one and the characters are added.
            // For example, swipes of 5 and 7 characters give count 2 and 12 characters.
            swipeDetails.get(lang).swipeCount++;
            swipeDetails.get(lang).charCount += CharsNum;
        } else {
            // First swipe for this type since the last flush: a new SwipeDetails is built from 1,
            // CharsNum and two zeros.
            SwipeDetails s1 = new SwipeDetails(1, CharsNum,0,0);
            swipeDetails.put(lang, s1);
        }
    }

    /**
     * Counts a swipe with no suggestion. It is ignored when the map is null or has no entry for
     * lang, that is, before any addSwipeUsageData call for that type since the last flush.
     */
    public static void addSwipeUnidentified(String lang){

        if(swipeDetails != null) {
            SwipeDetails s = swipeDetails.get(lang);
            if (s != null) {
                swipeDetails.get(lang).numOfUnidentified++;
            }
        }
    }

    /**
     * Same rule as addSwipeUnidentified: a cancellation for a type with no recorded swipe since
     * the last flush is dropped.
     */
    public static void addSwipeCancellation(String lang){
        if(swipeDetails != null) {
            SwipeDetails s = swipeDetails.get(lang);
            if (s != null) {
                swipeDetails.get(lang).numOfCancellations++;
            }
        }
    }

    public static void  sendClearPredictionPersonalDictionary(String aKeyboardLang, String aRemovalCandidates) {
        try {

            Map<String, String> params = createParams();
            // The removal candidates string is sent as given.
            params.put("RemovalCandidates", aRemovalCandidates);
            params.put("KeyboardType",aKeyboardLang);
            BI.getInstance().sendEvent("ClearPredictionPersonalDictionary", "1.0", params);

        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ClearPredictionPersonalDictionary", ex);
        }

    }

    public static void sendGamesSessionSummary(String aGameName, int aGameScore, boolean aHighScore, String aLevelName) {
        try {
            Map<String, String> params = createParams();
            params.put("Game", aGameName);
            params.put("GameScore", String.valueOf(aGameScore));
            params.put("HighScore", String.valueOf(aHighScore));
            // Level is added only when provided; the other keys are always present.
            if (aLevelName != null) {
                params.put("Level", aLevelName);
            }
            // This event is versioned "2.0".
            BI.getInstance().sendEvent("GamesSessionSummary", "2.0", params);

        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendGamesSessionSummary", ex);
        }
    }

    /**
     * Send BI event upon share request
     * @param fromTool the tool used for sharing
     * @param toApp the app the USer shared to
     * @param sharedProduct can be either a color, theme or pack
     */
    public static void sendShareRequest(String fromTool, String toApp, String sharedProduct){
        // Location and theme-or-pack default to empty strings, so the five-argument overload
        // always sends all keys.
        sendShareRequest(fromTool, toApp, sharedProduct, "", "");

    }

    public static void sendShareRequest(String fromTool, String toApp, String sharedProduct, String location, String ThemeOrPack){
        try{
            Map<String, String> params = createParams();
    
            params.put("tool", fromTool);
            params.put("DestinationApp", toApp);
            params.put("ProductId", sharedProduct);
            params.put("location", location);
            params.put("ThemeOrPack", ThemeOrPack);
    
            BI.getInstance().sendEvent("ShareRequest", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendShareRequest", ex);
        }
    }

    /**
     * Send BI event upon share request
     * @param fromTool the tool used for sharing
     * @param toApp the app the USer shared to
     * @param sharedProduct can be either a color, theme or pack
     */
    public static void sendInstantShare(String fromTool, String toApp, String sharedProduct){

            try {
                Map<String, String> params = createParams();

                // Same keys as the share request, without location and theme-or-pack.
                params.put("tool", fromTool);
                params.put("DestinationApp", toApp);
                params.put("ProductId", sharedProduct);


                BI.getInstance().sendEvent("InstantShare", "1.0", params);
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for sendInstantShare", ex);
            }
    }

    public static void  sendBannerView(String aLocation, String aBannerType){
        try {
            Map<String, String> params = createParams();
            // Banner view and click send the same two keys under different event names.
            params.put("location", aLocation);
            params.put("BannerType",aBannerType);
            BI.getInstance().sendEvent("BannerView", "1.0", params);
        }catch (Throwable e){
            Log.e(TAG, "Unable to generate BI event for BannerView", e);
        }
    }

    public static void  sendBannerClick(String aLocation, String aBannerType){
        try {
            Map<String, String> params = createParams();
            params.put("location", aLocation);
            params.put("BannerType",aBannerType);
            BI.getInstance().sendEvent("BannerClick", "1.0", params);
        }catch (Throwable e){
            Log.e(TAG, "Unable to generate BI event for BannerClick", e);
        }
    }


    /**
     * Device fields are built inline rather than through setDeviceProps, and their keys differ
     * slightly ("Serviceprovider", no ScreenResolution). Changing one method therefore does not
     * change the other.
     */
    public static void sendKBKeepAlive(Context aContext) {
        try {
            final Map<String, String> payload = createParams();
            payload.put("DeviceModel", Build.MODEL);
            payload.put("DeviceBrand", Build.BRAND);
            payload.put("Serviceprovider", NetworkUtils.getNetworkOperatorName(aContext));
            payload.put("TabletOrPhone", Utils.isTabletLarge(aContext) ? "Tablet" : (Utils.isPhablet(aContext) ? "Phablet" : "Phone"));
            payload.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(aContext)));
            String locale = Locale.getDefault().toString();
            payload.put("DeviceLocale", locale);
            payload.put("ProcessorArchitecture", System.getProperty("os.arch"));;
            // Stays the literal "null" if the package lookup throws, so StorageType is always
            // present.
            String storageType = "null";
            try {
                if (Utils.isAppInstalledOnExternalStorage(aContext)) {
                    storageType = "external";
                } else {
                    storageType = "internal";
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            payload.put("StorageType", storageType);

            // Sent through sendEventImmediately; onKeyboardUsage calls this at most once a day.
            BI.getInstance().sendEventImmediately("KBKeepAlive", "1.0", payload);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for KBKeepAlive !", ex);
        }
    }

    /**
     * App Launch event
     *
     * @param aContext
     * @param aLaunchPage Can be main/settings/
     */
    public static void appLaunchEvent(Context aContext, String aLaunchPage) {

        try {
            final Map<String, String> payload = createParams();
            // The first-run and after-upgrade flags are read from Pref at the time of the call.
            payload.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));
            payload.put("IsFirstLaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));
            payload.put("Serviceprovider", NetworkUtils.getNetworkOperatorName(aContext));
            payload.put("DeviceModel", Build.MODEL);
            payload.put("DeviceBrand", Build.BRAND);
            payload.put("LaunchPage", aLaunchPage);
            payload.put("TabletOrPhone", Utils.isTabletLarge(aContext) ? "Tablet" : (Utils.isPhablet(aContext) ? "Phablet" : "Phone"));
            payload.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(aContext)));
            String locale = Locale.getDefault().toString();
            payload.put("DeviceLocale", locale);
            // Resolution comes from the window's display metrics, so aContext must be an Activity.
            // Any other Context throws ClassCastException, and the whole event is only logged.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) aContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            payload.put("ScreenResolution", String.format("%dx%d", dm.widthPixels, dm.heightPixels));
            // Includes the advertising id as AdvertisingID holds it when the app launches.
            String adId = AdvertisingID.getInstance().getAdId();
            payload.put("AdvertiserId", adId);
            payload.put("ProcessorArchitecture", System.getProperty("os.arch"));
            String storageType = "null";
            try {
                if (Utils.isAppInstalledOnExternalStorage(aContext)) {
                    storageType = "external";
                } else {
                    storageType = "internal";
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            payload.put("StorageType", storageType);
            BI.getInstance().sendEventImmediately("AppLaunchEvent", "1.0", payload);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for Applaunchevent !", ex);
        }
    }


    /**
     * Sent when opening a deep link
     *
     * @param aUrl
     * @param aTerm Couldn't get it from mHyperLink, if not null and originally sent by google call
     */

    public static void sendDeepLinkLaunch(String aUrl, String aTerm) {
            try {
                Map<String, String> params = createParams();
                // The URL and term are put as given; a null term stays null in the map.
                params.put("Url", aUrl);
                params.put("Term", aTerm);
                BI.getInstance().sendEvent("DeepLinkLaunch", "1.0", params);
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for DeepLinkLaunch", ex);
            }
    }

    /**
     *
     * @param location - location of click. (URLBar, OverlayTileUrlBar)
     */
    public static void sendLaunchDiscover(String location) {
        try {
            Map<String, String> params = createParams();
            // Per the javadoc, the click location is a URL bar variant.
            params.put("location", location);
            BI.getInstance().sendEvent("DiscoverAppLaunch", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", ex);
        }
    }

    /**
     * When the app get permission (Storage, Location ..) from user  - send BI on answer the user select (granted or cancel)
     * @param permissionType storage or location
     */
    public static void sendPermissionPreference(String permissionType, String location, String application, boolean isGranted) {
        try {
            Map<String, String> params = createParams();
            params.put("PermissionType",permissionType);
            params.put("location",location);
            params.put("application", application);
            // The grant decision is sent as "granted" or "denied".
            params.put("preference",  isGranted ? "granted" : "denied");
            BI.getInstance().sendEvent("PermissionPreference", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", ex);
        }
    }

    /**
     *
     * @param searchEngine
     * @param linkType
     */
    public static void sendShareSearchResult(String searchEngine, String linkType) {
        try {
            Map<String, String> params = createParams();
            // The search engine and link type are sent as given.
            params.put("SearchEngine", searchEngine);
            params.put("LinkType",linkType);
            BI.getInstance().sendEvent("ShareSearchResult", "1.0", params);

        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", ex);
        }
    }

    /**
     * Sent when opening the ad panel for the first time
     * @param provider the Ads provider. i.e: Ginger, Mobavenue.
     * @param adType the Ad type. i.e: News
     * @param intrestDomain the interest domain, i.e: Technology
     * @param adLocation the ad Location, i.e: TopRight
     * @param aPosition the Ad position index from top of list i.e: 1-5
     */
    public static void sendAdImpression(String provider, String adType, String intrestDomain, String adLocation,
                                        int aPosition){
        // Passes a null failure reason, which the six-argument overload reports as no failure.
        sendAdImpression(provider,adType,intrestDomain,adLocation,aPosition,null);
    }

    public static void sendAdImpression(String provider, String aAdType, String intrestDomain, String aAdLocation,
                                        int aPosition, String aFailureReason) {
        try {
            Map<String, String> params = createParams();
            params.put("Provider", provider);
            params.put("AdType", aAdType);
            params.put("InterestDomain", intrestDomain);
            params.put("AdLocation", aAdLocation);
            params.put("Position", String.valueOf(aPosition));
            // Failure is "true" when the reason has content. The reason itself, or an empty
            // string, is always sent, so both keys are always present.
            params.put("Failure",String.valueOf(Utils.hasContent(aFailureReason)));
            params.put("FailureReason",  Utils.hasContent(aFailureReason)?aFailureReason:"");
            BI.getInstance().sendEvent("AdImpression", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AdImpression", ex);
        }
    }

    /**
     * Sent when clicking on an ad.
     * @param provider the Ads provider. i.e: Ginger, Mobavenue.
     * @param adType the Ad type. i.e: News
     * @param intrestDomain the interest domain, i.e: Technology
     * @param adLocation the ad Location, i.e: TopRight
     * @param aPosition the Ad position index from top of list i.e: 1-5
     */
    public static void sendClickOnAd(String provider, String adType, String intrestDomain, String adLocation,
                                     int aPosition){
        try {
            Map<String, String> params = BIEvents.createParams();
            // Same keys as the impression event, without the failure fields.
            params.put("Provider", provider);
            params.put("AdType", adType);
            params.put("InterestDomain", intrestDomain);
            params.put("AdLocation", adLocation);
            params.put("Position", String.valueOf(aPosition));
            BI.getInstance().sendEvent("ClickOnAd", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ClickOnAd", ex);
        }
    }

    /**
     * Send Number of Keyboard open starting from 1
     */
    public static void sendKeyboardOpenEvent() {
        // Counts every open and sends once the count reaches ten, then resets it to 0. Opens 1 to
        // 9 send nothing, and open 10 sends NumOfKeyboardOpen=10. If the send throws, the count is
        // kept, so open 11 retries with 11.
        sNumOfKeyboardOpen++;
        if (sNumOfKeyboardOpen >= DROP_RATIO_10) {
            try {
                Map<String, String> params = createParams();
                params.put("NumOfKeyboardOpen", String.valueOf(sNumOfKeyboardOpen));
                BI.getInstance().sendEvent("Keyboardopen", "1.0", params);
                sNumOfKeyboardOpen = 0;
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for Keyboardopen", ex);
            }
        }
    }


    /**
     * @param aPackageName    The name of the package currently open
     * @param aKeyboardType   The type of keyboard opened
     * @param aSendImmediately send the event right away if true. Use with caution !
     */
    public static void sendStartWriting(String aPackageName, String aKeyboardType, boolean aSendImmediately) {
        try {
            Map<String, String> params = createParams();
            params.put("Application", aPackageName);
            params.put("KeyboardType", aKeyboardType);

            // The caller chooses between sendEventImmediately and sendEvent.
            if (aSendImmediately) {
                BI.getInstance().sendEventImmediately("startWriting", "1.0", params);
            } else {
                BI.getInstance().sendEvent("startWriting", "1.0", params);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for startWriting", ex);
        }
    }


    /**
     * Send user creating theme
     * @param location
     */
    public static void sendAccessCreateThemePage(String location) {
        try {
            Map<String, String> params = createParams();
            // The location is the only event-specific key.
            params.put("location", location);
            BI.getInstance().sendEvent("AccessCreateThemePage", "1.0", params);

        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AccessCreateThemePage", ex);
        }
    }

    /**
     * Sent when a user creates one theme
     * @param aBackgroundType
     * @param aThemeID
     */
    public static void sendCustomThemeCreated(String aBackgroundType, String aThemeID) {

        try {
            Map<String, String> params = createParams();
            // The background type and new theme id are sent as given.
            params.put("BackgroundType", aBackgroundType);
            params.put("ThemeID", aThemeID);

            BI.getInstance().sendEvent("CustomThemeCreated", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for CustomThemeCreated", ex);
        }
    }

    public static void sendSwitchLanguageEvent(String aMethod, String aFromLanguage, String aToLanguage){
        try {
            Map<String, String> params = createParams();
            // The switch method and both languages are sent as given.
            params.put("Method", aMethod);
            params.put("FromLanguage", aFromLanguage);
            params.put("ToLanguage", aToLanguage);
            BI.getInstance().sendEvent("SwitchLanguageEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SwitchLanguageEvent", ex);
        }
    }

    public static void sendDictionaryModification(String aAction, String aWord, String aLanguage, String aDictionaryType) {

        try {
            Map<String, String> params = createParams();
            // The action, word, language and dictionary type are sent as given.
            params.put("Action", aAction);
            params.put("Word", aWord);
            params.put("Language", aLanguage);
            params.put("DictionaryType", aDictionaryType);
            BI.getInstance().sendEvent("DictionaryModification", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for DictionaryModification", ex);
        }
    }

    /**
     * Send oneBI event with users settings snapshot values
     * @param settingType the event ta,
     * @param aParams the settings param pairs
     */
    public static void sendSettingsSnapshot(String settingType ,Map<String,String> aParams) {
        try {
            // The caller's map is passed as is, without createParams, and settingType becomes the
            // event name.
            BI.getInstance().sendEvent(settingType, "1.0", aParams);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for DictionaryModification", ex);
        }
    }


    /**
     * Each writing-stats hook does nothing unless Definitions.HAS_KEYBOARD is set. Otherwise it
     * bumps one counter for the current input language and then checks whether the four-hour flush
     * is due, so the new count is included if a flush follows.
     */
    public static void userWritingStatsAddAutoCorrect(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfAutoCorrect++;
            checkToSendUserWritingStats();
        }
    }

    public static void userWritingStatsAddAutoCorrectCancellation(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfAutoCorrectCancellation++;
            checkToSendUserWritingStats();
        }
    }

    public static void userWritingStatsAddSwipe(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfSwipe++;
            checkToSendUserWritingStats();
        }
    }

    public static void userWritingStatsAddSwipeCancellation(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfSwipeCancellation++;
            checkToSendUserWritingStats();
        }
    }
    public static void userWritingStatsAddSwipePrediction(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfSwipePredictionBarChoices++;
            checkToSendUserWritingStats();
        }
    }
    public static void userWritingStatsAddNormalPrediction(){
        if(Definitions.HAS_KEYBOARD) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfRegularPredictionBarChoices++;
            checkToSendUserWritingStats();
        }
    }
    public static void userWritingStatsAddCorrectionApproved(int num){
        // These three hooks also require KeyboardController.isCreated() before the language
        // lookup, which goes through KeyboardController.getInstance().
        if(Definitions.HAS_KEYBOARD && KeyboardController.isCreated()) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            // Adds a batch count rather than one; for example, approving 3 corrections adds 3.
            currentWritingStat.numOfCorrectionApproved = currentWritingStat.numOfCorrectionApproved + num;
            checkToSendUserWritingStats();
        }
    }
    public static void userWritingStatsAddClicksOnApprove(){
        if(Definitions.HAS_KEYBOARD && KeyboardController.isCreated()) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            currentWritingStat.numOfClicksOnApprove++;
            checkToSendUserWritingStats();
        }
    }
    public static void userWritingStatsAddNumOfCorrections(int aCorrections){
        if(Definitions.HAS_KEYBOARD && KeyboardController.isCreated()) {
            UserWritingStats currentWritingStat = getOrCreateWritingStatsPerCurrentLang();
            // Adds the caller's correction count, so one call can raise the total by several.
            currentWritingStat.numOfCorrections = currentWritingStat.numOfCorrections + aCorrections;
            checkToSendUserWritingStats();
        }
    }

    /**
     * Looks up the counters for the keyboard's current input language, creating and storing an
     * empty set the first time that language appears since the last flush.
     */
    private static UserWritingStats getOrCreateWritingStatsPerCurrentLang(){
        String language = KeyboardController.getInstance().getInputLanguageParams().getInputLanguage();
        UserWritingStats currentWritingStat = userWritingStats.get(language);
        if(currentWritingStat == null){
            currentWritingStat = new UserWritingStats();
            userWritingStats.put(language,currentWritingStat);
        }
        return currentWritingStat;
    }

    /**
     * Decides whether to flush writing stats. It returns at once when the map is empty, and
     * otherwise stops at the first language with any non-zero counter. On the very first such
     * check it only starts the window by recording the time. Later, once more than four hours have
     * passed since the mark, all languages are sent and the map is replaced. Languages whose
     * counters are all zero trigger nothing.
     */
    private static void checkToSendUserWritingStats() {
        if (userWritingStats == null || userWritingStats.size() == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();

        Set<Map.Entry<String,UserWritingStats>> userWritingStatsSet = userWritingStats.entrySet();
        for (Map.Entry<String,UserWritingStats> entry : userWritingStatsSet) {
            UserWritingStats writingStatsPerlanguage = entry.getValue();
            if (writingStatsPerlanguage.numOfAutoCorrect != 0 || writingStatsPerlanguage.numOfAutoCorrectCancellation != 0 || writingStatsPerlanguage.numOfSwipe != 0 ||
                    writingStatsPerlanguage.numOfSwipeCancellation != 0 || writingStatsPerlanguage.numOfSwipePredictionBarChoices != 0
                    || writingStatsPerlanguage.numOfRegularPredictionBarChoices != 0 || writingStatsPerlanguage.numOfCorrectionApproved != 0 ||
                    writingStatsPerlanguage.numOfClicksOnApprove != 0 || writingStatsPerlanguage.numOfCorrections != 0) {
                if (iLastSendWritingStats == 0) { // if we did not set last time yet, abort
                    iLastSendWritingStats = currentTime;
                    return;
                }
                // send at most once every four hours
                if (currentTime > iLastSendWritingStats + 14400000L) {
                    // 14,400,000 ms is 4 × 60 × 60 × 1000. With a mark at T, a check at T plus
                    // three hours sends nothing, and the first check after T plus four hours
                    // flushes everything gathered so far.
                    sendUserWritingStats();
                    iLastSendWritingStats = System.currentTimeMillis();
                    // A new map is assigned after sendUserWritingStats has finished iterating the
                    // old one, so counts that arrive later start from zero.
                    userWritingStats = new ArrayMap<>();
                }
                // Returns after the first active language either way, because one decision covers
                // all languages.
                return;
            }
        }
    }

    /**
     * Sends one event per language, with each counter as a decimal string plus WritingLanguage. A
     * failure for one language does not stop the others.
     */
    private static void sendUserWritingStats(){

        Set<Map.Entry<String,UserWritingStats>> userWritingStatsSet = userWritingStats.entrySet();
        for (Map.Entry<String,UserWritingStats> entry : userWritingStatsSet) {
            UserWritingStats writingStatsPerlanguage = entry.getValue();
            try {
                Map<String, String> params = createParams();
                params.put("NumOfAutoCorrect",String.valueOf(writingStatsPerlanguage.numOfAutoCorrect));
                params.put("NumOfAutoCorrectCancellation",String.valueOf(writingStatsPerlanguage.numOfAutoCorrectCancellation));
                params.put("NumOfSwipe",String.valueOf(writingStatsPerlanguage.numOfSwipe));
                params.put("NumOfSwipeCancellation",String.valueOf(writingStatsPerlanguage.numOfSwipeCancellation));
                params.put("NumOfSwipePredictionBarChoice", String.valueOf(writingStatsPerlanguage.numOfSwipePredictionBarChoices));
                params.put("NumOfPredictionBarChoice", String.valueOf(writingStatsPerlanguage.numOfRegularPredictionBarChoices));
                params.put("NumOfCorrectionApproved",String.valueOf(writingStatsPerlanguage.numOfCorrectionApproved));
                params.put("NumOfClicksOnApprove",String.valueOf(writingStatsPerlanguage.numOfClicksOnApprove));
                params.put("NumOfCorrection",String.valueOf(writingStatsPerlanguage.numOfCorrections));
                params.put("WritingLanguage", entry.getKey());
                BI.getInstance().sendEvent("UserWritingStats", "1.0", params);
            } catch (Throwable ex) {
                Log.e(TAG, "Unable to generate BI event for UserWritingStats", ex);
            }
        }
    }

    public static void sendArrowKeysUsage() {
        try {
            Map<String, String> params = createParams();
            BI.getInstance().sendEvent("ArrowKeysUsage", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for sendArrowKeysUsage", ex);
        }
    }

    public static void sendBlockEvent(PurchasesManager.BIParams aParams) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // Copies fields of the billing helper's BIParams into the payload; aParams must be
            // non-null, or the event is only logged.
            params.put("productName", aParams.productName);
            params.put("failureReason",aParams.failureReason);
            params.put("numOfApprovals", String.valueOf(aParams.numOfApprovals));
            params.put("numOfCorrection",String.valueOf(aParams.numOfCorrection));
            params.put("hoursFromBeginCounting", String.valueOf(aParams.hoursFromBeginCounting));
            params.put("location", aParams.location);
            params.put("trigger", aParams.trigger);
            BI.getInstance().sendEvent("BlockEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for BlockEvent", ex);
        }
    }

    public static void sendPurchasePopup(PurchasesManager.BIParams aParams) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // Same BIParams source as the block event, adding action, product type and product id.
            params.put("action",aParams.action);
            params.put("productType", aParams.productType);
            params.put("productId",aParams.productId);
            params.put("productName",aParams.productName);
            params.put("failureReason", aParams.failureReason);
            params.put("numOfApprovals",String.valueOf(aParams.numOfApprovals));
            params.put("numOfCorrection",String.valueOf(aParams.numOfCorrection));
            params.put("hoursFromBeginCounting",String.valueOf(aParams.hoursFromBeginCounting));
            params.put("location", aParams.location);
            params.put("trigger", aParams.trigger);
            BI.getInstance().sendEvent("PurchasePopup", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for PurchasePopup", ex);
        }
    }

    public static void sendBillingPopup(PurchasesManager.BIParams aParams) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // A narrower field set than the purchase popup: no approval, correction or hour
            // counts.
            params.put("action",aParams.action);
            params.put("productType", aParams.productType);
            params.put("productId",aParams.productId);
            params.put("productName",aParams.productName);
            params.put("failureReason", aParams.failureReason);
            params.put("location", aParams.location);
            params.put("trigger", aParams.trigger);
            BI.getInstance().sendEvent("BillingPopup", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for BillingPopup", ex);
        }
    }

    /**
     * Will be sent also for free items
     * @param aTransactionType - purchase/restorePurchase/popupPurchase/appShareUnblock/restoreFromCloud
     * @param aParams - the params related to the purchase action
     */
    public static void sendInAppTransaction(String aTransactionType, PurchasesManager.BIParams aParams) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // The transaction type comes from the caller and the rest of the payload from
            // BIParams.
            params.put("TransactionType", aTransactionType);
            params.put("productType", aParams.productType);
            params.put("productId",aParams.productId);
            params.put("productName",aParams.productName);
            params.put("location", aParams.location);
            params.put("trigger", aParams.trigger);

            BI.getInstance().sendEvent("InAppTransaction", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for InAppTransaction", ex);
        }
    }

    /**
     * A sent when a popup (billing/purchase/inApp) is closed
     * @param aPopupType -above types
     * @param aContinue did the user click on continue or cancel
     * @param aFailureReason - should be set only for errors
     */
    public static void sendClosePopupEvent(String aPopupType, boolean aContinue, String aFailureReason) {
        try {
            Map<String, String> params = BIEvents.createParams();
            params.put("PopupType", aPopupType);
            // A non-empty failure reason gives "Error" regardless of aContinue; otherwise the
            // action is "Continue" or "Cancel". TextUtils.isEmpty treats both null and "" as
            // empty.
            params.put("Action", !TextUtils.isEmpty(aFailureReason) ? "Error" : aContinue ? "Continue" : "Cancel");
            params.put("FailureReason", aFailureReason);

            BI.getInstance().sendEvent("ClosePopupEvent", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for ClosePopupEvent", ex);
        }
    }

    /**
     * @param aTitle message title
     * @param aAction event type - show/click/error
     * @param aFailureReason - should be set only for errors
     * @param aCampaignName - can be null - used only for live fb app ads
     */
    public static void sendOpenInAppMessage(String aTitle, String aAction, String aFailureReason, String aCampaignName) {
        try {
            Map<String, String> params = BIEvents.createParams();
            params.put("Title", aTitle);
            params.put("Action", aAction);
            params.put("FailureReason", aFailureReason);
            // CampaignName may be null and is put into the map as given.
            params.put("CampaignName", aCampaignName);

            BI.getInstance().sendEvent("OpenInAppMessage", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenInAppMessage", ex);
        }
    }

    public static void sendSettingsSnapshotWindowAds(boolean aOn) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // The status is sent as "On" or "Off".
            params.put("Status", aOn ? "On" : "Off");

            BI.getInstance().sendEvent("SettingsSnapshotWindowAds", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for SettingsSnapshotWindowAds", ex);
        }
    }

    /**
     * Sent when selecting to overly
     * @param aDisplayDuration
     * @param aAction - Close/Select
     */
    public static void sendOpenAdsWindow(long aDisplayDuration, String aAction) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // The display duration is sent as a decimal string.
            params.put("DisplayDuration", String.valueOf(aDisplayDuration));
            params.put("Action", aAction);

            BI.getInstance().sendEvent("OpenAdsWindow", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenAdsWindow", ex);
        }
    }

    /**
     * Sent when pressing the website button in the themes store
     * @param aLocation - themeStore / SettingsThemePage
     */
    public static void sendAccessWebsiteStore(String aLocation) {
        try {
            Map<String, String> params = BIEvents.createParams();
            // The location is the only event-specific key.
            params.put("location", aLocation);

            BI.getInstance().sendEvent("AccessWebsiteStore", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AccessWebsiteStore", ex);
        }
    }

    /**
     * Sent after clicking on search button
     * @param aHostingApp
     * @param aSearchQuery - search query
     * @param aKeyboardLanguage
     * @param aLocation - text or voice contextual giphy search
     */
    public static void sendGiphySearch(String aHostingApp, String aSearchQuery, String aKeyboardLanguage, String aLocation) {
        try {
            Map<String, String> params = BIEvents.createParams();
            params.put("HostingApp", aHostingApp);
            params.put("SearchQuery", aSearchQuery);
            params.put("KeyboardLanguage", aKeyboardLanguage);
            // The search location key is capitalized here, unlike the lowercase location used by
            // most events.
            params.put("Location", aLocation);

            BI.getInstance().sendEvent("GiphySearch", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for GiphySearch", ex);
        }
    }

    /**
     * Every payload starts here as a new, empty ArrayMap. Returning the concrete type still lets
     * callers hold it as a Map.
     */
    public static ArrayMap<String, String> createParams() {
        return new ArrayMap<>();
    }

}
