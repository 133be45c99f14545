package com.evvofen.android.internal.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad network the ads server names for an app part; the name is one of AdsManager's
 * AD_PROVIDER_* values.
 */
public class AdProvider {

	private final String iName;

	public AdProvider(JSONObject aJson) throws JSONException {
		iName = aJson.getString("name");
	}

	public String getName() {
		return iName;
	}
}
