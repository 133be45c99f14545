/*
 * Runs a Simon memory game inside a game panel: it plays a growing random sequence on four
 * buttons, then checks the player's taps against it. Play moves in a loop: addPattern extends the
 * sequence, playPattern chains delayed presses through playButton, startUserTurn opens input, and
 * the button listener either calls onGameOver or onUserFinishPattern, which levels up and replays.
 * The flags iPlayPattern, iWaitForUserInput and iIsScreenActive gate every delayed step, so
 * pausing stops the chain. Level, sequence, mute setting and high score live in the "simon-game"
 * shared preferences.
 */
package com.evvofen.android.keyboard.simongame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.utils.SoundUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class SimonPanel extends GamePanel
{

	private static final boolean DBG = true;
	private static final String TAG = SimonPanel.class.getSimpleName();
	
	/**
	 * One entry per quadrant; the array index is also the view tag and the value stored in
	 * iGamePattern.
	 */
	private GameButton[] 	buttons = new GameButton[]{ new GameButton(), new GameButton(), new GameButton(), new GameButton() };
	/**
	 * The sequence to repeat; an empty list means no game is in progress, which startOrResumeGame
	 * and isGameStarted rely on.
	 */
	private List<Integer> 	iGamePattern = new ArrayList<Integer>(); 
	private int				iLevel;
	private int				iSoundIdLose;
	private TextView 		lblScore, lblHighScore;
	private ImageView 		btnSoundOnOff, btnReply;
	/**
	 * True while a playback chain is running; clearing it makes the next playButton step stop.
	 */
	private boolean 		iPlayPattern;
	/**
	 * Index into iGamePattern of the next button the player must hit.
	 */
	private int 			iUserStep;
	private boolean 		iWaitForUserInput;
	private View 			viewTouchPad;
	private AudioManager 	iAudioManager;
	private Vibrator 		iVibrator;
	private SoundPool 		iSoundPull;
	private boolean			iIsScreenActive;
	private Random			iRand = new Random();
	private View 			lblTabToStart;
	private SharedPreferences iGamePreferences;
	
	private static final String 	PREF_HIGH_SCORE = "high-score";
	private static final String 	PREF_GAME_PATTERN = "game-pattern";
	private static final String 	PREF_LEVEL = "level";

	/**
	 * Delays in milliseconds; one playback step takes 350 ms pressed plus 200 ms gap, so a 4-step
	 * pattern plays for about 2.2 s.
	 */
	private static final int PLAY_BUTTONS_PRESS_INTERVAL = 350;
	private static final int PLAY_BUTTONS_NEXT_BUTTON_INTERVAL = 200;
	private static final int START_GAME_DELAY = 300;
	private static final int START_LEVEL_DELAY= 250;
	
	private View.OnClickListener iOnSoundOnOff = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			setSoundMute( !isSoundMute() );
			setSoundButtonState();
		}
	};
	
	private View.OnClickListener iOnReply = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Replay only while it is the player's turn, so it cannot start a second playback
			// chain over a running one.
			if( iWaitForUserInput )
			{				
				resumeGame();
			}
		}
	};
	
	View.OnClickListener iOnTabToStartClick = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			v.setVisibility( View.GONE );
			
			// The score label is hidden by onResume, so it fades back in on the first tap after
			// each resume.
			if( lblScore.getVisibility() != View.VISIBLE )
			{
				lblScore.setVisibility( View.VISIBLE );
				lblScore.startAnimation( AnimationUtils.loadAnimation( getContext(), android.R.anim.fade_in ) );
			}
			
			startOrResumeGame();
		}
	};

	

	private View.OnClickListener iOnButtonClicked = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			if( iWaitForUserInput )
			{
				// The tag set in attachUI gives the quadrant index; iUserStep stays below the
				// pattern size because reaching it ends the turn.
				int buttonIndex = (Integer)v.getTag();
				int correctIndex = iGamePattern.get( iUserStep );
				if( buttonIndex != correctIndex )
				{
					onGameOver( correctIndex );
				}
				else
				{
					iUserStep++;
					// When the whole sequence has been matched, for example 3 correct taps on a
					// 3-entry pattern, the level advances.
					if( iUserStep == iGamePattern.size() )
					{
						onUserFinishPattern();
					}
				}
			}
		}
	};
	
	private View.OnLayoutChangeListener iOnTouchPadLayoutChanged = new View.OnLayoutChangeListener()
	{
		
		@Override
		public void onLayoutChange( View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
		{
			// Splits the pad into a 2x2 grid: index 0 top-left, 1 top-right, 2 bottom-left, 3
			// bottom-right. With a 601-pixel width, w is 300, so the right column spans 300 to 600
			// and the last pixel column belongs to no rect.
			int w = (right - left)/2;
			int h = (bottom - top)/2;
			buttons[0].rect.set( 0, 0, w, h );
			buttons[1].rect.set( w, 0, w+w, h );
			buttons[2].rect.set( 0, h, w, h+h );
			buttons[3].rect.set( w, h, w+w, h+h );
		}
	};
	
	private View.OnTouchListener iOnTouchPad = new View.OnTouchListener()
	{
		
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			int action = event.getAction();
			// MOVE counts as still held, so dragging into another quadrant presses it; any other
			// action releases the button under the finger and clicks it.
			boolean isDown = (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE);
			// Touches are ignored during playback; a click that ends the turn clears
			// iWaitForUserInput and stops the loop early.
			for( int i = 0; iWaitForUserInput && (i < buttons.length); ++i )
			{
				View button = buttons[ i ].view;
				if( buttons[ i ].rect.contains( x, y ) )
				{
					if( isDown && !button.isPressed() )
					{
						setPressed( button, true );
					}
					else if( !isDown && button.isPressed() )
					{
						setPressed( button, false );
						button.performClick();
					}
				}
				else
				{
					// Releases a button the finger slid off without clicking it.
					if( button.isPressed() ) setPressed( button, false );
				}
			}
			
			// Consumes every event so the pad keeps receiving the MOVE and UP events of the
			// gesture.
			return true;
		}
	};
	

	public SimonPanel( Context aContext )
	{
		super( aContext );
	}

	@Override
	public String getName()
	{
		return "simon";
	}

	@Override
	public View onCreate( Bundle aSavedInstanceState )
	{
		// onCreate must run before any other callback, since attachUI and every UI method read
		// views from iView.
		iView = getLayoutInflater().inflate( R.layout.layout_simon_board, null );
		iAudioManager = (AudioManager) getContext().getSystemService( Context.AUDIO_SERVICE  );
		iVibrator = (Vibrator) getContext().getSystemService( Context.VIBRATOR_SERVICE  );
		
		attachUI();
		loadGame();
		
		return iView;
	}

	@Override
	public void onDestroy()
	{
		saveGame();

		iAudioManager = null;
		iVibrator = null;
		iGamePreferences = null;		
	}

	private void setSounds() 
	{
		// Sound ids from load are stored per button and replayed by playButtonSound; the pool is
		// rebuilt on each onStart and released in onStop.
		iSoundPull = SoundUtils.createSoundPool();
		buttons[ 0 ].sound = iSoundPull.load( getContext(), R.raw.simon_do_octave , 1 );
		buttons[ 1 ].sound = iSoundPull.load( getContext(), R.raw.simon_la , 1 );
		buttons[ 2 ].sound = iSoundPull.load( getContext(), R.raw.simon_do , 1 );
		buttons[ 3 ].sound = iSoundPull.load( getContext(), R.raw.simon_mi , 1 );
		iSoundIdLose = iSoundPull.load( getContext(), R.raw.simon_game_lose , 1 );
	}
	
	@Override
	public void onStart()
	{
		setSounds();
	}
	
	@Override
	public void onStop()
	{
		releaseSounds();
	}
	
	@Override
	public void onResume()
	{
		iIsScreenActive = true;
		
		// The game waits for a tap on this label instead of resuming by itself.
		lblTabToStart.setVisibility( View.VISIBLE );
		lblScore.setVisibility( View.GONE );
		
	}

	private void startOrResumeGame()
	{
		if( isDuringGame() )
		{
			resumeGame();
		}
		else startNewGame();
		
		if( iListener != null ) iListener.onGameResumed( true );
	}

	private boolean isDuringGame()
	{
		return !iGamePattern.isEmpty();
	}
	
	@Override
	public void onPause()
	{
		pauseGame();
	}
	
	@Override
	public void onSaveState( Bundle aSavedInstanceState )
	{
	}

	@Override
	public void onLoadState( Bundle aSavedInstanceState )
	{
	}

	private void releaseSounds()
	{
		iSoundPull.release();
	}

	private void attachUI()
	{
		viewTouchPad = findViewById( R.id.viewTouchPad );
		lblScore = (TextView) findViewById( R.id.lblScore );
		btnSoundOnOff = (ImageView) findViewById( R.id.btnSoundOnOff );
		btnReply = (ImageView) findViewById( R.id.btnReply );
		lblHighScore = (TextView) findViewById( R.id.lblHighScore );
		lblTabToStart = findViewById( R.id.lblTabToStart );
		
		buttons[ 0 ].view = findViewById( R.id.btn1 );
		buttons[ 1 ].view = findViewById( R.id.btn2 );
		buttons[ 2 ].view = findViewById( R.id.btn3 );
		buttons[ 3 ].view = findViewById( R.id.btn4 );
		
		for( int i = 0; i < buttons.length; ++i )
		{
			// The tag is read back by the click listener and by setPressed to find the button's
			// index and sound.
			buttons[ i ].view.setTag( Integer.valueOf( i ) );
			buttons[ i ].view.setOnClickListener( iOnButtonClicked );
			// System click sounds are turned off so only the SoundPool tones play.
			buttons[ i ].view.setSoundEffectsEnabled( false );
		}

		lblTabToStart.setOnClickListener( iOnTabToStartClick );
		viewTouchPad.setOnTouchListener( iOnTouchPad );
		viewTouchPad.addOnLayoutChangeListener( iOnTouchPadLayoutChanged );
		btnSoundOnOff.setOnClickListener( iOnSoundOnOff );
		btnReply.setOnClickListener( iOnReply );
		
		lblTabToStart.setVisibility( View.GONE );
		lblScore.setVisibility( View.GONE );
		
		setSoundButtonState();
	}

	private void setSoundButtonState()
	{
		btnSoundOnOff.setImageResource( isSoundMute() ? R.drawable.simon_sound_off_icon : R.drawable.simon_sound_on_icon );
	}

	private void startNewGame()
	{
		// Level 1 shows score 0; the first pattern entry is added only after the delay, so the
		// list stays empty until then.
		setLevel( 1 );
		iUserStep = 0;
		iGamePattern.clear();
		iWaitForUserInput = false;
		resetButtons();
		postDelayedIfScreenActive( new Runnable()
		{
			@Override
			public void run()
			{
				addPattern();
				playPattern();
			}
		}, START_GAME_DELAY );
	}

	private void resetButtons()
	{
		for( GameButton aButton : buttons )
		{
			aButton.view.setEnabled( true );
			setPressed( aButton.view, false );
		}
	}
	
	@Override
	public void pauseGame()
	{
		stopGame();
		iIsScreenActive = false;
		if( iListener != null ) iListener.onGamePaused( true );
	}
	
	@Override
	public void resumeGame()
	{
		// Resuming always replays the whole sequence from the start, and the player restarts input
		// at step 0.
		iUserStep = 0;
		iWaitForUserInput = false;
		postDelayedIfScreenActive( new Runnable()
		{
			@Override
			public void run()
			{
				playPattern();				
			}
		}, START_GAME_DELAY );		
	}

	@Override
	public void restartGame()
	{
		startNewGame();
	}

	private void stopGame()
	{
		iPlayPattern = false;
	}

	private void addPattern()
	{
		int buttonsCount = buttons.length;
		int nextButtonIndex = iRand.nextInt( buttonsCount );
		iGamePattern.add( nextButtonIndex );
		if(DBG)Log.i(TAG, "addPattern button index="+nextButtonIndex+", level="+iLevel);
	}

	private void playPattern()
	{
		if( !iPlayPattern )
		{
			iWaitForUserInput = false;
			// The guard above stops a second chain from starting while one is already playing.
			iPlayPattern = true;
			playButton( 0 );
			lblScore.setVisibility( View.VISIBLE );
		}
	}

	private void playButton( final int step )
	{
		// Cancels when pauseGame cleared the flag between steps.
		if( !iPlayPattern )
		{
			onPlayPatternCanceled();
		}
		else if( step >= iGamePattern.size() )
		{
			onPlayPatternFinished();
		}
		else
		{
			int btnIndex = iGamePattern.get( step );
			final View v = buttons[ btnIndex ].view;
			setPressed( v, true );
			postDelayed( new Runnable()
			{
				public void run()
				{
					// A step that fires after a pause does nothing, leaving the chain stopped.
					if( iPlayPattern )
					{
						setPressed( v, false );
						postDelayedIfScreenActive( new Runnable()
						{
							@Override
							public void run()
							{
								playButton( step + 1 );
							}
						}, PLAY_BUTTONS_NEXT_BUTTON_INTERVAL );
					}
				}
			}, PLAY_BUTTONS_PRESS_INTERVAL );
		}
	}

	private void setPressed( View aButton, boolean aPressed )
	{
		aButton.setPressed( aPressed );
		// Only pressing plays a tone; releasing is silent.
		if( aPressed )
		{
			int btnIndex = (Integer)aButton.getTag();
			playButtonSound( btnIndex );
		}
	}

	private void playButtonSound( int aButtonIndex )
	{
		if( aButtonIndex < buttons.length ) playSound( buttons[ aButtonIndex ].sound );
	}

	private void playSound( int aSoundId )
	{
		playSound( aSoundId, 1.0f, 1.0f );
	}

	private void playSound( int aSoundId, float aVolume, float aRate )
	{
		// Silent mode gives neither vibration nor sound, vibrate mode gives only the 20 ms buzz,
		// and normal mode adds the tone unless muted in the game settings.
		final int audioMode = iAudioManager.getRingerMode();
		if( audioMode != AudioManager.RINGER_MODE_SILENT )
		{
			iVibrator.vibrate( 20 );
			if( audioMode != AudioManager.RINGER_MODE_VIBRATE )
			{
				if( !isSoundMute() )
				{
					// Equal left and right volume, priority 1, no loop, at the requested rate.
					iSoundPull.play( aSoundId, aVolume, aVolume, 1, 0, aRate );
				}
			}
		}
	}

	private void onPlayPatternCanceled()
	{
	}

	private void onPlayPatternFinished()
	{
		startUserTurn();
	}

	private void startUserTurn()
	{
		iPlayPattern = false;
		iWaitForUserInput = true;
		iUserStep = 0;
	}

	private void onGameOver( final int aCorrectIndex )
	{
		iWaitForUserInput = false;
		
		for( int i = 0; i < buttons.length; ++i )
		{
			// Leaves only the button that should have been pressed enabled, and shows it pressed
			// without a tone so the lose sound is heard alone.
			buttons[ i ].view.setEnabled( i == aCorrectIndex );
		}
		
		buttons[ aCorrectIndex ].view.setPressed( true );
		
		playSound( iSoundIdLose, 0.5f, 0.9f );

		// The ringer mode is read once here; the two 30 ms buzzes at 200 ms and 400 ms use that
		// value even if it changes.
		final int audioMode = iAudioManager.getRingerMode();
		
		postDelayed( new Runnable()
		{
			public void run()
			{
				if( audioMode != AudioManager.RINGER_MODE_SILENT ) 		iVibrator.vibrate( 30 );
				
				postDelayed( new Runnable()
				{
					public void run()
					{
						if( audioMode != AudioManager.RINGER_MODE_SILENT ) 	iVibrator.vibrate( 30 );
						
					}
				}, 200 );
			}
		}, 200 );

		// Waits 2 seconds so the correct button stays visible before the game is closed.
		postDelayed( new Runnable()
		{
			public void run()
			{
				onGameEnded();
			}
		}, 2000 );
	}
	

	private void onGameEnded()
	{
		// Uses the score before anything is reset; iLevel is not changed here, so getUserScore
		// still returns it to the listener.
		boolean isNewRecord = getUserHighScore() < getUserScore();
		
		if( isNewRecord )
		{
			saveNewRecord( getUserScore() );
			setHighScoreLabel();
		}
		
		// Emptying the pattern ends the game, so the next start-label tap begins a new one.
		iGamePattern.clear();
		
		if( iListener != null ) iListener.onGameOver( isNewRecord );
	}


	@Override
	public int getUserScore()
	{
		// The score is the number of levels completed: level 5 gives 4.
		return (iLevel>0) ? iLevel-1 : 0;
	}

	@Override
	public int getUserHighScore()
	{
		return getGamePreferences().getInt( PREF_HIGH_SCORE, 0 ); 
	}

	private void saveNewRecord( int aScore )
	{
		getGamePreferencesEditor().putInt( PREF_HIGH_SCORE, aScore ).commit();
	}

	class GameButton
	{
		View view;
		int sound;
		Rect rect = new Rect();
	}

	@Override
	public boolean isGameStarted()
	{
		return isDuringGame();
	}
	
	private void onUserFinishPattern()
	{
		iWaitForUserInput = false;
		
		// The sequence grows immediately, so its size matches the level set after the fade-out.
		addPattern();

		Animation outAnim = AnimationUtils.loadAnimation( getContext(), android.R.anim.fade_out );
		outAnim.setAnimationListener( new AnimationEndListener()
		{
			
			@Override
			public void onAnimationEnd( Animation animation )
			{
				// The level label changes while hidden, then fades back in and stays visible
				// because of fillAfter.
				setLevel( iLevel+1 );
				Animation inAnim = AnimationUtils.loadAnimation( getContext(), android.R.anim.fade_in );
				inAnim.setFillAfter( true );
				inAnim.setAnimationListener( new AnimationEndListener()
				{
					
					@Override
					public void onAnimationEnd( Animation animation )
					{
						// Playback of the longer pattern begins only after the fade-in plus 250
						// ms.
						postDelayedIfScreenActive( new Runnable()
						{
							
							@Override
							public void run()
							{
								playPattern();
							}
						}, START_LEVEL_DELAY );
					}
				});
				lblScore.startAnimation( inAnim );
			}
		});
		lblScore.startAnimation( outAnim );
	}
	
	/**
	 * Checks twice: nothing is posted while inactive, and a runnable posted before a pause is
	 * skipped when it fires.
	 */
	private void postDelayedIfScreenActive(final Runnable runnable, int delay)
	{
		if( isScreenActive() ) postDelayed( new Runnable()
		{
			
			@Override
			public void run()
			{
				if( isScreenActive() ) runnable.run();
				
			}
		}, delay );
	}

	private boolean isScreenActive()
	{
		return iIsScreenActive;
	}

	private Context getContext()
	{
		return iContext;
	}
	
	public void setLevel( int aLevel )
	{
		iLevel = aLevel;
		// Shows the score, one less than the level.
		lblScore.setText( String.valueOf( iLevel-1 ) );
	}
	
	private boolean isSoundMute()
	{
		return getGamePreferences().getBoolean( "isSoundMute", false ); 
	}

	private void setSoundMute(boolean value)
	{
		getGamePreferencesEditor().putBoolean( "isSoundMute", value ).commit();
	}

	private void loadGame()
	{
		// Any failure, including bad JSON or a wrong value type, resets to level 1 with no saved
		// pattern.
		boolean loadingOK = false;
		try
		{
			SharedPreferences sp = getGamePreferences();
			iLevel = sp.getInt( PREF_LEVEL, 1 );
			// The pattern is stored as a JSON array of button indices, such as "[0,3,1]".
			JSONArray patternArray = new JSONArray( sp.getString( PREF_GAME_PATTERN, "[]" ) );
			iGamePattern.clear();				
			for( int i=0; i< patternArray.length(); ++i )
			{
				iGamePattern.add( patternArray.getInt( i ) );
			}
			loadingOK = true;
		}
		catch( Throwable t )
		{
			
		}
		finally
		{
			if( !loadingOK )
			{
				iLevel = 1;
				iGamePattern.clear();
			}
		}
		
		setLevel( iLevel );
		setHighScoreLabel();
	}

	private void setHighScoreLabel()
	{
		lblHighScore.setText( "Best: "+getUserHighScore() );
	}

	private void saveGame()
	{
		SharedPreferences.Editor editor = getGamePreferencesEditor();
		editor.putInt( PREF_LEVEL, iLevel );
		// Written synchronously with commit so the state is on disk when the panel is destroyed.
		JSONArray patternArray = new JSONArray( iGamePattern );
		editor.putString( PREF_GAME_PATTERN, patternArray.toString() );
		editor.commit();
	}


	private SharedPreferences.Editor getGamePreferencesEditor()
	{
		return getContext().getSharedPreferences( "simon-game", Context.MODE_PRIVATE ).edit();
	}
	
	/**
	 * Cached until onDestroy clears it; editors are taken from the same preferences file each
	 * time.
	 */
	private SharedPreferences getGamePreferences()
	{
		if( iGamePreferences == null )
		{
			iGamePreferences = getContext().getSharedPreferences( "simon-game", Context.MODE_PRIVATE );
		}
		return iGamePreferences;
	}

	private View findViewById(int aViewResId)
	{
		return iView.findViewById( aViewResId );
	}

	
	@Override
	public String getInstantShareMessage()
	{
		String shareMessage = "I'm playing Simon game in #SmartKeyboard and my score is [score]!\n" +
				"Try to beat me! keyboard-app.example";
		return shareMessage;
	}

	@Override
	public String getShareMessage() 
	{
		// The high score replaces the placeholder in the text.
		String shareMessage = "I'm playing Simon game in #SmartKeyboard and my highest score is [score]!\n" + 
				"Try to beat me! keyboard-app.example";
		return shareMessage.replace("[score]", ""+getUserHighScore());
	}

	/**
	 * Empty start and repeat callbacks, so the animation listeners above only need to define
	 * onAnimationEnd.
	 */
	private abstract class AnimationEndListener implements Animation.AnimationListener
	{

		@Override
		public void onAnimationStart( Animation animation )
		{
		}

		@Override
		public void onAnimationRepeat( Animation animation )
		{
		}
	}
	
}
