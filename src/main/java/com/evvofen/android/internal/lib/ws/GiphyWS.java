package com.evvofen.android.internal.lib.ws;

import android.net.Uri;
import android.os.AsyncTask;

import com.evvofen.android.internal.lib.ws.response.GiphyResults;

/**
 * Client of the GIF search service: the trending GIFs, and the GIFs found for a word. Each call
 * runs in the background, as GingerWS's calls do, and answers a GiphyResults (its tag is the word searched).
 */
public class GiphyWS extends GingerWS {

	private static final String GIFS_URL = "https://api.gifs.example/v1/gifs/";

	public GiphyWS() {
		super(null, null);
	}

	public GingerWSTask getTrendingAsync(final String aRating, final String aLimit, GiphyWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "trending") {
			@Override
			public Object executeTask() throws Throwable {
				Uri uri = Uri.parse(GIFS_URL + "trending").buildUpon().appendQueryParameter("rating", aRating)
						.appendQueryParameter("limit", aLimit).build();
				return new GiphyResults(doGet(uri.toString(), false));
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	public GingerWSTask searchEndpointsAsync(final String aQuery, final String aRating, final String aLimit,
			final String aOffset, GiphyWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "search") {
			@Override
			public Object executeTask() throws Throwable {
				Uri uri = Uri.parse(GIFS_URL + "search").buildUpon().appendQueryParameter("q", aQuery)
						.appendQueryParameter("rating", aRating).appendQueryParameter("limit", aLimit)
						.appendQueryParameter("offset", aOffset).build();
				return new GiphyResults(doGet(uri.toString(), false), aQuery);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
}
