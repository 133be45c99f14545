package com.evvofen.android.internal.lib.ws;

/**
 * Callbacks of an asynchronous web-service call: onLoad(true) when it starts, then onLoad(false)
 * and one of onSuccess / onFailure, or onCancelled.
 */
public interface GingerWSCallback {

	void onSuccess(Object aResult);

	void onFailure(Throwable aThrowable);

	void onCancelled();

	void onLoad(boolean aLoading);
}
