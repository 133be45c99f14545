/*
 * Shows a web page whose address and optional action-bar title come from the intent extras "url"
 * and "title". onCreate sets up the action bar, then loadWebPage checks the address and the
 * connection before loading it into the layout's WebView with JavaScript and plugins enabled. The
 * Up button finishes the activity.
 */
package com.evvofen.android.app.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.page.R;

public class WebViewActivity extends AppCompatActivity {
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_webview);
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);	
		actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(renlevik.games.pong.R.color.primary_color)));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		String lActionBarTitle = getIntent().getStringExtra("title");
		// A missing or empty title hides the title; otherwise the text is wrapped in a white font
		// tag as is, so any markup in it is rendered too.
		if (!TextUtils.isEmpty(lActionBarTitle)){
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"+lActionBarTitle+"</font>"));
		}else{
			actionBar.setDisplayShowTitleEnabled(false);
		}
		actionBar.show();
	

		String lUrlToLoad = getIntent().getStringExtra("url");
		loadWebPage(lUrlToLoad);
	}
	//-- Load Content ------------------------------------------------------------------------------
	private void loadWebPage(String aUrl)
	{
		// A null or empty address shows a short toast and loads nothing; when offline, a centred
		// toast appears and the page stays blank.
		if (aUrl == null || aUrl.length() == 0){
			Toast.makeText(this, "url is empty", Toast.LENGTH_SHORT).show();
		}else{    	
			if (!NetworkUtils.isOnline(this)){
	    		ToastCentered.makeText(this, getString(renlevik.games.pong.R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();	            
	    	}else{
		    	WebView view = (WebView) this.findViewById(R.id.webView);
		    	WebView webView = (WebView) findViewById(R.id.webView);
		    	// A plain WebViewClient keeps link navigation inside this WebView instead of
		    	// passing it to a browser.
		    	webView.setWebViewClient(new WebViewClient()); 
		        webView.getSettings().setJavaScriptEnabled(true);
		        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		        webView.loadUrl(aUrl);
	    	}
		}
    } 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up button closes the page; every other menu item goes to the superclass.
		boolean lHandled = false;
	    switch (item.getItemId())
	    {
	    	case android.R.id.home:
	    	{
	    		finish();
	    		lHandled = true;
	    		break;
	    	}
	        default:
	        {
        		lHandled = super.onOptionsItemSelected(item);
	        	break;
	        }
	    }
	    return lHandled;
	}
}
