// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.shape.Shape: an entity with a size, drawn as a filled rectangle, that can collide and be touched.
package org.anddev.andengine.entity.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.input.touch.TouchEvent;

public abstract class Shape extends Entity {

	protected float mWidth;
	protected float mHeight;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Shape(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getWidth() {
		return this.mWidth;
	}

	public float getHeight() {
		return this.mHeight;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	/** True when the two shapes' rectangles overlap. */
	public boolean collidesWith(final Shape pOther) {
		return this.mX < pOther.mX + pOther.mWidth && pOther.mX < this.mX + this.mWidth
				&& this.mY < pOther.mY + pOther.mHeight && pOther.mY < this.mY + this.mHeight;
	}

	public boolean contains(final float pX, final float pY) {
		return pX >= this.mX && pX <= this.mX + this.mWidth && pY >= this.mY && pY <= this.mY + this.mHeight;
	}

	/** Called when a touch falls on this shape, registered as a touch area; true if it was handled. */
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}

	@Override
	protected void drawSelf(final Canvas pCanvas) {
		this.mPaint.setStyle(Paint.Style.FILL);
		this.mPaint.setColor(this.getColor());
		pCanvas.drawRect(this.mX, this.mY, this.mX + this.mWidth, this.mY + this.mHeight, this.mPaint);
	}
}
