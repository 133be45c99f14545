package com.evvofen.android.internal.utils;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Frees what the framework holds on to after a screen is gone.
 */
public class MemoryLeaksUtils {

	private static final String TAG = MemoryLeaksUtils.class.getSimpleName();

	/**
	 * android.text.TextLine keeps its last used lines in a static cache, and with them the text
	 * and spans (and so the views and activity) they were drawn for. Emptying the cache lets those
	 * go.
	 */
	public static void clearTextLineCache() {
		try {
			Field cacheField = Class.forName("android.text.TextLine").getDeclaredField("sCached");
			cacheField.setAccessible(true);
			Object[] cache = (Object[]) cacheField.get(null);
			if (cache != null) {
				synchronized (cache) {
					for (int i = 0; i < cache.length; i++) {
						cache[i] = null;
					}
				}
			}
		} catch (Throwable ex) {
			Log.w(TAG, "Unable to clear the TextLine cache", ex);
		}
	}
}
