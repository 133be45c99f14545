/*
 * Hosts a LunarView game and forwards the panel lifecycle to the view's animation thread, which is
 * fetched once in onCreate. The order is: onStart creates the thread's resources, onResume sets it
 * running, onPause pauses it and stops it running, and onStop calls the view's join before
 * releasing resources. Three on-screen buttons turn touches into D-pad key codes for the view.
 * Score and high score are loaded from the panel's shared preferences. pauseGame saves them, and
 * resumeGame loads them back around pausing and unpausing the thread.
 */
package com.evvofen.android.internal.panel.ginger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.GamePanel;

public class LunarGamePanel extends GamePanel {

	private static final String TAG = "LunarGamePanel";

	private static final String PREF_USER_SCORE = "user-score";
	private static final String PREF_USER_HIGH_SCORE = "user-high-score";

	private LunarView mLunarView;

	/**
	 * A handle to the thread that's actually running the animation.
	 */
	private LunarView.LunarThread mLunarThread;

	private int iUserScore = 0;
	private int iUserHighScore = 0;

	/*
	 * Callback invoked when the Simulation buttons are touched.
	 */
	View.OnTouchListener touchButtonController = new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View aView, MotionEvent aEvent) {
			// The tag is the KeyEvent D-pad code set in onCreate, autoboxed to Integer.
			Integer keyCode = (Integer) aView.getTag();

			// UP, CANCEL and OUTSIDE all release the key, so an interrupted gesture does not leave
			// a direction held down.
			if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
				mLunarView.touchKeyDown(keyCode);
			} else if ((aEvent.getAction() == MotionEvent.ACTION_UP) ||
					(aEvent.getAction() == MotionEvent.ACTION_CANCEL) ||
					(aEvent.getAction() == MotionEvent.ACTION_OUTSIDE)) {
				mLunarView.touchKeyUp(keyCode);
			}
			// Returning true consumes ACTION_DOWN, which Android requires for the later UP or
			// CANCEL events to reach this listener.
			return true;
		}
	};

	public LunarGamePanel(Context aContext) {
		super(aContext);
	}

	/**
	 * Fetches the animation thread of this panel's LunarView.
	 *
	 * @return the animation thread
	 */
	public LunarView.LunarThread getThread() {
		return mLunarThread;
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.game_lunar_layout, null);

		// The fields serve as defaults, so on a first run with no stored values both scores stay
		// 0.
		loadPref();

		mLunarView = (LunarView) view.findViewById(R.id.lunar);

		// Cached here; every later lifecycle call goes through this reference rather than asking
		// the view again.
		mLunarThread = mLunarView.getThread();

		// Every button shares the same listener and differs only by its tag.
		View touchButton = view.findViewById(R.id.btnLeft);
		touchButton.setTag(KeyEvent.KEYCODE_DPAD_LEFT);
		touchButton.setOnTouchListener(touchButtonController);

		touchButton = view.findViewById(R.id.btnCenter);
		touchButton.setTag(KeyEvent.KEYCODE_DPAD_CENTER);
		touchButton.setOnTouchListener(touchButtonController);

		touchButton = view.findViewById(R.id.btnRight);
		touchButton.setTag(KeyEvent.KEYCODE_DPAD_RIGHT);
		touchButton.setOnTouchListener(touchButtonController);

		mLunarView.setTextView((TextView) view.findViewById(R.id.text));

		if (savedInstanceState == null) {
			// we were just launched: set the state to initial (ready)
			mLunarThread.setState(3);
		} else {
			// we are being restored: resume a previous game
			mLunarThread.restoreState(savedInstanceState);
		}

		return view;
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart called");
		// Resources are created here, before onResume sets the thread running.
		mLunarThread.createResources(iContext);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume called");
		mLunarThread.setRunning(true);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause called");
		// The thread is paused before it is marked as not running.
		mLunarThread.pause();
		mLunarThread.setRunning(false);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop called");
		// The view's join runs before the thread's resources are released, so the release comes
		// after it.
		mLunarView.join();
		mLunarThread.releaseResources(iContext);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy called");
		iView = null;
	}

	@Override
	public void onSaveState(Bundle outState) {
		Log.i(TAG, "onSaveState called");
		// This Bundle is what onCreate later passes to restoreState when the panel is recreated.
		mLunarThread.saveState(outState);
	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {
		// State is restored in onCreate, so nothing is loaded here.
		Log.i(TAG, "onLoadState called");
	}

	@Override
	public boolean isGameStarted() {
		return false;
	}

	@Override
	public void pauseGame() {
		// Unlike onPause, this keeps the thread running and also saves the scores.
		pause();
	}

	@Override
	public void resumeGame() {
		resume();
	}

	@Override
	public void restartGame() {
	}

	@Override
	public int getUserScore() {
		return iUserScore;
	}

	@Override
	public int getUserHighScore() {
		return iUserHighScore;
	}

	private void pause() {
		mLunarThread.pause();
		savePref();
	}

	private void resume() {
		// Scores are reloaded before the thread continues.
		loadPref();
		mLunarThread.unpause();
	}

	private void loadPref() {
		// The current field value is the default, so a missing key leaves the in-memory score
		// unchanged.
		iUserScore = getPanelSharedPreferences().getInt(PREF_USER_SCORE, iUserScore);
		iUserHighScore = getPanelSharedPreferences().getInt(PREF_USER_HIGH_SCORE, iUserHighScore);
	}

	private void savePref() {
		SharedPreferences.Editor state = getPanelSharedPreferences().edit();
		state.putInt(PREF_USER_SCORE, iUserScore);
		state.putInt(PREF_USER_HIGH_SCORE, iUserHighScore);
		// commit writes synchronously on the calling thread.
		state.commit();
	}
}
