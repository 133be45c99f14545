// Stand-in for the colour picker library's com.flask.colorpicker.ColorPickerView (not served): a wheel of colour dots, hue by angle and saturation by ring; a touch picks the nearest dot.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	/**
	 * Only CIRCLE is defined in this stub; the library's WHEEL_TYPE also has FLOWER.
	 */
	public enum WHEEL_TYPE {
		CIRCLE
	}

	private final Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int iDensity = 10;
	private int iSelectedColor = Color.WHITE;
	private float[] iDotX = new float[0];
	private float[] iDotY = new float[0];
	private int[] iDotColor = new int[0];
	private float iDotRadius;
	private int iSelectedDot = -1;

	public ColorPickerView(Context aContext) {
		super(aContext);
	}

	public void setDensity(int aDensity) {
		iDensity = Math.max(2, aDensity);
		layoutDots();
	}

	public void setInitialColor(int aColor) {
		iSelectedColor = aColor;
		// The initial colour is returned as the pick until a touch, but no dot is marked. The
		// library instead selects the wheel circle nearest that colour.
		iSelectedDot = -1;
		invalidate();
	}

	public int getSelectedColor() {
		return iSelectedColor;
	}

	@Override
	protected void onMeasure(int aWidthSpec, int aHeightSpec) {
		int width = MeasureSpec.getSize(aWidthSpec);
		int height = MeasureSpec.getMode(aHeightSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, MeasureSpec.getSize(aHeightSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
		layoutDots();
	}

	/** Ring 0 is the white centre; ring i holds 6 * i dots of saturation i / (rings - 1). */
	private void layoutDots() {
		int rings = iDensity;
		int count = 1 + 3 * rings * (rings - 1);
		iDotX = new float[count];
		iDotY = new float[count];
		iDotColor = new int[count];
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float step = Math.min(cx, cy) / (rings - 0.5f);
		iDotRadius = step * 0.45f;
		int n = 0;
		for (int ring = 0; ring < rings; ring++) {
			int dots = ring == 0 ? 1 : 6 * ring;
			for (int i = 0; i < dots; i++) {
				double angle = 2 * Math.PI * i / dots;
				iDotX[n] = cx + (float) (Math.cos(angle) * ring * step);
				iDotY[n] = cy - (float) (Math.sin(angle) * ring * step);
				iDotColor[n] = Color.HSVToColor(new float[] {(float) Math.toDegrees(angle), ring / (float) (rings - 1), 1f});
				n++;
			}
		}
		iSelectedDot = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		for (int i = 0; i < iDotColor.length; i++) {
			iPaint.setStyle(Paint.Style.FILL);
			iPaint.setColor(iDotColor[i]);
			aCanvas.drawCircle(iDotX[i], iDotY[i], iDotRadius, iPaint);
		}
		if (iSelectedDot >= 0) {
			iPaint.setStyle(Paint.Style.STROKE);
			iPaint.setStrokeWidth(iDotRadius / 3);
			iPaint.setColor(Color.BLACK);
			aCanvas.drawCircle(iDotX[iSelectedDot], iDotY[iSelectedDot], iDotRadius, iPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		int action = aEvent.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			int nearest = -1;
			float best = Float.MAX_VALUE;
			for (int i = 0; i < iDotColor.length; i++) {
				float dx = iDotX[i] - aEvent.getX();
				float dy = iDotY[i] - aEvent.getY();
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = i;
				}
			}
			if (nearest >= 0) {
				iSelectedDot = nearest;
				iSelectedColor = iDotColor[nearest];
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(aEvent);
	}
}
