/*
 * Loads a batch of Facebook native ads and hands the ones that loaded to an AdProviderListener as
 * a single list. getAds creates one NativeAd per requested ad and wraps each in a FacebookAd entry
 * in the shared nativeAdsList. Each load listener marks its entry as loaded or failed, then calls
 * checkForAllAdsLoaded. Once every entry has answered, onFinishLoadingAds builds
 * FacebookAdProperties for the successful ads and gives each one a click listener carrying a
 * running index. The request info, listener, list and index are instance state, so each getAds
 * call replaces the previous batch.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.evvofen.android.bi.BIEvents;

import java.util.ArrayList;

public class FacebookAdsProvider {

	// LOGGING
	@SuppressWarnings("unused")
	private final static String TAG = FacebookAdsProvider.class.getSimpleName();
	private final static boolean DBG = false;

	private Context iContext;
	private ArrayList<FacebookAd> nativeAdsList = new ArrayList<FacebookAd>();
	AdProviderListener iAdProviderListener;
	AdsRequestInfo iAdsRequestInfo;
	/**
	 * Running index handed to click listeners and post-incremented per successful ad, e.g.
	 * starting at 1 with three good ads gives indexes 1, 2, 3 and leaves 4.
	 */
	int iAdCountIndex = 1;

	public FacebookAdsProvider(Context aContext) {
		iContext = aContext;
	}

	public void getAds(AdsRequestInfo aAdsRequestInfo, AdProviderListener aAdProviderListener, int aAdCountIndex) {
		iAdProviderListener = aAdProviderListener;
		iAdsRequestInfo = aAdsRequestInfo;
		// Clearing first makes checkForAllAdsLoaded wait only on this batch; with numOfAds of zero
		// or less no ad is created and the listener is never called.
		nativeAdsList.clear();
		iAdCountIndex = aAdCountIndex;
		int numOfAds = aAdsRequestInfo.numOfAds;

		for (int i = 0; i < numOfAds; i++) {
			nativeAdsList.add(new FacebookAd(getAd(iContext, aAdsRequestInfo, aAdProviderListener)));
		}
	}


	/**
	 * Maps bannerPosition to a placement, attaches a listener that updates the matching
	 * nativeAdsList entry, starts the load and returns the ad; the callbacks find the ad only
	 * after the caller adds it to the list.
	 */
	public NativeAd getAd(Context aContext, AdsRequestInfo aAdsRequestInfo, final AdProviderListener aAdProviderListener) {
		String placementId = getPlacementIdForAppPart(aAdsRequestInfo.bannerPosition);
		final NativeAd nativeAd = new NativeAd(aContext, placementId);
		final long currentTime = System.currentTimeMillis();

		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
				setAdError(ad);
				checkForAllAdsLoaded();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				long fbAdTime = System.currentTimeMillis() - currentTime;
				// Success counts only when the callback reports this exact instance; onError
				// relies on setAdError's identity match instead.
				if (nativeAd == ad) {
					setAdSuccess(ad);
					checkForAllAdsLoaded();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			public void onLoggingImpression(Ad ad) {
			}
		});
		nativeAd.loadAd();
		return nativeAd;
	}



	/**
	 * A failed ad is marked loaded as well as failed, so it counts as finished for
	 * checkForAllAdsLoaded but is skipped when results are built.
	 */
	private void setAdError(Ad aAd) {
		if (aAd instanceof NativeAd) {
			NativeAd nativeAd = (NativeAd)aAd;
			for (FacebookAd iterateAd : nativeAdsList) {
				if (iterateAd.nativeAd == nativeAd) {
					iterateAd.loaded = true;
					iterateAd.failed = true;
				}
			}
		}
	}

	private void setAdSuccess(Ad aAd) {
		if (aAd instanceof NativeAd) {
			NativeAd nativeAd = (NativeAd)aAd;
			for (FacebookAd iterateAd : nativeAdsList) {
				if (iterateAd.nativeAd == nativeAd) {
					iterateAd.loaded = true;
				}
			}
		}
	}


	/**
	 * Returns at the first entry still waiting, so results are built only after every ad has
	 * either loaded or failed.
	 */
	private void checkForAllAdsLoaded() {
		for (FacebookAd iterateAd : nativeAdsList) {
			if (! iterateAd.loaded) {
				return;
			}
		}
		onFinishLoadingAds();
	}

	private void onFinishLoadingAds() {
		ArrayList<AdProperties> feedsAdPropertiesList =  new ArrayList<AdProperties>();
		for (FacebookAd currentAndroidAd : nativeAdsList) {
			if (! currentAndroidAd.failed) { // skip ads that failed to load
				// The load listener is swapped for a click listener only now, and the index
				// advances only for ads that are kept.
				setOnClickListener(currentAndroidAd.nativeAd, iAdCountIndex++);
				String title = currentAndroidAd.nativeAd.getAdTitle();
				String message = currentAndroidAd.nativeAd.getAdBody();
				String calltoaction = currentAndroidAd.nativeAd.getAdCallToAction();
				// useBigImage picks the cover image URL; otherwise the icon URL is used.
				String icon = iAdsRequestInfo.useBigImage ? currentAndroidAd.nativeAd.getAdCoverImage().getUrl() : currentAndroidAd.nativeAd.getAdIcon().getUrl();
				String link = "";
				String dfpAdUniqueID = "";
				ArrayList<String> thumbsUrlList = new ArrayList<String>();
				String domain = "Facebook";
				FacebookAdProperties adProperties = new FacebookAdProperties(title, icon, link, message, calltoaction, thumbsUrlList, domain, dfpAdUniqueID, currentAndroidAd.nativeAd);
				feedsAdPropertiesList.add(adProperties);
			}
		}
		// Called even when the list is empty, e.g. when all three requested ads failed, rather
		// than reporting an error.
		iAdProviderListener.onAdLoaded(feedsAdPropertiesList);
	}

	/**
	 * Load state for one NativeAd: loaded means a callback has arrived, failed means that callback
	 * was an error.
	 */
	private class FacebookAd {
		public FacebookAd(NativeAd nativeAd) {
			this.nativeAd = nativeAd;
		}

		boolean loaded = false;
		boolean failed = false;
		NativeAd nativeAd;
	}




	/**
	 * aPart must be non-null because equals is called on it; any position not listed returns null,
	 * and that null is passed on as the placement ID.
	 */
	private static String getPlacementIdForAppPart(String aPart) {
		if (aPart.equals("FEEDS_LIST")) {
			return PLACEMENT_ID_FEEDS;
		} else if (aPart.equals("THEMES_AND_STORE")) {
			return PLACEMENT_ID_THEMES_AND_STORE;
		} else if (aPart.equals("GAMES")) {
			return PLACEMENT_ID_GAMES;
		}
		else if (aPart.equals("FEED_MINI_BROWSER")) {
			return PLACEMENT_ID_MINI_BROWSER;
		} else if (aPart.equals("GAMES_ON_RESTART")) {
			return PLACEMENT_ID_GAMES_ON_RESTART;
		}
		else if (aPart.equals("LINKS")) {
			return PLACEMENT_ID_LINKS_PANEL;
		}
		else if (aPart.equals("ADS_WINDOW")) {
			return PLACEMENT_ID_ADS_WINDOW;
		}

		else {
			return null;
		}
	}


	/**
	 * On click, unregisters the ad's view, reports the click to BIEvents with the banner position
	 * and index, and passes the index to the provider listener; load and error callbacks are
	 * ignored here because the ad has already loaded.
	 */
	private void setOnClickListener(final NativeAd aNativeAd, final int aIndex) {
		aNativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
				// unregister the ad view once it was clicked
				NativeAd facebookNativeAd = (NativeAd) ad;
				if (facebookNativeAd != null) {
					facebookNativeAd.unregisterView();
				}

				BIEvents.sendClickOnAd("Facebook", "", "", iAdsRequestInfo.bannerPosition, aIndex);
				iAdProviderListener.onAdClicked(aIndex);
			}

			public void onLoggingImpression(Ad ad) {
			}
		});

	}


	public final static String PLACEMENT_ID_FEEDS = "YOUR_FACEBOOK_PLACEMENT_ID_FEEDS";
	public final static String PLACEMENT_ID_THEMES_AND_STORE = "YOUR_FACEBOOK_PLACEMENT_ID_THEMES_AND_STORE";
	public final static String PLACEMENT_ID_GAMES = "YOUR_FACEBOOK_PLACEMENT_ID_GAMES";
	public final static String PLACEMENT_ID_MINI_BROWSER = "YOUR_FACEBOOK_PLACEMENT_ID_MINI_BROWSER";
	public final static String PLACEMENT_ID_GAMES_ON_RESTART = "YOUR_FACEBOOK_PLACEMENT_ID_GAMES_ON_RESTART";
	public final static String PLACEMENT_ID_LINKS_PANEL = "YOUR_FACEBOOK_PLACEMENT_ID_LINKS_PANEL";
	public final static String PLACEMENT_ID_INTERSTITAL_THEME_SCREEN = "YOUR_FACEBOOK_PLACEMENT_ID_INTERSTITAL_THEME_SCREEN";
	public final static String PLACEMENT_ID_KEYBOARD_SETTINGS_PANEL_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_KEYBOARD_SETTINGS_PANEL_BANNER";
	public final static String PLACEMENT_ID_KEYBOARD_THEMES_PANEL_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_KEYBOARD_THEMES_PANEL_BANNER";
	public final static String PLACEMENT_ID_TRANSLATE_PAGE_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_TRANSLATE_PAGE_BANNER";
	public final static String PLACEMENT_ID_ADS_WINDOW = "YOUR_FACEBOOK_PLACEMENT_ID_ADS_WINDOW";
}
