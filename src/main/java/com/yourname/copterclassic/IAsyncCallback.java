package com.yourname.copterclassic;

/**
 * Work for AsyncTaskLoader: workToDo runs in the background, onComplete afterwards on the thread
 * that started the loader.
 */
public interface IAsyncCallback {
	void workToDo();

	void onComplete();
}
