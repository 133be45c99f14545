/*
 * Wraps one interstitial from a provider picked at construction and keeps flags so that loading,
 * showing and destroying each happen at most once. It registers itself as the provider adapter's
 * listener. It records impressions, errors and clicks as BI events tagged with the provider name
 * and app part, then passes each callback on to iAdListener when one is set. After an error or a
 * dismissal it destroys the ad. A show request made before the ad has loaded can be saved and run
 * again from onAdLoaded.
 */
package com.evvofen.android.internal.ads.Interstitial;

import android.content.Context;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.Utils;

public class AppInterstitialAd implements InterstitialAdListener {
	private static final String TAG = AppInterstitialAd.class.getSimpleName();
	private static final boolean DBG = false;

	private final InterstitialAdInterface iAd;

	public static final String AD_TYPE = "Interstitial";

	private boolean iStarted;
	private boolean iDestroyed;
	private boolean iShowWhenLoaded;
	private boolean iShown;

	private InterstitialAdListener iAdListener;

	private final BI iBI;

	public static enum AppPart {
		ThemeScreen
	}

	public AppInterstitialAd(final Context aContext, final AppPart aAppPart) {
		iAd = createProviderAdType(aContext, aAppPart);
		iBI = new BI(aAppPart.name());
		iAd.setAdListener(this);
	}

	private InterstitialAdInterface createProviderAdType(final Context aContext, final AppPart aAppPart) {
		final InterstitialAdInterface ad;

		if (aAppPart == AppPart.ThemeScreen) {
			// Appnext is used for 30% of the ads, Facebook for the rest
			final boolean randWithPercent = Utils.randWithPercent(30);

			if (randWithPercent) {
				ad = new AppnextInterstitialAd(aContext, "APPNEXT_PLACEMENT_ID");
			} else {
				ad = new FacebookInterstitialAd(aContext, "FACEBOOK_PLACEMENT_ID");
			}
		} else {
			// A null aAppPart also ends up here, so the constructor fails before it calls
			// aAppPart.name().
			throw new IllegalArgumentException("aAppPart is not supported or not provided! aAppPart=" + aAppPart);
		}

		return ad;
	}

	/**
	 * Only the first call starts a load; later calls do nothing, even after destroy.
	 */
	public void loadAd() {
		if (!iStarted) {
			iAd.loadAd();
			iStarted = true;
		}
	}

	/**
	 * If the ad is not ready, the argument decides whether onAdLoaded should retry; passing false
	 * clears an earlier saved request.
	 */
	public void show(final boolean aIfNotReadyShowWhenLoaded) {
		if (iDestroyed || iShown) {
			return;
		}

		if (!iAd.isAdLoaded()) {
			iShowWhenLoaded = aIfNotReadyShowWhenLoaded;
		} else {
			iAd.show();
			iShown = true;
		}
	}

	public void destroy() {
		if (!iDestroyed) {
			iAd.destroy();
			iDestroyed = true;
		}
	}

	/**
	 * True from the first loadAd until destroy, and false again for good after that.
	 */
	public boolean isInActive() {
		return iStarted && !iDestroyed;
	}

	@Override
	public void onLoggingImpression() {
		BIEvents.sendAdImpression(iAd.getProvider(), AppInterstitialAd.AD_TYPE, "", iBI.adLocation, 0);
		if (iAdListener != null) {
			iAdListener.onLoggingImpression();
		}
	}

	@Override
	public void onError(String adError) {
		BIEvents.sendAdImpression(iAd.getProvider(), AppInterstitialAd.AD_TYPE, "", iBI.adLocation, 0, adError);
		if (iAdListener != null) {
			iAdListener.onError(adError);
		}

		// Destroying here makes any later show call return early, so a saved show request is
		// dropped.
		AppInterstitialAd.this.destroy();
	}

	@Override
	public void onAdClicked() {
		BIEvents.sendClickOnAd(iAd.getProvider(), AppInterstitialAd.AD_TYPE, "", iBI.adLocation, 0);
		if (iAdListener != null) {
			iAdListener.onAdClicked();
		}
	}

	@Override
	public void onInterstitialDisplayed() {
		if (iAdListener != null) {
			iAdListener.onInterstitialDisplayed();
		}
	}

	@Override
	public void onInterstitialDismissed() {
		if (iAdListener != null) {
			iAdListener.onInterstitialDismissed();
		}

		AppInterstitialAd.this.destroy();
	}

	@Override
	public void onAdLoaded() {
		if (iAdListener != null) {
			iAdListener.onAdLoaded();
		}

		// If the provider still reports the ad as not loaded, show(true) just saves the request
		// again.
		if (iShowWhenLoaded) {
			show(true);
		}
	}

	/**
	 * adLocation holds the AppPart enum name, for example "ThemeScreen".
	 */
	public static class BI {
		private String adLocation;

		public BI(final String adLocation) {
			this.adLocation = adLocation;
		}
	}
}
