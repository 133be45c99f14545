/*
 * Runs an in-app purchase picker. show() checks the params, can add a full-screen dim layer, shows
 * a spinner dialog and starts the billing service. Once the spinner has been up at least
 * LOADING_MIN_DURATION_MS, it queries the store for the configured ids. The product callback
 * matches the results to Params.products, checks type support, builds HTML price lines and swaps
 * in a single-choice dialog; any failure swaps in an error dialog instead. Only one dialog is
 * current at a time, and iParams, iCurrentSelectedIndex and iFinishParmas are shared across these
 * callbacks. Any ending stops the billing service and hands FinishParams, carrying the selected
 * product, to the listener.
 */
package com.evvofen.android.billing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.StyledDialogBuilder;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An util class for selecting between purchasing options in-app. 
 */
public class PaymentChoiceDialog {
	/**
	 * A double, so the yearly price in the savings line is computed in floating point.
	 */
	private final static double MONTHS_IN_YEAR = 12;
	
	private final static int MIN_DIALOG_HEIGHT_DP = 180;
	private final static int LOADING_MIN_DURATION_MS = 1000;
	/**
	 * Translucent black in ARGB form, used as the background of the dim layer.
	 */
	private final static int DIM_COLOR = 0x55000000;
	
	private Context iContext;
	private BillingManager iBillingManager;
	private Dialog iCurrDialog;	
	private Dialog iDimmedDialog;
	/**
	 * Accumulates the result across callbacks; its reason starts as Canceled, so a dismissal with
	 * no other outcome reports Canceled.
	 */
	private FinishParams iFinishParmas = new FinishParams();
	private Params iParams;
	/**
	 * Index into iParams.products, set from the default id, updated by row clicks and read in
	 * onFinish.
	 */
	private int iCurrentSelectedIndex;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object.
	 */
	private final Handler iUIHandler;
	private OnFinishListener iFinishListener;
	/**
	 * Set by show() so the start callback can stretch the spinner to the minimum duration.
	 */
	private long iLoadingStartedAt;

