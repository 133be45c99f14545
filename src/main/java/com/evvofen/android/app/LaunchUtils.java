package com.evvofen.android.app;

import android.content.Context;
import android.content.Intent;

import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.activities.TouchBeamIAMActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.utils.Utils;

/**
 * Utility method for launching different UI screens of the app
 */
public class LaunchUtils
{
    /**
     * Open the app
     */
    public static void openMain(Context aContext, String aText, boolean aLaunchedFromPush )
    {
        // When the main activity is already running nothing is started, so aText only reaches a
        // fresh launch through the "text" extra.
        if (MainActivity.getInstance() == null || !MainActivity.getInstance().isRunning())
        {
            // Build an intent and start the main activity.
            Intent launch = createLaunchIntent(aContext, 0, aLaunchedFromPush);
            launch.putExtra("text", aText);
            aContext.startActivity(launch);
        }
    }

    /**
     * Open the Ginger's store
     *
     * @param aContext
     * @param aStoreSection
     * @param aPreviewProductId
     * @param aLaunchedFromPush - whether we were launched from push or not
     */
    public static void openStore(final Context aContext, String aStoreSection, String aPreviewProductId, boolean aLaunchedFromPush, String aBIEnteredFrom)
    {
        // Defaults excludeFromRecents to true, the same default createLaunchIntent uses.
        openStore(aContext, aStoreSection, aPreviewProductId, aLaunchedFromPush, aBIEnteredFrom, true);
    }
    /**
     * Open the Ginger's store
     *
     * @param aContext
     * @param aStoreSection
     * @param aPreviewProductId
     * @param aLaunchedFromPush - whether we were launched from push or not
     */
    public static void openStore(final Context aContext, String aStoreSection, String aPreviewProductId, boolean aLaunchedFromPush, String aBIEnteredFrom, boolean excludeFromRecents)
    {
        // Store data is cleared on every call, before deciding whether to reuse the running
        // activity or start a new one.
        GingerStoreManager.getInstance(aContext).clearStoreData(false);

        BIEvents.setAccessStoreFrom(aBIEnteredFrom);

        // A running main activity switches to the store fragment in place, so the "storeSection"
        // and "previewProductId" extras are used only by a new launch.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning())
        {
            MainActivity.getInstance().getMainFragment().openGingerStoreFragment(aStoreSection, aPreviewProductId);
        }
        else {
            // Build an intent and start the main activity.
            Intent launch = createLaunchIntent(aContext, 5, aLaunchedFromPush, excludeFromRecents);

            // An instance that exists but isn't running is brought forward. setFlags replaces the
            // whole flag set from createLaunchIntent, keeping only NEW_TASK, so CLEAR_TOP and
            // EXCLUDE_FROM_RECENTS no longer apply on this path.
            if (MainActivity.getInstance() != null)
            {
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            launch.putExtra("storeSection", aStoreSection);
            launch.putExtra("previewProductId", aPreviewProductId);
            aContext.startActivity(launch);
        }
    }

    /**
     * Opens the in-app message screen in a task of its own. Store data is cleared first, as in
     * openStore.
     */
    public static void openTouchBeamIAMActivity(Context aContext, String aPayload, String aUri, String aCampaignName)
    {
        GingerStoreManager.getInstance(aContext).clearStoreData(false);

        Intent intent = new Intent(aContext, TouchBeamIAMActivity.class);
        // MULTIPLE_TASK together with NEW_TASK starts a new task on every call instead of reusing
        // an existing one, and the task stays out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("payload", aPayload);
        intent.putExtra("dataUri", aUri);
        intent.putExtra("campaign_name", aCampaignName);

        aContext.startActivity(intent);
    }

    /**
     * Open an internal display of a web page
     * @param aContext
     * @param aUrl - the URL to display
     * @param aLaunchedFromPush - whether we were launched from push or not
     */
    public static void openWebPage(Context aContext, String aUrl,  boolean aLaunchedFromPush)
    {
        //if missing http prefix, add it
        if (aUrl != null && !aUrl.startsWith("http://") && !aUrl.startsWith("https://"))
        {
            aUrl = "http://" + aUrl;
        }

        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning())
        {
            MainActivity.getInstance().getMainFragment().openWebPage(aUrl);
        }
        else {
            // Build an intent and start the main activity.
            Intent launch = createLaunchIntent(aContext, 12, aLaunchedFromPush);

            launch.putExtra("url", aUrl);
            aContext.startActivity(launch);
        }
    }

