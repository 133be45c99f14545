package com.example.android.snake;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Snake: a simple game that everyone can enjoy.
 * 
 * This is the Main Activity, it simply hosts the game view.
 * 
 */
public class SnakeActivity extends Activity {

	/**
	 * Constant to identify state.
	 */
	private static String ICICLE_KEY = "snake-view";

	/**
	 * The view that runs the game.
	 */
	private SnakeView mSnakeView;
	
	/**
	 * A controller to the touch buttons. Scaled version 
	 * of joy stick 
	 */
	View.OnTouchListener touchButtonController = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View aView, MotionEvent aEvent) {
            // The tag holds the D-pad key code assigned in setGameControllers.
            Integer lKeyCode = (Integer) aView.getTag();
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
              mSnakeView.touchKeyDown(lKeyCode);  
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP || 
                    aEvent.getAction() == MotionEvent.ACTION_CANCEL || 
                    aEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                mSnakeView.touchKeyUp(lKeyCode);
                
            }
            return true;
        }
    };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snake_layout_with_controllers);
		// The content root is cut to 40% of the display height, e.g. a 1920 px tall display gives
		// 768 px.
		View lWholeLayout=this.getWindow().getDecorView().findViewById(android.R.id.content);
		
		int lHeight=(int) (getWindowHeight()*0.4);
		(lWholeLayout).getLayoutParams().height=lHeight;
		
		mSnakeView = (SnakeView) findViewById(R.id.snake);
		mSnakeView.setTextView((TextView) findViewById(R.id.text));

		// A fresh launch starts in READY. A restore with no bundle under ICICLE_KEY pauses instead
		// of starting a new game.
		if (savedInstanceState == null) {
			// We were just launched -- set up a new game
			mSnakeView.setMode(SnakeView.READY);
		} else {
			// We are being restored
			Bundle map = savedInstanceState.getBundle(ICICLE_KEY);
			if (map != null) {
				mSnakeView.restoreState(map);
			} else {
				mSnakeView.setMode(SnakeView.PAUSE);
			}
		}
		// Must run after setContentView, because it looks up the buttons in the inflated layout.
		setGameControllers();
	}

	/**
	 * Full height of the default display in pixels, including areas the window may not cover.
	 */
	int getWindowHeight() {
	    DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
        return lDisplayMetrics.heightPixels;
	}

	/**
	 * Invoked when the Activity loses user focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stops game motion whenever the activity loses focus.
		mSnakeView.setMode(SnakeView.PAUSE);
	}

	/**
	 * Notification that something is about to happen, to give the Activity a
	 * chance to save state.
	 * 
	 * @param outState
	 *            a Bundle into which this Activity should save its state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// just have the View save its state into our Bundle
		outState.putBundle(ICICLE_KEY, mSnakeView.saveState());
	}
	
	
	/**
	 * Sets the initialization of game controllers. 
	 */
	private void setGameControllers() {
	    View lButton=this.findViewById(R.id.btnLeft);
        lButton.setTag(KeyEvent.KEYCODE_DPAD_LEFT);
        lButton.setOnTouchListener(touchButtonController);
        
        lButton=this.findViewById(R.id.btnRight);
        lButton.setTag(KeyEvent.KEYCODE_DPAD_RIGHT);
        lButton.setOnTouchListener(touchButtonController);
        
        lButton=this.findViewById(R.id.btnUp);
        lButton.setTag(KeyEvent.KEYCODE_DPAD_UP);
        lButton.setOnTouchListener(touchButtonController);
        
        lButton=this.findViewById(R.id.btnDown);
        lButton.setTag(KeyEvent.KEYCODE_DPAD_DOWN);
        lButton.setOnTouchListener(touchButtonController);
	}
}
