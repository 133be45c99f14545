package com.evvofen.android.internal.lib.ws;

/**
 * Callbacks of a GIF search; onSuccess gets a GiphyResults.
 */
public interface GiphyWSCallback extends GingerWSCallback {
}
