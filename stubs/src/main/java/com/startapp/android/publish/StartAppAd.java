// Stand-in for StartApp's com.startapp.android.publish.StartAppAd (StartApp SDK not served): only its ad modes are used.
package com.startapp.android.publish;

public class StartAppAd {

	public enum AdMode {
		OFFERWALL
	}
}
