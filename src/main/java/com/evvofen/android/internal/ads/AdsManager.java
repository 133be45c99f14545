/*
 * Picks an ordered list of ad providers for each app section and fills a batch of caller views by
 * asking those providers in turn, passing any views still empty to the next provider. Lists come
 * either from fixed per-section rules or from a comma-joined list cached in the "ads-manager-pref"
 * shared preferences, which a web service refreshes at most once per check interval. Loaded ads
 * are bound into the caller's views with click and impression reporting, while offline
 * invite-a-friend and rate-us ads are inflated from layouts. A DataReporter per batch counts
 * requested and received ads and sends a summary alert when a chain ends. Callers bracket use with
 * onStartUsing and onStopUsing, which set up and free the image pipeline, tracked drawables and
 * the Appnext provider.
 */
package com.evvofen.android.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ui.SingleLineTextView;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.utils.ContextForStartActivity;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.FrescoUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;

/**
 * Callers create one instance per context, then call onStartUsing before getAd and onStopUsing
 * when done.
 */
public class AdsManager {

    private static final String TAG = AdsManager.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Offline ad types are numbered 1..NUM_OF_OFFLINE_ADS because getAdOffline picks
     * nextInt(NUM_OF_OFFLINE_ADS) + 1. So GINGER_AD_RATE_US reuses the count as the highest type,
     * and a new offline type needs both a higher count and a new constant.
     */
    static final int NUM_OF_OFFLINE_ADS = 2;
    static final int GINGER_AD_INVITE_A_FRIEND = 1;
    static final int GINGER_AD_RATE_US = NUM_OF_OFFLINE_ADS;
    /**
     * Provider names are compared with equals against stored server names and in the getAd
     * dispatch, so they must match exactly.
     */
    public static final String AD_PROVIDER_OFFLINE = "Offline";
    public static final String AD_PROVIDER_GINGER = "Ginger";
    public static final String AD_PROVIDER_FACEBOOK = "Facebook";
    public static final String AD_PROVIDER_STARTAPP = "Startapp";
    public static final String AD_PROVIDER_APPNEXT = "Appnext";
    private static final boolean ENABLE_OFFLINE_ADS = true;

    /**
     * App part keys are also joined into preference keys and act as the banner position that picks
     * offline layouts.
     */
    public static final String APP_PART_MINI_BROWSER = "FEED_MINI_BROWSER";
    public static final String APP_PART_FEEDS_LIST = "FEEDS_LIST";
    public static final String APP_PART_THEMES_AND_STORE = "THEMES_AND_STORE";
    public static final String APP_PART_GAMES = "GAMES";
    public static final String APP_PART_GAMES_ON_RESTART = "GAMES_ON_RESTART";
    public static final String APP_PART_LINKS_PANEL = "LINKS";
    public static final String APP_PART_ADS_WINDOW = "ADS_WINDOW";

    /**
     * Sections for which the stored-list path does not append AD_PROVIDER_OFFLINE as the last
     * fallback.
     */
    private static final Set<String> excludeFromOfflineAds =
            new HashSet<>(Arrays.asList(new String[]{APP_PART_GAMES_ON_RESTART}));

    /**
     * Every section whose provider list is resolved when the manager is constructed.
     */
    private static final String[] APP_PARTS_WITH_ADS = {
            APP_PART_FEEDS_LIST, APP_PART_THEMES_AND_STORE, APP_PART_GAMES,
            APP_PART_MINI_BROWSER, APP_PART_GAMES_ON_RESTART, APP_PART_LINKS_PANEL,
            APP_PART_ADS_WINDOW
    };

    /**
     * Shared result for sections with no stored list, so it must stay empty and callers must not
     * add to it.
     */
    private static final List<String> EMTPY_LIST = new ArrayList<>();

    // 3 hours
    private static final long AD_PROVIDERS_CHECK_INTERVAL = 10800000L;

    private Context iContext;
    private DataLoader iImageLoader;
    /**
     * Drawables set on plain ImageViews by buildViewFromProperties, kept so releaseImageResources
     * can recycle their bitmaps.
     */
    private ArrayList<BitmapDrawable> iImageViewDrawables;
    /**
     * True between onStartUsing and onStopUsing, and reported by isUsing.
     */
    private boolean iIsInitUsing = false;
    /**
     * Reread from dimension resources on each buildViewFromProperties call and read later by the
     * asynchronous image callback.
     */
    private int iAdImageHeight;
    private int iAdImageMaxWidth;

    /**
     * Running 1-based ad index within the current batch. getAd resets it, each built or offline ad
     * takes the next value, and the value goes into click and impression events and to the
     * Facebook provider.
     */
    private int adCountIndex = 1;
    private AppnextAdsProvider iAppnextAdsProvider;
    /**
     * Replaced by each public getAd call, and filled in by that batch's provider listeners.
     */
    private DataReporter iDataReporter = null;

