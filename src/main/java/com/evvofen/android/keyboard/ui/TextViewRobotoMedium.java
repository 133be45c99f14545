/*
 * TextView that swaps any requested typeface for the Roboto Medium asset, except in the layout
 * editor, where the requested one is kept. The font is created lazily once and held in a static
 * field that all instances share, and each constructor runs Utils.fixLollipopButtons on the new
 * view.
 */
package com.evvofen.android.keyboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvofen.android.internal.utils.Utils;

public class TextViewRobotoMedium extends TextView {
    private static Typeface iMediumFont;
    private static String iMediumFilename = "fonts/Roboto-Medium.ttf";

    public TextViewRobotoMedium(final Context context) {
        super(context);
        Utils.fixLollipopButtons(this);
    }

    public TextViewRobotoMedium(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Utils.fixLollipopButtons(this);
    }

    public TextViewRobotoMedium(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        Utils.fixLollipopButtons(this);
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        if (isInEditMode()) {
            super.setTypeface(tf, style);
        } else {
            Typeface font = getCustomTypeface(style);
            super.setTypeface(font);
        }
    }

    /**
     * The style argument does not change the result; every call returns the one cached medium
     * face, loaded from the assets of the first view that needs it.
     */
    private Typeface getCustomTypeface(final int style) {
        if (iMediumFont == null) {
            iMediumFont = Typeface.createFromAsset(getContext().getAssets(), iMediumFilename);
        }
        return iMediumFont;
    }
}
