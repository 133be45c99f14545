package com.evvofen.android.app.ui.swip;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evvofen.android.app.fragments.FavoritsFragment;
import com.evvofen.android.app.object.Favorite;
import com.evvofen.android.page.R;

/**
 * Lets a favorites row be swiped sideways. The row's front (viewSwipContent) follows the finger;
 * let go past a third of the row's width, or flung that way, it slides off and leaves the row on
 * its second layout, otherwise it slides back. Swiping waits while the list is being scrolled.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

	private static final long ANIMATION_TIME = 200;

	private final ListView iListView;
	private final FavoritsFragment.FavoritsAdapter iAdapter;
	private final FavoritsFragment iFragment;
	private final int iSlop;
	private final int iMinFlingVelocity;

	private boolean iPaused;
	private boolean iSwiping;
	private float iDownX;
	private float iDownY;
	private int iDownPosition;
	private View iDownContent;
	private VelocityTracker iVelocityTracker;

	public SwipeListViewTouchListener(ListView aListView, FavoritsFragment.FavoritsAdapter aAdapter, FavoritsFragment aFragment) {
		iListView = aListView;
		iAdapter = aAdapter;
		iFragment = aFragment;
		ViewConfiguration vc = ViewConfiguration.get(aListView.getContext());
		iSlop = vc.getScaledTouchSlop();
		iMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
	}

	/**
	 * To be set as the list's scroll listener, so that a scroll does not turn into a swipe.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView aView, int aScrollState) {
				iPaused = aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View aView, MotionEvent aEvent) {
		switch (aEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				iDownContent = null;
				if (iPaused) {
					return false;
				}
				iDownPosition = iListView.pointToPosition((int) aEvent.getX(), (int) aEvent.getY());
				if (iDownPosition == ListView.INVALID_POSITION) {
					return false;
				}
				View row = iListView.getChildAt(iDownPosition - iListView.getFirstVisiblePosition());
				iDownContent = row != null ? row.findViewById(R.id.viewSwipContent) : null;
				if (iDownContent != null) {
					iDownX = aEvent.getX();
					iDownY = aEvent.getY();
					iVelocityTracker = VelocityTracker.obtain();
					iVelocityTracker.addMovement(aEvent);
				}
				// The list still gets the touch, for the row's click and for scrolling.
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (iDownContent == null || iPaused) {
					return false;
				}
				iVelocityTracker.addMovement(aEvent);
				float dx = aEvent.getX() - iDownX;
				if (!iSwiping && Math.abs(dx) > iSlop && Math.abs(dx) > Math.abs(aEvent.getY() - iDownY)) {
					iSwiping = true;
					iListView.requestDisallowInterceptTouchEvent(true);
					// The row's press and click end here: this gesture is a swipe.
					MotionEvent cancelEvent = MotionEvent.obtain(aEvent);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					iListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (iSwiping) {
					iDownContent.setTranslationX(dx);
					return true;
				}
				return false;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean wasSwiping = iSwiping;
				if (iDownContent != null && iSwiping) {
					iVelocityTracker.addMovement(aEvent);
					iVelocityTracker.computeCurrentVelocity(1000);
					float dx = aEvent.getX() - iDownX;
					float velocityX = iVelocityTracker.getXVelocity();
					int width = iListView.getWidth();
					boolean open = aEvent.getActionMasked() == MotionEvent.ACTION_UP
							&& (Math.abs(dx) > width / 3 || (Math.abs(velocityX) >= iMinFlingVelocity && velocityX * dx > 0));
					if (open) {
						openRow(iDownContent, dx > 0 ? width : -width);
					} else {
						iDownContent.animate().translationX(0).setDuration(ANIMATION_TIME);
					}
				}
				if (iVelocityTracker != null) {
					iVelocityTracker.recycle();
					iVelocityTracker = null;
				}
				iDownContent = null;
				iSwiping = false;
				return wasSwiping;
			}
		}
		return false;
	}

	/**
	 * The adapter keeps a row on its second layout as it is, so the front stays slid off until
	 * the fragment releases edit mode.
	 */
	private void openRow(View aContent, float aTranslationX) {
		aContent.animate().translationX(aTranslationX).setDuration(ANIMATION_TIME);
		Favorite favorite = (Favorite) iAdapter.getItem(iDownPosition - iListView.getHeaderViewsCount());
		favorite.setIsOnSecondLayout(true);
		iFragment.setIsOnDraggedItem(true);
	}
}
