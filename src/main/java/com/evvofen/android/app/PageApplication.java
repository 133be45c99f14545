package com.evvofen.android.app;

import android.app.Application;
import android.util.Log;

import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.billing.FeatureCapacityManager;
import com.evvofen.android.bi.BI;
import com.evvofen.android.eventdispatcher.EventDispatcherNetworkChangeReceiver;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.battery.BatteryMonitor;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AssetsIndex;
import com.evvofen.android.internal.soda.SodaEvents;
import com.evvofen.android.keyboard.BuildConfig;

/**
 * Sets up, once per process, what every screen, the keyboard and the background services use:
 * the names the app reports itself by, preferences, the Splunk alerts, the advertising id, usage caps,
 * the event dispatchers, and the assets index and default theme the keyboard is drawn with.
 */
public class PageApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Definitions.GINGER_APP_PACKAGE_NAME = getPackageName();
		BI.SOURCE_NAME = "AndroidMobilePage";
		GingerWS.PLATFORM_NAME = "android";
		UnsWS.APP_NAME = BuildConfig.FLAVOR;
		ThemeProvider.DEFAULT_THEME = ThemeProvider.GINGER_APP_THEME;

		// Also initialises Pref, which the others read.
		AppsFlyerEvents.init(this);
		SplunkAlert.init(this);
		AdvertisingID.init(this);
		FeatureCapacityManager.init(this);
		SodaEvents.init(this);
		EventDispatcherNetworkChangeReceiver.init(this);
		BatteryMonitor.init(this);
		try {
			AssetsIndex.init(this);
		} catch (Exception e) {
			Log.e("PageApplication", "Unable to read the assets index", e);
		}
	}
}
