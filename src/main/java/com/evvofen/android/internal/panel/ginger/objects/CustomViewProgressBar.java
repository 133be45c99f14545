package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.evvofen.android.internal.utils.Utils;

/**
 * Round loading spinner: an open arc turning inside the view while it runs. Made with a context
 * alone it runs whenever it is shown; otherwise aManualStart says whether start()/stop() drive it,
 * aStrokeWidth is the arc's width in pixels.
 */
public class CustomViewProgressBar extends View {

	private static final float SWEEP_ANGLE = 270;
	private static final float STEP_ANGLE = 8;

	private final Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF iArcBounds = new RectF();
	private boolean iRunning;
	private float iStartAngle;

	public CustomViewProgressBar(Context aContext) {
		this(aContext, false, Utils.getPixelsFromDps(aContext, 4), Color.GRAY);
	}

	public CustomViewProgressBar(Context aContext, boolean aManualStart, int aStrokeWidth, int aColor) {
		super(aContext);
		iPaint.setStyle(Paint.Style.STROKE);
		iPaint.setStrokeCap(Paint.Cap.ROUND);
		iPaint.setStrokeWidth(aStrokeWidth);
		iPaint.setColor(aColor);
		iRunning = !aManualStart;
	}

	public void start() {
		iRunning = true;
		invalidate();
	}

	public void stop() {
		iRunning = false;
		invalidate();
	}

	public boolean isRunning() {
		return iRunning;
	}

	/**
	 * Each frame draws the arc a step further round and asks for the next frame; a hidden view is
	 * not drawn, so it stops turning until shown again.
	 */
	@Override
	protected void onDraw(Canvas aCanvas) {
		if (!iRunning) {
			return;
		}
		float inset = iPaint.getStrokeWidth() / 2;
		iArcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		aCanvas.drawArc(iArcBounds, iStartAngle, SWEEP_ANGLE, false, iPaint);
		iStartAngle = (iStartAngle + STEP_ANGLE) % 360;
		postInvalidateOnAnimation();
	}
}
