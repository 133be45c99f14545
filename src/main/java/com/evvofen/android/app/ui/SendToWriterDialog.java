package com.evvofen.android.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

/**
 * Asks before a text is sent to the writer. Once the user ticks "Don't show again" and sends,
 * isDialogEnabled() is false and callers send without asking.
 */
public class SendToWriterDialog {

	private static final String PREFS_NAME = "send-to-writer-dialog";
	private static final String KEY_ENABLED = "dialog-enabled";

	private final Context iContext;
	private final Runnable iOnSend;

	public SendToWriterDialog(Context aContext, Runnable aOnSend) {
		iContext = aContext;
		iOnSend = aOnSend;
	}

	public boolean isDialogEnabled() {
		return getPrefs().getBoolean(KEY_ENABLED, true);
	}

	/**
	 * OK sends the text; cancel sends nothing.
	 */
	public void showDialog(CharSequence aMessage) {
		final CheckBox checkDontShowAgain = new CheckBox(iContext);
		checkDontShowAgain.setText("Don't show again");

		new AlertDialog.Builder(iContext)
				.setMessage(aMessage)
				.setView(checkDontShowAgain)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						if (checkDontShowAgain.isChecked()) {
							getPrefs().edit().putBoolean(KEY_ENABLED, false).apply();
						}
						iOnSend.run();
					}
				})
				.show();
	}

	private SharedPreferences getPrefs() {
		return iContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
