/*
 * Adds and removes a bottom banner ad area in a view hierarchy and fills it with a Facebook
 * banner. addBannerPlaceholder wraps a content view in a RelativeLayout with a frame at the bottom
 * carrying the id R.id.adPlaceholder; putAd, removeAd and removePlaceholder all locate that frame
 * by this id. putAd records impressions, clicks and load errors with BIEvents and forwards each
 * event to an optional listener.
 */
package com.evvofen.android.internal.ads;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

public class AdsUtils {

    private static final String TAG = AdsUtils.class.getSimpleName();
    private static final boolean DBG = false;
    
    /**
     * Lower bound in pixels for the banner height; the pixel value of 50 dp is used instead when
     * larger.
     */
    private static double MIN_BANNER_HIGHT_PIXELS = 50;

    /**
     * Uses color -1, which as an ARGB int is opaque white.
     */
    public static View addBannerPlaceholder(final View aScreenContent) {
        return addBannerPlaceholder(aScreenContent,-1);
    }
    
    public static View addBannerPlaceholder(
            final View aScreenContent,
            final int aPlaceholderColor) {
        View retVal = aScreenContent;
        // When ads are disabled the content view is returned unchanged and no placeholder exists,
        // so the other methods find nothing to act on.
        if (Definitions.ENABLE_ADS) {
            // Creating root view
            RelativeLayout rootView = new RelativeLayout(aScreenContent.getContext());
            rootView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            // Adding ad placeholder
            FrameLayout adPlaceholder = new FrameLayout(aScreenContent.getContext());
            adPlaceholder.setBackgroundColor(aPlaceholderColor); // default color is white
            adPlaceholder.setId(R.id.adPlaceholder);
            // Height is the larger of 50 pixels and the pixel value Utils.getPixelsFromDps returns
            // for 50 dp.
            int bannerHeightPx = (int) Math.max(MIN_BANNER_HIGHT_PIXELS,
                    Utils.getPixelsFromDps(aScreenContent.getContext(),  50.0f));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    bannerHeightPx);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adPlaceholder.setLayoutParams(params);
            rootView.addView(adPlaceholder);

            // Adding content view
            int width = (aScreenContent.getLayoutParams() != null) ? aScreenContent.getLayoutParams().width
                    : android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            // The content keeps its own width and height when it has layout params, and otherwise
            // fills the parent in both directions.
            int height = (aScreenContent.getLayoutParams() != null) ? aScreenContent.getLayoutParams().height
                    : RelativeLayout.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(width, height);
            // Laying the content out above the placeholder keeps the banner from covering it.
            contentLayout.addRule(RelativeLayout.ABOVE, R.id.adPlaceholder);
            // aScreenContent must not already have a parent; Android's addView throws
            // IllegalStateException for a child that has one.
            rootView.addView(aScreenContent, contentLayout);

            retVal = rootView;
        }
        return retVal;
    }
    
    /**
     * Does nothing when no placeholder is found or it already holds a child, so repeated calls
     * never stack banners.
     */
    public static void putAd(final View aView, String aPlacmentId,
            final String adLocation, final int adPosition, final AdListener aAdListener) {
        ViewGroup adPlaceholder = (ViewGroup) aView.findViewById(R.id.adPlaceholder);
        if (adPlaceholder != null && adPlaceholder.getChildCount() <= 0) {
            final AdView adView = new AdView(aView.getContext(), aPlacmentId, AdSize.BANNER_HEIGHT_50);
            adPlaceholder.addView(adView);

            adView.loadAd();

            adView.setAdListener(new AdListener() {

                @Override
                public void onError(Ad ad, AdError error) {
                    // Load errors are recorded as impression events that carry the error message.
                    BIEvents.sendAdImpression("Facebook", "Banner", "General", adLocation, adPosition, error.getErrorMessage());
                    if (aAdListener != null) {
                        aAdListener.onError(ad, error);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if (aAdListener != null) {
                        aAdListener.onAdLoaded(ad);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Clicks are recorded before the optional listener is told.
                    BIEvents.sendClickOnAd("Facebook", "Banner", "General", adLocation, adPosition);
                    if (aAdListener != null) {
                        aAdListener.onAdClicked(ad);
                    }
                }

                // If the SDK logs an impression while the banner is not shown, the BI impression
                // waits for a layout pass in which it is shown; the layout listener then removes
                // itself so the event is sent once.
                @SuppressWarnings("deprecation")
                public void onLoggingImpression(Ad ad) {
                    if (adView.isShown()) {
                        BIEvents.sendAdImpression("Facebook", "Banner", "General", adLocation, adPosition);
                    } else {
                        final ViewTreeObserver vto = adView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                if (adView.isShown()) {
                                    BIEvents.sendAdImpression("Facebook", "Banner", "General", adLocation, adPosition);
                                    Utils.removeOnGlobalLayoutListener(adView, this);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Treats the placeholder's first child as the AdView that putAd added; destroy is called after
     * it leaves the hierarchy.
     */
    public static void removeAd(View aView) {
        ViewGroup adPlaceholder = (ViewGroup) aView.findViewById(R.id.adPlaceholder);
        if (adPlaceholder != null && adPlaceholder.getChildCount() >= 1) {
            AdView adView = (AdView) adPlaceholder.getChildAt(0);
            adPlaceholder.removeView(adView);
            adView.destroy();
        }
    }
    
    /**
     * A null view is ignored; the banner is destroyed before the placeholder is detached from its
     * parent.
     */
    public static void removePlaceholder(View aView) {
    		if(aView != null){
	        ViewGroup adPlaceholder = (ViewGroup) aView.findViewById(R.id.adPlaceholder);
	        if (adPlaceholder != null) {
	            removeAd(aView);
	            ViewUtils.removeFromParent(adPlaceholder);
	        }
    		}
    }
    
}
