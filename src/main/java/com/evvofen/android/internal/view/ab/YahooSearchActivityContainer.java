/*
 * Launches a search screen offering web, image and video results and shares whichever result the
 * user picks. The activity shows no view of its own: onCreate starts the search at once, and
 * onActivityResult receives the pick. For each kind of result it records a share event through
 * BIEvents, then passes one of the bundle's links with its title to Utils.shareText. It finishes
 * after a cancel, or after any result for its own request code.
 */
package com.evvofen.android.internal.view.ab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.utils.Utils;
import com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity;

public class YahooSearchActivityContainer extends Activity {
	private static final String TAG = YahooSearchActivityContainer.class
			.getSimpleName();
	/**
	 * When false, every debug Log.d call in this class is skipped.
	 */
	private static boolean DBG = false;

	/**
	 * Lets onActivityResult tell the search screen's result apart from other results.
	 */
	private static final int REQUEST_CODE_SEARCH_TO_LINK = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called only for its side effect; the returned instance is not kept.
		BI.getInstance(this);
		// savedInstanceState is not checked, so each time the activity is created, including
		// re-creation, a new search is started.
		openYahooSearch();
	}

	private void openYahooSearch() {
		// Build the parameters for search vertical activity
		SearchToLinkActivity.IntentBuilder builder = new SearchToLinkActivity.IntentBuilder();
		builder.addWebVertical();
		builder.addImageVertical();
		builder.addVideoVertical();

		// Create Intent for launching search vertical activity
		Intent intent = builder.buildIntent(this);

		// Start Share to Web
		startActivityForResult(intent, REQUEST_CODE_SEARCH_TO_LINK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DBG) {
			Log.d(TAG, "onActivityResult, requestCode: " + requestCode
					+ ", resultCode: " + resultCode);
		}

		// Checked before the request code, so a canceled result of any request finishes the
		// activity. The error extras are logged only when share_error_code is present.
		if (resultCode == RESULT_CANCELED) {
			Object errorCode = null;
			String message = null;
			if (data != null && data.hasExtra("share_error_code")) {
				errorCode = data.getExtras().get(
						"share_error_code");
				message = data.getStringExtra("share_error_message");
				Log.e(TAG, "Error in onActivityResult: " + message
						+ " Error code: " + errorCode);
			}
			finish();
		} else if (requestCode == REQUEST_CODE_SEARCH_TO_LINK) {
			// With RESULT_OK, data and its share_bundle must be non-null, or the next lines throw.
			if (resultCode == RESULT_OK) {
				// Taking care of user's search selection here
				Bundle bundle = data.getBundleExtra("share_bundle");
				// Types 1 and 4 share as web, 2 as image and 3 as video. Any other type shares
				// nothing, but the activity still finishes.
				switch (bundle.getInt("type")) {
				case 2:
					constructImageResultView(bundle);
					break;
				case 3:
					constructVideoResultView(bundle);
					break;
				case 1:
				case 4:
					constructWebResultView(bundle);
					break;
				}
			}
			finish();
		}

		// A result for another request code that is not a cancel leaves the activity running.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void constructImageResultView(Bundle bundle) {

		String title = bundle.getString("title");
		bundle.getString("description");
		bundle.getString("short_url");
		bundle.getString("source_url");
		// full_url, not the thumbnail or short link, is the link shared for an image.
		String full_url = bundle.getString("full_url");
		bundle.getString("thumbnail_url");

		BIEvents.sendShareSearchResult("Yahoo", "Image");
		
		Utils.shareText(this, full_url, title);
	}

	private void constructWebResultView(Bundle bundle) {

		String title = bundle.getString("title");
		String short_url = bundle.getString("short_url");
		String source_url = bundle.getString("source_url");
		String attrib_url = bundle.getString("attrib_url");

		if (DBG) {
			Log.d(TAG, "constructWebResultView, title: " + title);
			Log.d(TAG, "constructWebResultView, shortUrl: " + short_url);
			Log.d(TAG, "constructWebResultView, source_url: " + source_url);
			Log.d(TAG, "constructWebResultView, attrib_url: " + attrib_url);
		}

		BIEvents.sendShareSearchResult("Yahoo", "Web");
		// attrib_url is the link shared for a web result.
		Utils.shareText(this, attrib_url, title);
	}

	private void constructVideoResultView(Bundle bundle) {

		String title = bundle.getString("title");
		bundle.getString("description");
		bundle.getString("short_url");
		String source_url = bundle.getString("source_url");
		bundle.getString("thumbnail_url");

		BIEvents.sendShareSearchResult("Yahoo", "Videos");
		// source_url is the link shared for a video.
		Utils.shareText(this, source_url, title);
	}
}
