/*
 * Spins an image around its centre while a loading layout is visible, checking the layout once a
 * second and stopping and hiding the image once it is no longer shown.
 */
package com.evvofen.android.app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class GLoadingAnimation {

	protected static final long CHECK_EVERY = 1000;

	public void startLoadingAnimation(final View layoutLoading, final ImageView imageLoading) {
		// Measured without constraints so a pivot is available before layout; the pivot is half of
		// each measured size.
		imageLoading.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int x = imageLoading.getMeasuredWidth() / 2;
		int y = imageLoading.getMeasuredHeight() / 2;

		// The pivot values are in pixels relative to the image.
		final Animation animation = new RotateAnimation(0.0f, 360.0f, x, y);
		animation.setDuration(800);
		// Each turn takes 800 ms and repeats 1000 times, about 13 minutes in total, unless it is
		// cancelled earlier.
		animation.setRepeatCount(1000);
		animation.setRepeatMode(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		imageLoading.setVisibility(View.VISIBLE);
		imageLoading.startAnimation(animation);

		// Keep spinning while the loading layout is shown, then stop and hide the image
		layoutLoading.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (layoutLoading.isShown()) {
					// Checks again after CHECK_EVERY ms; isShown is also false when an ancestor is
					// hidden or the view is detached.
					layoutLoading.postDelayed(this, CHECK_EVERY);
				} else {
					animation.cancel();
					imageLoading.setVisibility(View.GONE);
				}
			}
		}, CHECK_EVERY);
	}

}
