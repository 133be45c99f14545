// Stand-in for AndEngine (GLES1) org.anddev.andengine.util.ActivityUtils: runs work on a worker thread and hands its result, progress or failure to the callbacks on the main thread.
package org.anddev.andengine.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.anddev.andengine.util.progress.ProgressCallable;

public final class ActivityUtils {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private ActivityUtils() {
	}

	/**
	 * AndEngine shows a progress dialog with the given title and message while the work runs. This
	 * stub shows none and ignores the context and both resource IDs.
	 */
	public static <T> void doAsync(final Context pContext, final int pTitleResID, final int pMessageResID, final Callable<T> pCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		doProgressAsync(pContext, pTitleResID, new ProgressCallable<T>() {
			@Override
			public T call(final Callback<Integer> pProgressCallback) throws Exception {
				return pCallable.call();
			}
		}, pCallback, pExceptionCallback);
	}

	public static <T> void doProgressAsync(final Context pContext, final int pTitleResID, final ProgressCallable<T> pCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// No progress dialog is shown, so progress goes nowhere.
					final T result = pCallable.call(new Callback<Integer>() {
						@Override
						public void onCallback(final Integer pProgress) {
						}
					});
					post(pCallback, result);
				} catch (final Exception e) {
					Debug.e(e);
					post(pExceptionCallback, e);
				}
			}
		}).start();
	}

	public static <T> void doAsync(final Context pContext, final int pTitleResID, final int pMessageResID, final AsyncCallable<T> pAsyncCallable, final Callback<T> pCallback, final Callback<Exception> pExceptionCallback) {
		pAsyncCallable.call(new Callback<T>() {
			@Override
			public void onCallback(final T pCallbackValue) {
				post(pCallback, pCallbackValue);
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(final Exception pException) {
				post(pExceptionCallback, pException);
			}
		});
	}

	private static <V> void post(final Callback<V> pCallback, final V pValue) {
		if(pCallback != null) {
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					pCallback.onCallback(pValue);
				}
			});
		}
	}
}
