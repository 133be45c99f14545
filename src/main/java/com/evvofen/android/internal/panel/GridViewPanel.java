/*
 * Panel that shows a list of items in a GridView, with a single column by default. onCreate builds
 * the grid, sends recycled views to releaseViewItem and clicks to onItemClick, and installs an
 * inner adapter that reads the current item list. Subclasses build each cell in getViewItem.
 * setItems swaps the list and notifies the adapter. setGridAsList and setGridColumns use
 * iGridView, so they need onCreate to have run first.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GridViewPanel extends Panel
{
	/**
	 * Shared read-only empty list; iItems starts with it, so the adapter reports zero items before
	 * any setItems call.
	 */
	protected static List<?> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<Object>(0));
	private List<?> iItems = EMPTY_LIST;
	private static final boolean DBG = false;
	
	
	protected GridView iGridView;
	private GridAdapter iGridAdapter;
	
	
	public GridViewPanel(Context aContext)
	{
		super(aContext);
	}
	
	@Override
	public View onCreate(Bundle aSavedInstanceState)
	{
		iGridView = new GridView(iContext);
		// A zero cache colour hint lets the grid's own background show while scrolling.
		iGridView.setCacheColorHint(0);
		
		iGridView.setRecyclerListener(new AbsListView.RecyclerListener()
		{
	
			@Override
			public void onMovedToScrapHeap(View aView)
			{
		       // A view on the scrap heap can be reused for another position, so the subclass gets
		       // a chance to release what it attached to it.
		       releaseViewItem(aView);
			}
		});
		
		iGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		    {
		    	GridViewPanel.this.onItemClick(parent, v, position, id);
		    }

		});

		//Create grid adapter
		iGridAdapter = new GridAdapter();
		
		
		iGridView.setAdapter(iGridAdapter);
		
		setGridAsList();

		return (iGridView);
	}

	protected void notifyDataSetChanged()
	{
		if (iGridAdapter != null)
			iGridAdapter.notifyDataSetChanged();
	}
	
	public void setGridAsList()
	{
		iGridView.setNumColumns(1);
		iGridView.setColumnWidth(0);
	}
	
	public void setGridColumns(int aColCount, int aColumnWidth)
	{
		iGridView.setNumColumns(aColCount);
		iGridView.setColumnWidth(aColumnWidth);
	}
	
	/**
	 * Other lists are wrapped as a read-only view, so later changes the caller makes to its list
	 * still show on the next refresh; a null list makes unmodifiableList throw
	 * NullPointerException.
	 */
	public void setItems(List<?> aItems)
	{
		//Check if the caller sent back the same EMPTY_LIST we sent to him (empty list)
		if (aItems == EMPTY_LIST)
				iItems = aItems;
		else
				iItems = Collections.unmodifiableList(aItems);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Only drops the panel's iView reference; the grid and adapter fields keep theirs.
	 */
	@Override
	public void onDestroy()
	{
		//Release the reference of the view
		iView = null;
	}

	@Override
	public void onStart()
	{
	}
	
	@Override
	public void onStop()
	{
	}
	
	@Override
	public void onResume()
	{
		// Both resume and pause refresh the adapter so visible cells are rebuilt.
		notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		notifyDataSetChanged();
	}

	@Override
	public void onSaveState(Bundle outState)
	{
	}
	
	@Override
	public void onLoadState(Bundle savedInstanceState)
	{
	}
	
	
	//----------------- Overridable methods
	protected void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
	}
	
	protected abstract View getViewItem(View recycledView, Object data, int aPosition);
	protected abstract void releaseViewItem(View view);
	
	//--------------------Inner class
	class GridAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			// Reads iItems on each call, so a list swapped in by setItems takes effect at the next
			// refresh.
			return(iItems.size());
		}

		@Override
		public Object getItem(int position) 
		{
			return(iItems.get(position));
		}

		@Override
		public long getItemId(int position) 
		{
			// The id is just the position, so ids follow positions rather than items.
			return(position);
		}

		@Override
		public View getView(int position, View aRecycledView, ViewGroup parent)
		{
			return (getViewItem(aRecycledView, iItems.get(position), position));
		}
		
	}

}
