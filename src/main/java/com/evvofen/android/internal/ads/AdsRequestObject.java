package com.evvofen.android.internal.ads;

import android.view.View;

/**
 * One view to fill in an AdsManager.getAd request, with the listener told how it went.
 */
public class AdsRequestObject {

	public final View view;
	public final AdsListener adListener;
	/**
	 * Fetch the ad image at once, even while the view is not attached to a window yet.
	 */
	public boolean prefetchAdImageBeforeViewAttachToWindow;
	/**
	 * The loaded ad bitmap is shown as it is: AdsManager neither resizes it nor recycles it.
	 */
	public boolean unmanagedBitmap;

	public AdsRequestObject(View aView, AdsListener aAdListener) {
		view = aView;
		adListener = aAdListener;
	}
}
