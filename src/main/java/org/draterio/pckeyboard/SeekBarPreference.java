/*
 * Lets the user pick a float on a seek bar in a dialog, kept clamped between mMin and mMax.
 * onSetInitialValue loads the persisted or default value and records it as the value a cancel
 * returns to. Binding the dialog places the bar with getProgressVal, and each drag turns the
 * position back into a value with percentToSteppedVal, updating mVal at once. Closing with OK
 * persists the value and notifies; closing otherwise puts back the recorded value. The summary is
 * the value's text.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A number chosen on a seek bar in a dialog, between minValue and maxValue in steps of step
 * (attributes of R.styleable.SeekBarPreference), on a linear or a logarithmic scale. Cancel
 * gives back the value the dialog opened with.
 */
public class SeekBarPreference extends DialogPreference {

    /**
     * Bounds default to 0 and 100; a step of 0 turns off snapping.
     */
    protected float mMin;
    protected float mMax;
    protected float mStep;
    protected float mVal;
    /**
     * The last accepted value: drags change mVal, and a cancel copies this back.
     */
    protected float mPrevVal;
    protected boolean mAsPercent;
    protected boolean mLogScale;
    protected String mDisplayFormat;
    protected SeekBar mSeek;
    protected TextView mMinText;
    protected TextView mMaxText;
    protected TextView mValText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.seek_bar_dialog);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        mMin = a.getFloat(R.styleable.SeekBarPreference_minValue, 0.0f);
        mMax = a.getFloat(R.styleable.SeekBarPreference_maxValue, 100.0f);
        mStep = a.getFloat(R.styleable.SeekBarPreference_step, 0.0f);
        mAsPercent = a.getBoolean(R.styleable.SeekBarPreference_asPercent, false);
        mLogScale = a.getBoolean(R.styleable.SeekBarPreference_logScale, false);
        mDisplayFormat = a.getString(R.styleable.SeekBarPreference_displayFormat);
        a.recycle();
    }

    @Override
    protected Float onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing persisted the value falls back to 0.0, which setVal then clamps, for
        // example up to 10 when the minimum is 10.
        setVal(restorePersistedValue ? getPersistedFloat(0.0f) : (Float) defaultValue);
        savePrevVal();
    }

    public float getVal() {
        return mVal;
    }

    protected void setVal(Float val) {
        // A null value becomes the minimum; with a range of 0 to 100, 150 becomes 100.
        mVal = val == null ? mMin : Math.max(mMin, Math.min(mMax, val));
    }

    protected void savePrevVal() {
        mPrevVal = mVal;
    }

    protected void restoreVal() {
        mVal = mPrevVal;
    }

    protected String getValString() {
        return Float.toString(mVal);
    }

    /** The value at a seek bar position (0-100), snapped to the nearest step. */
    protected static float percentToSteppedVal(int percent, float min, float max, float step, boolean logScale) {
        float val;
        if (logScale) {
            // Interpolates between the logarithms, so min and max must be positive. For example,
            // min 1, max 100 and position 50 give 10.
            val = (float) Math.exp(Math.log(min) + percent / 100.0 * (Math.log(max) - Math.log(min)));
        } else {
            // With min 0 and max 2, position 25 gives 0.5.
            val = min + percent / 100.0f * (max - min);
        }
        if (step > 0.0f) {
            // Snaps to multiples of step counted from zero, not from min: 0.5 with step 0.3 gives
            // round(1.67) = 2, so 0.6.
            val = Math.round(val / step) * step;
        }
        // Snapping can step past a bound: with max 1 and step 0.4, 1 rounds to 1.2 and is clamped
        // back to 1.
        return Math.max(min, Math.min(max, val));
    }

    /** The seek bar position (0-100) of the value. */
    protected int getProgressVal() {
        // An empty or reversed range has no position to compute, so 0 avoids a division by zero.
        if (mMax <= mMin) {
            return 0;
        }
        if (mLogScale) {
            // This is the inverse of the log branch above: 10 between 1 and 100 gives 50.
            return (int) Math.round(100 * (Math.log(mVal) - Math.log(mMin)) / (Math.log(mMax) - Math.log(mMin)));
        }
        return Math.round(100 * (mVal - mMin) / (mMax - mMin));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mSeek = (SeekBar) view.findViewById(R.id.seekBarPref);
        mMinText = (TextView) view.findViewById(R.id.seekMin);
        mMaxText = (TextView) view.findViewById(R.id.seekMax);
        mValText = (TextView) view.findViewById(R.id.seekVal);
        mMinText.setText(Float.toString(mMin));
        mMaxText.setText(Float.toString(mMax));
        mValText.setText(getValString());
        // The position is set before the listener is attached, so placing the bar cannot change
        // the value.
        mSeek.setProgress(getProgressVal());
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags turn the position into a value; other progress changes just
                // refresh the text.
                if (fromUser) {
                    setVal(percentToSteppedVal(progress, mMin, mMax, mStep, mLogScale));
                }
                mValText.setText(getValString());
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel or dismiss puts back the recorded value and skips persisting and notifying.
        if (!positiveResult) {
            restoreVal();
            return;
        }
        if (shouldPersist()) {
            savePrevVal();
            persistFloat(mVal);
        }
        // Notifying makes the preference screen show the new summary from getSummary.
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        return getValString();
    }
}
