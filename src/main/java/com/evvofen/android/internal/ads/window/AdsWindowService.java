package com.evvofen.android.internal.ads.window;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * Shows the ads window over other apps while ads are on, and stops once it is dismissed or
 * cannot be shown.
 */
public class AdsWindowService extends Service {

	/**
	 * Follows the "asd_window_on" setting (PrefScreenAds).
	 */
	public static boolean ENABLE_ADS = true;

	private AdsWindowLayout iAdsWindowLayout;

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		if (!ENABLE_ADS) {
			stopSelf();
		} else if (iAdsWindowLayout == null || !iAdsWindowLayout.isAttached()) {
			iAdsWindowLayout = new AdsWindowLayout(this, (WindowManager) getSystemService(WINDOW_SERVICE));
			iAdsWindowLayout.setDefaultShownState(true);
			iAdsWindowLayout.setOnDismissLayoutListener(new Runnable() {
				@Override
				public void run() {
					stopSelf();
				}
			});
			if (!iAdsWindowLayout.attachWindow()) {
				stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}
