/*
 * Hosts app widgets inside a keyboard panel as a vertical list that supports swipe-to-delete.
 * Widget ids are read from preferences into a string list that the nested adapter shows, one card
 * per id plus a final card that opens the widget configuration screen. Swiping a widget card
 * deletes its id from preferences and from the host, then removes it from the list. A memory
 * budget of one fifth of the maximum heap, measured from the usage taken at creation, decides
 * whether new widgets may be added. The host listens for widget updates only between onStart and
 * onStop.
 */
package com.evvofen.widget.panel;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.panel.Panel;

import java.util.List;

import org.draterio.pckeyboard.R;

public class WidgetPanel extends Panel implements View.OnClickListener {
	/**
	 * Host id passed to AppWidgetHost, which groups the widget ids this host allocates and
	 * deletes.
	 */
	private static final int APPWIDGET_HOST_ID = 2222;
	private AppWidgetHost mAppWidgetHost;
	private AppWidgetManager mAppWidgetManager;
	private RecyclerView iWidgetList;
	private RelativeLayout mPanel;
	private List<String> widgetIdList;
	private WidgetAdapter iWidgetAdapter;
	/**
	 * Budget and baseline are set in onCreate, and checkConsumedMemory compares growth since the
	 * baseline with the budget to update iAllowAddNewWidgets.
	 */
	private long iMaxMemForWidgets;
	private long iInitialOccupiedMem;
	private boolean iAllowAddNewWidgets = true;

	public WidgetPanel(Context aContext) {
		super(aContext);
	}

	@Override
	public View onCreate(Bundle savedInstanceState) {
		View view = getLayoutInflater().inflate(R.layout.speed_dial_widget, null);
		mPanel = (RelativeLayout) view;
		mAppWidgetManager = AppWidgetManager.getInstance(iContext.getApplicationContext());
		mAppWidgetHost = new AppWidgetHost(iContext.getApplicationContext(), APPWIDGET_HOST_ID);
		iWidgetList = (RecyclerView) view.findViewById(R.id.recycler_view_widget_list);
		LinearLayoutManager llm = new LinearLayoutManager(iContext);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		iWidgetList.setLayoutManager(llm);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(iWidgetList);
		addExistingWidgets();
		// Asks for a collection before the baseline is taken so that garbage weighs less in it.
		// For example, a 256 MB maximum heap gives a budget of 268435456 / 5 = 53687091 bytes.
		System.gc();
		Runtime rt = Runtime.getRuntime();
		iMaxMemForWidgets = rt.maxMemory() / 5;
		iInitialOccupiedMem = getOccupiedMem();
		return view;

	}

