/*
 * Keeps one shared store of keyboard themes and theme packs. It loads the catalog, the user's
 * server-side purchases and a banner in one web call, then merges in prices and owned items from
 * the billing manager. It tracks each product's status through purchase and download. The loaded
 * tables, the cached billing results and the prefetch timestamp are shared between foreground
 * loads and the background prefetch driven by the keyboard-idle broadcast. Product lookups throw
 * until loadStoreProducts has finished, and finished downloads come back through the
 * FileDownloader callbacks at the bottom. Downloaded and paid marks are stored in per-user
 * SharedPreferences, so they outlive a store clear.
 */
package com.evvofen.android.internal.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.BillingManager;
import com.evvofen.android.billing.BillingProduct;
import com.evvofen.android.billing.ProductListener;
import com.evvofen.android.billing.PurchaseListener;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.billing.StartBillingListener;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerStoreWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.response.StoreDataResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetBannerResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductDataResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductsResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetPurchasesResult;
import com.evvofen.android.internal.lib.ws.response.StoreResult;
import com.evvofen.android.internal.lib.ws.response.objects.BannerType;
import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FileDownloader;
import com.evvofen.android.internal.utils.HTMLUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GingerStoreManager implements FileDownloader.DLManagerEvents {

	protected static final boolean DBG = false;
	protected static final boolean DBG_GINGER_STORE = DBG;

	/**
	 * 1000*60*60*12 = 43,200,000 ms, the minimum gap between background prefetches that the idle
	 * receiver checks.
	 */
	private static final long PREFEATCH_DATA_INTERVAL = (long)1000*60*60*12; //every 12 hours

	public static final String PRODUCT_TYPE_KB_THEME = "kb_theme";
	public static final String PRODUCT_TYPE_KB_THEMES_PACK = "kb_pack";
	/**
	 * Codes 100 to 108 below are store error codes that getFriendlyErrorMessage turns into text;
	 * 103 and 108 are also set locally for connectivity failures and for a billing service that
	 * has not started.
	 */
	public static final int ERROR_CODE_OK = 0;
	// store errors:
	public static final int ERROR_CODE_API_VERSION_NOT_SUPPORTED = 100;
	public static final int ERROR_CODE_APP_ID_NOT_FOUND = 101;
	public static final int ERROR_CODE_GENERAL_SERVER_ERROR = 102;
	public static final int ERROR_CODE_GENERAL_CONNECTIVITY_ERROR = 103;
	public static final int ERROR_CODE_INVALID_TOKEN = 104;
	public static final int ERROR_CODE_PRODUCT_ALREADY_PURCHASED = 105;
	public static final int ERROR_CODE_PRODUCT_ID_NOT_FOUND = 106;
	public static final int ERROR_CODE_PRODUCT_NOT_PURCHASED = 107;
	public static final int ERROR_CODE_BIILING_SERVICE_NOT_STARTED = 108;
	public static final String PERIOD_PREFETCH_IN_BACKGROUND = "PeriodPrefetchInBackground";
	public static final String PREFETCH_IN_PROCESS_CREATION = "PrefetchInProcessCreation";
	public static final String TAG_STORE_LOADING_TIME = "StoreLoadingTime";
	public static final String RETRY_STORE_FRAGMENT = "RetryStoreFragment";
	public static final String OPEN_STORE_FRAGMENT = "OpenStoreFragment";
	protected static final String TAG = GingerStoreManager.class.getSimpleName();

	private static GingerStoreManager sInstance;
	private static boolean sHasPurchases;

	/**
	 * Flat list of every loaded product. It is assigned together with the two tables below in
	 * notifyDone and cleared with them in clearStoreData.
	 */
	private List<StoreProductEx> iStoreProductsList;
	private Hashtable<String, List<StoreProductEx>> iStoreProductsHashtableByTypes;
	/**
	 * Lookup by productId that backs getProduct; null means the store is not loaded or has been
	 * cleared.
	 */
	private Hashtable<String, StoreProductEx> iStoreProductsHashtableByIds;
	private Context iContext;
	private BannerType iBanner;
	/**
	 * Set to the current time on each completed load and reset to 0 on clear.
	 */
	private long iLastLoadingTime;
	/**
	 * Counts billing purchase flows that are still open: raised once per billing purchase request
	 * and lowered in each of its listener callbacks.
	 */
	private int iDuringBillingPurchase;
	private boolean iEnableToastsDisplaying;

	/**
	 * The theme prices is fetched from StoreProductEx, not from this ones.
	 * This array is only to keep its update time and content (theme ids)
	 * */
	private List<BillingProduct> iFatchedBillingPurchasedProducts;
	/**
	 * Billing product data cached from the last query, reused only while the list of paid store
	 * ids in iFatchedBillingProductsForPurchaseIDs stays the same.
	 */
	private List<BillingProduct> iFatchedBillingProducts;
	private ArrayList<String> iFatchedBillingProductsForPurchaseIDs;

	/**
	 * Activity used to show alerts and to resolve toast strings; when it is null, download
	 * failures show nothing.
	 */
	private Activity iActivity;
	private OnProductStatusChangedListener iOnProductStatusChangedListener;
	private boolean iAllThemesForFree;
	/**
	 * Time of the last prefetch start or cache refresh. It starts at 0, so the first idle
	 * broadcast always passes the 12-hour check.
	 */
	private long iPrefetchStoreProductsTime ;

	/**
	 * Type and version pairs sent with every store web call. They are built with an anonymous
	 * ArrayList subclass whose initializer block adds both entries.
	 */
	ArrayList<ProductType> iSupportedProductTypes = new ArrayList<ProductType>() {{
			add(new ProductType(PRODUCT_TYPE_KB_THEME, "1.0.0"));
			add(new ProductType(PRODUCT_TYPE_KB_THEMES_PACK, "1.0.0"));
		}};

	/**
	 * While true, prefetches are skipped and non-forced clears are deferred until
	 * setStoreVisible(false).
	 */
	private boolean iIsStoreVisible = false;
	private boolean iDidRecieveClearStore = false;
	/**
	 * Stack trace of the last clearStoreData call, added to the not-loaded error message to show
	 * who cleared the store.
	 */
	private String iLastClearStackstrace = null;

	/**
	 * Plain name and version holder used only to describe supported product types to the web
	 * service.
	 */
	public static class ProductType {
		public String typeName;
		public String typeVersion;

		public ProductType(String name, String ver){
			typeName = name;
			typeVersion = ver;
		}

	}

	/**
	 * Download request payload: the product plus, for packs, the ids of the child themes this
	 * request downloads.
	 */
	public class ProductWithChildren {

		private StoreProductEx product;

		private ArrayList<String> childrenInPack;


		public ProductWithChildren(StoreProductEx iProduct,
				ArrayList<String> iChildrenInPack) {
			super();
			this.product = iProduct;

			// A null list marks a single theme (isPack false); a given list is copied so later
			// edits by the caller do not affect the request.
			if(iChildrenInPack != null)
				this.childrenInPack = new ArrayList<String>(iChildrenInPack);
		}

		public StoreProductEx getProduct(){
			return product;
		}

		public ArrayList<String> getChildrenInPack() {
			return childrenInPack;
		}

		public boolean isPack(){
			return childrenInPack != null;
		}

	}

	/**
	 * Lazily creates the shared instance on the first call; the context passed to later calls is
	 * ignored.
	 */
	public static GingerStoreManager getInstance(Context aContext){
		if(sInstance == null){
			sInstance = new GingerStoreManager(aContext);
		}
		return sInstance;
	}

	private GingerStoreManager(Context aContext) {
		if(aContext == null){
			throw new NullPointerException("aContext can not be null !");
		}
		// Holds the application context only, so the long-lived singleton does not keep an
		// activity alive.
		iContext = aContext.getApplicationContext();
		// Starts with the all-free flag that PurchasesManager reports for this id prefix;
		// allThemesForFree can change it later.
		iAllThemesForFree = PurchasesManager.checkIfPurchased(iContext, "com.evvofen.keyboard.themes_free.");
		// The field initializer for onKeyboardIdle runs before the constructor body, so the
		// receiver is already built when it is registered here.
		BroadcastUtils.registerToOnKeyboardIdle(iContext, onKeyboardIdle);
		Pref.init(iContext);
	}

	/**
	 * adding this receiver to registerToOnKeyboardIdle. 
	 * it will trigger prefetch data every 12 hours & when the store is not visible
	 * */
	private final BroadcastReceiver onKeyboardIdle = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: if the last prefetch started at T, an idle broadcast at T+43,200,001 ms
			// starts a new one unless the store is on screen.
			if(iPrefetchStoreProductsTime + PREFEATCH_DATA_INTERVAL < System.currentTimeMillis() && !iIsStoreVisible){
				prefetchStoreProducts(PERIOD_PREFETCH_IN_BACKGROUND);
			}
		}
	};

	public void enableToastsDisplaying(boolean aEnable){
		iEnableToastsDisplaying = aEnable;
	}

	public synchronized void setOnProductStatusChangedListener(OnProductStatusChangedListener aListener){
		iOnProductStatusChangedListener = aListener;
	}

	/** 
	 * This method start a billing service and load all store data including prices in the background so it will be available when needed.
	 * It does nothing while the store is visible or when there is no internet connection.
	 * */
	public void prefetchStoreProducts(final String aPrefetchTriggeredFrom){
		// Skipped while the store is visible so that a background refresh does not replace the
		// data the user is looking at.
		if(iIsStoreVisible){
			return;
		}
		if(!NetworkUtils.isOnline(iContext))	return;
		// The timestamp is set before the asynchronous work starts, so even a prefetch that fails
		// holds off the next attempt for 12 hours.
		iPrefetchStoreProductsTime = System.currentTimeMillis(); //reset timer

		// Dropping the three billing caches makes loadStoreProducts query billing again instead of
		// reusing older results.
		iFatchedBillingProducts = null;
		iFatchedBillingProductsForPurchaseIDs = null;
		iFatchedBillingPurchasedProducts = null;

		// A private billing manager is created for this prefetch and stopped when the load
		// finishes or fails; the loaded tables stay in the fields.
		final BillingManager billingManager = new BillingManager();
		// The trigger name stored here lets inSplunkBlackList suppress reports for background and
		// process-creation prefetches.
		final StoreLoadingTimeMeasure timeMeasure = new StoreLoadingTimeMeasure(aPrefetchTriggeredFrom);
		timeMeasure.prefetchDataClearReason = "init or update billing store data from " + aPrefetchTriggeredFrom;
		final long startBillingServiceStartTime = System.currentTimeMillis();
		billingManager.startBillingService(iContext, new StartBillingListener() {
			@Override
			public void onSuccess() {
				long startBillingServiceDuration = System.currentTimeMillis() - startBillingServiceStartTime;
				timeMeasure.startBillingService = startBillingServiceDuration;
				// Loading starts only after the billing service has connected, because
				// loadStoreProducts fails at once if it has not started.
				loadStoreProducts(billingManager, timeMeasure, new OnLoadProductsListener() {

					@Override
					public void onLoadStoreProductsOnSuccess(Hashtable<String, List<StoreProductEx>> aProducts) {
						long overallStoreLoading = timeMeasure.overallStoreLoading;

						billingManager.stopBillingService();
					}

					@Override
					public void onLoadStoreProductsOnFailure(int aErrorCode, Throwable aEx) {
						billingManager.stopBillingService();
					}

					@Override
					public void onLoad(boolean aLoading) {
					}
				});
			}

			@Override
			public void onFail() {
				// The billing service is stopped here too, since the prefetch owns it.
				Log.e(TAG_STORE_LOADING_TIME, "Prefetch data failed! Failed to start billing service!");
				billingManager.stopBillingService();
			}

		});
	}

	/**
	 * Makes one web call that returns products, purchases and banner together. For paid items it
	 * then asks billing for product data and for purchases. Results collect in the callback's
	 * fields and are published by notifyDone only after all four flags are set. Failures at any
	 * stage go through stopWithFailure, which reports the error and calls the listener's failure
	 * method.
	 */
	public void loadStoreProducts(final BillingManager aBillingManager, final StoreLoadingTimeMeasure aTimeMeasure, final OnLoadProductsListener aListener){

		// Checked before the web call so that no store request is made when prices and purchases
		// could not be fetched.
		if(!aBillingManager.isStarted()){
			reportStoreFailueToSplunk("LoadStoreProducts", ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null, aTimeMeasure);
			aListener.onLoadStoreProductsOnFailure(ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null);
			return;
		}

		// The listener's loading flag is set to true here and set to false in notifyDone,
		// stopWithFailure or onCancelled.
		aListener.onLoad(true);
		GingerStoreWS ws = new GingerStoreWS(iContext);

		final long getStoreStartTime = System.currentTimeMillis();

		GingerWSCallback getStoreCallback = new GingerWSCallback() {

			// Product ids owned by the user, merged from the store's purchase list and from
			// billing purchases with duplicates skipped.
			private List<String> mergedUserPurchasesList= new ArrayList<String>(); 
			private List<StoreProductEx> products;
			private Hashtable<String, List<StoreProductEx>> productsHashtable;	
			// The four flags below each mark one finished part; notifyDone does nothing until all
			// of them are true.
			private boolean getBillingInfoDone = false;
			private boolean getPurchasesDone = false;
			private boolean getBannerDone = false;
			private boolean getPurchasesOnGooglePlay = false;
			private BannerType banner;

			@Override
			public void onSuccess(Object aResponse) {
				long getStoreLoadingTime = System.currentTimeMillis() - getStoreStartTime;
				aTimeMeasure.loadGingerStore = getStoreLoadingTime;
				
				StoreDataResult dataResultObj = (StoreDataResult)aResponse;
				// The combined result can carry an overall error, in which case none of the three
				// parts are handled.
				if (checkForFailureInResponse(dataResultObj))   //if true - invoked stopWithFailure() 
					return;
				// Products are handled first because the billing queries started there need the
				// product list; purchases and banner are synchronous and set their flags at once.
				doStoreGetProductsResult(dataResultObj.getGetProductResult());
				doStoreGetPurchasesResult(dataResultObj.getGetPurchasesResult());
				doStoreGetBannerResult(dataResultObj.getGetBannerResult());
				// Billing callbacks can come back before or after this line, so notifyDone is
				// called from each of them as well and only the last caller completes.
				notifyDone(aTimeMeasure);	// wait for all 4 responses to continue
			}

			// Returns true after reporting the failure so onSuccess can stop at once.
			private boolean checkForFailureInResponse(
					StoreDataResult dataResultObj) {
				if(dataResultObj.hasError){
					stopWithFailure(dataResultObj.errorCode, dataResultObj.httpException);
					return true;
				} else
					return false;
			}

			// Flattens the typed product table, then starts the billing lookups for every product
			// that needs a store id.
			private void doStoreGetProductsResult(Object aGetProductResult) {
				productsHashtable = handleGetProducts((StoreGetProductsResult)aGetProductResult);
				products = getProductListFromHash();
				// When the product part had an error, handleGetProducts has already reported it
				// and the billing flags stay false, so notifyDone never reports success for this
				// load.
				if (products==null)
					return;

				// Checked again because the billing service may have stopped while the web call
				// was running.
				if(!aBillingManager.isStarted()){
					reportStoreFailueToSplunk("LoadStoreProducts", ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null, aTimeMeasure);
					aListener.onLoadStoreProductsOnFailure(ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null);
					return;
				}

				final ArrayList<String> purchaseIDs = new ArrayList<String>();
				for(StoreProductEx product: products){
					// Free items need no billing data unless they unlock on app share, which still
					// keeps their store id in the query.
					if(product.isFree && !product.unlockOnShareApp) continue;
					if(Utils.hasContent(product.idInStore)){ 
						purchaseIDs.add(product.idInStore);
					} else {
						Log.w(TAG, "Products are marked has not free while idInStore is null !");
					}
				}

				// With no paid ids there is nothing to price, so the product-data flag is set
				// without a billing query.
				if((purchaseIDs == null || purchaseIDs.isEmpty()) ){
					getBillingInfoDone = true; 
					return;
				}
				final long getDataFromGoogleStartTime = System.currentTimeMillis();
				// One listener receives both the product-data and the purchased-products replies,
				// whether they come from billing or from the cache.
				ProductListener billingListener = new ProductListener() {
					@Override
					public void onRecievedProductData(List<BillingProduct> aProducts) {
						// Only the first reply is cached, together with the id list it was asked
						// for, so the cache check further down can compare id lists.
						if(iFatchedBillingProducts == null){
							iFatchedBillingProducts = aProducts;
							iFatchedBillingProductsForPurchaseIDs = purchaseIDs;
							// The prefetch clock is reset only once both billing caches are
							// filled.
							if(iFatchedBillingPurchasedProducts != null) iPrefetchStoreProductsTime = System.currentTimeMillis();	//update the prefetch data time
						} else {
							//data was already retrieved and updated in the Prefetch method
						}
						long getPricesFromGoogleDuration = System.currentTimeMillis() - getDataFromGoogleStartTime;
						aTimeMeasure.loadBillingProducts = getPricesFromGoogleDuration;
						//update prices in store products list
						for(BillingProduct billingInfo: aProducts){
							// Prices are copied onto store products by matching the billing id to
							// idInStore; a billing id with no match changes nothing.
							for(StoreProductEx product: products){
								if(billingInfo.id.equals(product.idInStore)){
									product.price = billingInfo.price;
									product.priceInMicro = billingInfo.priceInMicro;
									product.currency = billingInfo.currency;

								}
							}
						}
						getBillingInfoDone = true;
						notifyDone(aTimeMeasure);
					}

					@Override
					public void onRecievedProductDataFailed(int aErrorCode, Throwable aEx) {
						stopWithFailure(aErrorCode, aEx);
					}

					@Override
					public void onRecievedPurchasedProducts(List<BillingProduct> aProducts) {
						// Static flag that is true only if the latest purchased-products reply
						// held at least one item.
						sHasPurchases = (aProducts != null) && (aProducts.size()>0);

						if(iFatchedBillingPurchasedProducts == null){
							iFatchedBillingPurchasedProducts = aProducts;
							if(iFatchedBillingProducts != null) iPrefetchStoreProductsTime = System.currentTimeMillis();//update the prefetch data time
						} else {
							//data was already retrieved and updated in the Prefetch method
						}
						long getPurchasesFromGoogleDuration = System.currentTimeMillis() - getDataFromGoogleStartTime;
						aTimeMeasure.loadBillingUserPurchases = getPurchasesFromGoogleDuration;
						//update status in store products list
						for(BillingProduct billingInfo: aProducts){
							// Billing purchases are mapped back to store productIds through
							// idInStore before they are merged.
							String idInStore = billingInfo.id;
							for(StoreProductEx product: products){
								if(idInStore.equals(product.idInStore)){
									// The contains check keeps an id that appears in both sources
									// from being listed twice.
									if(!mergedUserPurchasesList.contains(product.productId)){
										mergedUserPurchasesList.add(product.productId);
									}
								}
							}

						}
						getPurchasesOnGooglePlay = true;
						notifyDone(aTimeMeasure);
					}

					@Override
					public void onRecievedPurchasedProductsFailed(int aErrorCode, Throwable aEx) {
						stopWithFailure(aErrorCode, aEx);
					}
				};
				// The cached product data is reused only when the same paid ids are asked for, as
				// compared by Utils.isEqual; otherwise all three caches are dropped and billing is
				// queried again.
				if(iFatchedBillingProducts!=null && Utils.isEqual(purchaseIDs, iFatchedBillingProductsForPurchaseIDs)){
					billingListener.onRecievedProductData(iFatchedBillingProducts);
				} else{
					// Records why cached data was thrown away, for the success report.
					if(iFatchedBillingProducts!=null) aTimeMeasure.prefetchDataClearReason = "Ginger payed store products ids been updated from last prefetch";
					iFatchedBillingProducts = null;
					iFatchedBillingPurchasedProducts = null;
					iFatchedBillingProductsForPurchaseIDs = null;
					// "inapp" is the billing item type queried for product data and purchases.
					aBillingManager.getProductData(purchaseIDs,new String[] {"inapp"}, billingListener);
				}

				// This runs after the branch above, so when the product cache was just dropped the
				// purchases cache is null too and purchases are fetched again.
				if(iFatchedBillingPurchasedProducts != null){
					billingListener.onRecievedPurchasedProducts(iFatchedBillingPurchasedProducts);
				} else{
					aBillingManager.getPurchasedProducts(new String[] {"inapp"}, billingListener);
				}
			}


			// The flag is set before handling, so a purchases error still counts this part as done
			// once stopWithFailure has been called.
			private void doStoreGetPurchasesResult(Object aGetPurchasesResult) {
				getPurchasesDone = true;
				
				// A null list (error case) adds nothing to the merged purchases.
				List<String> purchasesList = handleGetPurchases((StoreGetPurchasesResult)aGetPurchasesResult);
				if(purchasesList != null){
					for(String id: purchasesList){
						if(!mergedUserPurchasesList.contains(id)){
							mergedUserPurchasesList.add(id);
						}	
					}

				}
			}


			// A banner error is reported through stopWithFailure and leaves the banner null.
			private void doStoreGetBannerResult(Object aGetBannerResult) {
				getBannerDone = true;
				
				banner = handleGetBanner((StoreGetBannerResult)aGetBannerResult);
					
			}

			// Publishes the collected results into the shared fields only after all four parts
			// have finished, so readers never see a half-built store.
			private void notifyDone(StoreLoadingTimeMeasure aTimeMeasure) {
				if( getBillingInfoDone && getPurchasesDone && getPurchasesOnGooglePlay && getBannerDone){
					// Fields are assigned before prepareStoreProducts because that method walks
					// iStoreProductsList for the all-free flag.
					iBanner = banner;
					iStoreProductsHashtableByTypes = productsHashtable;
					iStoreProductsList = products;
					iStoreProductsHashtableByIds = createStoreProductsHashtable(iStoreProductsList);
					iLastLoadingTime = System.currentTimeMillis();
					// Statuses are set on the shared product objects before the listener gets the
					// table, so the first view already shows ownership.
					prepareStoreProducts(iStoreProductsHashtableByIds, mergedUserPurchasesList);
					aListener.onLoad(false);
					aTimeMeasure.finishLoading();
					reportStoreSuccessToSplunk("LoadStoreProducts", aTimeMeasure);
					aListener.onLoadStoreProductsOnSuccess(iStoreProductsHashtableByTypes);
				}
			}

			// Keyed by productId; if two products share an id, the one met later in the flattened
			// list wins.
			private Hashtable<String, StoreProductEx> createStoreProductsHashtable(List<StoreProductEx> storeData) {
				Hashtable<String, StoreProductEx> retVal =  new Hashtable<String, StoreProductEx>(storeData.size());
				for(StoreProductEx product: storeData){
					retVal.put(product.productId, product);
				}
				return retVal;
			}

			// Sets each owned product's status: already downloaded wins over download in progress,
			// which wins over plain purchased. Ids with no matching product are skipped.
			private void prepareStoreProducts(Hashtable<String, StoreProductEx> storeDataToId, List<String> userPurchasesList) {
				for(String id: userPurchasesList){
					StoreProductEx product = storeDataToId.get(id);
					if(product!=null){
						if(isProductDownloaded(product.productId)){
							product.statusInStore = StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED;
						} else if(FileDownloader.getInstance(iContext).isDownloadInPrgressOfUserData(product.productId)){
							product.statusInStore = StoreProductEx.STATUS_DOWNLOAD_IN_PROGRESS;
						} else {
							product.statusInStore = StoreProductEx.STATUS_PURCHASED;
						}
					}
				}

				// Products paid through billing but not yet confirmed by the store are raised from
				// READY_FOR_PURCHASE to PAID, so a later purchase attempt skips billing. Owned
				// products keep the status set above.
				List<String> paidProducts = getPaidProducts();
				for(String id: paidProducts){
					StoreProductEx product = storeDataToId.get(id);
					if(product!=null && product.statusInStore == StoreProductEx.STATUS_READY_FOR_PURCHASE){
						product.statusInStore = StoreProductEx.STATUS_PAID;
					}
				}
				// Marks every product free, which also makes purchaseProduct skip billing for all
				// of them.
				if(iAllThemesForFree){	
					for(StoreProductEx free: iStoreProductsList){
						free.isFree = true;
					}
				}
			}

			// Returns null after reporting the error, which doStoreGetProductsResult takes as the
			// stop signal.
			private Hashtable<String, List<StoreProductEx>> handleGetProducts(final StoreGetProductsResult aRes) {

				Hashtable<String, List<StoreProductEx>> ret = null;
				if(aRes.hasError){
					stopWithFailure(aRes.errorCode, aRes.httpException);
				} else {
					ret = aRes.productsHashtable;
				}
				return ret;
			}

			// Merges the per-type lists into one list in the table's iteration order; returns null
			// when there is no table.
			private List<StoreProductEx> getProductListFromHash(){
				List<StoreProductEx> retList;
				if (productsHashtable==null) /**hash table NOT exists */
					retList = null;
				else {	retList = new ArrayList<StoreProductEx>();
						Set<Map.Entry<String, List<StoreProductEx>>> entryset = productsHashtable.entrySet();
						Iterator<Map.Entry<String, List<StoreProductEx>>> it = entryset.iterator(); 
						while (it.hasNext())
							retList.addAll(it.next().getValue());
				}
				return retList;
			}

			// Returns the store's purchased product ids, or null after reporting an error.
			private List<String> handleGetPurchases(final StoreGetPurchasesResult aRes) {	
				List<String> ret = null;
				if(aRes.hasError){
					stopWithFailure(aRes.errorCode, aRes.httpException);
				} else {
					ret = aRes.productsIds;
				}
				return ret;
			}

			private BannerType handleGetBanner(StoreGetBannerResult aRes) {
				BannerType banner = null;
				if(aRes.hasError){	
					stopWithFailure(aRes.errorCode, aRes.httpException);
				} else { 
					banner = aRes.banner;
				}
				return banner;
			}

			// Ends the loading state before calling back, so the listener sees loading false
			// before the failure.
			private void stopWithFailure(int aErrorCode, Throwable aEx) {
				aListener.onLoad(false);
				reportStoreFailueToSplunk("LoadStoreProducts", aErrorCode, aEx, aTimeMeasure);
				aListener.onLoadStoreProductsOnFailure(aErrorCode, aEx);
			}

			@Override
			public void onLoad(boolean aLoading) {
				//do nothing
			}

			@Override
			public void onFailure(Throwable ex) {
				// Transport failures of the web call are reported as the general connectivity
				// error.
				stopWithFailure(ERROR_CODE_GENERAL_CONNECTIVITY_ERROR, ex);
			}

			@Override
			public void onCancelled() {
				// Cancellation only ends the loading state; no success or failure callback
				// follows.
				aListener.onLoad(false);
			}

		};

		// Starts the combined web request; everything above runs in its callback.
		ws.getStoreAsync(iSupportedProductTypes, getStoreCallback);
	}

	/**
	 * Products grouped by type from the last completed load, or null before a load or after a
	 * clear.
	 */
	public Hashtable<String, List<StoreProductEx>> getExistingStoreProducts(){
		return iStoreProductsHashtableByTypes;
	}

	public boolean isBillingErrorCode(int aErrorCode){
		return BillingManager.isBillingErrorCode(aErrorCode);
	}

	/**
	 * Throws GingerStoreException if the store is not loaded, the id is unknown, or the status is
	 * not READY_FOR_PURCHASE or PAID. Free, share-unlocked and already-paid items go straight to
	 * the store's purchase call. Other items go through billing first; the checked exceptions are
	 * thrown only on that path.
	 */
	public void purchaseProduct(final BillingManager aBillingManager, final String aProductId, 
			final Activity aCallbackActivity, final boolean aAllowPurchaseForUnregieteredUsers,
			final OnPurcahseProductListener aListener) throws BillingServiceIsNotAvailableException, IdInStoreIsNotAvailableException{

		final StoreProductEx product = getProduct(aProductId);
		if(product.statusInStore != StoreProductEx.STATUS_READY_FOR_PURCHASE && product.statusInStore != StoreProductEx.STATUS_PAID ){

			String status = getStatusAsString(product.statusInStore);

			String message = "Can't purchase product. The status of the product is: " + status + " while it needs to be READY_FOR_PURCHASE or PAID. Product id is: " + aProductId;
			throw new GingerStoreException(message);
		}


		// Kept so that a failed or cancelled billing flow can put back the status the product had
		// before.
		final int recentStatus = product.statusInStore;

		// PAID means billing took the money earlier but the store was not told, so only the store
		// call is repeated.
		if (product.isFree || product.unlockOnShareApp || product.statusInStore == StoreProductEx.STATUS_PAID){
			// no billing purchase needed, report the purchase to the store directly
			callProductPurchased(aProductId, product, "", aAllowPurchaseForUnregieteredUsers, aListener);
			return;
		}
		// The billing checks come after the free-item branch so free items can be claimed without
		// billing.
		if(!aBillingManager.isStarted()){
			throw new BillingServiceIsNotAvailableException("Can't purchase product. The billing service is not available.");
		}
		if(Utils.isEmpty(product.idInStore)){
			throw new IdInStoreIsNotAvailableException("Can't purchase product. The billing id of this product it not available."); 
		}

		// The counter is raised only after this call returns; each listener callback lowers it.
		aBillingManager.purchaseProduct(aCallbackActivity, product.idInStore, product.isConsumable, new PurchaseListener() {

			@Override
			public void onPurchaseSuccess(BillingProduct aBillingProduct) {
				iDuringBillingPurchase--;
				// The paid mark is persisted before the store is told, so if that call fails the
				// next load still shows the product as PAID.
				addProductToPaidList(aProductId);
				changeProductStatus(product, StoreProductEx.STATUS_PAID);
				if(iOnProductStatusChangedListener != null){
					iOnProductStatusChangedListener.onProductPurchased(product);
				}
				// The store is told with an empty recipient id, and it picks the machine-id
				// endpoint when allowed.
				callProductPurchased(aProductId, product, "", aAllowPurchaseForUnregieteredUsers, aListener);
				sendPurchaseToTouchBeam(product);
			}

			@Override
			public void onPurchaseFailed(int aErrorCode, Throwable aEx) {
				iDuringBillingPurchase--;
				changeProductStatus(product, recentStatus);
				// Error code 1 goes to the cancelled callback and is not reported as a failure.
				if(aErrorCode == 1){
					aListener.onPurcahseProductCancelled();
				} else {
					reportStoreFailueToSplunk("PurcahseProduct", aErrorCode, aEx, null);
					aListener.onPurcahseProductFailure(aErrorCode, aEx);
				}
			}

			@Override
			public void onConsumeSuccess(BillingProduct aProduct) {
				iDuringBillingPurchase--;
			}

			@Override
			public void onConsumeFailed(int aErrorCode, Throwable aEx) {
				iDuringBillingPurchase--;
			}

		});
		iDuringBillingPurchase++;


	}

	/**
	 * True while at least one billing purchase flow has not yet called back.
	 */
	public boolean isDuringBillingPurchase(){
		return iDuringBillingPurchase > 0;
	}

	protected void sendPurchaseToTouchBeam(StoreProductEx product) {
		AppController.getInstance().getUserUsageData().onThemePurchased.setEventLabel(ThemeProvider.getShortId(product.productId));
		AppController.getInstance().getUserUsageData().onThemePurchased.dispatchEvent();
	}

	/**
	 * Reports a purchase to the store. It shows PURCHASING while the call runs and sets PURCHASED
	 * on success. A store error other than already-purchased restores the earlier status and
	 * reports failure.
	 */
	private void callProductPurchased(final String aProductId, final StoreProductEx aProduct, String aRecipentId,
			boolean aAllowPurchaseForUnregieteredUsers, final OnPurcahseProductListener aListener) {

		final int recentStatus = aProduct.statusInStore;

		changeProductStatus(aProduct, StoreProductEx.STATUS_PURCHASING);

		GingerStoreWS ws = new GingerStoreWS(iContext);

		final String price;
		// An item with no price, such as a free one, is reported with price "0".
		if(Utils.hasContent(aProduct.price)){
			price = aProduct.price;
		} else {
			price = "0";
		}

		GingerWSCallback callBack = new GingerWSCallback() {

			@Override
			public void onLoad(boolean aLoading) {
				aListener.onLoad(aLoading);
			}

			@Override
			public void onSuccess(Object aResponse) {
				StoreResult res = (StoreResult)aResponse;
				// An already-purchased error is treated like success, so the product still becomes
				// downloadable.
				if(res.hasError){
					// if product already purchased then we can download it!
					if(res.errorCode != ERROR_CODE_PRODUCT_ALREADY_PURCHASED){
						changeProductStatus(aProduct, recentStatus);
						aListener.onPurcahseProductFailure(res.errorCode, null);
						return;
					}
				}


				// The store now has the purchase, so the local paid mark is no longer needed.
				removeProductFromPaidList(aProductId);//user already paid (either right before, or in the past if it is product re-purchase)
				changeProductStatus(aProduct, StoreProductEx.STATUS_PURCHASED);

				reportStoreSuccessToSplunk("PurcahseProduct", null);
				aListener.onPurcahseProductSuccess(aProduct);
			}

			@Override
			public void onFailure(Throwable ex) {
				// A transport failure restores the earlier status and is reported as a
				// connectivity error.
				changeProductStatus(aProduct, recentStatus);
				aListener.onPurcahseProductFailure(ERROR_CODE_GENERAL_CONNECTIVITY_ERROR, ex);
			}

			@Override
			public void onCancelled() {
				aListener.onPurcahseProductCancelled();
			}
		};
		// The machine-id endpoint is used only when the caller allows it and no user is signed in;
		// otherwise the purchase is tied to the signed-in user.
		if(aAllowPurchaseForUnregieteredUsers && !Pref.getPref().isUserSignedIn()){
			
				ws.productPurchasedUsingMachineIdAsync(aProductId, aRecipentId, price, iSupportedProductTypes, callBack );
		} else {
			ws.productPurchasedAsync(aProductId, aRecipentId, price, iSupportedProductTypes, callBack);
		}
	}

	/**
	 * Allowed from PURCHASED or DOWNLOAD_IN_PROGRESS. It asks the store for the product's download
	 * data and passes URLs to FileDownloader with this manager as the event target. Completion
	 * arrives later through onDownloadSuccess or onDownloadFailure.
	 */
	public void downloadPurchasedProduct(final String aProductId) {

		final StoreProductEx product = getProduct(aProductId);
		if(product.statusInStore != StoreProductEx.STATUS_PURCHASED && product.statusInStore != StoreProductEx.STATUS_DOWNLOAD_IN_PROGRESS ){

			String status = getStatusAsString(product.statusInStore);

			String message = "Can't download product. The status of the product is: " + status + " while it needs to be PURCHASED. Product id is: " + aProductId;
			throw new GingerStoreException(message);
		}
		// The status is set before the web call so the UI shows progress while the data is
		// fetched.
		changeProductStatus(product, StoreProductEx.STATUS_DOWNLOAD_IN_PROGRESS);

		GingerStoreWS ws = new GingerStoreWS(iContext);
		ws.getProductDataAsync(iSupportedProductTypes, aProductId, new GingerWSCallback() {

			@Override
			public void onLoad(boolean aLoading) {
			}

			@Override
			public void onSuccess(Object aResponse) {
				//Notes: DLManagerEvents either onDownloadSuccess or onDownloadFailure, will be called due to time passing, not immediately.
				StoreGetProductDataResult res = (StoreGetProductDataResult)aResponse;
				// If the product-data request fails, the status goes back to PURCHASED so the user
				// can try again.
				if(res.hasError){
					changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
				} else {
					FileDownloader downloader = FileDownloader.getInstance(iContext);
					// A theme has a single URL; for a pack, productDataString is a JSON object
					// that maps each child theme id to its URL.
					if(product.productType.equals(PRODUCT_TYPE_KB_THEME)){
						if(Utils.hasContent(res.productDataUrl)){
							// A second request for a URL that is already downloading is refused
							// with a toast and the status is put back. This toast does not check
							// enableToastsDisplaying.
							if(downloader.isDownloadInPrgressOfUrl(res.productDataUrl)){
								Toast.makeText(iContext, "Downloading is already in progress...", Toast.LENGTH_LONG).show();
								changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
								return;
							}
							ArrayList<String> productDataUrl = new ArrayList<String>();
							productDataUrl.add(res.productDataUrl);
							ProductWithChildren productWithoutChild = new ProductWithChildren(product,null);
							downloader.addDownloadRequest(productDataUrl, productWithoutChild, GingerStoreManager.this);
						}
					} else if (product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK)){
						// An empty data string for a pack starts no download and leaves the status
						// unchanged.
						if(!res.productDataString.isEmpty()){
							// Ids and URLs come from two separate parses of the same JSON, and
							// matching them up depends on both giving keys in the same order.
							ArrayList<String> productDataUrls = parseURLsProductDataStringToPack(res.productDataString);
							ArrayList<String> productDataIDs = parseIDsProductDataStringToPack(res.productDataString);
							Iterator<String> itId = productDataIDs.iterator();
							Iterator<String> itUrl = productDataUrls.iterator();

							// Walks ids and URLs in step and removes children that are already
							// downloaded. Example: {"a":"u1","b":"u2"} with a already downloaded
							// leaves ids [b] and URLs [u2].
							while (itId.hasNext()){
								String s = itId.next();
								itUrl.next();
								if(isProductDownloaded(s)){
									itUrl.remove(); //Safe removal from lists for currItId & currItUrl
									itId.remove();
								}
							}
							// If every child is already on the device, nothing is downloaded and
							// the pack is marked downloaded at once.
							if(!productDataUrls.isEmpty() /*DOWNLOAD STARTED HERE*/ ){
								// The filtered id list goes into the request, so a failed unzip
								// later deletes only the themes this request fetched.
								ProductWithChildren productWithChildren = new ProductWithChildren(product, productDataIDs);	
								for(int i=0 ; i<productDataUrls.size() ; i++){	
									Log.d(TAG, "urls being sent for download: ["+i+"] = " + productDataUrls.get(i));
								}

								downloader.addDownloadRequest(productDataUrls, productWithChildren, GingerStoreManager.this);
							}
							else
								changeProductStatus(product, StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED);
						}
					}else {
						// Other product types need no file and are marked downloaded at once.
						changeProductStatus(product, StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED);}

					// Reward usage events are sent when a download starts, not when it finishes.
					if(product.isHiddenReward()) {
						if(product.isPack()) {
							AppController.getInstance().getUserUsageData().onPacksRewardsUse.setEventLabel(ThemeProvider.getShortId(product.productId));
							AppController.getInstance().getUserUsageData().onPacksRewardsUse.dispatchEvent();
						} else {
							AppController.getInstance().getUserUsageData().onThemeRewardsUse.setEventLabel(ThemeProvider.getShortId(product.productId));
							AppController.getInstance().getUserUsageData().onThemeRewardsUse.dispatchEvent();
						}
					}
					BIEvents.launchThemeDownloadInitiated(product);
				}
			}

			// Returns the JSON keys (child theme ids), or null when the string is empty or not
			// valid JSON.
			private ArrayList<String> parseIDsProductDataStringToPack(String productDataString) {

				if(productDataString.isEmpty())
					return null;
				else{
					ArrayList<String> tempList = new ArrayList<String>();

					try {
						JSONObject json = new JSONObject(productDataString);
						Iterator<String> keys = json.keys();
						while (keys.hasNext()){
							String key = keys.next();
							tempList.add(key);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					return tempList;
				}
			}

			// Returns the JSON values (download URLs) in key order, or null when the string is
			// empty or not valid JSON.
			private ArrayList<String> parseURLsProductDataStringToPack(String productDataString) {
				if(productDataString.isEmpty())
					return null;
				else{
					ArrayList<String> tempList = new ArrayList<String>();
					try {
						JSONObject json = new JSONObject(productDataString);
						Iterator<String> keys = json.keys();
						while (keys.hasNext()){
							String key = keys.next();
							tempList.add(json.getString(key));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					return tempList;
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				// The failure toast needs a current activity to read the string; without one
				// nothing is shown.
				if(iActivity != null)
					showToast(iActivity.getString(R.string.download_failure_toast), Toast.LENGTH_LONG);
				changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);

			}

			@Override
			public void onCancelled() {
				// A cancelled product-data request puts the product back to PURCHASED.
				changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
			}
		});

	}

	/**
	 * Drops the loaded tables so the next access needs a new load. While the store is visible and
	 * aForceClear is false, the clear is only flagged and setStoreVisible(false) carries it out.
	 * Billing caches and the per-user preference marks are kept.
	 */
	public void clearStoreData(boolean aForceClear){
		// The trace is saved before the visibility check, so even a deferred clear records who
		// asked for it.
		iLastClearStackstrace = Log.getStackTraceString(new Exception("Only for the stack trace"));
		if(iIsStoreVisible && !aForceClear){
			iDidRecieveClearStore = true; //user see's the store in clear store not be called. after he exit the store the clear wil be called
			return;
		}	
		iStoreProductsHashtableByTypes = null;
		iStoreProductsList = null;
		iBanner = null;
		iStoreProductsHashtableByIds = null;
		iLastLoadingTime = 0;
	}

	/**
	 * True after a clear or before the first load, going by the id table that getProduct uses.
	 */
	public boolean isStoreClear(){
		return iStoreProductsHashtableByIds == null;
	}

	public long getLastLoadingTime(){
		return iLastLoadingTime;
	}


	//remove the product from the downloaded list, together with the packs containing it
	public void removeDownloadedProduct(String aProductId){
		// Removes the downloaded mark and drops an in-memory PURCHASED_AND_DOWNLOADED status back
		// to PURCHASED. Each pack holding the product gets the same treatment, because a pack with
		// a missing child is no longer fully downloaded.
		removeProductFromDownloadedList(aProductId);
		if (iStoreProductsHashtableByIds != null) {
			StoreProductEx product = iStoreProductsHashtableByIds.get(aProductId);
			if(product!=null && product.statusInStore == StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED){
				changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
			}
		}
		// getProduct throws when the store is not loaded or the id is unknown; the catch then
		// falls back to the single pack recorded in preferences.
		try{
			final StoreProductEx prod = getProduct(aProductId);
			if(prod!= null && prod.packsContainingThis != null){
				for(String pack: prod.packsContainingThis){
					removeProductPack(pack);
					removeProductFromDownloadedList(pack);
					if (iStoreProductsHashtableByIds != null) {
						StoreProductEx product = iStoreProductsHashtableByIds.get(pack);
						if(product!=null && product.statusInStore == StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED){
							changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
						}
					}
				}
			}
		}catch (Exception e) {
			// Only the first containing pack was saved by changeProductStatus, so this path clears
			// at most one pack.
			String productsPack = getProductsPack(aProductId);
			if( productsPack != null && !productsPack.isEmpty()){
				removeProductPack(productsPack);
				removeProductFromDownloadedList(productsPack);
				if (iStoreProductsHashtableByIds != null) {
					StoreProductEx product = iStoreProductsHashtableByIds.get(productsPack);
					if(product!=null && product.statusInStore == StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED){
						changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
					}
				}
			}
		}
	}

	/**
	 * A product counts as downloaded when its bare id is a key in the per-user file; paid marks
	 * use a "purchased-" prefix and are not matched here.
	 */
	public boolean isProductDownloaded(String aProductId){
		SharedPreferences pref = getUserProductsSharedPreferences();
		return pref.contains(aProductId);
	}

	public void addProductToDownloadedList(String aProductId){
		SharedPreferences.Editor pref = getUserProductsSharedPreferences().edit();
		// The value is the time of marking; only the key's presence is read back. commit writes
		// before returning.
		pref.putLong(aProductId, System.currentTimeMillis());
		pref.commit();
	}

	private void removeProductFromDownloadedList(String aProductId) {
		SharedPreferences.Editor pref = getUserProductsSharedPreferences().edit();
		pref.remove(aProductId);
		pref.commit();
	}

	/**
	 * One preferences file per user id, "user-products-" plus the id, in mode 0 (private), holding
	 * both downloaded and paid marks.
	 */
	private SharedPreferences getUserProductsSharedPreferences() {
		String userId = Pref.getPref().getGingerUserID();
		String name = "user-products-"+ userId;
		return iContext.getSharedPreferences(name, 0);
	}

	/**
	 * Separate per-user file that maps a product id to the id of a pack containing it.
	 */
	private SharedPreferences getUserProductsPacksDetailsSharedPreferences() {
		String userId = Pref.getPref().getGingerUserID();
		String name = "user-products-"+ userId + "-packs";
		return iContext.getSharedPreferences(name, 0);
	}
	//get does this product belong to a pack
	private String getProductsPack(String aProductId) {
		// Returns null when no pack was recorded for the product.
		SharedPreferences pref = getUserProductsPacksDetailsSharedPreferences();
		String pack = pref.getString(aProductId, /*default*/ null);
		return pack;
	}

	//add a pack details
	private void addProductPack(String aProductId, String aPackId) {
		SharedPreferences.Editor pref = getUserProductsPacksDetailsSharedPreferences().edit();
		pref.putString(aProductId, aPackId);
		pref.commit();
	}

	//remove a pack details
	private void removeProductPack(String aProductId) {
		SharedPreferences.Editor pref = getUserProductsPacksDetailsSharedPreferences().edit();
		pref.remove(aProductId);
		pref.commit();
	}

	/**
	 * Never returns null: it throws GingerStoreException when the store is not loaded or the id is
	 * not in the table.
	 */
	private StoreProductEx getProduct(String aProductId){
		throwExceptionIfStoreNotLoaded();
		final StoreProductEx product = iStoreProductsHashtableByIds.get(aProductId);
		if(product == null){
			throw new GingerStoreException("Product id does not exists in store");
		}
		return product;
	}

	/**
	 * The lookup without exceptions: null when the store is not loaded or the id is missing.
	 */
	public StoreProductEx getProductIfExist(String aProductId){
		return iStoreProductsHashtableByIds != null ? iStoreProductsHashtableByIds.get(aProductId) : null;
	}

	/**
	 * Checks the typed table; it is set and cleared together with the id table, so this agrees
	 * with isStoreClear.
	 */
	public boolean isStoreLoaded(){
		return iStoreProductsHashtableByTypes != null;
	}

	private void throwExceptionIfStoreNotLoaded(){
		if(!isStoreLoaded()){
			String message = "Store was not loaded. Did you forget to call loadStoreProducts()";
			// Adds the last clear's stack trace, or a note that none was called, to help trace why
			// the store is empty.
			message += "\n + the last Clear Store StackTrace: " + (iLastClearStackstrace != null? iLastClearStackstrace : "No clear store was called");
			throw new GingerStoreException(message);
		}
	}

	//---------DLManagerEvents---------
	@Override
	public void onDownloadSuccess(FileDownloader.DownloadRequest aRequest, File aOutputFile) {
		// The user data is the ProductWithChildren passed to addDownloadRequest in
		// downloadPurchasedProduct.
		StoreProductEx product = ((ProductWithChildren)aRequest.getUserData()).getProduct();
		if(product.productType.equals(PRODUCT_TYPE_KB_THEME)){
			// A failed unzip throws ProductHandlingException; onDownloadFailure below shows an
			// alert for that exception type.
			boolean success = ThemeProvider.extractFromZipFile(aOutputFile.toString(), iContext); //unzips the file into the themes folder
			if(!success)
				throw new ProductHandlingException(iContext.getString(R.string.theme_download_error_not_enough_storage));
		}else if(product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK)){
			boolean success = ThemeProvider.extractFromZipFile(aOutputFile.toString(), iContext); //unzips the file into the themes folder
			// For a single-file pack only the first child is marked downloaded here, then the pack
			// itself below; getProduct throws if that child is not in the store.
			if(!success)
				throw new ProductHandlingException(iContext.getString(R.string.theme_download_error_not_enough_storage));
			else
				//set the first child theme in pack as downloaded
				changeProductStatus(getProduct(((ProductWithChildren)aRequest.getUserData()).childrenInPack.get(0)), StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED);
		}
		
		//set the product itself as downloaded as well 
		changeProductStatus(product, StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED);
	}

	/**
	 * Multi-file path used for packs. Each child zip is unzipped in turn, the pack and its listed
	 * children are marked downloaded, and children missing from the store are only marked in
	 * preferences.
	 */
	@Override
	public void onDownloadSuccess(FileDownloader.DownloadRequest aRequest,List<File> outputFiles) {
		StoreProductEx product = ((ProductWithChildren)aRequest.getUserData()).getProduct();
		if(product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK)){
			boolean success = true;
			// Stops at the first failed unzip and leaves success false.
			for(int i=0; i < outputFiles.size();i++){
				success = ThemeProvider.extractFromZipFile(outputFiles.get(i).toString(), iContext); //unzips the file into the themes folder
				Log.d(TAG, "+unzipped a theme out of " + product.productTitle + " pack. all went ok? " + success);
				if(!success)
					break;
			}

			// On failure every theme listed in this request is deleted, so no partly installed
			// pack is left behind.
			if(!success){	
				ArrayList<String> listOfProductsIDs = ((ProductWithChildren)aRequest.getUserData()).getChildrenInPack();
				for(String themeId : listOfProductsIDs)
					ThemeProvider.deleteTheme(themeId, iContext);
				throw new ProductHandlingException(iContext.getString(R.string.theme_download_error_not_enough_storage));
			}
		}
		// The pack is marked downloaded before its children, so its completion handling runs
		// first.
		changeProductStatus(product, StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED); // packs are also themes

		//set all the child products as downloaded as well 
		String[] allChildrenProds = product.productsContainedInThis;
		// Children come from the product's contained list, not from the filtered request list, so
		// children that were already on the device are marked again.
		if(allChildrenProds!=null)
			for(String oneChildOfPack: allChildrenProds){
				Log.d(TAG, "Updaing child theme - " + oneChildOfPack);  
				// A child that is not in the loaded store cannot have its status changed, so only
				// its preference mark is written.
				StoreProductEx child = getProductIfExist(oneChildOfPack);
				if(child!=null)
					changeProductStatus(child, StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED);
				else
					addProductToDownloadedList(oneChildOfPack);
			}

	}

	@Override
	public void onDownloadFailure(FileDownloader.DownloadRequest aRequest, Throwable aError) {
		// Any download failure puts the product back to PURCHASED so it can be downloaded again.
		StoreProductEx product = ((ProductWithChildren)aRequest.getUserData()).getProduct();
		changeProductStatus(product, StoreProductEx.STATUS_PURCHASED);
		// Unzip errors carry a message meant for the user, shown as an alert; other errors get the
		// generic failure toast.
		if(aError instanceof ProductHandlingException){
			String message = aError.getMessage();
			showAlert(message);
		} else if(iActivity != null){
			showToast(iActivity.getString(R.string.download_failure_toast), Toast.LENGTH_LONG);
		}
	}
	//---------DLManagerEvents---------

	public void setCurrentStoreActivity(Activity aActivity) {
		iActivity  = aActivity;
	}

	/**
	 * Shows nothing when no activity is set; the dialog is built on the main thread with a single
	 * Close button.
	 */
	private void showAlert(final String message) {
		if(iActivity != null){
			Utils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(iActivity);
					b.setMessage(message);
					b.setIcon(android.R.drawable.ic_dialog_alert);
					b.setPositiveButton("Close", null);
					AlertDialog dlg = b.create();
					dlg.show();
				}
			});
		}
	}

	private void showToast(final String string, final int length) {
		// Toasts are shown only after enableToastsDisplaying(true), and always on the main thread.
		if(iEnableToastsDisplaying){
			Utils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ToastCentered.makeText(iContext, string, length).show();
				}
			});
		}
	}

	/**
	 * Central status setter. It changes the product at once, persists the downloaded mark, and
	 * posts the listener call to the main thread. Completion handling runs only for a move from
	 * DOWNLOAD_IN_PROGRESS to PURCHASED_AND_DOWNLOADED.
	 */
	private synchronized void changeProductStatus(final StoreProductEx aProduct, final int aNewStatus ){
		// The old status is captured now because the posted runnable runs later, after the field
		// has changed.
		final int aOldStatus = aProduct.statusInStore;
		aProduct.statusInStore = aNewStatus;

		/* mark the product as downloaded in the prefs, and remember the pack containing it */
		if(aNewStatus == StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED ){
			addProductToDownloadedList(aProduct.productId);
			if(aProduct.packsContainingThis != null && aProduct.packsContainingThis.length>0){
				// Only the first containing pack is recorded; removeDownloadedProduct's fallback
				// relies on this single entry.
				addProductPack(aProduct.productId,aProduct.packsContainingThis[0]); // only the first containing pack is recorded
			}
		}
		Utils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(iOnProductStatusChangedListener != null){
					iOnProductStatusChangedListener.onProductStatusChanged(aOldStatus, aProduct);
				}

				// The new status is read again when the runnable runs, so if another change lands
				// before then, completion does not fire for this one.
				if(aOldStatus == StoreProductEx.STATUS_DOWNLOAD_IN_PROGRESS){
					if(aProduct.statusInStore == StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED){

						// Share-unlocked products never show the completion toast; others show it
						// only when showDownloadCompletionToast is set.
						if(!aProduct.unlockOnShareApp) {
							String type = "";
							if(aProduct.productType.equals(PRODUCT_TYPE_KB_THEME))  
								type = " theme";
							else if(aProduct.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK))
								type = " pack";

							if(aProduct.showDownloadCompletionToast)
								showToast(aProduct.productTitle + type + " downloaded", Toast.LENGTH_LONG); //opens after download is finished
						}
						// A finished theme download also selects that theme on the keyboard; packs
						// are not selected.
						if(aProduct.productType.equals(PRODUCT_TYPE_KB_THEME)){
							setDownloadedTheme(aProduct);
						}
						if(iOnProductStatusChangedListener != null){
							iOnProductStatusChangedListener.onProductDownloadFinished(aProduct);
						}
					}
				}

			}
		});
	}

	/**
	 * Selects the theme in ThemeProvider and sends the set-theme event.
	 */
	private void setDownloadedTheme(StoreProductEx aProduct) {
		ThemeProvider.setSelectedKeyboardThemeProps(aProduct.productId, iContext, true);
		BIEvents.launchSetTheme(aProduct.productTitle, aProduct.productId);
	}

	//-------------------------- paied list --------------------------
	private List<String> getPaidProducts(){
		// Scans every key in the per-user file and keeps those with the paid prefix. Example:
		// "purchased-abc" gives "abc".
		List<String> retVal = new ArrayList<String>();
		SharedPreferences pref = getUserProductsSharedPreferences();
		Set<String> set = pref.getAll().keySet();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext()){
			String key = iter.next();
			if(key.startsWith("purchased-")){
				retVal.add(key.substring("purchased-".length()));
			}
		}
		return retVal;
	}

	private void addProductToPaidList(String aProductId) {
		SharedPreferences.Editor pref = getUserProductsSharedPreferences().edit();
		// Stored under a "purchased-" prefix so paid marks and downloaded marks can share one file
		// without clashing.
		pref.putLong("purchased-" + aProductId, System.currentTimeMillis());
		pref.commit();
	}

	private void removeProductFromPaidList(String aProductId) {
		SharedPreferences.Editor pref = getUserProductsSharedPreferences().edit();
		pref.remove("purchased-" + aProductId);
		pref.commit();
	}
	//-------------------------- paied list --------------------------

	//-------------------------- get info --------------------------

	public List<StoreProductEx> getAllProductsInList(){
		return iStoreProductsList;
	}

	public BannerType getBanner(){
		return iBanner;
	}

	//-------------------------- get info --------------------------

	//-------------------------- define listeners --------------------------

	public static interface OnProductStatusChangedListener {
		/**
		 * onProductStatusChanged and onProductDownloadFinished are called on the main thread from
		 * changeProductStatus; onProductPurchased is called from the billing success callback.
		 */
		public void onProductStatusChanged(int aOldStatus, StoreProductEx aProduct);
		public void onProductPurchased(StoreProductEx aProduct);
		public void onProductDownloadFinished(StoreProductEx aProduct);
	}

	public static interface OnLoadProductsListener {
		public void onLoadStoreProductsOnSuccess(Hashtable<String, List<StoreProductEx>> aProducts);
		public void onLoad(boolean aLoading);
		public void onLoadStoreProductsOnFailure(int aErrorCode, Throwable aEx);
	}

	public static interface OnPurcahseProductListener {
		/**
		 * Callbacks for purchaseProduct; onLoad mirrors the loading state of the store's purchase
		 * web call.
		 */
		public void onPurcahseProductSuccess(StoreProductEx aProduct);
		public void onPurcahseProductCancelled();
		public void onPurcahseProductFailure(int aErrorCode, Throwable aEx);
		public void onLoad(boolean aLoading);
	}

	//-------------------------- private --------------------------

	private String getStatusAsString(int statusInStore) {
		// Readable status names for exception messages; any unknown value gives "NONE".
		switch (statusInStore) {
		case StoreProductEx.STATUS_DOWNLOAD_IN_PROGRESS: return "DOWNLOADING";
		case StoreProductEx.STATUS_PAID: return "PAID";
		case StoreProductEx.STATUS_PURCHASED : return "PURCHASED";
		case StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED : return "PURCHASED_AND_DOWNLOADED";
		case StoreProductEx.STATUS_PURCHASING : return "PURCHASING";
		case StoreProductEx.STATUS_READY_FOR_PURCHASE : return "READY_FOR_PURCHASE";
		}
		return "NONE";
	}

	public void setStoreVisible(boolean aVisible) {
		// Visibility is updated first, so the deferred clearStoreData(false) below sees the store
		// hidden and clears at once.
		iIsStoreVisible =  aVisible;
		if(!aVisible && iDidRecieveClearStore){
			clearStoreData(false);
		}
		// After hiding, the deferred flag and the saved trace are reset, which also drops the
		// trace just recorded by the deferred clear.
		if(!aVisible){
			iDidRecieveClearStore = false;
			iLastClearStackstrace = null;
		}
	} 

	/**
	 * report the time measured if all went well. 
	 * reports triggered by a background prefetch are not sent.
	 * @param aOperationName used to say which operation is reported
	 * @param aTimeMeasure if you pass null no time measurement is sent.
	 * */
	private void reportStoreSuccessToSplunk(String aOperationName, StoreLoadingTimeMeasure aTimeMeasure) {

		// Background prefetches are not reported; a null time measure sends only the operation
		// name.
		if(!inSplunkBlackList(aTimeMeasure)){
			HashMap<String, String> payload = new HashMap<String, String>();
			payload.put("operationName", aOperationName);
			if(aTimeMeasure != null){
				payload.put("loadingTime", String.valueOf(aTimeMeasure.overallStoreLoading));
				payload.put("triggeredFrom", String.valueOf(aTimeMeasure.loadTriggeredFrom) );
				if(Utils.hasContent(aTimeMeasure.prefetchDataClearReason))
					payload.put("prefetchDataClearReason", String.valueOf(aTimeMeasure.prefetchDataClearReason)); 	

				// Per-stage durations go in as one JSON string, with numbered keys that show the
				// order of the stages.
				try {
					JSONObject subCallsDurations = new JSONObject();
					subCallsDurations.put("1_startBillingService", String.valueOf(aTimeMeasure.startBillingService));
					subCallsDurations.put("2_loadGingerStore", String.valueOf(aTimeMeasure.loadGingerStore));
					subCallsDurations.put("3.a_loadBillingProducts", String.valueOf(aTimeMeasure.loadBillingProducts));
					subCallsDurations.put("3.b_loadBillingUserPurchases", String.valueOf(aTimeMeasure.loadBillingUserPurchases));
					payload.put("subCallsDuration", subCallsDurations.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			SplunkAlert.getInstance().sendAlert("storeOperationSuccess", payload);
		}
	}

	/**
	 * report a failed store operation, unless it was triggered by a background prefetch
	 * @param aOperationName used to say which operation is reported
	 * @param aErrorCode will translate to an error message
	 * @param aEx is escaped for JSON, "none" if null
	 * */
	private void reportStoreFailueToSplunk(String aOperationName, int aErrorCode, Throwable aEx, StoreLoadingTimeMeasure aTimeMeasure) {
		// The time measure is used here only to skip prefetch-triggered failures; it is not added
		// to the payload.
		if(!inSplunkBlackList(aTimeMeasure)){
			HashMap<String, String> payload = new HashMap<String, String>();
			payload.put("operationName", aOperationName);
			payload.put("operationErrorCode", String.valueOf(aErrorCode));
			// A null exception is sent as "none"; otherwise its text is escaped for JSON.
			payload.put("exceptionIs:", aEx!= null ? HTMLUtils.getStringForJson(aEx.toString()) : "none");
			payload.put("friendlyErrorMessage", getFriendlyErrorMessage(aErrorCode, aEx));
			SplunkAlert.getInstance().sendAlert("storeOperationFailure", payload);
		}
	}

	/**
	 * @param aTimeMeasure is to know if this call is  for loading or prefetching data
	 * */
	private boolean inSplunkBlackList(StoreLoadingTimeMeasure aTimeMeasure){
		 // String.valueOf turns a null trigger into "null", so a measure without a trigger is
		 // still reported.
		 if(aTimeMeasure != null &&
			(String.valueOf(aTimeMeasure.loadTriggeredFrom).equals(PERIOD_PREFETCH_IN_BACKGROUND) ||
			 String.valueOf(aTimeMeasure.loadTriggeredFrom).equals(PREFETCH_IN_PROCESS_CREATION)  ))
			 return true;
		 else
			 return false;
	}

	/**Translate error codes to friendly messages*/
	public String getFriendlyErrorMessage(int aErrorCode, Throwable aEx){
		// Billing codes are checked before the store codes. It returns null for ERROR_CODE_OK, and
		// for an unknown code with no exception. An unknown code with an exception maps to the
		// no-internet message.
		String ret = null;
		if(aErrorCode != ERROR_CODE_OK && getInstance(iContext).isBillingErrorCode(aErrorCode)){
			 ret = iContext.getString(R.string.lbl_error_in_google_play) + " - " + aErrorCode;
		}else if(aErrorCode == ERROR_CODE_GENERAL_CONNECTIVITY_ERROR)
			ret = iContext.getString(R.string.lbl_no_internet_connection);
		else if(aErrorCode == ERROR_CODE_GENERAL_SERVER_ERROR)
			ret = iContext.getString(R.string.lbl_general_server_error);
		else if(aErrorCode == ERROR_CODE_APP_ID_NOT_FOUND)
			ret = iContext.getString(R.string.lbl_general_request_error);
		else if(aErrorCode == ERROR_CODE_API_VERSION_NOT_SUPPORTED)
			ret = iContext.getString(R.string.lbl_upgrade_toast_error);
		else if(aErrorCode == ERROR_CODE_INVALID_TOKEN)	
			ret = iContext.getString(R.string.lbl_invalid_token_error);
		else if(aErrorCode == ERROR_CODE_PRODUCT_ALREADY_PURCHASED)
			ret = iContext.getString(R.string.lbl_product_already_been_purchased);
		else if(aErrorCode == ERROR_CODE_PRODUCT_ID_NOT_FOUND)
			ret = iContext.getString(R.string.lbl_product_not_found);
		else if(aErrorCode == ERROR_CODE_PRODUCT_NOT_PURCHASED)
			ret = iContext.getString(R.string.lbl_product_not_purchased);
		else if(aErrorCode == ERROR_CODE_BIILING_SERVICE_NOT_STARTED)
			ret = iContext.getString(R.string.lbl_billing_service_not_started);
		else if(aEx != null)
			ret = iContext.getString(R.string.lbl_no_internet_connection);

		return ret;

	}

	public void allThemesForFree(boolean aAllThemesForFree) {
		// Only a real change clears the store; the new flag is applied by prepareStoreProducts on
		// the next load.
		if(iAllThemesForFree != aAllThemesForFree){
			iAllThemesForFree = aAllThemesForFree;
			clearStoreData(false);
		}
	}

	/**
	 * False until a purchased-products reply has arrived in this process.
	 */
	public static boolean hasPurchases() {
		return sHasPurchases;
	}
}
