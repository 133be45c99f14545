/*
 * Flips between two views with a 3D rotation. Each call to show rotates the current view by 90
 * degrees, with the direction alternating between calls, and passes both views and the current
 * side to a DisplayNextView animation listener. isFirstImage records which view is currently in
 * front.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class FlipImage {

    private View                image1;
    private View                image2;
    private boolean             isFirstImage = true;

    public FlipImage(final Context aContext, final View viewA, final View viewB) {

        image1 = viewA;
        image2 = viewB;

        // The second view starts hidden, so only the first is visible.
        image2.setVisibility(View.GONE);
    }

    public void show() {
        // The first view turns from 0 to 90 and the second from 0 to -90; the flag flips after the
        // animation is set up, so the listener gets the side from before the flip.
        if (isFirstImage) {
            applyRotation(0, 90);
            isFirstImage = !isFirstImage;
        } else {
            applyRotation(0, -90);
            isFirstImage = !isFirstImage;
        }
    }

    private void applyRotation(float start, float end) {
        // Find the center of the container
        final float centerX = image1.getWidth() / 2.0f;
        // The pivot is the first view's centre even when the second view is the one animated.
        final float centerY = image1.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation

        final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(500);
        // fillAfter keeps the final rotation applied after the 500 ms animation ends.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(isFirstImage, image1, image2));

        if (isFirstImage)
            image1.startAnimation(rotation);
        else
            image2.startAnimation(rotation);
    }
}
