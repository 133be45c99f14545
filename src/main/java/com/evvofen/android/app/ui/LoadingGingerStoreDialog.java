/*
 * Full-screen store loading dialog that adds ALT_FOCUSABLE_IM, optionally copies the parent
 * dialog's window position, size and gravity, and lets the caller decide whether it can be
 * cancelled.
 */
package com.evvofen.android.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import renlevik.games.pong.R;

public class LoadingGingerStoreDialog extends Dialog {


    public LoadingGingerStoreDialog(Context context, Dialog aParentDialog, boolean isCancelable) {
        super(context, R.style.Theme_CustomDialogFullScreen);

        setContentView(com.evvofen.android.page.R.layout.dialog_ginger_store_loading);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        WindowManager.LayoutParams wl = window.getAttributes();
        // Without a parent, the theme's own window attributes are written back unchanged.
        if (aParentDialog != null) {
            Window parentWindow = aParentDialog.getWindow();
            WindowManager.LayoutParams parentWl = parentWindow.getAttributes();
            wl.x = parentWl.x;
            wl.y = parentWl.y;
            wl.width = parentWl.width;
            wl.height = parentWl.height;
            wl.gravity = parentWl.gravity;
        }

        window.setAttributes(wl);

        setCancelable(isCancelable);
    }
}
