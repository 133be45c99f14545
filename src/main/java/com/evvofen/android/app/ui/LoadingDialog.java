/*
 * Full-screen loading dialog whose window either takes the parent dialog's position and size or
 * spans the screen width, with focus behaviour chosen by the caller. It tints the progress bar and
 * offsets the loading layout by the action bar height when started from an activity. It sets the
 * background according to the loader style. The spinner is made visible only 200 ms after
 * construction, and only if the dialog is showing by then.
 */
package com.evvofen.android.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import renlevik.games.pong.R;

import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

public class LoadingDialog extends Dialog {
    public static final int G_LOADER_DARK = 0;
    public static final int G_LOADER_LIGHT = 1;

    public LoadingDialog(final Context aContext, Dialog aParentDialog, int aLoderStyle, boolean aSetFocus) {
        super(aContext, R.style.Theme_CustomDialogFullScreen);

        setContentView(com.evvofen.android.page.R.layout.dialog_loading);

        Window window = getWindow();
        // True adds ALT_FOCUSABLE_IM; false makes the window not focusable.
        if (aSetFocus == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.windowAnimations = com.evvofen.android.page.R.style.PopupGDialogAnimationFadeIn;

        // Copies x, y, width, height and gravity from the parent window; without a parent, only
        // the width is set, to the screen width.
        if (aParentDialog != null) {
            Window parentWindow = aParentDialog.getWindow();
            WindowManager.LayoutParams parentWl = parentWindow.getAttributes();
            wl.x = parentWl.x;
            wl.y = parentWl.y;
            wl.width = parentWl.width;
            wl.height = parentWl.height;
            wl.gravity = parentWl.gravity;
        } else {
            wl.width = (ViewUtils.getScreenWidth(aContext));
        }
        window.setAttributes(wl);
        setCancelable(false);

        // support action bar height
        final View layoutLoading = findViewById(com.evvofen.android.page.R.id.layoutLoading);
        final ProgressBar imageLoader = (ProgressBar) findViewById(com.evvofen.android.page.R.id.imageLoader);

        // Lollipop and later tint with SRC_IN and earlier levels with MULTIPLY, both using the
        // same color resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageLoader.getIndeterminateDrawable().setColorFilter(aContext.getResources()
                    .getColor(com.evvofen.android.page.R.color.primary_color_progress_bar), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            imageLoader.getIndeterminateDrawable().setColorFilter(aContext.getResources()
                    .getColor(com.evvofen.android.page.R.color.primary_color_progress_bar), PorterDuff.Mode.MULTIPLY);
        }

        // Any exception here, such as from a context that is an Activity but not an
        // AppCompatActivity, or from a missing support action bar, is printed and the layout keeps
        // its margins.
        try {
            if (aContext instanceof Activity) {
                int height = ((AppCompatActivity) aContext).getSupportActionBar().getHeight();

                // The action bar height is passed alongside MATCH_PARENT for the other three
                // values.
                ViewUtils.setRelativeLayoutMargin(
                        layoutLoading,
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        height,
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dark keeps the layout's own background, and light uses transparent on large tablets in
        // landscape and white elsewhere; other style values change nothing.
        if (aLoderStyle != G_LOADER_DARK) {
            if (aLoderStyle == G_LOADER_LIGHT) {
                if (Utils.isLandsacpeMode(aContext) && Utils.isTabletLarge(aContext)) {
                    layoutLoading.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                } else {
                    layoutLoading.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                }
            }
        }

        //Set a delay for the loader
        layoutLoading.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isShowing()) {
                    findViewById(com.evvofen.android.page.R.id.imageLoader).setVisibility(View.VISIBLE);
                }
            }
        }, 200);
    }
}
