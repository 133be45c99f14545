package com.evvofen.android.app.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The favorites list. While a row is swiped open, a touch on the list only closes it again: that
 * whole gesture is kept from the rows and the swipe listener.
 */
public class CustomList extends ListView {

	private FavoritsFragment iFavoritsFragment;
	private boolean iClosingGesture;

	public CustomList(Context aContext) {
		super(aContext);
	}

	public CustomList(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public CustomList(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	public void setFavoritsFragment(FavoritsFragment aFavoritsFragment) {
		iFavoritsFragment = aFavoritsFragment;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent aEvent) {
		if (aEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			iClosingGesture = iFavoritsFragment != null && iFavoritsFragment.getIsOnDraggedItem();
			if (iClosingGesture) {
				iFavoritsFragment.releaseEditMode(true);
			}
		}
		return iClosingGesture || super.dispatchTouchEvent(aEvent);
	}
}
