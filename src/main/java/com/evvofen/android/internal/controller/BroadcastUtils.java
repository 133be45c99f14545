/*
 * Sends and subscribes to in-process broadcasts through LocalBroadcastManager, so intents built
 * here never leave the app's process. Each event has a send method and a matching register method.
 * The send method builds an Intent with a private action string and optional extras. The register
 * method subscribes a receiver to that same action. Both go through sendLocal and registerLocal.
 * Any receiver registered by the register methods is removed by unregisterLocal, which drops every
 * filter it was given.
 */
package com.evvofen.android.internal.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Has only static members, and the action strings are private, so code outside this class sends
 * and receives each event only through these methods.
 */
public class BroadcastUtils {
    private static final String ACTION_OPEN_WEB_BROWSER_DIALOG = "com.evvofen.android.keyboard.OPEN_WEB_BROWSER_DIALOG";
    private static final String ACTION_REGISTER_TO_GINGER_USER_CREATION = "com.evvofen.android.keyboard.GINGER_USER_CREATION";
    private static final String ACTION_OPEN_REPHRASE_DIALOG = "com.evvofen.android.keyboard.OPEN_REPHRASE_DIALOG";
    private static final String ACTION_KEYBOARD_IDLE = "com.evvofen.android.keyboard.IDLE_KEYBOARD";
    private static final String ACTION_KEYBOARD_HIDDEN = "com.evvofen.android.keyboard.HIDE_KEYBOARD";
    private static final String ACTION_USER_SIGNED_IN_RESULT = "com.evvofen.android.keyboard.USER_SIGNED_IN_RESULT";
    private static final String ACTION_USER_SIGNED_OUT = "com.evvofen.android.keyboard.USER_SIGNED_OUT";
    private static final String ACTION_START_SESSION = "com.evvofen.android.keyboard.START_SESSION";
    private static final String ACTION_OPEN_GINGER_ZONE = "com.evvofen.android.keyboard.OPEN_GINGER_ZONE";
    private static final String ACTION_ON_GIF_SEARCH_BUTTON = "com.evvofen.android.keyboard.ON_GIF_SEARCH_BUTTON";
    private static final String ACTION_ON_EMOJI_SEARCH_BUTTON = "com.evvofen.android.keyboard.ON_EMOJI_SEARCH_BUTTON";
    private static final String ACTION_RETURN_TO_QUERTY = "com.evvofen.android.keyboard.ACTION_RETURN_TO_QUERTY";
    private static final String ACTION_ON_BOARDING_LOADER = "com.evvofen.android.keyboard.ON_BOARDING_LOADER";

    /**
     * Extra keys for the start-session intent; they are private, so a receiver elsewhere has to
     * read them by their literal names.
     */
    private static final String EXTRA_APP_SESSION = "appSession";
    private static final String EXTRA_KB_SESSION = "kbSession";

    /**
     * Public so receivers can read the extras put by sendRegistrationScreenResult and
     * sendOnBoardingLoaderState.
     */
    public static final String EXTRA_USER_SIGNED_IN_RESULT = "isLoggedIn";
    public static final String EXTRA_ON_BOARDING_LOADER_STATE = "isLoading";
    public static final String EXTRA_REQUEST_ID = "requestId";

    /**
     * Sets exactly one of the two session flags: aFromKB true gives kbSession=true and
     * appSession=false, and false gives the reverse.
     */
    public static void sendStartSession(Context aContext, boolean aFromKB) {
        Intent intent = new Intent(ACTION_START_SESSION);
        intent.putExtra(EXTRA_KB_SESSION, aFromKB);
        intent.putExtra(EXTRA_APP_SESSION, !aFromKB);

        sendLocal(aContext, intent);
    }

    public static void sendUserSignedOut(Context aContext) {
        Intent intent = new Intent(ACTION_USER_SIGNED_OUT);

        sendLocal(aContext, intent);
    }
    
    /**
     * Hidden and idle use separate actions, so a receiver registered for one is not called for the
     * other.
     */
    public static void sendKeyboardHidden(Context aContext) {
        Intent intent = new Intent(ACTION_KEYBOARD_HIDDEN);

        sendLocal(aContext, intent);
    }    
    
    public static void sendKeyboardIdle(Context aContext) {
        Intent intent = new Intent(ACTION_KEYBOARD_IDLE);

        sendLocal(aContext, intent);
    }

    public static void sendOpenRephraseDialog(Context aContext) {
        Intent intent = new Intent(ACTION_OPEN_REPHRASE_DIALOG);

        sendLocal(aContext, intent);
    }
    
    /**
     * Receivers read aIsLoading back under EXTRA_ON_BOARDING_LOADER_STATE.
     */
    public static void sendOnBoardingLoaderState(Context aContext, boolean aIsLoading) {
        Intent intent = new Intent(ACTION_ON_BOARDING_LOADER);
        intent.putExtra(EXTRA_ON_BOARDING_LOADER_STATE, aIsLoading);

        sendLocal(aContext, intent);
    }

