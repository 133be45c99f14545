/*
 * Wraps the snake game in a panel. onCreate inflates the joystick layout, binds SnakeView to its
 * score TextView and the inherited event listener, and starts a new game or restores saved state.
 * It then connects the JoystickView so its key events reach SnakeView, and loads saved scores. The
 * pause, resume and restart calls switch SnakeView's mode and notify the listener. They also keep
 * the current and high scores in the panel's shared preferences, saving on pause and restart and
 * loading on resume. Methods that touch mSnakeView need onCreate to have run first, since it is
 * only set there.
 */
package com.example.android.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;

public class SnakeGamePanel extends GamePanel implements JoystickView.OnJoystickKeyEvent {
    private static final String TAG = "SnakeGamePanel";
    private static final boolean DBG = false;
    private static final boolean USE_JOYSTICK = true;
    
    /**
     * Constant to identify state.
     */
    private static final String ICICLE_KEY = "snake-view";
    /**
     * Keys under which the current and high score are kept in the panel's shared preferences.
     */
    private static final String PREF_USER_HIGH_SCORE = "user-high-score";
    private static final String PREF_USER_SCORE = "user-score";
    
    private SnakeView mSnakeView;
   
    
    /**
     * A controller to the touch buttons. Scaled version 
     * of joy stick 
     */
    View.OnTouchListener touchButtonController = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View aView, MotionEvent aEvent) {
            // The pressed button's key code comes from its Integer tag set in setGameControllers,
            // so one listener serves all four buttons. A release, a cancel or an outside touch
            // each count as key-up.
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



    public SnakeGamePanel(Context aContext) {
        super(aContext);
        setName("Snake");

    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        LayoutInflater lInflater = getLayoutInflater();

        View lView = lInflater.inflate(R.layout.snake_layout_with_joystick,
                null);

        mSnakeView = (SnakeView) lView.findViewById(R.id.snake);
        mSnakeView.setTextView((TextView) lView.findViewById(R.id.text));
        mSnakeView.setGameEventsListener(iListener);

        // Without saved state a fresh game starts in READY; a saved state missing the "snake-view"
        // bundle falls back to PAUSE.
        if (savedInstanceState == null) {
            // We were just launched -- set up a new game
            mSnakeView.setMode(SnakeView.READY);
        }  else {
            // We are being restored
            Bundle map = savedInstanceState.getBundle(ICICLE_KEY);
            if (map != null) {
                mSnakeView.restoreState(map);
            } else {
                mSnakeView.setMode(SnakeView.PAUSE);
            }
        }
        setJoystickView(lView);
        // Runs after restoring, so stored scores replace the restored ones whenever the preference
        // keys exist.
        loadPref();
        return lView;

    }


    private void setJoystickView(View aView) {
        JoystickView lJoystick = (JoystickView) aView
                .findViewById(R.id.joystickView);

        // Joystick presses reach SnakeView through onJoystickKeyDown and onJoystickKeyUp below.
        lJoystick.setOnJoystickKeyEventListener(this);
    }
    
    /**
        * Sets the initialization of game controllers. 
        */
    private void setGameControllers(View aView) {
            View lButton=aView.findViewById(R.id.btnLeft);
            lButton.setTag(KeyEvent.KEYCODE_DPAD_LEFT);
            lButton.setOnTouchListener(touchButtonController);
            
            lButton=aView.findViewById(R.id.btnRight);
            lButton.setTag(KeyEvent.KEYCODE_DPAD_RIGHT);
            lButton.setOnTouchListener(touchButtonController);
            
            lButton=aView.findViewById(R.id.btnUp);
            lButton.setTag(KeyEvent.KEYCODE_DPAD_UP);
            lButton.setOnTouchListener(touchButtonController);
            
            lButton=aView.findViewById(R.id.btnDown);
            lButton.setTag(KeyEvent.KEYCODE_DPAD_DOWN);
            lButton.setOnTouchListener(touchButtonController);
        }


    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Only reloads scores; it does not change the game mode.
        loadPref();
    }

    @Override
    public void onPause() {
        // Takes the same steps as pauseGame, but tells the listener false instead of true, setting
        // a lifecycle pause apart from a pauseGame call.
        mSnakeView.setMode(SnakeView.PAUSE);
        savePref();
        if (iListener != null) {
            iListener.onGamePaused(false);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Drops the inherited view reference so the panel no longer holds the inflated layout.
        this.iView = null;
    }

    
    @Override
    public void onSaveState(Bundle outState) {
        // just have the View save its state into our Bundle
        outState.putBundle(ICICLE_KEY, mSnakeView.saveState());
    }

    /**
     * Sets the context into pause mode. This view must stop all its motion.
     */
    @Override
    public void pauseGame() {
        mSnakeView.setMode(SnakeView.PAUSE);
        savePref();
        if (iListener != null) {
            iListener.onGamePaused(true);
        }
    }

    /**
     * Resumes game from a pause state.
     */
    @Override
    public void resumeGame() {
        loadPref();
        // A game already under way resumes RUNNING; otherwise it returns to READY.
        if (isGameStarted()) {
            mSnakeView.setMode(SnakeView.RUNNING);
        } else {
            mSnakeView.setMode(SnakeView.READY);
        }
        if (iListener != null) {
            iListener.onGameResumed(true);
        }
    }



    @Override
    public void restartGame() {
        mSnakeView.setMode(SnakeView.READY);
        // Saving after initNewGame writes whatever scores SnakeView holds for the new game.
        mSnakeView.initNewGame();
        savePref();
    }


    /**
     * Gets the current score from sub context.
     * @return score from sub context
     */
    @Override
    public int getUserScore() {
        return mSnakeView.getUserScore();
    }
    
    /**
     * Gets user high score from sub context.
     * 
     * @return high score
     */
    @Override
    public int getUserHighScore() {
        return mSnakeView.getHighScore();
    }

    @Override
    public boolean isGameStarted() {
        return mSnakeView.isGameStarted();
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        
    }
   

    private void loadPref() {
        // Each stored value defaults to SnakeView's current value, so with nothing saved yet the
        // scores are left unchanged.
        int lScore = getPanelSharedPreferences().getInt(PREF_USER_SCORE,
                getUserScore());
        int lScoreNumber = getPanelSharedPreferences().getInt(
                PREF_USER_HIGH_SCORE, getUserHighScore());


        mSnakeView.setUserScore(lScore);
        mSnakeView.setHighScore(lScoreNumber);
    }

    private void savePref() {
        SharedPreferences.Editor lEditor = getPanelSharedPreferences().edit();
        lEditor.putInt(PREF_USER_SCORE, getUserScore());
        lEditor.putInt(PREF_USER_HIGH_SCORE, getUserHighScore());
        // commit writes the preferences synchronously on the calling thread; its boolean result is
        // ignored here.
        lEditor.commit();
    }

    @Override
    public void onJoystickKeyDown(int aKeyCode) {
        // Joystick key codes are passed to SnakeView unchanged, the same calls the touch buttons
        // use.
        mSnakeView.touchKeyDown(aKeyCode);
    }

    @Override
    public void onJoystickKeyUp(int aKeyCode) {
        mSnakeView.touchKeyUp(aKeyCode);
    }

}
