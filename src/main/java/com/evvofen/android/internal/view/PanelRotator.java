/*
 * Drives horizontal swiping among a left, middle and right panel supplied by a
 * PanelRotatorInterface callback. The host forwards touch events to onInterceptTouchEvent and
 * onTouchEvent. A down event records the start point and which directions are allowed. A mostly
 * horizontal move past the touch slop starts a drag, during which the middle panel and one
 * neighbour follow the finger through translationX. On release, the panels either animate to the
 * neighbour or snap back. restartTouchVars must run first to load the touch slop and animation
 * duration, which are otherwise zero. Below API 12 no dragging happens at all.
 */
package com.evvofen.android.internal.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evvofen.android.internal.utils.Utils;

public class PanelRotator {

	public static final String TAG = PanelRotator.class.getName();

	private static boolean DBG = false;

	// Panels to be shown.
	private ViewGroup rightPanel;
	private ViewGroup middlePanel;
	private ViewGroup leftPanel;

	// Fraction of the parent width a swipe has to pass to switch panels.
	private float swipeThreshold = 0.04f;
	/**
	 * Second release threshold in dp; crossing either this or the fraction above is enough to
	 * switch panels.
	 */
	final private int swipeThresholdInDP = 50;

	int mAnimationTime;
	int mAutoRotateAnimationTime;
	/**
	 * Zero until restartTouchVars runs, in which case any horizontal movement starts a drag.
	 */
	private float mTouchSlop;
	/**
	 * Reset to the current x when a drag begins, so later offsets are measured from the drag start
	 * rather than the down point.
	 */
	private float mStartX;
	private float mLastX;
	private float mLastY;
	private boolean mIsBeingDragged;

	private boolean mCanSlideRight;
	private boolean mCanSlideLeft;

	public int iParentWidth = 0;
	public int iParentHeight = 0;

	Context iContext;

	/**
	 * Panels are fetched immediately, and again whenever a drag starts.
	 */
	public PanelRotator(Context aContext, int aParentWidth, int aParentHeight, PanelRotatorInterface aPanelRotatorAnimationLisenter) {
		iContext = aContext;
		iParentWidth = aParentWidth;
		iParentHeight = aParentHeight;
		iAnimationLisenter = aPanelRotatorAnimationLisenter;

		getMiddleRightLeftPanels();
	}

	/**
	 * Only stores the new size; it is used as the off-screen offset in later gestures and does not
	 * move any panel now.
	 */
	public void updateSize(int aParentWidth, int aParentHeight) {
		iParentWidth = aParentWidth;
		iParentHeight = aParentHeight;
	}

	/**
	 * The returned array is read as [left, middle, right]; a non-empty array needs at least three
	 * entries, and any entry may be null.
	 */
	public interface PanelRotatorInterface {
		public ViewGroup[] getMiddleRightLeftPanels();

		public void onAnimationFinished(View v);
	};

	PanelRotatorInterface iAnimationLisenter;

	/**
	 * Returns true only for a move that is more horizontal than vertical, farther than the touch
	 * slop from the start, and in an allowed direction. Before returning true it places the
	 * neighbour one parent width off-screen. mLastX and mLastY change here only on down, so xDiff
	 * compares against the down point.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return false;
		}

		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */
		final int action = ev.getAction();

		boolean intercept = false;
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			/*
			 * Check whether the user has moved far enough from his
			 * original down touch.
			 */
			final float x = ev.getX();
			final float y = ev.getY();
			final float xDiff = Math.abs(x - mLastX);
			final float yDiff = Math.abs(y - mLastY);
			final float xDiffTotal = x - mStartX;

