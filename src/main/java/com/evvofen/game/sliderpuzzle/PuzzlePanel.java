/*
 * Hosts a sliding-tile puzzle inside a game panel. The puzzle has a 3x3 level and a 4x4 level, a
 * set of selectable pictures, and an optional number-hints overlay. GameBoardView draws the board
 * and reports back through onTileMoved, which counts moves as the score (lower is better), and
 * onPuzzleCompleted, which records a high score and notifies the panel listener. All state is kept
 * in the "PuzzlePanel.gameHistory" preferences. onStop saves the tile order and settings, and the
 * first onResume calls init, which restores that save once and then clears its "isSaved" flag. The
 * board controls, the restart paths and picture changes are ignored while the board is animating.
 */
package com.evvofen.game.sliderpuzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.utils.Utils;

import java.util.LinkedList;

import org.json.JSONArray;

public class PuzzlePanel extends GamePanel implements GameBoardView.GameBoardViewEvents {

	private static final String TAG = PuzzlePanel.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * The ordinals are stored as iPic in preferences, so reordering the constants changes which
	 * picture a saved value selects.
	 */
	public enum Pix {
		NoPic,
		PicView,
		PicSurfing,
		PicGlob,
		PicNature,
		PicNewYork,
		PicNewYork2,
		;
	}

	private TextView lblCurrentScore;

	private GameBoardView iGameBoard;
	private PopupWindow iPopupWindowForPic;
	private int iCurrentScore;
	/**
	 * 0 means no record yet; onPuzzleCompleted treats 0 as beaten by any score.
	 */
	private int iHighScore; //lower is better
	private int iHighScoreLevel;

	private int iGameLevel = 0; //0 means easy level, 1 means hard level
	private static final int GRID_SIZE_LEVEL_ONE = 3; //3x3
	private static final int GRID_SIZE_LEVEL_TWO = 4; //4x4

	private static final int MAX_GAME_LEVELS = 2;
	private static final int START_SCORE_LEVEL_ONE = 0;
	private static final int START_SCORE_LEVEL_TWO = 0;

	private boolean iShowHints;
	/**
	 * The ordinal of PicView, which is 1.
	 */
	private static final int DEFAULT_PIC = Pix.PicView.ordinal();
	private int iPic = DEFAULT_PIC;

	private boolean iBrokeNewRecord;
	/**
	 * Set when a win is reported. It is saved as "gameWinCalled", which makes init skip the saved
	 * tiles, and the next onResume uses it to start a fresh board.
	 */
	private boolean gameWinAlreadyCalled;
	private boolean iGameStarted;
	/**
	 * The first onResume calls init to restore any saved game; later resumes restart only after a
	 * win.
	 */
	private boolean beenInit;

	public PuzzlePanel(Context aContext) {
		super(aContext);
		setName("Sliding Puzzle");
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.puzzle_game_layout, null);

		iGameBoard = (GameBoardView) view.findViewById(R.id.gameboard);
		lblCurrentScore = (TextView) view.findViewById(R.id.lblCurrentScore);
		iGameBoard.setListener(this);

		setGameModeLabel(view);