	private long getOccupiedMem() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}

	private void checkConsumedMemory() {
		long occupiedMem = getOccupiedMem();
		long widgetMem = occupiedMem - iInitialOccupiedMem;

		// Growth counts every allocation since the baseline, not only widget views. For example,
		// with a 20 MB baseline and a 51 MB budget, 75 MB occupied gives 55 MB of growth and
		// blocks adding until a removal brings it back under the budget.
		if (widgetMem >= iMaxMemForWidgets) {
			iAllowAddNewWidgets = false;
		} else {
			iAllowAddNewWidgets = true;
		}
	}

	/**
	 * Swipe only, no drag: the drag directions are 0 and onMove refuses every move.
	 */
	ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
			ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			WidgetAdapter.ViewHolder holder = (WidgetAdapter.ViewHolder) viewHolder;

			// The add card has no widget id, so it is never deleted; getSwipeDirs already stops it
			// from being swiped.
			if (holder.widgetAddCard.getVisibility() != View.VISIBLE) {
				removeWidget(holder.widgetId);
				// Removes the first entry equal to the id string, then setItems drops every cached
				// widget view so the rows are rebuilt at their new positions.
				widgetIdList.remove(holder.widgetId);
				iWidgetAdapter.setItems(widgetIdList);
				iWidgetAdapter.notifyItemRemoved(holder.pos);
			}
		}

		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

			return ((WidgetAdapter.ViewHolder) viewHolder).widgetAddCard.getVisibility() == View.VISIBLE ? 0 : super
					.getSwipeDirs(recyclerView, viewHolder);
		}
	};

	public void addExistingWidgets() {
		widgetIdList = Pref.getPref().getWidgetId(iContext.getApplicationContext());

		if (iWidgetAdapter == null) {
			// The adapter is created once; later calls only swap its list, which also discards the
			// cached views.
			iWidgetAdapter = new WidgetAdapter(widgetIdList, R.layout.widget_item, mAppWidgetManager, mAppWidgetHost, iContext, mPanel);
		} else {
			iWidgetAdapter.setItems(widgetIdList);
		}

		iWidgetList.setAdapter(iWidgetAdapter);
	}

	private void addWidget(Context context) {
		if (!iAllowAddNewWidgets) {
			Toast.makeText(iContext, "Remove some widgets to add new", Toast.LENGTH_LONG).show();
		} else {
			String action;

			if (android.os.Build.VERSION.SDK_INT >= 16) {
				action = "com.evvofen.android.keyboard.CONFIGURE_WIDGET_JB";
			} else {
				action = "com.evvofen.android.keyboard.CONFIGURE_WIDGET";
			}

			Intent intent = new Intent(action);
			// NEW_TASK lets the activity start from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private boolean removeWidget(String widgetId) {
		Pref.getPref().removeWidgetId(iContext, widgetId);
		// The preference entry is removed first; the id must parse as a decimal int, or
		// Integer.valueOf throws NumberFormatException here.
		mAppWidgetHost.deleteAppWidgetId(Integer.valueOf(widgetId));
		checkConsumedMemory();
		return true;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onSaveState(Bundle outState) {

	}

	@Override
	public void onLoadState(Bundle savedInstanceState) {

	}

	@Override
	public void onStart() {
		// The host exists only after onCreate; listening lets hosted widgets receive updates while
		// the panel is started.
		if (mAppWidgetHost != null) {
			mAppWidgetHost.startListening();
		}
	}

	@Override
	public void onStop() {
		if (mAppWidgetHost != null) {
			mAppWidgetHost.stopListening();
		}
	}

	public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

		private List<String> items;
		private int itemLayout;
		private AppWidgetManager mAppWidgetManager;
		private AppWidgetHost mAppWidgetHost;
		private Context iContext;
		/**
		 * Widget views cached by list position and sized to the item list; a null slot means the
		 * view has not been created yet.
		 */
		private AppWidgetHostView[] iWidgets;
		private RelativeLayout mPanel;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public CardView cardView;

			public RelativeLayout widgetContainerCard;

			public String widgetId;

			public LinearLayout widgetAddCard;

			/**
			 * Adapter position saved at bind time, used by the swipe handler for
			 * notifyItemRemoved.
			 */
			public int pos;

			public ViewHolder(View itemView) {
				super(itemView);
				cardView = (CardView) itemView;
				widgetContainerCard = (RelativeLayout) itemView.findViewById(R.id.widget_container_card);
				widgetAddCard = (LinearLayout) itemView.findViewById(R.id.add_widget_card);
			}
		}

		public WidgetAdapter(List<String> items, int itemLayout, AppWidgetManager appWidgetManager, AppWidgetHost appWidgetHost,
				Context context, RelativeLayout panel) {
			this.items = items;
			this.itemLayout = itemLayout;
			this.mAppWidgetManager = appWidgetManager;
			this.mAppWidgetHost = appWidgetHost;
			this.iContext = context;
			this.iWidgets = new AppWidgetHostView[items == null ? 0 : items.size()];
			this.mPanel = panel;

		}

		public void setItems(List<String> items) {
			this.items = items;
			// A new array drops every cached view, so each widget row creates a fresh host view on
			// its next bind.
			this.iWidgets = new AppWidgetHostView[items.size()];
		}

		@Override
		public WidgetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.pos = position;

			// Positions below the list size are widget rows; the one extra position from
			// getItemCount is the add card.
			if (items != null && position < items.size()) {
				holder.cardView.setOnClickListener(null);
				holder.widgetAddCard.setVisibility(View.GONE);
				holder.widgetContainerCard.setVisibility(View.VISIBLE);

				String widgetId = items.get(position);
				holder.widgetId = widgetId;

				AppWidgetHostView widget;
				int appWidgetId = Integer.valueOf(widgetId);
				RelativeLayout.LayoutParams params;
				AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

				if (iWidgets[position] == null) {
					widget = mAppWidgetHost.createView(iContext.getApplicationContext(), appWidgetId, appWidgetInfo);
					iWidgets[position] = widget;
					checkConsumedMemory();

				} else {
					widget = iWidgets[position];

					// A cached view may still sit in another holder's container, and a view can
					// have only one parent, so it is detached before being added here.
					RelativeLayout v = (RelativeLayout) widget.getParent();

					if (v != null) {
						v.removeAllViews();
					}
				}

				int height = 0;

				// Vertically resizable widgets take the larger of their minimum height and the
				// panel height: minHeight 300 in a 500 panel gives 500, and minHeight 600 gives
				// 600. A panel not yet laid out (height 0) or a widget that can't resize
				// vertically gets WRAP_CONTENT.
				if (appWidgetInfo != null
						&& (appWidgetInfo.resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL || appWidgetInfo.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH)
						&& height < mPanel.getHeight()) {

					height = appWidgetInfo.minHeight > mPanel.getHeight() ? appWidgetInfo.minHeight : mPanel.getHeight();
				} else if (height == 0) {
					height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}

				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				holder.widgetContainerCard.removeAllViews();
				holder.widgetContainerCard.addView(widget, params);

			} else {
				// A null widgetId marks the add row; tapping it goes through addWidget, which
				// honours the memory budget.
				holder.widgetId = null;
				holder.widgetAddCard.setVisibility(View.VISIBLE);
				holder.widgetContainerCard.setVisibility(View.GONE);
				holder.cardView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addWidget(iContext);
					}
				});
			}

		}

		@Override
		public int getItemCount() {
			// Always one more than the widget count for the add card: three ids give four rows,
			// and a null list gives only the add row.
			return items == null ? 1 : items.size() + 1;
		}
	}
}