	private StartBillingListener iOnStartService = new StartBillingListener() {
		@Override
		public void onSuccess() {
			if (isShowing()) {
				// If loading took 300 ms, the query waits 700 ms more; after 1500 ms, Math.max
				// clamps the wait to 0.
				long loadingDuration = System.currentTimeMillis() - iLoadingStartedAt;
				long loadRemainTime = Math.max(LOADING_MIN_DURATION_MS - loadingDuration, 0);
				iUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked again because the user may dismiss the spinner during the delay.
						if (isShowing()) {
							loadProductsInfo();
						}
					}
				}, loadRemainTime);
			}			
		}
		
		@Override
		public void onFail() {
			showLoadingErrorDialog("Unable to start the Billing Service.");
		}
	};


	
	private ProductListener iOnProductListener = new ProductListener() {
		
		@Override
		public void onRecievedPurchasedProductsFailed(int aResultCode, Throwable aCtx) {
			// not in use here			
		}

		
		@Override
		public void onRecievedPurchasedProducts(List<BillingProduct> aList) {
			// not in use here
		}
		
		

		// Rebuilds the product list from the store results, validates it, then shows the choices.
		@Override
		public void onRecievedProductData(List<BillingProduct> aProducts) {
			if (isShowing()) {
				ArrayList<Product> existingsStoreProducts = new ArrayList<Product>();
				// Keeps the Params order and takes at most one store match per configured product.
				for (Product product : iParams.products) {
					for (BillingProduct billingProduct : aProducts) {
						if (product.iabID.equals(billingProduct.id)) {
							product.billingProduct = billingProduct;
							existingsStoreProducts.add(product);
							break;
						}
					}
				}
				
				// Any configured id the store did not return aborts with an error rather than
				// showing a partial list.
				if (existingsStoreProducts.size() < iParams.products.length) {
					showLoadingErrorDialog("The Play Store service has not returned all products defined for this feature.");
				} else {					
					ArrayList<String> unsupportedTypes = new ArrayList<String>();						
					for (Product product : existingsStoreProducts) {
						String productType = product.type;
						// Any nonzero result counts as unsupported; each type appears only once in
						// the error message.
						if (iBillingManager.isBillingSupported(productType) != 0) {
							if (unsupportedTypes.contains(productType) == false) {
								unsupportedTypes.add(productType);
							}
						}
					}
					
					if (unsupportedTypes.size() > 0) {
						showLoadingErrorDialog(String.format("The product type for this feature %s not supported by the device's billing service.", unsupportedTypes.toString()));
					} else {
						// Replaces the configured array with the matched one, which from here on
						// backs both the rows and onFinish.
						iParams.products = existingsStoreProducts.toArray(new Product[existingsStoreProducts.size()]);						
						// For products [a, b, c] with default id "b", the index becomes 1; an
						// unmatched default leaves 0.
						int i = iCurrentSelectedIndex = 0;						
						for (Product product : iParams.products) {
							if (product.iabID.equals(iParams.defaultProductId)) {
								iCurrentSelectedIndex = i;
								break;
							}
							i++;
						}
						
						
						i = 0;
						
						CharSequence[] texts = new CharSequence[aProducts.size()];
						Product[] iterateProducts = iParams.products;
						for (Product product : iterateProducts) {							
							String priceLine;
														
							Product comparePriceWithProduct = getParamProductById(product.comparePriceWithId);
							// The savings line needs a comparison product and nonzero prices on
							// both sides; otherwise only price and title are shown.
							if (comparePriceWithProduct != null && comparePriceWithProduct.billingProduct.priceOnly != 0 && product.billingProduct.priceOnly != 0) {
								// Treats the compared product's price as monthly; at 4.99 per
								// month against 39.99, the yearly total is 59.88 and the shown
								// saving 19.89.
								double otherProductPerYear = comparePriceWithProduct.billingProduct.priceOnly * MONTHS_IN_YEAR;
								double priceDiff = otherProductPerYear - product.billingProduct.priceOnly;
								priceLine = String.format("<small>%s / %s</small><br/><small>\n<font color=#269FB2>%s %s%.2f</font></small>", product.billingProduct.price, product.title,  
								iContext.getString(R.string.save), product.billingProduct.currencySymbol, priceDiff);
							} else {
								priceLine = String.format("<small>%s / %s</small>", product.billingProduct.price, product.title);
							}
							
							texts[i++] = Html.fromHtml(priceLine);
						}						
						
						showChoicesDialog(texts);
					}
				}				
			}			
		}		

		@Override
		
		public void onRecievedProductDataFailed(int aResultCode, Throwable aCtx) {
			if (isShowing()) {
				showLoadingErrorDialog(Html.fromHtml("Google Play service error #" + aResultCode + ".<br/><small><br/>Please try again later or contact our support</small>"));
			}			
		}	
	};
	
	
	
	
	/**
	 * Runs when the current dialog closes without finish(), as on a back press or the error
	 * dialog's close button, and reports the reason already stored.
	 */
	private OnDismissListener iOnDismissListener = new OnDismissListener() {		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (iDimmedDialog != null) {
				// The dim layer is removed before reporting so nothing is left on screen.
				safeDismiss(iDimmedDialog);
				iDimmedDialog = null;
			}
			onFinish();
		}		
	};
	
	/**
	 * Should be a Listener to get the end result of the dialog.
	 */
	public static interface OnFinishListener {
		/** Will be notified when the dialog is done. */
		void onFinish(FinishParams aFinishParams);
	}

	/**
	 * A result object that gets as the callback's param. 
	 */
	public static class FinishParams {
		/** The reason of the finish.*/
		public Reason reason = Reason.Canceled;
		/** <i>Next</i> reason will supply the user-selected/default product.*/
		public Product product;
		/** <i>Error</i> reason will summarize the reason of the error.*/
		public String error;
		
		/** The reason of the dialog finish. */
		public enum Reason {
			Canceled,
			Next,
			Error
		}
		
		@Override
		public String toString() {
			return "Reason=" + reason + ", product=" + product.iabID + ", error=" + error;
		}
	}
	
	/**
	 * A model class that represent a purchase option.
	 */
	public static class Product {
		/** iab - The purchasing product id in the store. */
		public String iabID;
		/** iab - The product type, e.g. "inapp" or "subs". */
		public String type;
		/** A caption for this purchase option. */ 
		public String title;
		/** The id of the {@code Product} to compare the current product's price */
		public String comparePriceWithId;
		/** See {@code BillingType} for details.*/
		public BillingType billingType;
		/** A private member initiated after a successfull query from the Play-Store. */
		private BillingProduct billingProduct;
		
		/** The billing kind of a {@code Product}, set in {@code Product.billingType} */
		public static enum BillingType {
			/** A one-time (non-subscription) purchase */
			OneTime,
			/** A monthly subscription */
			Monthly,
			/** A yearly subscription */
			Yearly
		}
	}
	
	/**
	 * A configuration for a {@code PaymentChoiceDialog}
	 */
	public static class Params {
		/** The title to show in the dialog.*/
		public CharSequence dialogTitle;
		/** A {@code Product} list that holds the purchase options.*/
		public Product products[];
		/** Should be one of {@code products} */
		public String defaultProductId = "";
		/** The window token the dialogs are attached to */
		public IBinder windowToken = null;
		/** The gravity location of the dialog */
		public int dialogGravity = Gravity.CENTER;
		/** (optional) Should set the x/y location of the dialog */
		public Point dialogXY = new Point();
		/** Shows a full screen dimmed dialog behind the dialogs */
		public boolean forceDimmedBackground;
		/** Subtracts the window's bottom decor padding from the dialog's y location */
		public boolean reduceWindowPadding;
		
		/**
		 * Starts with an empty array, so products is not null by default; show() still rejects
		 * fewer than two.
		 */
		public Params() {
			products = new Product[0];
		}
	}
	
	/**
	 * Construcs a new instance of a {@code PaymentChoiceDialog}
	 * @param aContext a context for the dialog
	 */
	public PaymentChoiceDialog(Context aContext) {
		super();
		iContext = aContext;
		iBillingManager = new BillingManager();

		iUIHandler = new Handler();
	}
	
	/**
	 * Sets a listener to a dialog completion callback.
	 * @param aFinishListener Your callback
	 */
	public void setOnFinishListener(OnFinishListener aFinishListener) {
		iFinishListener = aFinishListener;
	}
	
	/**
	 * Starts the dialog 
	 * @param aParams 
	 * @throws IllegalArgumentException 
	 */
	public void show(Params aParams) {
		iParams = aParams;
		// At least two options are required; the index 0 used by onFinish relies on a non-empty
		// array.
		if (iParams.products == null || iParams.products.length < 2) {
			throw new IllegalArgumentException("iParams.products count should be more then 1");
		}
		
		if (iParams.forceDimmedBackground) {
			// The dim layer is created before the spinner so it sits beneath every later dialog.
			setDimmedDialog(iParams.windowToken);
		}
		
		showLoaderDialog();
		
		iLoadingStartedAt = System.currentTimeMillis();
		// The application context is passed, so the billing connection is not tied to the dialog's
		// context.
		iBillingManager.startBillingService(iContext.getApplicationContext(), iOnStartService);		
	}
	
	/**
	 * Shows a spinner dialog, held to the minimum height so the later swap to the choice list
	 * keeps a steady size.
	 */
	private void showLoaderDialog() {
		StyledDialogBuilder builder = createBuilder()
				.setWindowMinHeight(getMinDialogPixels());
		
		
		Dialog dialog = builder.create();
		switchCurrDialog(dialog, "LoaderDialog");
		
		View view = createProgressBarView();
		dialog.setContentView(view);
	}

	/**
	 * Replaces the current dialog with an error message; dismissing it via Close triggers the
	 * dismiss listener, which reports reason Error with this text.
	 */
	private void showLoadingErrorDialog(CharSequence aExtraInfo) {
		StyledDialogBuilder builder = createBuilder();
		builder.setPrimaryColor(0xff106774);
		builder.setTitle(iParams.dialogTitle);
		builder.setMessage(aExtraInfo);
		builder.setPositiveButton(R.string.close, null);

		AlertDialog dialog = builder.create();
		switchCurrDialog(dialog, "ErrorDialog");
		
		iFinishParmas.reason = FinishParams.Reason.Error;
		iFinishParmas.error = aExtraInfo.toString();
	}
	
	/**
	 * Builds the single-choice dialog, preselecting iCurrentSelectedIndex; row clicks only record
	 * the index, and the buttons end the flow.
	 */
	private void showChoicesDialog(CharSequence[] aItems) {
		StyledDialogBuilder builder = createBuilder();
		builder.setTitle(iParams.dialogTitle);
		final OnClickListener onItemClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iCurrentSelectedIndex = which;
			}
		};
		builder.setSingleChoiceItems(aItems, iCurrentSelectedIndex, onItemClick);
		// Back or cancel reaches the dismiss listener and reports the default Canceled reason.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(FinishParams.Reason.Next);
			}
		});
		
		builder.setNegativeButton(R.string.cancel_button_dialog, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(FinishParams.Reason.Canceled);
			}
		});
		
		builder.setWindowMinHeight(getMinDialogPixels());
		AlertDialog dialog = builder.create();
		
		
		switchCurrDialog(dialog, "PaymentChoiceDialog");
		
		Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button btnNag = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (btnPos != null && btnNag != null) {
			// Both buttons get the positive button's side padding plus 5 dp, so they match in
			// width padding.
			int extraPadding = getPixelsFromDps(iContext, 5f);
			
			int paddingLeft = btnPos.getPaddingLeft() + extraPadding;
			int paddingRight = btnPos.getPaddingRight() + extraPadding;
			
			btnPos.setPadding(paddingLeft, btnPos.getPaddingTop(), paddingRight, btnPos.getPaddingBottom());
			btnNag.setPadding(paddingLeft, btnNag.getPaddingTop(), paddingRight, btnNag.getPaddingBottom());
		}
		
		// Delayed 500 ms so the list has laid out its rows before they are looked up.
		dialog.getListView().postDelayed(new Runnable() {
			@Override
			public void run() {
				fixSingleChoiceListClickableNotFocusableBug(dialog.getListView(), aItems.length, onItemClick);
			}
		}, 500);
	}
	
	/**
	 * Closes the previous dialog, without its dismiss listener firing, then positions and shows
	 * the new one and attaches the listener.
	 */
	private void switchCurrDialog(Dialog aDialog, String aDialogName) {
		boolean wasShown = isShowing();
		closeCurrDialog();
		iCurrDialog = aDialog;
		
		if (iCurrDialog != null) {
			iCurrDialog.setCanceledOnTouchOutside(false);
			
			// When replacing a visible dialog, the new one appears without a window animation so
			// the swap looks continuous.
			if (wasShown) {
				iCurrDialog.getWindow().getAttributes().windowAnimations = 0;
			}			
            
			Window window = iCurrDialog.getWindow();
			android.view.WindowManager.LayoutParams params = window.getAttributes();
			int windowPadding = 0;
			// With reduceWindowPadding set, a y of 500 and a decor bottom padding of 24 place the
			// dialog at y = 476.
			if (iParams.reduceWindowPadding) {
				windowPadding = window.getDecorView().getPaddingBottom();
			}
			
			// FLAG_ALT_FOCUSABLE_IM | FLAG_NOT_FOCUSABLE
			params.flags = 131080;
			
			params.gravity = iParams.dialogGravity;
			
			if ((iParams.dialogXY != null)) {
				params.x = iParams.dialogXY.x;
				params.y = iParams.dialogXY.y - windowPadding;
			}
			
			window.setAttributes(params);
			try {
				// If showing fails, a toast is tried, the error is recorded and the flow finishes
				// with reason Error.
				iCurrDialog.show();
			} catch (Throwable ex) {
				try {
					ToastCentered.makeText(iContext, "Failed to display the dialog. Please try again", Toast.LENGTH_LONG).show();
				} catch (Throwable e) {
				}
				
				iFinishParmas.error = "Failed to display the dialog. " + ex.toString();
				finish(FinishParams.Reason.Error);
				return;
			}			
			// Attached only after a successful show, so a failed show does not also report through
			// the dismiss path.
			iCurrDialog.setOnDismissListener(iOnDismissListener);			
		}		
	}
	
	/** Shows a full screen dimmed dialog that forwards touches inside the current dialog's bounds to it. */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setDimmedDialog(IBinder aWindowToken) {
				
		// Builds a full-screen, non-focusable layer with DIM_COLOR and no system dim.
		final Dialog dialog = new Dialog(iContext, android.R.style.Theme_Black_NoTitleBar);
		
        final View content = new View(iContext);
        content.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        
        
        content.setOnTouchListener(new View.OnTouchListener() {        	
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Forwards touches inside the current dialog's screen bounds to it, converted to
				// its coordinates; all touches are consumed so nothing behind the layer receives
				// them.
				if (iCurrDialog != null && iCurrDialog.isShowing()) {
					View dialogView = iCurrDialog.getWindow().getDecorView();
					
					int[] xyDialog = new int[2];
	        		dialogView.getLocationOnScreen(xyDialog);
	        		
	        		Rect dialogRect = new Rect(xyDialog[0], xyDialog[1], xyDialog[0] + dialogView.getWidth(), xyDialog[1] + dialogView.getHeight());
	        		
	        		int[] xyDimmed = new int[2];
	        		content.getLocationOnScreen(xyDimmed);
	        		
	        		int x = (int) (xyDimmed[0] + event.getX());
	        		int y = (int) (xyDimmed[1] + event.getY());
	        		if (dialogRect.contains(x, y)) {
	        			// With the layer at (0, 0) and the dialog at (100, 300), a touch at (150,
	        			// 320) reaches the dialog as (50, 20).
	        			int diffX = (xyDialog[0] - xyDimmed[0]);
		        		int diffY = (xyDialog[1] - xyDimmed[1]);
		        		
		        		float dialogX = event.getX() - diffX;
		        		float dialogY = event.getY() - diffY;
		        		
		        		event.setLocation(dialogX, dialogY);
		        		dialogView.dispatchTouchEvent(event);
	        		}	        		
				}
				return true;
			}
		});
        
        dialog.setContentView(content);
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(DIM_COLOR));		
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		// Given a token, the layer becomes an attached dialog of that window; otherwise the
		// default dialog window type is used.
		if (aWindowToken != null) {
            params.token = aWindowToken;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        // FLAG_ALT_FOCUSABLE_IM | FLAG_NOT_FOCUSABLE
        params.flags = 131080;
        params.dimAmount = 0;
         
        window.setAttributes(params);
        dialog.show();
		// Set after show() so the window fills the whole screen.
		window.setLayout(-1, -1);
        
		
		
		iDimmedDialog = dialog;
		
		
		
	}
	


	


	/**
	 * Turns one dialog window into its own dim layer. The window fills the screen, its content
	 * wraps and sits at dialogGravity, the decor gets DIM_COLOR, and the decor's original
	 * background moves to the content if the content has none.
	 */
	private void setDimToDialog(Dialog aDialog) {
		
		Window window = aDialog.getWindow();
		
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null) {
				View contentView = decorView.findViewById(android.R.id.content);
				if (contentView != null) {
					FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
					
					if (contentParams != null && contentParams instanceof FrameLayout.LayoutParams) {
						window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						Drawable decorBackground  = decorView.getBackground();
						Rect decorPadding = new Rect();
						decorBackground.getPadding(decorPadding);
						
						FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)contentParams;
						p.width = FrameLayout.LayoutParams.WRAP_CONTENT;
						p.height = FrameLayout.LayoutParams.WRAP_CONTENT;
						
					
						p.gravity = iParams.dialogGravity;
						
						contentView.setLayoutParams(p);
						contentView.setMinimumHeight(getMinDialogPixels());
						
						ViewUtils.setBackground(decorView, new ColorDrawable(DIM_COLOR));
						
						if (contentView.getBackground() == null) {
							if (decorBackground != null) {
								ViewUtils.setBackground(contentView, decorBackground);
							}
						}
					}
				}
			}
		}		
	}

	

	private void closeCurrDialog() {
		if (iCurrDialog != null) {
			// Removing the listener first stops the dismissal from calling onFinish, so finish()
			// reports only once.
			iCurrDialog.setOnDismissListener(null);
			safeDismiss(iCurrDialog);
			iCurrDialog = null;
		}
	}

	private boolean isShowen() {
		return (iCurrDialog != null && iCurrDialog.isShowing());
	}	
	
	private int getMinDialogPixels() {
		return getPixelsFromDps(iContext, MIN_DIALOG_HEIGHT_DP);
	}

	/**
	 * Rounds to the nearest pixel: 180 dp at density 2.0 gives 360, and 5 dp at 1.5 gives 8.
	 */
	public static int getPixelsFromDps(Context aContent, float aDpUnites) {
		float scale = aContent.getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (aDpUnites*scale + 0.5f);
		return dpAsPixels;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private FrameLayout createProgressBarView() {
		FrameLayout retVal = new FrameLayout(iContext);
		ProgressBar pb = new ProgressBar(
				new ContextThemeWrapper(iContext, android.R.style.Theme_Material_Dialog),
				null, android.R.attr.progressBarStyleLarge);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		retVal.addView(pb, params);
		return retVal;
	}
	
	private boolean isShowing() {
		return iCurrDialog != null && iCurrDialog.isShowing();
	}	
	
	private void loadProductsInfo() {
		// Requests both one-time and subscription types, so each configured id is looked up as
		// either kind.
		iBillingManager.getProductData(getProductIds(), new String[] {"inapp", "subs"}, iOnProductListener);
	}

	private ArrayList<String> getProductIds() {
		ArrayList<String> retVal = new ArrayList<String>();		
		for (Product product : iParams.products) {
			retVal.add(product.iabID);
		}
		return retVal;
	}	
	
	/**
	 * Returns the first product whose id matches, or null for a null or unknown id.
	 */
	private Product getParamProductById(String aProductId) {
		Product retVal = null;
		if (aProductId != null) {
			for (Product product : iParams.products) {
				if (product.iabID.equals(aProductId)) {
					retVal = product;
					break;
				}
			}				
		}
		return retVal;
	}
	
	/**
	 * Ends the flow with the given reason, closing both dialogs and reporting once to the
	 * listener.
	 */
	public void finish(FinishParams.Reason aReason) {
		iFinishParmas.reason = aReason;
		closeCurrDialog();
		
		if (iDimmedDialog != null) {
			safeDismiss(iDimmedDialog);
			iDimmedDialog = null;
		}
		onFinish();
	}
	
	/**
	 * Stops the billing service and reports the product at iCurrentSelectedIndex for every reason,
	 * not only Next.
	 */
	private void onFinish() {
		iBillingManager.stopBillingService();
		
		iFinishParmas.product = iParams.products[iCurrentSelectedIndex];
		if (iFinishListener != null) {
			iFinishListener.onFinish(iFinishParmas);
		}
	}


	/**
	 * Any exception from dismissing is ignored, so closing never throws to callers.
	 */
	private void safeDismiss(Dialog aDialog) {
		if (aDialog != null) {
			try {
				aDialog.dismiss();
			} catch (Throwable ex) {
			}
		}		
	}
	
	/**
	 * Every dialog shares the window token from Params.
	 */
	private StyledDialogBuilder createBuilder() {
		return new StyledDialogBuilder(iContext)
			.setWindowToken(iParams.windowToken);
	}
	
	/**
	 * Gives each row its own click handler that checks only the tapped row, then forwards the
	 * click to the list's item listener and to aOnItemClick. The loop stops at the first position
	 * whose view is missing or not a CheckedTextView.
	 */
	private void fixSingleChoiceListClickableNotFocusableBug(ListView aListView, final int aItemCount, final OnClickListener aOnItemClick) {
		CheckedTextView[] items = new CheckedTextView[aItemCount];
		for (int i = 0; i < aItemCount; i++) {
			View item = ViewUtils.getListViewItemByPosition(aListView, i);
			if (item != null && item instanceof CheckedTextView) {
				final int position = i;
				items[i] = (CheckedTextView)item;
				items[i].setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						for (int k = 0; k < items.length; k++) {
							items[k].setChecked(k == position);
						}
						
						aListView.getOnItemClickListener().onItemClick(aListView, v, position, aListView.getAdapter().getItemId(position));
						// Passes null as the dialog because the handler only uses the position.
						aOnItemClick.onClick(null, position);
					}
				});
			} else {
				break;
			}
		}
	}
	
}
