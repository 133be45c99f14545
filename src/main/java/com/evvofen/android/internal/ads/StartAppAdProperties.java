/*
 * Adapts a StartApp NativeAdDetails to AdProperties using its title, image URL and description
 * plus the fixed StartApp call-to-action, provider and domain, and forwards impression and click
 * reports to the SDK with the stored context.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;

import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

public class StartAppAdProperties extends AdProperties {

    private final NativeAdDetails nativeAd;
    private final Context context;

    @SuppressWarnings("unused")
    private final static String TAG = StartAppAdProperties.class.getSimpleName();
    private final static boolean DBG = false;

    public StartAppAdProperties(Context aContext, NativeAdDetails aNativeAd) {
        // The link is passed as null and the thumbnail list is empty.
        super(aNativeAd.getTitle(), aNativeAd.getImageUrl(), null, aNativeAd.getDescription(),
                StartAppUtils.CALL_TO_ACTION, new ArrayList<String>(),
                StartAppUtils.PROVIDER, StartAppUtils.DOMAIN);
        this.nativeAd = aNativeAd;
        this.context = aContext;
    }

    @Override
    protected void onSendImpression() {
        nativeAd.sendImpression(context);
    }

    @Override
    protected void onSendClick() {
        nativeAd.sendClick(context);
    }

}
