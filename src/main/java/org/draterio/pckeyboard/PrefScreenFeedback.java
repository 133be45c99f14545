/*
 * Runs the keytap feedback settings screen. It keeps the vibration-length seek bar enabled only
 * while the vibration switch is on, and plays a sample vibration when the finger is lifted from
 * the seek bar. This activity is registered as the shared-preference listener in onCreate and
 * unregistered in onDestroy. Each change requests a backup and re-syncs the seek bar. A numeric
 * "vibrate_len" value is also sent to BIEvents. onStop fills iBiSettingValues with the sound,
 * vibration and duration settings before calling setBiSettingValues.
 */
package org.draterio.pckeyboard;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.SwitchPreference;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.evvofen.android.bi.BIEvents;

public class PrefScreenFeedback extends GingerPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Switch for the "vibrate_on" key; its checked state decides whether vibrationSeekBarPref is
	 * enabled.
	 */
	SwitchPreference vibrationEnabledPref;
	SeekBarPreferenceString vibrationSeekBarPref;
	 
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_feedback);
        
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        vibrationEnabledPref = (SwitchPreference)findPreference("vibrate_on");
        vibrationSeekBarPref = (SeekBarPreferenceString)findPreference("vibrate_len");
        vibrationSeekBarPref.setSpecialPreferenceSeekbar(1);
        // Lifting the finger from the seek bar plays the selected length, so the user can feel the
        // setting while adjusting it.
        vibrationSeekBarPref.setOnTouchListener(vibrationTouchListener);
        vibrationSeekBarPref.setNegativeButtonText(getString(R.string.default_for_vibration) );
        vibrationSeekBarPref.setPositiveButtonText("Ok" );
        
        // hasVibrator exists only from API 11, so older devices skip this check and keep the
        // stored switch state. Without a vibrator the switch is forced off and greyed out, which
        // also disables the seek bar through setVibrationStatus.
        if (Build.VERSION.SDK_INT >= 11) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (!vibrator.hasVibrator()) {
            	vibrationEnabledPref.setChecked(false);
            	vibrationEnabledPref.setEnabled(false);
            }
        }
        // Syncs the seek bar once at creation, because the listener only reacts to later changes.
        setVibrationStatus();
	}
	
    private void setVibrationStatus() {
        vibrationSeekBarPref.setEnabled(vibrationEnabledPref.isChecked());
    }
	
	/**
	 * On ACTION_UP, a seek bar text equal to R.string.vibrate_duration_ms triggers the system
	 * keyboard-tap haptic on the keyboard's input view, ignoring the global haptic setting. Any
	 * other text is parsed as milliseconds and truncated, e.g. "25.7" gives 25 ms. Returning false
	 * lets the seek bar still handle the touch itself.
	 */
	private View.OnTouchListener vibrationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if(vibrationSeekBarPref.getValString().equals(getResources().getString(R.string.vibrate_duration_ms))){
                    // Relies on LatinIME.getInstance() and its input view being available while
                    // this screen is open.
                    LatinIME.getInstance().getInputView().performHapticFeedback(
                            HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } else {
                    long milliseconds = (long)Float.parseFloat(vibrationSeekBarPref.getValString());
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if( vib != null )
                        vib.vibrate(milliseconds);
                }
            }

            return false;
        }
    };

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs for every key, so a backup is requested and the seek bar re-synced on any change.
        new BackupManager(this).dataChanged();
        setVibrationStatus();
        
        // The default text is skipped because it is not a number; numeric text is truncated toward
        // zero, e.g. "30.9" is reported as 30.
        if(key.equals("vibrate_len"))
        {
        	String vibrationLen = vibrationSeekBarPref.getValString();
        	if(!vibrationLen.equals(getResources().getString(R.string.vibrate_duration_ms)))
        	{
        		double iDouble = Double.parseDouble(vibrationLen);
        		int iInt = (int)iDouble;
        		sendVibrationInfoToBI(iInt);
        	}
        }
	}
	
	private void sendVibrationInfoToBI(int vibrationDuration)
	{
		BIEvents.KeytapVibrationDuration(vibrationDuration);
	}
	       
    @Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
    protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
	
    @Override
    protected void onStop() {
    	
    	// Both booleans default to false when unset and are converted by getIsActive before
    	// storing.
    	SharedPreferences pref = getPreferenceManager().getSharedPreferences();
    	iBiSettingValues.put("KeytapSound", getIsActive(pref.getBoolean("sound_on", false)));
    	iBiSettingValues.put("EnableVibration", getIsActive(pref.getBoolean("vibrate_on", false)));
    	float vibrationDuration = vibrationSeekBarPref.getVal();
    	String vibrateDurationVal;
    	// A duration below 1.0 is stored as "-1"; otherwise the float text is stored, e.g. 20.0f
    	// becomes "20.0".
    	if (vibrationDuration < 1.0f)
    	{
    		 vibrateDurationVal = String.valueOf(-1);
    	}
    	else
    	{
    		vibrateDurationVal = String.valueOf(vibrationDuration);
    	}
    	iBiSettingValues.put("VibrateDurationAmount", vibrateDurationVal);
    	// All three values must be in iBiSettingValues before this snapshot call, and it runs
    	// before super.onStop.
    	setBiSettingValues("SettingsSnapshotSoundAndVibration");
    	    	
    	super.onStop();
    }


}
