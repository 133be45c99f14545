package renlevik.games.pong;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvofen.android.internal.panel.GamePanel;

/**
 * The game of a PongView, stepped by the thread the view runs it on. The player's (white) paddle
 * guards one side: on the left, or on the right when the sides are flipped. In squash mode the ball
 * comes back off the three walls and each return scores a point; otherwise a computer paddle
 * guards the far side and each ball it misses scores a point. A ball the player misses ends the
 * game.
 */
public class PongThreadRunner implements Runnable {

	public interface HitListener {
		void whitePadelHit();

		void wallHit();
	}

	private static final long FRAME_MS = 16;
	/** Sizes and speeds as parts of the board's width or height. */
	private static final float PADDLE_HEIGHT = 0.25f;
	private static final float PADDLE_WIDTH = 0.025f;
	private static final float BALL_SIZE = 0.035f;
	private static final float BALL_SPEED = 0.5f;
	private static final float SPEED_UP = 1.05f;
	private static final float COMPUTER_SPEED = 0.8f;

	private static final String KEY_BALL = "pong-ball";
	private static final String KEY_PADDLES = "pong-paddles";
	private static final String KEY_SCORE = "pong-score";
	private static final String KEY_STARTED = "pong-started";

	private final PongView mView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private HitListener mHitListener;
	private GamePanel.GamePanelEvents mGameEventsListener;

	private volatile boolean mRunning;
	private boolean mPaused = true;
	private boolean mGameStarted;
	private boolean mSquashMode;
	private boolean mFlipSides;
	private boolean mBrokeNewRecord;
	private int mUserScore;
	private int mUserHighScore;

	/** In parts of the board: the ball's centre and speed (per second), the paddles' centres. */
	private float mBallX = 0.5f;
	private float mBallY = 0.5f;
	private float mSpeedX;
	private float mSpeedY;
	private float mPlayerY = 0.5f;
	private float mPlayerTargetY = 0.5f;
	private float mComputerY = 0.5f;

	PongThreadRunner(PongView aView) {
		mView = aView;
		serve();
	}

	public void setHitListener(HitListener aListener) {
		mHitListener = aListener;
	}

	void setGameEventsListener(GamePanel.GamePanelEvents aListener) {
		mGameEventsListener = aListener;
	}

	synchronized void setSquashMode(boolean aSquashMode) {
		mSquashMode = aSquashMode;
	}

	synchronized void setFlipSides(boolean aFlipSides) {
		mFlipSides = aFlipSides;
	}

	void setRunning(boolean aRunning) {
		mRunning = aRunning;
	}

	public synchronized int getUserScore() {
		return mUserScore;
	}

	public synchronized void setUserScore(int aScore) {
		mUserScore = aScore;
		mView.showScore(aScore);
	}

	public synchronized int getUserHighScore() {
		return mUserHighScore;
	}

	public synchronized void setUserHighScore(int aScore) {
		mUserHighScore = aScore;
	}

	public synchronized boolean isGameStarted() {
		return mGameStarted;
	}

	public synchronized void pause() {
		mPaused = true;
		mView.showStatus(R.string.pong_status_paused);
	}

	public synchronized void unPause() {
		mPaused = false;
		mGameStarted = true;
		mView.showStatus(0);
	}

	/** A new game, score 0, the ball served; waiting for unPause when aPaused. */
	public synchronized void startNewGame(boolean aPaused) {
		mUserScore = 0;
		mBrokeNewRecord = false;
		mGameStarted = !aPaused;
		mPaused = aPaused;
		mPlayerY = mPlayerTargetY = mComputerY = 0.5f;
		serve();
		mView.showScore(0);
		mView.showStatus(aPaused ? R.string.pong_status_ready : 0);
	}

	/** The player's paddle goes to the height of the finger. */
	synchronized void movePlayerTo(float aY) {
		mPlayerTargetY = Math.max(PADDLE_HEIGHT / 2, Math.min(1 - PADDLE_HEIGHT / 2, aY));
	}

	public synchronized void saveState(Bundle aOutState) {
		aOutState.putFloatArray(KEY_BALL, new float[] { mBallX, mBallY, mSpeedX, mSpeedY });
		aOutState.putFloatArray(KEY_PADDLES, new float[] { mPlayerY, mComputerY });
		aOutState.putInt(KEY_SCORE, mUserScore);
		aOutState.putBoolean(KEY_STARTED, mGameStarted);
	}

	/** The saved game comes back paused; nothing changes without a saved game. */
	public synchronized void restoreState(Bundle aSavedState) {
		if (aSavedState == null || aSavedState.getFloatArray(KEY_BALL) == null) {
			return;
		}
		float[] ball = aSavedState.getFloatArray(KEY_BALL);
		mBallX = ball[0];
		mBallY = ball[1];
		mSpeedX = ball[2];
		mSpeedY = ball[3];
		float[] paddles = aSavedState.getFloatArray(KEY_PADDLES);
		mPlayerY = mPlayerTargetY = paddles[0];
		mComputerY = paddles[1];
		mUserScore = aSavedState.getInt(KEY_SCORE);
		mGameStarted = aSavedState.getBoolean(KEY_STARTED);
		mPaused = true;
		mView.showScore(mUserScore);
	}

