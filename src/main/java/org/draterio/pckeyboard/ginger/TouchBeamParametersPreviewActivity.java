/*
 * Lists every units event held by AppController's user usage data, one line per event with its
 * total and aggregated values. A button flushes all events and then lists them again.
 */
package org.draterio.pckeyboard.ginger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.UserUsageData;

import org.draterio.pckeyboard.R;

public class TouchBeamParametersPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touchbeam);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refreshed and the listener attached again on each resume, so the screen is
        // up to date whenever it comes back.
        refreshTextView();
        Button b = (Button) findViewById(R.id.touchbeam_button_flush);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the flush, the text is rebuilt so that the result can be seen at once.
                AppController.getInstance().getUserUsageData().flushAllEvents();
                refreshTextView();
            }
        });
    }

    private void refreshTextView() {
        TextView info = (TextView) findViewById(R.id.touchbeam_params_editext);
        UserUsageData.UnitsEvent[] events = AppController.getInstance().getUserUsageData().unitsEventsList;
        // Built by string concatenation; an empty array leaves the text view blank.
        String s = "";
        for (int i = 0; i < events.length; i++) {
            s += events[i].getEventName() + ": " + events[i].getTotalValue() + " (Agg: " + events[i].getAggregatedValue() + ")\n";
        }
        info.setText(s);
    }
}
