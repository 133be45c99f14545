// Stand-in for the Batch SDK's com.batch.android.BatchPushData (not served): reads a push's deeplink and images from the push intent's extras.
package com.batch.android;

import android.content.Context;
import android.content.Intent;

public class BatchPushData {

	/** Extras whose names start with this are the push's Batch data. */
	static final String EXTRA_PREFIX = "com.batch.";
	public static final String EXTRA_DEEPLINK = EXTRA_PREFIX + "deeplink";
	public static final String EXTRA_LARGE_ICON = EXTRA_PREFIX + "large_icon";
	public static final String EXTRA_BIG_PICTURE = EXTRA_PREFIX + "big_picture";

	private final String iDeeplink;
	private final String iLargeIconUrl;
	private final String iBigPictureUrl;

	public BatchPushData(Context aContext, Intent aIntent) {
		iDeeplink = aIntent.getStringExtra(EXTRA_DEEPLINK);
		iLargeIconUrl = aIntent.getStringExtra(EXTRA_LARGE_ICON);
		iBigPictureUrl = aIntent.getStringExtra(EXTRA_BIG_PICTURE);
	}

	public boolean hasDeeplink() {
		return iDeeplink != null;
	}

	public String getDeeplink() {
		return iDeeplink;
	}

	public boolean hasCustomLargeIcon() {
		return iLargeIconUrl != null;
	}

	public String getCustomLargeIconURL() {
		return iLargeIconUrl;
	}

	public boolean hasBigPicture() {
		return iBigPictureUrl != null;
	}

	public String getBigPictureURL() {
		return iBigPictureUrl;
	}
}
