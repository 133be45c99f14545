// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.text.Text: a line of text in a font; its size is the text's size.
package org.anddev.andengine.entity.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.font.Font;

public class Text extends Shape {

	protected final Font mFont;
	private String mText;

	public Text(final float pX, final float pY, final Font pFont, final String pText) {
		super(pX, pY, pFont.getStringWidth(pText), pFont.getLineHeight());
		this.mFont = pFont;
		this.mText = pText;
	}

	protected void updateText(final String pText) {
		this.mText = pText;
		this.mWidth = this.mFont.getStringWidth(pText);
	}

	/** The font's colour tinted by this entity's colour. */
	@Override
	protected void drawSelf(final Canvas pCanvas) {
		final Paint paint = this.mFont.getPaint();
		final int fontColor = paint.getColor();
		final int tint = this.getColor();
		paint.setColor(Color.argb(Color.alpha(fontColor) * Color.alpha(tint) / 255, Color.red(fontColor) * Color.red(tint) / 255,
				Color.green(fontColor) * Color.green(tint) / 255, Color.blue(fontColor) * Color.blue(tint) / 255));
		pCanvas.drawText(this.mText, this.mX, this.mY - paint.getFontMetrics().ascent, paint);
	}
}
