/*
 * Builds the activity around the 2048 game panel and forwards each activity lifecycle callback to
 * it. onCreate wires an events listener onto the game panel and fills a keyboard panel group with
 * two color panels and a grid panel. Only the game panel's view becomes the content view, because
 * iPanel points at it. The content is then shrunk to 40% of the window height.
 */
package com.gallara.android_2048;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.KeyboardPanelGroup;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.samples.ColorPanelSample;
import com.evvofen.android.internal.panel.samples.GridPanelSample;

public class G2048MainActivity extends Activity {
	private static final String TAG = G2048MainActivity.class.getSimpleName();
	private static final boolean DBG = false;
	
	/** The panel container. */
	private PanelGroup iPanelGroup;
	
	private G2048GamePanel iG2048GamePanel;
	
	/** Current panel*/
	private Panel iPanel;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.g2048_main, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iPanelGroup = new KeyboardPanelGroup(this);
		
		iG2048GamePanel = new G2048GamePanel(this);
		// Every callback is empty, so game-over and win events reach this activity but trigger
		// nothing here.
		iG2048GamePanel.setGamePanelEventsListener(new GamePanel.GamePanelEvents() {
			@Override
			public void onGameResumed(boolean aResumedByUser) {
			}
			
			@Override
			public void onGamePaused(boolean aPausedByUser) {
			}
			
			@Override
			public void onGameOver(boolean aBrokeNewRecord) {
			}
			
			@Override
			public void onGameWin(boolean aCanResume) {
			}
		});
		
		ColorPanelSample panel = new ColorPanelSample(this);
		
		panel.setColor(0xFF00FF00);
		panel.setName("Greeny");
		Drawable iconDrawable = getResources().getDrawable(R.drawable.emoji_art_birthday);
		panel.setIcon(iconDrawable);
		iPanelGroup.addPanel(panel);
		
		GridPanelSample gridPanel = new GridPanelSample(this);
		iPanelGroup.addPanel(gridPanel);
		
		panel = new ColorPanelSample(this);
		panel.setColor(0xFF0000FF);
		panel.setName("Bluish");
		iPanelGroup.addPanel(panel);
		// doCreate must run before getView, because the background color and setContentView both
		// need the created view.
		iPanel = iG2048GamePanel;		
		iPanel.doCreate(savedInstanceState);
		iPanel.getView().setBackgroundColor(0xFFFAF8EF);
		
		setContentView(iPanel.getView());
		
		// limit the content to 40% of the window height
		View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
		// The cast truncates. For example, a 1921 px window gives 768.4, which becomes 768 px.
		int h = (int)(getWindowHeight() * 0.4);
		contentView.getLayoutParams().height = h;
	}
	
	int getWindowHeight() {
		// Reads heightPixels from the default display's metrics, not from this window's own size.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);		
		return displayMetrics.heightPixels;
	}
	
	@Override
	protected void onStart() {
		// Each forwarding method calls the Activity super method first, then the matching panel
		// method.
		super.onStart();
		iPanel.doStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		iPanel.doResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		iPanel.doPause();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		iPanel.doStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iPanel.doDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        iPanel.onSaveState(outState);
    }
		
}
