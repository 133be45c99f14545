/*
 * Gives static code access to string resources through a Context that must be registered first
 * with setContext; until then, getString returns null.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;

public class LocalStrings {

	static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static String getString(int resourceId) {
		if (sContext != null && sContext.getResources() != null) {
			return sContext.getResources().getString(resourceId);
		}
		return null;
	}
}
