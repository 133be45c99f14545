/*
 * Full-screen dialog that shows one web page in a WebView, attached to a window token that the
 * caller supplies. It has a title bar, a back button and a menu popup for sharing the URL, copying
 * it or opening it in a browser. Callers construct it and then call show(url, title, token,
 * listener); onCreate runs inside that show, so the views exist before the title is set and the
 * page is loaded. UrlHandlerWebViewClient drives the loading spinner and, once the first page has
 * finished, sends further link clicks to other apps. When the dialog leaves its window, it tears
 * down the WebView and runs the listener passed to show.
 */
package com.evvofen.android.webdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListener;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.panel.ginger.objects.CustomViewProgressBar;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;

public class WebDialog extends Dialog {
	private static final String TAG = WebDialog.class.getSimpleName();
	private static final boolean DBG = false;
	private static final int LOADER_SIZE = 45;
	private static final long LOADING_TIME_OFFSET = 7000;
	private CustomViewProgressBar iLoader;
	private WebView iWebView;
	private String iUrl;
	private LinearLayout iWebViewDialogLoaderLayout;
	private String iTitle;
	private View iPopupLayout;
	private AdsManager iAdsManager;
	private Context iContext;
	private boolean iAdsOn;
	private Runnable iOnDetachedFromWindowListener;

