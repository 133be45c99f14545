/*
 * Shows the current user's interests as a vertical list of swipeable cards, reading the list from
 * the InterestManager singleton. When that list is empty, an empty-state layout is shown instead.
 * onResume builds the adapter once, refreshes the content and registers for list updates; onPause
 * unregisters, marks the adapter empty and releases Fresco. A left or right swipe removes that
 * card's interest from the manager, and the adapter is told which single position went away.
 * Manager updates that arrive while the panel is resumed trigger a full refresh one second later.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.interests.InterestActionObject;
import com.evvofen.android.internal.panel.interests.InterestManager;
import com.evvofen.android.internal.panel.interests.IntersetObject;
import com.evvofen.android.internal.utils.FrescoUtils;

import java.util.List;
import java.util.Vector;

public class InterestsPanel extends Panel {

	/**
	 * Sentinel meaning "no single removal": updateContent treats it as a request for a full
	 * refresh. A swipe whose removal call returns -1 also takes this full-refresh path.
	 */
	private final int NON_REMOVE_UPDATE = -1;
	private ViewGroup iViewsContainer;
	private RecyclerView iRecCardList;
	private ViewGroup iEmptyPanel;

	private InterestAdapter iInterestAdapter;

	public InterestsPanel(Context aContext) {
		super(aContext);
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {
		FrameLayout wrapper = new FrameLayout(iContext);

		iViewsContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.interest_panel_layout, null);
		iRecCardList = (RecyclerView) iViewsContainer.findViewById(R.id.cardList);
		LinearLayoutManager llm = new LinearLayoutManager(iContext);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		iRecCardList.setLayoutManager(llm);

		iEmptyPanel = (ViewGroup) iViewsContainer.findViewById(R.id.empty_panel_layout);
		// The list stays hidden until onResume's updateContent checks whether there is anything to
		// show.
		setPanelEmpty(true);

		// Swipe handling is attached once here, so it covers whichever adapter onResume later sets
		// on the list.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(iRecCardList);

		return iViewsContainer;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
		// Initialised on every resume because onPause releases it, so the two calls stay paired.
		FrescoUtils.initInstance(iContext);
		InterestManager.getInstance().clearNotifications();

		// Create the adapter only once; later resumes reuse it
		if(iInterestAdapter == null) {
			// After this point, refreshes only notify the adapter and never hand it a new list.
			List<IntersetObject> curreIntersetObjectList = InterestManager.getInstance().getCurrentUserInterestsList();
			iInterestAdapter = new InterestAdapter(curreIntersetObjectList, iContext);
			iRecCardList.setAdapter(iInterestAdapter);
		}
		// Undoes the setEmpty(true) done in onPause, so a panel that resumes again shows its data.
		iInterestAdapter.setEmpty(false);
		// Runs on every resume so visibility and the list match the manager's data after any
		// changes made while paused.
		updateContent();
		// Registered last and cleared in onPause, so manager updates reach this panel only while
		// it is resumed.
		InterestManager.getInstance().setOnIntersestsListUpdatedListener(iOnIntersestsListUpdatedListener);
	}

	@Override
	public void onPause() {
		InterestManager.getInstance().setOnIntersestsListUpdatedListener(null);
		if(iInterestAdapter!=null) iInterestAdapter.setEmpty(true);
		FrescoUtils.releaseInstance();
	}

	/**
	 * Drag flags of 0 disable reordering; only horizontal swipes in either direction are handled.
	 */
	ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

			InterestAdapter.InterestViewHolder item = (InterestAdapter.InterestViewHolder)viewHolder;

			// The manager's return value is used as the adapter position. For example, swiping the
			// third card returns 2, which leads to notifyItemRemoved(2) instead of a full rebind.
			int removedIndex = InterestManager.getInstance().getCurrentUserInterests().removeInterestObjectById(item.id_2);
			updateContent(removedIndex);
		}
	};

	private InterestManager.OnIntersestsListUpdatedListener iOnIntersestsListUpdatedListener = new InterestManager.OnIntersestsListUpdatedListener() {
		@Override
		public void OnIntersestsListUpdated() {
			// The resumed check happens only when the update arrives; the delayed runnable
			// refreshes after 1000 ms without checking again.
			if(isResumed()) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						updateContent();
					}
				}, 1000);
			}
		}
	};

	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {
	}

	/**
	 * Exactly one of the list and the empty-state layout is visible at any time.
	 */
	private void setPanelEmpty(boolean aEmpty) {
		iRecCardList.setVisibility(aEmpty ? View.GONE : View.VISIBLE);
		iEmptyPanel.setVisibility(aEmpty ? View.VISIBLE : View.GONE);
	}



	private List<IntersetObject> createInterestList(int size) {

		List<IntersetObject> result = new Vector<IntersetObject>();

		int i;
		for (i = 1; i <= size; i++) {
			List<InterestActionObject> interestActionObjectList = new Vector<InterestActionObject>();
			interestActionObjectList.add(new InterestActionObject("FLIGHTS", "http://www.google.com", "TRAVEL"));
			interestActionObjectList.add(new InterestActionObject("HOTELS", "http://www.google.com", "TRAVEL"));
			interestActionObjectList.add(new InterestActionObject("RESTAURANTS", "http://www.google.com", "TRAVEL"));
			result.add(new IntersetObject("local-1",
					"Travel",
					"London",
					"Plan your Trip!",
					"",
					interestActionObjectList
			));
		}

		for (i = 1; i <= size; i++) {
			List<InterestActionObject> interestActionObjectList = new Vector<InterestActionObject>();
			interestActionObjectList.add(new InterestActionObject("FLIGHTS", "http://www.google.com", "TRAVEL"));
			interestActionObjectList.add(new InterestActionObject("HOTELS", "http://www.google.com", "TRAVEL"));
			interestActionObjectList.add(new InterestActionObject("RESTAURANTS", "http://www.google.com", "TRAVEL"));
			result.add(new IntersetObject("local-2",
					"Commerce",
					"London",
					"Plan your Trip!",
					"",
					interestActionObjectList
			));
		}

		return result;
	}

	private void updateContent() {
		updateContent(NON_REMOVE_UPDATE);
	}

	private void updateContent(int indexToRemove) {
		List<IntersetObject> curreIntersetObjectList = InterestManager.getInstance().getCurrentUserInterestsList();
		// Re-read on every call. For example, after the last card is swiped away the list is
		// empty, so the empty-state layout replaces the list.
		setPanelEmpty(curreIntersetObjectList.isEmpty());
		// Visibility is updated even before the adapter exists; only the notification needs the
		// adapter.
		if (iInterestAdapter != null) {
			if(indexToRemove != NON_REMOVE_UPDATE) {
				iInterestAdapter.notifyItemRemoved(indexToRemove);
			} else {
				iInterestAdapter.notifyDataSetChanged();
			}
		}
	}
}
