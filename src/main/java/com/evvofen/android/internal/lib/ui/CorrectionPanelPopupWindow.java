package com.evvofen.android.internal.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup laid over the correction panel (the anchor): as wide as the anchor, its top at the
 * anchor's top plus the given offset.
 */
public class CorrectionPanelPopupWindow extends PopupWindow {

	protected Context iContext;

	public CorrectionPanelPopupWindow(Context aContext) {
		super(aContext);
		iContext = aContext;
	}

	/**
	 * aOutsideTouchable lets a touch outside close the popup; aFocusable lets it take the input
	 * focus from the editor.
	 */
	public void show(View aContentView, View aAnchor, int aOffsetY, boolean aOutsideTouchable, boolean aFocusable,
			OnDismissListener aOnDismissListener) {
		setContentView(aContentView);
		setWidth(aAnchor.getWidth());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(aFocusable);
		setOutsideTouchable(aOutsideTouchable);
		// Outside touches reach a popup only when it has a background.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOnDismissListener(aOnDismissListener);

		int[] location = new int[2];
		aAnchor.getLocationInWindow(location);
		showAtLocation(aAnchor, Gravity.NO_GRAVITY, location[0], location[1] + aOffsetY);
	}
}
