/*
 * Nine-patch drawable that keeps its source bitmap for getBitmap and remembers a theme id and an
 * image name. Its draw hands off to the platform drawing, and if that throws a RuntimeException it
 * throws a new one that names the image and the theme and keeps the original as the cause.
 */
package com.evvofen.android.internal.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class GingerNinePatchDrawable extends NinePatchDrawable {
	private final String iThemeID;
	private final String iImageName;
	private Bitmap iBitmap;

	public GingerNinePatchDrawable(Resources res, Bitmap bitmap, byte[] chunk, Rect padding, String srcName, String aThemeID, String aImageName) {
		super(res, bitmap, chunk, padding, srcName);
		iBitmap = bitmap;
		iThemeID = aThemeID;
		iImageName = aImageName;	
	}
	
	public Bitmap getBitmap() {
		return iBitmap;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		} catch (RuntimeException e) {
			throw new RuntimeException("Exception happened during draw() of \"" + iImageName  + "\" for theme id: " + iThemeID, e);
		}
	}
}
