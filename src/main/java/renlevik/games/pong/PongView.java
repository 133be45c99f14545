package renlevik.games.pong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;

/**
 * The pong board. Its game (PongThreadRunner) runs on a thread of its own while the view is set
 * running; a finger on the board moves the player's paddle to its height.
 */
public class PongView extends View {

	private final PongThreadRunner mRunner = new PongThreadRunner(this);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Thread mThread;
	private TextView mScoreView;
	private TextView mStatusView;

	public PongView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PongThreadRunner getGameThread() {
		return mRunner;
	}

	public void setGameEventsListener(GamePanel.GamePanelEvents aListener) {
		mRunner.setGameEventsListener(aListener);
	}

	public void setSquashMode(boolean aSquashMode) {
		mRunner.setSquashMode(aSquashMode);
		invalidate();
	}

	/** The player's paddle on the right (true) or on the left. */
	public void setFlipSides(boolean aFlipSides) {
		mRunner.setFlipSides(aFlipSides);
		invalidate();
	}

	public void setScoreView(TextView aScoreView) {
		mScoreView = aScoreView;
		showScore(mRunner.getUserScore());
	}

	public void setStatusView(TextView aStatusView) {
		mStatusView = aStatusView;
	}

	/** Starts the game's thread (a new one if the last has ended), or tells it to end. */
	public synchronized void setRunning(boolean aRunning) {
		mRunner.setRunning(aRunning);
		if (aRunning && (mThread == null || !mThread.isAlive())) {
			mThread = new Thread(mRunner, "PongThread");
			mThread.start();
		}
	}

	/** Waits for the game's thread to end. */
	public void join() {
		Thread thread = mThread;
		if (thread == null) {
			return;
		}
		boolean interrupted = false;
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	void showScore(final int aScore) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mScoreView != null) {
					mScoreView.setText(String.valueOf(aScore));
				}
			}
		});
	}

	/** The status line's text, or none (0). */
	void showStatus(final int aTextRes) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStatusView != null) {
					if (aTextRes == 0) {
						mStatusView.setVisibility(View.INVISIBLE);
					} else {
						mStatusView.setText(aTextRes);
						mStatusView.setVisibility(View.VISIBLE);
					}
				}
				invalidate();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		if (getHeight() > 0) {
			mRunner.movePlayerTo(aEvent.getY() / getHeight());
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		mRunner.draw(aCanvas, mPaint, getWidth(), getHeight());
	}
}
