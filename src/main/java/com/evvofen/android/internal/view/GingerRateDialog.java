/*
 * Shows a five-star rating dialog whose single bottom button changes role with the chosen rating.
 * A star click stores the rating, fills the stars up to it and reveals the button. For four or
 * five stars the button opens the store link; for fewer it starts a feedback activity loaded by
 * class name. Both actions first check connectivity; when offline they show a toast, store false
 * for the "shown after X hours" preference and dismiss. Each exit path, including back, reports an
 * event with the current rating.
 */
package com.evvofen.android.internal.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;

public class GingerRateDialog extends Dialog {
	private ImageView[] starButtons;
	private Button sendFeedbackBtn;
	private Context context;
	private int rating;

	private SendFeedbackClickListener mSendFeedbackClickListener;
	private RateUsClickListener mRateUsClickListener;

	private Button mFeedbackBtn;

	public GingerRateDialog(Context aContext) {
		super(aContext);
		context = aContext;
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title

		setContentView(R.layout.rating_dialog_layout);

		// Hidden until a star is clicked, so no action is possible before a rating exists.
		sendFeedbackBtn = (Button) findViewById(R.id.send_feedback);
		sendFeedbackBtn.setVisibility(View.INVISIBLE); // hide the button

		// Below API 21 the deprecated setBackgroundDrawable is used; otherwise the
		// RippleBackgroundSetter constructor applies the same drawable through setBackground, and
		// the instance itself holds nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			sendFeedbackBtn.setBackgroundDrawable(aContext.getResources().getDrawable(R.drawable.btn_material_bg));
		} else {
			RippleBackgroundSetter rippleBackground = new RippleBackgroundSetter(aContext, sendFeedbackBtn);
		}

		// The array index must match each star's tag, because StarClickListener uses the tag as
		// the index into this array.
		starButtons = new ImageView[5];

		starButtons[0] = (ImageView) findViewById(R.id.star1);
		starButtons[1] = (ImageView) findViewById(R.id.star2);
		starButtons[2] = (ImageView) findViewById(R.id.star3);
		starButtons[3] = (ImageView) findViewById(R.id.star4);
		starButtons[4] = (ImageView) findViewById(R.id.star5);

		StarClickListener starClickListener = new StarClickListener();
		for (ImageView starBtn : starButtons) {
			starBtn.setOnClickListener(starClickListener);
		}

		mSendFeedbackClickListener = new SendFeedbackClickListener();
		mRateUsClickListener = new RateUsClickListener();

		// Same view id as sendFeedbackBtn, so both fields hold one button; StarClickListener later
		// swaps its listener and text.
		mFeedbackBtn = (Button) findViewById(R.id.send_feedback);

		mFeedbackBtn.setOnClickListener(mSendFeedbackClickListener);

		// Zero means no star chosen yet, and it is the value reported if the dialog is backed out
		// of before any click.
		rating = 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reported after the dialog has been cancelled by the superclass call.
		BIEvents.sendRateUsPopup("Cancel", rating);
	}

	// Sets the button background with setBackground, which needs a newer API level.
	private static class RippleBackgroundSetter {
		@SuppressLint("NewApi")
		public RippleBackgroundSetter(Context context, Button btnTranslate) {
			btnTranslate.setBackground(context.getResources().getDrawable(R.drawable.btn_material_bg));
		}
	}

	private class SendFeedbackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (!NetworkUtils.isOnline(getContext())) {
				ToastCentered.makeText(getContext(), context.getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
				Pref.getPref().setRateUsDialogWasShownAfterXHours(context, false);
				dismiss();
			} else {
				// Send feedback to app
				Intent i;
				try {
					// The activity class is resolved at runtime; if it is not present, the
					// exception is only printed, no event is sent and the dialog stays open.
					i = new Intent(context, Class.forName("com.evvofen.android.app.activities.SendFeedbackActivity"));
					i.putExtra("rate", rating);
					context.startActivity(i);
					BIEvents.sendRateUsPopup("SendFeedback", rating);
					dismiss();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class RateUsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (!NetworkUtils.isOnline(getContext())) {
				ToastCentered.makeText(getContext(), context.getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
				Pref.getPref().setRateUsDialogWasShownAfterXHours(context, false);
				dismiss();
			} else {
				// Rate your app in market
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The store link comes from a string resource and is opened with ACTION_VIEW.
				i.setData(Uri.parse(context.getResources().getString(R.string.ginger_market_link)));
				context.startActivity(i);
				BIEvents.sendRateUsPopup("RateUs", rating);
				dismiss();
			}
		}
	}

	private class StarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			sendFeedbackBtn.setVisibility(View.VISIBLE); // show send feedback button
			// The tag must be a String holding an integer from 0 to 4, or parsing or array
			// indexing fails. For example, tag "2" gives id 2 and rating 3, fills stars 0–2,
			// empties 3–4 and sets the button to send feedback.
			int id = Integer.valueOf((String) v.getTag());

			rating = id + 1;

			// Ids 3 and 4 are ratings 4 and 5.
			if (id == 3 || id == 4) {
				// change button to rate us in market
				sendFeedbackBtn.setText(R.string.rate_us_in_the_play_store);
				sendFeedbackBtn.setOnClickListener(mRateUsClickListener);
			} else {
				// change button to send feedback
				sendFeedbackBtn.setText(R.string.send_us_your_feedback);
				sendFeedbackBtn.setOnClickListener(mSendFeedbackClickListener);

			}

			// Stars up to and including the clicked one are filled, and the loop below empties the
			// rest, so a lower click clears earlier fills.
			for (int i = 0; i <= id; i++) {

				starButtons[i].setImageResource(R.drawable.star_icon_full);

			}

			for (int i = id + 1; i < 5; i++) {
				starButtons[i].setImageResource(R.drawable.star_icon_empty);
			}

		}

	}

}
