/*
 * An AlertDialog builder that, by default, replaces the plain title with a TextView banner of
 * white text on a primary color. It can also enforce a minimum content height and attach the
 * dialog to a given window token. useStyledTitle and setPrimaryColor are read when setTitle runs,
 * so they must be called before setTitle to affect it. The height and token are held until create
 * applies them to the built dialog.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvofen.android.internal.R;

public class StyledDialogBuilder extends AlertDialog.Builder {

    private boolean iUseStyledTitle = true;
    /**
     * Null means create sets no minimum height.
     */
    private Integer iMinHeight = null;
    /**
     * When non-null, create makes the dialog an attached-dialog window bound to this token.
     */
    private IBinder iWindowToken = null;
    private int iPrimaryColor;
    private final int iTitleTextColor;

    public StyledDialogBuilder(Context context) {
        super(context, R.style.AppAlertDialogStyle);
        iPrimaryColor = context.getResources().getColor(R.color.ginger_sdk_text_ginger_blue);
        iTitleTextColor = Color.WHITE;
    }

    /**
     * when true, this replaces the standard title with a custom styled title view
     */
    public StyledDialogBuilder useStyledTitle(boolean aUse) { iUseStyledTitle = aUse; return this; }

    public StyledDialogBuilder setPrimaryColor(int aPrimaryColor) { iPrimaryColor = aPrimaryColor; return this; }

    /**
     * With styled titles on, the text goes into a custom title view. An empty or null title then
     * adds no title view at all.
     */
    @Override
    public StyledDialogBuilder setTitle(CharSequence title) {
        if (!iUseStyledTitle) {
            super.setTitle(title);
        }
        else {
            setCustomTitle(title);
        }
        return this;
    }

    @Override
    public StyledDialogBuilder setTitle(int title) {
        if (!iUseStyledTitle) {
            super.setTitle(title);
        }
        else {
            // The resource is resolved to a string first, because the styled path works on text.
            setCustomTitle(getContext().getString(title));
        }
        return this;
    }

    public StyledDialogBuilder setWindowMinHeight(int aMinHeight) { iMinHeight = aMinHeight; return this; }

    public StyledDialogBuilder setWindowToken(IBinder aWindowToken) { iWindowToken = aWindowToken; return this; }

    @Override
    public AlertDialog create() {
        AlertDialog retVal = super.create();
        if (iMinHeight != null) {
            // The minimum height is set on the window's content view, so it applies to the
            // dialog's whole body rather than to one child view.
            retVal.getWindow().findViewById(android.R.id.content).setMinimumHeight(iMinHeight);
        }

        if (iWindowToken != null) {
            Window window = retVal.getWindow();
            WindowManager.LayoutParams params = retVal.getWindow().getAttributes();
            // An attached-dialog window is tied to the window whose token it carries, so the type
            // and the token are set together.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            params.token = iWindowToken;
            window.setAttributes(params);
        }
        return retVal;
    }

    private void setCustomTitle(CharSequence aTitle) {
        // Padding is given in dp and converted to pixels: 24 dp on the sides, 12 dp at the bottom,
        // and three times that, 36 dp, on top.
        if (!TextUtils.isEmpty(aTitle)) {
            TextView tv = new TextView(getContext());
            tv.setText(aTitle);
            tv.setTextColor(iTitleTextColor);
            // getDimension already returns pixels, so the size is applied in PX units to avoid
            // scaling it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.styled_dialog_title_size));
            tv.setTypeface(FontUtils.getTypefaceRobotoLight(getContext()));
            tv.setBackgroundColor(iPrimaryColor);
            int paddingSides = getPixelsFromDps(getContext(), 24);
            int paddingBottom = getPixelsFromDps(getContext(), 12);
            int paddingTop = paddingBottom * 3;
            tv.setPadding(paddingSides, paddingTop, paddingSides, paddingBottom);
            setCustomTitle(tv);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 12 dp at density
     * 1.33 gives 15.96, plus 0.5 is 16.46, which casts to 16.
     */
    public static int getPixelsFromDps(Context aContent, float aDpUnites) {
        final float scale = aContent.getResources().getDisplayMetrics().density;
        return (int) (aDpUnites * scale + 0.5f);
    }

}
