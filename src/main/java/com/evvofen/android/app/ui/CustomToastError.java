/*
 * Builds a centred toast from the same layout as CustomToast, but leaves the warning icon as the
 * layout defines it and does not cancel earlier toasts.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.page.R;

public class CustomToastError {

	/**
	 * Returns the toast without showing it, so the caller must call show.
	 */
	public static Toast makeText(Context ctx, CharSequence msg, int duration) {
		Context context = ctx;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);

		TextView toastMessage = (TextView) layout.findViewById(R.id.text);
		toastMessage.setText(msg);

		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setMargin(0, 0);
		toast.setView(layout);


		return toast;
	}

}
