package com.evvofen.android.internal.lib.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.evvofen.android.installer.R;
import com.evvofen.android.internal.controller.Pref;

/**
 * Tells a user who upgraded the app what the upgrade brings. It is shown once: showing it marks
 * the upgrade dialog (version 11, the one RetentionManager registers) as shown.
 */
public class UpgradingUsersDialog extends AlertDialog {

	private static final int UPGRADE_DIALOG_VERSION = 11;

	public UpgradingUsersDialog(Context aContext) {
		super(aContext);
		setTitle(aContext.getString(R.string.notification_user_retention_app_upgraded_title));
		setMessage(aContext.getString(R.string.notification_user_retention_app_upgraded_message));
		setButton(BUTTON_POSITIVE, aContext.getString(android.R.string.ok), (OnClickListener) null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Pref.getPref().setUpgradeDialogWasShown(getContext(), UPGRADE_DIALOG_VERSION);
	}
}
