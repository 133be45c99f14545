/*
 * Decides whether a Facebook app invite can be offered and shows the invite dialog, using link and
 * preview image values read from two public static fields. canSendAppInvite requires both that the
 * Facebook package is installed (through Utils.isAppInstalled) and that AppInviteDialog.canShow is
 * true. sendAppInvite checks only canShow before showing the dialog.
 */
package com.evvofen.android.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.evvofen.android.internal.R;

public class FacebookUtils {
    /**
     * These fields are public and not final, so other code can reassign them, and sendAppInvite
     * reads them at the moment it is called.
     */
    public static String FACEBOOK_APPLINK_URL = "https://fb.me/YOUR_APP_LINK_ID";
    public static String FACEBOOK_APPLINK_PREVIEW_IMAGE_URL = "https://fb.me/YOUR_APP_LINK_ID";

    private final static String facebookPackage = "com.facebook.katana";
    /**
     * Delay in milliseconds before the toast appears.
     */
    private static final long toastDelay = 1000;


    public static boolean canSendAppInvite(Context context) {
        boolean sent = false;
        if (Utils.isAppInstalled(context, facebookPackage)) {
            if (AppInviteDialog.canShow()) {
                sent = true;
            }
        }
        return sent;
    }

    /**
     * Returns true as soon as the dialog is shown, whether or not the user goes on to send an
     * invite.
     */
    public static boolean sendAppInvite(final Activity aActivity) {
        boolean sent = false;

        if (AppInviteDialog.canShow()) {

            // The handler is bound to the activity's main looper, so the toast runs on the UI
            // thread about one second after the dialog opens.
            Handler handler = new Handler(aActivity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastCentered.makeText(aActivity,
                        R.string.facebook_appinvite_toast,
                        Toast.LENGTH_SHORT).show();
                }
            }, toastDelay);

            String appLinkUrl, previewImageUrl;
            appLinkUrl = FACEBOOK_APPLINK_URL;
            previewImageUrl = FACEBOOK_APPLINK_PREVIEW_IMAGE_URL;
            AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .build();
            AppInviteDialog.show(aActivity, content);
            sent = true;

        }
        return sent;
    }
}
