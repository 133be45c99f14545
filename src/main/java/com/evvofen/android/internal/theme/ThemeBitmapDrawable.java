/*
 * A bitmap drawable that records the theme id and image name it was built for, so a drawing
 * failure can be traced back to them.
 */
package com.evvofen.android.internal.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class ThemeBitmapDrawable extends BitmapDrawable {

    private final String iImageName;
    private final String iThemeID;

    public ThemeBitmapDrawable(Resources aResource, Bitmap aBitmap, String aThemeID, String aImageName) {
        super(aResource, aBitmap);
        this.iThemeID = aThemeID;
        this.iImageName = aImageName;
    }

    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (RuntimeException ex) {
            throw new RuntimeException("Exception happened during draw() of \"" + iImageName + "\" for theme id: " + this.iThemeID, ex);
        }
    }
}
