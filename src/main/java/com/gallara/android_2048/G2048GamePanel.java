package com.gallara.android_2048;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;
import com.gallara.android_2048.GameLayout.AnimatedObject;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * java class for controlling game logic and user interface.
 * Implementation guide:
 *
 * 1. onCreate(): set up game view, layout and animation view
 * 2. init(): init all necessary variables
 * 3. onTouch(): get touch event and convert to game control event. Display animation view using animation engine
 * 4. Dialogs provided in showgameOverDialog. User options after game over.
 * */
public class G2048GamePanel extends GamePanel implements View.OnTouchListener {
	private static final String TAG = G2048GamePanel.class.getSimpleName();
	private static final boolean DBG = false;

	private static final String PREF_USER_SCORE = "user-score";
	private static final String PREF_USER_HIGH_SCORE = "user-high-score";

	private static final int MOVE_ANIMTAION_DURATION = 100;
	private static final int APPEAR_ANIMTAION_DURATION = 200;
	private static final int MERGE_ANIMTAION_DURATION = 150;

	/**
	 * Number of shift animations still running; the merge animations start only when this reaches
	 * 0.
	 */
	private int mAnimCompleteCounter;

	//GamePanel attributes
	private boolean iGameStarted = false;
	private boolean beenInit = false;

	// customized views
	GameLayout gameView;// gameView where cards are maped and initialized.
	RelativeLayout mAnimView;// temporal game layout used for animation display during touch event
	/**
	 * Flags restored by the undo button together with the popped board.
	 */
	boolean lastCanMove[]; // records whether it's able to push block all directions since last move
	/**
	 * canMove flags taken before the current swipe; they become lastCanMove only when the swipe
	 * changed the board.
	 */
	private boolean[] tempCanMove;
	private int iCurrentScore;
	private int iHighScore;
	private boolean iBrokeNewRecord;

	// store moves information in a stack
	HistoryStack historyRecord;

	private float X;// display when touch start. use for calculate slide distance
					// X
	private float Y;// display when touch start. use for calculate slide distance
					// Y
	private float offsetX;// calculate slide distance X
	private float offsetY;// calculate slide distance Y

	/**
	 * Snapshot that was on top of the history before this swipe pushed its own; it is pushed again
	 * when a swipe leaves the board unchanged.
	 */
	private int[] lastCardMapValue;// record last CardMapValue

	private AlertDialog.Builder gameOverDialog;// display when game over
	private AlertDialog.Builder gameExitDialog;// not in use
	/**
	 * Result of the last gameLeft/Right/Up/Down call; false means the game is over.
	 */
	private boolean isContinue = true;// when it's true, check game over
	/**
	 * Cleared only by the "Let me out!" button, so onStop skips saving a finished game.
	 */
	private boolean isSaving = true; // when it's true, save all CardMapValue

	private boolean gameWinAlreadyCalled = false;

	private TextView correntScoreTV;
	private TextView highScoreTV;

	/**
	 * When true, the fourth move forces game over: stepsCount is 0, 1 and 2 on the first three
	 * moves and reaches 3 on the fourth.
	 */
	private boolean DBG_CHECK_GAME_OVER = false;
	private int stepsCount = 0;

	public G2048GamePanel(Context aContext) {
		super(aContext);
		historyRecord = new HistoryStack();
		setName("2048 Game");
	}

	/**
	 * onCreate() will be called when GamePanel created. Inflates the game
	 * layout and sets up the game view, animation view and score views.
	 */
	@Override
	public View onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = getLayoutInflater();

		View view = inflater.inflate(R.layout.game_2048_layout, null);


		// get mAnimeView
		mAnimView = (RelativeLayout) view.findViewById(R.id.animationView);

		// get GamegameView
		gameView = (GameLayout) view.findViewById(R.id.gameView);
		gameView.setGamePanel(this);

		RelativeLayout.LayoutParams gameLayoutcParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		gameView.setLayoutParams(gameLayoutcParams);
		gameView.setVisibility(View.INVISIBLE);

