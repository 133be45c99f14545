/*
 * Draws a normal text view and then, when the flag is on, a straight line across the first line of
 * its text. The line uses this view's own paint color and stroke width, and each setter redraws
 * the view.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Price label that can draw a line through its text, for the price before a discount.
 */
public class TextViewPrice extends TextView {

	/**
	 * An anti-aliased paint for the strike line. Its color and stroke width keep the Paint
	 * defaults until the setters change them.
	 */
	private final Paint iStrikeThruPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean iStrikeThruVisible;

	public TextViewPrice(Context aContext) {
		super(aContext);
	}

	public TextViewPrice(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public TextViewPrice(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	public void setDiscountStrikeThruVisibile(boolean aVisible) {
		iStrikeThruVisible = aVisible;
		invalidate();
	}

	public void setDiscountStrikeThruColor(int aColor) {
		iStrikeThruPaint.setColor(aColor);
		invalidate();
	}

	public void setDiscountStrikeThruWidth(float aWidth) {
		iStrikeThruPaint.setStrokeWidth(aWidth);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);

		Layout layout = getLayout();
		// Skipped before the first layout pass, while getLayout is null, and for empty text.
		if (iStrikeThruVisible && layout != null && getText().length() > 0) {
			// Across the first line's text, at its middle height
			float left = getTotalPaddingLeft() + layout.getLineLeft(0);
			float right = getTotalPaddingLeft() + layout.getLineRight(0);
			// Layout offsets are relative to the text area, so the padding is added. For example,
			// top padding 4 with line top 0 and bottom 20 gives y = 4 + 10 = 14.
			float y = getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
			aCanvas.drawLine(left, y, right, y, iStrikeThruPaint);
		}
	}
}
