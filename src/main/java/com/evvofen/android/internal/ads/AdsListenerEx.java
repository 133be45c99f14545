package com.evvofen.android.internal.ads;

import android.view.View;

/**
 * An AdsListener that is also told when the user taps the ad.
 */
public interface AdsListenerEx extends AdsListener {

	void onAdClicked(View aAdView, AdProperties aAdProperties);
}
