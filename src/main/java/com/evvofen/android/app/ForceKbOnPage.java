package com.evvofen.android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.page.R;

/**
 * Brings the Page app's users to its keyboard. While the keyboard is not the default input
 * method, the main screen offers to set it up when its window gets focus; a user who enabled it
 * but did not pick it yet is sent straight back to the set-up.
 */
public class ForceKbOnPage {

	private static final String PREFS = "app-pref";
	private static final String KEY_DECLINED = "force-kb-declined";
	private static final long OFFER_DELAY_MS = 2000;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static Runnable sPendingOffer;
	private static AlertDialog sDialog;

	/**
	 * Opens the keyboard set-up when the keyboard is enabled but not the default one. Returns
	 * whether it did.
	 */
	public static boolean redirectToAnotherScreenIfNeeded(MainActivity aActivity, boolean aFromNotification) {
		if (aFromNotification || !AppLogic.shouldProvideKeyboard() || InputMethodUtils.isDefault(aActivity)
				|| !InputMethodUtils.isEnabled(aActivity)) {
			return false;
		}
		aActivity.enableKeyboard(true);
		return true;
	}

	/**
	 * On getting focus: with aIgnoreOnboardingAndEnableKeyboard the set-up opens at once;
	 * otherwise, when aCheckKeyboardOnGetFocus asks for it, the offer is shown after a short delay
	 * unless the user declined it or just came from it.
	 */
	public static void onWindowFocusChange(final MainActivity aActivity, boolean aIgnoreOnboardingAndEnableKeyboard,
			boolean aCameFromDialog, boolean aCheckKeyboardOnGetFocus, boolean aHasFocus) {
		removeCallbacks();
		if (!aHasFocus || !AppLogic.shouldProvideKeyboard() || InputMethodUtils.isDefault(aActivity)) {
			return;
		}
		if (aIgnoreOnboardingAndEnableKeyboard) {
			aActivity.setIgnoreOnboardingAndEnableKeyboard(false);
			aActivity.enableKeyboard(false);
		} else if (aCheckKeyboardOnGetFocus && !aCameFromDialog && !isDeclined(aActivity)) {
			sPendingOffer = new Runnable() {
				@Override
				public void run() {
					sPendingOffer = null;
					showOffer(aActivity);
				}
			};
			sHandler.postDelayed(sPendingOffer, OFFER_DELAY_MS);
		}
	}

	private static void showOffer(final MainActivity aActivity) {
		if (aActivity.isFinishing() || (sDialog != null && sDialog.isShowing())) {
			return;
		}
		sDialog = new AlertDialog.Builder(aActivity)
				.setTitle(R.string.force_kb_title)
				.setMessage(R.string.force_kb_message)
				.setPositiveButton(R.string.force_kb_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						aActivity.setCameFromDialog(true);
						aActivity.setPressedOKOnDialogForBI(true);
						aActivity.enableKeyboard(true);
					}
				})
				.setNegativeButton(R.string.force_kb_not_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						aActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DECLINED, true).commit();
					}
				})
				.show();
	}

	private static boolean isDeclined(Context aContext) {
		return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DECLINED, false);
	}

	static void resetDeclined(Context aContext) {
		aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_DECLINED).commit();
	}

	public static void exitDialog() {
		if (sDialog != null) {
			if (sDialog.isShowing()) {
				sDialog.dismiss();
			}
			sDialog = null;
		}
	}

	public static void removeCallbacks() {
		if (sPendingOffer != null) {
			sHandler.removeCallbacks(sPendingOffer);
			sPendingOffer = null;
		}
	}
}
