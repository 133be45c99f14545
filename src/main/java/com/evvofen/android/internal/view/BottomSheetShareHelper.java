/*
 * Shows a "Share via" bottom sheet of share targets and reports the picked row and the sheet's
 * dismissal to a ShareViaAppChosenListener. Each AppShareItem is either a resolved activity, shown
 * with its label and application icon, or a tagged entry shown with a fixed email or Facebook
 * label and icon. When a window token is supplied, the sheet's window is attached to that token
 * and made non-focusable, and each row gets its own background and click handling.
 */
package com.evvofen.android.internal.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;

import java.util.ArrayList;

public class BottomSheetShareHelper extends AbsBottomSheetHelper {
	private boolean mFromKeyBoard;

	public interface ShareViaAppChosenListener {
		public void appSelected(int listPos);
		/**
		 * Called on dismissal with the adapter's selected position; this class always passes
		 * chosen as false.
		 */
		public void dismissed(int selectedPos, boolean chosen);
	}

	public static class AppShareItem {
		public String mTag;
		public ResolveInfo mInfo;

		public AppShareItem(String tag, ResolveInfo info) {
			mTag = tag;
			mInfo = info;
		}
	}

	public static final String EMAIL_TAG = "email";
	public static final String FACEBOOK_TAG = "facebook";
	private ShareViaAppChosenListener mShareViaAppChosenListener;


	public BottomSheetShareHelper(Context context,
			ArrayList<AppShareItem> apps,
			ShareViaAppChosenListener listener, IBinder token) {

		super(context, "Share via", apps, null, null, null);

		mShareViaAppChosenListener = listener;

		getBottomSheet().setupButton(0, false);

		// Assigned after super() returns. This works because the adapter reads it only when rows
		// are drawn, not while createAdapter runs inside the base constructor.
		mFromKeyBoard = false;
		
		// The token ties the sheet to another window, and FLAG_NOT_FOCUSABLE keeps the sheet from
		// taking key input focus.
		if (token != null) {
			mFromKeyBoard = true;
			Window window = getBottomSheet().getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.token = token;
			window.setAttributes(params);
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	@Override
	protected void onItemClick(int pos) {
		// -1 means no row: the listener is skipped, but the sheet is still dismissed.
		if (pos != -1) {
			if (mShareViaAppChosenListener != null) {
				mShareViaAppChosenListener.appSelected(pos);
			}
			
		}
		dismiss();
	}

	@Override
	protected void onButtonClick(int pos) {
	}

	@Override
	protected void onDismiss() {
		if (mShareViaAppChosenListener != null)
			mShareViaAppChosenListener.dismissed(getAdapter().getSelectedItem(), false);
	}

	@Override
	protected BottomSheetUniversal.BottomSheetAdapter createAdapter(ArrayList<?> apps) {
		// Unchecked cast; it holds because the constructor accepts only ArrayList<AppShareItem>.
		return new ShareViaAppAdapter((ArrayList<AppShareItem>)apps, getContext());
	}
	
	private class ShareViaAppAdapter extends BottomSheetUniversal.BottomSheetAdapter {
		private ArrayList<AppShareItem> mApps;
		private Context mContext;
		private LayoutInflater mInflator;
		private PackageManager mPackageManager;

		public ShareViaAppAdapter(ArrayList<AppShareItem> apps, Context context) {
			super(context);
			mApps = apps;
			mContext = context;
			mInflator =  (LayoutInflater)mContext 
		            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPackageManager = mContext.getPackageManager();
		}

		public int getCount() {
			return mApps.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.app_item_share_layout, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			ImageView image = (ImageView) convertView.findViewById(R.id.icon);

			AppShareItem item = mApps.get(position);
			ResolveInfo info = item.mInfo;
			// A ResolveInfo takes precedence over the tag. The label comes from the resolved
			// activity, while the icon is that of the whole application.
			if (info != null) {
				ActivityInfo actInfo = info.activityInfo;
				try {
					ApplicationInfo appInfo = mPackageManager.getApplicationInfo(actInfo.packageName, 0);
					String appName = info.loadLabel(mContext.getPackageManager()).toString();
					Drawable icon = mPackageManager.getApplicationIcon(appInfo);

					tv.setText(appName);
					image.setImageDrawable(icon);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else if (item.mTag != null && item.mTag.equals(EMAIL_TAG)) {
				tv.setText(mContext.getResources().getString(R.string.lbl_share_email_apps));
				image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.email_icon));
			} else if (item.mTag != null && item.mTag.equals(FACEBOOK_TAG)) {
				tv.setText("Facebook");
				image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fb_icon_for_dialog));
			}
			
			// Rows shown over a token store their position in the clickable container's tag before
			// the inherited mViewsClickListener is attached.
			if( mFromKeyBoard ) {
				convertView.setBackgroundResource(R.drawable.app_select_buttons_background_color);
				LinearLayout container = (LinearLayout) convertView.findViewById(R.id.container_click);
				container.setTag(position);
				container.setOnClickListener(mViewsClickListener);
			}
			
			return convertView;
		}

		@Override
		public int getListHeight(DisplayMetrics displayMetrics) {
			// 48 dp per row, truncated to whole pixels before multiplying: at density 1.5 one row
			// is 72 px, and five rows are 360 px.
			return (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					48,
					displayMetrics) * getCount();
		}

		@Override
		public int getTwoItemsHeight(DisplayMetrics displayMetrics) {
			// The same truncated 48 dp row doubled, for example 96 px at density 1.0.
			return (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					48,
					displayMetrics) * 2;
		}
	}
}
