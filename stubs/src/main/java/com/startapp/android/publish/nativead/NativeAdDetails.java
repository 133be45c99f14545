// Stand-in for StartApp's com.startapp.android.publish.nativead.NativeAdDetails (StartApp SDK not served): one native ad's texts.
package com.startapp.android.publish.nativead;

import android.content.Context;

public class NativeAdDetails {

	private final String iTitle;
	private final String iDescription;
	private final String iImageUrl;

	NativeAdDetails(String aTitle, String aDescription, String aImageUrl) {
		iTitle = aTitle;
		iDescription = aDescription;
		iImageUrl = aImageUrl;
	}

	public String getTitle() {
		return iTitle;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getImageUrl() {
		return iImageUrl;
	}

	/**
	 * Both send methods report nothing here, unlike the SDK.
	 */
	public void sendImpression(Context aContext) {
	}

	public void sendClick(Context aContext) {
	}
}
