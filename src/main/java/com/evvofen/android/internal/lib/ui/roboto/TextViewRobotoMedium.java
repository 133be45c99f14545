package com.evvofen.android.internal.lib.ui.roboto;

import android.content.Context;
import android.util.AttributeSet;


/**
 * The keyboard's Roboto Medium text view, under the name the keyboard's panels and layouts use.
 */
public class TextViewRobotoMedium extends com.evvofen.android.keyboard.ui.TextViewRobotoMedium {

    public TextViewRobotoMedium(Context context) {
        super(context);
    }

    public TextViewRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
