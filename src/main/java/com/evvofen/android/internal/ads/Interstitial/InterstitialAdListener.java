/*
 * Provider-neutral ad events that the adapters raise and AppInterstitialAd can pass on.
 */
package com.evvofen.android.internal.ads.Interstitial;

public interface InterstitialAdListener {
	void onAdLoaded();

	void onLoggingImpression();

	void onError(String adError);

	void onAdClicked();

	void onInterstitialDisplayed();

	void onInterstitialDismissed();
}
