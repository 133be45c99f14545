/*
 * Callbacks an ad provider uses to report loaded ads, errors and clicks.
 */
package com.evvofen.android.internal.ads;

import java.util.List;

public interface AdProviderListener {
	void onAdLoaded(List<AdProperties> adProperties);

	void onAdError(String string);
	
	void onAdClicked(int adIndex);
}
