package com.evvofen.android.internal.view;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A first-time tip shown as a bubble over the keyboard.
 */
public class GingerBubble extends PopupWindow {

	public GingerBubble(Context aContext) {
		super(aContext);
	}
}
