/*
 * Hosts one GamePanel inside a FrameLayout sized to the keyboard height and switches among
 * full-size screens (start, paused, game over, landscape notice, settings, help, win and an
 * optional ad) by leaving one visible and hiding the rest; the paused screen is the one case where
 * the game stays visible behind it. Lifecycle calls are forwarded to the game panel. The game
 * reports the end of a round through the GamePanelEvents callbacks, which lead through the
 * optional ad screen to the game-over screen. A popup over the input view catches outside taps and
 * either pauses the game or hands control back through the ABC listener. Which screen is showing,
 * and the last score, go into a Bundle on save and are rebuilt in createGameViews, while per-game
 * colors and drawables come from GamesPropsRes, chosen by the game panel's class name.
 * setGamePanel must be called before onCreate.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListener;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ui.roboto.TextViewRobotoMedium;
import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.soda.SodaEvents;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.util.ArrayList;

/**
 * A Panel that wraps a GamePanel with menu screens, handles its events, and shares text through
 * the share bottom sheet and its listener callbacks.
 */
public class GameHostPanel extends Panel implements GamePanel.GamePanelEvents, GingerShareTextDialogListener
{
	private static final String TAG = GameHostPanel.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * Bundle keys written by onSaveState and read back in onCreate and createGameViews to decide
	 * which screen to rebuild.
	 */
	private static final String PREF_IS_GAME_STARTED = "host-is-game-started";
	private static final String PREF_IS_GAME_OVERED = "host-is-game-overed";
	private static final String PREF_IS_GAME_WIN = "host-is-game-win";
	private static final String PREF_IS_GAME_SETTINGS = "host-is-game-setting";
	private static final String PREF_BROKE_NEW_REC = "host-broke-new-rec";
	private static final String PREF_GAME_OVER_SCORE = "host-game-over-score";

	/**
	 * Delay in milliseconds before the end-of-game screen appears, and again before its score
	 * label is filled in.
	 */
	private static final int DELAY_ON_GAME_END_TRANSITION = 500;
	/**
	 * Milliseconds an ad screen stays up before it is dismissed in favour of the game-over screen.
	 */
	private static final long AD_TIME_AUTOMATIC_CLOSE = 8000L;

	private View gameViewPanel;
	private View startGameView;
	private View pausedGameView;
	private View endGameView;
	private View landscapeView;
	private View youWinView;
	/**
	 * Holds every screen stacked in one FrameLayout; its height is set to the keyboard height in
	 * onCreate and again on each onResume.
	 */
	private ViewGroup iViewsContainer;
	private View helpGameView;
	private View settingsView;
	/**
	 * Origin rectangle for the circular reveal and hide animations; it may be null, in which case
	 * the ViewUtils helpers decide whether a reveal can start.
	 */
	private Rect iFromViewRect;
	/**
	 * Every screen in the order getShownView searches it; the game view is kept at index 0, so a
	 * visible game is found before any overlay.
	 */
	private ArrayList<View> iGameViews;
	private GamePanel iGamePanel;
	/**
	 * Set only by GamesPropsRes.initGamesRes; static games get a top panel with ABC/Home buttons,
	 * and an outside tap on them returns to the keyboard instead of pausing.
	 */
	private boolean iIsStaticGame;
	/**
	 * Zero means no start time is recorded; initStartingTime writes it only while it is zero, and
	 * onDestroy resets it.
	 */
	private long iGameStartedAt = 0;
	private GamesPropsRes iGamesPropRes;
	private TextViewRobotoMedium iPauseTextView;
	/**
	 * Score of the last finished round, written by setGameOverData; instantShare prefers it over
	 * the live score whenever it is above zero.
	 */
	private int iRecentUserScore = 0;
	/**
	 * The screen that the landscape notice covered, restored when the device returns to portrait
	 * and used by onSaveState in place of the notice.
	 */
	private View lastShownView;
	private GameHostPanelActions iGameHostPanelActions;
	/**
	 * Null whenever no popup is up; both dismissInterceptWindow and the popup's own dismiss
	 * listener reset it, so showInterceptWindow can create a fresh one.
	 */
	InterceptTouchPopup iInterceptWindow;
	private View.OnClickListener iAbcClickListener;
	private View.OnClickListener iHomeClickListener;

	/**
	 * Screen that was visible when settings were opened; the Done button returns to it.
	 */
	private View viewToReturnWhenDoneSettings;

	private View iInputView;
	private KeyboardWindowProps iKeyboardWindowProps;
	/**
	 * Becomes true when the current ad request succeeds, and false again at the start of every
	 * generateAd call.
	 */
	private boolean adReady = false;

	private AdsManager iAdsManager = null;
	private View adView;
	private boolean iAdsOn;
	/**
	 * The pending auto-dismiss action for the ad screen; it is kept so an earlier timer can be
	 * cancelled before a new one is posted.
	 */
	private Runnable iAdsDismissRunnable;

	/**
	 * Supplies the keyboard height, which is read on create, on resume, for the popup and for the
	 * landscape log line.
	 */
	public interface KeyboardWindowProps
	{
		public int getKeyboardHeight();
	}

	/**
	 * Receives the instant-share message so it can be written into the text field.
	 */
	public interface GameHostPanelActions
	{
		public void commitText(String aText);
	}

