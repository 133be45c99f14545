// Stand-in for the discrete seek bar library's org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (not served): a seek bar from min to max that reports its progress to its listener.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class DiscreteSeekBar extends FrameLayout {

	private final SeekBar iBar;
	private int iMin = 0;
	private int iMax = 100;
	private OnProgressChangeListener iListener;

	public DiscreteSeekBar(Context aContext) {
		this(aContext, null);
	}

	/**
	 * Attributes only reach the FrameLayout. Unlike the library, this stub reads no min, max or
	 * value from XML, and its platform SeekBar shows no floating value indicator.
	 */
	public DiscreteSeekBar(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iBar = new SeekBar(aContext);
		iBar.setMax(iMax - iMin);
		addView(iBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar aBar, int aProgress, boolean aFromUser) {
				if (iListener != null) {
					iListener.onProgressChanged(DiscreteSeekBar.this, aProgress + iMin, aFromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar aBar) {
				if (iListener != null) {
					iListener.onStartTrackingTouch(DiscreteSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar aBar) {
				if (iListener != null) {
					iListener.onStopTrackingTouch(DiscreteSeekBar.this);
				}
			}
		});
	}

	public void setMin(int aMin) {
		int progress = getProgress();
		iMin = aMin;
		iMax = Math.max(iMax, iMin);
		iBar.setMax(iMax - iMin);
		setProgress(progress);
	}

	public void setMax(int aMax) {
		int progress = getProgress();
		iMax = aMax;
		iMin = Math.min(iMin, iMax);
		iBar.setMax(iMax - iMin);
		setProgress(progress);
	}

	public void setProgress(int aProgress) {
		iBar.setProgress(Math.max(iMin, Math.min(iMax, aProgress)) - iMin);
	}

	public int getProgress() {
		return iBar.getProgress() + iMin;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener aListener) {
		iListener = aListener;
	}

	public interface OnProgressChangeListener {
		void onProgressChanged(DiscreteSeekBar aSeekBar, int aValue, boolean aFromUser);

		void onStartTrackingTouch(DiscreteSeekBar aSeekBar);

		void onStopTrackingTouch(DiscreteSeekBar aSeekBar);
	}
}
