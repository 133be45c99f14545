/*
 * Base class for provider adapters: subclasses implement the five operations and report events
 * through iListener, which AppInterstitialAd sets in its constructor.
 */
package com.evvofen.android.internal.ads.Interstitial;

public abstract class InterstitialAdInterface {
	InterstitialAdListener iListener;

	void setAdListener(final InterstitialAdListener aListener) {
		this.iListener = aListener;
	}

	abstract void loadAd();

	abstract boolean isAdLoaded();

	abstract void show();

	abstract void destroy();

	abstract String getProvider();
}
