/*
 * Fetches a batch of StartApp native ads and passes them to an AdProviderListener as
 * StartAppAdProperties. The constructor initialises the SDK through StartAppUtils, which does it
 * only once per process. Each getAds call creates a fresh StartAppNativeAd and asks for numOfAds
 * ads at 340x340 without bitmap downloads. Success converts every returned NativeAdDetails;
 * failure reports the not-displayed reason, or "none" when there is none.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;
import java.util.List;

public class StartAppAdsProvider {

    // LOGGING
    @SuppressWarnings("unused")
    private final static String TAG = StartAppAdsProvider.class.getSimpleName();
    private final static boolean DBG = false;

    private final Context iContext;
    /**
     * Replaced by each getAds call; the load callback reads ads from whichever instance this field
     * holds when it fires.
     */
    private StartAppNativeAd startAppNativeAd;

    public StartAppAdsProvider(Context aContext) {
        iContext = aContext;
        StartAppUtils.init(iContext.getApplicationContext());
    }


    public void getAds(final AdsRequestInfo aAdsRequestInfo, final AdProviderListener adProviderListener) {
        startAppNativeAd = new StartAppNativeAd(iContext);

        NativeAdPreferences pref = new NativeAdPreferences();
        // Bitmaps are not fetched; StartAppAdProperties uses the image URL instead.
        pref.setAutoBitmapDownload(false);
        pref.setAdsNumber(aAdsRequestInfo.numOfAds);
        pref.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE340X340);

        startAppNativeAd.loadAd(pref, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                ArrayList<NativeAdDetails> nativeAds = startAppNativeAd.getNativeAds();
                int size = nativeAds.size();
                List<AdProperties> adProperties = new ArrayList<AdProperties>(size);
                for (NativeAdDetails adDetails : nativeAds) {
                    StartAppAdProperties adProp = new StartAppAdProperties(iContext, adDetails);
                    adProperties.add(adProp);
                }
                adProviderListener.onAdLoaded(adProperties);
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                String error = ad.getNotDisplayedReason() != null ? ad.getNotDisplayedReason().toString() : "none";
                adProviderListener.onAdError(error);
            }
        });

    }

}
