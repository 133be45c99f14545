// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.activity.SearchActivity (SDK not served): no search service is reached, so the search screen ends at once, cancelled.
package com.yahoo.mobile.client.share.search.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SearchActivity extends Activity {

    static final String EXTRA_VERTICALS = "verticals";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    public static class IntentBuilder {
        private final Class<? extends SearchActivity> activityClass;
        private final ArrayList<String> verticals = new ArrayList<String>();

        IntentBuilder(Class<? extends SearchActivity> activityClass) {
            this.activityClass = activityClass;
        }

        IntentBuilder addVertical(String vertical) {
            if (!verticals.contains(vertical)) {
                verticals.add(vertical);
            }
            return this;
        }

        public Intent buildIntent(Context context) {
            return new Intent(context, activityClass).putStringArrayListExtra(EXTRA_VERTICALS, verticals);
        }
    }
}
