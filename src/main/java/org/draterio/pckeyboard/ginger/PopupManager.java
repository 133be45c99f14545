/*
 * Turns popup requests into system notifications and handles a share-result callback. The one
 * instance is created lazily in getInstance. Its constructor registers it as AppController's
 * ShowPopupsHandler, so the controller's requests come in through onShowRateUsPopup and
 * onShowShareAppPopup. Callers pass in an app context, or a keyboard context with its input view,
 * and release each when it goes away. The rest of the class reads these fields to choose a
 * context, check that it can show something, and place dialogs over the keyboard.
 */
package org.draterio.pckeyboard.ginger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.ShowPopupsHandler;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.widget.dialog.share.GingerShareTextDialog;
import com.evvofen.widget.dialog.share.GingerShareTextDialogListener;

import org.draterio.pckeyboard.R;

@SuppressWarnings("deprecation")
public class PopupManager implements ShowPopupsHandler {

    /**
     * Set while running outside the keyboard; when non-null, isInKeyboardService is false and
     * getContext returns this context even if a keyboard context is also set.
     */
    private Context iAppContext;
    /**
     * Set together with iInputView by initKeyboardContext and cleared together by
     * releaseKeybordContext; the view's window token is what checkFieldsValidation and
     * setDialogParams depend on.
     */
    private Context iKeyboardContext;
    private View iInputView;

    private static PopupManager sInstance;
    private AlertDialog iRateUsPopup;

    public static PopupManager getInstance() {
        if (sInstance == null) {
            sInstance = new PopupManager();
        }
        return sInstance;
    }

    private PopupManager() {
        AppController.getInstance().setShowPopupsHandler(this);
    }

    public void initAppContext(Context aContext) {
        iAppContext = aContext;
    }

    public void initKeyboardContext(Context aContext, View aInputView) {
        iKeyboardContext = aContext;
        iInputView = aInputView;
    }

    public void releaseAppContext() {
        iAppContext = null;
    }

    public void releaseKeybordContext() {
        iKeyboardContext = null;
        iInputView = null;
    }

    @Override
    public boolean onShowRateUsPopup() {
        // Returns false when no keyboard is attached, so the caller knows nothing was posted.
        if(iKeyboardContext==null)
            return false;
        showRateNotification(
                iKeyboardContext.getResources().getString(R.string.enjoying_ginger),
                iKeyboardContext.getResources().getString(R.string.give_us_5_stars), Definitions.RATEUS_NOTIFICATIONS_ID);
        return true;
    }

