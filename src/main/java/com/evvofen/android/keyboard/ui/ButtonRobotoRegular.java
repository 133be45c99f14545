/*
 * A button that sets one font, loaded from the app's assets, whenever a typeface is set with a
 * style. The framework's own typeface is used only in the layout editor. Each constructor passes
 * the new button to Utils.fixLollipopButtons.
 */
package com.evvofen.android.keyboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.evvofen.android.internal.utils.Utils;

public class ButtonRobotoRegular extends Button {
	///////////////////////////////////////
	/////////// static  members //////////
	//////////////////////////////////////
	private static Typeface iRegularFont;
	private static String iRegularFilename="fonts/Roboto-Regular.ttf"; 

	///////////////////////////////////////
	/////////// constructors  //////////
	//////////////////////////////////////
	public ButtonRobotoRegular(Context context) {
		super(context);
	    Utils.fixLollipopButtons(this);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		Utils.fixLollipopButtons(this);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Utils.fixLollipopButtons(this);
	}

	
	///////////////////////////////////////
	/////////// public methods   //////////
	//////////////////////////////////////
	public void setTypeface(Typeface tf, int style) {
		// In the layout editor the asset font is not loaded, and the requested typeface and style
		// go straight to the framework.
		if (this.isInEditMode()) {
			super.setTypeface(tf, style);
			return;
		}
		// Outside edit mode the style argument is not used, so bold or italic requests still get
		// the same font.
		Typeface font=getCustomTypeface(style);
		super.setTypeface(font);
	}
	
	///////////////////////////////////////
	/////////// private methods  //////////
	//////////////////////////////////////
	private Typeface getCustomTypeface(int style) {
		// Loaded lazily on first use through the view's own context assets.
		if (iRegularFont==null) {
			iRegularFont=Typeface.createFromAsset(getContext().getAssets(),iRegularFilename);
		}
		
		return iRegularFont;
	}
}
