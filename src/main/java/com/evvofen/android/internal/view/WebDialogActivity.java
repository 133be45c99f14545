/*
 * Shows the page named by the "url" intent extra in a WebView, inside a popup window anchored to
 * the bottom of the screen. A missing or empty URL shows a toast and closes the activity.
 * Navigations within two seconds of the first one stay in the WebView; later ones open the system
 * browser and close the popup. The OK button closes it.
 */
package com.evvofen.android.internal.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.evvofen.android.internal.R;

public class WebDialogActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, since the window feature cannot be requested once
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
		setContentView(R.layout.ginger_sdk_web_dialog);
		String lURL = getIntent().getStringExtra("url");
		if (lURL == null || lURL.length() == 0) {
			Toast.makeText(this, "You forgot to pass 'url' in the intent string extra to open the web dialog with a given address.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// A missing or non-positive "window-height" falls back to half the display height, for
			// example 960 on a 1920-pixel display.
			int lWindowHeight = getIntent().getIntExtra("window-height", 0);
			if (lWindowHeight > 0) {
				getWindow().getAttributes().height = lWindowHeight;
			} else {
				Display lDisplay = getWindowManager().getDefaultDisplay();
				int lH = lDisplay.getHeight();
				getWindow().getAttributes().height = lH/2;
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
			Button lOk = (Button) findViewById(R.id.btnOk);
			lOk.setOnClickListener(this);
			WebView lWebView = (WebView) findViewById(R.id.webViewGinger);
			lWebView.loadUrl(lURL);
			lWebView.setWebViewClient(new WebViewClient() {
				
				// Time of the first intercepted navigation; 0 means none has happened yet.
				long requestedAt = 0;
				final long MaxStartPeriod = 2000; // navigations within this period after the first one stay in the dialog.
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String aURL) {
					// Example: a first call at t=1000 is recorded and stays. A call at t=2500
					// stays too, because 3000 is not below 2500. A call at t=3500 goes to the
					// browser.
					if (requestedAt == 0) {
						requestedAt = System.currentTimeMillis();
					} else {
						if ((requestedAt + MaxStartPeriod) < System.currentTimeMillis()) {
							// take to the browser to load the page...
							Intent lIntent = new Intent(Intent.ACTION_VIEW);
							lIntent.setData(Uri.parse(aURL));
							startActivity(lIntent);
							finish();
							// Returning true stops the WebView from loading the URL itself, since
							// the browser handles it.
							return true;							
						}
					}
					return false;
				}
			});
		}
	}
	
	@Override
	public void onClick(View aWidget) {
		// The activity registers itself as the click listener for the OK button only, so any click
		// closes the popup.
		finish();
	}
}