    /**
     * Carries the sign-in outcome together with the caller's request id; a receiver reads them
     * with EXTRA_USER_SIGNED_IN_RESULT and EXTRA_REQUEST_ID.
     */
    public static void sendRegistrationScreenResult(Context aContext, boolean aIsLoggedIn, int aRequestId) {
        Intent intent = new Intent(ACTION_USER_SIGNED_IN_RESULT);

        intent.putExtra(EXTRA_USER_SIGNED_IN_RESULT, aIsLoggedIn);
        intent.putExtra(EXTRA_REQUEST_ID, aRequestId);

        sendLocal(aContext, intent);
    }

    public static void sendGingerUserCreation(Context aContext) {
        Intent intent = new Intent(ACTION_REGISTER_TO_GINGER_USER_CREATION);
        sendLocal(aContext, intent);
    }

    /**
     * The url and title go under the literal keys "url" and "title", which a receiver has to
     * repeat; null values are stored as they are.
     */
    public static void sendOpenWebBrowserDialog(Context aContext, String aUrl, String aTitle) {
        Intent intent = new Intent(ACTION_OPEN_WEB_BROWSER_DIALOG);

        intent.putExtra("url", aUrl);
        intent.putExtra("title", aTitle);

        sendLocal(aContext, intent);
    }

    /**
     * The panel name is stored under the literal key "panelName".
     */
    public static void sendOpenGingerZone(Context aContext, String aPanelName) {
        Intent intent = new Intent(ACTION_OPEN_GINGER_ZONE);

        intent.putExtra("panelName", aPanelName);

        sendLocal(aContext, intent);
    }

    public static void sendOnEmojiSearchButton(Context aContext) {
        Intent intent = new Intent(ACTION_ON_EMOJI_SEARCH_BUTTON);

        sendLocal(aContext, intent);
    }

    /**
     * The text is stored under the literal key "text".
     */
    public static void sendOnGifSearchButton(Context aContext, String aText) {
        Intent intent = new Intent(ACTION_ON_GIF_SEARCH_BUTTON);

        intent.putExtra("text", aText);

        sendLocal(aContext, intent);
    }

    public static void sendReturnToQuerty(Context aContext) {
        Intent intent = new Intent(ACTION_RETURN_TO_QUERTY);

        sendLocal(aContext, intent);
    }

    /**
     * Subscribes to the intent sent by sendReturnToQuerty; the same receiver may be registered for
     * several actions and is then called for each of them.
     */
    public static void registerToReturnToQuerty(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_RETURN_TO_QUERTY);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOnGifSearchButton(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_ON_GIF_SEARCH_BUTTON);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOnEmojiSearchButton(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_ON_EMOJI_SEARCH_BUTTON);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOpenWebBrowserDialog(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_OPEN_WEB_BROWSER_DIALOG);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOpenGingerZone(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_OPEN_GINGER_ZONE);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToStartSession(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_START_SESSION);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToUserSignedOut(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_USER_SIGNED_OUT);

        registerLocal(aContext, filter, aReceiver);
    }

    /**
     * Subscribes to the intent sent by sendRegistrationScreenResult.
     */
    public static void registerToRegistertionScreenResult(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_USER_SIGNED_IN_RESULT);

        registerLocal(aContext, filter, aReceiver);
    }
    
    public static void registerToOnKeyboardHidden(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_KEYBOARD_HIDDEN);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOnKeyboardIdle(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_KEYBOARD_IDLE);

        registerLocal(aContext, filter, aReceiver);
    }
    

    public static void registerToGingerUserCreation(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_REGISTER_TO_GINGER_USER_CREATION);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOpenRephraseDialog(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_OPEN_REPHRASE_DIALOG);

        registerLocal(aContext, filter, aReceiver);
    }

    public static void registerToOnBoardingLoaderState(Context aContext, BroadcastReceiver aReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_ON_BOARDING_LOADER);

        registerLocal(aContext, filter, aReceiver);
    }
    
    /**
     * LocalBroadcastManager queues the intent and delivers it to matching receivers on the main
     * thread, so receivers do not run inside this call; whether any receiver matched is ignored.
     */
    private static void sendLocal(Context aContext, Intent aIntent) {
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(aIntent);
    }

    /**
     * The receiver stays registered until unregisterLocal is called with it.
     */
    private static void registerLocal(Context aContext, IntentFilter aIntentFilter, BroadcastReceiver aReceiver) {
        LocalBroadcastManager.getInstance(aContext).registerReceiver(aReceiver, aIntentFilter);
    }

    /**
     * Removes the receiver from every action it was registered for, not just one.
     */
    public static void unregisterLocal(Context aContext, BroadcastReceiver aReceiver) {
        LocalBroadcastManager.getInstance(aContext).unregisterReceiver(aReceiver);
    }
}
