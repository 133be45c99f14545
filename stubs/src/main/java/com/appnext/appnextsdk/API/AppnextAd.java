// Stand-in for Appnext's com.appnext.appnextsdk.API.AppnextAd (Appnext SDK not served): one native ad's texts.
package com.appnext.appnextsdk.API;

public class AppnextAd {

	private final String iTitle;
	private final String iImageUrl;
	private final String iDescription;

	AppnextAd(String aTitle, String aImageUrl, String aDescription) {
		iTitle = aTitle;
		iImageUrl = aImageUrl;
		iDescription = aDescription;
	}

	public String getAdTitle() {
		return iTitle;
	}

	public String getImageURL() {
		return iImageUrl;
	}

	public String getAdDescription() {
		return iDescription;
	}
}
