/*
 * Abstract base for a game panel. Subclasses supply scores, restart, pause, resume and started
 * state, and report game events through a GamePanelEvents listener. Two preferences, left-handed
 * mode and sound, are cached in nullable Boolean fields backed by the panel's shared preferences.
 * A getter loads the value from storage on its first call, and a setter writes both the cache and
 * storage. Text hooks for sharing and the result screens return null or simple defaults for
 * subclasses to override.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;

import com.evvofen.android.internal.R;

public abstract class GamePanel extends Panel
{
	//Preferences
	private static final boolean DEFALT_VAL_LEFT_HANDED_MODE = false;
	private static final boolean DEFALT_VAL_SOUND_ON = false;
	
	//Preferences during run time
	private Boolean iLeftHandedMode = null;
	/**
	 * Null means the value has not yet been read from preferences; the same holds for
	 * iLeftHandedMode above.
	 */
	private Boolean iSoundMode = null;
	
	private static final String PREF_LEFT_HANDED_MODE = "game-pref-left-handed-mode";
	private static final String PREF_SOUND_ON = "game-pref-sound_on";
	
	public static interface GamePanelEvents
	{
		public void onGameOver(boolean aLeftHandedMode);
		public void onGameWin(boolean aLeftHanded);
		public void onGamePaused(boolean aLeftHanded);
		public void onGameResumed(boolean aLeftHanded); //started/resumed
	}
	
	/**
	 * Null until setGamePanelEventsListener is called; subclasses read it directly.
	 */
	protected GamePanelEvents iListener;
	
	public GamePanel(Context aContext)
	{
		super(aContext);
	}
	
	
	public void setGamePanelEventsListener(GamePanelEvents aListener)
	{
		iListener = aListener;
	}
	
	
	public abstract int getUserHighScore();
	public abstract int getUserScore();
	
	//Game preferences -----------------------------------------------------
	public void setLeftHandedMode(boolean aLeftHanded)
	{
		// The cache is set first, so later reads skip storage; commit writes the change
		// synchronously before returning.
		iLeftHandedMode = Boolean.valueOf(aLeftHanded);
		
		getPanelSharedPreferences().edit().putBoolean(PREF_LEFT_HANDED_MODE, 
													  iLeftHandedMode.booleanValue()).commit();
	}
	
	public boolean isLeftHandedMode()
	{
		// Loaded only once; with nothing stored, the default false is used and then cached.
		if (iLeftHandedMode == null)
		{
			iLeftHandedMode = getPanelSharedPreferences().getBoolean(PREF_LEFT_HANDED_MODE, DEFALT_VAL_LEFT_HANDED_MODE); 
		}
		
		return iLeftHandedMode;
	}
	
	public void setSoundOn(boolean aOn)
	{
		iSoundMode = Boolean.valueOf(aOn);
		
		getPanelSharedPreferences().edit().putBoolean(PREF_SOUND_ON, 
													  iSoundMode.booleanValue()).commit();
	}
	
	public boolean isSoundOn()
	{
		if (iSoundMode == null)
		{
			iSoundMode = getPanelSharedPreferences().getBoolean(PREF_SOUND_ON, DEFALT_VAL_SOUND_ON); 
		}
		
		return iSoundMode;
	}
	//Game preferences -----------------------------------------------------
	
	
	public abstract void restartGame();
	public abstract void pauseGame();
	public abstract void resumeGame();
	public abstract boolean isGameStarted();
	
	public String getShareMessage()
	{
		return null;
	}
	
	public String getLevelName()
	{
		return null;
	}
	
	public String getInstantShareMessage()
	{
		return null;
	}
	
	//Game over / You won indicator screen
	public String getYouWonSubtitle()
	{
		return null;
	}
	
	
	public String getGameOverTitle()
	{
		return getString(R.string.games_lbl_game_over);
	}
	
	public String getScoreTitle(int aScore)
	{
		// The default title is just the number as text, so 42 gives "42".
		return String.valueOf(aScore);
	}
}
