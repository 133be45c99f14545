// Stand-in for Appnext's com.appnext.appnextsdk.API.AppnextAPI (Appnext SDK not served): no ad service is reached, so every load reports an error through the AppnextAdListener.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Only onError ever fires, posted to the main looper after loadAds returns; calling finish before
 * it runs clears iListener and so drops the call.
 */
public class AppnextAPI {

	public static final String NO_ADS = "No ads";

	private final String iPlacementId;
	private String iCreativeType;
	private AppnextAdListener iListener;

	public AppnextAPI(Context aContext, String aPlacementId) {
		iPlacementId = aPlacementId;
	}

	public void setCreativeType(String aCreativeType) {
		iCreativeType = aCreativeType;
	}

	public void setAdListener(AppnextAdListener aListener) {
		iListener = aListener;
	}

	public void loadAds(AppnextAdRequest aRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iListener != null) {
					iListener.onError(NO_ADS);
				}
			}
		});
	}

	public void adImpression(AppnextAd aAd) {
	}

	public void adClicked(AppnextAd aAd) {
	}

	public void finish() {
		iListener = null;
	}

	public interface AppnextAdListener {
		void onError(String aReason);

		void onAdsLoaded(ArrayList<AppnextAd> aAds);
	}
}
