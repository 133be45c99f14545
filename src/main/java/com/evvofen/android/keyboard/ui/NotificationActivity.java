package com.evvofen.android.keyboard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Opens the main screen or the wizard from a notification and closes itself without showing a
 * layout.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			handleIntent(getIntent());
		} catch (Throwable e) {
			Toast.makeText(this,"Unalbe to handle intent !", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void handleIntent(Intent aIntent) throws ClassNotFoundException {
		boolean openMain=aIntent.getBooleanExtra("open-main-activity", false);
		Intent openIntent=null;
		if (openMain) {
			openIntent=new Intent(this,Class.forName("com.evvofen.android.app.activities.MainActivity"));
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