    /**
     * Open the phrase of the day screen
     * @param aContext
     * @param aUrl - the URL to display
     * @param aLaunchedFromPush - whether we were launched from push or not
     */
    public static void openPhraseOfTheDay(Context aContext, String aUrl,  boolean aLaunchedFromPush)
    {
        //if missing http prefix, add it
        if (Utils.hasContent(aUrl) && !aUrl.startsWith("http://") && !aUrl.startsWith("https://"))
        {
            // Same prefixing as openWebPage, but guarded by Utils.hasContent instead of a null
            // check.
            aUrl = "http://" + aUrl;
        }

        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning())
        {
            MainActivity.getInstance().getMainFragment().openPhraseOfTheDayFragment(aUrl);
        }
        else {
            // Build an intent and start the main activity.

            BIEvents.setAppToolUsageLocation("PushNotification");

            // The "PushNotification" usage location is set only on this new-launch path, whatever
            // aLaunchedFromPush is. The in-place path leaves it unchanged.
            Intent launch = createLaunchIntent(aContext, 7, aLaunchedFromPush);

            launch.putExtra("url", aUrl);
            aContext.startActivity(launch);
        }
    }

    /**
     * Open an internal display of the spelling book
     * @param aContext
     * @param aUrl - the URL to display
     * @param aLaunchedFromPush - whether we were launched from push or not
     */
    public static void openSpellingBook(Context aContext, String aUrl,  boolean aLaunchedFromPush, boolean aIgnoreOnboardingAndEnableKeyboard)
    {
        // aIgnoreOnboardingAndEnableKeyboard travels only with a new launch. The running-activity
        // path passes just the URL.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning())
        {
            MainActivity.getInstance().getMainFragment().openSpellingBookInActivity(aUrl);
        }
        else {
            // Build an intent and start the main activity.
            Intent launch = createLaunchIntent(aContext, 23, aLaunchedFromPush);

            launch.putExtra("url", aUrl);
            launch.putExtra("ignore-onboarding-and-enable-keyboard", aIgnoreOnboardingAndEnableKeyboard);
            aContext.startActivity(launch);
        }
    }

    /**
     * Create an intent to open the app
     * @param aContext
     * @param aAppCmd - the cmd to open the app
     * @param aLaunchedFromPush - whether we were launched from push or not
     * @return
     */
    private static Intent createLaunchIntent(Context aContext, int aAppCmd,  boolean aLaunchedFromPush)
    {
        // Defaults to keeping the launched task out of recents.
        return createLaunchIntent(aContext, aAppCmd,  aLaunchedFromPush, true);
    }
    /**
     * Create an intent to open the app
     * @param aContext
     * @param aAppCmd - the cmd to open the app
     * @param aLaunchedFromPush - whether we were launched from push or not
     * @return
     */
    private static Intent createLaunchIntent(Context aContext, int aAppCmd,  boolean aLaunchedFromPush, boolean excludeFromRecents)
    {
        // Every launch targets MainActivity. "cmd" tells it what to open, and each public method
        // passes its own code.
        Intent retVal = new Intent(aContext, MainActivity.class);
        // NEW_TASK is needed when aContext is not an activity, e.g. a service or receiver.
        // CLEAR_TOP finishes activities above an existing MainActivity so it receives the new
        // extras.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        if( excludeFromRecents )
            flags|= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        retVal.setFlags(flags);
        retVal.putExtra("cmd", aAppCmd);
        retVal.putExtra( "FromNotification", aLaunchedFromPush);
        return retVal;
    }

}
