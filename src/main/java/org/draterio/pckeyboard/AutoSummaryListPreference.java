/*
 * Keeps a list preference's summary equal to the entry shown for its current value.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the entry chosen.
 */
public class AutoSummaryListPreference extends ListPreference {

    public AutoSummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // This runs after super.setValue so that getEntry reads the new value; a value with no
        // matching entry gives a null summary.
        setSummary(getEntry());
    }
}
