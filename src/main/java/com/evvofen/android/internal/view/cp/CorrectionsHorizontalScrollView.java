package com.evvofen.android.internal.view.cp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The scroller of the corrections bar. width holds its last laid-out width, for the scroll
 * offsets that are computed outside a layout pass.
 */
public class CorrectionsHorizontalScrollView extends HorizontalScrollView {

	public int width;

	public CorrectionsHorizontalScrollView(Context context) {
		super(context);
	}

	public CorrectionsHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
	}
}
