/*
 * Base for panels that show a list. onCreate builds a ListView whose inner adapter reads rows from
 * iItems and asks subclass hooks for row views and view types. The adapter reports no rows unless
 * the panel is resumed, and onResume and onPause both notify it, so the list fills on resume and
 * empties on pause. Rows that ListView moves to its recycle heap are handed to releaseViewItem.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class ListViewPanel extends Panel {
    private ListAdapter iListAdapter;
    protected ListView iListView;
    protected ArrayList<?> iItems = new ArrayList<Object>();

    public ListViewPanel(Context aContext) {
        super(aContext);
    }

    protected View getHeaderView() {
        return null;
    }

    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public View onCreate(Bundle savedInstanceState) {

        iListView = new ListView(iContext);
        // A zero cache color hint makes the scrolling cache transparent, so the background behind
        // the list stays visible while scrolling.
        iListView.setCacheColorHint(0);
        iListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                releaseViewItem(view);
            }

        });
        // When a header view is present, ListView counts it in position, so item indexes here are
        // shifted by one.
        iListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListViewPanel.this.onItemClick(parent, view, position, id);
            }
        });

        View header = getHeaderView();
        if (header != null) {
            iListView.addHeaderView(header);
        }

        iListAdapter = new ListAdapter();
        iListView.setAdapter(iListAdapter);
        return iListView;
    }

    protected int getItemViewType(int position) {
        return 0;
    }

    protected int getViewTypeCount() {
        return 1;
    }

    protected abstract View getViewItem(View convertView, Object item, int aPosition);

    protected abstract void releaseViewItem(View view);

    /**
     * Returns zero while not resumed, for example after doPause, so the list shows empty even
     * though iItems still holds data.
     */
    protected int getCount() {
        return isResumed() ? iItems.size() : 0;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        notifyDataSetChanged();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        iView = null;
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ListViewPanel.this.getCount();
        }

        @Override
        public Object getItem(int pos) {
            return iItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Ids are positions, so an item's id changes when items move.
            return pos;
        }

        @Override
        public View getView(int pos, View createdView, ViewGroup container) {
            return getViewItem(createdView, iItems.get(pos), pos);
        }

        @Override
        public int getViewTypeCount() {
            return ListViewPanel.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return ListViewPanel.this.getItemViewType(position);
        }
    }

    /**
     * Stores the caller's list itself, not a copy. Before onCreate the adapter is null, so the
     * notify is skipped.
     */
    public void setItems(ArrayList<?> aItems) {
        iItems = aItems;
        notifyDataSetChanged();
    }

    public ArrayList<?> getItems() {
        return iItems;
    }

    protected void notifyDataSetChanged() {
        if (iListAdapter != null) {
            iListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
    }
}