    /**
     * Only sections without a predefined rule (feeds list, themes and store, mini browser) reach
     * considerUpdateAdProviders from the loop below. So creating the manager may already start
     * asynchronous provider refreshes for them.
     */
    public AdsManager(Context aContext) {

        this.iContext = aContext;

        // Caching is off, so each plain-ImageView ad image is fetched again for every build.
        iImageLoader = new DataLoader(iContext);
        iImageLoader.setEnableCaching(false);

        // check for provider updates of every app part up front
        for (String part : APP_PARTS_WITH_ADS)
            getAdProvidersForAppPart(part);
    }

    /**
     * Guards initFresco and releaseFresco so the image pipeline is set up and torn down once per
     * start/stop pair.
     */
    private boolean iFrescoInitiated = false;

    /**
     * Must run before ads are built on plain ImageViews. The first releaseImageResources call
     * allocates the drawable list that buildViewFromProperties adds to.
     */
    public void onStartUsing() {
        initFresco();
        releaseImageResources();
        iIsInitUsing = true;
    }

    /**
     * Also drops the reused Appnext provider, so the next Appnext request creates a new one.
     */
    public void onStopUsing() {
        releaseFresco();
        releaseImageResources();
        iIsInitUsing = false;
        finishProviders();
    }

    /**
     * Fallback if onStopUsing was never called. Both calls check their own state first, so
     * repeating them after onStopUsing does nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseFresco();
        finishProviders();
    }

    /**
     * Only the Appnext provider is held between requests, and the other providers are created per
     * request.
     */
    public void finishProviders() {
        if (iAppnextAdsProvider != null) {
            iAppnextAdsProvider.finish();
            iAppnextAdsProvider = null;
        }
    }

    public boolean isUsing() {
        return iIsInitUsing;
    }

    /**
     * The first call only allocates the list. Later calls recycle every tracked bitmap not yet
     * recycled and empty the list, so call this only after the views showing those drawables are
     * gone.
     */
    public void releaseImageResources() {
        if (iImageViewDrawables == null) {
            iImageViewDrawables = new ArrayList<BitmapDrawable>();
        } else {
            for (BitmapDrawable d : iImageViewDrawables) {
                if ((d != null) && (d.getBitmap() != null) && !d.getBitmap().isRecycled())
                    d.getBitmap().recycle();
            }
            iImageViewDrawables.clear();
        }
    }

    /**
     * Starts the lookup with a request count of 0.
     */
    private List<String> getAdProvidersForAppPart(String aAppPart) {
        return getAdProvidersForAppPart(aAppPart, 0);
    }


    /**
     * The order of the returned list is the fallback order used by getAd.
     */
    private List<String> getAdProvidersForAppPart(String aAppPart, int aRequestCount) {

        // performs association between appparts and adproviders.
        // If there is an association, adproviders in that list will be returned
        List<String> providers = hasPredefineProviders(aAppPart, aRequestCount);

        // there is no predefined association between AppPart & AdProviders.
        // In this scenario, the stored providers list for the AppPart is used,
        // with offline ads appended.
        if (providers == null) {

            // The refresh is asynchronous, so this call still reads the previously stored list and
            // any new list appears on a later call.
            considerUpdateAdProviders(aAppPart);

            // setAdProviders writes each name followed by a comma, e.g. "Facebook,Ginger,". split
            // drops the trailing empty piece, giving ["Facebook", "Ginger"].
            String adsString = getSharedPref().getString("ads-providers-list-for-" + aAppPart, null);
            // Without a stored list the section gets no providers at all, not even the offline
            // fallback.
            if (Utils.isEmpty(adsString))
                return EMTPY_LIST;

            String[] providersList = adsString.split(",");

            ArrayList<String> returnList = new ArrayList<String>();

            for (int i = 0; i < providersList.length; i++) {
                String provider = providersList[i];
                // Keeps every provider except AD_PROVIDER_GINGER when the advertising ID reports
                // an opt-out.
                if (!provider.equals(AD_PROVIDER_GINGER) || !AdvertisingID.getInstance().isOptOut())
                    returnList.add(provider);
            }

            // The offline fallback is added only when an online provider remains. For example, an
            // opted-out user whose stored list is "Ginger," gets an empty list, and
            // isAdsAvailableForAppPart returns false.
            if (returnList.size() > 0  && !excludeFromOfflineAds.contains(aAppPart))
                returnList.add(AD_PROVIDER_OFFLINE);

            providers = returnList;
        }

        return providers;
    }