		view.findViewById(R.id.btnChangeMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iGameBoard.isRunningAnimation()) {
					// Cycles the level: 0 becomes 1 and 1 becomes 0.
					iGameLevel = (iGameLevel+1) % MAX_GAME_LEVELS;

					// The level must be committed before restartGame. Otherwise init's
					// loadHighScore would read the old stored level back into iGameLevel and undo
					// the toggle.
					SharedPreferences.Editor historyEditor = getHistorySharedPreferences().edit();
					historyEditor.putInt("iGameLevel", iGameLevel);
					historyEditor.commit();

					setGameModeLabel(iView);
					restartGame();
				}
			}
		});

		view.findViewById(R.id.btnChoosePic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iGameBoard.isRunningAnimation()) {
					showPopup(v);
				}
			}
		});

		view.findViewById(R.id.btnShowNumbers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hints flag is persisted only by save, which runs from onStop.
				iShowHints = !iShowHints;
				iGameBoard.setShowHints(iShowHints);
			}
		});

		loadHighScore();

		return view;
	}

	public void showPopup(View v) {
		// Closes any popup that is already showing, so only one picture menu exists at a time.
		dismissPopupWindowForPic();

		LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.puzzle_pic_menu_layout, null, false);

		iPopupWindowForPic = new PopupWindow(v.getContext());

		// Measuring with UNSPECIFIED specs fills in the measured height that is used to size the
		// popup below.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		iPopupWindowForPic.setContentView(contentView);
		iPopupWindowForPic.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		iPopupWindowForPic.setHeight(contentView.findViewById(R.id.menuContent).getMeasuredHeight());
		iPopupWindowForPic.setBackgroundDrawable(new BitmapDrawable());
		iPopupWindowForPic.setTouchable(true);
		// Because the popup is not focusable but is outside-touchable, a touch outside it reaches
		// the interceptor as ACTION_OUTSIDE.
		iPopupWindowForPic.setFocusable(false);
		iPopupWindowForPic.setOutsideTouchable(true);

		iPopupWindowForPic.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					iPopupWindowForPic.dismiss();
					return true;
				}
				return false;
			}
		});

		iPopupWindowForPic.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clearing the field lets dismissPopupWindowForPic and the next showPopup know
				// that nothing is showing.
				iPopupWindowForPic = null;
			}
		});

		ViewGroup group = (ViewGroup) contentView.findViewById(R.id.menuContent);
		// Every child of the menu gets a listener that maps its view id to a picture; an
		// unrecognised id selects NoPic.
		for (int i = 0; i < group.getChildCount(); i++) {
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (!iGameBoard.isRunningAnimation()) {
						boolean setNewPic = false;
						int id=v.getId();
						if (id==R.id.pic_view) {
							setNewPic = setPuzzleImage(Pix.PicView.ordinal());
						} else if(id==R.id.pic_surfing) {
							setNewPic = setPuzzleImage(Pix.PicSurfing.ordinal());
						} else if(id==R.id.pic_glob) {
							setNewPic = setPuzzleImage(Pix.PicGlob.ordinal());
						} else if(id==R.id.pic_nature) {
							setNewPic = setPuzzleImage(Pix.PicNature.ordinal());
						} else if(id==R.id.pic_newyork) {
							setNewPic = setPuzzleImage(Pix.PicNewYork.ordinal());
						} else if(id==R.id.pic_newyork_2) {
							setNewPic = setPuzzleImage(Pix.PicNewYork2.ordinal());
						}

						else {
							setNewPic = setPuzzleImage(Pix.NoPic.ordinal());
						}
						// Restarts the board only when GameBoardView.setPuzzleImage reports true.
						if (setNewPic) {
							restartGame();
						}


						dismissPopupWindowForPic();
					}
				}
			};

			group.getChildAt(i).setOnClickListener(onClickListener);
		}

		Utils.fixPopupsDefaultProperties(iPopupWindowForPic);
		iPopupWindowForPic.showAsDropDown(v);
	}


	private void setGameModeLabel(View view) {
		if (view != null) {
			TextView tv = (TextView) view.findViewById(R.id.lblGameMode);

			int s = getGridSizeAccordingToStage();

			// For example, level 1 gives grid size 4, which shows "4x4".
			tv.setText(String.format("%dx%d", s, s));
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		if (iListener != null) {
			iListener.onGameResumed(true);
		}

		if (!beenInit) {
            beenInit = true;
			init();
        } else {
			if (gameWinAlreadyCalled) {
				gameWinAlreadyCalled = false;
				restartGame();
			}
		}
	}

	@Override
	public void onPause() {
		if (iListener != null) {
			iListener.onGamePaused(true);
		}
	}

	@Override
	public void onStop() {
		// Any failure to read the tile order is swallowed, and the game is then not saved.
		LinkedList<Integer> newTiles = null;
		try {
			newTiles = iGameBoard.getTileOrder();
		} catch (Throwable e) {
		}
		if (newTiles!=null) {
			//auto save game on stop
			save(newTiles);
		}
		dismissPopupWindowForPic();
	}

	@Override
	public void onDestroy() {
		iView = null;
	}

	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {
	}

	@Override
	public void pauseGame() {
		if (iListener != null) {
			iListener.onGamePaused(true);
		}
	}

	@Override
	public void resumeGame() {
		if (iListener != null) {
			iListener.onGameResumed(true);
		}
	}

	/**
	 * Re-initialises the board and then replaces its tiles with a fixed order that lists indices
	 * column by column. For 3x3 this is 0,3,6,1,4,7,2,5,8. Any other grid size gets an empty list.
	 */
	private void restartGameForWin() {
		if (!iGameBoard.isRunningAnimation()) {
			init();

			LinkedList<Integer> newTiles = new LinkedList<Integer>();
			if (iGameBoard.getGridSize() == 3) {
				newTiles.add(0);
				newTiles.add(3);
				newTiles.add(6);
				newTiles.add(1);
				newTiles.add(4);
				newTiles.add(7);
				newTiles.add(2);
				newTiles.add(5);
				newTiles.add(8);
			} else if (iGameBoard.getGridSize() == 4) {
				newTiles.add(0);
				newTiles.add(4);
				newTiles.add(8);
				newTiles.add(12);
				newTiles.add(1);
				newTiles.add(5);
				newTiles.add(9);
				newTiles.add(13);
				newTiles.add(2);
				newTiles.add(6);
				newTiles.add(10);
				newTiles.add(14);
				newTiles.add(3);
				newTiles.add(7);
				newTiles.add(11);
				newTiles.add(15);
			}

			iGameBoard.setTileOrder(newTiles);

			iGameBoard.determineGameboardSizes();
			iGameBoard.fillTiles();
		}
	}

	@Override
	public void restartGame() {
		if (!iGameBoard.isRunningAnimation()) {
			// Clears the save flag so that init starts a fresh board instead of reloading the
			// stored tiles.
			getHistorySharedPreferences().edit().putBoolean("isSaved", false).commit();
			init();

			// Runs after init, which has already set the tile order and grid size that these two
			// calls use.
			iGameBoard.determineGameboardSizes();
			iGameBoard.fillTiles();
		}
	}

	@Override
	public int getUserScore() {
		return iCurrentScore;
	}

	@Override
	public int getUserHighScore() {
		return iHighScore;
	}

	@Override
	public boolean isGameStarted() {
		return iGameStarted;
	}

	private void init() {
		SharedPreferences historyPrefs = getHistorySharedPreferences();
		SharedPreferences.Editor historyEditor = historyPrefs.edit();

		// Also overwrites iGameLevel with the stored level, so the level is known before the saved
		// fields are read.
		loadHighScore();
        boolean beenLoad = false;
        LinkedList<Integer> newTiles = null;
        if (historyPrefs.getBoolean("isSaved", false)) {
            // Clears the flag at once so a stored game is restored a single time, unless save runs
            // again.
            historyEditor.putBoolean("isSaved", false).commit();
            String savedTiles = historyPrefs.getString("savedGameState", null);
            // Skips the restore when the last save recorded a win, so a finished board is not
            // brought back.
            if (savedTiles != null && !historyPrefs.getBoolean("gameWinCalled", false)) {
                try{
                    JSONArray jSavedTiles = new JSONArray(savedTiles);
                    LinkedList<Integer> loadedTiles = new LinkedList<Integer>();
                    for (int i=0; i<jSavedTiles.length(); i++) {
                        loadedTiles.add(jSavedTiles.getInt(i));
                    }
                    newTiles = loadedTiles;
                    iGameLevel = historyPrefs.getInt("iGameLevel", iGameLevel);
                    iGameStarted = historyPrefs.getBoolean("iGameStarted", false);
                    iCurrentScore = historyPrefs.getInt("SavedScore", getStartScoreAccordingToStage());
                    iShowHints = historyPrefs.getBoolean("iShowHints", false);
                    iPic = historyPrefs.getInt("iPic", iPic);
                    beenLoad = true;
                } catch (Throwable e) {}
            }
        }
        // Reached when nothing was restored, including when the JSON fails to parse, whose error
        // is swallowed above.
        if (!beenLoad) {
            iGameStarted = false;
            iCurrentScore = getStartScoreAccordingToStage();
        }

        iGameBoard.setTileOrder(newTiles);
        iGameBoard.setGridSize(getGridSizeAccordingToStage());

		setPuzzleImage(iPic);
		iGameBoard.setShowHints(iShowHints);

		lblCurrentScore.setText(String.valueOf(iCurrentScore));
		setGameModeLabel(iView);
	}

	private boolean save(LinkedList<Integer> aTiles) {
		SharedPreferences historyPrefs = getHistorySharedPreferences();
		SharedPreferences.Editor historyEditor = historyPrefs.edit();
		historyEditor.putInt("SavedScore", iCurrentScore);
		historyEditor.putInt("highScore", iHighScore);
		historyEditor.putInt("iHighScoreLevel", iHighScoreLevel);
		historyEditor.putBoolean("gameWinCalled", gameWinAlreadyCalled);

		historyEditor.putInt("iGameLevel", iGameLevel);
		historyEditor.putBoolean("iShowHints", iShowHints);
		historyEditor.putInt("iPic", iPic);

		historyEditor.putBoolean("iGameStarted", iGameStarted);
				
		// Converts the list into a JSON array string, for example "[0,3,1,2]".
		JSONArray jGameState = new JSONArray(aTiles);
		historyEditor.putString("savedGameState", jGameState.toString());

		boolean saved = historyEditor.commit();
        // Committed separately and only after the state commit, so "isSaved" is true only when the
        // state was actually written.
        historyEditor.putBoolean("isSaved", saved).commit();
		return saved;
	}

	private void loadHighScore() {
		SharedPreferences settings = getHistorySharedPreferences();
		iHighScore = settings.getInt("highScore", iHighScore);
		// Each key falls back to the current field value, and iHighScoreLevel falls back to the
		// current level.
		iHighScoreLevel = settings.getInt("iHighScoreLevel", iGameLevel);
		iGameLevel = settings.getInt("iGameLevel", iGameLevel);
	}

	private void setNewHighScore(int aScore) {
		iBrokeNewRecord = true;
		iHighScore = aScore;
		iHighScoreLevel = iGameLevel;

		SharedPreferences settings = getHistorySharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("highScore", iHighScore);
		editor.putInt("iHighScoreLevel", iHighScoreLevel);
		editor.putInt("iGameLevel", iGameLevel);
		editor.commit();
	}

	private SharedPreferences getHistorySharedPreferences() {
		return iContext.getSharedPreferences("PuzzlePanel.gameHistory", Context.MODE_PRIVATE);
	}

	@Override
	public void onTileMoved() {
		// The score equals the number of moves since the start score of 0.
		iCurrentScore++;
		lblCurrentScore.setText(String.valueOf(iCurrentScore));
		iGameStarted = true;
	}

	@Override
	public void onPuzzleCompleted() {
		if (iListener != null) {
			// Runs only when a listener is set. Without one, neither a high score nor
			// gameWinAlreadyCalled is recorded.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean brokeNewRecord = false;
					// With no record (0), any score wins. Otherwise, for example, 40 replaces 52,
					// while 52 against 40 does not.
					if (iHighScore == 0 || iCurrentScore < iHighScore) {
						setNewHighScore(iCurrentScore);
						brokeNewRecord = true;
					}
					gameWinAlreadyCalled = true;
					iListener.onGameOver(brokeNewRecord);
				}
			}, 1);
		}
	}

	public int getGridSizeAccordingToStage() {
		// Any level other than 1 gives a 3x3 grid.
		int gridSize = iGameLevel == 1 ? GRID_SIZE_LEVEL_TWO : GRID_SIZE_LEVEL_ONE;
		return gridSize; 
	}

	private int getStartScoreAccordingToStage() {
		int startScore =
						iGameLevel == 1 ? START_SCORE_LEVEL_TWO : START_SCORE_LEVEL_ONE;
		return startScore; 
	}

	/**
	 * Returns the board's result, or false without changing iPic when an animation is running.
	 */
	private boolean setPuzzleImage(int aPic) {
		boolean mixOrder = false;

		if (!iGameBoard.isRunningAnimation()) {
			iPic = aPic;

			if (aPic == Pix.PicView.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_sea_view_havazelt);
			} else if(aPic == Pix.PicSurfing.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_wave_surfing_aa_s);
			} 
			else if(aPic == Pix.PicGlob.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_globe);
			}
			else if(aPic == Pix.NoPic.ordinal()) {
				mixOrder = setPuzzleResId(0);
			}
			else if(aPic == Pix.PicNature.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_nature);
			}
			else if(aPic == Pix.PicNewYork.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_newyork);
			}
			else if(aPic == Pix.PicNewYork2.ordinal()) {
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_newyork_2);
			}
			else {
				// An unknown ordinal, such as a bad stored value, falls back to PicView and stores
				// that ordinal.
				iPic = Pix.PicView.ordinal();
				mixOrder = setPuzzleResId(R.drawable.puzzle_pic_sea_view_havazelt);
			}
		}

		return mixOrder;
	}


	private boolean setPuzzleResId(int aResId) {
		boolean mixOrder = iGameBoard.setPuzzleImage(aResId, false);
		return mixOrder;
	}

	@Override
	public String getInstantShareMessage() {
		// Level 1 selects the 4x4 message; any other level selects the 3x3 message.
		return iGameLevel == 1 ?
				getString(R.string.share_game_instant_share_you_win_text_puzzle_4x4)
		 :
		getString(R.string.share_game_instant_share_you_win_text_puzzle_3x3);
	}

	@Override
	public String getShareMessage() {
		// The "[score]" placeholder is returned as is and is not substituted here.
		return "I'm playing Sliding Puzzle in #TileKeyboard and my highest score is [score] steps!\nTry to beat me! tilekeyboard.example";
	}

	@Override
	public String getScoreTitle(int aScore) {
		String message = "It took you [steps] steps";
		// For example, 27 gives "It took you 27 steps".
		return message.replace("[steps]", String.valueOf(aScore));	
	}

	@Override
	public String getGameOverTitle() {
		return "You Won!";
	}

	@Override
	public String getLevelName() {
		return iGameLevel == 1 ? "World Class" : "Professional";
	}

	public String getLevelSize(int aLevelCode) {
		// Code 1 gives "4x4"; every other code gives "3x3".
		return aLevelCode == 1 ? "4x4" : "3x3";
	}

	private void dismissPopupWindowForPic() {
		if (iPopupWindowForPic != null) {
			// Errors from dismiss are swallowed, and the field is cleared in either case.
			try {
				iPopupWindowForPic.dismiss();
			} catch (Throwable e) {
			}
			iPopupWindowForPic = null;
		}
	}

}
