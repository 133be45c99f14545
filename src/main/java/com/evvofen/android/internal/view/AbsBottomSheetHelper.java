/*
 * Base class for bottom sheets. It builds a BottomSheetUniversal with a title, up to three button
 * labels and an adapter made by the subclass. It then forwards the sheet's item clicks, button
 * clicks and dismissal to the abstract hooks.
 */
package com.evvofen.android.internal.view;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public abstract class AbsBottomSheetHelper {
	private BottomSheetUniversal mSheet;

	private ArrayList<?> mApps;

	private Context mContext;

	private BottomSheetUniversal.BottomSheetAdapter mAdapter;

	public AbsBottomSheetHelper(Context context, String aTitle,
			ArrayList<?> apps, String aBtn1, String aBtn2, String aBtn3) {

		// Set before createAdapter is called. createAdapter runs inside this constructor, before
		// any subclass field is assigned, and may call getContext.
		mContext = context;

		mAdapter = createAdapter(apps);

		mApps = apps;

		mSheet = new BottomSheetUniversal(context, aTitle,
				new BottomSheetUniversal.ItemSelectedListener() {
					@Override
					public void itemClick(int itemId) {
						AbsBottomSheetHelper.this.onItemClick(itemId);
					}
				}, aBtn1, aBtn2, aBtn3,
				new BottomSheetUniversal.ButtonClickListener() {

					@Override
					public void btnClick(int btnId) {
						AbsBottomSheetHelper.this.onButtonClick(btnId);
					}
				}, mAdapter);

		mSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AbsBottomSheetHelper.this.onDismiss();
			}
		});
	}
	
	/**
	 * Receives the item id from the sheet's item listener; both subclasses treat it as a position
	 * in their list.
	 */
	protected abstract void onItemClick(int pos);
	
	protected abstract void onButtonClick(int pos);
	
	protected abstract void onDismiss();
	
	protected abstract BottomSheetUniversal.BottomSheetAdapter createAdapter(ArrayList<?> apps);
	
	protected BottomSheetUniversal.BottomSheetAdapter getAdapter() {
		return mAdapter;
	}
	
	protected BottomSheetUniversal getBottomSheet() {
		return mSheet;
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	public void show() {
		mSheet.show();
	}
	
	public void dismiss() {
		mSheet.dismiss();
	}
}
