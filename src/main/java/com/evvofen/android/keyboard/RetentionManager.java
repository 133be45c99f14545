/*
 * Posts a status-bar reminder that asks the user to run, sign in to, enable or select the
 * keyboard, or announces an upgrade. The delayed entry point schedules a RetentionRunnable on a
 * shared static Handler 20 seconds later, and the runnable proceeds only when another app is in
 * the foreground. The immediate entry point first kills and unposts the pending runnable, then
 * posts the first reminder that applies. Reminders share Definitions.SINGLE_NOTIFICATIONS_ID, so a
 * newer one replaces the older one.
 */
package com.evvofen.android.keyboard;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.keyboard.ui.NotificationActivity;

import java.util.List;

public class RetentionManager {
    
    /**
     * A global switch: when false, both retention show methods return at once, but the upgrade
     * notification and clearing are not affected.
     */
    public static boolean ENABLE_RETENTION_MANAGER = true;
    
    /**
     * Shared by both show methods. The handler is created lazily, and mRetentionRunnable holds the
     * last scheduled runnable so the immediate path can cancel it.
     */
    private static Handler handler;
    private static RetentionRunnable mRetentionRunnable;

    public static void showRetentionNotificationIfNeededDelayed(Context aContext, boolean aTriggeredFromInstallation) {
	if (!ENABLE_RETENTION_MANAGER) {
	    return;
	}
	
        if (handler == null) {
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a thread that has one.
            handler = new Handler();
        }

        final int delayInSeconds = 20;
        
        // Register the new one
        mRetentionRunnable = new RetentionRunnable(aContext, aTriggeredFromInstallation);
        // 20 × 1000 = 20000 ms passes before the runnable checks whether the user has left the
        // app.
        handler.postDelayed(mRetentionRunnable, delayInSeconds * 1000);
    }
    
    public static void showRetentionNotificationIfNeeded(Context aContext, boolean aTriggeredFromInstallation) {
	if (!ENABLE_RETENTION_MANAGER) {
	    return;
	}
	
        // Kill old runnable
        if (handler != null && mRetentionRunnable != null) {
            // killRunnable stops a runnable that has already left the queue, while removeCallbacks
            // drops one that is still queued.
            mRetentionRunnable.killRunnable();
            handler.removeCallbacks(mRetentionRunnable);
            mRetentionRunnable = null;
        }

        // Initialises the shared preferences before the checks below.
        Pref.init(aContext);  
        final int notificationId = Definitions.SINGLE_NOTIFICATIONS_ID;
        
        // After installation the only reminder is to run the keyboard, and it is shown only while
        // the keyboard is not the default input method.
        if (aTriggeredFromInstallation) {    
            if (!InputMethodUtils.isDefault(aContext)) {
                setNotification(aContext, true, com.evvofen.android.installer.R.string.notification_user_retention_run_title, com.evvofen.android.installer.R.string.notification_user_retention_run_message, true, false, notificationId);
            }
        }
        else {
            // Only the first matching case posts: sign-in comes before enabling, which comes
            // before choosing the keyboard as default. For example, an enabled keyboard that is
            // not the default, with no sign-in needed, gets the set-as-default reminder.
            if (AppController.getInstance().shouldSignin()) {  
                setNotification(aContext, true, com.evvofen.android.installer.R.string.notification_user_retention_register_title,  com.evvofen.android.installer.R.string.notification_user_retention_register_message, true, false, notificationId);
            }
            else if (!InputMethodUtils.isEnabled(aContext)) {        
                // The enable and set-as-default reminders pass false for opening the main
                // activity, while the run and register reminders pass true.
                setNotification(aContext, true, com.evvofen.android.installer.R.string.notification_user_retention_enable_title, com.evvofen.android.installer.R.string.notification_user_retention_enable_message, false, false, notificationId);
            }
            else if (!InputMethodUtils.isDefault(aContext)) {    
                setNotification(aContext, true, com.evvofen.android.installer.R.string.notification_user_retention_set_as_default_title, com.evvofen.android.installer.R.string.notification_user_retention_set_as_default_message, false, false, notificationId);
            }
        }
    }
    
    public static void showUpgradeNotification(Context aContext)
    {
	Pref.init(aContext);

	final int notificationId = Definitions.SINGLE_NOTIFICATIONS_ID;

	// register the upgrade dialog trigger
	Pref.getPref().registerToTriggerUpgradeDialog(aContext, 11);
	// The value 11 matches what GingerKeyboardService passes to shouldTriggerUpgradeDialog, so
	// this registration pairs with the keyboard's upgrade dialog.
	setNotification(aContext, true, com.evvofen.android.installer.R.string.notification_user_retention_app_upgraded_title,  
		com.evvofen.android.installer.R.string.notification_user_retention_app_upgraded_message, true, false, notificationId);
    }
    
