/*
 * Shows a "Complete action using" sheet of AppItems, with promoted apps first and JUST ONCE,
 * ALWAYS and GET APP buttons, and reports the outcome to an AppChooserListener. Tapping a row
 * selects it and switches the buttons: an installed app enables the first two, and an app that is
 * not installed shows only GET APP. A button press reports appChosen with the always flag, or
 * onGetAppChosen, for the selected app and then dismisses the sheet. A dismissal without a button
 * press reports onCancel. mIsCancelled links show, onButtonClick and onDismiss so they can tell
 * these cases apart.
 */
package com.evvofen.android.internal.view;

import android.content.Context;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.view.ab.AppChooserListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BottomSheetSpecAppsHelper extends AbsBottomSheetHelper {
	private boolean mIsCancelled;
	private ArrayList<AppItem> mApps;
	private AppChooserListener mAppChooserListener;

	public BottomSheetSpecAppsHelper(Context context, 
			ArrayList<AppItem> apps, 
			AppChooserListener listener, 
			IBinder token) {

		super(context, "Complete action using", apps, "JUST ONCE", "ALWAYS", "GET APP");

		// Sorted in place after the base constructor built the adapter. The adapter holds this
		// same list object, so it draws the sorted order. Collections.sort is stable: [A,
		// B(promoted), C, D(promoted)] becomes [B, D, A, C].
		Collections.sort(apps, new Comparator<AppItem>() {
			@Override
			public int compare(AppItem a, AppItem b) {
				return a.mIsPromoted && !b.mIsPromoted ? -1 : 
					(!a.mIsPromoted && b.mIsPromoted ? 1 : 0);
			}
		});
		mApps = apps;
		mAppChooserListener = listener;

		// Until a row is picked, JUST ONCE and ALWAYS are set up with false and GET APP is
		// removed.
		getBottomSheet().setupButton(0, false);
		getBottomSheet().setupButton(1, false);
		getBottomSheet().removeButton(2);
		
		if (token != null) {
			Window window = getBottomSheet().getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.token = token;
			window.setAttributes(params);
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	@Override
	public void show() {
		super.show();
		// Set after showing, so a dismissal counts as a cancel unless onButtonClick clears the
		// flag first.
		mIsCancelled = true;
	}

	@Override
	protected void onItemClick(int pos) {
		final BottomSheetUniversal.BottomSheetAdapter adapter = getAdapter();
		final BottomSheetUniversal sheet = getBottomSheet();

		adapter.setSelectedItem(pos);
		adapter.notifyDataSetChanged();

		// pos indexes mApps, which matches the adapter's order because both refer to the same
		// sorted list.
		AppItem item = mApps.get(pos);

		if (!item.mIsInstalled) {
			sheet.setupButton(2, true);
			sheet.removeButton(0);
			sheet.removeButton(1);
		} else {
			sheet.removeButton(2);
			sheet.setupButton(0, true);
			sheet.setupButton(1, true);
		}
	}

	@Override
	protected void onButtonClick(int pos) {
		BottomSheetUniversal.BottomSheetAdapter adapter = getAdapter();
		int selectedItem = adapter.getSelectedItem();
		// With nothing selected, no listener call is made, but the flag below is still cleared, so
		// onDismiss reports no cancel either.
		if (selectedItem != -1) {
			if (mAppChooserListener != null) {
				AppItem item = mApps.get(selectedItem);
				// Indexes follow the constructor's labels: 0 (JUST ONCE) passes false, 1 (ALWAYS)
				// passes true, and 2 (GET APP) calls onGetAppChosen.
				switch (pos) {
					case 0:
						mAppChooserListener.appChosen(item.mAppName, item.mPackageName, false);
						break;
					case 1:
						mAppChooserListener.appChosen(item.mAppName, item.mPackageName, true);
						break;
					case 2:
						mAppChooserListener.onGetAppChosen(item.mAppName, item.mPackageName);
				}
			}
		}
		mIsCancelled = false;
		dismiss();
	}

	@Override
	protected void onDismiss() {
		if (mIsCancelled) {
			int selItem = getAdapter().getSelectedItem();
	
			if (mAppChooserListener != null) {
				String name = null;
				String packageName = null;
				// onCancel still fires, with both values null, when no row was selected.
				if (selItem != -1) {
					AppItem item = mApps.get(selItem);
					name = item.mAppName;
					packageName = item.mPackageName;
				}
				mAppChooserListener.onCancel(name, packageName);
			}
		}
	}

	@Override
	protected BottomSheetUniversal.BottomSheetAdapter createAdapter(ArrayList<?> apps) {
		return new SpecialAppsAdapter((ArrayList<AppItem>)apps, getContext());
	}

	private class SpecialAppsAdapter extends BottomSheetUniversal.BottomSheetAdapter {
		private ArrayList<AppItem> mApps;
		private Context mContext;
		private LayoutInflater mInflator;

		public SpecialAppsAdapter(ArrayList<AppItem> apps, Context context) {
			super(context);
			mApps = apps;
			mContext = context;
			mInflator =  (LayoutInflater)mContext
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mApps.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.app_item_layout, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			ImageView image = (ImageView) convertView.findViewById(R.id.icon);
			
			// Both branches set a color, so a recycled view never keeps the selection background
			// of the row it showed before.
			if (isSelected(position)) {
				convertView.setBackgroundColor(0xffbebebe);
			} else {
				convertView.setBackgroundColor(0xfffafafa);
			}

			tv.setText(mApps.get(position).mAppName);
			image.setImageDrawable(mApps.get(position).mAppIcon);
			
			ImageView downloadPlayLabel =(ImageView) convertView.findViewById(R.id.download_play_icon); 
			if( mApps.get(position).mIsInstalled ) {
				downloadPlayLabel.setVisibility(View.GONE);
			} else {
				downloadPlayLabel.setVisibility(View.VISIBLE);
			}
			
			ImageView certLabel = (ImageView) convertView.findViewById(R.id.certified_label);
			if (mApps.get(position).mIsCertified) {
				certLabel.setVisibility(View.VISIBLE);
			} else {
				certLabel.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getListHeight(DisplayMetrics displayMetrics) {
			return (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					48,
					displayMetrics) * getCount();
		}

		@Override
		public int getTwoItemsHeight(DisplayMetrics displayMetrics) {
			// Two and a half rows, multiplied before truncating: at density 1.5, 72 px times 2.5
			// gives 180 px.
			return (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					48,
					displayMetrics) * 2.5f);
		}
	}
}
