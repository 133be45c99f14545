/*
 * Reports usage events and a user profile to the Soda events web service. `init` must run first
 * with an application context. It stores the context in a static field and, once the
 * advertising-ID lookup calls back, sends the first-time profile and an app-entry event. Each
 * event map starts from `getBasicInfo`, which covers device, locale, network, time and user IDs,
 * and `getParams` adds activity and target fields. Every send goes through the three-argument
 * `sendEvent`, which posts asynchronously and runs an optional callback only on failure.
 */
package com.evvofen.android.internal.soda;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;

import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.SodaEventsWS;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class SodaEvents {

    private static final String GAME_ID_PREFIX = "com.evvofen.android.keyboard.games.";
    private static final String TAG = SodaEvents.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Soda network codes are 1 for Wi-Fi, 2 for unknown, and otherwise the Android cellular type
     * plus the offset, accepted only up to the maximum value.
     */
    private static final int SODA_NETWORK_TYPE_OFFSET = 2;
    private static final int SODA_NETWORK_TYPE_MAX_VAL = 21;

    /**
     * Activity and target codes are boxed Integers held as Object and put into the params map as
     * they are.
     */
    public static final Object ACTIVITY_SEARCH = 14;
    public static final Object ACTIVITY_SHARE = 8;
    public static final Object ACTIVITY_PLAY = 19;
    public static final Object ACTIVITY_PAY = 20;
    public static final Object ACTIVITY_ENTER = 26;
    public static final Object TARGET_TYPE_APP = 3;
    public static final Object TARGET_TYPE_GAME = 6;

    /**
     * Set once by `init`; `getBasicInfo`, and so every send, throws `NullPointerException` while
     * it is null.
     */
    private static Context sContext;

    /**
     * Initialize this class
     * <p>
     * Must be called before any calls to this class are made
     *
     * @param aAppContext application context
     */
    public static void init(Context aAppContext) {
        // Only the first call takes effect; contexts passed later are ignored.
        if (null == sContext) {
            sContext = aAppContext;

            // Both sends wait until the advertising-ID lookup calls back; `getBasicInfo` then
            // reads the ID through `getAdId`.
            AdvertisingID.getInstance().getAdIdAsync(new Runnable() {
                @Override
                public void run() {
                    // Send user profile upon installation
                    sendUserProfileForTheFirstTime();

                    // Send launch event
                    sendEnterApp();
                }
            });
        }
    }

    public static void sendShareThemeEvent(String aThemeId, String aThemeName) {
        Map params = getParams(ACTIVITY_SHARE, TARGET_TYPE_APP, aThemeId, aThemeName);
        sendEvent(params);
    }

    public static void sendShareGameEvent(String aGameName) {
        // A game id is the fixed prefix plus the lower-cased name; a null name throws
        // `NullPointerException`.
        String gameId = GAME_ID_PREFIX + aGameName.toLowerCase();
        Map params = getParams(ACTIVITY_SHARE, TARGET_TYPE_GAME, gameId, aGameName);
        sendEvent(params);
    }

    public static void sendThemePurchaseEvent(String aThemeId, String aThemeName, String aPriceInMicro, String aCurrencySymbol) {
        // The pay event has no target type, so `putIfNotNull` leaves that key out.
        Map params = getParams(ACTIVITY_PAY, null, aThemeId, aThemeName);
        if (null != aPriceInMicro) {
            try {
                // Converts micro-units to a two-decimal amount, e.g. "1990000" / 1000000 = 1.99,
                // formatted "1.99" with a US decimal point; on a parse failure the raw string is
                // kept.
                aPriceInMicro = String.format(Locale.US, "%.2f", Double.valueOf(aPriceInMicro) / 1000000);
            } catch (Throwable e) {
                // Keep the raw value if it can't be parsed
            }
        }
        // Unlike the `getParams` fields, price and currency are put even when null.
        params.put("value", aPriceInMicro);
        params.put("currency", aCurrencySymbol);
        sendEvent(params);
    }

    public static void sendPlayGameEvent(String aGameName) {
        String gameId = GAME_ID_PREFIX + aGameName.toLowerCase();
        Map params = getParams(ACTIVITY_PLAY, TARGET_TYPE_GAME, gameId, aGameName);
        sendEvent(params);
    }

    public static void sendEnterApp() {
        Map params = getParams(ACTIVITY_ENTER, null, null, null);
        sendEvent(params, null);
    }

    public static void sendUserProfile(boolean aFirstCall, VerifiedVia aVerifiedVia, Runnable aOnFailed) {
        // The profile carries only the basic device and user fields, with no activity or target
        // keys.
        Map params = getBasicInfo(sContext);

        if (aFirstCall) {
            // `joinDate` is today's date in year/month/day form and is added only on the first
            // profile send.
            SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            params.put("joinDate", date.format(new Date()));
        }

        if (null != aVerifiedVia) {
            params.put("verifiedVia", aVerifiedVia.ordinal());
        }

        sendUserProfileEvent(params, aOnFailed);
    }

    /**
     * Builds on `getBasicInfo`, so it throws before `init`; null arguments are omitted rather than
     * stored as null.
     */
    public static Map getParams(Object activity, Object targetType, String internalTargetEntityId, String targetEntityName) {
        Map retVal = getBasicInfo(sContext);

        putIfNotNull(retVal, "activity", activity);
        putIfNotNull(retVal, "targetType", targetType);
        putIfNotNull(retVal, "internalTargetEntityId", internalTargetEntityId);
        putIfNotNull(retVal, "targetEntityName", targetEntityName);

        return retVal;
    }

    public static Map getBasicInfo(Context aContext) {
        if (null == aContext) {
            throw new NullPointerException("aContext is null! Did you forget to call init before using this class?");
        }

        Map retVal = createParams();
        TelephonyManager telephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        // `isp` is the SIM operator code, or null when there is no telephony service, and it is
        // stored even when null.
        String isp = telephonyManager != null ? telephonyManager.getSimOperator() : null;
        retVal.put("manufacturer", Build.MANUFACTURER);
        retVal.put("model", Build.MODEL);
        retVal.put("deviceVersion", Build.VERSION.RELEASE);
        retVal.put("deviceType", Utils.isTabletLarge(aContext) ? 1 : 0); // 0 - phone, 1 - tablet
        retVal.put("locale", aContext.getResources().getConfiguration().locale.toString());
        retVal.put("isp", isp);
        retVal.put("networkType", getSodaNetworkType(aContext));
        retVal.put("connectedToWifi", NetworkUtils.isConnectedToWiFi(aContext));
        retVal.put("timestamp", System.currentTimeMillis());
        retVal.put("os", 0); // Android is 0
        retVal.put("packageName", aContext.getPackageName());

        putIfNotNull(retVal, "userAgent", Utils.getUserAgentString());
        // `userId` is the advertising ID, and `internalUserId` is the UUID from `Pref`; each is
        // omitted when null.
        putIfNotNull(retVal, "userId", AdvertisingID.getInstance().getAdId());
        putIfNotNull(retVal, "internalUserId", Pref.getPref().getUUID());

        return retVal;
    }

    private static int getSodaNetworkType(Context aContext) {
        int sodaType;
        // Wi-Fi takes precedence over any cellular type.
        if (NetworkUtils.isConnectedToWiFi(aContext)) {
            sodaType = 1; // WIFI
        } else {
            int androidType = NetworkUtils.getCellularNetworkType(aContext);
            if (androidType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                sodaType = 2; // Unknown
            } else {
                // Example: Android type 13 gives 2 + 13 = 15, inside 0 to 21, so 15 is sent; a
                // result above 21 falls back to 2.
                sodaType = SODA_NETWORK_TYPE_OFFSET + androidType;
                if (sodaType < 0 || sodaType > SODA_NETWORK_TYPE_MAX_VAL) {
                    // Not within values - assume unknown
                    sodaType = 2; // Unknown
                }
            }
        }

        return sodaType;
    }

    /**
     * Send user profile data to the WS, once; the sent flag is reset if sending fails
     */
    private static void sendUserProfileForTheFirstTime() {
        // The flag is set and saved before the asynchronous send, so a later call skips sending
        // while the first is still pending; the failure callback clears it so a later run retries.
        if (!Pref.getPref().isSodaUserProfileWasSent()) {
            Pref.getPref().setSodaUserProfileWasSent(true);
            Pref.getPref().savePreferences(sContext);

            sendUserProfile(true, null, new Runnable() {
                @Override
                public void run() {
                    Pref.getPref().setSodaUserProfileWasSent(false);
                    Pref.getPref().savePreferences(sContext);
                }
            });
        }
    }

    private static void sendUserProfileEvent(Map aParams, final Runnable aOnFailed) {
        // Uses the profile method instead of the generic event method, with the same failure
        // handling.
        sendEvent(SodaEventsWS.SendUserProfileMethod, aParams, aOnFailed);
    }

    private static void sendEvent(Map aParams) {
        sendEvent(aParams, null);
    }

    private static void sendEvent(Map aParams, final Runnable aOnFailed) {
        sendEvent(SodaEventsWS.SendEventMethod, aParams, aOnFailed);
    }

    private static void sendEvent(String aMethodName, Map aParams, final Runnable aOnFailed) {
        SodaEventsWS ws = new SodaEventsWS();
        // A fresh web-service object is used per event; success, cancellation and load
        // notifications do nothing, so only failure has an effect.
        ws.sendAsync(aMethodName, aParams, new GingerWSCallback() {
            @Override
            public void onSuccess(Object aResponse) {
            }

            @Override
            public void onFailure(Throwable ex) {
                if (null != aOnFailed) {
                    aOnFailed.run();
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onLoad(boolean aState) {
            }
        });
    }

    /**
     * `sendUserProfile` sends the ordinal as `verifiedVia`, so reordering these constants changes
     * the codes sent.
     */
    public enum VerifiedVia {
        GOOGLE,
        FACEBOOK,
        TWITTER,
        LINKEDIN,
        NATIVE,
    }

    private static Map createParams() {
        // Every params map is a raw support-library `ArrayMap`, so values of any type, including
        // null, can be put.
        return new ArrayMap();
    }

    private static void putIfNotNull(Map aMap, String aKey, Object aValue) {
        if (null != aValue) {
            aMap.put(aKey, aValue);
        }
    }
}
