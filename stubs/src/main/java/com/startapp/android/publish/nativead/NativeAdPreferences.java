// Stand-in for StartApp's com.startapp.android.publish.nativead.NativeAdPreferences (StartApp SDK not served).
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {

	private boolean iAutoBitmapDownload;
	private int iAdsNumber = 1;
	private NativeAdBitmapSize iImageSize;

	/**
	 * These settings are stored but never read by the stub's loadAd.
	 */
	public NativeAdPreferences setAutoBitmapDownload(boolean aAutoBitmapDownload) {
		iAutoBitmapDownload = aAutoBitmapDownload;
		return this;
	}

	public NativeAdPreferences setAdsNumber(int aAdsNumber) {
		iAdsNumber = aAdsNumber;
		return this;
	}

	public NativeAdPreferences setImageSize(NativeAdBitmapSize aImageSize) {
		iImageSize = aImageSize;
		return this;
	}

	public enum NativeAdBitmapSize {
		SIZE340X340
	}
}
