// Stand-in for Appnext's com.appnext.core.callbacks.OnAdClicked (Appnext SDK not served).
package com.appnext.core.callbacks;

public interface OnAdClicked {
	void adClicked();
}
