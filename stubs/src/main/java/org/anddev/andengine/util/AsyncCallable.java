// Stand-in for AndEngine (GLES1) org.anddev.andengine.util.AsyncCallable: work that reports its own result or failure later.
package org.anddev.andengine.util;

public interface AsyncCallable<T> {
	void call(Callback<T> pCallback, Callback<Exception> pExceptionCallback);
}
