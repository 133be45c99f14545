package com.evvofen.android.keyboard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.evvofen.android.internal.utils.Utils;

/**
 * Opens the main screen or the wizard from a notification, or the rate dialog or the invite share
 * from the keyboard's notifications, and closes itself without showing a layout.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			handleIntent(getIntent());
		} catch (Throwable e) {
			Toast.makeText(this,"Unalbe to handle intent !", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private void handleIntent(Intent aIntent) throws ClassNotFoundException {
		// The keyboard's rate-us notification opens the rate dialog.
		if (aIntent.getBooleanExtra("rate_invite", false)) {
			Utils.showRateUsDialog(this);
			finish();
			return;
		}
		boolean openMain=aIntent.getBooleanExtra("open-main-activity", false);
		// Its invite notification opens the app's invite share (command 8).
		boolean shareApp=aIntent.getBooleanExtra("share_app", false);
		Intent openIntent=null;
		if (openMain || shareApp) {
			openIntent=new Intent(this,Class.forName("com.evvofen.android.app.activities.MainActivity"));
			if (shareApp) {
				openIntent.putExtra("cmd", 8);
			}
		} else {
			openIntent=new Intent(this,InstallationWizardActivity.class);
			// Retention mode makes the wizard clear the notification and open main once the
			// keyboard is default.
			openIntent.putExtra("use-retention", true);
		}
		
		startActivity(openIntent);
		finish();
	}
}
