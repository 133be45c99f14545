/*
 * Loader view that animates three square frames cut from one horizontal strip bitmap. A runnable
 * that reposts itself on the view's queue advances one frame every 750 ms. The runnable is removed
 * on detach and posted again on attach, so one copy runs while the view is attached.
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

public class GingerStoreProgressView extends View {
    /**
     * Static cache decoded on the first construction and shared by all instances.
     */
    static Bitmap sFramesBitmap;
    /**
     * Frames are taken as squares of the strip's height, and frame i starts at x = i*SIZE; for
     * example, a height of 40 puts frame 2 at x 80 to 120.
     */
    int SIZE = 0;
    int iFrameIndex = 0;

    final int FrameCount = 3;

    Rect iRectDist;
    Rect iRectSrc;
    Runnable iFrameRunnable;

    @TargetApi(11)
    public GingerStoreProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= 11) {
            // Disable hardware acceleration for this view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (sFramesBitmap == null) {
            sFramesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.page_loader);
        }

        SIZE = sFramesBitmap.getHeight();

        iRectDist = new Rect(0, 0, SIZE, SIZE);
        iRectSrc = new Rect(0, 0, SIZE, SIZE);

        iFrameRunnable = new Runnable() {
            @Override
            public void run() {
                // Cycles 0, 1, 2, 0 and invalidates even when the view is hidden.
                iFrameIndex = (iFrameIndex + 1) % FrameCount;
                invalidate();
                postDelayed(this, 750);
            }
        };
        postDelayed(iFrameRunnable, 750);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the frames that a detach stopped, without a second copy of the runnable.
        removeCallbacks(iFrameRunnable);
        postDelayed(iFrameRunnable, 750);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The runnable reposts itself, so it is removed here or it keeps the view alive.
        removeCallbacks(iFrameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        iRectSrc.offsetTo(iFrameIndex*SIZE, 0);
        canvas.drawBitmap(sFramesBitmap, iRectSrc, iRectDist, null);
    }
}
