/*
 * Loads native ads from Appnext for an app part and hands them to an AdProviderListener as
 * AppnextAdProperties. getAds maps the request's banner position to a placement id, reuses or
 * recreates the single AppnextAPI held for that id, sets its listener and starts loading. finish
 * releases that API.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.List;

public class AppnextAdsProvider {

    private static final String TAG = AppnextAdsProvider.class.getSimpleName();
    private static final boolean DBG = false;

    public static final String PLACEMENT_ID_ADS_WINDOW = "YOUR_APPNEXT_PLACEMENT_ID_ADS_WINDOW";
    public static final String PLACEMENT_ID_GAMES = "YOUR_APPNEXT_PLACEMENT_ID_GAMES";
    public static final String PLACEMENT_ID_GAMES_ON_RESTART = "YOUR_APPNEXT_PLACEMENT_ID_GAMES_ON_RESTART";
    public static final String PLACEMENT_ID_INTERSTITAL_THEME_SCREEN = "YOUR_APPNEXT_PLACEMENT_ID_INTERSTITAL_THEME_SCREEN";
    
    public static final String CALL_TO_ACTION = "Install";
    public static final String DOMAIN = "Apps";

    private final Context iContext;
    private AppnextAPI iAppnextAPI;
    private String iCurrentPlacmentId = "";

    public AppnextAdsProvider(Context aContext) {
        iContext = aContext;
    }

    public void finish() {
        releaseAppnextApi();
    }
    
    private void initAppnextApi(final Context aAppContext, final String aPlacementId) {
        // Rebuilds only when no API exists or the placement differs; for example, an ADS_WINDOW
        // request followed by a GAMES request finishes the first API and creates a new one.
        if (iAppnextAPI == null || !iCurrentPlacmentId.equals(aPlacementId)) {
            if (iAppnextAPI != null) {
                releaseAppnextApi();
            }
            iAppnextAPI = new AppnextAPI(aAppContext, aPlacementId);
            iAppnextAPI.setCreativeType("static");
            iCurrentPlacmentId = aPlacementId;
        }
    }

    private void releaseAppnextApi() {
        if (iAppnextAPI != null) {
            iAppnextAPI.finish();
            iAppnextAPI = null;
        }
        // Cleared so the next initAppnextApi sees no current placement and builds a fresh API.
        iCurrentPlacmentId = "";
    }

    public void getAds(final AdsRequestInfo aAdsRequestInfo, final AdProviderListener adProviderListener) {
        final String placementId = getPlacementIdForAppPart(aAdsRequestInfo.bannerPosition);
        // Unmapped positions throw at once instead of reaching the SDK.
        if (placementId == null) {
            throw new RuntimeException("The current app part is not mapped to a placement id, please define a placement id for this app part, in the Appnext dashboard under Edit app.");
        }
        initAppnextApi(iContext.getApplicationContext(), placementId);

        // Set on every call, replacing the listener of any earlier request on the same API
        // instance.
        iAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onError(String reason) {
                adProviderListener.onAdError(reason);
            }
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                List<AdProperties> adProperties = new ArrayList<AdProperties>(ads.size());
                for (AppnextAd adDetails : ads) {
                    // Each wrapped ad keeps the current API reference, which its impression and
                    // click calls use later.
                    AppnextAdProperties adProp = new AppnextAdProperties(iAppnextAPI, adDetails);
                    adProperties.add(adProp);
                }
                adProviderListener.onAdLoaded(adProperties);
            }
        });

        int adsCount = aAdsRequestInfo.numOfAds;
        // The count comes straight from the request, whose default is 1.
        iAppnextAPI.loadAds(new AppnextAdRequest().setCount(adsCount));
    }

    /**
     * Only GAMES_ON_RESTART, ADS_WINDOW and GAMES map to a placement id; any other value gives
     * null, which getAds turns into an exception.
     */
    private String getPlacementIdForAppPart(String appPart) {
        return appPart.equals("GAMES_ON_RESTART") ? PLACEMENT_ID_GAMES_ON_RESTART 
                : appPart.equals("ADS_WINDOW") ? PLACEMENT_ID_ADS_WINDOW 
                        : appPart.equals("GAMES") ? PLACEMENT_ID_GAMES 
                                : null;
    }

}
