// Stand-in for StartApp's com.startapp.android.publish.nativead.StartAppNativeAd (StartApp SDK not served): no ad service is reached, so every load reports onFailedToReceiveAd.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

	public static final String NO_FILL = "NO_FILL";

	private final ArrayList<NativeAdDetails> iNativeAds = new ArrayList<NativeAdDetails>();

	public StartAppNativeAd(Context aContext) {
	}

	/**
	 * Ignores the preferences and always fails with NO_FILL, where the SDK requests ads from its
	 * server.
	 */
	public void loadAd(NativeAdPreferences aPreferences, final AdEventListener aListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setNotDisplayedReason(NO_FILL);
				if (aListener != null) {
					aListener.onFailedToReceiveAd(StartAppNativeAd.this);
				}
			}
		});
	}

	public ArrayList<NativeAdDetails> getNativeAds() {
		return iNativeAds;
	}
}
