package com.evvofen.android.internal.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line under the candidate bar across which a highlight bitmap sweeps while something loads.
 * stopLoading(false) lets the running sweep finish, then tells the listener.
 */
public class ProgressLine extends View {

	public interface OnCycleEndedListener {
		void OnCycleEnded();
	}

	private static final long CYCLE_MS = 800;

	private OnCycleEndedListener iOnCycleEndedListener;
	private Bitmap iBitmap;
	private long iCycleStart;
	private boolean iRunning;
	private boolean iStopAtCycleEnd;

	public ProgressLine(Context context) {
		super(context);
	}

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCycleEndedListener(OnCycleEndedListener aListener) {
		iOnCycleEndedListener = aListener;
	}

	public boolean isRunning() {
		return iRunning;
	}

	public void startLoading(Bitmap aBitmap) {
		iBitmap = aBitmap;
		iCycleStart = System.currentTimeMillis();
		iRunning = true;
		iStopAtCycleEnd = false;
		postInvalidateOnAnimation();
	}

	/**
	 * aImmediately stops at once; otherwise the current sweep runs to its end first.
	 */
	public void stopLoading(boolean aImmediately) {
		if (aImmediately) {
			iRunning = false;
			invalidate();
		} else {
			iStopAtCycleEnd = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!iRunning || iBitmap == null) {
			return;
		}
		long elapsed = System.currentTimeMillis() - iCycleStart;
		if (elapsed >= CYCLE_MS) {
			if (iStopAtCycleEnd) {
				iRunning = false;
				if (iOnCycleEndedListener != null) {
					iOnCycleEndedListener.OnCycleEnded();
				}
				return;
			}
			iCycleStart = System.currentTimeMillis();
			elapsed = 0;
		}
		float x = (getWidth() + iBitmap.getWidth()) * elapsed / (float) CYCLE_MS - iBitmap.getWidth();
		canvas.drawBitmap(iBitmap, x, (getHeight() - iBitmap.getHeight()) / 2f, null);
		postInvalidateOnAnimation();
	}
}
