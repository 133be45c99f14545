package com.evvofen.android.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evvofen.android.page.R;

/**
 * Shown when the email already has an account made through Facebook or Google (extras "facebook",
 * "googleplus"). The user connects with that provider or goes to the email form; the choice goes
 * back to SigninActivity as a RESULT_OK extra. Backing out gives no result.
 */
public class ConnectWithProviderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.error_message_user_already_exists)
				.setNegativeButton(R.string.btn_sign_in, onChoice("goToEmailLayout"))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						finish();
					}
				});
		if (getIntent().getBooleanExtra("facebook", false)) {
			builder.setPositiveButton(R.string.com_facebook_loginview_log_in_button_long, onChoice("IsClickedFromConnectWithFacebook"));
		}
		if (getIntent().getBooleanExtra("googleplus", false)) {
			builder.setNeutralButton(R.string.common_signin_button_text_long, onChoice("IsClickedFromConnectWithGoogle"));
		}
		builder.show();
	}

	private DialogInterface.OnClickListener onChoice(final String aExtra) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				setResult(RESULT_OK, new Intent().putExtra(aExtra, true));
				finish();
			}
		};
	}
}
