/*
 * Seek-bar dialog preference that stores its float value as a string and reads it back by parsing
 * the leading number. It relies on SeekBarPreference fields and helpers (mVal, mMin, mMax, setVal,
 * savePrevVal, restoreVal, percentToSteppedVal) and builds the dialog view from its own layout
 * ids. The summary shows the formatted current value. A vibration mode, chosen with
 * setSpecialPreferenceSeekbar, hides the min and max labels, shows a string resource for values
 * below 1, and makes the negative button set zero and confirm.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeekBarPreferenceString extends SeekBarPreference {

    /**
     * 0 means no special mode; VIBRATION_PREF is the only value the code checks for.
     */
    private int specialPrefSeekbar = 0;
    static final int VIBRATION_PREF = 1;
    /**
     * Applied to the seek bar each time the dialog view is bound; null arguments are ignored, so
     * an earlier listener is kept.
     */
    protected View.OnTouchListener customOtl = null;



    public SeekBarPreferenceString(Context context, AttributeSet attrs) {
        super(context, attrs); init(context, attrs);
    }


    /**
     * The string must start with digits, optionally followed by a dot and more digits, and
     * anything after is ignored. "12.5ms" yields 12.5; "-3" or ".5" do not match, so
     * floatFromString returns 0.
     */
    private static Pattern FLOAT_RE = Pattern.compile("(\\d+\\.?\\d*).*");

    private float floatFromString(String pref)  {
        Matcher num = FLOAT_RE.matcher(pref);
        if (!num.matches()) return 0.0f;
        return Float.valueOf(num.group(1));
    }

    @Override
    protected Float onGetDefaultValue(TypedArray ta, int index) {
        return floatFromString(ta.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // A missing stored value falls back to "0.0", which is 0. savePrevVal afterward makes
            // this the value that a cancel restores.
            setVal(floatFromString(getPersistedString("0.0")));
        } else {
            setVal((Float) defaultValue);
        }
        savePrevVal();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel restores the saved value. OK persists it and makes it the new saved value, then
        // notifyChanged refreshes the summary even when nothing is persisted.
        if (! positiveResult) {
            restoreVal();
        } else {
            if (shouldPersist()) {
                savePrevVal();
                // In vibration mode below 1, the stored string is the resource text, and reloading
                // parses it with floatFromString, so only a leading number in it survives,
                // otherwise 0.
                persistString(getValString());
            }
            notifyChanged();
        }
    }

    public void setOnTouchListener(View.OnTouchListener otl){
        if(otl != null){
            customOtl = otl;
        }
    }


    @Override
    public void setNegativeButtonText(CharSequence negativeButtonText) {
        super.setNegativeButtonText(negativeButtonText);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -2 is DialogInterface.BUTTON_NEGATIVE. In vibration mode it sets the value to 0, saves
        // it as the previous value, then forwards a positive click so the base handling treats the
        // dialog as confirmed.
        if (specialPrefSeekbar == VIBRATION_PREF && which== -2){
            mVal = 0.0f;
            savePrevVal();
            notifyChanged();
            super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        } else {
            super.onClick(dialog, which);
        }
    }

    public void setSpecialPreferenceSeekbar(int keyName){
        specialPrefSeekbar = keyName;
    }

    @Override
    protected void onBindDialogView(View view) {
        // The dialog layout must contain these four ids.
        mSeek =  (SeekBar) view.findViewById(R.id.seekBarPref);
        if(customOtl != null){
            mSeek.setOnTouchListener(customOtl);
        }
        mMinText =  (TextView) view.findViewById(R.id.seekMin);
        mMaxText =  (TextView) view.findViewById(R.id.seekMax);
        mValText =  (TextView) view.findViewById(R.id.seekVal);
        if (specialPrefSeekbar == VIBRATION_PREF) {
            mMinText.setVisibility(View.GONE);
            mMaxText.setVisibility(View.GONE);
        }
        showVal();
        mMinText.setText(formatFloatDisplay(mMin));
        mMaxText.setText(formatFloatDisplay(mMax));
        // Progress is set before this class installs its listener, so this initial positioning is
        // not handled by the listener below.
        mSeek.setProgress(getProgressVal());
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // On a user drag, the percent is converted to a stepped value and the bar is
                // snapped back to that value's position so the thumb lands on a step. That snap,
                // like any non-user change, only refreshes the label.
                if (fromUser){
                    setVal(percentToSteppedVal(progress, mMin, mMax, mStep, mLogScale));
                    mSeek.setProgress(getProgressVal());
                }
                showVal();
            }
        });
    }

    private void showVal() {
        mValText.setText(formatFloatDisplay(mVal));
    }

    protected String formatFloatDisplay(Float val) {
        // In vibration mode, values below 1 show the resource text. Otherwise mAsPercent truncates
        // (0.999 becomes "99%"), then the custom format is used if present, and finally
        // Float.toString.
        if ((specialPrefSeekbar == VIBRATION_PREF) && (val < 1.0F)) {
            return getContext().getResources().getString(R.string.vibrate_duration_ms);
        }
        return mAsPercent ? String.format("%d%%", (int) (val * 100))
                : ((mDisplayFormat != null) ? String.format(mDisplayFormat, val)
                : Float.toString(val));
    }

    @Override
    protected String getValString() {
        if ((specialPrefSeekbar == VIBRATION_PREF) && (mVal < 1.0F)) {
            return getContext().getResources().getString(R.string.vibrate_duration_ms);
        }
        return Float.toString(mVal);
    }

    @Override
    public CharSequence getSummary() {
        // The summary is always the formatted current value, replacing any summary set in XML.
        String vabVelue = formatFloatDisplay(mVal);

        return vabVelue;
    }
}
