/*
 * Builds centred toasts from a shared layout with the warning icon hidden, and keeps only the
 * latest one: each call cancels the previous toast before building a new one. The returned toast
 * is not shown, so the caller must call show on it.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.page.R;

public class CustomToast {

	private static Toast sToast;

	/**
	 * The duration is passed straight to the toast, for example Toast.LENGTH_SHORT.
	 */
	public static Toast makeText(Context ctx, CharSequence msg, int duration) {
		closeCurrentToast();
		Context context = ctx;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);

		TextView toastMessage = (TextView) layout.findViewById(R.id.text);
		toastMessage.setText(msg);

		ImageView imageToastWarningIcon = (ImageView) layout.findViewById(R.id.imageToastWarningIcon);
		imageToastWarningIcon.setVisibility(View.GONE);

		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setMargin(0, 0);
		toast.setView(layout);

		sToast = toast;
		return toast;
	}

	/**
	 * Any failure while cancelling is ignored, and the reference is dropped either way.
	 */
	private static void closeCurrentToast() {
		if (sToast != null) {
			try {
				sToast.cancel();
			} catch (Throwable t) {
			}
			sToast = null;
		}
	}

}
