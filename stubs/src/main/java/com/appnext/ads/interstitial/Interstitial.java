// Stand-in for Appnext's com.appnext.ads.interstitial.Interstitial (Appnext SDK not served): no ad service is reached, so every load reports an error through OnAdError.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

/**
 * Of its five stored callbacks only OnAdError is ever called, posted to the main looper so it
 * fires after loadAd returns; unlike the real SDK, isAdLoaded never turns true.
 */
public class Interstitial {

	public static final String NO_ADS = "No ads";

	private final String iPlacementId;
	private boolean iBackButtonCanClose;
	private OnAdClicked iOnAdClicked;
	private OnAdClosed iOnAdClosed;
	private OnAdError iOnAdError;
	private OnAdLoaded iOnAdLoaded;
	private OnAdOpened iOnAdOpened;

	public Interstitial(Context aContext, String aPlacementId) {
		iPlacementId = aPlacementId;
	}

	public void setBackButtonCanClose(boolean aCanClose) {
		iBackButtonCanClose = aCanClose;
	}

	public void setOnAdClickedCallback(OnAdClicked aCallback) {
		iOnAdClicked = aCallback;
	}

	public void setOnAdClosedCallback(OnAdClosed aCallback) {
		iOnAdClosed = aCallback;
	}

	public void setOnAdErrorCallback(OnAdError aCallback) {
		iOnAdError = aCallback;
	}

	public void setOnAdLoadedCallback(OnAdLoaded aCallback) {
		iOnAdLoaded = aCallback;
	}

	public void setOnAdOpenedCallback(OnAdOpened aCallback) {
		iOnAdOpened = aCallback;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iOnAdError != null) {
					iOnAdError.adError(NO_ADS);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	/** Nothing was loaded, so nothing is shown. */
	public void showAd() {
	}
}