    /**
     * Returns null for sections with no fixed rule. The checks are separate ifs, but the section
     * keys differ, so at most one of them matches.
     */
    private List<String> hasPredefineProviders(String aAppPart, int aRequestCount) {
        List<String> retVal = null;

        // links
        if (aAppPart.equals(APP_PART_LINKS_PANEL))
            retVal = Arrays.asList(new String[]{AD_PROVIDER_STARTAPP, AD_PROVIDER_OFFLINE});

        // games
        if (aAppPart.equals(APP_PART_GAMES))
            retVal = Arrays.asList(new String[]{AD_PROVIDER_APPNEXT, AD_PROVIDER_OFFLINE});

        // games on restart
        if (aAppPart.equals(APP_PART_GAMES_ON_RESTART)) {

            // randomize between 1 - 10
            int random = new Random().nextInt(10) + 1;

            // nextInt(10) + 1 gives 1..10, so values 1..5 put APPNEXT first and 6..10 put FACEBOOK
            // first, an even split. Neither order includes the offline fallback.
            if (random <= 5)
                retVal = Arrays.asList(new String[]{AD_PROVIDER_APPNEXT, AD_PROVIDER_FACEBOOK});
            else
                retVal = Arrays.asList(new String[]{AD_PROVIDER_FACEBOOK, AD_PROVIDER_APPNEXT});
        }
        // ads window
        if (aAppPart.equals(APP_PART_ADS_WINDOW)) {

            // When Utils.randWithPercent(30) returns true, APPNEXT is tried first; otherwise
            // FACEBOOK is.
            if (Utils.randWithPercent(30))
                retVal = Arrays.asList(new String[]{AD_PROVIDER_APPNEXT, AD_PROVIDER_FACEBOOK});
            else
                retVal = Arrays.asList(new String[]{AD_PROVIDER_FACEBOOK, AD_PROVIDER_APPNEXT});
        }

        return retVal;
    }

    /**
     * A section never checked reads 0, so its first call always refreshes. After a check at time
     * T, the next refresh happens only once now exceeds T + AD_PROVIDERS_CHECK_INTERVAL.
     */
    public void considerUpdateAdProviders(String aAppPart) {
        long currTime = System.currentTimeMillis();
        long lastCheck = getLastAdProvidersCheckTime(aAppPart);

        if (AD_PROVIDERS_CHECK_INTERVAL + lastCheck < currTime) {
            updateAdProviders(aAppPart);
            // The timestamp is saved as soon as the request starts, whatever its outcome, so a
            // failed refresh is not retried until the interval passes again.
            setLastAdProvidersCheckTime(aAppPart, currTime);
        }
    }

    /**
     * Only a successful response changes the stored list. Failure and cancellation keep the
     * previous one.
     */
    public void updateAdProviders(final String aAppPart) {
        AdsManagerWS ws = new AdsManagerWS(iContext);
        ws.getAdDisplayInfoForAppPartAsync(aAppPart, new GingerWSCallback() {

            @Override
            public void onSuccess(Object aResponse) {
                // Unchecked cast: the web service response is taken to be a list of AdProvider.
                List<AdProvider> providers = (List<AdProvider>) aResponse;

                setAdProviders(aAppPart, providers);
            }

            @Override
            public void onFailure(Throwable ex) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onLoad(boolean aLoading) {
            }
        });
    }

    /**
     * Overwrites the section's stored list in provider order. An empty provider list is stored as
     * an empty string.
     */
    private void setAdProviders(String aAppPart, List<AdProvider> aProvidersList) {

        StringBuilder sb = new StringBuilder();
        for (AdProvider p : aProvidersList)
            sb.append(p.getName()).append(",");

        getSharedPref().edit()
                .putString("ads-providers-list-for-" + aAppPart, sb.toString())
                .apply();
    }

    private void setLastAdProvidersCheckTime(String aAppPart, long currTime) {
        // Writes to the same "ads-manager-pref" file that getSharedPref reads.
        SharedPreferences.Editor sp = iContext.getSharedPreferences("ads-manager-pref", Context.MODE_PRIVATE).edit();
        sp.putLong("recent-check-for-" + aAppPart, currTime);
        sp.apply();
    }

    private long getLastAdProvidersCheckTime(String aAppPart) {
        return getSharedPref().getLong("recent-check-for-" + aAppPart, 0);
    }

    private SharedPreferences getSharedPref() {
        return iContext.getSharedPreferences("ads-manager-pref", Context.MODE_PRIVATE);
    }

    /**
     * Can start a provider refresh as a side effect. Sections with a predefined rule always report
     * true, because every rule returns two providers.
     */
    public boolean isAdsAvailableForAppPart(String appPart) {
        return getAdProvidersForAppPart(appPart).size() > 0;
    }


    /**
     * A per-section counter under "countOf_<part>" starts at 1 and is passed as the request count.
     * It is incremented once the provider chain has been started, not when it completes.
     */
    public void getAd(String aAppPart, List<AdsRequestObject> aViewList, int aImageWidth, boolean aRequestBigImage) {

        if ((aViewList == null) || (aViewList.size() == 0)) {
            for (AdsRequestObject adsRequestObject : aViewList)
                adsRequestObject.adListener.onError(adsRequestObject.view, "no views - array size 0");
        }
        // numOfRequestedAds is the full batch size, even though later chain steps only handle
        // leftover views.
        iDataReporter = new DataReporter();
        iDataReporter.numOfRequestedAds = aViewList.size();
        // Restarts ad numbering at 1 for each batch, so event indexes are relative to the batch.
        adCountIndex = 1;

        String key = "countOf_" + aAppPart;
        SharedPreferences pref = getSharedPref();
        int count = pref.getInt(key, 1);
        List<String> providers = getAdProvidersForAppPart(aAppPart, count);

        getAd(providers, aAppPart, aViewList, 0, aImageWidth, aRequestBigImage);

        pref.edit().putInt(key, count + 1).apply();
    }

