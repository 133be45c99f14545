// Stand-in for StartApp's com.startapp.android.publish.AdEventListener (StartApp SDK not served).
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad aAd);

	void onFailedToReceiveAd(Ad aAd);
}
