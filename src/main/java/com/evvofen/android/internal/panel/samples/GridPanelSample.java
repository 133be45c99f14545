/*
 * Builds a grid panel that lists three fixed text entries and reacts to taps on them. `onCreate`
 * builds the base grid view first and then passes the names to `setItems`. `getViewItem` reuses or
 * creates a clickable `TextView` for each item and routes its clicks to `onItemClick` with the
 * item's position. `onItemClick` forwards to an injected `OnItemClickListener` if one is set.
 * Otherwise it asks the parent `PanelGroup` to switch to a new yellow `ColorPanelSample`.
 */
package com.evvofen.android.internal.panel.samples;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GridViewPanel;
import com.evvofen.android.internal.panel.PanelGroup;

import java.util.ArrayList;

public class GridPanelSample extends GridViewPanel {

    ArrayList<String> iNames;

    public GridPanelSample(Context aContext) {
        super(aContext);
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        View view = super.onCreate(savedInstanceState);

        iNames = new ArrayList<>();
        iNames.add("Squash");
        iNames.add("2048");
        iNames.add("Up Next...");

        setItems(iNames);

        return view;
    }

    @Override
    protected View getViewItem(View createdView, Object data, final int pos) {
        // A non-null recycled view is cast directly, so it must be a `TextView`.
        TextView textView = (TextView) createdView;

        if (textView == null) {
            textView = new TextView(iContext);
            textView.setClickable(true);
        }

        String myData = (String) data;
        textView.setText(myData);

        // The listener is replaced on every bind, so a reused view reports its current position
        // rather than an earlier one.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // No `AdapterView` is passed, and the position also serves as the id.
                onItemClick(null, aView, pos, pos);
            }
        });

        return textView;
    }

    private OnItemClickListener onItemClickListener;
    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != onItemClickListener) {
            onItemClickListener.onItemClick(parent, view, position, id);
        } else {
            // Assumes this panel's parent is a `PanelGroup`; any other parent makes the cast throw
            // `ClassCastException`.
            PanelGroup group = (PanelGroup) getParent();

            ColorPanelSample colorPanel = new ColorPanelSample(iContext);
            colorPanel.setColor(Color.YELLOW);
            colorPanel.setName("Yello");

            group.switchPanel(this, colorPanel, true);
        }
    }

    @Override
    protected void releaseViewItem(View view) {

    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        super.onLoadState(savedInstanceState);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