		// get current score textView and high score textView.
		correntScoreTV = (TextView) view.findViewById(R.id.correntScore);
		highScoreTV = (TextView) view.findViewById(R.id.highScore);
		// High score is loaded here as well as in init, so it is available before the first
		// resume.
		loadHighScore();
		return view;
	}

	/**
	 * Once the game starts, we have to do some initialization. Init() will be
	 * called when the game started at the fist time or restarted by the user.
	 * make sure to handle score in here.
	 */
	void init() {
		iGameStarted = false;
		stepsCount = 0;
		iBrokeNewRecord = false;
		gameView.reached2048 = false;
		gameWinAlreadyCalled = false;

		SharedPreferences gameHistory = getHistorySharedPreferences();
		SharedPreferences.Editor historyEditor = gameHistory.edit();

		loadHighScore();
		highScoreTV.setText("HighScore: " + getUserHighScore());

		// Saved state is restored once; isSaved is cleared below, so a later restart builds a
		// fresh board.
		if (gameHistory.getBoolean("isSaved", false)) {// if isSaved is true
														// means has game data
														// last time
			iGameStarted = gameHistory.getBoolean("iGameStarted", false);
			int savedScore = gameHistory.getInt("SavedScore", 0);
			correntScoreTV.setText(String.valueOf(savedScore));
			gameView.setScore(savedScore);
			gameView.setCardMapValue(reloadCardMapValue());
			gameView.setCanMove(reloadCanMove());

			gameWinAlreadyCalled = gameHistory.getBoolean("gameWinCalled", false);

			// then change the value to false
			historyEditor.putBoolean("isSaved", false).commit();

		} else {// others (means no game data last time), set cardMap is empty

			iGameStarted = false;
			gameView.setScore(0);

			// if it is first time open the game, show 0 score initially
			correntScoreTV.setText("0");

			gameView.setCanMove(new boolean[] { true, true, true, true });
			tempCanMove = lastCanMove = gameView.getCanMove();

			historyRecord.clearStack();

			// clear the cardMap Array
			gameView.clearCardMap();
			// then in CardMap have two random number

			gameView.randomCard();

			gameView.randomCard();

		}
		gameView.refreshView();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		if(iListener != null) {
			iListener.onGameResumed(true);
		}		
		// init runs on the first resume only, so later resumes keep the board in play.
		if(!beenInit) {
			//init the game.
			beenInit = true;
			init();
		}		
	}

	@Override
	public void onPause() {
		if(iListener != null) {
			iListener.onGamePaused(true);
		}		
	}

	@Override
	public void onStop() {
		// don't call save method when isSaving is false;
		if (isSaving) {
			// save cardMap
			uploadCardMapValue(gameView.getCardMapValue(), gameView.canMove);
		}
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
		if(iListener != null) {
			iListener.onGamePaused(true);
		}
	}

	@Override
	public void resumeGame() {
		if(iListener != null) {
			iListener.onGameResumed(true);
		}
	}

	@Override
	public void restartGame() {	
		getHistorySharedPreferences().edit().putBoolean("isSaved", false).commit();
		init();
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isMove = false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				X = event.getX();
				Y = event.getY();
				break;
	
			case MotionEvent.ACTION_UP:
				iGameStarted = true;
	
				// save last step in record
				if (!historyRecord.empty()) {
					lastCardMapValue = historyRecord.peek();
				}
	
				historyRecord.push(gameView.getCardMapValue());
				tempCanMove = gameView.getCanMove();
				offsetX = event.getX() - X;
				offsetY = event.getY() - Y;
	
				// The dominant axis decides the direction; moves of 5 px or less, or equal |dx|
				// and |dy|, are ignored. Example: dx=30, dy=-10 is a right swipe.
				if (Math.abs(offsetX) > Math.abs(offsetY)) {
	
					if (offsetX > 5) {
						isContinue = gameView.gameRight();
						isMove = true;
					} else if (offsetX < -5) {
						isContinue = gameView.gameLeft();
						isMove = true;
					}
				} else if (Math.abs(offsetX) < Math.abs(offsetY)) {
					if (offsetY > 5) {
						isContinue = gameView.gameDown();
						isMove = true;
					} else if (offsetY < -5) {
						isContinue = gameView.gameUp();
						isMove = true;
					}
				}

				if(isMove) {
					AnimatedObject newCard = null;
					// A new card is spawned only when all four canMove flags are set.
					if (gameView.canMove[0] && gameView.canMove[1]
							&& gameView.canMove[2] && gameView.canMove[3]) {
						newCard = gameView.randomCard();
					}
					ArrayList<AnimatedObject> animatedObjects = gameView.getAnimatedObjects();
					ArrayList<AnimatedObject> animatedMergedObjects = gameView.getAnimatedMergedObjects();
					displayAnimation(animatedObjects, animatedMergedObjects, newCard);
	
					iCurrentScore = gameView.getScore();
	
					// display the score in the correct TextView
					correntScoreTV.setText(Integer.toString(iCurrentScore));
	
					// if canMove value equals to last step, record value will change to
					// last CardMap value.
					if (Arrays.equals(gameView.getCardMapValue(),
							historyRecord.peek())) {
						historyRecord.push(lastCardMapValue);
					} else {
						lastCanMove = tempCanMove;
					}
	
					// The new high score is kept in memory only; it is written to preferences on
					// game over.
					if (iCurrentScore > getUserHighScore()) {
						// display the score in the correct TextView
						highScoreTV.setText("HighScore: " + iCurrentScore);
	
						setNewHighScore(iCurrentScore);
					}
	
					if (DBG_CHECK_GAME_OVER && stepsCount++ >= 3) {
						isContinue = false;
					}
					// if game over
					if (isContinue == false) {
	
						if(iBrokeNewRecord) {
							saveHighScore();
						}
						if(iListener != null) {
							final boolean brokeNewRecordFinal = iBrokeNewRecord;
							// Listener calls are posted to the view, so they run after this touch
							// event returns.
							getView().post(new Runnable() {
								@Override
								public void run() {
									iListener.onGameOver(brokeNewRecordFinal);
								}
							});
						}
					} else {
						boolean canUp = gameView.canGameUp();
						boolean canDown = gameView.canGameDown();
						boolean canLeft = gameView.canGameLeft();
						boolean canRight = gameView.canGameRight();
						// No direction can move: a game that already reached 2048 reports one win
						// that cannot resume, otherwise it is game over.
						if(!canUp && !canDown && !canLeft && !canRight) {
							if(gameView.reached2048) {
								// no more moves, but the game was already won
								if(!gameWinAlreadyCalled && iListener != null) {
									gameWinAlreadyCalled = true;
									getView().post(new Runnable() {
										@Override
										public void run() {
											iListener.onGameWin(false);
										}
									});
								}
							} else {
								if(iBrokeNewRecord) {
									saveHighScore();
								}
								if(iListener != null) {
									final boolean brokeNewRecordFinal = iBrokeNewRecord;
									getView().post(new Runnable() {
										@Override
										public void run() {
											iListener.onGameOver(brokeNewRecordFinal);
										}
									});
								}
							}
						} else {
							// First time 2048 is reached with moves left: report a win that can
							// resume, once only.
							if (gameView.reached2048 && !gameWinAlreadyCalled) {
								// reached 2048 for the first time - game won
								if(iListener != null) {
									gameWinAlreadyCalled = true;
									getView().post(new Runnable() {
										@Override
										public void run() {
											iListener.onGameWin(true);
										}
									});
								}
							}
						}
					}				
				}
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Shift animations play first; when the last one ends the board is refreshed and merge
	 * animations play. The new card's appear animation runs alongside.
	 */
	private void displayAnimation(final ArrayList<AnimatedObject> animatedObjects, final ArrayList<AnimatedObject> animatedMergedObjects, final AnimatedObject newCard) {

		int shiftAnimTotalCnt = animatedObjects.size();
		// With no shifts there is no end callback to wait for, so refresh and merge right away.
		if(shiftAnimTotalCnt == 0) {
			gameView.refreshView();
			displayMergeAnimation(animatedMergedObjects);
		}
		mAnimCompleteCounter = shiftAnimTotalCnt;
		for (final AnimatedObject object : animatedObjects) {
			final Card c = new Card(iContext);
			c.setValue(object.mValue);
			final int cardSize = gameView.getCardWidth();
			mAnimView.addView(c, cardSize, cardSize);
			c.refresh();
			// Each card is added at the layout origin, so the translation gives its absolute path:
			// x from column mJ1 to mJ2, y from row mI1 to mI2. Example: cardSize 100 and columns 0
			// to 3 move x from 0 to 300 px plus padding.
			final TranslateAnimation translateAnim = new TranslateAnimation(
					cardSize * object.mJ1 + gameView.getPaddingLeft() , cardSize * object.mJ2 + gameView.getPaddingLeft(),
					cardSize * object.mI1 + gameView.getPaddingTop(), cardSize * object.mI2 + gameView.getPaddingTop());
			translateAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimView.removeView(c);
					mAnimCompleteCounter--;
					if(mAnimCompleteCounter == 0) {
						gameView.refreshView();
						displayMergeAnimation(animatedMergedObjects);
					}
				}
			});
			translateAnim.setDuration(MOVE_ANIMTAION_DURATION);
			translateAnim.setInterpolator(new LinearInterpolator());
			c.startAnimation(translateAnim);		
		}
		
		if (newCard != null) {
			final Card c = new Card(iContext);
			c.setValue(newCard.mValue);
			final int cardSize = gameView.getCardWidth();
			RelativeLayout.LayoutParams head_params = new RelativeLayout.LayoutParams(
					cardSize, cardSize);
			// Margins place the card at column mJ1, row mI1; with cardSize 100, cell (1,2) sits at
			// 200 px left and 100 px down, plus padding.
			head_params.setMargins(cardSize * newCard.mJ1 + gameView.getPaddingLeft(), cardSize * newCard.mI1 + gameView.getPaddingTop(), 0, 0);
			mAnimView.addView(c, head_params);
			c.refresh();
			// Grows from nothing to full size around the card centre.
			ScaleAnimation anim = new ScaleAnimation(0f, 1f,0f,1f,cardSize/2,cardSize/2);
			anim.setDuration(APPEAR_ANIMTAION_DURATION);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimView.removeView(c);
				}
			});
			c.startAnimation(anim);
		}		
	}

	private void displayMergeAnimation(final ArrayList<AnimatedObject> animatedMergedObjects) {
		for (final AnimatedObject object : animatedMergedObjects) {
			final Card c = new Card(iContext);
			c.setValue(object.mValue);
			final int cardSize = gameView.getCardWidth();
			RelativeLayout.LayoutParams head_params = new RelativeLayout.LayoutParams(cardSize, cardSize);
			head_params.setMargins(cardSize * object.mJ1 + gameView.getPaddingLeft(), cardSize * object.mI1 + gameView.getPaddingTop(), 0, 0);
			mAnimView.addView(c, head_params);
			c.refresh();
			// Pulses to 120% around the centre; the overlay card is removed at the end, leaving
			// the refreshed board card.
			ScaleAnimation anim = new ScaleAnimation(1f,1.2f,1f,1.2f, cardSize/2, cardSize/2);
			anim.setDuration(MERGE_ANIMTAION_DURATION);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimView.removeView(c);
				}
			});
			c.startAnimation(anim);
		}
	}

	/**
	 * If game over, shows a dialog with the options to quit, start a new
	 * game or undo the last move.
	 * NOTE: unused
	 */
	private void showgameOverDialog() {
		gameOverDialog = new AlertDialog.Builder(iContext);
		gameOverDialog.setMessage("No more moves to make !");
		gameOverDialog.setTitle("Game Over");
		gameOverDialog.setCancelable(false);

		gameOverDialog.setPositiveButton("Let me out!",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isSaving = false;
						((Activity)iContext).finish();
					}
				});

		gameOverDialog.setNeutralButton("New game",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						//clear the CardMap value and refresh this view
						init();
					}
				});

		gameOverDialog.setNegativeButton("Undo last move and try again",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (!historyRecord.empty()) {
							gameView.setCardMapValue(historyRecord.pop());
							gameView.setCanMove(lastCanMove);
							gameView.refreshView();
						}
					}
				});

		gameOverDialog.create().show();

	}

	public void share() {
	}

	/**
	 * Saves the score, the card map values and the move directions to
	 * SharedPreferences, then marks the game as saved.
	 * 
	 * @param cardMapValue
	 * @param canMove 
	 * @return whether the data was committed
	 */
	private boolean uploadCardMapValue(int[] cardMapValue, boolean[] canMove) {
		SharedPreferences.Editor historyEditor = getHistorySharedPreferences().edit();
		historyEditor.putInt("SavedScore", gameView.getScore());
		historyEditor.putBoolean("gameWinCalled", gameWinAlreadyCalled);
		historyEditor.putBoolean("iGameStarted", iGameStarted);
		int i;
		// Fixed 4x4 board: 16 cell values and 4 direction flags, so both arrays need at least
		// those lengths.
		for (i = 0; i < 16; i++) {
			historyEditor.putInt("CardValue" + i, cardMapValue[i]);
		}
		for (i = 0; i < 4; i++) {
			historyEditor.putBoolean("CanMove" + i, canMove[i]);
		}

		boolean isUploaded = historyEditor.commit();
		// isSaved is written in a second commit with the result of the first, so init restores
		// only data that was committed.
		historyEditor.putBoolean("isSaved", isUploaded).commit();
		return isUploaded;
	}

	/**
	 * reloadCardMapValue(): reload all data.
	 * 
	 * @return
	 */
	private int[] reloadCardMapValue() {
		SharedPreferences gameHistory = getHistorySharedPreferences();
		int cardMapValue[] = new int[16];
		// get them out one by one.
		for (int i = 0; i < 16; i++) {
			// A missing cell key reads as 0.
			cardMapValue[i] = gameHistory.getInt("CardValue" + i, 0);
		}
		return cardMapValue;
	}

	private boolean[] reloadCanMove() {
		SharedPreferences gameHistory = getHistorySharedPreferences();
		boolean[] canMove = new boolean[4];
		// get them out one by one.
		for (int i = 0; i < 4; i++) {
			// A missing flag reads as true.
			canMove[i] = gameHistory.getBoolean("CanMove" + i, true);
		}
		return canMove;
	}

	private SharedPreferences getHistorySharedPreferences() {
		// The saved game and the high score share this one preferences file.
		return iContext.getSharedPreferences("gameHistory", Context.MODE_PRIVATE);
	}

	private void loadHighScore() {
		SharedPreferences gameHistory = getHistorySharedPreferences();

		// get the high score
		iHighScore = gameHistory.getInt("highScore", iHighScore);
	}

	private void setNewHighScore(int aScore) {
		iBrokeNewRecord = true;
		iHighScore = aScore;
	}

	private void saveHighScore() {
		getHistorySharedPreferences().edit().putInt("highScore", iHighScore).commit();
	}
}
