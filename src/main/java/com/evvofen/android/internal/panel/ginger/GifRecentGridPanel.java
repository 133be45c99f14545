/*
 * Shows the user's recently used GIF entries in the grid it inherits from GifGridPanel. Each
 * resume reloads the stored recent list of type TYPE_GIPHY. It then strips the marker strings that
 * grid panels use for empty, failed, placeholder and credits cells, and passes the rest to
 * setItems as tags.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.utils.RecentUtils;

import java.util.ArrayList;

public class GifRecentGridPanel extends GifGridPanel {

	private final String TAG = GifRecentGridPanel.class.getSimpleName();
	
	ArrayList<String> iGiphyURLs;
	
	public GifRecentGridPanel(Context aContext){
		super(aContext);
		iContext = aContext;
		
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {
		View v = super.onCreate(savedInstanceState);

		return v;
	}

		
	@Override
	public void onResume()
	{
		super.onResume();
		iGiphyURLs = RecentUtils.loadRecent(RecentUtils.TYPE_GIPHY, iContext);	
		// Must run before setItems, or marker cells saved into the recent list would be shown as
		// GIFs.
		removeUnvalidlinks();				
		setItems(GifTag.createTagList(iGiphyURLs));
	}
	
	/**
	 * Asks RecentUtils to remove each marker it meets, passing the current list, and the list from
	 * the last such call replaces iGiphyURLs. When no marker is found, tempList stays null and the
	 * loaded list is kept as is.
	 */
	private void removeUnvalidlinks()
	{
		ArrayList<String> tempList = null;
		for(String s : iGiphyURLs)
		{
			if(s.equals("EMPTY_TAG") ||
					s.equals("FAIL_TAG") ||
					s.equals("PLACE_HOLDER_TAG") ||
					s.equals("GIPHY_CREDITS_TAG"))
			{
				tempList = RecentUtils.removeFromRecent(RecentUtils.TYPE_GIPHY,iContext, s, iGiphyURLs);
			}
		}
		
		if(tempList!=null)
			iGiphyURLs = tempList;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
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
	public void onLoadState(Bundle savedInstanceState) {
		super.onLoadState(savedInstanceState);
		
		
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}
					
}