    /**
     * One step of the provider chain. It asks the provider at aProviderIndex for as many ads as
     * there are views, then recurses with aProviderIndex + 1 for views left empty.
     */
    private void getAd(final List<String> aProviders, final String aAppPart, final List<AdsRequestObject> aViewList,
                       final int aProviderIndex, final int aImageWidth, final boolean aRequestBigImage) {

        // Running out of providers fails every remaining view with an error, and this branch sends
        // no report.
        if ((aProviders.size() == 0) || aProviderIndex >= aProviders.size()) {
            for (AdsRequestObject adsRequestObject : aViewList)
                adsRequestObject.adListener.onError(adsRequestObject.view, "No Providers to be found...");
            return;
        }

        String imageSize = AdProperties.getAdSizeFromWidthForGinger(aImageWidth);
        // The ad count requested is the number of views still unfilled at this step.
        final AdsRequestInfo adsRequestInfo = new AdsRequestInfo(aAppPart, imageSize,
                aRequestBigImage, aViewList.size());

        final String currAdProvider = aProviders.get(aProviderIndex);

        AdProviderListener adProviderListener = new AdProviderListener() {

            @Override
            public void onAdLoaded(List<AdProperties> adPropertiesList) {
                int numOfAds = adPropertiesList.size();
                iDataReporter.numOfReceivedAds += numOfAds;
                // Counts are keyed by provider name, so a name listed twice keeps only its latest
                // count.
                iDataReporter.providerAdsCount.put(aProviders.get(aProviderIndex), numOfAds);

                // Extra ads are reported and cut off. For example, 5 ads for 3 views keeps the
                // first 3.
                if (adPropertiesList.size() > aViewList.size()) {
                    String message = "returned adPropertiesList contains  " + adPropertiesList.size()
                            + " entries while the amout of views is " + aViewList.size();
                    String adProvider = currAdProvider;
                    String appPart = aAppPart;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("message", message);
                    params.put("adProvider", adProvider);
                    params.put("appPart", appPart);
                    SplunkAlert.getInstance().sendAlert("adsAmountOverflow", params);
                    adPropertiesList = adPropertiesList.subList(0, aViewList.size());
                }

                // Ad i is bound into view i, then that view's listener gets the filled view and
                // its properties.
                for (int i = 0; i < adPropertiesList.size(); i++) {
                    AdsRequestObject adsRequestObject = aViewList.get(i);
                    View adView = buildViewFromProperties(iContext, adPropertiesList.get(i),
                            adsRequestObject, aAppPart);
                    adsRequestObject.adListener.onSuccess(adView, adPropertiesList.get(i));
                }

                // For example, with 3 views and 1 ad returned, views 2 and 3 go to the next
                // provider. If there is no next provider, they get errors and the batch is
                // reported.
                if (adPropertiesList.size() < aViewList.size()) {
                    ArrayList<AdsRequestObject> leftOverViews = new ArrayList<AdsRequestObject>();
                    for (int i = adPropertiesList.size(); i < aViewList.size(); i++)
                        leftOverViews.add(aViewList.get(i));
                    if (aProviderIndex + 1 < aProviders.size())
                        getAd(aProviders, aAppPart, leftOverViews, aProviderIndex + 1, aImageWidth, aRequestBigImage);
                    else {
                        for (AdsRequestObject adsRequestObject : leftOverViews)
                            adsRequestObject.adListener.onError(adsRequestObject.view, "No Providers to be found...");
                        iDataReporter.reportToSplunk();
                    }
                } else {
                    iDataReporter.reportToSplunk();
                }
            }

            @Override
            public void onAdError(String errorMessage) {
                // A provider error passes the whole unfilled list on, unchanged, to the next
                // provider.
                if (aProviderIndex + 1 < aProviders.size()) {
                    getAd(aProviders, aAppPart, aViewList, aProviderIndex + 1, aImageWidth, aRequestBigImage);
                } else {
                    for (AdsRequestObject adsRequestObject : aViewList) {
                        adsRequestObject.adListener.onError(adsRequestObject.view, "Could not load offline ad");
                    }
                    iDataReporter.reportToSplunk();
                }
            }

            @Override
            public void onAdClicked(int aIndex) {
                // aIndex is taken as 1-based and converted to a list position. The click is
                // forwarded only to AdsListenerEx listeners.
                int i = aIndex - 1;
                if (i < aViewList.size()) {
                    AdsRequestObject request = aViewList.get(i);
                    if (request.adListener instanceof AdsListenerEx)
                        ((AdsListenerEx) request.adListener).onAdClicked(aViewList.get(i).view, null);
                }
            }

        };

        // Picks the request method by provider name. A name matching none of the branches starts
        // no request and calls no listener.
        if (currAdProvider.equals(AD_PROVIDER_GINGER))
            getAdFromGinger(adsRequestInfo, adProviderListener);
        else if (currAdProvider.equals(AD_PROVIDER_FACEBOOK))
            getAdFromFacebook(adsRequestInfo, adProviderListener);
        else if (currAdProvider.equals(AD_PROVIDER_STARTAPP))
            getAdFromStartApp(adsRequestInfo, adProviderListener);
        else if (currAdProvider.equals(AD_PROVIDER_APPNEXT))
            getAdFromAppnext(adsRequestInfo, adProviderListener);
        else if (ENABLE_OFFLINE_ADS && currAdProvider.equals(AD_PROVIDER_OFFLINE)) {
            // Offline ads fill each remaining view directly through that view's own listener and
            // never reach onAdLoaded. So the report sent right after does not count them as
            // received.
            getAdOffline(aViewList, adsRequestInfo, adProviderListener);
            iDataReporter.reportToSplunk();
        }
    }

