/*
 * Draws a filled rectangle over its bounds with its own Paint, which mirrors the color and color
 * filter passed to the overridden setters, instead of using the superclass drawing.
 */
package com.evvofen.android.internal.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

/**
 * simple color drawable with a filter.
 */
public class ColorDrawableWithFilter extends ColorDrawable{

	private int iColor;
	private ColorFilter iFilter;
	
	private Paint iPaint = new Paint();
	
	public ColorDrawableWithFilter() {
		super();
	}
	
	@Override
	public void setColor(int color) {
		super.setColor(color);
		
		iColor = color;
		iPaint.setColor(iColor);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
		
		iFilter = cf;
		iPaint.setColorFilter(iFilter);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// A color of 0 draws nothing.
		if (iColor != 0) {
			canvas.drawRect(getBounds(), iPaint);
		}

	}
	
	
}
