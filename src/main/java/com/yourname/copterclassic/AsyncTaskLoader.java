package com.yourname.copterclassic;

import android.os.AsyncTask;

/**
 * Runs each callback's workToDo in the background, then its onComplete on the UI thread.
 */
public class AsyncTaskLoader extends AsyncTask<IAsyncCallback, Void, IAsyncCallback[]> {

	@Override
	protected IAsyncCallback[] doInBackground(IAsyncCallback... aCallbacks) {
		for (IAsyncCallback callback : aCallbacks) {
			callback.workToDo();
		}
		return aCallbacks;
	}

	@Override
	protected void onPostExecute(IAsyncCallback[] aCallbacks) {
		for (IAsyncCallback callback : aCallbacks) {
			callback.onComplete();
		}
	}
}
