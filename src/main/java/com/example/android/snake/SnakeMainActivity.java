/*
 * Shows the snake game panel as the whole screen and forwards each activity lifecycle callback to
 * the matching do* method of that panel. It also fills a PanelGroup with two color sample panels
 * and a grid sample panel. The game-event listener it registers has empty callbacks, so game
 * events are ignored here. After setContentView, the panel's view is shrunk to 40 percent of the
 * display height.
 */
package com.example.android.snake;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.samples.ColorPanelSample;
import com.evvofen.android.internal.panel.samples.GridPanelSample;

public class SnakeMainActivity extends Activity {
    private static final String TAG = "PongMainActivity";
    private static final boolean DBG = false;
    private PanelGroup iPanelGroup;
    private Panel iPanel;
    private SnakeGamePanel iSnakeGamePanel;

    public SnakeMainActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iPanelGroup = new PanelGroup(this);
        iSnakeGamePanel = new SnakeGamePanel(this);
        iSnakeGamePanel.setGamePanelEventsListener(new GamePanel.GamePanelEvents() {

            @Override
            public void onGameResumed(boolean aUserEvent) {

            }

            @Override
            public void onGameOver(boolean aUserEvent) {

            }

            @Override
            public void onGamePaused(boolean aUserEvent) {

            }

            @Override
            public void onGameWin(boolean aUserEvent) {

            }
        });

        ColorPanelSample lColorPanel = new ColorPanelSample(this);
        lColorPanel.setColor(0xFF00FF00);
        lColorPanel.setName("Greeny");
        lColorPanel.setIcon(getResources().getDrawable(
                R.drawable.emoji_art_birthday));
        iPanelGroup.addPanel(lColorPanel);
        GridPanelSample lGridPanel = new GridPanelSample(this);
        iPanelGroup.addPanel(lGridPanel);
        ColorPanelSample lColorPanel1 = new ColorPanelSample(this);
        lColorPanel1.setColor(0xFF0000FF);
        lColorPanel1.setName("Bluish");
        iPanelGroup.addPanel(lColorPanel1);

        iPanel = iSnakeGamePanel;
        // The panel's view is read only after doCreate, which receives the saved state so the game
        // can be restored.
        iPanel.doCreate(savedInstanceState);
        setContentView(iPanel.getView());

        View lWholeLayout = iPanel.getView();
        // Worked example: on a display 1920 pixels tall the view is set to (int)(1920 * 0.4) = 768
        // pixels. Layout params exist here because setContentView has already added the view to
        // the window.
        int lHeight = (int) (getWindowHeight() * 0.4);
        (lWholeLayout).getLayoutParams().height = lHeight;
    }

    int getWindowHeight() {
        DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
        return lDisplayMetrics.heightPixels;
    }

    @Override
    protected void onStart() {
        super.onStart();
        iPanel.doStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // doResume is posted to the view's queue, so it runs on the UI thread after onResume has
        // returned rather than inside it.
        iPanel.getView().post(new Runnable() {

            @Override
            public void run() {
                iPanel.doResume();

            }
        });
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

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        iPanel.doDestroy();

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the panel add the game state bundle after the framework has saved the view
        // hierarchy.
        iPanel.onSaveState(outState);
    }

}