	/**
	 * Runs on a tap on the intercept popup. On the game screen a static game returns to ABC, a
	 * started dynamic game pauses, and an unstarted one shows the start screen. On any other
	 * screen, including paused, a tap returns to ABC.
	 */
	private View.OnClickListener iOnOutsideClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View aOutsideView)
		{
			if (getShownView() == gameViewPanel)
			{
				if (isStaticGame())
				{
					returnToABC();
				}
				else
				{
					if (isGameStarted())
					{
						pauseGame();
					}
					else
					{
						showStartGame();
					}
				}
			}
			else
			{
				returnToABC();
			}
		}
	};

	private View.OnClickListener iOnAbcClickListener = new View.OnClickListener()
	{
		public void onClick(View aOnClick)
		{
			returnToABC();
		}
	};

	private View.OnClickListener iOnHomeClickListener = new View.OnClickListener()
	{
		public void onClick(View aOnClick)
		{
			returnToHome();
		}
	};

	/**
	 * Restarts the round from the game or paused screen; only the 2048 game shows a toast first.
	 */
	private View.OnClickListener iOnRestartGame = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			if (is2048())
			{
				Toast.makeText(iContext, R.string.toast_2048_your_game_was_restarted, Toast.LENGTH_SHORT).show();
			}
			restartGame();
		}
	};

	private View.OnClickListener iOnStartGame = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			startGame();
		}
	};

	/**
	 * The help screen's tag is a Boolean stored by openGameHelp before the screen is shown: true
	 * starts a new round and false resumes the current one.
	 */
	private View.OnClickListener iOnStartGameFromHelp = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			if ((Boolean) helpGameView.getTag())
			{
				startGame();
			}
			else
			{
				resumeGame();
			}
		}
	};

	private View.OnClickListener iOnResumeGame = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			resumeGame();
		}
	};

	private View.OnClickListener iOnOpenSettings = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			openGameSettings();
		}
	};

	private View.OnClickListener iOnOpenHelp = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			openGameHelp();
		}
	};

	private View.OnClickListener iOnOpenHelpFromGame = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			openGameHelp(false);
		}
	};

	private View.OnClickListener iOnInstantShare = new View.OnClickListener()
	{

		@Override
		public void onClick(View aView)
		{
			instantShare(false);
		}
	};

	private View.OnClickListener iOnInstantShareFromYouWin = new View.OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			instantShare(true);
		}
	};

	/**
	 * Records an invite, then shares. A view with no tag counts as a new record; the start
	 * screen's share button is tagged true, and the end screen's button is tagged by
	 * setGameOverData.
	 */
	private View.OnClickListener iOnShare = new View.OnClickListener()
	{
		@Override
		public void onClick(View aView)
		{
			AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.0F);
			boolean brokeNewRecord = (Boolean) (aView.getTag() != null ? aView.getTag() : true);
			shareGame(brokeNewRecord);
			SodaEvents.sendShareGameEvent(getGameName());
		}
	};

	/**
	 * Ads are enabled only when Definitions.ENABLE_ADS is set and the manager reports the
	 * "GAMES_ON_RESTART" placement as available; iAdsOn is fixed for the life of the panel.
	 */
	public GameHostPanel(final Context aContext, final View aInputView, KeyboardWindowProps aGameWindowProps)
	{
		super(aContext);

		if (Definitions.ENABLE_ADS)
		{
			this.iAdsManager = new AdsManager(iContext);
			this.iAdsOn = (iAdsManager.isAdsAvailableForAppPart("GAMES_ON_RESTART"));
		}
		else
		{
			iAdsOn = false;
		}

		iInputView = aInputView;
		iKeyboardWindowProps = aGameWindowProps;
	}

	public void setGamePanel(GamePanel aGamePanel)
	{
		iGamePanel = aGamePanel;
	}

	public void setInputView(View aInputView)
	{
		iInputView = aInputView;
	}

	public void setKeyboardWindowProps(KeyboardWindowProps aKeyboardWindowProps)
	{
		iKeyboardWindowProps = aKeyboardWindowProps;
	}

	public void setGameHostPanelActions(GameHostPanelActions aGameHostPanelActions)
	{
		iGameHostPanelActions = aGameHostPanelActions;
	}

	/**
	 * Resources must be loaded before any screen is built, because every create method reads
	 * iGamesPropRes. gameViewPanel is taken from the game before createGameViews, which may wrap
	 * it. The ad is requested last so that adView already exists.
	 */
	@Override
	public View onCreate(Bundle savedInstanceState)
	{
		if (iAdsOn)
		{
			iAdsManager.onStartUsing();
		}

		// Also sets iIsStaticGame, which createGameViews reads to decide whether to add the top
		// panel.
		iGamesPropRes = new GamesPropsRes();
		iGamesPropRes.initGamesRes();
		iRecentUserScore = 0;

		iViewsContainer = new FrameLayout(iContext);

		int keyboardHeight = iKeyboardWindowProps.getKeyboardHeight();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		iViewsContainer.setLayoutParams(params);
		iViewsContainer.setClickable(true);

		setGameContainerHeight();

		if (iGamePanel == null)
		{
			throw new NullPointerException("iGamePanel is null during GameHostPanel.onCreate() - Did you forgot to call setGamePanel with a GamePanel ?");
		}
		iGamePanel.setGamePanelEventsListener(this);
		Bundle savedInstanceStateForGame = null;

		// The game gets the saved state only if a round was running; otherwise it is created fresh
		// with null.
		if (savedInstanceState != null && savedInstanceState.getBoolean(PREF_IS_GAME_STARTED))
		{
			savedInstanceStateForGame = savedInstanceState;
		}
		iGamePanel.doCreate(savedInstanceStateForGame);

		gameViewPanel = iGamePanel.getView();

		createGameViews(savedInstanceState);

		// The container takes the start screen's background, so any area the screens do not cover
		// matches the game's theme.
		Drawable background = startGameView.getBackground();
		ViewUtils.setBackground(iViewsContainer, background);

		if (iAdsOn)
		{
			generateAd();
		}

		return iViewsContainer;
	}

	public void setOnAbcClickListener(View.OnClickListener aOnClick)
	{
		iAbcClickListener = aOnClick;
	}

	public void setOnHomeClickListener(View.OnClickListener aOnClick)
	{
		iHomeClickListener = aOnClick;
	}

	/**
	 * True for the paused overlay as well as the game itself, since getShownView reports paused
	 * whenever both are visible.
	 */
	public boolean isDuringGame()
	{
		final View view = getShownView();
		if (view != null && (view == pausedGameView || view == gameViewPanel))
		{
			return true;
		}
		return false;
	}

	@Override
	public void onStart()
	{
		iGamePanel.doStart();
	}

	/**
	 * Resizes to the current keyboard height, plays the entry animation, swaps the landscape
	 * notice in or out, and then resumes the game only if the game screen is what the user sees.
	 */
	@Override
	public void onResume()
	{
		iViewsContainer.getLayoutParams().height = iKeyboardWindowProps.getKeyboardHeight();

		View currView = getShownView();

		if (iView != null)
		{
			// The view is hidden first so the circular reveal from iFromViewRect starts from
			// nothing. If the reveal cannot start, a slide-up is played instead, and any error
			// simply leaves the view visible.
			ViewUtils.notifyWhenViewReadyInWindow(iView, new Runnable()
			{

				@Override
				public void run()
				{
					if (iView != null)
					{
						iView.setVisibility(View.INVISIBLE);
						try
						{
							boolean revealStarted = ViewUtils.startCircularRevealEffect(iContext, iView, iFromViewRect, false);
							if (!revealStarted)
							{
								iView.startAnimation(AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_slide_up_in));
							}
						}
						catch (Throwable t)
						{
							iView.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}

		boolean isLandscape = isLandscape();
		if (isLandscape)
		{
			// The covered screen is remembered only when the notice is not already up, so a second
			// landscape resume does not overwrite it with the notice itself.
			if (currView != landscapeView)
			{
				lastShownView = currView;
				printLandscape("onResume()");

				showView(landscapeView);
			}
		}
		else
		{
			// if we resume from landscape the game should be paused
			if (currView == landscapeView)
			{
				// Static games have no paused screen and are shown directly, as is every other
				// remembered screen; a null remembered view is ignored by showView.
				if (lastShownView == gameViewPanel && !isStaticGame())
				{
					showView(pausedGameView);
				}
				else
				{

					showView(lastShownView);
				}
			}
		}

		// The resume is posted so it runs after the visibility changes above. The check 250 ms
		// later pauses the game again if a menu screen is on top, and otherwise records the start
		// time.
		post(new Runnable()
		{

			@Override
			public void run()
			{
				iGamePanel.doResume();

				// check again shortly, and if the user doesn't see the game panel - pause the game
				postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						if (isGamePanelShown())
						{
							initStartingTime();
						}
						else
						{
							iGamePanel.doPause();
						}
					}
				}, 250);
			}
		});
	}

	@Override
	public void onPause()
	{
		// The popup is dismissed so it does not stay over the input view while the panel is
		// paused.
		iGamePanel.doPause();
		dismissInterceptWindow();
	}

	@Override
	public void onStop()
	{
		iGamePanel.doStop();
	}

	@Override
	public void onDestroy()
	{
		// Ad usage is released, the game is destroyed and the popup removed; then the start time
		// is cleared and the images of every screen are released.
		if (iAdsOn)
		{
			iAdsManager.onStopUsing();
		}

		iGamePanel.doDestroy();
		dismissInterceptWindow();

		if (iGameStartedAt != 0)
		{
			long totalGameTime = (System.currentTimeMillis() - iGameStartedAt) / 1000;
			iGamePanel.getName();
			iGameStartedAt = 0;
		}

		for (View view : iGameViews)
		{
			ViewUtils.clearImages(view);
		}
	}

	/**
	 * Plays the reverse circular hide toward iFromViewRect, or a slide-up-out if that cannot
	 * start, and runs the callback once the animation ends. When iView is null neither animation
	 * runs and the callback is not called.
	 */
	public void showEndAnimation(final Runnable runnable)
	{
		if (iView != null)
		{
			boolean didStartCircAnim = ViewUtils.endCircularRevalEffect(iView, iFromViewRect, runnable);
			if (!didStartCircAnim)
			{
				Animation animOut = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_slide_up_out);
				animOut.setAnimationListener(new ViewUtils.AnimationEndListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						if (runnable != null)
						{
							runnable.run();
						}
					}
				});
				iView.startAnimation(animOut);
			}
		}
	}

	/**
	 * Records whether a round was running and which end screen is up. The landscape notice is
	 * replaced by the screen it covers, so restoring in portrait brings back the real screen.
	 */
	@Override
	public void onSaveState(Bundle outState)
	{
		iGamePanel.onSaveState(outState);

		outState.putBoolean(PREF_IS_GAME_STARTED, isGameStarted());

		View shownView = getShownView();

		if (shownView == landscapeView)
		{
			shownView = lastShownView;
		}

		outState.putBoolean(PREF_IS_GAME_OVERED, shownView == endGameView);
		outState.putBoolean(PREF_IS_GAME_WIN, shownView == youWinView);
		outState.putBoolean(PREF_IS_GAME_SETTINGS, shownView == settingsView);

		// An ad screen is saved as game over, so restoring shows the score screen instead of the
		// ad.
		if (shownView == adView)
		{
			outState.putBoolean(PREF_IS_GAME_OVERED, true);
			outState.putBoolean(PREF_IS_GAME_STARTED, false); // the game is restarted while the ad is showing
		}

		// The tag exists only after a round has ended; its score and record flag are saved so the
		// game-over screen can be rebuilt without the game.
		if (endGameView.getTag() != null)
		{
			GameOverData data = (GameOverData) endGameView.getTag();

			outState.putBoolean(PREF_BROKE_NEW_REC, data.brokeNewRecored);
			outState.putInt(PREF_GAME_OVER_SCORE, data.userScore);

			if (adView != null && getShownView() == adView)
			{
				iGamePanel.restartGame();
			}
		}
	}


	@Override
	public void onLoadState(Bundle savedInstanceState)
	{
		iGamePanel.onLoadState(savedInstanceState);
	}

	/**
	 * Builds each screen once, adds them to the container in list order, and picks the first
	 * screen from the saved flags. Example: started true with over, win and settings false gives
	 * gamePaused true, so a dynamic game shows the game view first and then the paused screen on
	 * the next loop pass.
	 */
	private void createGameViews(Bundle savedInstanceState)
	{
		iGameViews = new ArrayList<View>();

		// On large tablets the game is placed inside a frame with corner images, and that frame
		// becomes gameViewPanel. A tap on the frame around the game pauses a running dynamic game.
		if (Utils.isTabletLarge(iContext))
		{
			View tabletsContainer = getLayoutInflater().inflate(R.layout.games_container_for_tablets, null);
			FrameLayout gameContainer = (FrameLayout) tabletsContainer.findViewById(R.id.gameContainer);
			gameContainer.addView(gameViewPanel);
			gameViewPanel = tabletsContainer;

			ImageView imageLeftcorner = (ImageView) tabletsContainer.findViewById(R.id.imageLeftcorner);
			ImageView imageRightcorner = (ImageView) tabletsContainer.findViewById(R.id.imageRightcorner);
			imageLeftcorner.setBackgroundResource(iGamesPropRes.imageLeftCornerForTablets);
			imageRightcorner.setBackgroundResource(iGamesPropRes.imageRightCornerForTablets);

			tabletsContainer.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View aView)
				{
					if(!isStaticGame())
		            {
		                if (isGameStarted()){					
		                    pauseGame();
		                }					
		            }
				}
			});
		}
		iGameViews.add(gameViewPanel);
		iGameViews.add(createStartView());
		iGameViews.add(createPausedView());
		iGameViews.add(createEndView());
		iGameViews.add(createLandscapeView());
		iGameViews.add(createSettingsView());
		iGameViews.add(createHelpView());
		iGameViews.add(createYouWinView());
		if (iAdsOn)
		{
			iGameViews.add(createAdView());
		}

		// A static game's view is wrapped with the ABC/Home top panel; the wrapper replaces the
		// game at index 0, so getShownView still finds the game first.
		if (isStaticGame())
		{
			iGameViews.remove(gameViewPanel);
			gameViewPanel = addTopPanel(gameViewPanel);
			if (iGamesPropRes.btnHomeInsideGame != 0)
			{
				ImageView btnHome = ((ImageView) gameViewPanel.findViewById(R.id.btnHome));
				if (btnHome != null)
				{
					btnHome.setImageResource(iGamesPropRes.btnHomeInsideGame);
				}
			}

			iGameViews.add(0, gameViewPanel);
		}

		// Restart and help buttons are looked up inside the game view itself, including any top
		// panel; a game without them is skipped.
		View btnRestart = gameViewPanel.findViewById(R.id.btnRestart);
		if (btnRestart != null)
		{
			btnRestart.setOnClickListener(iOnRestartGame);
		}

		View btnHelp = gameViewPanel.findViewById(R.id.btnHelp);
		if (btnHelp != null)
		{
			btnHelp.setOnClickListener(iOnOpenHelpFromGame);
		}

		for (View view : iGameViews)
		{
			iViewsContainer.addView(view);
		}

		// With no saved state all three flags stay false, so the start screen is chosen.
		boolean gameOvered = false;
		boolean gamePaused = false;
		boolean gameWin = false;
		if (savedInstanceState != null)
		{
			gameOvered = savedInstanceState.getBoolean(PREF_IS_GAME_OVERED);
			gameWin = savedInstanceState.getBoolean(PREF_IS_GAME_WIN);
			boolean gameSettings = savedInstanceState.getBoolean(PREF_IS_GAME_SETTINGS);
			boolean gameStarted = savedInstanceState.getBoolean(PREF_IS_GAME_STARTED);
			gamePaused = !gameOvered && !gameWin && !gameSettings && gameStarted;
		}

		View viewToShow = null;
		// Win is checked before game over because both flags can be saved together only through
		// the ad path; win takes priority.
		if (gameWin)
		{
			viewToShow = youWinView;
		}
		else if (gameOvered)
		{
			viewToShow = endGameView;
		}
		else if (gamePaused)
		{
			viewToShow = gameViewPanel;
		}
		else
		{
			viewToShow = startGameView;
		}

		// in some cases we want to present the panel before the actual paused state
		boolean showPausedView = false;
		if (gamePaused && !isStaticGame())
		{
			showPausedView = true;
		}

		// In landscape only the notice is shown, and the chosen screen, or the paused screen for a
		// dynamic game, is remembered for the return to portrait.
		if (isLandscape())
		{
			if (showPausedView)
			{
				viewToShow = pausedGameView;
			}
			lastShownView = viewToShow;
			printLandscape("startup");
			showView(landscapeView);
		}
		else
		{
			if (gameOvered)
			{
				// savedInstanceState is non-null here, because gameOvered can only be true when it
				// was read from a saved bundle.
				boolean brokeNewRecored = savedInstanceState.getBoolean(PREF_BROKE_NEW_REC);
				int score = savedInstanceState.getInt(PREF_GAME_OVER_SCORE);
				showGameOver(brokeNewRecored, score, false);
			}
			else
			{
				if (viewToShow == startGameView)
				{
					showStartGame();
				}
				else
				{
					if (viewToShow == youWinView)
					{
						prepareYouWinView();
					}
					showView(viewToShow);

					if (showPausedView)
					{
						// The paused screen is shown one loop pass after the game view, so the
						// game is set up and resumed once before it is paused behind the overlay.
						post(new Runnable()
						{

							@Override
							public void run()
							{
								showView(pausedGameView);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Wraps the game view in a parent FrameLayout filling its space and lays the top panel over
	 * it, with ABC and Home buttons wired to leave the game; the returned frame replaces the game
	 * view.
	 */
	private View addTopPanel(View gameView)
	{
		View topPanel = getLayoutInflater().inflate(R.layout.games_top_panel, null);
		FrameLayout frame = ViewUtils.wrapWithParent(gameView, true);
		frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(topPanel);

		topPanel.findViewById(R.id.btnAbc).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				returnToABC();
			}
		});

		topPanel.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				returnToHome();
			}
		});

		setTopPanelColors(topPanel);
		return frame;
	}

	private boolean isStaticGame()
	{
		return iIsStaticGame;
	}

	/**
	 * Hides every other screen and shows the target, then pauses the game unless the target is the
	 * game itself. The popup is removed first and re-created in the posted step, so its dim or
	 * clear look matches the new screen. A null target does nothing.
	 */
	private void showView(final View aView)
	{
		if (aView != null)
		{
			dismissInterceptWindow();

			for (View view : iGameViews)
			{
				if (view != aView)
				{
					view.setVisibility(View.GONE);
				}
			}

			aView.setVisibility(View.VISIBLE);
			// Paused is an overlay, so the game view stays visible under it; getShownView depends
			// on this pair to report paused.
			if (aView == pausedGameView)
			{
				// keep the game visible behind the paused view
				gameViewPanel.setVisibility(View.VISIBLE);
			}

			if (aView != gameViewPanel)
			{
				iGamePanel.doPause();
			}


			post(new Runnable()
			{
				@Override
				public void run()
				{
					// The resume is posted so it runs after the visibility change has been
					// applied.
					if (aView == gameViewPanel)
					{
						iGamePanel.doResume();
					}

					showInterceptWindow();
				}
			});
		}
	}

	/**
	 * Returns the first visible screen in iGameViews order, or null if none is visible. Because
	 * the game view is first, a paused game would be reported as the game, so the paused overlay
	 * is checked explicitly and returned instead.
	 */
	private View getShownView()
	{
		View retVal = null;
		for (View view : iGameViews)
		{
			if (view.getVisibility() == View.VISIBLE)
			{
				retVal = view;
				break;
			}
		}
		if (retVal == gameViewPanel && pausedGameView.getVisibility() == View.VISIBLE)
		{
			retVal = pausedGameView;
		}
		return retVal;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	}

	private void setGameContainerHeight()
	{
	}

	/**
	 * Built once and reused. The share button's tag is fixed at true, so sharing from the start
	 * screen is treated as a record, and the settings and help buttons are shown or hidden per
	 * game by setComponentsVisibility.
	 */
	private View createStartView()
	{
		if (startGameView != null)
		{
			return startGameView;
		}

		startGameView = getLayoutInflater().inflate(R.layout.games_starting_layout, null);

		View btnAbc = startGameView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) startGameView.findViewById(R.id.btnHome);
		View btnStartGame = startGameView.findViewById(R.id.btnStartGame);
		TextView lblScoreTitle = ((TextView) startGameView.findViewById(R.id.lblScoreTitle));
		TextView lblScore = (TextView) startGameView.findViewById(R.id.lblScore);

		ImageView btnSettings = (ImageView) startGameView.findViewById(R.id.btnSettings);
		ImageView btnHelp = (ImageView) startGameView.findViewById(R.id.btnHelp);
		View btnHelpBg = startGameView.findViewById(R.id.btnHelpBg);
		View btnSettingsBg = startGameView.findViewById(R.id.btnSettingsBg);

		ImageView btnShare = (ImageView) startGameView.findViewById(R.id.btnShare);
		btnShare.setTag(true);

		btnStartGame.setOnClickListener(iOnStartGame);
		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);
		btnShare.setOnClickListener(iOnShare);
		btnSettings.setOnClickListener(iOnOpenSettings);
		btnHelp.setOnClickListener(iOnOpenHelp);
		setTopPanelColors(startGameView);

		lblScoreTitle.setTextColor(iGamesPropRes.colorScoreTitle);
		lblScore.setTextColor(iGamesPropRes.colorScore);
		startGameView.findViewById(R.id.btnSettingsBg).setBackgroundResource(iGamesPropRes.btnSecondry);
		btnSettings.setImageResource(iGamesPropRes.btnSettingsImage);
		startGameView.findViewById(R.id.btnHelpBg).setBackgroundResource(iGamesPropRes.btnSecondry);
		btnHelp.setImageResource(iGamesPropRes.btnHelpImage);
		startGameView.findViewById(R.id.btnShareBg).setBackgroundResource(iGamesPropRes.btnSecondry);
		btnStartGame.setBackgroundResource(iGamesPropRes.btnStartGame);

		ImageView imagePlay = (ImageView) startGameView.findViewById(R.id.imagePlay);
		imagePlay.setImageResource(iGamesPropRes.playIcon);

		ImageView imageView = (ImageView) startGameView.findViewById(R.id.imageGameTitle);
		imageView.setImageResource(iGamesPropRes.imageGameTitle);
		btnShare.setImageResource(iGamesPropRes.btnShareImage);

		iGamesPropRes.setComponentsVisibility(btnSettingsBg, btnHelpBg);
		iGamesPropRes.setBackground(startGameView);

		return startGameView;
	}

	/**
	 * The Start button's result depends on the tag set by openGameHelp. Puzzle and Simon replace
	 * the help text with their own strings; other games keep the layout's text.
	 */
	private View createHelpView()
	{
		if (helpGameView != null)
		{
			return helpGameView;
		}
		helpGameView = getLayoutInflater().inflate(R.layout.games_help_layout, null);
		View btnAbc = helpGameView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) helpGameView.findViewById(R.id.btnHome);
		View btnStartGame = helpGameView.findViewById(R.id.btnStartGame);
		btnStartGame.setOnClickListener(iOnStartGameFromHelp);
		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);
		setTopPanelColors(helpGameView);

		btnStartGame.setBackgroundResource(iGamesPropRes.btnStartGame);

		TextView lblAction = (TextView) helpGameView.findViewById(R.id.lblAction);
		lblAction.setText(R.string.lbl_how_to_play);
		lblAction.setTextColor(iGamesPropRes.colorScoreTitle);

		helpGameView.findViewById(R.id.parent).setBackgroundColor(iGamesPropRes.colorBackground);

		ImageView imageView = (ImageView) helpGameView.findViewById(R.id.imageGameTitle);
		imageView.setImageResource(iGamesPropRes.imageGameTitle);
		ImageView imagePlay = (ImageView) helpGameView.findViewById(R.id.imagePlay);
		imagePlay.setImageResource(iGamesPropRes.playIcon);

		iGamesPropRes.setComponentsVisibility(null, helpGameView.findViewById(R.id.lblHelp));
		iGamesPropRes.setBackground(helpGameView);

		// The lblHelp lookup is repeated inside each branch and null-checked, since
		// setComponentsVisibility may already have hidden it.
		if (isPuzzle())
		{
			TextView lblHelp = (TextView) helpGameView.findViewById(R.id.lblHelp);
			if (lblHelp != null)
			{
				lblHelp.setText(R.string.lbl_puzzle_help);
			}
		}
		else if (isSimon())
		{
			TextView lblHelp = (TextView) helpGameView.findViewById(R.id.lblHelp);
			if (lblHelp != null)
			{
				lblHelp.setText(R.string.lbl_simon_help);
			}
		}

		return helpGameView;
	}

	/**
	 * Themes the shared top bar; a screen without a Home button or ABC label is skipped.
	 */
	private void setTopPanelColors(View aView)
	{
		ImageView btnHome = (ImageView) aView.findViewById(R.id.btnHome);
		TextView lblAbc = (TextView) aView.findViewById(R.id.lblAbc);

		if (btnHome != null)
		{
			btnHome.setImageResource(iGamesPropRes.btnHome);
		}

		if (lblAbc != null)
		{
			lblAbc.setTextColor(iGamesPropRes.colorLblAbc);
		}
	}

	/**
	 * Built once; Resume continues the round, and Restart reports the current session and starts
	 * over.
	 */
	private View createPausedView()
	{
		if (pausedGameView != null)
		{
			return pausedGameView;
		}

		pausedGameView = getLayoutInflater().inflate(R.layout.games_paused_layout, null);
		View btnAbc = pausedGameView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) pausedGameView.findViewById(R.id.btnHome);
		View btnResumeGame = pausedGameView.findViewById(R.id.btnResumeGame);
		ImageView btnRestart = (ImageView) pausedGameView.findViewById(R.id.btnRestart);
		btnRestart.setOnClickListener(iOnRestartGame);
		btnResumeGame.setOnClickListener(iOnResumeGame);

		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);

		ImageView imagePlay = (ImageView) pausedGameView.findViewById(R.id.imagePlay);
		imagePlay.setImageResource(iGamesPropRes.playIcon);

		btnRestart.setImageResource(iGamesPropRes.btnRestart);
		pausedGameView.findViewById(R.id.btnRestartBg).setBackgroundResource(iGamesPropRes.btnSecondry);

		TextView lblPlay = (TextView) pausedGameView.findViewById(R.id.lblPlay);
		lblPlay.setTextColor(iGamesPropRes.colorScoreTitle);

		TextView lblRestart = (TextView) pausedGameView.findViewById(R.id.lblRestart);
		lblRestart.setTextColor(iGamesPropRes.colorLblRestart);
		btnResumeGame.setBackgroundResource(iGamesPropRes.btnStartGame);

		return pausedGameView;
	}

	/**
	 * Built once. The win effect starts hidden and is turned on by setYouWinLayout only for a new
	 * record, while the share and instant-share buttons carry the record flag that setGameOverData
	 * tags on them.
	 */
	private View createEndView()
	{
		if (endGameView != null)
		{
			return endGameView;
		}

		endGameView = getLayoutInflater().inflate(R.layout.games_game_over_layout, null);
		View btnAbc = endGameView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) endGameView.findViewById(R.id.btnHome);
		View btnStartGameAgin = endGameView.findViewById(R.id.btnStartGameAgin);

		ImageView btnShare = (ImageView) endGameView.findViewById(R.id.btnShare);
		ImageView btnSettings = (ImageView) endGameView.findViewById(R.id.btnSettings);
		ImageView btnHelp = (ImageView) endGameView.findViewById(R.id.btnHelp);

		TextView lblScoreTitle = ((TextView) endGameView.findViewById(R.id.lblScoreTitle));
		TextView lblScore = (TextView) endGameView.findViewById(R.id.lblScore);

		endGameView.findViewById(R.id.imageWinEffect).setVisibility(View.GONE);

		btnStartGameAgin.setOnClickListener(iOnStartGame);
		btnShare.setOnClickListener(iOnShare);
		btnSettings.setOnClickListener(iOnOpenSettings);
		btnHelp.setOnClickListener(iOnOpenHelp);
		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);

		View btnShareAfterGameOver = endGameView.findViewById(R.id.btnShareAfterGameOver);
		btnShareAfterGameOver.setOnClickListener(iOnInstantShare);

		TextView lblGameMessage = (TextView) endGameView.findViewById(R.id.lblGameMessage);
		ImageView imageShareScore = (ImageView) endGameView.findViewById(R.id.imageShareScore);
		TextView lblShareText = (TextView) endGameView.findViewById(R.id.lblShareText);
		TextView lblNewHighScoreTitle = (TextView) endGameView.findViewById(R.id.lblNewHighScoreTitle);
		ImageView imageOnRightTitle = (ImageView) endGameView.findViewById(R.id.imageOnRightTitle);
		ImageView imageOnLeftTitle = (ImageView) endGameView.findViewById(R.id.imageOnLeftTitle);

		setTopPanelColors(endGameView);

		btnShare.setImageResource(iGamesPropRes.btnShareImage);

		endGameView.findViewById(R.id.btnShareBg).setBackgroundResource(iGamesPropRes.btnSecondry);
		endGameView.findViewById(R.id.btnSettingsBg).setBackgroundResource(iGamesPropRes.btnSecondry);
		endGameView.findViewById(R.id.btnHelpBg).setBackgroundResource(iGamesPropRes.btnSecondry);

		btnSettings.setImageResource(iGamesPropRes.btnSettingsImage);
		btnHelp.setImageResource(iGamesPropRes.btnHelpImage);

		lblScoreTitle.setTextColor(iGamesPropRes.colorScoreTitle);
		lblScore.setTextColor(iGamesPropRes.colorScore);
		btnStartGameAgin.setBackgroundResource(iGamesPropRes.btnStartGame);

		imageOnRightTitle.setImageResource(iGamesPropRes.imageOnRightTitle);
		imageOnLeftTitle.setImageResource(iGamesPropRes.imageOnLeftTitle);

		imageOnRightTitle.setVisibility(iGamesPropRes.imageOnRightTitle != 0 ? View.VISIBLE : View.GONE);
		imageOnLeftTitle.setVisibility(iGamesPropRes.imageOnLeftTitle != 0 ? View.VISIBLE : View.GONE);     

		btnShareAfterGameOver.setBackgroundResource(iGamesPropRes.btnShareAfterGameOver);
		imageShareScore.setImageResource(iGamesPropRes.imageShareScore);
		lblGameMessage.setTextColor(iGamesPropRes.colorLblGameMessage);
		lblShareText.setTextColor(iGamesPropRes.colorLblShareText);
		lblScore.setTextColor(iGamesPropRes.colorEndLblScore);

		ImageView imagePlay = (ImageView) endGameView.findViewById(R.id.imagePlay);
		imagePlay.setImageResource(iGamesPropRes.playIcon);
		lblNewHighScoreTitle.setTextColor(iGamesPropRes.colorLblNewHighScoreTitle);

		iGamesPropRes.setComponentsVisibility(endGameView.findViewById(R.id.btnSettingsBg), endGameView.findViewById(R.id.btnHelpBg));
		iGamesPropRes.setBackground(endGameView);

		// A one-character sample is measured with unspecified size and its height pinned, so the
		// label keeps its height when showGameOver blanks it before the delayed score appears. A
		// zero measurement leaves the layout height unchanged.
		lblScore.setText("8");
		lblScore.measure(0, 0);
		int lblScoreHeight = lblScore.getMeasuredHeight();
		if(lblScoreHeight>0)
		{
			lblScore.getLayoutParams().height = lblScoreHeight;
			lblScore.requestLayout();
		}
		return endGameView;
	}

	/**
	 * Built once; Keep Playing resumes the current round, and its share button sends the win
	 * version of the instant-share text.
	 */
	private View createYouWinView()
	{
		if (youWinView != null)
		{
			return youWinView;
		}

		youWinView = getLayoutInflater().inflate(R.layout.games_you_win_layout, null);

		TextView lblShareText = (TextView) youWinView.findViewById(R.id.lblShareText);
		ImageView imageShareScore = (ImageView) youWinView.findViewById(R.id.imageShareScore);

		View btnAbc = youWinView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) youWinView.findViewById(R.id.btnHome);
		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);

		youWinView.findViewById(R.id.btnKeepPlaying).setOnClickListener(iOnResumeGame);
		youWinView.findViewById(R.id.btnShareAfterGameOver).setOnClickListener(iOnInstantShareFromYouWin);

		youWinView.findViewById(R.id.btnShareAfterGameOver).setBackgroundResource(iGamesPropRes.btnShareAfterGameOver);

		imageShareScore.setImageResource(iGamesPropRes.imageShareScore);

		lblShareText.setTextColor(iGamesPropRes.colorLblShareText);
		btnHome.setImageResource(iGamesPropRes.btnHome);

		iGamesPropRes.setBackground(youWinView);
		setTopPanelColors(youWinView);

		return youWinView;
	}

	/**
	 * Shown whenever the device is in landscape; it only offers ABC and Home.
	 */
	private View createLandscapeView()
	{
		if (landscapeView != null)
		{
			return landscapeView;
		}

		landscapeView = getLayoutInflater().inflate(R.layout.games_landscape_not_supported_layout, null);
		View btnAbc = landscapeView.findViewById(R.id.btnAbc);
		ImageView btnHome = (ImageView) landscapeView.findViewById(R.id.btnHome);
		btnAbc.setOnClickListener(iOnAbcClickListener);
		btnHome.setOnClickListener(iOnHomeClickListener);

		ImageView imageLandscapeMode = (ImageView) landscapeView.findViewById(R.id.imagelandscapeMode);
		imageLandscapeMode.setImageResource(iGamesPropRes.imageLandscapeMode);
		TextView lblLandTitle = (TextView) landscapeView.findViewById(R.id.lblLandTitle);
		lblLandTitle.setTextColor(iGamesPropRes.colorLblLandTitle);

		setTopPanelColors(landscapeView);
		iGamesPropRes.setBackground(landscapeView);

		return landscapeView;
	}

	/**
	 * Does nothing once the panel is destroyed, or if a popup already exists. Over the game the
	 * popup is dimmed with black at alpha 0x55 (about one third) and shows the tap-to-pause text;
	 * on menu screens it is fully transparent. It is anchored to the input view when one was
	 * given, and otherwise to this panel's view.
	 */
	private void showInterceptWindow()
	{
		if (isDestroied())
		{
			return;
		}

		if (iInterceptWindow == null)
		{
			iInterceptWindow = new InterceptTouchPopup(iContext, iKeyboardWindowProps);

			FrameLayout parent = iInterceptWindow.getContentView();
			iPauseTextView = new TextViewRobotoMedium(iContext);
			iPauseTextView.setText(R.string.games_tap_to_pause_state);
			iPauseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iContext.getResources().getDimensionPixelSize(R.dimen.games_pause_state_text_size));
			iPauseTextView.setTextColor(Color.WHITE);
			iPauseTextView.setClickable(false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			parent.addView(iPauseTextView, params);

			iInterceptWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					// Clearing the field lets the next showView build a new popup after a
					// dismissal from any source.
					iInterceptWindow = null;
				}
			});

			iInterceptWindow.setOnClickListener(iOnOutsideClick);
			if(isGamePanelShown())
			{
				iInterceptWindow.setBackgroundColor(0x55000000);
				if(iPauseTextView!=null)
				{
					iPauseTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				iInterceptWindow.setBackgroundColor(Color.TRANSPARENT);
				if(iPauseTextView!=null)				
				{
					iPauseTextView.setVisibility(View.INVISIBLE);

				}
			}
			if (iInputView != null)
			{
				iInterceptWindow.show(iInputView);
			}
			else
			{
				iInterceptWindow.show(getView());
			}
		}
	}

	/**
	 * Errors from dismissing, for example after the window has already gone, are ignored, and the
	 * field is cleared either way.
	 */
	private void dismissInterceptWindow()
	{
		if (iInterceptWindow != null)
		{
			try
			{
				iInterceptWindow.dismiss();
			}
			catch (Throwable t)
			{
			}
		}
		iInterceptWindow = null;
	}

	/**
	 * Reports the abandoned round with its current score as not a record before resetting it. The
	 * game view is shown only if needed, since showView would otherwise pause and re-post a
	 * resume.
	 */
	private void restartGame()
	{
		informEndSession(iGamePanel.getName(), iGamePanel.getUserScore(), false, iGamePanel.getLevelName());
		initStartingTime();
		iGamePanel.restartGame();
		if (getShownView() != gameViewPanel)
		{
			showView(gameViewPanel);
		}
		iGamePanel.resumeGame();
	}

	/**
	 * Sends the summary and play events and bumps the generic session counter. Copter, Pong, 2048
	 * and Snake also bump their own session counters and append the score; Puzzle and Simon get
	 * only the generic counter.
	 */
	private void informEndSession(String name, int score, boolean highscore, String levelName)
	{
		BIEvents.sendGamesSessionSummary(name, score, highscore, levelName);
		AppsFlyerEvents.sendGamesPlay();
        AppController.getInstance().getUserUsageData().onGameSession.dispatchEvent();
        if (isCopter())
        {
        	AppController.getInstance().getUserUsageData().onGameSessionCopter.dispatchEvent();
        	AppController.getInstance().getUserUsageData().onGameScoreCopter.append(score);
        }
        else if(isPong())
        {
        	AppController.getInstance().getUserUsageData().onGameSessionSquash.dispatchEvent();
        	AppController.getInstance().getUserUsageData().onGameScoreSquash.append(score);        	
        }
        else if(is2048())
        {
        	AppController.getInstance().getUserUsageData().onGameSession2048.dispatchEvent();
        	AppController.getInstance().getUserUsageData().onGameScore2048.append(score);        	
        }
        else if(isSnake())
        {
        	AppController.getInstance().getUserUsageData().onGameSessionSnake.dispatchEvent();
        	AppController.getInstance().getUserUsageData().onGameScoreSnake.append(score);        	
        }
	}

	/**
	 * A new round always restarts the game first; showView posts a resume as well, so the game is
	 * resumed directly and again after layout.
	 */
	private void startGame()
	{
		initStartingTime();
		iGamePanel.restartGame();
		showView(gameViewPanel);
		iGamePanel.resumeGame();
		SodaEvents.sendPlayGameEvent(getGameName());
	}

	/**
	 * The game is paused before the overlay is shown; showView would also pause it, but only
	 * through doPause.
	 */
	private void pauseGame()
	{
		iGamePanel.pauseGame();
		showView(pausedGameView);
		pausedGameView.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
	}

	private void resumeGame()
	{
		showView(gameViewPanel);
		iGamePanel.resumeGame();
	}

	/**
	 * Does nothing when no listener is set. The listener receives a null view, so it must not read
	 * its argument.
	 */
	private void returnToABC()
	{
		if (iAbcClickListener != null)
		{
			dismissInterceptWindow();
			iAbcClickListener.onClick(null);
		}
	}

	private void returnToHome()
	{
		if (iHomeClickListener != null)
		{
			dismissInterceptWindow();
			iHomeClickListener.onClick(null);
		}
	}

	@Override
	public void onGamePaused(boolean aPausedByUser)
	{
	}

	@Override
	public void onGameResumed(boolean aResumedByUser)
	{
	}

	/**
	 * The result screen appears after DELAY_ON_GAME_END_TRANSITION, and goes through the ad path
	 * when ads are on.
	 */
	@Override
	public void onGameOver(final boolean aBrokeNewRecord)
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showAdInsteadOfEndGame(aBrokeNewRecord);
			}
		}, DELAY_ON_GAME_END_TRANSITION);
	}

	/**
	 * The start screen shows the stored high score, read fresh each time it is displayed.
	 */
	private void showStartGame()
	{
		TextView lblScore = (TextView) startGameView.findViewById(R.id.lblScore);
		lblScore.setText(String.valueOf(iGamePanel.getUserHighScore()));

		showView(startGameView);
	}

	/**
	 * A new record shows the high score, and otherwise the score of this round; both are read from
	 * the game before it is restarted.
	 */
	private void showGameOver(boolean aBrokeNewRecord)
	{
		showGameOver(aBrokeNewRecord, aBrokeNewRecord ? iGamePanel.getUserHighScore() : iGamePanel.getUserScore(), true);
	}

	/**
	 * aJustOver is true for a round that just ended, and false when rebuilding from saved state.
	 * The layout swap and fade happen at once, while the score text arrives
	 * DELAY_ON_GAME_END_TRANSITION later. Only a just-ended round is reported, so a restored
	 * screen is not counted twice.
	 */
	private void showGameOver(final boolean aBrokeNewRecord, final int aScore, final boolean aJustOver)
	{

		final TextView lblScore = (TextView) endGameView.findViewById(R.id.lblScore);
		setGameOverData(aBrokeNewRecord, aScore, aJustOver);
		// The title is changed only for an ordinary score; the new-record layout keeps its own
		// title. A restored screen uses the plain score title instead of the game's game-over
		// text.
		if (!aBrokeNewRecord)
		{
			String s;
			if (aJustOver)
			{
				s = iGamePanel.getGameOverTitle();
			}
			else
			{
				s = getString(R.string.games_title_normal_score);
			}
			((TextView) endGameView.findViewById(R.id.lblScoreTitle)).setText(s);
		}

		// The label is blanked so the old score is not seen during the delay; its pinned height
		// from createEndView keeps the layout steady.
		lblScore.setText("");
		endGameView.findViewById(R.id.gameOverLayout).setVisibility(aBrokeNewRecord ? View.GONE : View.VISIBLE);
		endGameView.findViewById(R.id.newHighScoreLayout).setVisibility(aBrokeNewRecord ? View.VISIBLE : View.GONE);
		showView(endGameView);
		endGameView.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));

		ImageView imageShareScore = (ImageView) endGameView.findViewById(R.id.imageShareScore);
		TextView lblShareText = (TextView) endGameView.findViewById(R.id.lblShareText);

		// setYouWinLayout may override this with the high-score color when a record was broken.
		lblScore.setTextColor(iGamesPropRes.colorScore);
		iGamesPropRes.setYouWinLayout(aBrokeNewRecord, lblScore, imageShareScore, lblShareText);

		postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// Skipped if the panel's view is gone by the time the delay expires.
				if (getView() != null)
				{
					final CharSequence score = iGamePanel.getScoreTitle(aScore);
					// Long score titles get half the text size; for example an 11-character title
					// is drawn at half of games_score_text_size, while a 10-character one keeps
					// the full size.
					if (score.length() > 10)
					{
						lblScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, getView().getResources().getDimension(R.dimen.games_score_text_size) / 2);
					}
					else
					{
						lblScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, getView().getResources().getDimension(R.dimen.games_score_text_size));
					}
					lblScore.setText(score);

					if (aJustOver || aBrokeNewRecord)
					{
						lblScore.startAnimation(AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_popup_dialog_in));
					}
					// The game is reset here so the next Start or restore begins a fresh round;
					// the score was already captured in aScore.
					iGamePanel.restartGame(); 
				}
			}
		}, DELAY_ON_GAME_END_TRANSITION);

		if (aJustOver)
		{
			informEndSession(iGamePanel.getName(), aScore, aBrokeNewRecord, iGamePanel.getLevelName());
		}
	}

	protected void openCharts()
	{
		Toast.makeText(iContext, "Not available", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Remembers the current screen for the Done button and syncs the handedness buttons with the
	 * game's current mode before showing settings.
	 */
	private void openGameSettings()
	{
		viewToReturnWhenDoneSettings = getShownView();
		boolean isLeftHandedMode = iGamePanel.isLeftHandedMode();
		settingsView.findViewById(R.id.btnLeftHanded).setSelected(isLeftHandedMode);
		settingsView.findViewById(R.id.btnRightHanded).setSelected(!isLeftHandedMode);
		showView(settingsView);
	}

	private void openGameHelp()
	{
		openGameHelp(true);
	}

	/**
	 * true, from the start or end screen, makes the help screen's Start begin a new round; false,
	 * from the in-game help button, makes it resume.
	 */
	private void openGameHelp(boolean doRestart)
	{
		helpGameView.setTag(doRestart);
		showView(helpGameView);
	}

	/**
	 * Built once. The hand buttons act as a radio pair and call setLeftHandedMode, the sound
	 * button toggles its own selected state and passes it to setSoundOn, and Done shows
	 * viewToReturnWhenDoneSettings.
	 */
	private View createSettingsView()
	{
		View view = getLayoutInflater().inflate(R.layout.games_settings_layout, null);
		if (settingsView != null)
		{
			return settingsView;
		}

		iGamesPropRes.setBackground(view);

		view.findViewById(R.id.line1).setBackgroundColor(iGamesPropRes.colorLinesSetting);
		view.findViewById(R.id.line2).setBackgroundColor(iGamesPropRes.colorLinesSetting);
		final View btnLeftHanded = view.findViewById(R.id.btnLeftHanded);
		final View btnRightHanded = view.findViewById(R.id.btnRightHanded);

		// Only the default game branch sets isLeftAndRightHandedGame, so the hand choice is hidden
		// for every named game.
		if (!iGamesPropRes.isLeftAndRightHandedGame)
		{
			view.findViewById(R.id.handsParent).setVisibility(View.GONE);
		}
		// Right-handed is preselected; openGameSettings corrects it from the game before the
		// screen is shown.
		btnRightHanded.setSelected(true);

		btnLeftHanded.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(true);
				btnRightHanded.setSelected(false);
				iGamePanel.setLeftHandedMode(true);
			}
		});

		btnRightHanded.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(true);
				btnLeftHanded.setSelected(false);
				iGamePanel.setLeftHandedMode(false);
			}
		});

		final View btnSound = view.findViewById(R.id.btnSound);
		btnSound.setBackgroundResource(iGamesPropRes.settingSwitchImage);
		btnSound.setSelected(iGamePanel.isSoundOn());
		btnSound.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(!view.isSelected());
				iGamePanel.setSoundOn(view.isSelected());
			}
		});

		view.findViewById(R.id.btnAbc).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				returnToABC();
			}
		});

		view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showView(viewToReturnWhenDoneSettings);
			}
		});

		settingsView = view;
		return view;
	}

	/**
	 * Does nothing without GameHostPanelActions. The game's own message is used when it supplies
	 * one, otherwise the win or normal string. Placeholders are then filled, so "[score]" becomes
	 * "120" for a last score of 120, and the text is committed.
	 */
	protected void instantShare(boolean aFromYouWin)
	{
		if (iGameHostPanelActions != null)
		{
			String name = iGamePanel.getName();
			String score = "";
			// A last score of 0, as after a zero-point round or before any round, falls back to
			// the game's live score.
			if (iRecentUserScore > 0)
			{
				score = String.valueOf(iRecentUserScore);
			}
			else
			{
				score = String.valueOf(iGamePanel.getUserScore());
			}
			String message = iGamePanel.getInstantShareMessage();

			if (message == null)
			{
				if (aFromYouWin)
				{
					message = getString(R.string.share_game_instant_share_you_win_text);
				}
				else
				{
					message = getString(R.string.share_game_instant_share_text);
				}
			}

			message = message.replace("[score]", score).replace("[game name]", name);

			iGameHostPanelActions.commitText(message);
			BIEvents.sendInstantShare("Games", GingerCandidateView.iPackageName, name);
		}
	}

	/**
	 * Always shares the high score, regardless of the record flag. The title and message get the
	 * same placeholder substitution as instant share, and the bottom sheet is bound to the input
	 * view's window token, so iInputView must be set here.
	 */
	protected void shareGame(boolean aBrokeNewRecord)
	{
		String name = iGamePanel.getName();
		String score = "";

		score = String.valueOf(iGamePanel.getUserHighScore());

		String title = getString(R.string.share_game_title);
		String message = iGamePanel.getShareMessage();

		if (message == null)
		{
			message = getString(R.string.share_game_message);
		}

		title = title.replace("[score]", score).replace("[game name]", name);
		message = message.replace("[score]", score).replace("[game name]", name);

		String link = getString(R.string.share_game_link);

		ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(iContext);
		final ShareUsingBottomSheet share = builder.setGingerShareTextDialogListener(this).setText(message).setSubject(title).setThemeUrl(link).setToken(iInputView.getWindowToken()).create();

		share.show();

		// The popup's dismiss listener is replaced so that closing the popup also closes the share
		// sheet; dismissInterceptWindow still clears the field itself.
		if (iInterceptWindow != null)
		{
			iInterceptWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					share.dismiss();
				}
			});
		}
	}

	/**
	 * False while paused, because getShownView reports the paused overlay rather than the game.
	 */
	private boolean isGamePanelShown()
	{
		View shownView = getShownView();
		if(shownView!=null && shownView == gameViewPanel)
		{
			return true;
		}
		return false;
	}

	public boolean isGameStarted()
	{
		return iGamePanel.isGameStarted();
	}

	public String getGameId()
	{
		return iGamePanel.getId();
	}

	public String getGameName()
	{
		return iGamePanel.getName();
	}

	public boolean isBrightGame()
	{
		return is2048();
	}

	/**
	 * The game kind is found by a substring of the game panel's class name; this match is
	 * case-sensitive, as are the others except isSimon, which lower-cases the name first.
	 */
	public boolean is2048()
	{
		return iGamePanel.getClass().getName().contains("2048");
	}

	public boolean isPuzzle()
	{
		return iGamePanel.getClass().getName().contains("puzzle");
	}

	public boolean isSimon()
	{
		return iGamePanel.getClass().getName().toLowerCase().contains("simon");
	}

	public boolean isSnake()
	{
		return iGamePanel.getClass().getName().contains("snake");
	}

	public boolean isCopter()
	{
		return iGamePanel.getClass().getName().contains("copter");
	}

	public boolean isPong()
	{
		return iGamePanel.getClass().getName().contains("pong");
	}

	/**
	 * Called by the share sheet once an app is chosen; it logs the share and bumps the game-share
	 * counter.
	 */
	@Override
	public void TextSharedViaApp(String AppName, String aPresentingTool)
	{
		BIEvents.sendShareRequest("Games", AppName, iGamePanel.getName());
		AppController.getInstance().getUserUsageData().onGameShare.dispatchEvent();
	}

	@Override
	public void TextSharedViaAppLater()
	{
	}

	private boolean isLandscape()
	{
		return Utils.isLandsacpeMode(iContext);
	}

	/**
	 * Keeps the earliest start: later calls leave a non-zero time unchanged until onDestroy resets
	 * it.
	 */
	private void initStartingTime()
	{
		if (iGameStartedAt == 0)
		{
			iGameStartedAt = System.currentTimeMillis();
		}
	}

	/**
	 * Shows the win screen after 500 ms; aCanResume is not consulted, and Keep Playing always
	 * tries to resume.
	 */
	@Override
	public void onGameWin(boolean aCanResume)
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				prepareYouWinView();
				showView(youWinView);
			}
		}, 500);
	}

	/**
	 * The subtitle comes from the game on each show; an empty one hides the line so no blank gap
	 * remains.
	 */
	private void prepareYouWinView()
	{
		if (youWinView != null)
		{
			TextView tx = (TextView) youWinView.findViewById(R.id.lblYouWinSubtitle);
			if (tx != null)
			{
				String youWon = iGamePanel.getYouWonSubtitle();
				if (Utils.isEmpty(youWon))
				{
					tx.setVisibility(View.GONE);
				}
				else
				{
					tx.setVisibility(View.VISIBLE);
					tx.setText(youWon);
				}
			}
		}
	}

	private void printLandscape(String aFrom)
	{
		Log.d("Robin", "put landscape from " + aFrom + ". KB height is: " + iKeyboardWindowProps.getKeyboardHeight());
	}

	/**
	 * Must be set before onResume for the reveal to start from this rectangle.
	 */
	public void setFromViewRect(Rect aRect)
	{
		iFromViewRect = aRect;
	}

	/**
	 * Per-game resource ids and colors read by every create method. As an inner class it reads the
	 * game-kind checks and writes the host's iIsStaticGame. A field a game leaves at 0 means no
	 * resource; for example, imageOnRightTitle of 0 hides that image in createEndView.
	 */
	public class GamesPropsRes
	{
		public int btnSettings;
		public int btnHelpImage;
		public int btnRestart;
		public int btnHome;
		public int btnHomeInsideGame;
		public int playIcon;
		public int colorScore;
		public int btnShareImage;
		public int colorScoreTitle;
		public int colorLblRestart;
		public int btnSecondry;
		public int colorBackground;
		public int imageGameTitle;
		public int btnStartGame;
		public int btnSettingsImage;
		public int colorLblAbc;
		public int imageOnRightTitle;
		public int imageOnLeftTitle;
		public int btnShareAfterGameOver;
		public int btnShareAfterGameOverHighScore;
		public int imageShareHighScore;
		public int imageShareScore;

		public int colorEndLblScore;
		public int colorLblGameMessage;

		public int colorLblShareText;
		public int colorLblLandTitle;
		public int colorLblNewHighScoreTitle;
		public int colorLblHighScore;
		public int imageLandscapeMode;
		public int imageLeftCornerForTablets;
		public int imageRightCornerForTablets;
		private boolean enableHelpButton;
		private boolean enableSettingsButton;
		public int settingSwitchImage;
		public int colorLinesSetting;
		public boolean isLeftAndRightHandedGame = false;

		/**
		 * The first matching check wins, in the order Simon, puzzle, copter, 2048, snake. Any
		 * other class takes the last branch, which is the only one that enables handedness. Snake
		 * and copter store a drawable id in colorBackground, which setBackground handles
		 * separately.
		 */
		public void initGamesRes()
		{
			if (isSimon())
			{
				iIsStaticGame = true;
				colorScoreTitle = iContext.getResources().getColor(R.color.games_simon_text_color_score_title);
				colorScore = iContext.getResources().getColor(R.color.games_simon_text_color_score_value);
				colorLblRestart = iContext.getResources().getColor(R.color.games_simon_text_color);
				btnSecondry = R.drawable.btn_games_play_simon;
				btnHelpImage = R.drawable.help_icon_simon;
				colorBackground = iContext.getResources().getColor(R.color.games_simon_background_color);
				imageGameTitle = R.drawable.games_simon_logo;
				playIcon = R.drawable.play_icon_simon;
				btnShareImage = R.drawable.share_icon_simon;
				btnStartGame = R.drawable.btn_games_play_simon;
				btnHome = R.drawable.games_copter_back_icon;
				btnHomeInsideGame = R.drawable.games_copter_back_icon;
				colorLblAbc = iContext.getResources().getColor(R.color.games_simon_text_color);
				imageOnRightTitle = 0;
				imageOnLeftTitle = 0;

				btnShareAfterGameOver = R.drawable.games_simon_invite_a_freind_btn;
				btnShareAfterGameOverHighScore = R.drawable.games_simon_invite_a_freind_btn;
				imageShareHighScore = R.drawable.games_simon_share_high_score_icon;
				imageShareScore = R.drawable.games_simon_share_high_score_icon;

				colorLblGameMessage = iContext.getResources().getColor(R.color.games_simon_lbl_game_message_color);
				colorLblShareText = iContext.getResources().getColor(R.color.games_simon_lbl_share_text_color);
				colorEndLblScore = iContext.getResources().getColor(R.color.games_simon_lbl_score_title);
				colorLblNewHighScoreTitle = iContext.getResources().getColor(R.color.games_simon_new_high_score_title_color);
				imageLandscapeMode = R.drawable.games_copter_landscape_mode;
				colorLblLandTitle = iContext.getResources().getColor(R.color.games_simon_text_color);
				colorLblHighScore = iContext.getResources().getColor(R.color.games_simon_text_color_score_value);
				
				imageLeftCornerForTablets = R.drawable.games_snake_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_snake_padding_triangle_right;

				enableSettingsButton = false;
				enableHelpButton = true;
			}
			else if (isPuzzle())
			{
				iIsStaticGame = true;
				colorScoreTitle = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				colorScore = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				colorLblRestart = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				btnSecondry = R.drawable.games_puzzle_secondry_btn;
				colorBackground = iContext.getResources().getColor(R.color.games_puzzle_background_color);
				imageGameTitle = R.drawable.games_puzzle_logo;
				playIcon = R.drawable.play_icon_puzzle;
				btnShareImage = R.drawable.share_icon_puzzle;
				btnStartGame = R.drawable.btn_games_play_puzzle;
				btnHome = R.drawable.games_copter_back_icon;
				btnHomeInsideGame = R.drawable.games_2048_back_icon;
				colorLblAbc = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				imageOnRightTitle = 0;
				imageOnLeftTitle = 0;

				btnShareAfterGameOver = R.drawable.games_puzzle_invite_a_freind_btn;
				btnShareAfterGameOverHighScore = R.drawable.games_puzzle_invite_a_freind_btn;
				imageShareHighScore = R.drawable.games_copter_share_high_score_icon;
				imageShareScore = R.drawable.games_copter_share_high_score_icon;

				colorLblGameMessage = iContext.getResources().getColor(R.color.games_puzzle_lbl_game_message_color);
				colorLblShareText = iContext.getResources().getColor(R.color.games_puzzle_lbl_share_text_color);
				colorEndLblScore = iContext.getResources().getColor(R.color.games_puzzle_lbl_score_title);
				colorLblNewHighScoreTitle = iContext.getResources().getColor(R.color.games_puzzle_new_high_score_title_color);
				imageLandscapeMode = R.drawable.games_copter_landscape_mode;
				colorLblLandTitle = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				colorLblHighScore = iContext.getResources().getColor(R.color.games_puzzle_text_color);
				imageLeftCornerForTablets = R.drawable.games_2048_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_2048_padding_triangle_right;

				enableSettingsButton = false;
				enableHelpButton = false;
			}
			else if (isCopter())
			{
				iIsStaticGame = false;
				colorScoreTitle = Color.WHITE;
				colorScore = Color.WHITE;

				colorLblRestart = iContext.getResources().getColor(R.color.games_copter_lbl_restart_color);
				btnSettingsImage = R.drawable.games_copter_settings_icon;
				btnSecondry = R.drawable.games_copter_circle_secondary_btn;
				colorBackground = R.drawable.games_copter_bg;
				imageGameTitle = R.drawable.games_copter_logo;
				playIcon = R.drawable.games_copter_play_icon;
				btnShareImage = R.drawable.games_copter_share_icon;
				btnStartGame = R.drawable.games_copter_circle_main_btn;
				btnHome = R.drawable.games_copter_back_icon;
				colorLblAbc = Color.WHITE;
				btnRestart = R.drawable.games_copter_restart_icon;
				imageOnRightTitle = R.drawable.games_copter_new_high_score_icon_right;
				imageOnLeftTitle = R.drawable.games_copter_new_high_score_icon_left;

				btnShareAfterGameOver = R.drawable.games_copter_invite_a_freind_btn;
				btnShareAfterGameOverHighScore = R.drawable.games_copter_invite_a_freind_btn_high_score;
				imageShareHighScore = R.drawable.games_copter_share_high_score_icon;
				imageShareScore = R.drawable.games_copter_share_score_icon;

				colorLblGameMessage = Color.WHITE;
				colorLblShareText = Color.BLACK;
				
				colorEndLblScore = Color.WHITE;

				colorLblNewHighScoreTitle = Color.WHITE;

				imageLandscapeMode = R.drawable.games_copter_landscape_mode;
				colorLblLandTitle = Color.WHITE;
				colorLblHighScore = Color.WHITE;

				colorLinesSetting = iContext.getResources().getColor(R.color.games_copter_settings_lines_color);
				settingSwitchImage = R.drawable.copter_settings_sound_btn_background;

				imageLeftCornerForTablets = R.drawable.games_copter_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_copter_padding_triangle_right;

				enableSettingsButton = true;
				enableHelpButton = false;

			}
			else if (is2048())
			{
				iIsStaticGame = true;
				colorScoreTitle = iContext.getResources().getColor(R.color.games_2048_text_color);
				colorScore = iContext.getResources().getColor(R.color.games_2048_text_color);
				colorLblRestart = iContext.getResources().getColor(R.color.games_2048_text_color);
				btnSecondry = R.drawable.games_2048_secondry_btn;
				colorBackground = iContext.getResources().getColor(R.color.games_2048_background_color);
				imageGameTitle = R.drawable.logo_2048;
				playIcon = R.drawable.play_icon_2048;
				btnShareImage = R.drawable.share_icon_2048;
				btnStartGame = R.drawable.btn_games_play_2048;
				btnHome = R.drawable.games_2048_back_icon;
				colorLblAbc = iContext.getResources().getColor(R.color.games_abc_text_color_dark);
				imageOnRightTitle = R.drawable.games_2048_new_high_score_icon;
				imageOnLeftTitle = R.drawable.games_2048_new_high_score_icon;

				btnShareAfterGameOver = R.drawable.games_2048_invite_a_freind_btn;
				imageShareScore = R.drawable.games_2048_share_score_icon;
				colorLblGameMessage = iContext.getResources().getColor(R.color.games_2048_lbl_game_message_color);
				colorLblShareText = iContext.getResources().getColor(R.color.games_2048_lbl_share_text_color);
				colorEndLblScore = iContext.getResources().getColor(R.color.games_2048_lbl_score_title);
				colorLblNewHighScoreTitle = iContext.getResources().getColor(R.color.games_2048_new_high_score_title_color);
				imageLandscapeMode = R.drawable.landscape_mode_icon_2048;
				colorLblLandTitle = iContext.getResources().getColor(R.color.games_abc_text_color_dark);
				colorLblHighScore = iContext.getResources().getColor(R.color.games_2048_lbl_high_score_title);

				imageLeftCornerForTablets = R.drawable.games_2048_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_2048_padding_triangle_right;

				enableSettingsButton = false;
				enableHelpButton = false;

			}
			else if (isSnake())
			{
				iIsStaticGame = false;
				colorScoreTitle = iContext.getResources().getColor(R.color.games_snake_lbl_game_message_color);
				colorScore = iContext.getResources().getColor(R.color.games_snake_new_high_score_title_color);
				colorLblRestart = iContext.getResources().getColor(R.color.games_snake_new_high_score_title_color);
				btnSecondry = R.drawable.games_snake_circle_secondary_btn;
				colorBackground = R.drawable.games_snake__bg;
				imageGameTitle = R.drawable.games_snake__logo;
				playIcon = R.drawable.games_snake_play_icon;
				btnShareImage = R.drawable.games_snake_share_icon;
				btnStartGame = R.drawable.games_snake_circle_main_btn;
				btnHome = R.drawable.games_snake_back_icon;
				colorLblAbc = iContext.getResources().getColor(R.color.games_snake_abc_color);
				btnRestart = R.drawable.games_snake_restart_icon;
				imageOnRightTitle = R.drawable.snake_food;
				imageOnLeftTitle = R.drawable.snake_food;

				btnShareAfterGameOver = R.drawable.games_snake_invite_a_freind_btn;
				imageShareScore = R.drawable.games_snake_share_score_icon;
				colorLblGameMessage = iContext.getResources().getColor(R.color.games_snake_lbl_game_message_color);
				colorLblShareText = iContext.getResources().getColor(R.color.games_snake_lbl_share_text_color);
				colorEndLblScore = iContext.getResources().getColor(R.color.games_snake_new_high_score_title_color);
				colorLblNewHighScoreTitle = iContext.getResources().getColor(R.color.games_snake_new_high_score_title_color);
				imageLandscapeMode = R.drawable.landscape_mode_icon_2048;
				colorLblLandTitle = iContext.getResources().getColor(R.color.games_snake_abc_color);
				colorLblHighScore = Color.WHITE;
				imageLeftCornerForTablets = R.drawable.games_snake_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_snake_padding_triangle_right;

				enableSettingsButton = false;
				enableHelpButton = false;

			}
			else
			{
				isLeftAndRightHandedGame = true;
				iIsStaticGame = false;
				btnSettingsImage = R.drawable.games_settings_icon;
				colorScoreTitle = Color.WHITE;
				colorScore = Color.WHITE;
				colorLblRestart = Color.WHITE;
				btnSecondry = R.drawable.games_secondary_btn;
				colorBackground = iContext.getResources().getColor(R.color.games_pong_background_color);
				imageGameTitle = R.drawable.games_pong_logo;
				playIcon = R.drawable.games_play_icon;
				btnShareImage = R.drawable.games_share_icon;
				btnStartGame = R.drawable.games_main_btn;
				btnHome = R.drawable.games_pong_back_icon;
				colorLblAbc = Color.WHITE;
				btnRestart = R.drawable.games_restart_icon;
				imageOnRightTitle = R.drawable.games_pong_new_high_score_icon_right;
				imageOnLeftTitle = R.drawable.games_pong_new_high_score_icon_left;

				btnShareAfterGameOver = R.drawable.games_pong_invite_a_freind_btn;
				imageShareScore = R.drawable.games_pong_share_score_icon;
				colorLblGameMessage = iContext.getResources().getColor(R.color.games_pong_lbl_game_message_color);
				colorLblShareText = iContext.getResources().getColor(R.color.games_pong_lbl_share_text_color);
				colorEndLblScore = iContext.getResources().getColor(R.color.games_pong_lbl_game_message_color);
				colorLblNewHighScoreTitle = iContext.getResources().getColor(R.color.games_pong_lbl_high_score_title);
				imageLandscapeMode = R.drawable.games_pong_landscape_mode_icon;
				colorLblLandTitle = Color.WHITE;
				colorLblHighScore = iContext.getResources().getColor(R.color.games_pong_lbl_high_score_title);
				imageShareHighScore = R.drawable.games_pong_share_high_score_icon;
				btnShareAfterGameOverHighScore = R.drawable.games_pong_invite_a_freind_btn_high_score;

				imageLeftCornerForTablets = R.drawable.games_pong_padding_triangle_left;
				imageRightCornerForTablets = R.drawable.games_pong_padding_triangle_right;

				colorLinesSetting = iContext.getResources().getColor(R.color.games_pong_settings_lines_color);
				settingSwitchImage = R.drawable.pong_settings_sound_btn_background;

				enableSettingsButton = true;
				enableHelpButton = false;

			}
		}

		/**
		 * Either argument may be null and is then skipped; the flags come from initGamesRes.
		 */
		public void setComponentsVisibility(View btnSettings, View btnHelp)
		{
			if (btnSettings != null)
			{
				btnSettings.setVisibility(iGamesPropRes.enableSettingsButton ? View.VISIBLE : View.GONE);
			}

			if (btnHelp != null)
			{
				btnHelp.setVisibility(iGamesPropRes.enableHelpButton ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Snake and copter hold a drawable id in colorBackground and use it as a background
		 * resource; every other game holds a color value.
		 */
		public void setBackground(View aView)
		{
			if (isSnake() || isCopter())
				aView.findViewById(R.id.parent).setBackgroundResource(iGamesPropRes.colorBackground);
			else
				aView.findViewById(R.id.parent).setBackgroundColor(iGamesPropRes.colorBackground);
		}

		/**
		 * For a record, all games get the high-score color, but only copter and the default game
		 * switch to the win effect and the high-score share assets. Otherwise, since && binds
		 * tighter than ||, the reset runs for copter, Simon, puzzle and any game that is neither
		 * 2048 nor snake, so 2048 and snake keep whatever their views already show.
		 */
		public void setYouWinLayout(boolean aBrokeNewRecord, TextView lblScore, ImageView imageShareScore, TextView lblShareText)
		{
			if (aBrokeNewRecord)
			{
				lblScore.setTextColor(iGamesPropRes.colorLblHighScore);
				if (isCopter() || is2048() || isSnake() || isPuzzle() || isSimon())
				{
					if (isCopter())
					{
						endGameView.findViewById(R.id.imageWinEffect).setVisibility(View.VISIBLE);

						endGameView.findViewById(R.id.btnShareAfterGameOver).setBackgroundResource(iGamesPropRes.btnShareAfterGameOverHighScore);
						imageShareScore.setImageResource(iGamesPropRes.imageShareHighScore);
						lblShareText.setTextColor(Color.WHITE);
					}
				}
				else
				{
					endGameView.findViewById(R.id.imageWinEffect).setVisibility(View.VISIBLE);

					endGameView.findViewById(R.id.btnShareAfterGameOver).setBackgroundResource(iGamesPropRes.btnShareAfterGameOverHighScore);
					imageShareScore.setImageResource(iGamesPropRes.imageShareHighScore);
					lblShareText.setTextColor(Color.WHITE);
				}
			}
			else if(isCopter() || isSimon() || isPuzzle() || !is2048() && !isSnake())
			{
				endGameView.findViewById(R.id.btnShareAfterGameOver).setBackgroundResource(iGamesPropRes.btnShareAfterGameOver);
				imageShareScore.setImageResource(iGamesPropRes.imageShareScore);
				lblShareText.setTextColor(iGamesPropRes.colorLblShareText);
				endGameView.findViewById(R.id.imageWinEffect).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Marks the ad view as a placeholder and requests one ad for the "GAMES_ON_RESTART" placement,
	 * with the width taken from the article_ad_height dimension. Only success sets adReady; on
	 * error it stays false, and the next game over goes straight to the score screen.
	 */
	private void generateAd()
	{
		adReady = false;
		AdsManager.setViewPlaceholder(adView, true);

		int imageSize = (int) iContext.getResources().getDimension(R.dimen.article_ad_height);
		ArrayList<AdsRequestObject> adsRequestObjectArrayList = new ArrayList<AdsRequestObject>(1);
		AdsListener adListener = new AdsListener()
		{

			@Override
			public void onSuccess(View aAdView, AdProperties adProperties)
			{
				adReady = true;
				AdsManager.setViewPlaceholder(aAdView, false);
			}

			@Override
			public void onError(View adView, String errorMessage)
			{
			}
		};
		adsRequestObjectArrayList.add(new AdsRequestObject(adView, adListener));
		int widthInPixels = imageSize;
		iAdsManager.getAd("GAMES_ON_RESTART", adsRequestObjectArrayList, widthInPixels, true);
	}

	/**
	 * A new record shows the high score, and otherwise this round's score, like
	 * showGameOver(boolean).
	 */
	private void showAdInsteadOfEndGame(final boolean aBrokeNewRecord)
	{
		showAdInsteadOfEndGame(aBrokeNewRecord, aBrokeNewRecord ? iGamePanel.getUserHighScore() : iGamePanel.getUserScore(), true);
	}

	/**
	 * Game-over data is stored first, so saving during the ad keeps the score. With ads on and an
	 * ad loaded, the ad is shown and replaced by the score screen when it is closed or after
	 * AD_TIME_AUTOMATIC_CLOSE. If no ad is ready, the score screen appears at once and a new ad is
	 * requested.
	 */
	private void showAdInsteadOfEndGame(final boolean aBrokeNewRecord, final int aScore, final boolean aJustOver)
	{
		setGameOverData(aBrokeNewRecord, aScore, aJustOver);

		if (iAdsOn)
		{
			// Any timer left from a previous ad is cancelled so it cannot close this one early.
			if (iAdsDismissRunnable != null)
			{
				adView.removeCallbacks(iAdsDismissRunnable);
			}

			iAdsDismissRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// If the user has already left the ad screen, the timer does nothing; only a
					// still-visible ad is replaced by the score screen, and the next ad is
					// requested then.
					if (adView.isShown())
					{
						showGameOver(aBrokeNewRecord, aScore, aJustOver);
						generateAd();
					}
				}
			};

			if (adReady)
			{
				adView.findViewById(R.id.adGameOnRestartTopPanelCloseButton).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Closing by hand runs the same replacement at once and cancels the
						// pending automatic close.
						iAdsDismissRunnable.run();
						adView.removeCallbacks(iAdsDismissRunnable);
					}
				});
				showView(adView);
				adView.postDelayed(iAdsDismissRunnable, AD_TIME_AUTOMATIC_CLOSE);
			}
			else
			{
				showGameOver(aBrokeNewRecord, aScore, aJustOver);
				generateAd();
			}
		}
		else
		{
			showGameOver(aBrokeNewRecord, aScore, aJustOver);
		}

	}

	/**
	 * Built once and added to the screen list only when ads are on; generateAd fills it.
	 */
	private View createAdView()
	{
		if (adView != null)
		{
			return adView;
		}

		adView = getLayoutInflater().inflate(R.layout.ad_game_on_restart_layout, null);
		return adView;
	}

	/**
	 * Stores the score and record flag on the end screen's tag for onSaveState, remembers the
	 * score for instant share, and tags both share buttons so iOnShare knows whether a record was
	 * broken.
	 */
	private void setGameOverData(boolean aBrokeNewRecord, int aScore, boolean aJustOver)
	{
		this.iRecentUserScore = aScore;

		GameOverData data = new GameOverData();
		data.brokeNewRecored = aBrokeNewRecord;
		data.userScore = aScore;
		endGameView.setTag(data);
		endGameView.findViewById(R.id.btnShare).setTag(aBrokeNewRecord);
		endGameView.findViewById(R.id.btnShareAfterGameOver).setTag(aBrokeNewRecord);
	}

	/**
	 * Tag object on the end screen holding the last result: whether a record was broken and the
	 * score to show.
	 */
	private class GameOverData
	{
		boolean brokeNewRecored;
		int userScore;
	}

}
