/*
 * Shows trending GIFs in the GifGridPanel grid. They come from the copy cached in GiphyPrefs or,
 * when that is empty and the device is online, from an asynchronous GiphyWS trending request. A
 * resume first shows placeholder cells, then replaces them with cached entries, fetched entries or
 * failure cells, and each list ends with the credits marker. iCouldntLoadAnything records that
 * nothing could be loaded, and connectionIsBackFromOffline retries the request only while it is
 * set.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evvofen.android.internal.controller.GiphyPrefs;
import com.evvofen.android.internal.lib.ws.GiphyWS;
import com.evvofen.android.internal.lib.ws.GiphyWSCallback;
import com.evvofen.android.internal.lib.ws.response.GiphyResults;
import com.evvofen.android.internal.lib.ws.response.objects.GiphyObject;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.utils.NetworkUtils;

import java.util.ArrayList;

public class GifTrendsGridPanel extends GifGridPanel {

	private final String TAG = GifTrendsGridPanel.class.getSimpleName();
	
	private final String iRating = "pg-13";
	private final String iAmount = "50";

	ArrayList<String> iGiphyURLs;

	/**
	 * Set when offline at resume, when a request fails, or through notifyCouldntLoadAnything.
	 * Cleared by onCreate, by starting a retry, and by a success that arrives while resumed.
	 */
	private boolean iCouldntLoadAnything = false;

	public GifTrendsGridPanel(Context aContext)
	{
		super(aContext);
		iContext = aContext;

	}

	@Override
	public View onCreate(Bundle savedInstanceState)
	{
		View v = super.onCreate(savedInstanceState);
		iCouldntLoadAnything = false;
		return v;
	}

	@Override
	protected void releaseViewItem(View v)
	{
		super.releaseViewItem(v);
	}

	@Override
	public void onSaveState(Bundle outState)
	{
		super.onSaveState(outState);


	}

	@Override
	public void onLoadState(Bundle savedInstanceState)
	{
		super.onLoadState(savedInstanceState);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		setPlaceHolders();

		// Copying into a new list means the credits marker appended below goes into this copy, not
		// the list GiphyPrefs returned.
		iGiphyURLs = new ArrayList<String>(GiphyPrefs.getGiphyTrendsUrls(iContext));
		if (iGiphyURLs != null && iGiphyURLs.size() > 0)
		{
            iGiphyURLs.add("GIPHY_CREDITS_TAG");
			setItems(GifTag.createTagList(iGiphyURLs));
		}
		else
		{
			if(NetworkUtils.isOnline(iContext))
			{
				getTrendsResultFromGiphy();
			}
			else
			{
				//will get callback from 'connectionIsBackFromOffline()' in order to load the data.
				fillWithErrors();
				iCouldntLoadAnything = true;
			}
		}
	}

	private void fillWithErrors()
	{
		ArrayList<String> failures = new ArrayList<String>();

		// Eight failure cells plus the credits cell make nine items; setPlaceHolders builds the
		// same shape with placeholder markers.
		for(int i=0; i < 8;i++)
		{
			failures.add("FAIL_TAG");
		}

        failures.add("GIPHY_CREDITS_TAG");
		setItems(GifTag.createTagList(failures));
	}

	private void setPlaceHolders()
	{
		ArrayList<String> failures = new ArrayList<String>();

		for(int i=0; i < 8;i++)
		{
			failures.add("PLACE_HOLDER_TAG");
		}

        failures.add("GIPHY_CREDITS_TAG");
		setItems(GifTag.createTagList(failures));
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}

	private void getTrendsResultFromGiphy()
	{
		GiphyWS ws = new GiphyWS();
		ws.getTrendingAsync(iRating,iAmount,giphyCallBack);
	}

	private GiphyWSCallback giphyCallBack = new GiphyWSCallback()
	{
		@Override
		public void onSuccess(Object aResponse)
		{
			GiphyResults res = (GiphyResults)aResponse;
			// Only objects with a preview URL are kept, each stored as its JSON string. The list
			// is cached before the credits marker is added, so the cache never holds that marker.
			iGiphyURLs = new ArrayList<String>();

			for(GiphyObject go : res.giphyList)
			{
				String url = go.getPreviewUrl();
				if(null != url)
				{
					iGiphyURLs.add(go.toJsonString());
				}
			}

			GiphyPrefs.setGiphyTrendsUrl(iContext, iGiphyURLs);

            iGiphyURLs.add("GIPHY_CREDITS_TAG");

			// When the panel is not resumed, the results are still cached, but the grid is left as
			// it is and the retry flag stays set.
			if (isResumed())
			{
				setItems(GifTag.createTagList(iGiphyURLs));

				//set it as false only on a successful call.
				iCouldntLoadAnything = false;
			}
		}

		@Override
		public void onLoad(boolean aLoading)
		{
		}

		@Override
		public void onFailure(Throwable ex)
		{
			iCouldntLoadAnything = true;
			fillWithErrors();
		}

		@Override
		public void onCancelled()
		{
		}
	};

	@Override
	protected void connectionIsBackFromOffline()
	{
		if(iCouldntLoadAnything)
		{
			getTrendsResultFromGiphy();
			// Cleared right after starting the request; onFailure sets it again if this retry
			// fails too.
			iCouldntLoadAnything = false;
		}
	}

	@Override
	protected void notifyCouldntLoadAnything()
	{
		iCouldntLoadAnything = true;
	}
}
