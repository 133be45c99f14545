/*
 * Shows a warning dialog with Upgrade and Skip buttons, optionally over a full-screen tinted
 * layer, and reports to one listener how it ended. show() stores the Params, adds the dimming
 * layer if asked, then builds and shows the dialog. Button clicks go to finish(), which closes
 * both windows and calls the listener. A dismissal that the class did not start, such as a back
 * press, reaches the same listener through iOnDismissListener. One FinishParams object is reused
 * for every report, so its reason and error carry over between calls.
 */
package com.evvofen.android.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.StyledDialogBuilder;

public class CapacityWarningDialog
{
    private static final int MIN_DIALOG_HEIGHT_DP = 180;
    /**
     * This is an ARGB color whose high byte makes the black partly transparent; it is the dimming
     * layer's background.
     */
    private static final int DIM_COLOR = 0x55000000;

    public static class Params
    {
        public IBinder windowToken = null;
        public CharSequence dialogTitle;
        public CharSequence dialogMessage;
        public int dialogGravity = Gravity.CENTER;
        public Point dialogXY = new Point();
        public boolean forceDimmedBackground;
        public boolean reduceWindowPadding;
    }

    public static class FinishParams
    {
        public enum Reason { Skip, Upgrade, Error}
        public Reason reason = Reason.Skip;
        public String error;

        @Override
        public String toString()
        {
            return "Reason=" + reason + ", error=" + error;
        }
    }

    public static interface OnFinishListener
    {
        void onFinish(FinishParams aFinishParams);
    }

    private Context iContext;
    private Params iParams;
    private Dialog iDimmedDialog;
    private Dialog iCurrDialog;
    private OnFinishListener iFinishListener;
    /**
     * This result object is shared by every report: reason changes only in finish(), and error,
     * once set, stays set.
     */
    private FinishParams iFinishParmas = new FinishParams();

    public CapacityWarningDialog(Context aContext)
    {
        iContext = aContext;
    }

    public void setOnFinishListener(OnFinishListener aFinishListener)
    {
        iFinishListener = aFinishListener;
    }

    public void show(Params aParams)
    {
        iParams = aParams;

        if(iParams.forceDimmedBackground)
        {
            setDimmedDialog(iParams.windowToken);
        }

        showWarningDialog();
    }

    /**
     * closeCurrDialog removes the dismiss listener before dismissing, so the listener is called
     * once, from here, and not again by the dismissal.
     */
    public void finish(FinishParams.Reason aReason)
    {
        iFinishParmas.reason = aReason;
        closeCurrDialog();

        if(iDimmedDialog != null)
        {
            safeDismiss(iDimmedDialog);
            iDimmedDialog= null;
        }
        onFinish();
    }

