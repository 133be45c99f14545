/*
 * Routes a deep-link or share intent to an app screen and then usually closes itself. onCreate
 * reads the intent's data Uri and keeps its full text in iUri, because the TouchBeam path later
 * reads campaign data from it. handleUri picks a screen from the first path segment, or from the
 * host when the scheme is the app's own. When no Uri or no segment is present, the shared
 * EXTRA_TEXT goes to the main screen. The activity finishes unless a purchase dialog was started
 * with it as host, which the purchase-feature branch records in iKeepActivityOpen before onCreate
 * checks it.
 */
package com.evvofen.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.evvofen.android.app.LaunchUtils;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.StartAppUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.Utils;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity
{
    private static final String TAG = ShareActivity.class.getSimpleName();
    private static final boolean DBG = false;


    public static final String GINGER_SCHEME_DEEP_LINK = "gingerpage";
    private static final String URI_STORE_SCREEN = "store";
    private static final String URI_CREATE_THEME_SCREEN = "create-theme";
    public static final String URI_SPELLING_BOOK_SCREEN_ENGLISH_ONLINE = "english-online";
    public static final String URI_SPELLING_BOOK_SCREEN_SPELLING_BOOK = "spelling-book";
    public static final String URI_TRANSLATE_SCREEN = "translate";
    public static final String URI_STORE_TB = "touchbeam";
    public static final String PS_PACKS = "packs";
    public static final String PS_THEMES = "themes";
    public static final String PS_TB_IAP = "iap";
    public static final String URI_PURCHASE_FEATURE = "purchase-feature";
    public static final String URI_ADS_SCREEN = "ad-screen";
    public static final String URI_UPGRADES_SCREEN = "upgrades";

    /**
     * Set only by the purchase-feature branch, and true only when a PurchasesManager flow was
     * started with this activity as its host window.
     */
    private boolean iKeepActivityOpen;

    /**
     * Full text of the incoming Uri, taken before cleanUri runs, or an empty string when the
     * intent has no data.
     */
    private String iUri;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Must be stored before handleUri, because handleTBUri and sendLogs read this field rather
        // than their argument.
        iUri = uri != null ? uri.toString() : "";
        boolean uriHandled = handleUri(uri);
        if (uriHandled)
        {
            if (iKeepActivityOpen == false) finish();
        }
        else
        {
            // Fallback when there is no Uri or it yields no segments; the text may be null when
            // the intent carries no EXTRA_TEXT.
            String receivedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            LaunchUtils.openMain(this, receivedText, false);
            finish();
        }
    }


    /**
     * Returns false only when aUri is null or no segments remain; any non-empty segment list
     * counts as handled, including unknown screen names, which open the main screen.
     */
    @SuppressWarnings("deprecation")
    private boolean handleUri(Uri aUri)
    {
        boolean handledUri = false;
        if (aUri != null)
        {
            // Copied into a mutable list so the host can be inserted at index 0.
            ArrayList<String> segments = new ArrayList<String>(aUri.getPathSegments());
            if (aUri.getScheme().equalsIgnoreCase(GINGER_SCHEME_DEEP_LINK))
            {
                aUri = cleanUri(aUri);
                String screenName = aUri.getHost();
                segments.add(0, screenName);
            }
            if (!segments.isEmpty())
            {
                String screenName = segments.get(0);
                if (screenName.equalsIgnoreCase(URI_STORE_SCREEN))
                {
                    handleStoreUri(segments);
                }
                else if (screenName.equalsIgnoreCase(URI_CREATE_THEME_SCREEN))
                {
                    handleCreateThemeUri(segments);
                }
                else if (   screenName.equalsIgnoreCase(URI_SPELLING_BOOK_SCREEN_ENGLISH_ONLINE)
                         || screenName.equalsIgnoreCase(URI_SPELLING_BOOK_SCREEN_SPELLING_BOOK))
                {
                    BIEvents.appLaunchEvent(this, "SpellingBook");
                    // The last segment is the lookup term; when the list holds only the screen
                    // name, the term is the screen name itself.
                    String term = segments.get(segments.size() - 1);
                    BIEvents.sendDeepLinkLaunch(aUri.toString(), term);
                    LaunchUtils.openSpellingBook(this, aUri.toString(), false, true);
                }
                else if (screenName.equalsIgnoreCase(URI_STORE_TB))
                {
                    // Looks for the literal fragment "open_store":"false" in the Uri text. When it
                    // is absent, the store opens unless the text contains mailto or
                    // purchase-feature. When it is present, any running main activity is finished
                    // instead. In both cases handleTBUri runs next.
                    if (!aUri.toString().contains(createIsShopString(false)))
                    {
                        String url = aUri.toString().toLowerCase();
                        if (!url.contains("mailto") && !url.contains(URI_PURCHASE_FEATURE))
                        {
                            LaunchUtils.openStore(this, "", "", false, "Touchbeam IAM", false);
                        }
                    } else {
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().finish();
                    }
                    handleTBUri(segments);
                }
                else if (screenName.equalsIgnoreCase(URI_PURCHASE_FEATURE))
                {
                    boolean handled = handlePurchaseFeatureUri(aUri);
                    // The activity stays open only while a purchase dialog it hosts is showing; an
                    // unrecognised feature name leaves it false, so onCreate finishes.
                    iKeepActivityOpen = handled;
                }
                else if (screenName.equalsIgnoreCase(URI_ADS_SCREEN))
                {
                    handleAdsScreenUri(aUri);
                }
                else if (screenName.equalsIgnoreCase(URI_TRANSLATE_SCREEN))
                {
                    // 4 is the translate app command
                    handleAppCommandUri(4, aUri);
                }
                else if (screenName.equalsIgnoreCase(URI_UPGRADES_SCREEN))
                {
                    AppUtils.openUpgradesScreen(this, "PushNotification", true);
                    BIEvents.sendAppToolsUsage("Upgrades", "PushNotification");
                }
                else
                {
                    LaunchUtils.openMain(this, null, false);
                }
                handledUri = true;
            }
        }
        return handledUri;
    }

    /**
     * Reads segments as [screen, section, product]. For example, [store, themes] opens section
     * themes with a null product, and [store] passes null for both.
     */
    private boolean handleStoreUri(List<String> aUriParts)
    {
        String storeSection = null;
        String previewProductId = null;

        if (aUriParts.size() > 1)
        {
            storeSection = aUriParts.get(1);

            if (aUriParts.size() > 2)
            {
                previewProductId = aUriParts.get(2);
            }
        }

        LaunchUtils.openStore(this, storeSection, previewProductId, false, "PushNotification");
        return true;
    }

    private boolean handleCreateThemeUri(List<String> aUriParts)
    {
        AppUtils.openCreateThemeScreen(this, AppUtils.OpenCreateThemeScreenLocation.DEEP_LINK);
        return true;
    }


    /**
     * Acts only when the second segment equals iap, ignoring case. It logs the campaign and opens
     * the in-app message screen with the raw iUri and an empty campaign name.
     */
    private boolean handleTBUri(List<String> aUriParts)
    {
        if (aUriParts.size() > 1)
        {
            if (aUriParts.get(1).equalsIgnoreCase(PS_TB_IAP))
            {
                sendLogs();
                String campaginName="";
                LaunchUtils.openTouchBeamIAMActivity(this, null, iUri, campaginName);
            }
        }
        return true;
    }

    private void sendLogs()
    {
        // Parses iUri again; getQueryParameter gives null when campaign_id is absent.
        Uri campaignUri = Uri.parse(iUri);
        BIEvents.sendOpenCampaign(campaignUri.getQueryParameter("campaign_id"), "TouchBeam");
    }

    /**
     * Removes every evvofen.com/ and turns each :: into a single colon. It parses again only when
     * something changed, so otherwise the same Uri object, or null, is returned.
     */
    private Uri cleanUri(Uri aUri)
    {
        if (aUri == null)
        {

        }
        else
        {
            boolean didClean = false;
            String cleanUri = aUri.toString();
            if (cleanUri.contains("evvofen.com/"))
            {
                cleanUri = cleanUri.replace("evvofen.com/", "");
                didClean = true;
            }
            if (cleanUri.contains("::"))
            {
                cleanUri = cleanUri.replace("::",":");
                didClean = true;
            }
            if (didClean)
            {
                aUri = Uri.parse(cleanUri);
            }
        }
        return aUri;
    }

    private String createIsShopString(boolean isShop)
    {
        // Holds a double-quote character, so the result for false is "open_store":"false" with the
        // quotes included.
        String dash = "\"";
        String retval = dash + "open_store" + dash + ":" + dash + (isShop?"true":"false") + dash;
        return retval;
    }

    /**
     * Reads feature_name, dialog_title and location, with location defaulting to Deeplink when
     * empty. Feature names match exactly and case-sensitively. Each known name starts a
     * PurchasesManager flow hosted by this activity, dims the window and returns true. A missing
     * or unknown name returns false.
     */
    public boolean handlePurchaseFeatureUri(Uri aUri) {
        boolean started = false;

        if (aUri != null)
        {
            String featureName = aUri.getQueryParameter("feature_name");
            String dialogTitle = aUri.getQueryParameter("dialog_title");
            String location = aUri.getQueryParameter("location");
            if (Utils.isEmpty(location))
            {
                location = "Deeplink";
            }
            if (!Utils.isEmpty(featureName))
            {
                if (Utils.isEmpty(dialogTitle))
                {

                }
                if (featureName.equals("correction_bar"))
                {
                    PurchasesManager pm = new PurchasesManager(this);
                    pm.setHostActivity(this);
                    // The corrections count comes from stored preferences, and the same location
                    // value is passed for both location arguments.
                    pm.openCorrectionBarPaymentChoiceDialog(Pref.getPref().getSumOfCorrectionsCount(), location, location, null, null,0, dialogTitle);
                    // The activity stays visible behind the purchase dialog, so its window is
                    // dimmed.
                    setDim();
                    started = true;
                }
                else if (featureName.equals("ads_free"))
                {
                    PurchasesManager pm = new PurchasesManager(this);
                    pm.setHostActivity(this);
                    pm.purchaseAdsFreeOnetime(location);
                    setDim();
                    started = true;
                }
                else if (featureName.equals("unlimited_themes"))
                {
                    PurchasesManager pm = new PurchasesManager(this);
                    pm.setHostActivity(this);
                    pm.purchaseUnlimitedThemesYearlySubscription(location);
                    setDim();
                    started = true;
                }
                else if (featureName.equals("translation"))
                {
                    PurchasesManager pm = new PurchasesManager(this);
                    pm.setHostActivity(this);
                    pm.purchaseTranslationYearlySubscription(location);
                    setDim();
                    started = true;
                }
                else if (featureName.equals("full_pack"))
                {
                    PurchasesManager pm = new PurchasesManager(this);
                    pm.setHostActivity(this);
                    pm.purchaseAllFeaturesYearlySubscription(location);
                    setDim();
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Starts from the OFFERWALL mode and uppercases any ad_mode value to match an enum name, so
     * ad_mode=offerwall becomes OFFERWALL. An unknown name makes valueOf throw, which is caught,
     * and the default stays.
     */
    public void handleAdsScreenUri(Uri aUri) {
        if (aUri != null)
        {
            StartAppAd.AdMode adMode = StartAppAd.AdMode.OFFERWALL;
            String paramAdMode = aUri.getQueryParameter("ad_mode");
            if (Utils.hasContent(paramAdMode)) {
                String adModeName = paramAdMode.toUpperCase();
                try
                {
                    adMode = StartAppAd.AdMode.valueOf(adModeName);
                }
                catch (Throwable e) {}
            }

            StartAppUtils.launchWall(this, "Deeplink", adMode);
        }
    }

    /**
     * Window dim amount on the platform's 0 to 1 scale, where 1 is fully dark.
     */
    private static final float DIM_AMOUT=0.85f;
    private void setDim()
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount=DIM_AMOUT;
        getWindow().setAttributes(lp);
    }

    /**
     * Starts MainActivity of the app package explicitly, passing the command number and the text
     * query parameter, which is null when absent. CLEAR_TOP reuses an existing instance and clears
     * the activities above it, and NEW_TASK is set for the start.
     */
    private void handleAppCommandUri(int aAppCmd, Uri aUri)
    {
        String text = aUri.getQueryParameter("text");
        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, "com.evvofen.android.app.activities.MainActivity");
        intent.putExtra("cmd", aAppCmd);
        intent.putExtra("text", text);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
