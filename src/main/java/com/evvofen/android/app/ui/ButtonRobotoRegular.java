/*
 * A button that draws its text in a bundled regular font, loaded once from assets and shared by
 * all instances, except in the layout editor, where the requested typeface is kept.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRobotoRegular extends Button {

	private static Typeface iRegularFont;
	private static String iRegularFilename = "fonts/Roboto-Regular.ttf";

	public ButtonRobotoRegular(Context context) {
		super(context);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// The requested style is ignored, so every style maps to the same regular font.
		if (this.isInEditMode()) {
			super.setTypeface(tf, style);
		} else {
			Typeface mTypeface = getCustomTypeface(style);
			super.setTypeface(mTypeface);
		}
	}

	private Typeface getCustomTypeface(int style) {
		// Created on first use and kept in the static field for all later calls.
		if (iRegularFont == null) {
			iRegularFont = Typeface.createFromAsset(getContext().getAssets(), iRegularFilename);
		}
		return iRegularFont;
	}
}
