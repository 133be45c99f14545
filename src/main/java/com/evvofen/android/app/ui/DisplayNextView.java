package com.evvofen.android.app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * When the first half of a flip ends (the view edge-on), shows the other view and turns it in.
 */
public class DisplayNextView implements Animation.AnimationListener {

	private final boolean iFirstImage;
	private final View iImage1;
	private final View iImage2;

	public DisplayNextView(boolean aFirstImage, View aImage1, View aImage2) {
		iFirstImage = aFirstImage;
		iImage1 = aImage1;
		iImage2 = aImage2;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final View hide = iFirstImage ? iImage1 : iImage2;
		final View show = iFirstImage ? iImage2 : iImage1;
		hide.post(new Runnable() {
			@Override
			public void run() {
				hide.setVisibility(View.GONE);
				show.setVisibility(View.VISIBLE);
				Flip3dAnimation rotation = new Flip3dAnimation(iFirstImage ? -90 : 90, 0,
						show.getWidth() / 2.0f, show.getHeight() / 2.0f);
				rotation.setDuration(500);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				show.startAnimation(rotation);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
