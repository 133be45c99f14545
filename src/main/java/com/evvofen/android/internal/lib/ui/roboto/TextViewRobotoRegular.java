package com.evvofen.android.internal.lib.ui.roboto;

import android.content.Context;
import android.util.AttributeSet;

import com.evvofen.android.keyboard.ui.TextViewRoboto;

/**
 * The keyboard's Roboto Regular text view, under the name the keyboard's panels and layouts use.
 */
public class TextViewRobotoRegular extends TextViewRoboto {

    public TextViewRobotoRegular(Context context) {
        super(context);
    }

    public TextViewRobotoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
