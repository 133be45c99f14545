/*
 * Runs the in-app theme store screen: a three-page ViewPager holding a grid of single themes, a
 * grid of theme packs and the content view of an embedded KeyboardThemesFragment, under a tab
 * strip whose underlines follow the swipe. Products come from the GingerStoreManager singleton
 * once BillingManager has started; they are filtered, sorted and copied into per-page lists that
 * two StoreItemsListAdapter instances render, with ad rows spliced into the themes list when ads
 * are available. Row buttons route to purchase, download, share-to-unlock or open-purchased
 * handlers, and a user who is not signed in is sent to registration first. Pending requests
 * (section, preview, download after login, pager and scroll positions) sit in static fields and
 * are applied once the product lists are filled in the load path started by onResume.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.ui.ProductPreviewView;
import com.evvofen.android.app.ui.TextViewPrice;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.BillingManager;
import com.evvofen.android.billing.StartBillingListener;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListener;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.ads.GeneralListAd;
import com.evvofen.android.internal.ads.Interstitial.AppInterstitialAd;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ui.SingleLineTextView;
import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.panel.ginger.objects.CustomViewProgressBar;
import com.evvofen.android.internal.soda.SodaEvents;
import com.evvofen.android.internal.store.BillingServiceIsNotAvailableException;
import com.evvofen.android.internal.store.GingerStoreException;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.store.IdInStoreIsNotAvailableException;
import com.evvofen.android.internal.store.StoreLoadingTimeMeasure;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.FrescoUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * Fragment that owns the store pages and reacts to its own tab clicks, to product status changes
 * reported by GingerStoreManager, and to pager page changes. Lifecycle order matters: onCreateView
 * builds the pages and adapters, onResume sizes the grids and starts loading, and onStop tears
 * down billing, images and list data.
 */
public class GingerStoreFragment extends BaseFragment implements View.OnClickListener, GingerStoreManager.OnProductStatusChangedListener, ViewPager.OnPageChangeListener {
    /**
     * Section keys; the same strings also key iTypeToIndex and are compared against
     * StoreProductEx.productType to pick the themes or packs page.
     */
    public static final String THEME_SELECTION = "theme_selection";
    public static final String THEME_SINGLE_STORE = "kb_theme";
    public static final String THEME_PACK_STORE = "kb_pack";
    /**
     * Adapter kinds passed to StoreItemsListAdapter; TYPE_THEMES is the only kind listed in
     * ADD_TYPES, so only the themes grid gets ad rows.
     */
    private static final int TYPE_THEMES = 0;
    private static final int TYPE_PACKES = 1;
    /**
     * Row view types reported by getItemViewType, so the GridView keeps ad views and product views
     * in separate recycle pools.
     */
    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_AD = 1;
    private static final String TAG = GingerStoreFragment.class.getSimpleName();


    /**
     * Height-to-width ratio of theme-grid images on phones; for a 540 px wide image, (int)(540 *
     * 0.714) gives 385 px.
     */
    public static final float IMAGE_SIZE_RATIO = 0.714f;
    private static final boolean DBG = false;

    /**
     * Counter read from Pref and advanced once per onCreate by generateNewBasketId.
     */
    private int iTouchbeamBasketId;
    private BillingManager iBillingManager;

    /**
     * Text color for the description of status-5 theme rows, loaded in initGridsLayout.
     */
    private int colorPurcahsedText;

    private static final int NUM_OF_CURRENT_STORE_IMAGES = 20;



    /**
     * 10 * 60 * 1000 = 600000 ms; onStart clears the manager's cached store data when the last
     * load is older than this.
     */
    private static final int STORE_DATA_EXP_TIME = 10 * 60 * 1000; //expired after 10 minutes

    private StoreItemsListAdapter iThemesAdapter;
    private StoreItemsListAdapter iPacksAdapter;

