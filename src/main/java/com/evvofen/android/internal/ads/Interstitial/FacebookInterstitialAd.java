/*
 * Adapts a Facebook InterstitialAd to InterstitialAdInterface. It registers itself as the SDK's
 * listener and turns each SDK callback into the matching InterstitialAdListener call when a
 * listener is set.
 */
package com.evvofen.android.internal.ads.Interstitial;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

class FacebookInterstitialAd extends InterstitialAdInterface implements com.facebook.ads.InterstitialAdListener {
	public static final String PROVIDER = "Facebook";

	private final com.facebook.ads.InterstitialAd iFacebookAd;

	public FacebookInterstitialAd(final Context aContext, final String aPlacementId) {
		iFacebookAd = new com.facebook.ads.InterstitialAd(aContext, aPlacementId);
		iFacebookAd.setAdListener(this);
	}

	@Override
	public void loadAd() {
		iFacebookAd.loadAd();
	}

	@Override
	public boolean isAdLoaded() {
		return iFacebookAd.isAdLoaded();
	}

	@Override
	public void show() {
		iFacebookAd.show();
	}

	@Override
	public void destroy() {
		// Unlike the Appnext adapter, this passes destroy on to the SDK ad.
		iFacebookAd.destroy();
	}

	@Override
	public String getProvider() {
		return PROVIDER;
	}

	@Override
	public void onInterstitialDisplayed(final Ad aAd) {
		if (iListener != null) {
			iListener.onInterstitialDisplayed();
		}
	}

	@Override
	public void onInterstitialDismissed(final Ad aAd) {
		if (iListener != null) {
			iListener.onInterstitialDismissed();
		}
	}

	@Override
	public void onError(final Ad aAd, final AdError aAdError) {
		if (iListener != null) {
			// Only the error message text is passed on, and AppInterstitialAd then destroys the
			// ad.
			iListener.onError(aAdError.getErrorMessage());
		}
	}

	@Override
	public void onAdLoaded(final Ad aAd) {
		if (iListener != null) {
			iListener.onAdLoaded();
		}
	}

	@Override
	public void onAdClicked(final Ad aAd) {
		if (iListener != null) {
			iListener.onAdClicked();
		}
	}

	public void onLoggingImpression(final Ad aAd) {
		if (iListener != null) {
			iListener.onLoggingImpression();
		}
	}
}
