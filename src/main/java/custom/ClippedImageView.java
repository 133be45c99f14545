package custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClippedImageView extends ImageView {

	// A Level in the range [0,100]
	private float percentLevel = 100;
	/**
	 * -1 means no animation is running; otherwise this is the level being drawn, counting up
	 * toward percentLevel.
	 */
	private float animLevel = -1;

	public ClippedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	protected void onDraw(Canvas canvas) {
		// Save the canvas state so the clip can be undone after drawing
		canvas.save();
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		float perc = 100 - (animLevel == -1 ? percentLevel : animLevel);
		// With level 30 on a 200 px high view, perc is 70 and topClipBy is 140, so only the bottom
		// 60 px are drawn.
		int topClipBy = (int) (((perc) / 100) * r.height());
		canvas.clipRect(r.left, r.top + topClipBy, r.right, r.bottom);
		super.onDraw(canvas);
		canvas.restore();

		// Each frame raises the level by one and redraws after 10 ms. While the view is not shown,
		// the animation stays at its current level.
		if (animLevel != -1 && animLevel < percentLevel)
			if (isShown()) {
				animLevel++;
				postInvalidateDelayed(10);
			}

	}

	/**
	 * Set the clipped level using a value in the range [0,100]
	 */
	public void setClippedPercentLevel(int pl) {
		setClippedPercentLevel(pl, false);
	}

	/**
	 * Set the clipped level using a value in the range [0,100] with the option
	 * to animate
	 */
	public void setClippedPercentLevel(int pl, boolean withAnimation) {
		percentLevel = pl;
		// Animating starts the fill from 0, whatever the previous level was.
		animLevel = withAnimation ? 0 : -1;
		invalidate();
	}

	public boolean isRunningAnimation() {
		// This is false when not animating, and also once animLevel has reached percentLevel.
		return animLevel > -1 && animLevel < percentLevel;
	}
}
