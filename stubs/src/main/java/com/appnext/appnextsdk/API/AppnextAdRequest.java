// Stand-in for Appnext's com.appnext.appnextsdk.API.AppnextAdRequest (Appnext SDK not served).
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

	private int iCount = 1;

	public AppnextAdRequest setCount(int aCount) {
		iCount = aCount;
		return this;
	}
}
