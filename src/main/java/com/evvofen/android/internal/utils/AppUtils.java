package com.evvofen.android.internal.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.view.GingerActivityTransitions;

/**
 * common utilities for application level functionality.
 */
public class AppUtils {

    /**
     * This is shared by openCreateThemeScreen and openUpgradesScreen. A call to either within 1000
     * ms of an accepted call to either is dropped silently.
     */
    private static long mLastClickOnFabTime;

    /**
     * Each value chooses the BI label and intent flags in openCreateThemeScreen. A value without a
     * case there leaves biEventName null and adds no extra flags.
     */
    public enum OpenCreateThemeScreenLocation {
        NAVIGATION_DRAWER,
        KB_SPEED_DIAL_LINKS,
        KB_SPEED_DIAL_THEMES,
        KB_QUICK_SETTINGS,
        FLOATING_BUTTON,
        ACTION_BAR_BUTTON,
        WHATS_NEW,
        DEEP_LINK,
        EDIT_BUTTON,
    }


    /**
    * Open the create theme screen. from a fragment\activity\receiver, This is a common function.
    * can also receive the source of the action for BI events.
    * @param aContext - the context to send the intent from
    * @param aLocation - where in the app we are (used for creating activity and BI)
    */
    public static void openCreateThemeScreen(Context aContext, OpenCreateThemeScreenLocation aLocation){
        openCreateThemeScreen(aContext, aLocation, null, null, null);
    }

    /**
    * Open the create theme screen. from a fragment\activity\receiver, This is a common function.
    * can also receive the theme id (for edit theme) and the source of the action for BI events.
    * @param aContext - the context to send the intent from
    * @param aLocation - where in the app we are (used for creating activity and BI)
    * @param aEditThemeId - theme id if in edit mode, null for create mode
    */
    public static void openCreateThemeScreen(Context aContext, OpenCreateThemeScreenLocation aLocation, String aEditThemeId){
        openCreateThemeScreen(aContext, aLocation, aEditThemeId, null, null);
    }


    /**
    * Open the create theme screen. from a fragment\activity\receiver, This is a common function.
    * can also receive the source of the action for BI events.
    * this method also take in consideration to animate the opening of the activity (reveal the theme)
    * @param aContext - the context to send the intent from
    * @param aLocation - where in the app we are (used for creating activity and BI)
    * @param aActivity - reference to the origin activity we want to reveal the theme to.
    * @param aStartAnimationView - start animation view to place the theme ux bubble
    */
    public static void openCreateThemeScreenWithAnimation(Context aContext,
                                                          OpenCreateThemeScreenLocation aLocation,
                                                          Activity aActivity,
                                                          View aStartAnimationView) {
        openCreateThemeScreen(aContext, aLocation, null, aActivity, aStartAnimationView);
    }


    /**
     * Open the create theme screen. from a fragment\activity\receiver, This is a common function.<br>
     * can also receive the theme id (for edit theme), the source of the action for BI events and optionally apply a transition.<br>
     * @param aContext - the context to send the intent from
     * @param aLocation - where in the app we are (used for creating activity and BI)
     * @param aEditThemeId - theme id if in edit mode, null for create mode
     * @param aActivity - reference to the origin activity we want to reveal the theme to.
     * @param aStartAnimationView - the animation start view. if null, will not animate.
     */
    public static void openCreateThemeScreen(Context aContext, OpenCreateThemeScreenLocation aLocation, String aEditThemeId,
                                             Activity aActivity, View aStartAnimationView) {

        // Example: if a call is accepted at 10000 ms, calls are ignored until now reaches 11000
        // ms, where 11000 > 11000 is false.
        if(mLastClickOnFabTime + 1000L > System.currentTimeMillis()){
            // only 1 click on the button every 1 second is allowed
            return;
        } else {
            mLastClickOnFabTime = System.currentTimeMillis();
        }

        boolean fromOutside = false;
        boolean fromPush = false;
        boolean smoothTransition = false;
        boolean fromStore = false;
        String biEventName = null;

        // aLocation must not be null. Switching on a null enum throws NullPointerException before
        // any BI event or intent is sent.
        switch(aLocation) {
            case NAVIGATION_DRAWER:
                biEventName = "NavMenu";
                break;
            case KB_SPEED_DIAL_LINKS:
                biEventName = "SpeedDialLinks";
                fromOutside = true;
                break;
            case KB_SPEED_DIAL_THEMES:
                biEventName = "ThemesSpeedDial";
                fromOutside = true;
                break;
            case KB_QUICK_SETTINGS:
                biEventName = "ShortCutMenu";
                fromOutside = true;
                break;
            case FLOATING_BUTTON:
                biEventName = "FloatingButtonMyThemePage";
                smoothTransition = true;
                break;
            case ACTION_BAR_BUTTON:
                biEventName = "TopRightStoreMenuButton";
                smoothTransition = true;
                fromStore = true;
                break;
            case WHATS_NEW:
                biEventName = "WhatsNewPage";
                break;
            case DEEP_LINK:
                biEventName = "DeepLink";
                fromOutside = true;
                fromPush = true;
                break;
            case EDIT_BUTTON:
                biEventName = "EditButtonMyThemePage";
                fromOutside = true;
                break;
        }

        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, "com.evvofen.android.app.activities.CreateThemeActivity");
        // NEW_TASK is needed because aContext may be a receiver or application context rather than
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // In create mode this is null, so the extra is present with a null value.
        intent.putExtra("edit-theme-id", aEditThemeId);
        intent.putExtra("from-store", fromStore);

