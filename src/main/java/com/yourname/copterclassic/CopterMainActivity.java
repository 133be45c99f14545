/*
 * Shows a copter game panel as the whole activity content and passes the activity's lifecycle and
 * touch events on to it. onCreate builds the panel, its event listener and three colour panels,
 * makes the game panel the active one, sets its view as the content and resizes that view to 40%
 * of the display height. Later lifecycle callbacks reach iPanel, so onCreate must have assigned it
 * first.
 */
package com.yourname.copterclassic;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.samples.ColorPanelSample;

public class CopterMainActivity extends Activity {

	private static final boolean DBG = false;
	private static final String TAG = "CopterMainActivity";

	private PanelGroup iPanelGroup;
	private CopterGamePanel iCopterGamePanel;
	/**
	 * The panel that receives every forwarded lifecycle call; onCreate sets it to the game panel.
	 */
	private Panel iPanel;
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false reports that no menu item was handled here.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create Panel Group
		iPanelGroup = new PanelGroup(this);

		// Create Main UI Panel - Game Panel
		iCopterGamePanel = new CopterGamePanel(this);

		// Enable Panel Events
		iCopterGamePanel
				.setGamePanelEventsListener(new GamePanel.GamePanelEvents() {

					@Override
					public void onGameResumed(boolean aResumedByUser) {
					}

					@Override
					public void onGameOver(boolean aBrokeNewRecord) {
					}

					@Override
					public void onGamePaused(boolean aPausedByUser) {
					}

					@Override
					public void onGameWin(boolean onGameWin) {
					}

				});

			// Each colour panel is given an ARGB colour with full alpha and a display name.
			final ColorPanelSample colorPanel = new ColorPanelSample(this);
			colorPanel.setColor(0xff00ff00);
			colorPanel.setName("Greeny");
			final ColorPanelSample colorPanel1 = new ColorPanelSample(this);
			colorPanel1.setColor(0xff0000ff);
			colorPanel1.setName("Bluish");
			final ColorPanelSample colorPanel2 = new ColorPanelSample(this);
			colorPanel2.setColor(0xffff0000);
			colorPanel2.setName("Reddie");

		// Set Active Panel
		iPanel = iCopterGamePanel;

		// doCreate runs before getView so the panel's view exists when it becomes the content.
		iPanel.doCreate(savedInstanceState);
		View v = iPanel.getView();
		this.setContentView(v);
		
		View topView = iPanel.getView();
		int h = (int)(getWindowHeight()*0.4);
		// The view's layout params exist only after setContentView, so the height change must
		// follow it; a 1280-pixel display gives 512.
		topView.getLayoutParams().height = h;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Game Panel Control
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			if (iCopterGamePanel.isGamePasued()) {
				iCopterGamePanel.resumeGame();
			} else {
				iCopterGamePanel.pauseGame();
			}
		// The event is always passed on to the base class whether or not it toggled the game.
		return super.onTouchEvent(event);
	}

	int getWindowHeight(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		return height;
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Propagate Life Cycle Events
		iPanel.doStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Propagate Life Cycle Events
		// Post the doResume() on the UI thread.
		iPanel.getView().post(new Runnable() {
			public void run() {
				iPanel.doResume();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Propagate Life Cycle Events
		iPanel.doPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Propagate Life Cycle Events
		iPanel.doStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Propagate Life Cycle Events
		iPanel.doDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle aOutState) {
		super.onSaveInstanceState(aOutState);

		// Propagate Life Cycle Events
		iPanel.onSaveState(aOutState);
	}

}
