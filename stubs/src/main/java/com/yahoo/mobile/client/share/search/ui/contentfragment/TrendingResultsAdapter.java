// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.contentfragment.TrendingResultsAdapter (SDK not served): one plain text cell per trending term.
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yahoo.mobile.client.share.search.data.TrendingData;

import java.util.ArrayList;

public class TrendingResultsAdapter extends ArrayAdapter<TrendingData> {

    /** The view's settings builder; the plain cells here do not read it. */
    public TrendingResultsAdapter(Context context, ArrayList<TrendingData> items, Object settingsBuilder) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        cell.setText(getItem(position).getTerm());
        return cell;
    }
}
