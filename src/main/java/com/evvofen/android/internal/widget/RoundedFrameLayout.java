/*
 * Clips everything it draws, children included, to a rounded rectangle of its own size, 2dp
 * corners by default. The path is built lazily in draw() and rebuilt after a size or radius
 * change.
 */
package com.evvofen.android.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvofen.android.internal.utils.Utils;

public class RoundedFrameLayout extends FrameLayout {
	Path iPath;
	float iCornerSize;
	public RoundedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		iCornerSize = Utils.getPixelsFromDps(context, 2);
		// Without this the framework may skip draw(), and the clipping would not apply.
		setWillNotDraw(false);
	}
	
	public void setRoundCornersSize(float aCornerSize) {
		if(iCornerSize != aCornerSize) {
			iCornerSize = aCornerSize;
			// No redraw is requested, so the new radius shows at the next draw.
			iPath = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (iPath == null) {
			iPath = new Path();
			iPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), iCornerSize, iCornerSize, Path.Direction.CW);
		}
		canvas.save();
		canvas.clipPath(iPath);
		super.draw(canvas);
		canvas.restore();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		iPath = null;
	}
}
