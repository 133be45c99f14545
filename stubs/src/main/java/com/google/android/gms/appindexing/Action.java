// Stand-in for Google Play services appindexing.Action (not served): the action a screen tells app indexing about.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private final String iType;
	private final String iObjectName;
	private final Uri iObjectUrl;
	private final Uri iObjectId;

	private Action(String aType, String aObjectName, Uri aObjectUrl, Uri aObjectId) {
		iType = aType;
		iObjectName = aObjectName;
		iObjectUrl = aObjectUrl;
		iObjectId = aObjectId;
	}

	public static Action newAction(String aType, String aObjectName, Uri aObjectUrl, Uri aObjectId) {
		return new Action(aType, aObjectName, aObjectUrl, aObjectId);
	}
}