	@Override
	public void run() {
		long last = System.nanoTime();
		while (mRunning) {
			long now = System.nanoTime();
			float seconds = Math.min(0.05f, (now - last) / 1e9f);
			last = now;
			step(seconds);
			mView.postInvalidate();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Moves paddles and ball aSeconds on, with the bounces, points and the end of the game. */
	synchronized void step(float aSeconds) {
		if (mPaused || !mGameStarted) {
			return;
		}
		float aspect = mView.getWidth() > 0 && mView.getHeight() > 0 ? (float) mView.getWidth() / mView.getHeight() : 1;
		mPlayerY = mPlayerTargetY;
		float computerStep = COMPUTER_SPEED * aSeconds;
		mComputerY += Math.max(-computerStep, Math.min(computerStep, mBallY - mComputerY));

		mBallX += mSpeedX * aSeconds;
		mBallY += mSpeedY * aSeconds * aspect;
		float radiusX = BALL_SIZE / 2;
		float radiusY = BALL_SIZE / 2 * aspect;
		if (mBallY - radiusY < 0 || mBallY + radiusY > 1) {
			mBallY = mBallY - radiusY < 0 ? radiusY : 1 - radiusY;
			mSpeedY = -mSpeedY;
			hitWall();
		}
		// x measured from the player's side.
		float fromPlayer = mFlipSides ? 1 - mBallX : mBallX;
		boolean towardsPlayer = mFlipSides ? mSpeedX > 0 : mSpeedX < 0;
		if (towardsPlayer && fromPlayer - radiusX <= PADDLE_WIDTH) {
			if (Math.abs(mBallY - mPlayerY) <= PADDLE_HEIGHT / 2 + radiusY) {
				bounceX(PADDLE_WIDTH + radiusX);
				mSpeedY += (mBallY - mPlayerY) * BALL_SPEED;
				if (mSquashMode) {
					mUserScore++;
					onScored();
				}
				if (mHitListener != null) {
					mHitListener.whitePadelHit();
				}
			} else if (fromPlayer < 0) {
				gameOver();
			}
		} else if (!towardsPlayer && fromPlayer + radiusX >= (mSquashMode ? 1 : 1 - PADDLE_WIDTH)) {
			if (mSquashMode || Math.abs(mBallY - mComputerY) <= PADDLE_HEIGHT / 2 + radiusY) {
				bounceX(mSquashMode ? 1 - radiusX : 1 - PADDLE_WIDTH - radiusX);
				hitWall();
			} else if (fromPlayer > 1) {
				mUserScore++;
				onScored();
				serve();
			}
		}
	}

	/** Turns the ball back at aFromPlayer (measured from the player's side), a little faster. */
	private void bounceX(float aFromPlayer) {
		mBallX = mFlipSides ? 1 - aFromPlayer : aFromPlayer;
		mSpeedX = -mSpeedX * SPEED_UP;
	}

	private void hitWall() {
		if (mHitListener != null) {
			mHitListener.wallHit();
		}
	}

	private void onScored() {
		if (mUserScore > mUserHighScore) {
			mUserHighScore = mUserScore;
			mBrokeNewRecord = true;
		}
		mView.showScore(mUserScore);
	}

	/** From the middle towards the far side, a little up or down. */
	private void serve() {
		mBallX = 0.5f;
		mBallY = 0.5f;
		mSpeedX = mFlipSides ? -BALL_SPEED : BALL_SPEED;
		mSpeedY = (float) (Math.random() - 0.5) * BALL_SPEED;
	}

	private void gameOver() {
		mGameStarted = false;
		mPaused = true;
		mView.showStatus(R.string.pong_status_game_over);
		final boolean brokeNewRecord = mBrokeNewRecord;
		final GamePanel.GamePanelEvents listener = mGameEventsListener;
		if (listener != null) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onGameOver(brokeNewRecord);
				}
			});
		}
	}

	/** The paddles (the player's white) and the ball, on a board of aWidth by aHeight. */
	synchronized void draw(Canvas aCanvas, Paint aPaint, int aWidth, int aHeight) {
		float paddleWidth = PADDLE_WIDTH * aWidth;
		float paddleHeight = PADDLE_HEIGHT * aHeight;
		float playerLeft = mFlipSides ? aWidth - paddleWidth : 0;
		aPaint.setColor(Color.WHITE);
		aCanvas.drawRect(playerLeft, mPlayerY * aHeight - paddleHeight / 2, playerLeft + paddleWidth, mPlayerY * aHeight + paddleHeight / 2, aPaint);
		if (!mSquashMode) {
			float computerLeft = mFlipSides ? 0 : aWidth - paddleWidth;
			aPaint.setColor(Color.RED);
			aCanvas.drawRect(computerLeft, mComputerY * aHeight - paddleHeight / 2, computerLeft + paddleWidth, mComputerY * aHeight + paddleHeight / 2, aPaint);
		}
		aPaint.setColor(Color.YELLOW);
		aCanvas.drawCircle(mBallX * aWidth, mBallY * aHeight, BALL_SIZE * aWidth / 2, aPaint);
	}
}
