/*
 * TextView that replaces whatever typeface is requested with the Roboto Regular asset, except in
 * the layout editor, where the requested typeface is kept. The font is loaded on first use and
 * cached in a static field that all instances share, and each constructor runs
 * Utils.fixLollipopButtons on the new view.
 */
package com.evvofen.android.keyboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvofen.android.internal.utils.Utils;

public class TextViewRoboto extends TextView {
    private static Typeface iLightFont;
    private static String iLightFilename = "fonts/Roboto-Regular.ttf";

    public TextViewRoboto(final Context context) {
        super(context);
        Utils.fixLollipopButtons(this);
    }

    public TextViewRoboto(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Utils.fixLollipopButtons(this);
    }

    public TextViewRoboto(final Context context, final AttributeSet attrs,
                          final int defStyle) {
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
     * The style argument does not choose a face; every call returns the single cached Typeface,
     * created from the assets of whichever view first needs it.
     */
    private Typeface getCustomTypeface(final int style) {
        if (iLightFont == null) {
            iLightFont = Typeface
                    .createFromAsset(getContext().getAssets(), iLightFilename);
        }
        return iLightFont;
    }
}