    private void showWarningDialog()
    {
        StyledDialogBuilder builder = createBuilder();
        builder.setTitle(iParams.dialogTitle);
        builder.setMessage(iParams.dialogMessage);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish(FinishParams.Reason.Upgrade);
            }
        });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish(FinishParams.Reason.Skip);
            }
        });
        builder.setWindowMinHeight(getMinDialogPixels());

        AlertDialog dialog = builder.create();

        switchCurrDialog(dialog, "WarningDialog");

        // AlertDialog creates its buttons when it is first shown, so this styling has to come
        // after switchCurrDialog. At density 1.5, the extra 5 dp adds 8 px to each side.
        Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(btnPos != null && btnNeg != null)
        {
            int padding = getPixelsFromDps(iContext, 5f);
            int paddingLeft = btnPos.getPaddingLeft() + padding;
            int paddingRight = btnPos.getPaddingRight() + padding;
            btnPos.setPadding(paddingLeft, btnPos.getPaddingTop(), paddingRight, btnPos.getPaddingBottom());
            btnNeg.setPadding(paddingLeft, btnNeg.getPaddingTop(), paddingRight, btnNeg.getPaddingBottom());
            btnPos.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
            btnNeg.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
            btnNeg.setTextColor(0xFF777777);
        }
    }

    private void switchCurrDialog(Dialog aDialog, String aDialogName)
    {
        // This is read before closing, so a dialog that replaces a visible one appears without an
        // entry animation.
        boolean wasShowen = isShowing();
        closeCurrDialog();
        iCurrDialog = aDialog;

        if(iCurrDialog != null)
        {
            iCurrDialog.setCanceledOnTouchOutside(false);

            if(wasShowen)
            {
                //disable dialog animation
                iCurrDialog.getWindow().getAttributes().windowAnimations = 0;
            }

            Window window = iCurrDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            //remove padding
            int bottomPadding = 0;
            // The decor view's bottom padding is subtracted from the y offset below; for example,
            // y 100 with padding 24 becomes 76.
            if(iParams.reduceWindowPadding)
                bottomPadding = window.getDecorView().getPaddingBottom();

            // Plain assignment replaces every existing window flag; FLAG_NOT_FOCUSABLE keeps the
            // dialog from taking key focus from the window beneath it.
            params.flags =  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.gravity = iParams.dialogGravity;
            if(iParams.dialogXY != null)
            {
                params.x = iParams.dialogXY.x;
                params.y = iParams.dialogXY.y - bottomPadding;
            }

            window.setAttributes(params);

            // On failure the listener is told with reason Error and the message, and then the
            // throwable is rethrown to the caller of show().
            try { iCurrDialog.show(); } catch (Throwable th)
            {
                iFinishParmas.error = "Failed to display the dialog. " + th.toString();
                finish(FinishParams.Reason.Error);
                throw th;
            }
            // The listener is attached only after a successful show, so a dialog that failed to
            // appear cannot report a second finish.
            iCurrDialog.setOnDismissListener(iOnDismissListener);
        }
    }

    /**
     * Builds a full-screen window tinted with DIM_COLOR that sits under the warning.
     * FLAG_NOT_TOUCHABLE lets touches pass through it, and dimAmount 0 turns off the system dim so
     * only the tint shows. Given a token, the window is attached to that window as an application
     * sub-dialog.
     */
    private void setDimmedDialog(IBinder aWindowToken)
    {
        Dialog dlg = new Dialog(iContext, android.R.style.Theme_Black_NoTitleBar);

        Window window = dlg.getWindow();
        ColorDrawable drawable = new ColorDrawable(DIM_COLOR);
        window.setBackgroundDrawable(drawable);

        WindowManager.LayoutParams params = window.getAttributes();
        if (aWindowToken != null)
        {
            params.token = aWindowToken;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.dimAmount = 0f;
        window.setAttributes(params);
        dlg.show();
        // This is applied after show() so the layer ends up covering the whole screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        iDimmedDialog = dlg;
    }

    /**
     * The dismiss listener is removed first so that this dismissal, started by the class itself,
     * does not report a finish.
     */
    private void closeCurrDialog()
    {
        if(iCurrDialog != null)
        {
            iCurrDialog.setOnDismissListener(null);
            safeDismiss(iCurrDialog);
            iCurrDialog = null;
        }
    }

    /**
     * Runs when the warning closes without a button, for example a back press, since the dialog is
     * cancelable. It removes the dimming layer and reports the reason currently stored: Skip,
     * unless an earlier finish changed it.
     */
    private DialogInterface.OnDismissListener iOnDismissListener = new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if(iDimmedDialog != null)
                        {
                            safeDismiss(iDimmedDialog);
                            iDimmedDialog= null;
                        }
                        onFinish();
                    }
                };

    private boolean isShowen()
    {
        return (iCurrDialog != null && iCurrDialog.isShowing());
    }

    private int getMinDialogPixels()
    {
        return getPixelsFromDps(iContext, MIN_DIALOG_HEIGHT_DP);
    }

    /**
     * Rounds to the nearest pixel: 180 dp at density 2.0 gives 360.5, which the cast truncates to
     * 360.
     */
    public static int getPixelsFromDps(Context aContent, float aDpUnites)
    {
        float scale = aContent.getResources().getDisplayMetrics().density;
        return (int) (aDpUnites * scale + 0.5f);
    }

    private boolean isShowing()
    {
        return (iCurrDialog != null && iCurrDialog.isShowing());
    }

    private void onFinish()
    {
        if(iFinishListener != null)
            iFinishListener.onFinish(iFinishParmas);
    }

    /**
     * Any throwable from dismiss is swallowed, so the cleanup that follows still runs.
     */
    private void safeDismiss(Dialog aDialog)
    {
        if(aDialog != null)
        {
            try{ aDialog.dismiss(); }catch (Throwable th){}
        }
    }

    /**
     * Every dialog built here uses the caller's window token, which may be null.
     */
    private StyledDialogBuilder createBuilder()
    {
        return new StyledDialogBuilder(iContext).setWindowToken(iParams.windowToken);
    }
}