    /**
     * A new web service object is created for each request.
     */
    private void getAdFromGinger(AdsRequestInfo aAdsRequestInfo, AdProviderListener adProviderListener) {
        GingerAdsWS gingerAdsWS = new GingerAdsWS(iContext);
        gingerAdsWS.postAdRequestAsync(aAdsRequestInfo, adProviderListener);
    }

    private void getAdFromFacebook(AdsRequestInfo aAdsRequestInfo, AdProviderListener adProviderListener) {
        FacebookAdsProvider facebookAdsProvider = new FacebookAdsProvider(iContext);
        // The Facebook provider gets the current running ad index for the ads it builds.
        facebookAdsProvider.getAds(aAdsRequestInfo, adProviderListener, adCountIndex);
    }

    private void getAdFromStartApp(AdsRequestInfo aAdsRequestInfo, AdProviderListener adProviderListener) {
        // The application context is passed rather than iContext.
        StartAppAdsProvider startAppAdsProvider = new StartAppAdsProvider(iContext.getApplicationContext());
        startAppAdsProvider.getAds(aAdsRequestInfo, adProviderListener);
    }

    private void getAdFromAppnext(AdsRequestInfo aAdsRequestInfo, AdProviderListener adProviderListener) {
        // The Appnext provider is created lazily and reused across requests until finishProviders
        // clears it.
        if (iAppnextAdsProvider == null)
            iAppnextAdsProvider = new AppnextAdsProvider(iContext.getApplicationContext());
        iAppnextAdsProvider.getAds(aAdsRequestInfo, adProviderListener);
    }

    /**
     * Each view gets its own randomly chosen offline ad.
     */
    private void getAdOffline(List<AdsRequestObject> aViewList, AdsRequestInfo adsRequestInfo,
                              AdProviderListener adProviderListener) {
        for (AdsRequestObject adsRequestObject: aViewList)
            getAdOffline(adsRequestObject.view, adsRequestInfo, adProviderListener, adsRequestObject.adListener);
    }

    /**
     * nextInt(NUM_OF_OFFLINE_ADS) + 1 yields 1 or 2, i.e. invite-a-friend or rate-us.
     */
    private void getAdOffline(final View aView, final AdsRequestInfo adsRequestInfo,
                              final AdProviderListener adProviderListener, final AdsListener aAdListener) {
        //Pick random offline ad
        int adType = new Random().nextInt(NUM_OF_OFFLINE_ADS) + 1;
        final View offlineAd = getOfflineAd(adType, adsRequestInfo.bannerPosition, aAdListener);

        if (offlineAd == null) {
            // A missing ad sends control back to the provider chain, which either tries the next
            // provider or fails the views.
            adProviderListener.onAdError("could not find add");
        } else {
            // Hides the loading placeholder and shows the ad in the R.id.adOfflineView container.
            // Without that container the view's listener gets an error.
            View adLoadView = aView.findViewById(R.id.adLoadView);
            if (adLoadView != null)
                adLoadView.setVisibility(View.INVISIBLE);

            final ViewGroup offlineParent = (ViewGroup) aView.findViewById(R.id.adOfflineView);
            if (offlineParent != null) {
                offlineParent.addView(offlineAd);
                offlineParent.setVisibility(View.VISIBLE);
                // Offline ads carry no AdProperties, so success is reported with null.
                aAdListener.onSuccess(aView, null);
            } else
                aAdListener.onError(aView, "cannot place offline ad in view");
        }
    }

    /**
     * The name labels offline ads in click and impression events, and an unknown type gives the
     * string "null".
     */
    private String getStringForOfflineAdType(int type) {
        String name;
        switch (type) {
            case GINGER_AD_INVITE_A_FRIEND:
                name = "TellAFriend";
                break;
            case GINGER_AD_RATE_US:
                name = "RateUs";
                break;
            default:
                name = "null";
                break;
        }
        return name;
    }

