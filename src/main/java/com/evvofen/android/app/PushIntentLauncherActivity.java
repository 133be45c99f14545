package com.evvofen.android.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvofen.android.app.activities.ShareActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.utils.Utils;

import org.json.JSONObject;

/**
 * Opened by a tap on a push notification (see PushService). Reports the open, then shows the
 * push's in-app message, else follows its deeplink, else opens the app.
 */
public class PushIntentLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String campaignName = intent.getStringExtra("campaign-name");
		String customPayload = intent.getStringExtra("custom-payload");
		String deeplink = intent.getStringExtra("deeplink");
		BIEvents.PushProvider provider = intent.getSerializableExtra("push-provider") == Definitions.PushType.local
				? BIEvents.PushProvider.local : BIEvents.PushProvider.batch;
		BIEvents.sendOpenPushNotification(provider, deeplink, campaignName);

		JSONObject iam = null;
		try {
			iam = Utils.hasContent(customPayload) ? new JSONObject(customPayload).optJSONObject("IAM") : null;
		} catch (Throwable ex) {
			// not a json payload, so there is no in-app message
		}

		if (iam != null) {
			LaunchUtils.openTouchBeamIAMActivity(this, iam.toString(), deeplink, campaignName);
		} else if (Utils.hasContent(deeplink)) {
			Intent deeplinkIntent = new Intent(this, ShareActivity.class);
			deeplinkIntent.setData(Uri.parse(deeplink));
			deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(deeplinkIntent);
		} else {
			LaunchUtils.openMain(this, null, true);
		}
		finish();
	}
}