    /**
     * Share-to-unlock button handler: marks the product as being shared so its row shows the
     * progress line instead of the share button, then starts the share. The v.getTag() cast relies
     * on getProductView tagging every action view with its StoreProductEx.
     */
    private View.OnClickListener iUnlockOnShareAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final StoreProductEx product = (StoreProductEx) v.getTag();
            // Setting the static id before refreshLists makes case 0 in getProductView see
            // sharingThisProduct as true for this product.
            iSharingProductId = product.productId;
            refreshLists();
            if (iPreviewView.isShown()) {
                iPreviewView.onProductStatusChanged(0, product);
            }
            // Stop showing the sharing loader after a while
            iContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iSharingProductId = null;
                    refreshLists();
                    if (iPreviewView != null && iPreviewView.isShown()) {
                        iPreviewView.onProductStatusChanged(0, product);
                    }
                }
            }, STOP_SHARING_LOADER_AFTER);
            executePurchaseViaShareApp(product);
        }
    };
    /**
     * Handler for the download button shown on status-3 rows; it closes the preview and only
     * starts the download when shouldRegister reports the user is already signed in.
     */
    private View.OnClickListener iDownloadProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iPreviewView.isShown()) {
                iPreviewView.hide();
            }
            StoreProductEx product = (StoreProductEx) v.getTag();
            if (!shouldRegister(product)) {
                startDownloadProduct(product);
            }
        }
    };
    /**
     * Handler for the purchased-state button: opens the keyboard themes screen with this product's
     * theme selected.
     */
    private View.OnClickListener iPurchasedProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iPreviewView.isShown()) {
                iPreviewView.hide();
            }
            StoreProductEx product = (StoreProductEx) v.getTag();
            iMainActivity.getMainFragment().openKeyboardThemesFragmentWithThemeSelectedFromStore(product.productId);
        }
    };
    /**
     * Handler for the free, buy and status-2 download buttons: once the user is signed in, arms
     * the post-download interstitial and then starts the purchase flow.
     */
    private View.OnClickListener iPurchaseProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iPreviewView.isShown()) {
                iPreviewView.hide();
            }
            StoreProductEx product = (StoreProductEx) v.getTag();
            if (!shouldRegister(product)) {
                // Must run before executePurchase so showDownloadCompletionToast and the
                // interstitial are set up by the time the download completes.
                prepareInterstitialToShowAfterProductDownloaded(product);
                executePurchase(product);
            }
        }
    };
    private GridView gridViewThemesItems;
    /**
     * End-of-list flags kept current by the grids' scroll listeners: true when the last adapter
     * row is visible.
     */
    private boolean isOnTheEndOfTheThemesList = false;
    /**
     * Instance positions saved in onStop and reapplied in onStart; the static ones come from
     * restoreInstanceStateForFragment and are consumed once in updateCurrentProductsFromManager.
     */
    private int gridViewThemesItemsLastPos = -1;
    private static int iGridViewThemesItemsPos = -1;
    private GridView gridViewPacksItems;
    private int gridViewPacksItemsLastPos;
    private static int iGridViewPacksItemsPos = -1;
    private boolean isOnTheEndOfThePackList = false;

    private DataLoader iImageLoader;

    /**
     * The three pager pages, by index: 0 themes grid page, 1 packs grid page, 2 the theme
     * selection view; nulled in clearMembers.
     */
    private View[] iLayoutIdsList;

    /**
     * Wait before purchasing after a share when the intent-chooser receiver is not used; with it
     * the wait is 500 ms.
     */
    private static final long DELAY_BETWEEN_SHARE_POPUP_APPEARNCE_TO_DOWLOAD_BUTTON = 5000;
    private static final long STOP_SHARING_LOADER_AFTER = 3000;
    /**
     * Public static so it outlives a single fragment instance; non-null while a share-to-unlock is
     * in progress for that product id.
     */
    public static String iSharingProductId;
    /**
     * Pager page to reopen; set by tab clicks and state restore, applied and reset to -1 in
     * onResume, and also reset in onStop.
     */
    private static int iPagerIndex = -1;



    /**
     * Pending requests kept static so they survive fragment recreation; each is applied and
     * cleared once products are loaded, and clearMembers resets them.
     */
    private static String iIdForProductPreview = null;
    private static boolean iAnimatePreview = true;
    private static String iStoreSection = null;
    private static String iProductIdToDownloadAfterLogin = null;
    private boolean isSmallScreen;
    /**
     * Manager's full product list, used to look up ids for pending previews and downloads; the two
     * arrays below are the filtered, sorted copies the adapters read.
     */
    private List<StoreProductEx> iAllProducts = new ArrayList<StoreProductEx>();
    private List<StoreProductEx> iProductsThemesArray = new ArrayList<StoreProductEx>();
    private List<StoreProductEx> iProductsPacksArray = new ArrayList<StoreProductEx>();

    private ViewPager iViewPager;
    /**
     * Maps section and product type strings to a pager index: theme keys to 0, pack keys to 1,
     * theme selection to 2.
     */
    private Hashtable<String, Integer> iTypeToIndex;
    private View iPage1View;
    private LayoutPagerAdapter iPagerAdapter;
    private View pagerParent;
    private View tabThemes;
    private View tabPacks;
    private View tabThemeSelection;
    private View bottomLine1;
    private View bottomLine2;
    private View bottomLine3;
    private TextView lblTabPacks;
    private TextView lblTabThemes;
    private TextView lblTabThemeSelection;
    /**
     * Image sizes for grid rows, computed in initGridsLayout; the iStore pair is used by the
     * themes adapter and the iTheme pair by the packs adapter.
     */
    private int iStoreImageWidth;
    private int iStoreImageHeight;
    private int iThemeImageHeight;
    private int iThemeImageWidth;
    private ProductPreviewView iPreviewView;

    private HashMap<String, BitmapDrawable> iLoadedBitmaps = new HashMap<String, BitmapDrawable>();
    private List<String> iLoadedBitmapsOrder = new Vector<String>();
    private ArrayList<ImageView> iImageViews = new ArrayList<ImageView>();

    /**
     * badgeType to drawable resource id; a badgeType with no entry shows no badge.
     */
    private HashMap<Integer, Integer> iBadgesDrawableIds = new HashMap<Integer, Integer>();
    private boolean isTablet;
    private boolean isTabletLand;
    /**
     * Adapter kinds allowed to show ads; checked by isAdEnabledForType.
     */
    private static final int[] ADD_TYPES = {TYPE_THEMES};
    private LayoutInflater infalInflater;
    private int iScreenWidth;


    private LinearLayout iTabsParent;


    /**
     * Measured height of a theme row on large tablets, set in initGridsLayout.
     */
    private int iAdHeightForTablets;




    /* Ads definition */

    private AdsManager iAdsManager = null;
    /**
     * Ad slots requested in getAdsForParallelUse; failed slots are removed, and adAdsToList
     * assigns each remaining slot a row index in iProductsThemesArray.
     */
    private ArrayList<GeneralListAd> iListAds = new ArrayList<GeneralListAd>();
    /**
     * True only when ads are globally enabled and AdsManager allows them for this screen; onStart
     * can turn it off.
     */
    private boolean iAdsOn = false;
    private final boolean LOAD_ADS_PARALLEL = true;
    /**
     * Number of ad views requested per batch, and the delay before postAdsRunnable retries
     * splicing ads in when they are not ready yet.
     */
    private final int PARALLEL_ADS_SIZE = 8;
    private final int PARALLEL_ADS_DELAY_TIMEOUT = 100; // 0.1 sec
    private Handler iLoadFeedWithAdsHandler = null;
    /**
     * Set once ads have been spliced into the list, so ad callbacks stop reposting
     * postAdsRunnable.
     */
    private boolean iDidDisplayAds = false;
    /**
     * Cleared in onPause and set again in onStop, in onResume when the store was cleared, and by
     * setItemsWithAds; ad loading and splicing only happen while it is true.
     */
    private boolean iReloadAds = true;
    private KeyboardThemesFragment themeSelectionPage = null;
    private AppInterstitialAd iInterstitialAdFromCreateTheme;
    private boolean sendAccessStoreToBI = false;
    /**
     * Pager index restored from iPagerIndex in onResume; after loading it wins over a pending
     * section and is reset to -1.
     */
    private int pageIndexBeforeRotation = -1;
    /**
     * Tracks onStart/onStop; showAlert and ad loading check it so no work starts while the
     * fragment is stopped.
     */
    private boolean isFragmentStarted = true;
    private boolean iIsCameFromKBThemes;
    private AppInterstitialAd iInterstitialAdToShowAfterThemeDownload;
    /* End Ads definition */


    private void initAds() {
        if(iContext == null){
            iAdsOn = false;
            return;
        }
        if(Definitions.ENABLE_ADS){
            iAdsManager = new AdsManager(iContext);
            iAdsOn = iAdsManager.isAdsAvailableForAppPart("THEMES_AND_STORE");
            if (iAdsOn) {
                iLoadFeedWithAdsHandler = new Handler(iContext
                        .getMainLooper());
            }
        }else{
            iAdsOn = false;
        }

    }


    public GingerStoreFragment(MainActivity aMainActivity) {
        super(aMainActivity);
    }

    public GingerStoreFragment() {
    }

    /**
     * Constructor that can open straight onto the theme selection page; the bundle flag is written
     * back to false so the same bundle does not trigger it again.
     */
    public GingerStoreFragment(MainActivity aMainActivity, Bundle bundle) {
        super(aMainActivity);

        if(bundle != null){
            boolean showThemeSelection = bundle.getBoolean("openThemeSelection", false);
            if(showThemeSelection){
                setStoreSection(THEME_SELECTION);
                bundle.putBoolean("openThemeSelection", false);
            }
        }
    }

    /**
     * Fills the badge map and advances the basket counter once per created fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iBadgesDrawableIds.put(1, R.drawable.product_badge_new);
        iBadgesDrawableIds.put(4, R.drawable.product_badge_free);
        iBadgesDrawableIds.put(3, R.drawable.product_badge_reward);
        iBadgesDrawableIds.put(2, R.drawable.product_badge_sale);
        generateNewBasketId();
    }



    /**
     * Builds the whole view tree once; when reuseContentView returns a view, that view is returned
     * and none of the setup below runs again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View ret = reuseContentView();

        if (ret == null) {
            initAds();
            // The theme selection page must create its view before setPagingData, which reads its
            // content view as pager page 2.
            if(themeSelectionPage == null){
                themeSelectionPage = new KeyboardThemesFragment(getActivity());
            }
            themeSelectionPage.onCreateView(inflater, container, savedInstanceState);

            setPagingData(inflater, container);

            iContentView = inflater.inflate(R.layout.fragment_ginger_store, container, false);

            iViewPager = (ViewPager) iContentView.findViewById(renlevik.games.pong.R.id.pager);
            iPagerAdapter = new LayoutPagerAdapter();
            // With three pages, keeping up to three off screen keeps every page attached, so both
            // grids and the theme selection page are not rebuilt on swipe.
            iViewPager.setOffscreenPageLimit(3);
            iViewPager.setAdapter(iPagerAdapter);
            iViewPager.setOnPageChangeListener(this);
            // Inflater kept for getProductView and initGridsLayout; both run only after this line
            // has set it.
            infalInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            isSmallScreen = isOnSmallScreen();

            initTabsLayout();

            if (Utils.isOnLollipop()) {
                iContentView.findViewById(R.id.tabsBgColorParent).setElevation(getResources().getDimension(renlevik.games.pong.R.dimen.action_bar_elevation));
            }

            iTabsParent = (LinearLayout) iContentView.findViewById(R.id.tabsParent);

            if (Utils.isTabletLarge(iContext)) {
                iTabsParent.setLayoutParams(new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.tablets_store_tabs_width), RelativeLayout.LayoutParams.MATCH_PARENT));
            }

            iScreenWidth = ViewUtils.getScreenWidth(getActivity());

            View Layout = iLayoutIdsList[0];
            gridViewThemesItems = (GridView) Layout.findViewById(R.id.gridViewStoreItems);

            // On recycle, the old drawable in the row's imageThemePreview view, when the row has
            // one, is released.
            gridViewThemesItems.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ImageView iv = (ImageView) view.findViewById(R.id.imageThemePreview);
                    if (iv != null) {
                        iv.setImageDrawable(null);
                    }
                }
            });

            // Only onScroll does work: a row is last when first visible index plus visible count
            // equals the total, e.g. 10 + 4 == 14.
            gridViewThemesItems.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    boolean isLast = firstVisibleItem + visibleItemCount == totalItemCount;
                    isOnTheEndOfTheThemesList = isLast;
                }
            });

            Layout = iLayoutIdsList[1];
            gridViewPacksItems = (GridView) Layout.findViewById(R.id.gridViewStoreItems);

            gridViewPacksItems.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ImageView iv = (ImageView) view.findViewById(R.id.imageThemePreview);
                    if (iv != null) {
                        iv.setImageDrawable(null);
                    }
                }
            });

            gridViewPacksItems.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    boolean isLast = firstVisibleItem + visibleItemCount == totalItemCount;
                    isOnTheEndOfThePackList = isLast;
                }
            });

            // Loader with caching turned off; onStop clears its data.
            iImageLoader = new DataLoader(iContext, 1);
            iImageLoader.setEnableCaching(false);

            // Adapters are created after the grids and before the preview view; getCount stays 0
            // until FrescoUtils reports it is initialized, which onStart arranges.
            iThemesAdapter = new StoreItemsListAdapter(TYPE_THEMES);
            gridViewThemesItems.setAdapter(iThemesAdapter);

            initPreviewView();

            iPacksAdapter = new StoreItemsListAdapter(TYPE_PACKES);
            gridViewPacksItems.setAdapter(iPacksAdapter);

            ret = iContentView;
        }
        return ret;
    }






    /**
     * Looks up the tab strip views, wires each tab to onClick and marks the themes tab as
     * selected; large tablets get bold tab labels.
     */
    private void initTabsLayout() {
        pagerParent = iContentView.findViewById(R.id.pagerParent);
        tabThemes = iContentView.findViewById(R.id.tabThemes);
        tabPacks = iContentView.findViewById(R.id.tabPacks);
        tabThemeSelection = iContentView.findViewById(R.id.tabThemeSelection);
        bottomLine1 = iContentView.findViewById(R.id.bottomLine1);
        bottomLine2 = iContentView.findViewById(R.id.bottomLine2);
        bottomLine3 = iContentView.findViewById(R.id.bottomLine3);
        bottomLine1.setVisibility(View.VISIBLE);
        bottomLine2.setVisibility(View.VISIBLE);
        bottomLine3.setVisibility(View.VISIBLE);
        lblTabPacks = (TextView) iContentView.findViewById(R.id.lblTabPacks);
        lblTabThemes = (TextView) iContentView.findViewById(R.id.lblTabThemes);
        lblTabThemeSelection = (TextView) iContentView.findViewById(R.id.lblTabThemeSelection);

        if (Utils.isTabletLarge(iContext)) {
            lblTabPacks.setTypeface(Typeface.DEFAULT_BOLD);
            lblTabThemes.setTypeface(Typeface.DEFAULT_BOLD);
            lblTabThemeSelection.setTypeface(Typeface.DEFAULT_BOLD);
        }

        tabThemes.setOnClickListener(this);
        tabPacks.setOnClickListener(this);
        tabThemeSelection.setOnClickListener(this);

        setTabSelected(0);
    }

    /**
     * Moves the three underline views and colors the labels for the chosen tab: the chosen label
     * is white, the others white at 0x99 alpha. With equal widths w, each line is translated by
     * (chosen index minus its own index) times w, e.g. choosing 1 gives +w, 0 and -w.
     */
    private void setTabSelected(int aPosition) {
        if (aPosition == 0) {
            bottomLine1.setTranslationX(0);
            bottomLine2.setTranslationX(-bottomLine1.getWidth());
            bottomLine3.setTranslationX(-bottomLine1.getWidth() - bottomLine2.getWidth());

            lblTabPacks.setTextColor(Color.parseColor("#99ffffff"));
            lblTabThemeSelection.setTextColor(Color.parseColor("#99ffffff"));
            lblTabThemes.setTextColor(Color.WHITE);
        } else if (aPosition == 1) {
            bottomLine1.setTranslationX(bottomLine1.getWidth());
            bottomLine2.setTranslationX(0);
            bottomLine3.setTranslationX(-bottomLine2.getWidth());
            lblTabPacks.setTextColor(Color.WHITE);
            lblTabThemeSelection.setTextColor(Color.parseColor("#99ffffff"));
            lblTabThemes.setTextColor(Color.parseColor("#99ffffff"));
        } else if (aPosition == 2) {
            bottomLine1.setTranslationX(bottomLine1.getWidth() + bottomLine2.getWidth());
            bottomLine2.setTranslationX(bottomLine2.getWidth());
            bottomLine3.setTranslationX(0);
            lblTabPacks.setTextColor(Color.parseColor("#99ffffff"));
            lblTabThemeSelection.setTextColor(Color.WHITE);
            lblTabThemes.setTextColor(Color.parseColor("#99ffffff"));
        }
    }


    /**
     * Re-sizes the grids each time the screen comes back, restores the pending pager page, starts
     * loading, and registers for product status callbacks; the ad left by CreateThemeFragment, if
     * any, is shown here.
     */
    @Override
    public void onResume() {
        super.onResume();
        themeSelectionPage.onResume();

        initGridsLayout();

        // A cleared store means the list will be rebuilt, so ads must be spliced in again.
        if (GingerStoreManager.getInstance(iContext).isStoreClear())
            iReloadAds = true;

        GingerStoreManager.getInstance(iContext).setStoreVisible(true);


        // A restored index is only used when it is within the page count; otherwise the pager
        // opens on the first page.
        if (iViewPager != null && iPagerIndex != -1 && iPagerIndex < iLayoutIdsList.length) {
            iViewPager.setCurrentItem(iPagerIndex);
            pageIndexBeforeRotation = iPagerIndex;
            iPagerIndex = -1;
        } else if (iViewPager != null && iLayoutIdsList.length > 0) {
            iViewPager.setCurrentItem(0);
        }

        // load runs before the status listener is registered, so callbacks start after the load
        // has been requested.
        load();
        if (iPreviewView != null) {
            iPreviewView.callUpdateIfNeeded();
        }
        GingerStoreManager.getInstance(iContext).setOnProductStatusChangedListener(this);
        iInterstitialAdFromCreateTheme = CreateThemeFragment.getAdToShow();
        if (iInterstitialAdFromCreateTheme != null)
            iInterstitialAdFromCreateTheme.show(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GingerStoreManager.getInstance(iContext).setCurrentStoreActivity(getActivity());

        Utils.forcePortraitOnMobileAndPhablet(getActivity());
    }

    /**
     * hideLoaders must run before clearMembers, which nulls iLayoutIdsList that it reads.
     */
    @Override
    public void onDestroyView() {
        hideLoaders();
        GingerStoreManager.getInstance(iContext).setCurrentStoreActivity(null);
        iContentView = null;
        clearMembers();
        super.onDestroyView();
    }

    /**
     * Tab click: a manual choice drops any pending section so a later load does not jump away, and
     * the index is remembered for the next onResume.
     */
    @Override
    public void onClick(View aView) {

        iStoreSection = null;
        if (aView == tabThemes) {
            iViewPager.setCurrentItem(0, true);
            setTabSelected(0);
            iPagerIndex = 0;
        } else if (aView == tabPacks) {
            iViewPager.setCurrentItem(1, true);
            setTabSelected(1);
            iPagerIndex = 1;
        } else if (aView == tabThemeSelection) {
            iViewPager.setCurrentItem(2, true);
            setTabSelected(2);
            iPagerIndex = 2;
        }
    }




    /**
     * The three panel setters keep the no-internet, update and Play-unavailable panels mutually
     * exclusive on both grid pages.
     */
    private void setNoInternetConnectionVisible() {
        showNoInternetConnection();
        hideUpgradeAvailable();
        hideGooglePlayNotAvailable();
    }

    private void setGooglePlayNotAvailableVisible() {
        showGooglePlayNotAvailable();
        hideNoInternetConnection();
        hideUpgradeAvailable();
    }

    private void setUpdateAvailableVisible() {
        showUpgradeAvailable();
        hideNoInternetConnection();
        hideGooglePlayNotAvailable();
    }

    /**
     * Hides every error panel and redraws both grids with animation.
     */
    private void setGingerStoreVisible() {
        hideNoInternetConnection();
        hideUpgradeAvailable();
        hideGooglePlayNotAvailable();

        iPacksAdapter.notifyDataSetChanged();
        iThemesAdapter.notifyDataSetChanged();
    }

    /**
     * Ensures billing is running before products load: if the service is already started it loads
     * at once, otherwise it starts the service and loads from the success callback, recording how
     * long the start took in the time measure. On failure only an alert is shown and nothing is
     * loaded.
     */
    private void load() {
        final StoreLoadingTimeMeasure timeMeasure = new StoreLoadingTimeMeasure("OpenStoreFragment");

        if(iBillingManager == null){
            iBillingManager = new BillingManager();
        }

        if (iBillingManager.isStarted()) {
            loadStoreProducts(timeMeasure);
        } else {

            final long startBillingServiceStartTime = System.currentTimeMillis();
             iBillingManager.startBillingService(iContext, new StartBillingListener() {
                 @Override
                 public void onSuccess() {
                     long startBillingServiceDuration = System.currentTimeMillis() - startBillingServiceStartTime;
                     timeMeasure.startBillingService = startBillingServiceDuration;
                     loadStoreProducts(timeMeasure);
                 }

                 @Override
                 public void onFail() {
                     showAlert(iContext.getString(R.string.billing_service_not_available), new Runnable() {
                         @Override
                         public void run() {
                         }
                     });
                 }
             });

        }
    }

    /**
     * Forwards activity results to the billing manager so an in-progress purchase flow can
     * complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iBillingManager != null) {
            iBillingManager.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * If the manager already holds products they are shown at once; otherwise a load is requested
     * and the listener below shows them. In both paths ad loading starts first when ads are on,
     * reload is armed and the fragment is started, and pending section, preview and post-login
     * download are applied only after the lists are filled, because they look products up in
     * iAllProducts.
     */
    private void loadStoreProducts(final StoreLoadingTimeMeasure aTimeMeasure) {
        boolean isProductsAlreadyLoaded = updateCurrentProductsFromManager(false);

        if (isProductsAlreadyLoaded) {
            setGingerStoreVisible();
            showStoreEmptyNotificationIfNeeded();
            // A page saved across rotation takes precedence over a pending section, which is then
            // dropped.
            if (pageIndexBeforeRotation != -1) {
                iViewPager.setCurrentItem(pageIndexBeforeRotation);
                pageIndexBeforeRotation = -1;
                iStoreSection = null;
            } else {
                showPendingSection();
            }

            showPendingPreview();
            downloadProductAfterLogin();
            AppsFlyerEvents.sendAccessThemeStore();

            if (iAdsOn && iReloadAds && isFragmentStarted) {
                if (!iAdsManager.isUsing())
                    iAdsManager.onStartUsing();
                if (LOAD_ADS_PARALLEL)
                    getAdsForParallelUse();
                // Products are already present here, so ads are spliced in and the themes grid is
                // redrawn at once.
                setItemsWithAds(true, false);
           }
        } else {
            final long startTime = System.currentTimeMillis();
            if (iAdsOn && iReloadAds && isFragmentStarted) {
                if (!iAdsManager.isUsing())
                    iAdsManager.onStartUsing();
                if (LOAD_ADS_PARALLEL)
                    getAdsForParallelUse();
                // Lists are still empty here; this only sets up state, and the real splice happens
                // in postAdsRunnable once products and ads are both ready.
                setItemsWithAds(false,false);
            }
            GingerStoreManager.getInstance(iContext).loadStoreProducts(iBillingManager, aTimeMeasure, new GingerStoreManager.OnLoadProductsListener() {
                @Override
                public void onLoadStoreProductsOnSuccess(Hashtable<String, List<StoreProductEx>> aProducts) {
                    long duration = System.currentTimeMillis() - startTime;
                    if (isAdded()) {

                        AppsFlyerEvents.sendAccessThemeStore();

                        // With ads on, the store is only revealed here when every ad slot has
                        // finished loading; otherwise setItemsWithAds reveals it when ads land.
                        if (iAdsOn) {

                            if (iReloadAds && isAdsLoaded())
                                setGingerStoreVisible();
                        } else {
                            setGingerStoreVisible();
                        }

                        updateCurrentProductsFromManager(true);
                        showStoreEmptyNotificationIfNeeded();
                        if (pageIndexBeforeRotation != -1) {
                            iViewPager.setCurrentItem(pageIndexBeforeRotation);
                            pageIndexBeforeRotation = -1;
                            iStoreSection = null;
                        } else {
                            showPendingSection();
                        }

                        showPendingPreview();
                        downloadProductAfterLogin();
                    }
                }

                @Override
                public void onLoadStoreProductsOnFailure(int aErrorCode, Throwable aEx) {
                    if (isAdded()) {
                        hideLoaders();
                        boolean showToast = false;
                        // Error 100 shows the update panel without a toast; billing error codes
                        // show the Play-unavailable panel; anything else shows the no-internet
                        // panel. A toast is skipped when its message equals the no-internet label
                        // text.
                        if (aErrorCode == 100) {
                            setUpdateAvailableVisible();
                        } else if (aErrorCode != 0 && GingerStoreManager.getInstance(iContext).isBillingErrorCode(aErrorCode)) {
                            setGooglePlayNotAvailableVisible();
                            showToast = true;
                        } else {
                            setNoInternetConnectionVisible();
                            showToast = true;
                        }
                        if (showToast) {
                            String msg = GingerStoreManager.getInstance(iContext).getFriendlyErrorMessage(aErrorCode, aEx);
                            if (msg != null && !msg.equals(getString(renlevik.games.pong.R.string.lbl_no_internet_connection))) {
                                Toast.makeText(iContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onLoad(boolean aLoading) {
                    if (isAdded()) {
                        if (aLoading) {
                            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface aDialog) {
                                    if (getMainActivity() != null && getMainActivity().getMainFragment() != null) {
                                        getMainActivity().getMainFragment().closeFragment();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            };

                            showLoaders();
                        } else {
                            if (iAdsOn) {
                                if (iReloadAds && isAdsLoaded())
                                    hideLoaders();
                            } else {
                                hideLoaders();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Picks the share call by type: single themes go through shareTheme with the hidden-reward
     * flag, anything else through shareThemePack only when title and id are set. Both receive
     * whether the product is at status 5. A GingerStoreException shows the no-internet panel.
     */
    private void shareProduct(StoreProductEx product, Bitmap drawable, GingerShareTextDialogListener listener) {
        try {
            if (product.productType != null && product.productType.equals(THEME_SINGLE_STORE)) {
                AppLogic.shareTheme(iContext, product.productTitle, product.productShortId, null, drawable, "PromotedTheme", product.statusInStore == 5, listener , product.isHiddenReward());
            } else if (product.productTitle != null && product.productId != null) {
                AppLogic.shareThemePack(iContext, product.productTitle, product.productShortId, null, drawable, "PromotedTheme", product.statusInStore == 5, listener);
            }
        } catch (GingerStoreException e) {
            setNoInternetConnectionVisible();
        }
    }

    /**
     * Share-to-unlock flow: logs the share, fetches the product image through Fresco, and shares
     * it with a listener that starts the purchase once the share app has been chosen.
     */
    protected void executePurchaseViaShareApp(StoreProductEx product) {
        BIEvents.sendAppToolsUsage("InviteFriends", "PromotedTheme+" + product.productId);
        SodaEvents.sendShareThemeEvent(product.productId, product.productTitle);
        final StoreProductEx finalProduct = product;


        GingerShareTextDialogListener listener = new GingerShareTextDialogListener() {
            @Override
            public void TextSharedViaApp(final String AppName, final String aPresentingTool) {
                if (iContentView != null) {
                    // 500 ms when the intent-chooser receiver is used, otherwise 5000 ms, before
                    // moving on to the purchase.
                    long delay = ShareUsingBottomSheet.useIntentChooserReceiver() ? 500 : DELAY_BETWEEN_SHARE_POPUP_APPEARNCE_TO_DOWLOAD_BUTTON;

                    iContentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // A product already at status 3 is not purchased again; otherwise the
                            // sharing marker is cleared and the purchase runs with unregistered
                            // users allowed.
                            if (finalProduct.statusInStore != 3) {
                                iSharingProductId = null;
                                executePurchase(finalProduct, true);
                            }
                        }
                    }, delay);
                }
            }

            @Override
            public void TextSharedViaAppLater() {

            }
        };

        final StoreProductEx finalProduct1 = product;
        Uri imageUri = Uri.parse(product.productImageUrl);


        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(imageUri).build();

        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline()
                .fetchDecodedImage(imageRequest, null);

        // Sharing happens inside the bitmap callback, on the executor passed to subscribe rather
        // than the main thread; if decoding fails nothing is shared.
        BaseDataSubscriber<CloseableReference<CloseableImage>> dataSubscriber =
                new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap bitmap) {
                        shareProduct(finalProduct1, bitmap, listener);
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                    }
                };

        dataSource.subscribe(dataSubscriber, Executors.newSingleThreadExecutor());
    }

    private void executePurchase(StoreProductEx aProduct) {
        executePurchase(aProduct, false);
    }

    /**
     * Starts a purchase through the manager unless the product is at status 1, 4 or 5, the states
     * the grid renders as progress or purchased. Success hands off to startDownloadProduct and,
     * for products neither free nor share-unlocked, records premium purchase events. Missing
     * billing or a missing store id shows a long centered toast instead.
     */
    private void executePurchase(StoreProductEx product, boolean aAllowPurchaseForUnregieteredUsers) {
        if (product.statusInStore == 1 || product.statusInStore == 4 || product.statusInStore == 5) {
            return;
        }

        try {
            GingerStoreManager.OnPurcahseProductListener onPurchaseListener = new GingerStoreManager.OnPurcahseProductListener() {
                @Override
                public void onPurcahseProductSuccess(StoreProductEx aProduct) {
                    startDownloadProduct(aProduct);

                    if (!(aProduct.isFree || aProduct.unlockOnShareApp)) {
                        AppController.getInstance().getUserUsageData().onPremiumPurchase.setEventLabel(aProduct.isPack() ? "ThemePack" : "SingleTheme").dispatchEvent();
                        SodaEvents.sendThemePurchaseEvent(aProduct.productId, aProduct.productTitle, aProduct.priceInMicro, aProduct.currency);
                    }
                }

                @Override
                public void onPurcahseProductFailure(int aErrorCode, Throwable aEx) {
                    if (isAdded()) {
                        String msg = GingerStoreManager.getInstance(iContext).getFriendlyErrorMessage(aErrorCode, aEx);
                        if (msg != null) {
                            ToastCentered.makeText(iContext, msg, Toast.LENGTH_SHORT).show();
                        }
                        // Same code 100 as in loading: also show the update panel.
                        if (aErrorCode == 100) {
                            setUpdateAvailableVisible();
                        }
                    }
                }

                @Override
                public void onLoad(boolean aLoading) {

                }

                @Override
                public void onPurcahseProductCancelled() {

                }
            };
            GingerStoreManager.getInstance(iContext).purchaseProduct(iBillingManager, product.productId, getActivity(), aAllowPurchaseForUnregieteredUsers, onPurchaseListener);
        } catch (BillingServiceIsNotAvailableException e) {
            ToastCentered.makeText(iContext, R.string.billing_service_is_not_available_toast, Toast.LENGTH_LONG).show();
        } catch (IdInStoreIsNotAvailableException e) {
            ToastCentered.makeText(iContext, R.string.missing_id_in_store_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Store purchase callback: sends a purchase event with the price for single themes or packs;
     * other product types send nothing.
     */
    @Override
    public void onProductPurchased(StoreProductEx aProduct) {
        if (aProduct.productType.equals(THEME_SINGLE_STORE)) {
            AppsFlyerEvents.sendDidPurchaseTheme(aProduct.price);
        } else if (aProduct.productType.equals(THEME_PACK_STORE)) {
            AppsFlyerEvents.sendDidPurchasePack(aProduct.price);
        }
    }


    /**
     * Returns true when the user is not signed in, after opening the registration screen; callers
     * then stop. A random request id ties the registration result to this call, and when a product
     * is given, a one-shot receiver stores it for download after a successful login.
     */
    protected boolean shouldRegister(StoreProductEx aProductToDownloadAfterLogin) {
        boolean ret = false;


        if (!Pref.getPref().isUserSignedIn()) {
            ret = true;

            final int myRequestId = new Random().nextInt();
            AppUtils.openRegisterScreen(iContext, Definitions.REG_SOURCE_STORE, myRequestId);

            if (aProductToDownloadAfterLogin != null) {
                BroadcastUtils.registerToRegistertionScreenResult(iContext, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context aContext, Intent aIntent) {
                        // The receiver unregisters itself on the first broadcast, even when the
                        // request id does not match.
                        BroadcastUtils.unregisterLocal(iContext, this);
                        if (aIntent != null) {
                            int requestId = aIntent.getIntExtra("requestId", 0);
                            if (myRequestId == requestId) {
                                boolean loggedIn = aIntent.getBooleanExtra("isLoggedIn", false);

                                if (loggedIn && isAdded()) {
                                    iProductIdToDownloadAfterLogin = aProductToDownloadAfterLogin.productId;
                                    // With products already loaded the download starts now;
                                    // otherwise loadStoreProducts picks up
                                    // iProductIdToDownloadAfterLogin later.
                                    if (!iAllProducts.isEmpty()) {
                                        downloadProductAfterLogin();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        return ret;
    }

    /**
     * Only status 3 or 4 triggers a download, and only once the manager has loaded the store; any
     * other status just redraws the rows so the new state shows.
     */
    private void startDownloadProduct(StoreProductEx product) {
        if (product.statusInStore != 3 && product.statusInStore != 4) {
            refreshLists();
        } else {
            GingerStoreManager storeManager = GingerStoreManager.getInstance(iContext);
            if (storeManager.isStoreLoaded()) {
                storeManager.downloadPurchasedProduct(product.productId);
            }
        }
    }

    /**
     * Manager callback for status changes. A move into status 5 from any other status shows the
     * prepared interstitial and records usage tags, including every product contained in a pack.
     * Rows and the open preview are then redrawn.
     */
    @Override
    public void onProductStatusChanged(int aOldStatus, StoreProductEx aProduct) {
        if (aOldStatus != 5 && aProduct.statusInStore == 5) {
            showInterstitialAdAfterThemeDownload();
            if (!(aProduct.isFree || aProduct.unlockOnShareApp)) {
                AppController.getInstance().getUserUsageData().inAppPurchasesTag.addTag(aProduct.isPack() ? "ThemePack" : "SingleTheme").dispatchEvent();
            }
            AppController.getInstance().getUserUsageData().downloadedThemes.addTag(ThemeProvider.getShortId(aProduct.productId));
            if(aProduct.isPack()){
                for(String productId: aProduct.productsContainedInThis){
                    AppController.getInstance().getUserUsageData().downloadedThemes.addTag(ThemeProvider.getShortId(productId));
                }
            }
            AppController.getInstance().getUserUsageData().downloadedThemes.dispatchEvent();
            AppController.getInstance().getUserUsageData().onThemeCreateOrDownload.setEventLabel("Download").dispatchEvent();
            // When the product's first containing pack is itself at status 5, the method returns
            // here, which also skips refreshLists and the preview update below.
            if(aProduct.packsContainingThis != null && aProduct.packsContainingThis.length > 0){
                String packId = aProduct.packsContainingThis[0];
                StoreProductEx packProduct = GingerStoreManager.getInstance(iContext).getProductIfExist(packId);
                if(packProduct != null && packProduct.statusInStore == 5){
                    return;
                }
                if (!(aProduct.isFree || aProduct.unlockOnShareApp)) {
                    AppController.getInstance().getUserUsageData().onBuyThemeFromPack.setEventLabel(ThemeProvider.getShortId(aProduct.packsContainingThis[0])).dispatchEvent();
                }
            }
        }
        boolean isListsRefreshed = refreshLists();

        // The preview is only updated when the lists were redrawn, i.e. while the content view
        // exists and the fragment is added.
        if (isListsRefreshed) {
            iPreviewView.onProductStatusChanged(aOldStatus, aProduct);
        }
    }

    private void showInterstitialAdAfterThemeDownload() {
        if(iInterstitialAdToShowAfterThemeDownload != null){
            iInterstitialAdToShowAfterThemeDownload.show(true);
        }
    }

    /**
     * Redraws both grids without the entry animation; returns false when the view is gone or the
     * fragment detached, and any exception from the adapters is swallowed with false returned.
     */
    private boolean refreshLists() {
        boolean isListsRefreshed = false;
        try {
            if (isContentViewCreated() && isAdded()){
                iThemesAdapter.notifyDataSetChanged(false);
                iPacksAdapter.notifyDataSetChanged(false);
                isListsRefreshed = true;
            }
        } catch (Exception aE) {
            //ignore.
        }



        return isListsRefreshed;
    }

    /**
     * After a download, sends a type-specific download event and reloads the theme selection page
     * so the new theme appears there.
     */
    @Override
    public void onProductDownloadFinished(StoreProductEx aProduct) {
        if(aProduct.productType.equals(THEME_SINGLE_STORE)){
            AppsFlyerEvents.sendDidDownloadTheme();
        }else if(aProduct.productType.equals(THEME_PACK_STORE)){
            AppsFlyerEvents.sendDidDownloadPack();
        }
        if(isContentViewCreated() && isAdded()){
            themeSelectionPage.reloadData();
        }
    }


    /**
     * Long centered toast when the manager returned no products at all.
     */
    private void showStoreEmptyNotificationIfNeeded() {
        if (iAllProducts.isEmpty()) {

            // Show an error message
            ToastCentered.makeText(iContext, "No products to show for the current device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a one-button alert on the main thread. Activity state is checked again inside the
     * runnable because it can change before the runnable runs; if the window token is no longer
     * valid the message falls back to a toast.
     */
    private void showAlert(final String message, final Runnable aOnDismissListener) {
        if (getActivity().isFinishing() || !isFragmentStarted)
            return;
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity ctx = getActivity();
                if (ctx == null || ctx.isFinishing() || !isFragmentStarted)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setMessage(message);

                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton("Close", null);

                AlertDialog dlg = builder.create();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dailog) {
                        if (aOnDismissListener != null) {
                            aOnDismissListener.run();
                        }
                    }
                });

                try {
                    dlg.show();
                } catch (WindowManager.BadTokenException e) {
                    try {
                        ToastCentered.makeText(ctx, message, Toast.LENGTH_LONG).show();
                    } catch (Throwable aE) {
                    }
                }
            }
        });
    }

    public void setIsCameFromFromKBThemes(boolean aIsCameFromFromKBThemes) {
        iIsCameFromKBThemes = aIsCameFromFromKBThemes;
    }

    /**
     * Back handling in priority order: a visible loader on the packs page cancels loading and
     * closes the store, an open preview is hidden, a visit that came from the keyboard themes
     * screen returns there with selectOption(6), and only otherwise the base class decides. Every
     * branch except the last returns true.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = true;
        if (iLayoutIdsList != null && iLayoutIdsList[1] != null && iLayoutIdsList[1].findViewWithTag("loader") != null && iLayoutIdsList[1].findViewWithTag("loader").isShown()) {
            reportOnBackPressedToSplunk();
            hideLoaders();
            if (getMainActivity() != null && getMainActivity().getMainFragment() != null) {
                getMainActivity().getMainFragment().closeFragment();
            } else {
                getActivity().finish();
            }
        } else if (iPreviewView != null && iPreviewView.isShown()) {
            iPreviewView.hide();
        } else if (iIsCameFromKBThemes) {
            iMainActivity.getMainFragment().selectOption(6);
            iIsCameFromKBThemes = false;
        } else {
            ret = super.onBackPressed();
        }
        return ret;
    }


    public View.OnClickListener getUnlockOnShareAppClickListener() {
        return iUnlockOnShareAppClickListener;
    }

    public View.OnClickListener getDownloadProductClickListener() {
        return iDownloadProductClickListener;
    }

    public View.OnClickListener getPurchaseProductClickListener() {
        return iPurchaseProductClickListener;
    }

    /**
     * Saves preview, grid scroll positions, pager page and origin so
     * restoreInstanceStateForFragment can put them into the static pending fields.
     */
    @Override
    public void onSaveInstanceStateForFragment(Bundle outState) {
        super.onSaveInstanceStateForFragment(outState);
        boolean previewShown = (iPreviewView != null && iPreviewView.isShown());
        outState.putBoolean("PreviewViewIsShown", previewShown);
        if (previewShown) {
            outState.putString("productIdForPreview", iPreviewView.getProduct().productId);
        }
        if (gridViewThemesItems != null) {
            int pos = gridViewThemesItems.getFirstVisiblePosition();
            outState.putInt("gridViewThemesItemsPos", pos);
        }
        if (gridViewPacksItems != null) {
            int pos = gridViewPacksItems.getFirstVisiblePosition();
            outState.putInt("gridViewPacksItemsPos", pos);
        }

        if(iViewPager != null){
            int pos = iViewPager.getCurrentItem();
            outState.putInt("pagerIndex", pos);
        }

        if(iIsCameFromKBThemes){
            outState.putBoolean("fromKBThemes", iIsCameFromKBThemes);
        }
    }

    /**
     * Restores into statics that the next load consumes; a restored preview is shown without
     * animation, and missing keys give -1 or false, meaning nothing pending.
     */
    @Override
    public void restoreInstanceStateForFragment(Bundle savedState) {
        boolean isPreviewShown = savedState.getBoolean("PreviewViewIsShown", false);
        if (!isPreviewShown) {
            iIdForProductPreview = null;
        } else {
            iIdForProductPreview = savedState.getString("productIdForPreview");
            iAnimatePreview = false;
        }
        iGridViewThemesItemsPos = savedState.getInt("gridViewThemesItemsPos", -1);
        iGridViewPacksItemsPos = savedState.getInt("gridViewPacksItemsPos", -1);
        iPagerIndex = savedState.getInt("pagerIndex", -1);
        iIsCameFromKBThemes = savedState.getBoolean("fromKBThemes", false);

    }

    private void initPreviewView() {
        iPreviewView = new ProductPreviewView(getActivity(), (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
    }

    /**
     * Consumes the pending preview id: it is cleared before the lookup, so an id not found in
     * iAllProducts is dropped. A found product switches the pager to its type's page and opens the
     * preview without animation.
     */
    private void showPendingPreview() {
        if (iIdForProductPreview != null) {
            final String idToShow = iIdForProductPreview;
            iIdForProductPreview = null;
            StoreProductEx product = null;

            for (StoreProductEx storeProduct : iAllProducts) {
                if (storeProduct.productId.equals(idToShow)) {
                    product = storeProduct;
                    break;
                }
            }

            if (product != null) {
                setCurrentPage(product.productType);
                iPreviewView.setProduct(product);
                iPreviewView.show(false, null);

            }
        }
    }


    /**
     * Consumes the pending post-login id the same way and, when the product is not at status 1, 4
     * or 5, arms the interstitial then downloads a status-3 product, shares to unlock a
     * share-unlocked one, or purchases the rest.
     */
    private void downloadProductAfterLogin() {
        if (iProductIdToDownloadAfterLogin != null) {
            String idToDownload = iProductIdToDownloadAfterLogin;
            iProductIdToDownloadAfterLogin = null;
            StoreProductEx productToDownload = null;

            for (StoreProductEx product : iAllProducts) {
                if (product.productId.equals(idToDownload)) {
                    productToDownload = product;
                    break;
                }
            }

            if (productToDownload != null &&
                    (productToDownload.statusInStore != 1
                            && productToDownload.statusInStore != 4
                            && productToDownload.statusInStore != 5)) {
                prepareInterstitialToShowAfterProductDownloaded(productToDownload);
                if (productToDownload.statusInStore == 3) {
                    startDownloadProduct(productToDownload);
                } else {
                    try {
                        if (productToDownload.unlockOnShareApp) {
                            executePurchaseViaShareApp(productToDownload);
                        } else {
                            executePurchase(productToDownload);
                        }
                    } catch (GingerStoreException exp) {
                        setNoInternetConnectionVisible();
                    }
                }
            }
        }
    }

    /**
     * Records a section to open; the first pending one wins until it is applied. Choosing theme
     * selection also arms the access event sent from onPageSelected. If products are already
     * present the section is applied immediately.
     */
    public void setStoreSection(String aStoreSection) {
        if(aStoreSection != null && aStoreSection.equals(THEME_SELECTION)){
            sendAccessStoreToBI = true;
        }
        if (iStoreSection == null) {
            iStoreSection = aStoreSection;
            if (isAdded() && iAllProducts != null && iAllProducts.size() > 0) {
                showPendingSection();
            }
        }
    }

    private void showPendingSection() {
        if (iStoreSection != null) {
            setCurrentPage(iStoreSection);
            iStoreSection = null;
        }
    }

    /**
     * Same first-wins rule for a preview request, shown with animation, and applied at once when
     * products are present.
     */
    public void setPreviewProductIdToShow(String aPreviewProductId) {
        if (iIdForProductPreview == null) {
            iIdForProductPreview = aPreviewProductId;
            iAnimatePreview = true;

            if (isAdded() && iAllProducts != null && iAllProducts.size() > 0) {
                showPendingPreview();
            }
        }
    }

    private void reportOnBackPressedToSplunk() {
        HashMap<String, String> extraFields = new HashMap<String, String>();
        extraFields.put("operationName", "onBackPressed");
        SplunkAlert.getInstance().sendAlert("storeOperationCancel", extraFields);
    }





    /**
     * Builds the three pager pages: two copies of the grid layout plus the theme selection view.
     * Only the two grid pages get a loader and the retry, upgrade and connect buttons. Retry runs
     * a fresh loadStoreProducts without restarting billing.
     */
    private void setPagingData(LayoutInflater aInflater, ViewGroup container) {
        iLayoutIdsList = new View[3];
        iLayoutIdsList[0] = aInflater.inflate(R.layout.ginger_store_pager_layout, container, false);
        iLayoutIdsList[1] = aInflater.inflate(R.layout.ginger_store_pager_layout, container, false);
        iLayoutIdsList[2] = themeSelectionPage.getContentView();

        //set Loaders
        addLoaderToFrame(iLayoutIdsList[0]);
        addLoaderToFrame(iLayoutIdsList[1]);

        View.OnClickListener retryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                final StoreLoadingTimeMeasure timeMeasure = new StoreLoadingTimeMeasure("RetryStoreFragment");
                loadStoreProducts(timeMeasure);
            }
        };
        iLayoutIdsList[0].findViewById(R.id.btnRetry).setOnClickListener(retryOnClickListener);
        iLayoutIdsList[1].findViewById(R.id.btnRetry).setOnClickListener(retryOnClickListener);

        View.OnClickListener upgradeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                Utils.openGooglePlayAppPage(iContext);
            }
        };
        iLayoutIdsList[0].findViewById(R.id.btnUpgrade).setOnClickListener(upgradeOnClickListener);
        iLayoutIdsList[1].findViewById(R.id.btnUpgrade).setOnClickListener(upgradeOnClickListener);

        View.OnClickListener connectOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                Utils.openGooglePlay(iContext);
            }
        };
        iLayoutIdsList[0].findViewById(R.id.btnConnect).setOnClickListener(connectOnClickListener);
        iLayoutIdsList[1].findViewById(R.id.btnConnect).setOnClickListener(connectOnClickListener);

        // Both the product type strings and the short names map to the same pages, so
        // setCurrentPage accepts either.
        iTypeToIndex = new Hashtable<String, Integer>();
        iTypeToIndex.put(THEME_SINGLE_STORE, 0);
        iTypeToIndex.put(THEME_PACK_STORE, 1);
        iTypeToIndex.put("themes", 0);
        iTypeToIndex.put("packs", 1);
        iTypeToIndex.put(THEME_SELECTION, 2);
    }




    /**
     * True for normal or small screen size classes at or below high density; larger size classes
     * and denser screens return false.
     */
    private boolean isOnSmallScreen() {
        int density = getResources().getDisplayMetrics().densityDpi;
        return (density <= DisplayMetrics.DENSITY_HIGH && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                || (density <= DisplayMetrics.DENSITY_HIGH && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)));

    }

    /**
     * Sizes grid rows from the current screen; on a 1080 px wide phone pack images are 1080 x 324
     * and theme images 540 x 385, with one column each. Large tablets use fixed dimension
     * resources, measure a theme row for column width and ad height, and use three columns in
     * tablet landscape mode and two otherwise.
     */
    private void initGridsLayout() {
        isTablet = Utils.isTabletLarge(iContext);
        isTabletLand = AppLogic.isOnTabletMode(iContext);
        DisplayMetrics displayMetrics = iContext.getResources().getDisplayMetrics();
        iThemeImageWidth = displayMetrics.widthPixels;
        iThemeImageHeight = (int) (iThemeImageWidth * 0.3);
        iStoreImageWidth = displayMetrics.widthPixels / 2;
        iStoreImageHeight = (int) (iStoreImageWidth * IMAGE_SIZE_RATIO);
        colorPurcahsedText = iContext.getResources().getColor(R.color.purchsed_text_color);

        if (isTablet) {
            iStoreImageWidth = (int) iContext.getResources().getDimension(renlevik.games.pong.R.dimen.ginger_store_product_image_width);
            iStoreImageHeight = (int) iContext.getResources().getDimension(renlevik.games.pong.R.dimen.ginger_store_product_image_height);

            /*
                Item inflated just for measuring its size.
            */
            View item = infalInflater.inflate(R.layout.item_ginger_store_theme, null);
            item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Measuring with 0, 0 means unspecified for both axes, so the row reports its natural
            // size.
            item.measure(0, 0);
            int adWidth = item.getMeasuredWidth();
            iAdHeightForTablets = item.getMeasuredHeight();


            gridViewThemesItems.setColumnWidth(adWidth);
            gridViewThemesItems.setHorizontalSpacing(Utils.getPixelsFromDps(iContext, 4));
            gridViewThemesItems.setVerticalSpacing(Utils.getPixelsFromDps(iContext, 4));
            gridViewPacksItems.setVerticalSpacing(Utils.getPixelsFromDps(iContext, 4));

            if (isTabletLand) {
                gridViewThemesItems.setNumColumns(3);
            } else {
                gridViewThemesItems.setNumColumns(2);
            }
        } else {
            gridViewThemesItems.setNumColumns(1);
            gridViewPacksItems.setNumColumns(1);
        }

    }


    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float slidePosX = bottomLine1.getWidth() * position + (iTabsParent.getWidth() / 3 * positionOffsetPixels / iScreenWidth);
        bottomLine1.setTranslationX(slidePosX);
        bottomLine2.setTranslationX(-bottomLine2.getWidth() + slidePosX);
        bottomLine3.setTranslationX(-bottomLine2.getWidth() - bottomLine1.getWidth() + slidePosX);
    }

    /**
     * While the access flag is armed, each selection dispatches onAccessStore, and the first
     * selection of a page other than theme selection also sends the BI access event and disarms
     * the flag.
     */
    @Override
    public void onPageSelected(int position) {
        setTabSelected(position);
        if (sendAccessStoreToBI) {
            if (position != iTypeToIndex.get(THEME_SELECTION)) {
                BIEvents.launchAccessThemeStore("MyThemePage");
                sendAccessStoreToBI = false;
            }
            AppController.getInstance().getUserUsageData().onAccessStore.dispatchEvent();
        }
    }




    /**
     * Serves the prebuilt pages from iLayoutIdsList; after clearMembers nulls that array, getCount
     * drops to 0.
     */
    public class LayoutPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return (iLayoutIdsList != null) ? iLayoutIdsList.length : 0;
        }

        @Override
        public boolean isViewFromObject(View aView, Object aObj) {
            return aView == aObj;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            View Layout = iLayoutIdsList[position];
            collection.addView(Layout);
            iPage1View = Layout;
            return Layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            synchronized (GingerStoreFragment.this) {
                container.removeView((View) object);
                iPage1View.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Grid adapter for one product kind, reading the fragment's themes or packs list. It animates
     * rows entering from below, except for 500 ms after a non-animated refresh, and on the themes
     * list with ads on it interleaves ad views returned by getAdFromIndex.
     */
    class StoreItemsListAdapter extends BaseAdapter {
        boolean enableAnimation = true;
        long timeAnimationStoped = 0;
        private int lastPosition = -1;
        private int iItemType;

        public StoreItemsListAdapter(int type) {
            iItemType = type;
        }

        /**
         * Reports no rows until FrescoUtils is initialized, so rows are never built without the
         * image pipeline.
         */
        @Override
        public int getCount() {
            int ret = 0;
            if(FrescoUtils.isInit()){

                if (iItemType == TYPE_THEMES) {
                    ret = iProductsThemesArray.size();
                } else if (iItemType == TYPE_PACKES) {
                    ret = iProductsPacksArray.size();
                }
            }
            return ret;
        }

        @Override
        public int getViewTypeCount() {
            return (iItemType == TYPE_THEMES && iAdsOn) ? 2 : 1;
        }


        @Override
        public int getItemViewType(int position) {
            if (iAdsOn && iItemType == TYPE_THEMES) {
                return (iProductsThemesArray.get(position).isAd ? VIEW_TYPE_AD : VIEW_TYPE_PRODUCT);
            } else
                return VIEW_TYPE_PRODUCT;
        }

        @Override
        public Object getItem(int aPosition) {
            return aPosition;
        }

        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        /**
         * Builds or rebinds a product row. On first use the drawee and badge views are created and
         * given ids so recycled rows find them; each bind resets every action view to hidden and
         * tagged with the product, then the status switch reveals the one control that status
         * needs.
         */
        private View getProductView(int aPosition, View aConvertView, ViewGroup aParent) {
            View ret = null;
            List<StoreProductEx> list = null;
            Integer imageWidth = null, imageHeight = null, layoutIdToInflate = null;

            if (iItemType == TYPE_THEMES) {
                list = iProductsThemesArray;
                imageWidth = iStoreImageWidth;
                imageHeight = iStoreImageHeight;
                layoutIdToInflate = R.layout.item_ginger_store_theme;
            } else if (iItemType == TYPE_PACKES) {
                list = iProductsPacksArray;
                imageWidth = iThemeImageWidth;
                imageHeight = iThemeImageHeight;
                layoutIdToInflate = R.layout.item_ginger_store_packs;
            } else {
                // An unknown adapter kind yields an empty view rather than failing.
                return aConvertView != null ? aConvertView : new View(iContext);
            }
            StoreProductEx product;

            if (aConvertView == null) {
                aConvertView = infalInflater.inflate(layoutIdToInflate, null);
                TextView lblDescription = ((TextView) aConvertView.findViewById(R.id.lblDescription));
                lblDescription.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));

                ((SingleLineTextView) aConvertView.findViewById(renlevik.games.pong.R.id.lblThemeName)).setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));
                ((SingleLineTextView) aConvertView.findViewById(renlevik.games.pong.R.id.lblThemeName)).setTruncateAt(TextUtils.TruncateAt.END);

                TextViewPrice lblBtnBuy = (TextViewPrice) aConvertView.findViewById(R.id.lblPriceWithStrikeThru);
                lblBtnBuy.setDiscountStrikeThruVisibile(true);
                lblBtnBuy.setDiscountStrikeThruColor(getResources().getColor(R.color.lbl_price_with_discount_strike_thru_color));
                lblBtnBuy.setDiscountStrikeThruWidth(getResources().getDimension(R.dimen.discount_strike_thru_width));
            }
            product = list.get(aPosition);


            SingleLineTextView lblThemeName = (SingleLineTextView) aConvertView.findViewById(renlevik.games.pong.R.id.lblThemeName);
            lblThemeName.setText(product.productTitle);
            TextView lblDescription = (TextView) aConvertView.findViewById(R.id.lblDescription);

            SimpleDraweeView imageProduct = (SimpleDraweeView) aConvertView.findViewById(R.id.imageThemePreviewFresco);
            if(imageProduct == null){
                GenericDraweeHierarchy gdh = new GenericDraweeHierarchyBuilder(iContext.getResources()).build();
                imageProduct = new SimpleDraweeView(iContext, gdh);
                imageProduct.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
                imageProduct.setVisibility(View.VISIBLE);
                imageProduct.setId(R.id.imageThemePreviewFresco);
                FrameLayout imParent = (FrameLayout) aConvertView.findViewById(renlevik.games.pong.R.id.imageParent);
                imParent.addView(imageProduct);
                ImageView badgeImageView = new ImageView(iContext);
                badgeImageView.setClickable(false);
                badgeImageView.setId(R.id.imageProductBadge);
                // Badge side is 40% of the image height, e.g. 154 px for a 385 px image, pinned to
                // the bottom-right corner.
                int badgeSize = (int) (imageHeight * 0.4);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                badgeImageView.setLayoutParams(lp);
                imParent.addView(badgeImageView);

            }
            // Decode is resized to the row's image size, and the old controller is passed in so
            // the recycled drawee reuses it.
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(product.productImageUrl))
                    .setResizeOptions(new ResizeOptions(imageWidth, imageHeight))
                    .build();

            DraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(imageProduct.getController())
                            .setAutoPlayAnimations(true)
                            .build();
            imageProduct.setController(draweeController);
            final View image = (View) imageProduct;
            ImageView productBadge = (ImageView) aConvertView.findViewById(R.id.imageProductBadge);
            final StoreProductEx finalProduct = product;
            Integer badgeDrawableId = iBadgesDrawableIds.get(product.badgeType);
            if (badgeDrawableId == null) {
                productBadge.setImageDrawable(null);
            } else {
                productBadge.setImageResource(badgeDrawableId);
            }

            TextView btnFree = (TextView) aConvertView.findViewById(R.id.btnFree);
            TextView btnBuy = (TextView) aConvertView.findViewById(R.id.btnBuy);


            TextView btnShare = (TextView) aConvertView.findViewById(renlevik.games.pong.R.id.btnShare);
            View btnDownload = aConvertView.findViewById(R.id.btnDownload);
            View btnDownloadLayout = aConvertView.findViewById(R.id.btnDownloadLayout);
            View progressLineLayout = aConvertView.findViewById(R.id.progressLineLayout);
            ProgressBar gingerStoreDownloadProductIndicator = (ProgressBar) aConvertView.findViewById(R.id.gingerStoreDownloadProductIndicator);
            gingerStoreDownloadProductIndicator.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            TextView btnPurchased = (TextView) aConvertView.findViewById(R.id.btnPurchased);
            View btnPurchaseLayout = aConvertView.findViewById(R.id.btnPurchaseLayout);
            View btnShareLayout = aConvertView.findViewById(R.id.btnShareLayout);


            View[] showLoadingViews = new View[]{btnFree, btnBuy, btnShareLayout, btnDownloadLayout, progressLineLayout, btnPurchaseLayout};

            //Let just make all Invisible
            //this will be changed in Availabillty and DownloadStatus handling
            for (View btn : showLoadingViews) {
                btn.setVisibility(View.GONE);
                btn.setEnabled(true);
                btn.setTag(finalProduct);
            }

            btnPurchased.setTag(finalProduct);
            btnDownload.setTag(finalProduct);
            btnShare.setTag(finalProduct);
            btnBuy.setText(product.price);
            TextView lblDescription2 = null;
            if (iItemType == TYPE_PACKES) {
                lblDescription2 = (TextView) aConvertView.findViewById(R.id.lblDescription2);
                lblDescription2.setText("");

            }


            lblDescription.setText(product.productDescription);



            switch (finalProduct.statusInStore) {
                // Status 0: packs show the contained count, e.g. 5 ids gives "5 Themes", with the
                // real description moved to the second line. Share-unlocked products show the
                // share button, or the progress line while this product is being shared; others
                // show free or buy, both going to the purchase handler.
                case 0:
                    if (iItemType == TYPE_PACKES) {
                        lblDescription.setText(product.productsContainedInThis.length + " Themes");
                        lblDescription2.setText(product.productDescription);
                    }
                    if (product.unlockOnShareApp) {
                        final boolean sharingThisProduct = (iSharingProductId != null && iSharingProductId.equals(product.productId));

                        if (sharingThisProduct) {
                            progressLineLayout.setVisibility(View.VISIBLE);
                        } else {
                            btnShareLayout.setVisibility(View.VISIBLE);
                        }
                        btnShare.setOnClickListener(iUnlockOnShareAppClickListener);
                        TextView lblShareBtnBuy = (TextView) btnShareLayout.findViewById(R.id.lblPriceWithStrikeThru);
                        lblShareBtnBuy.setText(product.price);
                    } else {
                        if(product.isFree){
                            btnFree.setVisibility(View.VISIBLE);
                            btnFree.setOnClickListener(iPurchaseProductClickListener);
                        }else{
                            btnBuy.setVisibility(View.VISIBLE);
                            btnBuy.setOnClickListener(iPurchaseProductClickListener);
                        }
                    }
                    break;

                case 1:
                    progressLineLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    btnDownloadLayout.setVisibility(View.VISIBLE);
                    btnDownload.setOnClickListener(iPurchaseProductClickListener);
                    break;
                case 3:
                    //should update the download button
                    btnDownloadLayout.setVisibility(View.VISIBLE);
                    btnDownload.setOnClickListener(iDownloadProductClickListener);
                    break;
                case 4:
                    progressLineLayout.setVisibility(View.VISIBLE);
                    break;
                // Status 5 shows the purchased layout and routes its button to open the theme;
                // share-unlocked products blank the description on tablets and hide it on phones.
                case 5:
                    btnPurchaseLayout.setVisibility(View.VISIBLE);
                    btnPurchaseLayout.setEnabled(false);
                    if (iItemType == TYPE_THEMES) {
                        lblDescription.setTextColor(colorPurcahsedText);
                    }

                    btnPurchased.setOnClickListener(iPurchasedProductClickListener);

                    if (product.unlockOnShareApp) {
                        if (isTablet) {
                            lblDescription.setText("");
                        } else {
                            lblDescription.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

            View v = aConvertView;
            if (aConvertView.findViewById(R.id.storeThemeRippleLayout) != null) {
                // Tapping the row opens the preview for this product, animated from its image
                // view.
                aConvertView.findViewById(R.id.storeThemeRippleLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onClick(View aView) {
                        if (iPreviewView != null) {
                            iPreviewView.setProduct(finalProduct);
                            iPreviewView.show(true, image);
                        }
                    }
                });
            }

            ret = v;
            return ret;
        }

        /**
         * Picks an ad view or a product view per row. A recycled view tagged "ad" is not passed to
         * getProductView, because ad layouts lack the product row's views. lastPosition only
         * advances at the last column of a grid row, so a whole row animates together; with 2
         * columns, position 3 sets it to 3.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final boolean isAd = iItemType == TYPE_THEMES && iProductsThemesArray.get(position).isAd;
            View v;
            if (isAd) {
                v = isAdEnabledForType(iItemType) ? getAdFromIndex(position) : null;
            } else {
                if (convertView != null) {
                    final Object tagObject = convertView.getTag();
                    if (tagObject instanceof String && ((String) tagObject).equals("ad")) {
                        convertView = null;
                    }
                }
                v = getProductView(position, convertView, parent);
            }
            if (enableAnimation == false && System.currentTimeMillis() > timeAnimationStoped + 500) {
                enableAnimation = true;
            }
            if (position > lastPosition && enableAnimation) {
                Animation animation = AnimationUtils.loadAnimation(iContext, renlevik.games.pong.R.anim.up_from_bottom);
                v.startAnimation(animation);
            }
            if ((position + 1) % gridViewThemesItems.getNumColumns() == 0) {
                lastPosition = position;
            }
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            notifyDataSetChanged(true);
        }

        /**
         * A refresh with false suppresses the entry animation; getView turns it back on when it
         * runs more than 500 ms later.
         */
        public void notifyDataSetChanged(boolean enableAnimation) {
            if (enableAnimation == false) {
                this.enableAnimation = false;
                timeAnimationStoped = System.currentTimeMillis();
            }
            super.notifyDataSetChanged();
        }
    }


    /**
     * Copies the manager's products into the page lists and returns false (after clearing) when
     * the manager has none. Themes and packs are filtered and sorted, ads are spliced into themes
     * when ready, and saved scroll positions are applied once, clamped to the list size.
     */
    private boolean updateCurrentProductsFromManager(boolean aEnableAnimation) {
        boolean ret = false;

        List<StoreProductEx> allProductsInList = GingerStoreManager.getInstance(iContext).getAllProductsInList();
        if (allProductsInList == null) {
            clearData();
        } else {
            iAllProducts = allProductsInList;
            Hashtable<String, List<StoreProductEx>> existingStoreProducts = GingerStoreManager.getInstance(iContext).getExistingStoreProducts();
            List<StoreProductEx> list = existingStoreProducts.get(THEME_SINGLE_STORE);
            boolean animate = true;
            if (list != null && list.size() > 0) {
                iProductsThemesArray = new ArrayList<StoreProductEx>(list);
                filterOutProducts(iProductsThemesArray);
            } else {
                iProductsThemesArray = new ArrayList<StoreProductEx>();
            }
            sortPurchasedToTheBottom(iProductsThemesArray);

            if (iAdsOn && iReloadAds) {
                if (LOAD_ADS_PARALLEL) {
                    if (isAdsLoaded()) {
                        setItemsWithAds(false,false);
                    } else {
                        // Ads not ready yet: the redraw is skipped and postAdsRunnable retries
                        // after 100 ms, redrawing the themes grid when it runs.
                        animate = false;
                        iLoadFeedWithAdsHandler.postDelayed(postAdsRunnable,
                                PARALLEL_ADS_DELAY_TIMEOUT);
                    }
                }
            }
            list = existingStoreProducts.get(THEME_PACK_STORE);
            if (list != null && list.size() > 0) {
                iProductsPacksArray = new ArrayList<StoreProductEx>(list);
                filterOutProducts(iProductsPacksArray);
            } else {
                iProductsPacksArray = new ArrayList<StoreProductEx>();
            }
            sortPurchasedToTheBottom(iProductsPacksArray);

            if (GingerStoreManager.getInstance(iContext).getBanner() != null) {
            }

            if(animate){
                iPacksAdapter.notifyDataSetChanged(aEnableAnimation);
                iThemesAdapter.notifyDataSetChanged(aEnableAnimation);
            }

            if (iGridViewThemesItemsPos != -1) {
                int position = Math.min(iGridViewThemesItemsPos, iProductsThemesArray.size());
                gridViewThemesItems.setSelection(position);
                iGridViewThemesItemsPos = -1;
            }
            if (iGridViewPacksItemsPos != -1) {
                int position = Math.min(iGridViewPacksItemsPos, iProductsPacksArray.size());
                gridViewPacksItems.setSelection(position);
                iGridViewPacksItemsPos = -1;
            }

            ret = true;
        }
        return ret;
    }


    /**
     * Stable sort on a 0/1 key moves status-5 products to the end and keeps every other order;
     * [A(0), B(5), C(2)] becomes [A, C, B].
     */
    private void sortPurchasedToTheBottom(List<StoreProductEx> aList) {
        if (aList != null && !aList.isEmpty()) {
            Collections.sort(aList, new Comparator<StoreProductEx>() {
                @Override
                public int compare(StoreProductEx aA, StoreProductEx aB) {
                    return (aA.statusInStore == 5 ? 1 : 0)
                            - (aB.statusInStore == 5 ? 1 : 0);
                }
            });
        }
    }

    /**
     * Empty lists go in as new objects and both grids redraw without animation, so the adapters
     * never read a stale list.
     */
    private void clearData() {
        iProductsThemesArray = new ArrayList<StoreProductEx>();
        iProductsPacksArray = new ArrayList<StoreProductEx>();
        iAllProducts = new ArrayList<StoreProductEx>();
        iThemesAdapter.notifyDataSetChanged(false);
        iPacksAdapter.notifyDataSetChanged(false);
    }

    /**
     * Unknown types leave the pager where it is.
     */
    private void setCurrentPage(String aProductType) {
        Integer index = iTypeToIndex.get(aProductType);
        if (index != null)
            iViewPager.setCurrentItem(index);
    }


    private void filterOutProducts(List<StoreProductEx> productsList){
        filterOutHiddenRewards(productsList);
        filterOutPackOnlyThemes(productsList);
    }

    /**
     * Removes hidden-reward products unless they are at status 3, 4 or 5.
     */
    private void filterOutHiddenRewards(List<StoreProductEx> productsList) {
        Iterator<StoreProductEx> it = productsList.iterator();
        while (it.hasNext()) {
            StoreProductEx product = it.next();
            boolean isNotPurchased = product.statusInStore != 3
                                       && product.statusInStore != 5
                                       && product.statusInStore != 4;
            if (product.isHiddenReward() && isNotPurchased) {
                it.remove();
            }
        }
    }

    private void filterOutPackOnlyThemes(List<StoreProductEx> productsList){
        Iterator<StoreProductEx> it = productsList.iterator();
        while (it.hasNext()) {
            StoreProductEx product = it.next();
            if (product.isPackOnly()) {
                it.remove();
            }
        }
    }

    /**
     * Reads the stored counter, increments it and stores it back; a stored 7 leaves the field and
     * the store at 8.
     */
    private void generateNewBasketId() {
        iTouchbeamBasketId = Pref.getPref().getTouchbeamBasketId();
        Pref.getPref().setTouchbeamBasketId(++iTouchbeamBasketId);
    }


    /**
     * Re-enables per-screen resources: switches ads off, forcing a store clear, if ads were turned
     * off globally since init; restores scroll positions saved in onStop (only positions above 0);
     * starts Fresco; and drops the manager's data when the last load is older than
     * STORE_DATA_EXP_TIME, e.g. 11 minutes ago.
     */
    @Override
    public void onStart() {
        super.onStart();
        isFragmentStarted = true;
        boolean forceStoreClear = false;
        if (iAdsOn && !Definitions.ENABLE_ADS) {
            iAdsOn = false;
            forceStoreClear = true;
        }
        if(iAdsOn){
            iAdsManager.onStartUsing();
        }
        themeSelectionPage.onStart();
        if (gridViewThemesItemsLastPos > 0 && gridViewThemesItems != null)
            gridViewThemesItems.setSelection(gridViewThemesItemsLastPos);
        if (gridViewPacksItemsLastPos > 0 && gridViewPacksItems != null)
            gridViewPacksItems.setSelection(gridViewPacksItemsLastPos);

        FrescoUtils.initInstance(getActivity());
        if(getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null){
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0);
        }



        long lastLoadingTime = GingerStoreManager.getInstance(iContext).getLastLoadingTime();

        if (forceStoreClear || (lastLoadingTime > 0 && System.currentTimeMillis() - lastLoadingTime > STORE_DATA_EXP_TIME)) {
            GingerStoreManager.getInstance(iContext).clearStoreData(false);
            if(iPreviewView != null){
                iPreviewView.hide();
            }
        }
    }

    /**
     * Releases what onStart and loading acquired. Billing is stopped only when no purchase is in
     * progress, so a running purchase can still deliver its result; the status listener is removed
     * and lists are cleared, so the next start rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentStarted = false;
        gridViewThemesItemsLastPos = gridViewThemesItems != null ? gridViewThemesItems.getFirstVisiblePosition() : -1;
        gridViewPacksItemsLastPos = gridViewPacksItems != null ? gridViewPacksItems.getFirstVisiblePosition() : -1;
        refreshLists();
        FrescoUtils.releaseInstance();
        iReloadAds = true;
        GingerStoreManager.getInstance(iContext).setStoreVisible(false);
        if (iAdsOn) {
            iAdsManager.onStopUsing();
        }
        GingerStoreManager.getInstance(iContext).setOnProductStatusChangedListener(null);
        if (iBillingManager != null && !GingerStoreManager.getInstance(iContext).isDuringBillingPurchase()) {
            iBillingManager.stopBillingService();
            iBillingManager = null;
        }
        if (iPreviewView != null) {
            iPreviewView.hide();
        }
        themeSelectionPage.onStop();

        clearData();

        for (ImageView imageView : iImageViews) {
            imageView.setImageDrawable(null);
            imageView.setTag(null);
        }

        iImageViews.clear();
        Collection<BitmapDrawable> bDrawables = iLoadedBitmaps.values();
        for (BitmapDrawable drawable : bDrawables) {
            if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
                drawable.getBitmap().recycle();
            }
        }
        iLoadedBitmaps.clear();
        iLoadedBitmapsOrder.clear();

        if(iImageLoader != null){
            iImageLoader.clearChachedData();
        }
        iPagerIndex = -1;


    }

    /**
     * Interstitials are destroyed before the base class, and billing is stopped if onStop left it
     * running.
     */
    @Override
    public void onDestroy() {
        if(iInterstitialAdFromCreateTheme != null){
            iInterstitialAdFromCreateTheme.destroy();
            iInterstitialAdFromCreateTheme = null;
        }
        if(iInterstitialAdToShowAfterThemeDownload != null){
            iInterstitialAdToShowAfterThemeDownload.destroy();
            iInterstitialAdToShowAfterThemeDownload = null;
        }
        super.onDestroy();
        if (iBillingManager != null) {
            iBillingManager.stopBillingService();
            iBillingManager = null;
        }
    }

    /**
     * Pausing blocks ad reloading; the next setItemsWithAds call only re-arms the flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        themeSelectionPage.onPause();
        iReloadAds = false;
    }

    /**
     * Keeps the soft keyboard hidden and the layout unresized while the store is shown.
     */
    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    /**
     * Posted by the ad callbacks or by the 100 ms retry; it splices ads only while the fragment is
     * resumed and then redraws the themes grid with animation.
     */
    Runnable postAdsRunnable = new Runnable() {
        public void run() {
            if (isResumed()) {
                setItemsWithAds(true, true);
            }
        }
    };

    /**
     * With reload blocked, the call only re-arms iReloadAds; otherwise it splices ads into the
     * themes list, hides loaders and reveals the store, redrawing the themes grid when asked.
     */
    private void setItemsWithAds(boolean aNotifyChange, boolean aAnimate) {
        iDidDisplayAds = true;
        if (iReloadAds == false) {
            iReloadAds = true;
        } else {
            adAdsToList(iProductsThemesArray);
            hideLoaders();
            setGingerStoreVisible();
            if(aNotifyChange){
                iThemesAdapter.notifyDataSetChanged(aAnimate);
            }
        }
    }

    /**
     * Removes any earlier ad placeholders, then inserts one placeholder per remaining ad slot and
     * records its row in indexInList. Insert points are 1 and then every 8 starting at 6; with 20
     * products and 8 slots, ads land at 1, 6, 14 and 22. Insertion stops when slots run out or the
     * list ends.
     */
    private List<StoreProductEx> adAdsToList(List<StoreProductEx> aProductList) {
        List<StoreProductEx> ret;
        if (aProductList == null) {
            ret = null;
        } else {
            int i;
            for (i = 0; i < aProductList.size(); ++i) {
                if (aProductList.get(i).isAd) {
                    aProductList.remove(i);
                    --i;
                }
            }
            int offset = 1, interval = 8, lastInsertIndex = -2, adIndex = 0;
            ret = aProductList;
            for (i = 0; i < aProductList.size(); ++i) {
                if (i == lastInsertIndex || i == offset) { //should add item
                    if (adIndex >= iListAds.size()) {
                        break;
                    }
                    iListAds.get(adIndex).indexInList = i;
                    StoreProductEx adProduct = new StoreProductEx();
                    adProduct.isAd = true;
                    aProductList.add(i, adProduct);
                    lastInsertIndex += interval;
                    ++adIndex;
                }
            }
        }
        return ret;
    }

    /**
     * Requests PARALLEL_ADS_SIZE ad views in one batch, each inflated with the "ad" tag getView
     * checks for. Each callback marks its slot loaded or removes it, and once no slot is pending,
     * products exist and ads have not been shown, it cancels the delayed retry and posts
     * postAdsRunnable immediately.
     */
    private void getAdsForParallelUse() {
        iListAds.clear();
        iDidDisplayAds = false;
        final LayoutInflater inflater = (LayoutInflater) iContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<AdsRequestObject> requestList = new ArrayList<>();
        final int height = iStoreImageHeight;
        final int width = iStoreImageWidth;
        for (int k = 0; k < PARALLEL_ADS_SIZE; ++k) {
            final View view = inflater.inflate(renlevik.games.pong.R.layout.ad_store_layout, null);
            view.setTag("ad");
            AdsManager.setImageSize(view, iContext, height, width);
            AdsManager.setPlaceHolderHeight(view, height);
            final AdsListener adsListener = new AdsListener() {
                @Override
                public void onSuccess(View adView, AdProperties adProperties) {
                    boolean isAnyProductLoaded = false;
                    if (isResumed()) {
                        AdsManager.setImageSize(adView, iContext, height, width);
                        AdsManager.setViewPlaceholder(adView, false);
                        markAdSuccess(adView);
                        if (iAllProducts != null && iAllProducts.size() > 0) {
                            isAnyProductLoaded = true;
                        }
                        if (isAdsLoaded() && isAnyProductLoaded && iDidDisplayAds == false) {
                            iLoadFeedWithAdsHandler.removeCallbacksAndMessages(null);
                            iLoadFeedWithAdsHandler.post(postAdsRunnable);
                        }
                    }
                }

                @Override
                public void onError(View adView, String errorMessage) {
                    markAdFailure(adView);
                    boolean isAnyProductLoaded = iAllProducts != null && iAllProducts.size() > 0;
                    if (isAdsLoaded() && isAnyProductLoaded && iDidDisplayAds == false) {
                        iLoadFeedWithAdsHandler.removeCallbacksAndMessages(null);
                        iLoadFeedWithAdsHandler.post(postAdsRunnable);
                    }
                }
            };
            iListAds.add(new GeneralListAd(view));
            requestList.add(new AdsRequestObject(view, adsListener));
        }
        int widthInPixels = iStoreImageWidth;
        iAdsManager.getAd("THEMES_AND_STORE", requestList, widthInPixels, true);
    }

    private void markAdSuccess(View adView) {
        for (GeneralListAd ad : iListAds) {
            if (ad.adView == adView) {
                ad.loaded = true;
            }
        }
    }

    private void markAdFailure(View adView) {
        for (int i = 0; i < iListAds.size(); ++i) {
            if (iListAds.get(i).adView == adView) {
                iListAds.remove(i);
                break;
            }
        }
    }

    /**
     * True when no slot is still loading; an empty list, e.g. after every ad failed, also counts
     * as loaded.
     */
    private boolean isAdsLoaded() {
        boolean ret = true;
        for (GeneralListAd ad : iListAds) {
            if (ad.loaded == false) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * True when the adapter kind allows ads and some ad slot was placed at the given row.
     */
    public boolean isAdView(int aViewIndex, int aAdErrorCheck) {
        boolean ret = false;
        if (isAdEnabledForType(aAdErrorCheck)) {
            for (GeneralListAd ad : iListAds) {
                if (ad.indexInList == aViewIndex) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private View getAdFromIndex(int aIndex) {
        View ret = null;
        for (GeneralListAd ad : iListAds) {
            if (ad.indexInList == aIndex) {
                ret = ad.adView;
                break;
            }
        }
        return ret;
    }

    private boolean isAdEnabledForType(int aAdErrorCheck) {
        boolean ret = false;
        for (int i = 0; i < ADD_TYPES.length; ++i) {
            if (ADD_TYPES[i] == aAdErrorCheck) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Adds a hidden, centered spinner tagged "loader" to a grid page: 50 dp, or 75 dp on large
     * tablets. onBackPressed and the show and hide helpers find it by that tag.
     */
    private void addLoaderToFrame(View aLayout) {
        FrameLayout container = (FrameLayout) aLayout.findViewById(R.id.storeViewLoaderFrame);
        CustomViewProgressBar loader = new CustomViewProgressBar(iContext);
        int loaderSize = Utils.getPixelsFromDps(iContext, 50);
        if (Utils.isTabletLarge(iContext)) {
            loaderSize *= 1.5;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(loaderSize, loaderSize);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        loader.setLayoutParams(lp);
        loader.setVisibility(View.INVISIBLE);
        loader.setTag("loader");
        container.addView(loader);
    }



    /**
     * Loaders and error panels exist only on pages 0 and 1, so the show and hide helpers below
     * touch just those two pages and skip any that is null.
     */
    private void showLoaders() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){

            View loaderLayout = iLayoutIdsList[0].findViewById(R.id.storeViewLoaderFrame);
            if(loaderLayout != null){
                loaderLayout.setVisibility(View.VISIBLE);
                loaderLayout.findViewWithTag("loader").setVisibility(View.VISIBLE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View loaderLayout = iLayoutIdsList[1].findViewById(R.id.storeViewLoaderFrame);
            if(loaderLayout != null){
                loaderLayout.setVisibility(View.VISIBLE);
                loaderLayout.findViewWithTag("loader").setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLoaders() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){

            View loaderLayout = iLayoutIdsList[0].findViewById(R.id.storeViewLoaderFrame);
            if(loaderLayout != null){
                loaderLayout.setVisibility(View.GONE);
                loaderLayout.findViewWithTag("loader").setVisibility(View.GONE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View loaderLayout = iLayoutIdsList[1].findViewById(R.id.storeViewLoaderFrame);
            if(loaderLayout != null){
                loaderLayout.setVisibility(View.GONE);
                loaderLayout.findViewWithTag("loader").setVisibility(View.GONE);
            }
        }
    }

    private void showGooglePlayNotAvailable() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutGooglePlayNotAvailable = iLayoutIdsList[0].findViewById(R.id.layoutGooglePlayNotAvailable);
            if(layoutGooglePlayNotAvailable != null){
                layoutGooglePlayNotAvailable.setVisibility(View.VISIBLE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutGooglePlayNotAvailable = iLayoutIdsList[1].findViewById(R.id.layoutGooglePlayNotAvailable);
            if(layoutGooglePlayNotAvailable != null){
                layoutGooglePlayNotAvailable.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showUpgradeAvailable() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutUpdateAvailable = iLayoutIdsList[0].findViewById(R.id.layoutUpdateAvailable);
            if(layoutUpdateAvailable != null){
                layoutUpdateAvailable.setVisibility(View.VISIBLE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutUpdateAvailable = iLayoutIdsList[1].findViewById(R.id.layoutUpdateAvailable);
            if(layoutUpdateAvailable != null){
                layoutUpdateAvailable.setVisibility(View.VISIBLE);
            }
        }

    }

    private void hideGooglePlayNotAvailable() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutGooglePlayNotAvailable = iLayoutIdsList[0].findViewById(R.id.layoutGooglePlayNotAvailable);
            if(layoutGooglePlayNotAvailable != null){
                layoutGooglePlayNotAvailable.setVisibility(View.GONE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutGooglePlayNotAvailable = iLayoutIdsList[1].findViewById(R.id.layoutGooglePlayNotAvailable);
            if(layoutGooglePlayNotAvailable != null){
                layoutGooglePlayNotAvailable.setVisibility(View.GONE);
            }
        }
    }

    private void hideUpgradeAvailable() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutUpdateAvailable = iLayoutIdsList[0].findViewById(R.id.layoutUpdateAvailable);
            if(layoutUpdateAvailable != null){
                layoutUpdateAvailable.setVisibility(View.GONE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutUpdateAvailable = iLayoutIdsList[1].findViewById(R.id.layoutUpdateAvailable);
            if(layoutUpdateAvailable != null){
                layoutUpdateAvailable.setVisibility(View.GONE);
            }
        }

    }

    private void showNoInternetConnection() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutNoInternetConnection = iLayoutIdsList[0].findViewById(R.id.layoutNoInternetConnection);
            if(layoutNoInternetConnection != null){
                layoutNoInternetConnection.setVisibility(View.VISIBLE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutNoInternetConnection = iLayoutIdsList[1].findViewById(R.id.layoutNoInternetConnection);
            if(layoutNoInternetConnection != null){
                layoutNoInternetConnection.setVisibility(View.VISIBLE);
            }
        }

    }

    private void hideNoInternetConnection() {

        if(iLayoutIdsList != null && iLayoutIdsList[0] != null){
            View layoutNoInternetConnection = iLayoutIdsList[0].findViewById(R.id.layoutNoInternetConnection);
            if(layoutNoInternetConnection != null){
                layoutNoInternetConnection.setVisibility(View.GONE);
            }
        }

        if(iLayoutIdsList != null && iLayoutIdsList[1] != null){
            View layoutNoInternetConnection = iLayoutIdsList[1].findViewById(R.id.layoutNoInternetConnection);
            if(layoutNoInternetConnection != null){
                layoutNoInternetConnection.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getMenuResId() {
        return R.menu.create_theme_menu_store;
    }

    /**
     * The create-theme action opens the theme editor; any other item is left to the caller.
     */
    @Override
    public boolean onMenuButtonSelected(MenuItem aItem) {
        boolean ret = false;
        if (!ret && aItem.getItemId() == R.id.action_go_to_create_theme) {
            AppUtils.openCreateThemeScreen(iContext, AppUtils.OpenCreateThemeScreenLocation.ACTION_BAR_BUTTON);
            ret = true;
        }
        return ret;
    }

    /**
     * Drops every view and adapter reference once the view is destroyed. iLayoutIdsList is nulled
     * before the pager adapter is notified so it reports no pages, and the static pending requests
     * are reset so they do not carry over.
     */
    private void clearMembers() {

        iLayoutIdsList = null;
        if(iPagerAdapter != null){
            iPagerAdapter.notifyDataSetChanged();
        }
        iAllProducts.clear();
        iProductsThemesArray.clear();
        iProductsPacksArray.clear();
        iThemesAdapter = null;
        iPacksAdapter = null;
        gridViewThemesItems = null;
        gridViewPacksItems = null;
        iImageLoader = null;
        iPreviewView = null;

        iIdForProductPreview = null;
        iAnimatePreview = true;
        iStoreSection = null;
        iProductIdToDownloadAfterLogin = null;

        iViewPager = null;
        iTypeToIndex = null;
        iPage1View = null;
        iPagerAdapter = null;
        pagerParent = null;
        tabThemes = null;
        tabPacks = null;
        tabThemeSelection = null;
        bottomLine1 = null;
        bottomLine2 = null;
        bottomLine3 = null;
        lblTabPacks = null;
        lblTabThemes = null;
        lblTabThemeSelection = null;
        iLoadedBitmaps.clear();
        iLoadedBitmapsOrder.clear();
        iImageViews.clear();

        infalInflater = null;
        iTabsParent = null;

        iAdsManager = null;
        iListAds.clear();
        iLoadFeedWithAdsHandler = null;
        themeSelectionPage = null;
        iBillingManager = null;
    }

    /**
     * For free products with ads enabled, the completion toast is suppressed and an interstitial
     * is prepared, replacing the current one unless it reports isInActive(). All other products
     * keep the toast.
     */
    void prepareInterstitialToShowAfterProductDownloaded(StoreProductEx product) {
        if(Definitions.ENABLE_ADS && product.isFree){
            product.showDownloadCompletionToast = false;
            if(iInterstitialAdToShowAfterThemeDownload == null || !iInterstitialAdToShowAfterThemeDownload.isInActive()){
                iInterstitialAdToShowAfterThemeDownload = new AppInterstitialAd(getContext(), AppInterstitialAd.AppPart.ThemeScreen);
                iInterstitialAdToShowAfterThemeDownload.loadAd();
            }
        }else{
            product.showDownloadCompletionToast = true;
        }
    }
}
