package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.R;

import java.util.Random;

/**
 * A lunar lander. The lander falls under the moon's gravity; while the centre key is held its main
 * engine pushes it up, and the left and right keys push it sideways, each burning fuel. It lands if
 * it touches down on the pad slowly enough, and crashes anywhere else. Its game runs on a thread of
 * its own (LunarThread) while set running.
 */
public class LunarView extends View {

	/** Lengths are parts of the view's width or height, times in seconds. */
	private static final float GRAVITY = 0.25f;
	private static final float MAIN_THRUST = 0.55f;
	private static final float SIDE_THRUST = 0.3f;
	private static final float FUEL_SECONDS = 4f;
	private static final float LANDER_SIZE = 0.06f;
	private static final float PAD_WIDTH = 0.2f;
	private static final float GROUND = 0.92f;
	private static final float SAFE_DOWN_SPEED = 0.15f;
	private static final float SAFE_SIDE_SPEED = 0.08f;
	private static final long FRAME_MS = 16;

	public class LunarThread implements Runnable {

		public static final int STATE_LOSE = 1;
		public static final int STATE_PAUSE = 2;
		public static final int STATE_READY = 3;
		public static final int STATE_RUNNING = 4;
		public static final int STATE_WIN = 5;

		private volatile boolean mRunning;
		private Thread mThread;
		private int mState = STATE_READY;
		private float mX;
		private float mY;
		private float mSpeedX;
		private float mSpeedY;
		private float mFuel;
		private float mPadX;
		private boolean mMainEngine;
		private boolean mLeftEngine;
		private boolean mRightEngine;
		private Paint mPaint;
		private String[] mMessages;
		private final Random mRandom = new Random();

		/** The paint and the state messages. */
		public synchronized void createResources(Context aContext) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mMessages = new String[] { "", aContext.getString(R.string.lunar_mode_lose), aContext.getString(R.string.lunar_mode_pause),
					aContext.getString(R.string.lunar_mode_ready), "", aContext.getString(R.string.lunar_mode_win) };
			showMessage();
		}

		public synchronized void releaseResources(Context aContext) {
			mPaint = null;
			mMessages = null;
		}

		/** Ready is a new lander high above the ground, drifting a little, and a new pad. */
		public synchronized void setState(int aState) {
			mState = aState;
			if (aState == STATE_READY) {
				mX = 0.5f;
				mY = 0.1f;
				mSpeedX = (mRandom.nextFloat() - 0.5f) * 0.1f;
				mSpeedY = 0;
				mFuel = FUEL_SECONDS;
				mPadX = PAD_WIDTH / 2 + mRandom.nextFloat() * (1 - PAD_WIDTH);
				mMainEngine = mLeftEngine = mRightEngine = false;
			}
			showMessage();
		}

		public synchronized void pause() {
			if (mState == STATE_RUNNING) {
				setState(STATE_PAUSE);
			}
		}

		public synchronized void unpause() {
			if (mState == STATE_PAUSE) {
				setState(STATE_RUNNING);
			}
		}

		public synchronized void saveState(Bundle aOutState) {
			aOutState.putFloatArray("lunar-lander", new float[] { mX, mY, mSpeedX, mSpeedY, mFuel, mPadX });
			aOutState.putInt("lunar-state", mState);
		}

		/** A game under way comes back paused. */
		public synchronized void restoreState(Bundle aSavedState) {
			float[] lander = aSavedState.getFloatArray("lunar-lander");
			if (lander == null) {
				setState(STATE_READY);
				return;
			}
			mX = lander[0];
			mY = lander[1];
			mSpeedX = lander[2];
			mSpeedY = lander[3];
			mFuel = lander[4];
			mPadX = lander[5];
			int state = aSavedState.getInt("lunar-state", STATE_READY);
			setState(state == STATE_RUNNING ? STATE_PAUSE : state);
		}

		/** Starts the game's thread (a new one if the last has ended), or tells it to end. */
		public synchronized void setRunning(boolean aRunning) {
			mRunning = aRunning;
			if (aRunning && (mThread == null || !mThread.isAlive())) {
				mThread = new Thread(this, "LunarThread");
				mThread.start();
			}
		}

