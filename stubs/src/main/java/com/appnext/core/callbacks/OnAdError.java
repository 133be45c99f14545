// Stand-in for Appnext's com.appnext.core.callbacks.OnAdError (Appnext SDK not served).
package com.appnext.core.callbacks;

public interface OnAdError {
	void adError(String aError);
}
