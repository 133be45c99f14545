/*
 * Hosts a squash-mode Pong view inside a reusable game panel: it inflates the layout, places the
 * score display by handedness, and plays short beeps when the game thread reports wall or paddle
 * hits. The panel's lifecycle hooks drive the PongThreadRunner taken from the view. Resume reloads
 * stored scores and starts the view running, pause freezes the runner and writes scores to the
 * panel's shared preferences, and stop halts and joins the view's thread. Scores flow both ways
 * between preferences and the runner, so pause, user pause and restart persist them while resume
 * restores them.
 */
package renlevik.games.pong;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;

public class PongGamePanel extends GamePanel 
	{
	private static final String TAG = "PongGamePanel";
	private static final boolean DBG = false;
	private TextView scoreRight;
	private TextView scoreLeft;
	private PongThreadRunner mPongThreadRunner;
	private PongView mPongView;

	private SoundPool mSoundPool;
	private int mWallSound;
	private int mPadelSound;
	private boolean mWallSoundLoaded;
	private boolean mPadelSoundLoaded;

	private static final String PREF_USER_SCORE = "user-score";
	private static final String PREF_USER_HIGH_SCORE =
		"user-high-score";
  public PongGamePanel ( Context aContext) 
    {
    super(aContext);
    setName("Squash");
    }

  public PongThreadRunner getThreadRunner()
  {
    return mPongThreadRunner;
  }

  @Override
  public View onCreate(final Bundle savedInstanceState) 
    {
    LayoutInflater inflater = getLayoutInflater();
    View magic = inflater.inflate(R.layout.pong_layout, null);
		scoreRight = (TextView) magic.findViewById(R.id.scoreRight); 
		scoreLeft = (TextView) magic.findViewById(R.id.scoreLeft);
		mPongView = (PongView) magic.findViewById(R.id.main);
		mPongView.setStatusView((TextView) magic.findViewById(R.id.status));
		mPongView.setScoreView(scoreRight);
		mPongView.setGameEventsListener(iListener);
		mPongView.setSquashMode(true);

		decideIfLeftHandedOrRightHanded();
		
		// Allows two simultaneous streams, one for each of the two samples loaded below.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mSoundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
					{
					// The listener is registered before load() is called so no completion is
					// missed. A sample becomes playable only when status is 0 (success) and its id
					// matches a stored sample id.
					public void onLoadComplete( SoundPool soundPool, int sampleId, int status)
						{
						if(status == 0)
							{
							if(sampleId == mWallSound)
								mWallSoundLoaded = true;
							else if(sampleId == mPadelSound)
								mPadelSoundLoaded = true;
							}
						}
					});
		// The runner comes from the inflated view, so the hit listener and state restore below
		// rely on the view lookup above.
		mPongThreadRunner = mPongView.getGameThread();
		mWallSound = mSoundPool.load(iContext, R.raw.pong_beep_wall_hit, 1);
		mPadelSound = mSoundPool
				.load(iContext, R.raw.pong_beep_padel_hit, 1);

		mPongThreadRunner
				.setHitListener(new PongThreadRunner.HitListener() 
					{
					public void whitePadelHit()
					  {
						if (isSoundOn() && mPadelSoundLoaded)
							mSoundPool.play(mPadelSound, 1f, 1f, 1, 0, 1f);
					  }
	
					public void wallHit()
					  {
						if (isSoundOn() && mWallSoundLoaded)
							mSoundPool.play(mWallSound, 1f, 1f, 1, 0, 1f);
					  }
					});
		// restoreState runs after the preference scores are applied, so anything it sets takes
		// precedence over them.
		loadPref();
	  mPongThreadRunner.restoreState(savedInstanceState);

		return magic;
    }
  /**
   * Left-handed mode keeps the sides unflipped and uses the right score label. Otherwise the sides
   * are flipped and the left label is used. The other label is hidden, and the chosen one is
   * handed to PongView so score updates reach the visible text.
   */
  private void decideIfLeftHandedOrRightHanded()
    {
    if(isLeftHandedMode() ) 
      {
      mPongView.setFlipSides(false);
      scoreLeft.setVisibility(View.INVISIBLE);
      scoreRight.setVisibility(View.VISIBLE);
      mPongView.setScoreView(scoreRight);
      }
      else
        {
        mPongView.setFlipSides(true);
        scoreRight.setVisibility(View.INVISIBLE);
        scoreLeft.setVisibility(View.VISIBLE);
        mPongView.setScoreView(scoreLeft);
        }
    }

  @Override
  public void setLeftHandedMode(boolean aLeftHanded)
    {
    super.setLeftHandedMode(aLeftHanded);
    // Re-applying the layout moves the score display immediately on a run-time handedness change.
    // It needs the views found in onCreate.
    decideIfLeftHandedOrRightHanded();
    }
  public void onStart() 
    {
    }

  public void onResume() 
    {
    loadPref();
    mPongView.setRunning(true);
    }

  public void onPause() 
    {
    mPongThreadRunner.pause();
    savePref();
    }

  public void onStop() 
    {
    // The loop is told to stop before join(), so the join waits for a thread that is winding down.
    mPongView.setRunning(false);
    mPongView.join();
    }

  public void onDestroy() 
    {
    // Frees the native audio resources held by both loaded samples.
    mSoundPool.release();
    iView = null;
    }

  @Override
  public void onSaveState(Bundle outState)
    {
 	  mPongThreadRunner.saveState(outState);
    }

  @Override
  public void onLoadState(Bundle savedInstanceState)
    {
    }

  public void pauseGame()
    {
		mPongThreadRunner.pause();
    savePref();
    // Unlike onPause, this also reports the pause to the events listener, which is optional and
    // may be null.
    if(iListener != null)
      iListener.onGamePaused(true);
    }
  
  public void resumeGame()
  	{
    loadPref();
    mPongThreadRunner.unPause();
    if(iListener != null)
      iListener.onGameResumed(true);
  	}
  
  public void restartGame()
  	{
    mPongThreadRunner.startNewGame(true);
    savePref();
  	}

  public int getUserScore()
    {
    return mPongThreadRunner.getUserScore();
    }

  @Override
  public int getUserHighScore()
    {
    return mPongThreadRunner.getUserHighScore();
    }
  
  public boolean isGameStarted()
  	{
  	return mPongThreadRunner.isGameStarted();
  	}
  
  /**
   * Each read defaults to the runner's current value, so when no key is stored yet the runner's
   * scores are written back unchanged.
   */
  private void loadPref() 
    {
 		int score = getPanelSharedPreferences().getInt(PREF_USER_SCORE, getUserScore());
 		int highScore = getPanelSharedPreferences().getInt(PREF_USER_HIGH_SCORE, getUserHighScore());
	  mPongThreadRunner.setUserScore(score);
		mPongThreadRunner.setUserHighScore(highScore);
    }

  private void savePref() 
    {
    SharedPreferences.Editor editor = getPanelSharedPreferences().edit();
		editor.putInt(PREF_USER_SCORE, getUserScore());
		editor.putInt(PREF_USER_HIGH_SCORE, getUserHighScore());
    // commit() writes synchronously, so the scores are stored before the caller continues.
    editor.commit();
    }
	}
