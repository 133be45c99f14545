// Stand-in for AndEngine (GLES1) org.anddev.andengine.util.progress.ProgressCallable: work that reports its progress (0 to 100) as it goes.
package org.anddev.andengine.util.progress;

import org.anddev.andengine.util.Callback;

public interface ProgressCallable<T> {
	T call(Callback<Integer> pProgressCallback) throws Exception;
}