    private void showRateNotification(String aTitle, String aMessage, int notificationId) {
        if(iKeyboardContext==null)
            return;
        NotificationManager mNotificationManager = (NotificationManager) iKeyboardContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(iKeyboardContext)
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(iKeyboardContext.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(aTitle)
                        .setContentText(aMessage)
                        .setTicker(aTitle);

        // Only the default sound is requested; vibration and default lights are not, and the LED
        // is set explicitly below.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // to cause led to flash and look for new notifications
        mBuilder.setLights(0xFF0000FF, 1000, 3000);

        mBuilder.setAutoCancel(true);

        // The action is the ".HANDLE_NOTIFICATION" suffix prefixed by Utils.addPackagePrefix; the
        // boolean extra is what tells the handling activity which notification was tapped.
        Intent resultIntent = new Intent(Utils.addPackagePrefix(iKeyboardContext, ".HANDLE_NOTIFICATION"));
        Bundle bundle = new Bundle();
        bundle.putBoolean("rate_invite", true);
        resultIntent.putExtras(bundle);

        // Extras are not part of PendingIntent identity, so this action with request code 12345
        // matches the share notification's PendingIntent as well; FLAG_UPDATE_CURRENT overwrites
        // any existing one's extras with this intent's.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 12345, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(notificationId, mBuilder.build());
        // Logged as a locally generated push, only after notify has been called.
        BIEvents.sendPushReceived(BIEvents.PushProvider.local, "OnboardingRateUsPopup");
    }

    @Override
    public boolean onShowShareAppPopup() {
        return showShareAppPopup();
    }

    public boolean showShareAppPopup() {
        // A keyboard context is required even when checkFieldsValidation passes on the app context
        // alone; either failure returns false without posting or recording anything.
        if (!checkFieldsValidation() || iKeyboardContext == null)
            return false;
        if (!NetworkUtils.isOnline(getContext()))
            return false;

        showInviteFriendsNotification(
                iKeyboardContext.getResources().getString(R.string.invite_notification_title),
                iKeyboardContext.getResources().getString(R.string.invite_notification_subtitle), Definitions.RATEUS_NOTIFICATIONS_ID);

        // Set only after the notification is posted, so calls that return false leave the flag
        // untouched.
        Pref.getPref().setShareAppNotificationShowed(true);
        return true;
    }

    private void showInviteFriendsNotification(String aTitle, String aMessage, int notificationId) {
        if(iKeyboardContext==null)
            return;
        NotificationManager mNotificationManager = (NotificationManager) iKeyboardContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(iKeyboardContext)
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(iKeyboardContext.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(aTitle)
                        .setContentText(aMessage)
                        .setTicker(aTitle);

        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // to cause led to flash and look for new notifications
        mBuilder.setLights(0xFF0000FF, 1000, 3000);

        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(Utils.addPackagePrefix(iKeyboardContext, ".HANDLE_NOTIFICATION"));
        Bundle bundle = new Bundle();
        // This extra and the log tag below are the only differences from the rate notification.
        bundle.putBoolean("share_app", true);
        resultIntent.putExtras(bundle);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 12345, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(notificationId, mBuilder.build());
        BIEvents.sendPushReceived(BIEvents.PushProvider.local, "TellAFriend");
    }

    private void setDialogParams(Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.PopupDialogAnimation;
        // A keyboard service has no activity window, so the dialog is attached to the input view's
        // window token and pinned to the bottom centre.
        if (isInKeyboardService()) {
            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            wlp.token = iInputView.getWindowToken();
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            // Plain assignment replaces every flag already in the attributes; FLAG_NOT_FOCUSABLE
            // leaves input focus with the app being typed into.
            wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        wlp.dimAmount = 0.5f;
        window.setAttributes(wlp);
        // These flags are added after setAttributes, so they survive the flag assignment above.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
    }

    private Context getContext() {
        return isInKeyboardService() ? iKeyboardContext : iAppContext;
    }

    private boolean isInKeyboardService() {
        // True only when there is no app context and a keyboard context exists; an app context
        // always takes priority.
        return iAppContext == null && iKeyboardContext != null;
    }

    private boolean checkFieldsValidation() {
        // Passes with an app context alone, or with a keyboard context whose input view is
        // attached to a window, shown by a non-null token.
        return iAppContext != null || (iKeyboardContext != null && iInputView != null && iInputView.getWindowToken() != null);
    }

    public void dismissPopups() {
        GingerShareTextDialog.dismissDialogs();
        if(iRateUsPopup!=null) {
            // Any throwable from cancel is swallowed so that the field is still cleared
            // afterwards.
            try {
                iRateUsPopup.cancel();
            } catch (Throwable e) {
            }
            iRateUsPopup = null;
        }
    }

    /**
     * Shared by all instances: a share through an app reports approval to AppController, logs the
     * popup and request events and sends the invite call; "Later" only logs.
     */
    static GingerShareTextDialogListener shareAppListener = new GingerShareTextDialogListener() {

        @Override
        public void TextSharedViaApp(String AppName, String aPresentingTool) {
            AppController.getInstance().onShareAppPopupApproved();
            BIEvents.sendTellAFriendPopup("SharingApp");
            BIEvents.sendTellAFriendRequest(AppName, true);
            UnsWS.sendMobileInviteFriend();
        }

        @Override
        public void TextSharedViaAppLater() {
            BIEvents.sendTellAFriendPopup("Later");
        }
    };
}