    /**
     * Each offline ad takes the next adCountIndex value. The layout is chosen from the type and
     * banner position, and FEEDS_LIST and MINI_BROWSER share the feed layouts.
     */
    private View getOfflineAd(final int aType, final String aBannerPosition, final AdsListener aAdListener) {
        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = 0;
        final String stringType = getStringForOfflineAdType(aType);
        final int adIndex = adCountIndex++;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the boxed ad type set below, so equals compares it against the
                // autoboxed constants.
                if (v.getTag().equals(GINGER_AD_INVITE_A_FRIEND)) {
                    shareApp();
                    AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.0F);
                } else if (v.getTag().equals(GINGER_AD_RATE_US)) {
                    Utils.showRateUsDialog(iContext);
                }

                BIEvents.sendClickOnAd(AD_PROVIDER_OFFLINE, stringType, "", aBannerPosition, adIndex);

                if (aAdListener instanceof AdsListenerEx)
                    ((AdsListenerEx) aAdListener).onAdClicked(v, null);
            }
        };

        if (aType == GINGER_AD_INVITE_A_FRIEND) {
            if (aBannerPosition.equals(APP_PART_FEEDS_LIST))
                layoutId = R.layout.ad_feed_invite_a_friend_layout;
            else if (aBannerPosition.equals(APP_PART_THEMES_AND_STORE))
                layoutId = R.layout.ad_store_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_GAMES))
                layoutId = R.layout.ad_game_view_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_LINKS_PANEL))
                layoutId = R.layout.ad_links_view_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_MINI_BROWSER))
                layoutId = R.layout.ad_feed_invite_a_friend_layout;
        } else if (aType == GINGER_AD_RATE_US) {
            if (aBannerPosition.equals(APP_PART_FEEDS_LIST))
                layoutId = R.layout.ad_feed_rate_us_layout;
            else if (aBannerPosition.equals(APP_PART_THEMES_AND_STORE))
                layoutId = R.layout.ad_store_rate_us;
            else if (aBannerPosition.equals(APP_PART_GAMES))
                layoutId = R.layout.ad_game_view_rate_us;
            else if (aBannerPosition.equals(APP_PART_LINKS_PANEL))
                layoutId = R.layout.ad_links_view_rate_us;
            else if (aBannerPosition.equals(APP_PART_MINI_BROWSER))
                layoutId = R.layout.ad_feed_rate_us_layout;
        }

        // Inflated with no parent, and getAdOffline adds it to the view's offline container.
        View view = inflater.inflate(layoutId, null);

        // The tag and click handling are attached only when the layout contains R.id.viewParent.
        View viewParent = view.findViewById(R.id.viewParent);
        if (viewParent != null) {
            viewParent.setTag(aType);
            viewParent.setOnClickListener(onClickListener);

            // decrease minimum font size
            SingleLineTextView lblAdTitle = (SingleLineTextView) view.findViewById(R.id.lblAdTitle);
            if (lblAdTitle != null) {
                lblAdTitle.setMinFontSizeDP(4.0F);
                lblAdTitle.setTruncateAt(TextUtils.TruncateAt.END);
            }
        }

        // This AdProperties only carries the impression-sent flag, so the draw callback sends one
        // impression even if it runs more than once.
        final AdProperties adProperties = new AdProperties();

        if (view != null) {
            ViewUtils.notifyWhenViewIsGoingToBeDrawn(view, new Runnable() {
                @Override
                public void run() {
                    if (!adProperties.adImpressionSent) {
                        BIEvents.sendAdImpression(AD_PROVIDER_OFFLINE, stringType, "", aBannerPosition, adIndex);
                        adProperties.adImpressionSent = true;
                    }
                }
            });
        }

        return view;
    }


    /**
     * Fills the caller's existing view and returns that same view. Text fields are set only when
     * the ad supplies text, so a reused view keeps its old text otherwise. Each call takes the
     * next adCountIndex value.
     */
    public View buildViewFromProperties(final Context context, final AdProperties adProperties,
                                        final AdsRequestObject aAdsRequestObject, final String aAppPart) {

        // Set on every call because the plain-ImageView image callback reads these fields when the
        // image arrives.
        iAdImageHeight = (int) context.getResources().getDimension(R.dimen.feeds_ad_height);
        iAdImageMaxWidth = (int) context.getResources().getDimension(R.dimen.feeds_ad_max_width);
        boolean handleClickEvent = true;

        final int adIndex = adCountIndex++;

        final View aView = aAdsRequestObject.view;
        TextView title = (TextView) aView.findViewById(R.id.adTitle);
        if (title != null && !Utils.isEmpty(adProperties.title))
            title.setText(adProperties.title);

        TextView bodyText = (TextView) aView.findViewById(R.id.adBody);
        if (bodyText != null && !Utils.isEmpty(adProperties.bodyText))
            bodyText.setText(adProperties.bodyText);

        TextView adButtonText = (TextView) aView.findViewById(R.id.adButtonText);
        if (adButtonText != null && !Utils.isEmpty(adProperties.adCallForActionText))
            adButtonText.setText(adProperties.adCallForActionText.toUpperCase());

        View adButton = aView.findViewById(R.id.adButton);

        // load ad image
        final View image = aView.findViewById(R.id.adImage);
        // The image path depends on the view type: SimpleDraweeView uses Fresco and a plain
        // ImageView uses DataLoader.
        if (!Utils.isEmpty(adProperties.imageUrl) && (image != null)) {

            if (image instanceof SimpleDraweeView) {
                SimpleDraweeView frescoImage = (SimpleDraweeView) image;

                // Below KITKAT the attached check is skipped and the view counts as detached, so
                // the image is always prefetched.
                if (aAdsRequestObject.prefetchAdImageBeforeViewAttachToWindow) {
                    boolean isAttachedToWindow = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        isAttachedToWindow = frescoImage.isAttachedToWindow();
                    }

                    if (!isAttachedToWindow) {
                        FrescoUtils.prefetchFrescoImageFromUrl(iContext, adProperties.imageUrl);
                    }
                }

                FrescoUtils.loadFrescoImageFromUrl(adProperties.imageUrl, frescoImage);
            } else if (image instanceof ImageView) {
                final ImageView imageView = (ImageView) image;

                iImageLoader.load(adProperties.imageUrl, new DataLoader.ImageLoaderListener() {
                    @Override
                    public void onImageLoaded(String aUrl, BitmapDrawable aDrawable) {

                        // Unmanaged bitmaps are shown as they are and not tracked, so
                        // releaseImageResources never recycles them.
                        if (aAdsRequestObject.unmanagedBitmap)
                            imageView.setImageDrawable(aDrawable);
                        else {
                            // width / height, to keep the image's aspect at the fixed ad height
                            float imageRatio = ((float) aDrawable.getBitmap().getWidth() / aDrawable.getBitmap().getHeight());
                            // For example, an ad height of 100 px and a 300x150 bitmap give a
                            // ratio of 2.0 and a width of 200 px, capped at iAdImageMaxWidth.
                            int imageWidth = (int) (iAdImageHeight * imageRatio);
                            if (imageWidth > iAdImageMaxWidth) imageWidth = iAdImageMaxWidth;

                            imageView.setImageDrawable(aDrawable);
                            // The new params are RelativeLayout params, so the image's parent is
                            // expected to be a RelativeLayout.
                            imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, iAdImageHeight));

                            // Tracked so that releaseImageResources recycles it later.
                            iImageViewDrawables.add(aDrawable);
                        }
                    }

                    @Override
                    public void onDataLoadFailure(String aUrl, Throwable aException) {
                    }
                });
            }

        }

        // Facebook native ads handle their own clicks and impressions once the view is registered.
        if (adProperties instanceof FacebookAdProperties) {
            // Facebook ads get no click listener of our own. Clicks come through the registered
            // views: the root, the ad button and R.id.parent when they exist.
            FacebookAdProperties facebookAdProperties = (FacebookAdProperties) adProperties;
            if (facebookAdProperties.nativeAd != null) {


                List<View> clickableList = new ArrayList<View>();
                if (aView != null)
                    clickableList.add(aView);
                if (adButton != null)
                    clickableList.add(adButton);

                View v = aView.findViewById(R.id.parent);
                if (v != null)
                    clickableList.add(v);

                facebookAdProperties.nativeAd.registerViewForInteraction(aView, clickableList);

                ViewGroup adChoicesContainer = (ViewGroup) aView.findViewById(R.id.adChoicesContainer);
                // Without a dedicated container, the AdChoices view is added to the root, which
                // must then be a ViewGroup.
                if (adChoicesContainer == null)
                    adChoicesContainer = (ViewGroup) aView;

                AdChoicesView adChoicesView = new AdChoicesView(new ContextForStartActivity(iContext),
                        facebookAdProperties.nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // The impression is sent when the view is about to be drawn, not when it is built.
                ViewUtils.notifyWhenViewIsGoingToBeDrawn(aView, new Runnable() {
                    @Override
                    public void run() {
                        adProperties.sendImpression(aAppPart, adIndex);
                    }
                });
            }
        } else {
            // set onClick listener to ad & report click to impression view
            View.OnClickListener onClickListener = new View.OnClickListener() {
                // Per-view state that ignores repeat clicks within 500 ms. For example, clicks at
                // 1000 and 1300 ms count once, and a third at 1600 ms counts again.
                long lastCilckedTime = 0l;

                @Override
                public void onClick(View v) {
                    // Any exception from reporting, opening the URL or the listener is swallowed,
                    // so a click never crashes the app.
                    try {
                        // click verification to prevent dual clicking in fast speed
                        if (System.currentTimeMillis() > lastCilckedTime + 500) {
                            lastCilckedTime = System.currentTimeMillis();
                            adProperties.sendClick(context, aAppPart, adIndex);

                            if (Utils.hasContent(adProperties.callToActionUrl))
                                Utils.openWebUrl(context, adProperties.callToActionUrl);

                            if (aAdsRequestObject.adListener instanceof AdsListenerEx)
                                ((AdsListenerEx) aAdsRequestObject.adListener).onAdClicked(aView, adProperties);
                        }
                    } catch (Throwable e) {
                    }
                }
            };

            // The handler goes on the ad button when there is one, otherwise on the whole view.
            if (handleClickEvent) {
                if (adButton != null)
                    adButton.setOnClickListener(onClickListener);
                else
                    aView.setOnClickListener(onClickListener);
            }

            ViewUtils.notifyWhenViewIsGoingToBeDrawn(aView, new Runnable() {
                @Override
                public void run() {
                    adProperties.sendImpression(aAppPart, adIndex);
                }
            });
        }

        return aView;
    }

    /**
     * Shows or removes the R.id.itemVisibilityBlock placeholder, and does nothing when the view or
     * block is missing.
     */
    public static void setViewPlaceholder(View aFeedView, boolean aVisible) {
        if (aFeedView != null) {
            View placeholder = aFeedView.findViewById(R.id.itemVisibilityBlock);
            if (placeholder != null)
                placeholder.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both branches edit the image's existing layout params, so the image must already have
     * params.
     */
    public static void setImageSize(View aView, Context context, int aHeight, int aWidth) {
        View image = aView.findViewById(R.id.adImage);
        if (image != null) {
            if (image instanceof SimpleDraweeView) {
                SimpleDraweeView frescoImage = (SimpleDraweeView) image;
                ViewGroup.LayoutParams layoutParams = frescoImage.getLayoutParams();
                layoutParams.width = aWidth;
                layoutParams.height = aHeight;
                frescoImage.setLayoutParams(layoutParams);
            } else if (image instanceof ImageView) {
                ImageView imageView = (ImageView) image;
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = aWidth;
                layoutParams.height = aHeight;
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The height is changed only when the placeholder is a RelativeLayout.
     */
    public static void setPlaceHolderHeight(View aView, int aHeight) {
        View placeholderView = aView.findViewById(R.id.itemVisibilityBlock);
        if (placeholderView != null)
            if (placeholderView instanceof RelativeLayout) {
                RelativeLayout placeHolderLayout = (RelativeLayout) placeholderView;
                ViewGroup.LayoutParams params = placeHolderLayout.getLayoutParams();
                params.height = aHeight;
                placeHolderLayout.setLayoutParams(params);
            }
    }

    /**
     * Opens the share sheet in share-app mode. Only a share through an app sends the BI event and
     * reports the invite.
     */
    private void shareApp() {
        GingerShareTextDialogListener aListener = new GingerShareTextDialogListener() {
            @Override
            public void TextSharedViaAppLater() {

            }

            @Override
            public void TextSharedViaApp(String AppName, String aPresentingTool) {
                BIEvents.sendTellAFriendRequest(AppName, false);
                UnsWS.sendMobileInviteFriend();
            }
        };
        String text = iContext.getString(R.string.share_app_meassege);
        String subject = iContext.getString(R.string.share_app_subject);
        String url = iContext.getString(R.string.share_app_url);

        ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(iContext);
        ShareUsingBottomSheet share = builder
                .setGingerShareTextDialogListener(aListener).setText(text)
                .setSubject(subject).setThemeUrl(url).setShareJustLinkToFacebook(true)
                .setInShareAppMode(true)
                .create();

        share.show();
    }

    /**
     * The application context is used so the image pipeline does not hold on to iContext.
     */
    private void initFresco() {
        if (!iFrescoInitiated) {
            FrescoUtils.initInstance(iContext.getApplicationContext());
            iFrescoInitiated = true;
        }
    }

    private void releaseFresco() {
        if (iFrescoInitiated) {
            FrescoUtils.releaseInstance();
            iFrescoInitiated = false;
        }
    }

    /**
     * Collects counts for one getAd batch. The chain's listeners update it, and it is reported
     * when the chain ends.
     */
    private class DataReporter{

        int numOfRequestedAds = 0;
        int numOfReceivedAds = 0;
        boolean receivedAllAds = false;
        HashMap<String, Integer> providerAdsCount = new HashMap<>();

        public void reportToSplunk() {
            // For example, 3 requested with 1 from the first provider and 2 from the next gives 3
            // received, so the flag is true. Offline fills are not counted.
            receivedAllAds = numOfReceivedAds == numOfRequestedAds;

            HashMap<String, String> payload = new HashMap<>();
            payload.put("numOfRequestedAds", String.valueOf(numOfRequestedAds));
            payload.put("numOfReceivedAds", String.valueOf(numOfReceivedAds));
            payload.put("receivedAllAds", String.valueOf(receivedAllAds));
            JSONArray providersArray = new JSONArray();
            // Entries are removed as they are written, so the map is empty after a report and a
            // later report for the same batch lists only newer counts.
            Iterator<Map.Entry<String, Integer>> it = providerAdsCount.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = it.next();
                providersArray.put(pair.getKey() + " : " + pair.getValue());
                it.remove(); // avoids a ConcurrentModificationException
            }
            payload.put("providerAdsCount", providersArray.toString());

            SplunkAlert.getInstance().sendAlert("adsReport", payload);
        }
    }
}
