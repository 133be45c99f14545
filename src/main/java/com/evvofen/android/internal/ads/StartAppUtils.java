/*
 * Shared StartApp helpers: one-time SDK setup, launching the ad wall through
 * StartAppWrapperActivity with a BI usage event, and sending failure alerts. The provider,
 * call-to-action and domain strings label every StartAppAdProperties, and both ad modes are set to
 * the offer wall.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;
import android.content.Intent;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.HashMap;

public class StartAppUtils {

    private final static String TAG = StartAppUtils.class.getSimpleName();
    private final static boolean DBG = false;

    public final static String PROVIDER = "Startapp";
    public final static String CALL_TO_ACTION = "Install";
    public final static String DOMAIN = "Apps";

    public static final StartAppAd.AdMode AD_MODE_IN_GAMES = StartAppAd.AdMode.OFFERWALL;
    public static final StartAppAd.AdMode AD_MODE_IN_HUB = StartAppAd.AdMode.OFFERWALL;

    /**
     * Static guard so StartAppSDK.init runs once per process; later calls are ignored whatever
     * context they pass.
     */
    private static boolean sdkBeenInit;

    public static void init(Context aApplicationContext) {
        if (!sdkBeenInit) {
            sdkBeenInit = true;
            boolean enableReturnAds = false; // return ads are kept disabled
            StartAppSDK.init(aApplicationContext, null, "YOUR_STARTAPP_APP_ID", enableReturnAds);
        }
    }

    /**
     * Opens StartAppWrapperActivity with the ad mode and BI location as a "params" extra, then
     * records the wall usage. FLAG_ACTIVITY_NEW_TASK lets aContext be a non-Activity context, and
     * the wall is kept out of recent tasks.
     */
    public static void launchWall(Context aContext, String biLocation, StartAppAd.AdMode adMode) {
        Intent i = new Intent(aContext, StartAppWrapperActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        StartAppWrapperActivity.Params params = new StartAppWrapperActivity.Params();
        params.adMode = adMode;
        params.biLocation = biLocation;
        i.putExtra("params", params);
        aContext.startActivity(i);
        BIEvents.sendAppToolsUsage("AppWall", biLocation);

    }

    /**
     * Sends the failure location, error text and current online state right away as a
     * "startAppFailure" alert.
     */
    public static void reportFailure(Context aContext, String aWhere, String aError) {
        HashMap<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("where", aWhere);
        stringMap.put("error", aError);
        stringMap.put("deviceOnline", NetworkUtils.isOnline(aContext) ? "true" : "false");
        SplunkAlert.getInstance().sendAlertImmediately("startAppFailure", stringMap);
    }
}
