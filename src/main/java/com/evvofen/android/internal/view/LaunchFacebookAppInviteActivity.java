package com.evvofen.android.internal.view;

import android.app.Activity;
import android.os.Bundle;

import com.evvofen.android.internal.utils.FacebookUtils;

/**
 * Opens Facebook's app-invite dialog from outside an activity (the keyboard), then closes.
 */
public class LaunchFacebookAppInviteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookUtils.sendAppInvite(this);
		finish();
	}
}
