/*
 * Shows spelling-book web pages in a WebView inside a fragment. setUrl turns deep links into site
 * URLs and accepts only pages on the spelling-book host, and loadUrl then shows them. Lifecycle
 * callbacks drive the rest: onCreate and the page-finished callback register the page with app
 * indexing, and a delayed check shows a set-as-default banner. Leaving or destroying the fragment
 * may post one retention notification. This extra behaviour only happens when the page was opened
 * through a link, meaning any URL other than the default spelling-book page.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.keyboard.RetentionManager;
import com.evvofen.android.page.R;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class SpellingBookFragment extends BaseFragment {

	private static final String TAG = SpellingBookFragment.class.getSimpleName();
	/**
	 * Built and configured on the first successful loadUrl, then reused for later URLs.
	 */
	private WebView iWebView;
    /**
     * Holds only URLs that passed the host check in setUrl, and is null until then.
     */
    private String iUrl;
    private View iBanner;
    /**
     * Set in onCreate when the page came from a link, and gates notification clearing and posting.
     */
    private boolean iUseRetention;
    /**
     * Non-null only between an onCreate that saw a link URL and the next onStop.
     */
    private GoogleApiClient iGoogleApiClient;
	private Action iGoogleApiViewAction;
	/**
	 * Path markers used to pull an object name for app indexing out of the current URL.
	 */
	private final String URL_MISSPELLED_IDENTIFIER = "misspelling/";
	private final String URL_CONFUSING_IDENTIFIER = "confusing-words/";
	/**
	 * Makes sure showNotificationIfNeeded posts at most once per fragment instance, even though
	 * both onPause and onDestroy call it.
	 */
	private boolean isNotificationDidNotShowYet=true;
    public SpellingBookFragment(MainActivity aMainActivity) {
        super(aMainActivity);
    }

    /**
     * A null URL is ignored, and a rejected URL leaves the previous iUrl and page as they were.
     */
    public void setUrl(String aUrl) {
        if (aUrl != null) {
            // If the url is deep link replace the deep link with the web domain
            String deepLinkToReplace = "gingerpage://";
            if (aUrl.toLowerCase().startsWith(deepLinkToReplace)) {
                StringBuilder sb = new StringBuilder(aUrl);
                sb.replace(0, deepLinkToReplace.length(), "http://www.wordcheck.example/");
                aUrl = sb.toString();
            }
            if (!isSpellingBookHostUrl(aUrl)) {
                Log.w(TAG, "Ignoring url outside the spelling book site");
                return;
            }
            iUrl = aUrl;
            // If the view does not exist yet, loadUrl does nothing and onViewCreated loads the
            // stored URL later.
            loadUrl();
        }

    }

    /**
     * Accepts only http or https on the bare or www host, ignoring case, and a URL with no
     * parseable scheme or host is rejected.
     */
    private boolean isSpellingBookHostUrl(String aUrl) {
        Uri uri = Uri.parse(aUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("www.wordcheck.example") || host.equals("wordcheck.example"));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        /**
         * In case we have a deep link - use app indexing and retention handling
         */
        if (isSpellingBookOpenedFromLink()) {
            // The link check reads iUrl, so only a URL set before onCreate turns on app indexing
            // and retention handling.
            iGoogleApiClient = new GoogleApiClient.Builder(iContext).addApi(AppIndex.API).build();
            iUseRetention = true;
        }

        if (iUseRetention) {
            // Clear retention notifications (no longer needed)
            RetentionManager.clearRetentionNotification(iContext);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // When a view is reused, inflation and the banner listener setup are skipped.
        View contentView = reuseContentView();
        if (contentView == null) {
            contentView = iContentView = inflater.inflate(R.layout.fragment_spelling_book, container, false);

            iBanner = iContentView.findViewById(R.id.banner);

            // Click listeners to banner
            iBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the banner turns onboarding back on and lets the activity move to
                    // its keyboard setup screen, then logs the click.
                    iMainActivity.setIgnoreOnboardingAndEnableKeyboard(false);
                    iMainActivity.redirectToAnotherScreenIfNeeded();
                    BIEvents.sendBannerClick("SpellingBook", "SetAsDefault");
                    GingerAnalytics.getInstance().sendEvent("PageDeepLink", "SpellingBook", "", null);
                }
            });

        }

		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();

        if (iGoogleApiClient != null) {
            // Connecting here pairs with the disconnect in onStop.
            iGoogleApiClient.connect();
        }
	}

	@Override
	public void onStop() {
		super.onStop();

		if (iGoogleApiClient != null) {
			if (iGoogleApiViewAction != null) {
				// Ends the view action that onPageFinished started, if a page finished loading
				// while connected.
				AppIndex.AppIndexApi.end(iGoogleApiClient, iGoogleApiViewAction);
			}
			iGoogleApiClient.disconnect();
			// Dropping the client means later starts and page loads skip app indexing unless
			// onCreate builds a new client.
			iGoogleApiClient = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads any URL set before the view existed.
		loadUrl();
		showOrHideBanner();
	}

    @Override
    public void onResume() {
        super.onResume();
        showOrHideBanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also called from onPause, and the flag inside stops a second notification.
        showNotificationIfNeeded();
    }
    @Override
    public void onPause() {
        super.onPause();
        showNotificationIfNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        showOrHideBanner();
    }

    private void showOrHideBanner() {
        if (iContentView != null) {
            // Check the banner state after a short delay
            iContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms later, after layout and any keyboard settings change, to read
                    // the current default input method.
                    if (isSpellingBookOpenedFromLink() && !InputMethodUtils.isDefault(iContext)) {
                        // The view event is sent only when the banner goes from hidden to visible,
                        // not on every check.
                        if (iBanner.getVisibility() != View.VISIBLE) {
                            iBanner.setVisibility(View.VISIBLE);
							BIEvents.sendBannerView("SpellingBook", "SetAsDefault");
                        }
                    } else {
                        iBanner.setVisibility(View.GONE);
                    }
                }
            }, 500);
        }
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl() {
		// All three must be present: the layout, a URL, and an attached activity for the toast.
		if (iContentView != null && iUrl != null && getActivity() != null) {

			// The first call wires up the client and touch handling, and later calls only reset
			// the page.
			if (iWebView == null) {
				iWebView = (WebView) findViewById(R.id.webView);
				iWebView.getSettings().setJavaScriptEnabled(true);
				iWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				iWebView.setHorizontalScrollBarEnabled(false);
				iWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {

						// The WebView is hidden while loading and fades in once the page finishes.
						iContentView.findViewById(R.id.webView).setVisibility(View.VISIBLE);
						iContentView.findViewById(R.id.webView).startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));

						hideLoadingDialog();
                        // Shows the banner right away, without waiting for the delayed check in
                        // showOrHideBanner.
                        if (isSpellingBookOpenedFromLink() && !InputMethodUtils.isDefault(iContext)) {
                            iBanner.setVisibility(View.VISIBLE);
                        }

						// Build the app index action from the url
						if (iGoogleApiClient != null) {
							String objectName = "";
							// For ".../misspelling/recieve-vs-receive" the text after the marker
							// splits on "-" to give "recieve", while a confusing-words URL keeps
							// the whole tail, and any other URL gives an empty name.
							if (iUrl.contains(URL_MISSPELLED_IDENTIFIER)) {
								int index = iUrl.indexOf(URL_MISSPELLED_IDENTIFIER);
								String[] splitTitleAppIndexing = iUrl.substring(index).replace(URL_MISSPELLED_IDENTIFIER, "").split("-");
								objectName = splitTitleAppIndexing[0].toString();
							} else if (iUrl.contains(URL_CONFUSING_IDENTIFIER)) {
								int index = iUrl.indexOf(URL_CONFUSING_IDENTIFIER);
								objectName = iUrl.substring(index).replace(URL_CONFUSING_IDENTIFIER, "");
							}
							final String appScem = "android-app://";
							// Swaps the web scheme for the app-indexing scheme, keeping host and
							// path.
							String appURI = iUrl.replace("http://",appScem).replace("https://",appScem);
							// Map the web host to the app's deep link scheme
							if (appURI.contains("www.wordcheck.example")){
								appURI = appURI.replace("www.wordcheck.example", iContext.getApplicationContext().getPackageName() + "/gingerpage://www.wordcheck.example");
							} else if (appURI.contains("wordcheck.example")){
								appURI = appURI.replace("wordcheck.example", iContext.getApplicationContext().getPackageName() + "/gingerpage://wordcheck.example");
							}
							// Uses iUrl, not the finished url argument, so pages reached by
							// navigating inside the WebView are indexed under the URL originally
							// set.
							iGoogleApiViewAction = Action.newAction(Action.TYPE_VIEW, objectName, Uri.parse(iUrl), Uri.parse(appURI));
							AppIndex.AppIndexApi.start(iGoogleApiClient, iGoogleApiViewAction);
						}
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						// Stays hidden until the page finishes or an error makes it visible again.
						iContentView.findViewById(R.id.webView).setVisibility(View.INVISIBLE);

						showLoadingDialog();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Makes the view visible on error so the WebView's error page shows
						// instead of a blank area.
						iContentView.findViewById(R.id.webView).setVisibility(View.VISIBLE);

						hideLoadingDialog();
					}
				});

				// Pins each move, up and cancel event to the x where the finger went down, which
				// removes horizontal panning while keeping vertical scrolling.
				iWebView.setOnTouchListener(new View.OnTouchListener() {

					private float m_downX;

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						switch (event.getAction()) {

							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_MOVE: {

								event.setLocation(m_downX, event.getY());

								// if our webview doesn't have focus, give it focus
								if (!v.hasFocus()) {
									v.requestFocus();
								}

								break;
							}

							case MotionEvent.ACTION_DOWN: {

								m_downX = event.getX();
								break;
							}
						}

						// Returning false lets the WebView handle the adjusted event itself.
						return false;
					}
				});

			} else {
				// Blanks the previous page before loading the new URL.
				iWebView.clearView();
				iWebView.loadUrl("about:blank");
			}



			iWebView.requestFocus(View.FOCUS_DOWN);
			// When offline, a toast is shown and nothing is loaded.
			if (!NetworkUtils.isOnline(iContext)) {
				ToastCentered.makeText(getActivity(),getActivity().getString(renlevik.games.pong.R.string.toast_no_internet_connection),Toast.LENGTH_SHORT).show();
			} else {
				// Force load in mobile
				String urlToLoad = iUrl + (iUrl.contains("?") ? "&" : "?") + "media=android";
				// Adds the media flag with the right separator, for example "...?a=1" becomes
				// "...?a=1&media=android".
				iWebView.loadUrl(urlToLoad);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// Moves back through the WebView history first, and hands the back press to the base
		// fragment once the history is empty.
		if (iWebView != null && iWebView.canGoBack()) {
			iWebView.goBack();
			handled = true;
		} else {
			handled = super.onBackPressed();
		}
		return handled;
	}

    @Override
    protected int getFragmentStyle(boolean aTabletMode) {
		// No-title dialog style
		return 1;
    }

    public boolean shouldOpenInFullscreen() {
        return true;
    }

    // On load errors goes back (or blanks the page) and shows a connection toast
    public class WebViewEx extends WebViewClient {
        boolean isInPhraseContentPage = false;
        String innerPageTitle = null;
        String innerPageUrl = null;

        /**
         * Goes back in the WebView history if it can, otherwise blanks the page, then shows a
         * no-connection toast.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (view.canGoBack()) {
                view.goBack();
            } else {
                iWebView.loadUrl("about:blank");
            }

            // Failing to show the toast is only logged, so an error here does not crash the app.
            try {
                ToastCentered.makeText(getMainActivity(), getMainActivity().getString(renlevik.games.pong.R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
            } catch (Throwable ex) {
                Log.w(TAG, "Unable to show connection error toast !", ex);
            }
        }


    }

    private boolean isSpellingBookOpenedFromLink() {
        // Null means no link, and any URL other than the exact default page counts as opened from
        // a link.
        return iUrl != null && !iUrl.equals("http://www.wordcheck.example/english-online/spelling-book");
    }

    private  void showNotificationIfNeeded(){
		// Posts only for link-opened pages, once per instance, and only while the app's keyboard
		// is not the default input method.
		if (iUseRetention && isNotificationDidNotShowYet && !InputMethodUtils.isDefault(iContext)) {
			RetentionManager.showRetentionNotificationIfNeeded(iContext, false);
			isNotificationDidNotShowYet=false;
			BIEvents.sendLocalPushNotificationReceived("SpellingBook",
					"SpellingBookFunnelIncomplete");
		}
	}
}
