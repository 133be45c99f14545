// Stand-in for Appnext's com.appnext.core.callbacks.OnAdLoaded (Appnext SDK not served).
package com.appnext.core.callbacks;

public interface OnAdLoaded {
	void adLoaded();
}
