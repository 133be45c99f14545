package com.evvofen.android.internal.lib.ws;

/**
 * Callbacks of an interests service call; onSuccess gets the user's IntersetList.
 */
public interface InterestWSCallback extends GingerWSCallback {
}
