/*
 * Extends AdProperties with the Facebook native ad it was built from; impression and click
 * handling remain those of the base class.
 */
package com.evvofen.android.internal.ads;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;

public class FacebookAdProperties extends AdProperties {

    /**
     * Package-private, so other classes in this package can reach the native ad.
     */
    NativeAd nativeAd;
    
    public FacebookAdProperties(
            String aTitle,
            String aImageUrl,
            String aCallToActionUrl,
            String aBodyText,
            String aAdCallForActionText,
            ArrayList<String> aImpressionUrlList,
            String aProviderType,
            String aDomain, final NativeAd aNativeAd) {
        super(aTitle, aImageUrl, aCallToActionUrl, aBodyText, aAdCallForActionText, aImpressionUrlList, aProviderType, aDomain);
        nativeAd = aNativeAd;
    }

}
