/*
 * A ScrollView that stores a maximum scroller height and a recalculation flag. calcHeightNow sets
 * the flag and requests a redraw, and onDraw only delegates to ScrollView.
 */
package com.evvofen.android.internal.view.rephrase;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomRephraseScrollView extends ScrollView {

	private boolean iCalcHeight=true;
	private int iMaxHeightForScroller=0;

	public CustomRephraseScrollView(Context context) {
		super(context);
	}
	public CustomRephraseScrollView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	public void setMaxHeightForScroller(int aMaxHeightForScroller){
		iMaxHeightForScroller=aMaxHeightForScroller;
	}

	public void calcHeightNow(){
		iCalcHeight=true;
		// postInvalidate can be called from any thread; it queues the redraw on the view's UI
		// thread.
		postInvalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
