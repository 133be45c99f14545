/*
 * A popup that tells the user the connection was lost or is back, with colours and icon taken from
 * the current theme. The window registers itself as its own dismiss listener. It records each
 * dismissal, then forwards the event to the listener the caller set. setContentView and setOnline
 * both restyle the content, so either order works. The auto-close timeout polls on the content
 * view every 500 ms until its deadline passes, and only starts while the window is showing.
 */
package com.evvofen.android.internal.view.cp;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.theme.SdkThemes;

public class ConnectivityWindow extends PopupWindow implements PopupWindow.OnDismissListener {

	private static final String TAG = ConnectivityWindow.class.getSimpleName();
	private static final boolean DBG = false;
	
	/**
	 * Holds the view that updateVisibility restyles; it is null until setContentView, and
	 * restyling is skipped until then.
	 */
	private View iContentView;
	private boolean iOnline;
	private OnDismissListener iDismissListener;
	private GeneralTrackerListener iTracker;
	/**
	 * Wall-clock time in milliseconds at which the poll closes the window; 0 means no deadline has
	 * been set.
	 */
	private long iCloseAt;
	/**
	 * Ensures only one polling runnable is queued at a time.
	 */
	private boolean iAppearTimoutStarted;
	/**
	 * Set only by cancel, so a listener can tell an explicit cancel from other dismissals.
	 */
	private boolean iCanceled;
	@SuppressWarnings("unused")
	private Context iContext;
	
	public boolean dismissWithUserInteraction = false;
	private boolean iDismissed;
	
	
	public ConnectivityWindow(Context aContext) {
		super(aContext.getApplicationContext());
		iTracker = null;
		iOnline = false;
		// Uses super because the overridden setOnDismissListener only stores the caller's
		// listener. Without this, onDismiss and iDismissed would never be set.
		super.setOnDismissListener(this);
		iContext = aContext;
	}

	@Override
	public void setContentView(View contentView) {
		// Views are restyled before being handed to the popup, so they already show the current
		// online state.
		iContentView = contentView;
		updateVisibility();
		super.setContentView(contentView);
	}
	
	@Override
	public void setOnDismissListener(OnDismissListener aDismissListener) {
		iDismissListener = aDismissListener;
	}
	
	public void cancel()  {
		// Set before dismiss, so the forwarded onDismiss already sees isCanceled return true.
		iCanceled = true;
		dismiss();
	}
	
	@Override
	public void onDismiss() {
		
		if (DBG) Log.d(TAG,"dismissed");
		iDismissed = true;
		
		if (iDismissListener != null) {
			iDismissListener.onDismiss();
		}
	}
	
	public boolean isCanceled() {
		if (DBG) Log.d(TAG,"isCanceled: " + iCanceled);
		
		return iCanceled;
	}
	
	public boolean isDismissed() {
		if (DBG) Log.d(TAG,"isDismissed: " + iDismissed);
		return iDismissed;			
	}
	
	public void setOnline(boolean aOnline) {
		iOnline = aOnline;
		updateVisibility();	
	}
	
	private void updateVisibility() {
		if (iContentView != null) {
			// The content view must contain these three ids; otherwise the calls below throw.
			View parent = iContentView.findViewById(R.id.viewParent);
			ImageView icon = (ImageView)iContentView.findViewById(R.id.imageIcon);
			TextView text = (TextView)iContentView.findViewById(R.id.lblText);
			
			SdkThemes.SdkTheme theme = SdkThemes.getInstance().getCurrentTheme();
			
			// update views
			parent.setBackgroundColor(theme.getColor(R.color.ginger_sdk_connectivity_toast_bg_color));
			
			int id = iOnline ? R.drawable.ginger_sdk_cp_connectivity_small : R.drawable.ginger_sdk_cp_no_connectivity_icon_small; 
			icon.setBackgroundResource(theme.getResourceId(id));
			
			text.setText(iOnline ? R.string.ginger_sdk_connection_is_back : R.string.ginger_sdk_connection_is_lost);
			text.setTextColor(theme.getColor(R.color.ginger_sdk_connectivity_toast_text_color));
		
		}
	}
	
	public boolean isOnline() {
		return iOnline;
	}

	public void setAppearnceTimeout(long aAppearTimeout) {
		if (isShowing() && !iDismissed) {
			if (DBG) Log.d(TAG,"setAppearnceTimeout: " + aAppearTimeout);
			// A later call only moves the deadline, and the running poll picks it up. For example,
			// 3000 at time 10000 gives 13000; then 1000 at 11000 gives 12000.
			iCloseAt = System.currentTimeMillis() + aAppearTimeout;
			
			if (!iAppearTimoutStarted) {
				startAppearTimout();
			}

		}
	}

	private void startAppearTimout() {
		if (DBG) Log.d(TAG,"start waiting for appear timeout");
		iAppearTimoutStarted = true;

		iContentView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The poll stops and clears the flag once the window is hidden or dismissed, or no
				// deadline is set. This lets a later timeout start a fresh poll. The close can
				// happen up to 500 ms after iCloseAt.
				if (iCloseAt != 0 && isShowing() && !iDismissed) {
					if (iCloseAt <= System.currentTimeMillis()) {
						iAppearTimoutStarted = false;
						if (DBG) Log.d(TAG,"close window, appearnce timeout is here");
						dismiss();
					}
					else {
						iContentView.postDelayed(this, 500);
					}
				}
				else {					
					iAppearTimoutStarted = false;
				}
			}
		}, 500);
	}
}
