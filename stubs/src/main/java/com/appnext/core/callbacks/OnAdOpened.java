// Stand-in for Appnext's com.appnext.core.callbacks.OnAdOpened (Appnext SDK not served).
package com.appnext.core.callbacks;

public interface OnAdOpened {
	void adOpened();
}
