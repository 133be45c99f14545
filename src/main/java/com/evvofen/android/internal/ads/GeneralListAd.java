/*
 * Holds an ad view with its properties, its position in a list (-1 when none is given) and whether
 * it has loaded.
 */
package com.evvofen.android.internal.ads;

import android.view.View;

public class GeneralListAd {
    public GeneralListAd(View adView, int aIndex) {
        this.adView = adView;
        indexInList = aIndex;
    }

    public GeneralListAd(View adView) {
        this.adView = adView;
    }

    public AdProperties adProperties;
    public View adView;
    public int indexInList = -1;
    public boolean loaded = false;
}
