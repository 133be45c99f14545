package com.evvofen.android.internal.lib.ui.roboto;

import android.content.Context;
import android.util.AttributeSet;


/**
 * The keyboard's Roboto Light text view, under the name the keyboard's panels and layouts use.
 */
public class TextViewRobotoLight extends com.evvofen.android.keyboard.ui.TextViewRobotoLight {

    public TextViewRobotoLight(Context context) {
        super(context);
    }

    public TextViewRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
