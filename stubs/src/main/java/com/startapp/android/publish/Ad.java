// Stand-in for StartApp's com.startapp.android.publish.Ad (StartApp SDK not served): an ad and why it was not shown.
package com.startapp.android.publish;

public abstract class Ad {

	private String iNotDisplayedReason;

	public String getNotDisplayedReason() {
		return iNotDisplayedReason;
	}

	protected void setNotDisplayedReason(String aReason) {
		iNotDisplayedReason = aReason;
	}
}