		@Override
		public void run() {
			long last = System.nanoTime();
			while (mRunning) {
				long now = System.nanoTime();
				step(Math.min(0.05f, (now - last) / 1e9f));
				last = now;
				postInvalidate();
				try {
					Thread.sleep(FRAME_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		synchronized void keyDown(int aKeyCode, boolean aDown) {
			if (aKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				mMainEngine = aDown;
				if (aDown && mState != STATE_RUNNING && mState != STATE_PAUSE) {
					if (mState != STATE_READY) {
						setState(STATE_READY);
					}
					setState(STATE_RUNNING);
				}
			} else if (aKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				mLeftEngine = aDown;
			} else if (aKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				mRightEngine = aDown;
			}
		}

		synchronized void step(float aSeconds) {
			if (mState != STATE_RUNNING) {
				return;
			}
			float accelX = 0;
			float accelY = GRAVITY;
			if (mFuel > 0) {
				if (mMainEngine) {
					accelY -= MAIN_THRUST;
				}
				// The left engine pushes to the right, and the right one to the left.
				if (mLeftEngine) {
					accelX += SIDE_THRUST;
				}
				if (mRightEngine) {
					accelX -= SIDE_THRUST;
				}
				if (mMainEngine || mLeftEngine || mRightEngine) {
					mFuel = Math.max(0, mFuel - aSeconds);
				}
			}
			mSpeedX += accelX * aSeconds;
			mSpeedY += accelY * aSeconds;
			mX = Math.max(0, Math.min(1, mX + mSpeedX * aSeconds));
			mY += mSpeedY * aSeconds;
			if (mY >= GROUND) {
				mY = GROUND;
				boolean onPad = Math.abs(mX - mPadX) <= PAD_WIDTH / 2;
				boolean gentle = mSpeedY <= SAFE_DOWN_SPEED && Math.abs(mSpeedX) <= SAFE_SIDE_SPEED;
				setState(onPad && gentle ? STATE_WIN : STATE_LOSE);
			}
		}

		synchronized void draw(Canvas aCanvas, int aWidth, int aHeight) {
			if (mPaint == null) {
				return;
			}
			aCanvas.drawColor(Color.BLACK);
			mPaint.setColor(Color.GRAY);
			aCanvas.drawRect(0, GROUND * aHeight, aWidth, aHeight, mPaint);
			mPaint.setColor(Color.GREEN);
			aCanvas.drawRect((mPadX - PAD_WIDTH / 2) * aWidth, GROUND * aHeight - 4, (mPadX + PAD_WIDTH / 2) * aWidth, GROUND * aHeight, mPaint);
			float size = LANDER_SIZE * aWidth;
			mPaint.setColor(mState == STATE_LOSE ? Color.RED : Color.WHITE);
			aCanvas.drawRect(mX * aWidth - size / 2, mY * aHeight - size, mX * aWidth + size / 2, mY * aHeight, mPaint);
			if (mMainEngine && mFuel > 0 && mState == STATE_RUNNING) {
				mPaint.setColor(Color.YELLOW);
				aCanvas.drawCircle(mX * aWidth, mY * aHeight + size / 3, size / 3, mPaint);
			}
			// The fuel left, as a bar at the top.
			mPaint.setColor(Color.CYAN);
			aCanvas.drawRect(0, 0, aWidth * mFuel / FUEL_SECONDS, 6, mPaint);
		}

		private void showMessage() {
			final String message = mMessages == null ? "" : mMessages[mState];
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mTextView != null) {
						mTextView.setText(message);
						mTextView.setVisibility(message.length() == 0 ? View.INVISIBLE : View.VISIBLE);
					}
				}
			});
		}
	}

	private final LunarThread mThread = new LunarThread();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private TextView mTextView;

	public LunarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LunarThread getThread() {
		return mThread;
	}

	public void setTextView(TextView aTextView) {
		mTextView = aTextView;
	}

	public void touchKeyDown(Integer aKeyCode) {
		mThread.keyDown(aKeyCode, true);
	}

	public void touchKeyUp(Integer aKeyCode) {
		mThread.keyDown(aKeyCode, false);
	}

	/** Waits for the game's thread to end. */
	public void join() {
		Thread thread = mThread.mThread;
		while (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		mThread.draw(aCanvas, getWidth(), getHeight());
	}
}
