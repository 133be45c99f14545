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

/**
 * Eight-frame loader drawn from one horizontal strip of square frames, each as wide as the bitmap
 * is high.
 */
public class GingerStoreDownloadProductIndicator extends View {
    /**
     * Decoded once per process and shared by every instance.
     */
    static Bitmap sFramesBitmap;
    int SIZE = 0;
    int iFrameIndex = 0;

    final int FrameCount = 8;

    Rect iRectDist;
    Rect iRectSrc;
    Runnable iFrameRunnable;

    @TargetApi(11)
    public GingerStoreDownloadProductIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= 11) {
            // Disable hardware acceleration for this view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (sFramesBitmap == null) {
            sFramesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.theme_loader);
        }

        SIZE = sFramesBitmap.getHeight();

        iRectDist = new Rect(0, 0, SIZE, SIZE);
        iRectSrc = new Rect(0, 0, SIZE, SIZE);

        iFrameRunnable = new Runnable() {
            @Override
            public void run() {
                // Advances every 125 ms, so one 8-frame cycle takes 1 s. The timer keeps running
                // while the view is hidden; only the redraw is skipped.
                iFrameIndex = (iFrameIndex + 1) % FrameCount;

                // redraw only while the view is shown
                if (isShown() == true)
                    invalidate();

                postDelayed(this, 125);
            }
        };
        postDelayed(iFrameRunnable, 125);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the frames that a detach stopped, without a second copy of the runnable.
        removeCallbacks(iFrameRunnable);
        postDelayed(iFrameRunnable, 125);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The runnable reposts itself, so it is removed here or it keeps the view alive.
        removeCallbacks(iFrameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Frame i starts at x = i*SIZE. With SIZE 40, frame 3 reads x 120 to 160, so the strip
        // must be at least 8*SIZE wide.
        iRectSrc.offsetTo(iFrameIndex*SIZE, 0);
        canvas.drawBitmap(sFramesBitmap, iRectSrc, iRectDist, null);
    }
}