        // send BI for the location we were clicked (not for push)
        if (!fromPush) BIEvents.sendAppToolsUsage("CreateTheme", biEventName);
        //send BI for access for all flows
        BIEvents.sendAccessCreateThemePage(biEventName);
        
        // BI events have already been sent on every path past the throttle. With a view, the
        // transition helper starts the activity and the method returns, skipping the fromOutside
        // flags and setLastFragmentCommand. A smooth-transition location with a null view starts
        // normally, without NO_ANIMATION.
        if(smoothTransition) {
            if(aStartAnimationView != null) {
                GingerActivityTransitions.startActivityWithRevealTransitionAtSrc(aActivity, intent, aStartAnimationView);
                return;
            }
        } else {
            // no animation when not using the reveal transition
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if(fromOutside) {
            // if we want to activate from an out of app flow, all flags must be set.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        }
        AppController.getInstance().setLastFragmentCommand(24);

        // ActivityNotFoundException is not caught here, unlike openRegisterScreen, which goes
        // through startActivity() below.
        aContext.startActivity(intent);
    }


    /**
     * Open the Upgrades activity. from a fragment\activity\receiver\notification, This is a common function.
     *
     * @param aContext - the context to send the intent from
     * @param biLocation - where in the app we are
     * @param fromOutside - if we are need to set flags\extras to activate the activity from outside the application (receiver\notification)
     */
    public static void openUpgradesScreen(Context aContext, String biLocation, boolean fromOutside){

        // This uses the same timestamp as openCreateThemeScreen, so the two screens throttle each
        // other.
        if(mLastClickOnFabTime + 1000L > System.currentTimeMillis()){
            // only 1 click on the button every 1 second is allowed
            return;
        } else {
            mLastClickOnFabTime = System.currentTimeMillis();
        }

        
        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, "com.evvofen.android.app.activities.UpgradesActivity");
        // NEW_TASK is needed because the caller may be a receiver or notification path without an
        // Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(fromOutside) {
            // if we want to activate from an out of app flow, all flags must be set.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        AppController.getInstance().setLastFragmentCommand(25);
        aContext.startActivity(intent);
    }


    /**
     * Open the register screen up top of any other activity.
     * @param aContext - the context to send the intent from
     * @param aRegistrationSource - where in the app we are, the flow of registration (used for BI and extras).
     */
    public static void openRegisterScreen(Context aContext, String aRegistrationSource) {
        // A request id of 0 is passed when the caller gives none.
        openRegisterScreen(aContext, aRegistrationSource, 0);
    }

    /**
     * Open the register screen up top of any other activity.
     * @param aContext - the context to send the intent from
     * @param aRegistrationSource - where in the app we are, the flow of registration (used for BI and extras).
     * @param aRequestId - the request id passed to the activity
     */
    public static void openRegisterScreen(Context aContext, String aRegistrationSource, int aRequestId) {
        // The helper supplies NEW_TASK, EXCLUDE_FROM_RECENTS and, when needed, CLEAR_TASK.
        Intent intent = createIntentWithClassName(aContext, "com.evvofen.android.app.activities.SigninActivityPopupStyle");
        
        intent.putExtra("start-with-signin", false);
        intent.putExtra("open-main-on-finish", false);

        intent.putExtra("origion-reg-source", aRegistrationSource);
        intent.putExtra("requestId", aRequestId);
        
        startActivity(aContext, intent);
    }



    // ------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------

    /**
     * start activity with intent we are sending. shows a toast if the activity isn't found
     * @param aContext - the ginger app context
     * @param aIntent - the intent needed to start the activity
     */
    private static void startActivity(Context aContext, Intent aIntent){
        try {
            aContext.startActivity(aIntent);
            
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is handled. The toast shows its message and the call
            // returns normally.
            ToastCentered.makeText(aContext, "Unable to start activity - " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * create intent with common activity flags and the relevant class and package name from the application
     * @param aContext - the ginger app context
     * @param aActivityClassName - the relevant activity class name that we need to navigate to
     * @return an intent with the class properties filled for us
     */
    private static Intent createIntentWithClassName(Context aContext, String aActivityClassName){
        Intent retVal = new Intent();
        retVal.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, aActivityClassName);

        // set since we aren't always calling from an activity context
        retVal.setFlags(   Intent.FLAG_ACTIVITY_NEW_TASK
                         | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11, just above GINGERBREAD_MR1. It is added
        // only while the app is in the background, so the popup starts in a cleared task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && !Utils.isAppInForeground(aContext)) {
            retVal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        
        return retVal;
    }

}
