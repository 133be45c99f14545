// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.contentfragment.TrendingResultsAdapter (SDK not served): grid cells for trending terms; the first row holds the headers.
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yahoo.mobile.client.share.search.data.TrendingData;
import com.yahoo.mobile.client.share.search.settings.TrendingViewSettings;

import java.util.ArrayList;

public class TrendingResultsAdapter extends ArrayAdapter<TrendingData> {

    private final TrendingViewSettings.Builder settings;

    public TrendingResultsAdapter(Context context, ArrayList<TrendingData> items, TrendingViewSettings.Builder settings) {
        super(context, 0, items);
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        boolean header = position < settings.getNumColumns();
        cell.setTextAppearance(getContext(), header ? settings.getHeaderTextAppearance() : settings.getTermTextAppearance());
        // Only the first header cell shows the header, so it reads once across the row.
        cell.setCompoundDrawablesWithIntrinsicBounds(position == 0 ? settings.getHeaderIcon() : 0, 0, 0, 0);
        cell.setText(header && position > 0 ? "" : getItem(position).getTerm());
        return cell;
    }
}
