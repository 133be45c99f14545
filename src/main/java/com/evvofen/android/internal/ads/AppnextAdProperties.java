/*
 * Wraps one Appnext native ad as AdProperties, reporting impressions and clicks through the
 * Appnext API rather than URL calls.
 */
package com.evvofen.android.internal.ads;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;

import java.util.ArrayList;

public class AppnextAdProperties extends AdProperties {

    private static final String TAG = AppnextAdProperties.class.getSimpleName();
    private static final boolean DBG = false;
    
    private final AppnextAd nativeAd;
    private final AppnextAPI appnextAPI;
    
    public AppnextAdProperties(AppnextAPI aAppnextAPI, AppnextAd aNativeAd) {
        // The empty impression list is never iterated, because onSendImpression is overridden
        // below.
        super(
                aNativeAd.getAdTitle(), 
                aNativeAd.getImageURL(), 
                null, 
                aNativeAd.getAdDescription(), 
                "Install",
                new ArrayList<String>(),
                "Appnext", 
                "Apps");
        
        nativeAd = aNativeAd;
        appnextAPI = aAppnextAPI;
    }

    @Override
    protected void onSendImpression() {
        // Uses the same AppnextAPI instance that loaded this ad; the base class calls this at most
        // once per object.
        appnextAPI.adImpression(nativeAd);
    }
    
    @Override
    protected void onSendClick() {
        appnextAPI.adClicked(nativeAd);
    }
    
}
