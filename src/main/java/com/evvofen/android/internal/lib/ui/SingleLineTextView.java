package com.evvofen.android.internal.lib.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One-line label whose text shrinks to fit its width, from the size it was given down to a
 * minimum size (10dp unless set). Text still too long is cut as set by setTruncateAt.
 */
public class SingleLineTextView extends TextView {

	private float iMaxTextSize;
	private float iMinTextSize;

	public SingleLineTextView(Context aContext) {
		super(aContext);
		init();
	}

	public SingleLineTextView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		init();
	}

	public SingleLineTextView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		iMaxTextSize = getTextSize();
		iMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	}

	public void setMinFontSizeDP(float aMinSizeDp) {
		iMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aMinSizeDp, getResources().getDisplayMetrics());
		fitText();
	}

	public void setTruncateAt(TextUtils.TruncateAt aWhere) {
		setEllipsize(aWhere);
	}

	@Override
	public void setTextSize(int aUnit, float aSize) {
		super.setTextSize(aUnit, aSize);
		iMaxTextSize = getTextSize();
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence aText, int aStart, int aLengthBefore, int aLengthAfter) {
		super.onTextChanged(aText, aStart, aLengthBefore, aLengthAfter);
		fitText();
	}

	/**
	 * Steps down one pixel at a time from the given size until the text fits or the minimum is
	 * reached.
	 */
	private void fitText() {
		int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Not laid out yet (or still constructing): onSizeChanged fits it later.
		if (available <= 0 || iMaxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = iMaxTextSize;
		paint.setTextSize(size);
		while (size > iMinTextSize && paint.measureText(text) > available) {
			size = Math.max(iMinTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