    public static void clearRetentionNotification(Context aContext) {
        // The null title and message select the String overload, because an int cannot be null;
        // they are not used when aShow is false.
        setNotification(aContext, false, null, null, false, false, 1002);
    }
    
    
    /**
     * Holds the context and trigger for one scheduled check; killed lets the immediate path stop
     * it even after it has left the queue.
     */
    private static class RetentionRunnable implements Runnable {
        final Context aContext;
        final boolean aTriggeredFromInstallation;
        private boolean killed = false;
        
        public RetentionRunnable (Context aContext, boolean aTriggeredFromInstallation) {
            this.aContext =  aContext;
            this.aTriggeredFromInstallation = aTriggeredFromInstallation;
        }
        
        public void run() {
            // Nudges only when the user has left this app and is not on the input method settings
            // screen.
            if (!killed && isApplicationBroughtToBackground(aContext)){
                showRetentionNotificationIfNeeded(aContext, aTriggeredFromInstallation);
            }
        }
        
        private void killRunnable() {
            killed = true;
        }
    };
    
    private static boolean isApplicationBroughtToBackground(Context aContext) {
        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the single most recent task.
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Returns true when the top activity belongs to another package and is not the system
            // input method and language settings screen; an empty task list returns false.
            if (!topActivity.getPackageName().equals(aContext.getPackageName()) && !topActivity.toString().equals("ComponentInfo{com.android.settings/com.android.settings.Settings$InputMethodAndLanguageSettingsActivity}")) {
                return true;
            }
        }
        return false;
    }
    
    
    private static void setNotification(Context aContext, boolean aShow, int aResTitle, int aResMessage, boolean aOpenMainActivity, boolean aIsOnUpgradeNotification, int notificationId) {
        // Resolves the string resources and passes them to the String overload.
        setNotification(aContext, aShow, aContext.getString(aResTitle), aContext.getString(aResMessage), aOpenMainActivity, aIsOnUpgradeNotification, notificationId);
    }
    
    /**
     * Put the notification into the status bar
     */
    private static void setNotification(Context aContext, boolean aShow, String aTitle, String aMessage, boolean aOpenMainActivity, boolean aIsOnUpgradeNotification, int notificationId) {
	final String ns = Context.NOTIFICATION_SERVICE;
	NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(ns);

	// Without the notification service nothing is shown or cleared.
	if (notificationManager == null) {
	    return;
	}

	// show or clear the notification
	if (aShow) {
	    String ticker = aTitle;
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		    aContext).setSmallIcon(
			    com.evvofen.android.installer.R.drawable.ic_notification_bar)
			    .setLargeIcon(
				    BitmapFactory.decodeResource(aContext.getResources(), com.evvofen.android.installer.R.drawable.ic_launcher))
				    .setContentTitle(aTitle)
				    .setContentText(aMessage).setTicker(ticker);

	    // The notification plays the default sound, blinks blue for 1000 ms on and 3000 ms off,
	    // and removes itself when tapped.
	    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
	    mBuilder.setLights(Color.BLUE, 1000, 3000);
	    mBuilder.setAutoCancel(true);
	    
	    // Creates an Intent for the Activity
	    Intent resultIntent;
	    
	    if (aIsOnUpgradeNotification) {
	        // upgrade notification opens the upgrade URL
                final String aUrl = aContext.getString(com.evvofen.android.installer.R.string.upgrading_user_url);
                resultIntent = new Intent("android.intent.action.VIEW", Uri.parse(aUrl));
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                // otherwise open the notification activity
                resultIntent = new Intent(aContext, NotificationActivity.class);
                // This extra tells NotificationActivity whether to open the main activity after
                // the tap.
                resultIntent.putExtra("open-main-activity", aOpenMainActivity);
            }

	    // Creates the PendingIntent
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(aContext);
	    stackBuilder.addNextIntent(resultIntent);

	    // Gets a PendingIntent containing the entire back stack
	    PendingIntent resultPendingIntent =
		    stackBuilder.getPendingIntent(
			    0,
			    PendingIntent.FLAG_UPDATE_CURRENT);

	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
	    // extras, so the latest open-main-activity value is the one used.
	    mBuilder.setContentIntent(resultPendingIntent);
	    NotificationManager mNotificationManager =
		    (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

	    // Cancelling first removes the earlier reminder under this id before the new one is
	    // posted.
	    mNotificationManager.cancel(notificationId);
	    mNotificationManager.notify(notificationId, mBuilder.build());
	} 
	else {
	    notificationManager.cancel(notificationId);
	}
    }
}
