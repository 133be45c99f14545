/*
 * Adapts an Appnext Interstitial to InterstitialAdInterface. The constructor registers this object
 * for the clicked, closed, error, loaded and opened callbacks. Each callback is turned into the
 * matching InterstitialAdListener call, but only when a listener has been set.
 */
package com.evvofen.android.internal.ads.Interstitial;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

class AppnextInterstitialAd extends InterstitialAdInterface implements OnAdClicked, OnAdClosed, OnAdError, OnAdLoaded, OnAdOpened {
	public static final String PROVIDER = "Appnext";

	private final Interstitial iAppnextAd;

	public AppnextInterstitialAd(Context aContext, String aPlacementId) {
		iAppnextAd = new Interstitial(aContext, aPlacementId);
		// Lets the back button close the ad, which then arrives as onAdClosed.
		iAppnextAd.setBackButtonCanClose(true);
		iAppnextAd.setOnAdClickedCallback(this);
		iAppnextAd.setOnAdClosedCallback(this);
		iAppnextAd.setOnAdErrorCallback(this);
		iAppnextAd.setOnAdLoadedCallback(this);
		iAppnextAd.setOnAdOpenedCallback(this);
	}

	@Override
	public void loadAd() {
		iAppnextAd.loadAd();
	}

	@Override
	public boolean isAdLoaded() {
		return iAppnextAd.isAdLoaded();
	}

	@Override
	public void show() {
		iAppnextAd.showAd();
	}

	@Override
	public void destroy() {
		// Facebook has full destroy, but Appnext doesn't
	}

	@Override
	public String getProvider() {
		return PROVIDER;
	}

	@Override
	public void adClicked() {
		if (iListener != null) {
			iListener.onAdClicked();
		}
	}

	/**
	 * Maps to a dismissal, which makes AppInterstitialAd destroy the ad.
	 */
	@Override
	public void onAdClosed() {
		if (iListener != null) {
			iListener.onInterstitialDismissed();
		}
	}

	@Override
	public void adError(final String adError) {
		if (iListener != null) {
			iListener.onError(adError);
		}
	}

	@Override
	public void adLoaded() {
		if (iListener != null) {
			iListener.onAdLoaded();
		}
	}

	/**
	 * Nothing else in this adapter raises an impression, so opening reports both display and
	 * impression, in that order.
	 */
	@Override
	public void adOpened() {
		if (iListener != null) {
			iListener.onInterstitialDisplayed();
			iListener.onLoggingImpression();
		}
	}
}
