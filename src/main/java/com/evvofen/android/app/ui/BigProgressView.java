/*
 * Draws a looping three-frame spinner from one strip image shared by all instances, moving to the
 * next frame every 750 ms by redrawing with a shifted source rectangle.
 */
package com.evvofen.android.app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evvofen.android.page.R;

public class BigProgressView extends View {

    /**
     * Frame side in pixels, taken from the strip's height, so each frame is treated as square.
     */
    int SIZE = 0;

    int iFrameIndex = 0;
    final int FrameCount = 3;
    Rect iRectSrc;
    Rect iRectDist;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BigProgressView(Context aContext, AttributeSet aAttributeSet) {
        super(aContext, aAttributeSet);

        if (Build.VERSION.SDK_INT >= 11)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Decoded once and then shared through the static field by every later instance.
        if (sFramesBitmap == null)
            sFramesBitmap = BitmapFactory.decodeResource(aContext.getResources(), R.drawable.throbber_128);
        SIZE = sFramesBitmap.getHeight();

        iRectDist = new Rect(0, 0, SIZE, SIZE);
        iRectSrc = new Rect(0, 0, SIZE, SIZE);

        postDelayed(new Runnable() {

            @Override
            public void run() {

                // Cycles 0, 1, 2, 0 and so on; the runnable reposts itself after each step.
                iFrameIndex = (iFrameIndex + 1) % FrameCount;

                invalidate();

                postDelayed(this, 750);
            }
        }, 750);

    }

    static Bitmap sFramesBitmap;

    @Override
    protected void onDraw(Canvas aCanvas) {

        // Frame 2 reads x from 2*SIZE to 3*SIZE of the strip, so with SIZE 128 that is 256 to 384.
        iRectSrc.offsetTo(SIZE * iFrameIndex, 0);
        aCanvas.drawBitmap(sFramesBitmap, iRectSrc, iRectDist, null);
    }
}
