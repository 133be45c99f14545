package com.evvofen.android.internal.ads;

import android.view.View;

/**
 * Told, for a requested ad view, that an ad was placed in it (with no properties for an offline
 * ad) or why none could be.
 */
public interface AdsListener {

	void onSuccess(View aAdView, AdProperties aAdProperties);

	void onError(View aAdView, String aError);
}
