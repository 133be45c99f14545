package com.evvofen.android.internal.lib.ws;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.android.internal.lib.ws.response.GiphyResults;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the GIF search service: the trending GIFs, and the GIFs found for a word. Each call
 * runs in the background and answers a GiphyResults (its tag is the word searched).
 */
public class GiphyWS {

	private static final String TAG = GiphyWS.class.getSimpleName();
	private static final String GIFS_URL = "https://api.gifs.example/v1/gifs/";
	private static final int TIMEOUT_MS = 15000;

	public GingerWSTask getTrendingAsync(final String aRating, final String aLimit, GiphyWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "trending") {
			@Override
			protected Object executeTask() throws Exception {
				Uri uri = Uri.parse(GIFS_URL + "trending").buildUpon().appendQueryParameter("rating", aRating)
						.appendQueryParameter("limit", aLimit).build();
				return new GiphyResults(httpGet(uri.toString()));
			}
		};
		task.executeAsync();
		return task;
	}

	public GingerWSTask searchEndpointsAsync(final String aQuery, final String aRating, final String aLimit,
			final String aOffset, GiphyWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "search") {
			@Override
			protected Object executeTask() throws Exception {
				Uri uri = Uri.parse(GIFS_URL + "search").buildUpon().appendQueryParameter("q", aQuery)
						.appendQueryParameter("rating", aRating).appendQueryParameter("limit", aLimit)
						.appendQueryParameter("offset", aOffset).build();
				return new GiphyResults(httpGet(uri.toString()), aQuery);
			}
		};
		task.executeAsync();
		return task;
	}

	private static String httpGet(String aUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(aUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			return Utils.getStringFromInputStream(in);
		} finally {
			Utils.closeStream(in);
			connection.disconnect();
		}
	}

	/** One call: onLoad(true), then onLoad(false) and onSuccess or onFailure, or onCancelled. */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
		private final GingerWSCallback iCallback;
		private final String iCallName;
		private Object iResult;
		private Throwable iError;

		public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
			iCallback = aCallback;
			iCallName = aCallName;
		}

		public void executeAsync() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		protected abstract Object executeTask() throws Exception;

		@Override
		protected void onPreExecute() {
			if (iCallback != null) {
				iCallback.onLoad(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ThreadNamer threadNamer = new ThreadNamer(this).start();
			try {
				iResult = executeTask();
			} catch (Throwable e) {
				Log.e(TAG, "exception during " + iCallName, e);
				iError = e;
			}
			threadNamer.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (iCallback == null) {
				return;
			}
			iCallback.onLoad(false);
			if (iError != null) {
				iCallback.onFailure(iError);
			} else {
				iCallback.onSuccess(iResult);
			}
		}

		@Override
		protected void onCancelled() {
			if (iCallback != null) {
				iCallback.onCancelled();
			}
		}
	}
}