	public WebDialog(Context aContext) {
		super(aContext, R.style.WebDialogTheme);
		iAdsManager = null;
		iContext = aContext;

		// ENABLE_WEB_DIALOG_ADS is a local false constant, so iAdsOn ends up false and no
		// AdsManager is made. With the flag set, the AdsManager would be assigned inside the &&
		// chain only if Definitions.ENABLE_ADS were true.
		final boolean ENABLE_WEB_DIALOG_ADS = false;
		if (ENABLE_WEB_DIALOG_ADS) {
			iAdsOn = Definitions.ENABLE_ADS
					&& (iAdsManager = new AdsManager(iContext)).isAdsAvailableForAppPart("FEED_MINI_BROWSER")
					&& Utils.isPhone(iContext);
		} else {
			iAdsOn = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_dialog_container);

		iWebViewDialogLoaderLayout = (LinearLayout) findViewById(R.id.webViewDialogLoaderLayout);
		iLoader = new CustomViewProgressBar(iContext, true, 12, iContext.getResources().getColor(R.color.primary_color));
		// LOADER_SIZE is in dp; the loader is a square of that size after conversion to pixels.
		int size = Utils.getPixelsFromDps(iContext, LOADER_SIZE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		iLoader.setLayoutParams(params);
		iWebViewDialogLoaderLayout.addView(iLoader);

		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String shareText = iUrl;
				// The shared text is the URL alone, or "title - url" when the title has content.
				if (Utils.hasContent(iTitle)) shareText = iTitle + " - " + shareText;
				Utils.shareText(iContext, shareText, null);
				hidePopup();
			}
		});

		findViewById(R.id.btnCopyLink).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.copyTextIntoClipboard(iContext, iUrl, true, getContext().getString(R.string.toast_the_link_has_been_copied_to_the_clipboard));
				hidePopup();
			}
		});

		findViewById(R.id.btnOpenInBrowser).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.openWebUrl(getContext(),iUrl);
				// Opening the page externally also dismisses the dialog, which leads to the
				// teardown in onDetachedFromWindow.
				dismiss();
			}
		});

		iPopupLayout = findViewById(R.id.popupLayout);
		iPopupLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopup();
			}
		});

		
		iWebView = new WebView(iContext);
		
		// Links clicked after the first page has loaded are handed to external apps
		iWebView.setWebViewClient(new UrlHandlerWebViewClient()); 
		// -1 is MATCH_PARENT for both width and height.
		iWebView.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
		// Color 0 is fully transparent, so the container's background shows through the WebView.
		iWebView.setBackgroundColor(0);
		iWebView.getSettings().setJavaScriptEnabled(true);
		iWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		final LinearLayout webviewContainer = (LinearLayout) findViewById(R.id.webviewContainer);
		webviewContainer.addView(iWebView);

		final View btnMenu = findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup();
			}
		});
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				}
				
			}
		});

		// With ads off, the ad view and its shadow are set to GONE so they take no space in the
		// layout.
		if (iAdsOn) {
			iAdsManager.onStartUsing();
			setAds();
		} else {
			View adView = findViewById(R.id.articleAdView);
			View adShadow = findViewById(R.id.adUpperShadow);
			adView.setVisibility(View.GONE);
			adShadow.setVisibility(View.GONE);
		}

	}

	/**
	 * params.flags is assigned, not OR-ed, so FLAG_NOT_FOCUSABLE alone replaces every window flag
	 * the theme had set. The token attaches the dialog to the caller's window as an attached
	 * dialog.
	 */
	public void show(String aUrl, String aTitle, IBinder aIBinder,Runnable aOnDetachedFromWindowListener) {
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		
		params.token = aIBinder;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// super.show() can throw, for example a BadTokenException for a stale token. The failure
		// then appears as a toast, and the method returns before storing the title, URL or
		// listener, so no page is loaded.
		try {
			super.show();			
		} catch (Throwable ex) {
			showUnableToShowWebViewWindow(ex);
			return;
		}
		
		iTitle = aTitle;
		iUrl = aUrl;
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(iTitle);
		
		// The listener is stored before loading so the teardown can run it once the dialog
		// detaches.
		iOnDetachedFromWindowListener = aOnDetachedFromWindowListener;
		
		// Load page in webview
		iWebView.loadUrl(iUrl);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Teardown order: stop ads, stop the spinner, then stop and destroy the WebView and remove
		// it from its parent so the destroyed view no longer sits in the layout.
		if (iAdsOn) iAdsManager.onStopUsing();
		
		if (iLoader.isRunning()) hideLoader();
		
		if (iWebView != null) {
			iWebView.removeAllViews();
			iWebView.stopLoading();
			iWebView.freeMemory();
			iWebView.destroyDrawingCache();
			iWebView.destroy();
			
			ViewParent parent = iWebView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				ViewGroup parentGroup = (ViewGroup) parent;
				parentGroup.removeView(iWebView);
			}
			
			// The listener runs only inside the iWebView check; WebDialogService passes a runnable
			// here that it uses as its detach hook.
			if (iOnDetachedFromWindowListener!=null)
				iOnDetachedFromWindowListener.run();
	
		}
		

	}
		
	private void showUnableToShowWebViewWindow(Throwable aEx){
		try {
			// Toast failures, such as calling from a thread without a looper, are swallowed so a
			// failed show never throws to its caller.
			Toast.makeText(iContext, R.string.toast_unable_to_open_web_dialog, Toast.LENGTH_SHORT).show();
		} catch (Throwable e2) {
				//Do nothing
		}

	}

	private void showPopup() {
		iPopupLayout.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in);
		// Both popup fades last 150 ms instead of the animation's own duration.
		anim.setDuration(150);
		iPopupLayout.startAnimation(anim);
	}

	private void hidePopup() {
		iPopupLayout.setVisibility(View.GONE);

		Animation anim = AnimationUtils.loadAnimation(iContext, android.R.anim.fade_out);
		anim.setDuration(150);
		iPopupLayout.startAnimation(anim);
	}

	class UrlHandlerWebViewClient extends WebViewClient {

		private final String TAG = UrlHandlerWebViewClient.class.getSimpleName();
		private final boolean DBG = false;
		/**
		 * False until the first onPageFinished; until then every URL, including redirects of the
		 * first page, loads inside the WebView.
		 */
		private boolean iPageLoaded;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlLoaded = false;
			
			if (iPageLoaded) {
				String action = Intent.ACTION_VIEW;
				// tel: links open the dialer with the number filled in instead of a view intent.
				if(url.startsWith("tel:"))
					action = Intent.ACTION_DIAL;
				try {
					Intent intent = new Intent( action, Uri.parse(url));
					// The WebView's context need not be an Activity (WebDialogService passes
					// itself), and starting an activity from such a context needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					view.getContext().startActivity(intent);
					urlLoaded = true;
				} catch (Throwable ex) {
				}
			}
			
			// Returning false, including when no app could take the intent, lets the WebView load
			// the URL itself.
			return urlLoaded;
		}

		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showLoader();
			
			// If neither finish nor error arrives within LOADING_TIME_OFFSET, which is 7000 ms,
			// the spinner is hidden anyway; the isRunning check skips it when a callback already
			// hid it.
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (iLoader.isRunning()) hideLoader();
				}
			}, LOADING_TIME_OFFSET);
			
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			
			hideLoader();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideLoader();
			// Once set after any finished page, it is never reset, so from then on every link
			// click leaves the dialog.
			iPageLoaded = true;
		}
	}

	private void showLoader() {
		iWebViewDialogLoaderLayout.setVisibility(View.VISIBLE);
		iLoader.setVisibility(View.VISIBLE);
		iLoader.start();
	}

	private void hideLoader() {
		iWebViewDialogLoaderLayout.setVisibility(View.GONE);
		iLoader.setVisibility(View.GONE);
		iLoader.stop();		
	}
	
	private void setAds() {
		setBottomBannerAd();
	}
	
	private void setBottomBannerAd() {
		// getDimension returns pixels as a float; the cast truncates, so 90.6 becomes 90.
		int imageSize = (int) iContext.getResources().getDimension(R.dimen.article_ad_height);

		ArrayList<AdsRequestObject> adsRequestObjectArrayList = new ArrayList<AdsRequestObject>(1);
		View view = findViewById(R.id.articleAdView);

		AdsListener adListener = new AdsListener() {
			@Override
			public void onSuccess(View adView, AdProperties adProperties) {
				// The placeholder is changed only while the dialog still shows, since the ad can
				// arrive after it has closed.
				if (isShowing()) {
					AdsManager.setViewPlaceholder(adView, false);
				}
			}

			@Override
			public void onError(View adView, String errorMessage) {}
		};

		adsRequestObjectArrayList.add(new AdsRequestObject(view, adListener));

		// The ad width passed to getAd is the article_ad_height dimension.
		int widthInPixels = imageSize;
		iAdsManager.getAd("FEED_MINI_BROWSER", adsRequestObjectArrayList, widthInPixels, false);

	}
}
