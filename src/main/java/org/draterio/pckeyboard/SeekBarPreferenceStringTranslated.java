/*
 * Subclass whose summary is the parent's formatted value converted to a String; otherwise it
 * behaves exactly like SeekBarPreferenceString.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBarPreferenceStringTranslated extends SeekBarPreferenceString {

    public SeekBarPreferenceStringTranslated(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        String vabVelue = super.getSummary().toString();

        return vabVelue;
    }
}
