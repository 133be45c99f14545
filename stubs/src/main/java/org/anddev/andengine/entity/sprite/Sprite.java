// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.sprite.Sprite: an entity the size of its texture region, drawn as a plain outlined box.
package org.anddev.andengine.entity.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class Sprite extends Shape {

	protected final TextureRegion mTextureRegion;

	public Sprite(final float pX, final float pY, final TextureRegion pTextureRegion) {
		this(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTextureRegion);
	}

	protected Sprite(final float pX, final float pY, final float pWidth, final float pHeight, final TextureRegion pTextureRegion) {
		super(pX, pY, pWidth, pHeight);
		this.mTextureRegion = pTextureRegion;
	}

	@Override
	protected void drawSelf(final Canvas pCanvas) {
		super.drawSelf(pCanvas);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setStrokeWidth(2);
		this.mPaint.setColor(Color.DKGRAY);
		pCanvas.drawRect(this.mX, this.mY, this.mX + this.mWidth, this.mY + this.mHeight, this.mPaint);
	}

	/** Fills the whole canvas with this sprite's colour, as a scene background. */
	public void drawAsBackground(final Canvas pCanvas) {
		pCanvas.drawColor(this.getColor());
	}
}
