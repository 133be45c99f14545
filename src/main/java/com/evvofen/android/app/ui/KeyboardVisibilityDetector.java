/*
 * Detects the soft keyboard by laying out a full-size detection view and comparing each laid-out
 * height with a reference height. The view sits either inside a given frame or in a zero-width
 * dialog window. A difference above 100 px counts as open, with the difference used as the
 * keyboard height; anything else counts as closed. The listener hears only transitions, and the
 * first layout always reports one state. destroy dismisses the dialog or removes the view from the
 * frame.
 */
package com.evvofen.android.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evvofen.android.page.R;

public class KeyboardVisibilityDetector {
    private static final String TAG = KeyboardVisibilityDetector.class.getSimpleName();
    private static final boolean DBG = false;
    private static final boolean DBG_ME = false;

    private final Activity iActivity;
    private final ViewGroup iFrameView;

    /**
     * In frame mode this is the largest height seen so far; in dialog mode it is the activity's
     * visible display frame height read at the first layout.
     */
    private int iContentHeight;

    private int iKeyboardHeight;

    private Dialog iDialog;
    private View iContentView;

    /**
     * Null until the first layout, so isOpened can return null.
     */
    private Boolean iIsOpened;

    public interface OnKeyboardVisibilityChanged {
        void onKeyboardVisibilityChanged(boolean opened, int keyboardHeight);
    }

    private OnKeyboardVisibilityChanged iListener;

    public KeyboardVisibilityDetector(Activity aActivity, ViewGroup aFrameView, OnKeyboardVisibilityChanged aListener) {
        iActivity = aActivity;
        iFrameView = aFrameView;
        iListener = aListener;

        if (iFrameView == null) {
            // if view is not available, we will put our contentView on a dialog window and monitor
            // it's size.
            putKeyboardDetectionWithDialog();

        } else {
            // if aFrameView isn't null, we will add a detection view to the layout instead of
            // a dialog.
            attachKeyboardDetectionViewToFrame(iFrameView);
        }
    }

    public void setOnKeyboardVisibilityChanged(OnKeyboardVisibilityChanged onKeyboardVisibilityChanged) {
        iListener = onKeyboardVisibilityChanged;
    }

    public Boolean isOpened() {
        return iIsOpened;
    }

    public int getKeyboardHeight() {
        return iKeyboardHeight;
    }

    public int getKeyboardYPos() {
        // Example: a content height of 1800 and a keyboard of 700 put the keyboard top at y 1100;
        // when closed, this is the content height.
        return iContentHeight - iKeyboardHeight;
    }

    public void destroy() {
        if (iDialog != null) {
            iDialog.dismiss();
        }
        if (iFrameView != null) {
            iFrameView.removeView(iContentView);
        }
    }

    private void putKeyboardDetectionWithDialog() {
        iContentView = createKeyboardDetectionView();
        iDialog = createDetectionDialog(iContentView);
        iDialog.show();
    }

    private void attachKeyboardDetectionViewToFrame(ViewGroup aFrameView) {
        iContentView = createKeyboardDetectionView();
        aFrameView.addView(iContentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createKeyboardDetectionView() {
        View v = new DetectionView(iActivity);
        v.setClickable(false);
        return v;
    }

    private Dialog createDetectionDialog(View aContentView) {
        // API 18 gets its own theme, and every other level gets the common one.
        int themeId = Build.VERSION.SDK_INT == 18 ? R.style.KeyboardDetectionDialogThemeV18 : R.style.KeyboardDetectionDialogTheme;
        Dialog dialog = new Dialog(iActivity, themeId);
        dialog.setContentView(aContentView);

        Window w = dialog.getWindow();
        WindowManager.LayoutParams wl = w.getAttributes();
        // Zero width keeps the window from covering content, while its full height is what the
        // detection view measures.
        wl.width = 0;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.TOP | Gravity.RIGHT;

        // The window never takes focus and lets touches outside it pass to windows behind;
        // setCancelable(false) below keeps back from dismissing it.
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.setCancelable(false);

        return dialog;
    }

    private class DetectionView extends View {
        private boolean iNotifyEvent = true;

        private Paint iPaint = new Paint();
        private Paint iPaintDown = new Paint();

        public DetectionView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Every layout pass feeds the new height into the check, so detection runs on each
            // resize.
            detectKeyboardChanged(bottom - top);
        }

        private void detectKeyboardChanged(int aHeight) {
            if (iFrameView != null) {
                // Frame mode keeps the tallest height seen and treats it as the keyboard-closed
                // height.
                if (iContentHeight < aHeight) {
                    iContentHeight = aHeight;
                }

            } else if (iContentHeight < 1 /*dialog and first time*/) {
                // Dialog mode reads the reference only once, while iContentHeight is still below
                // 1.
                Rect rectgle = new Rect();
                Window window = iActivity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                int contentViewTop = rectgle.height();
                iContentHeight = contentViewTop;
            }

            // Example: a reference of 1800 and a visible height of 1100 give 700, which is over
            // 100, so the keyboard counts as open with 700; a difference of 80 counts as closed.
            int heightDiff = iContentHeight - aHeight/*visible height*/;

            if (heightDiff >100) {
                onKeyboardOpened(heightDiff);
            } else {
                onKeyboardClosed();
            }
        }

        private void onKeyboardOpened(int aKeyboardHeight) {
            // Only a change from closed or unknown to open stores the height and notifies; a later
            // height change while open keeps the first value.
            if (iIsOpened == null || iIsOpened == false /*was closed before*/) {
                iIsOpened = true;
                iKeyboardHeight = aKeyboardHeight;

                if (iNotifyEvent == true && iListener != null) {
                    iListener.onKeyboardVisibilityChanged(true, aKeyboardHeight);
                }
            }
        }

        private void onKeyboardClosed() {
            // Mirrors the open case: it resets the height to 0 and notifies only on a change from
            // open or unknown.
            if (iIsOpened == null || iIsOpened == true) {
                iIsOpened = false;
                iKeyboardHeight = 0;

                if (iNotifyEvent == true && iListener != null) {
                    iListener.onKeyboardVisibilityChanged(false, 0);
                }
            }
        }

    }
}