			if (xDiff > yDiff && Math.abs(xDiffTotal) > mTouchSlop) {
				if (!mIsBeingDragged) {
					getMiddleRightLeftPanels();
				}

				mIsBeingDragged = true;
				mStartX = x;

				// A negative delta means the finger moves left, which brings the right panel in
				// from +width; a positive delta brings the left panel in from -width.
				boolean goingRight = xDiffTotal < 0;

				// mIsBeingDragged and mStartX are already updated when this check rejects the
				// direction.
				if (!shouldSlidePanel(goingRight)) {
					if (DBG) {
						Log.e("ActionBar", "Can't slide that way");
					}

					break;
				}

				if (goingRight) {
					animateViewPanel(rightPanel, (xDiffTotal > 0) ? -iParentWidth : iParentWidth, false, false);
				} else {
					animateViewPanel(leftPanel, (xDiffTotal > 0) ? -iParentWidth : iParentWidth, false, false);
				}

				intercept = true;
			}
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			final float x = ev.getX();
			final float y = ev.getY();

			mLastX = x;
			mLastY = y;
			mStartX = x;

			// The allowed directions are captured at down and decide at release whether a switch
			// may complete.
			mCanSlideRight = shouldSlidePanel(true);
			mCanSlideLeft = shouldSlidePanel(false);

			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			/* Release the drag */
			mIsBeingDragged = false;

		}

		return intercept;
	}

	/**
	 * Below API 12 every event is consumed without moving anything.
	 */
	public boolean onTouchEvent(MotionEvent ev) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return true;
		}

		final int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_MOVE: {

			final float x = ev.getX();
			final float y = ev.getY();
			final float xDiff = Math.abs(x - mLastX);
			final float yDiff = Math.abs(y - mLastY);
			float xDiffTotal = x - mStartX;

			// When a drag starts here, mStartX is moved to x and the offset is zeroed, so the
			// first frame shows no jump.
			if (!mIsBeingDragged && xDiff > yDiff && Math.abs(xDiffTotal) > mTouchSlop) {

				if (!mIsBeingDragged) {
					getMiddleRightLeftPanels();
				}
				boolean goingRight = ev.getX() < mStartX;

				if (!shouldSlidePanel(goingRight)) {
					if (DBG) {
						Log.e("ActionBar", "Can't slide that way");
					}
					return false;
				}

				mIsBeingDragged = true;
				mStartX = x;

				xDiffTotal = 0;
			}
			/* Scrolling goes here */
			if (mIsBeingDragged) {
				boolean goingRight = ev.getX() < mStartX;

				// The middle panel moves by the offset and the neighbour sits one width beyond it.
				// With a width of 1000 and an offset of -200, the middle panel is at -200 and the
				// right panel at 800.
				if (goingRight) {
					animateViewPanel(middlePanel, xDiffTotal, false, false);
					animateViewPanel(rightPanel, ((xDiffTotal > 0) ? -iParentWidth : iParentWidth) + xDiffTotal, false, false);
				} else {
					animateViewPanel(middlePanel, xDiffTotal, false, false);
					animateViewPanel(leftPanel, ((xDiffTotal > 0) ? -iParentWidth : iParentWidth) + xDiffTotal, false, false);
				}

			}

			// Updated on every move, so xDiff and yDiff compare consecutive events.
			mLastX = x;
			mLastY = y;
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release without a drag is not consumed.
			if (!mIsBeingDragged) {
				return false;
			}

			// Measured from mStartX, which is the drag start, and also converted to dp for the
			// second threshold.
			float xUpDiffTotal = ev.getX() - mStartX;
			float xDeltaInDP = Utils.getDpsFromPixels(iContext, xUpDiffTotal);

			if (DBG) {
				Log.d("Panel", "xDeltaInDP: " + xDeltaInDP);
				Log.d("Panel", "xUpDeltaTotal: " + Math.abs(xUpDiffTotal));
				Log.d("Panel", "iParentWidth*swipeThreshold: " + iParentWidth * swipeThreshold);
			}

			// A leftward release switches to the right panel once past the threshold. A rightward
			// release switches to the left panel once past the threshold, if sliding left was
			// allowed at the down event.
			if ((Math.abs(xUpDiffTotal) > iParentWidth * swipeThreshold || Math.abs(xDeltaInDP) > swipeThresholdInDP)
					&& ((mCanSlideRight && xUpDiffTotal < 0) || (mCanSlideLeft && xUpDiffTotal > 0))) {
				// With a width of 1080 the pixel threshold is 43.2. A release at -60 with
				// mCanSlideRight set animates the right panel to 0 and the middle panel to -1080,
				// then hides the middle panel and reports it through onAnimationFinished; the left
				// panel is hidden at once.
				boolean goingRight = ev.getX() < mStartX;
				if (goingRight) {
					if (DBG) {
						Log.i("ActionBar", "AutoSlide Right");
					}

					animateViewPanel(rightPanel, 0, true, false);
					animateViewPanel(middlePanel, (xUpDiffTotal > 0) ? iParentWidth : -iParentWidth, true, true);
					if (leftPanel != null) {
						leftPanel.setVisibility(View.GONE);
					} 
				} else {
					if (DBG) {
						Log.i("ActionBar", "AutoSlide Left");
					}

					animateViewPanel(leftPanel, 0, true, false);
					animateViewPanel(middlePanel, (xUpDiffTotal > 0) ? iParentWidth : -iParentWidth, true, true);
					if (rightPanel != null) {
						rightPanel.setVisibility(View.GONE);
					}
				}
			} else {
				if (DBG) {
					Log.i("ActionBar", "AutoSlide Position");
				}

				// Snap back: the middle panel returns to 0 and the neighbour returns one width
				// off-screen, where it hides itself and is reported when the animation ends.
				boolean goingRight = ev.getX() < mStartX;

				if (goingRight) {
					animateViewPanel(middlePanel, 0, true, false);
					animateViewPanel(rightPanel, (xUpDiffTotal > 0) ? -iParentWidth : iParentWidth, true, true);
					if (leftPanel != null) {
						leftPanel.setVisibility(View.GONE);
					} 
				} else {
					animateViewPanel(middlePanel, 0, true, false);
					animateViewPanel(leftPanel, (xUpDiffTotal > 0) ? -iParentWidth : iParentWidth, true, true);
					if (rightPanel != null) {
						rightPanel.setVisibility(View.GONE);
					}
				} // Scroll back
			}

			mIsBeingDragged = false;
			break;

		}

		return true;

	}

	/**
	 * Keeps the previous panels when the callback is null or returns null or an empty array.
	 */
	private void getMiddleRightLeftPanels() {
		if (iAnimationLisenter != null) {
			ViewGroup[] panels = iAnimationLisenter.getMiddleRightLeftPanels();
			if (panels != null && panels.length != 0) {
				leftPanel = panels[0];
				middlePanel = panels[1];
				rightPanel = panels[2];
			}
		}
	}

	/**
	 * Returns false when there is no middle panel, when the middle panel is shown and the target
	 * neighbour is null, or when the target neighbour is already shown; otherwise it returns true.
	 */
	private boolean shouldSlidePanel(boolean goingRight) {

		boolean result = false;
		if (DBG)
			Log.d("ActionBar", "shouldSlidePanel: " + goingRight);

		if (middlePanel == null || ((goingRight && middlePanel.isShown() && rightPanel == null) || ((!goingRight && middlePanel.isShown() && leftPanel == null)))) {
			// No panel to slide to.
		} else {
			if (goingRight && rightPanel != null && rightPanel.isShown()) {
				if (DBG)
					Log.d("ActionBar", "3 shouldSlidePanel, goingRight: " + goingRight + ", result: " + false);
			} else if (!goingRight && leftPanel != null && leftPanel.isShown()) {
				if (DBG)
					Log.d("ActionBar", "4 shouldSlidePanel, goingRight: " + goingRight + ", result: " + false);
			} else {
				if (DBG)
					Log.d("ActionBar", "5 shouldSlidePanel, goingRight: " + goingRight + ", result: " + true);
				result = true;
			}
		}

		return result;
	}

	public void restartTouchVars() {
		ViewConfiguration ecf = ViewConfiguration.get(iContext);
		this.mTouchSlop = ecf.getScaledTouchSlop();
		// The platform's short animation time is used by both animate methods.
		this.mAnimationTime = iContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.mAutoRotateAnimationTime = iContext.getResources().getInteger(android.R.integer.config_longAnimTime);
	}

	/**
	 * Matches by runtime class rather than identity, so any view of the same class as a panel
	 * counts; aViewPanel must be non-null.
	 */
	public boolean containsView(ViewGroup aViewPanel) {
		return (leftPanel != null && isSameClass(aViewPanel, leftPanel)) || (rightPanel != null && isSameClass(aViewPanel, rightPanel))
				|| (middlePanel != null && isSameClass(aViewPanel, middlePanel));
	}

	@SuppressLint("NewApi")
	private void animateViewPanel(final ViewGroup aViewPanel, float xDiffTotal, boolean auto, final boolean hideMyself) {

		if (aViewPanel == null) {
			return;
		}

		if (!auto) {
			aViewPanel.setTranslationX(xDiffTotal);
			aViewPanel.setVisibility(View.VISIBLE);
		} else {
			// setListener replaces any listener set earlier on this view's animator.
			aViewPanel.animate().translationX(xDiffTotal).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (hideMyself) {
						aViewPanel.setVisibility(View.GONE);
						aViewPanel.setTranslationX(0);
						iAnimationLisenter.onAnimationFinished(aViewPanel);
					}

					if (leftPanel != null) {
						leftPanel.setTranslationX(0);
					}
					if (middlePanel != null) {
						middlePanel.setTranslationX(0);
					}
					if (rightPanel != null) {
						rightPanel.setTranslationX(0);
					}

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}

	/**
	 * Checks left, then right, then middle by class; the first match slides in from -width, or
	 * +width for the right panel, and the other two are hidden. With no match, nothing happens.
	 */
	public void autoRotateToPanel(ViewGroup aViewPanel) {
		if (DBG) {
			Log.d("Panel", "autoRotateToPanel");
		}

		if (leftPanel != null && isSameClass(aViewPanel, leftPanel)) {
			if (rightPanel != null) {
				rightPanel.setVisibility(View.GONE);
			}
			if (middlePanel != null) {
				middlePanel.setVisibility(View.GONE);
			}
			
			if (DBG) {
				Log.d("Panel", "rotate to left");
			}
			autoAnimateViewPanel(leftPanel, -iParentWidth);

		} else if (rightPanel != null && isSameClass(aViewPanel, rightPanel)) {
			if (leftPanel != null) {
				leftPanel.setVisibility(View.GONE);
			}
			if (middlePanel != null) {
				middlePanel.setVisibility(View.GONE);
			}
			
			if (DBG) {
				Log.d("Panel", "rotate to right");
			}
			autoAnimateViewPanel(rightPanel, iParentWidth);
		} else if (middlePanel != null && isSameClass(aViewPanel, middlePanel)) {            
			if (leftPanel != null) {
				leftPanel.setVisibility(View.GONE);
			}
			if (rightPanel != null) {
				rightPanel.setVisibility(View.GONE);
			}
			
			if (DBG) {
				Log.d("Panel", "rotate to middle");
			}
			autoAnimateViewPanel(middlePanel, -iParentWidth);
		}
	}

	@SuppressLint("NewApi")
	private void autoAnimateViewPanel(ViewGroup aViewPanel, float startTranslationX) {
		if (aViewPanel != null) {

			aViewPanel.setTranslationX(startTranslationX);
			aViewPanel.setVisibility(View.VISIBLE);
			aViewPanel.animate().translationX(0).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (leftPanel != null) {
						leftPanel.setTranslationX(0);
					}
					if (middlePanel != null) {
						middlePanel.setTranslationX(0);
					}
					if (rightPanel != null) {
						rightPanel.setTranslationX(0);
					}

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}

	/**
	 * o1 must be non-null; o2 is non-null at every call site shown.
	 */
	private boolean isSameClass(Object o1, Object o2) {
		return o1.getClass().equals(o2.getClass());
	}

}
