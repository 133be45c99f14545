// Stand-in for the Batch SDK's com.batch.android.Batch (not served): no push or user-data service is reached; push data travels in the intent's extras and user data stays in this process.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Batch {

	private static final String TAG = "Batch";

	private Batch() {
	}

	public static void onStart(Activity aActivity) {
	}

	public static void onStop(Activity aActivity) {
	}

	public static void onDestroy(Activity aActivity) {
	}

	public static void onNewIntent(Activity aActivity, Intent aIntent) {
	}

	public static void onServiceCreate(Context aContext, boolean aCanUseWebservices) {
	}

	public static void onServiceDestroy(Context aContext) {
	}

	public static final class Push {
		private Push() {
		}

		/** No Batch console marks a push hidden here, so every push that came in is shown. */
		public static boolean shouldDisplayPush(Context aContext, Intent aIntent) {
			return aIntent != null;
		}

		public static void onNotificationDisplayed(Context aContext, Intent aIntent) {
		}

		/** Copies the push's Batch extras onto the intent that its notification opens. */
		public static void appendBatchData(Intent aPushIntent, Intent aTarget) {
			Bundle extras = aPushIntent.getExtras();
			if (extras == null) {
				return;
			}
			for (String key : extras.keySet()) {
				if (key.startsWith(BatchPushData.EXTRA_PREFIX)) {
					aTarget.putExtra(key, extras.getString(key));
				}
			}
		}
	}

	public static final class User {
		/** The user's tag collections and attributes, as saved by the editors. */
		static final Map<String, Set<String>> sTags = new HashMap<String, Set<String>>();
		static final Map<String, Object> sAttributes = new HashMap<String, Object>();

		private User() {
		}

		public static BatchUserDataEditor editor() {
			return new BatchUserDataEditor();
		}

		public static void trackEvent(String aEvent, String aLabel) {
			Log.d(TAG, "event " + aEvent + " " + aLabel);
		}

		static synchronized void apply(Map<String, Set<String>> aAddTags, Map<String, Set<String>> aRemoveTags, Map<String, Object> aAttributes) {
			for (Map.Entry<String, Set<String>> entry : aAddTags.entrySet()) {
				Set<String> tags = sTags.get(entry.getKey());
				if (tags == null) {
					tags = new HashSet<String>();
					sTags.put(entry.getKey(), tags);
				}
				tags.addAll(entry.getValue());
			}
			for (Map.Entry<String, Set<String>> entry : aRemoveTags.entrySet()) {
				Set<String> tags = sTags.get(entry.getKey());
				if (tags != null) {
					tags.removeAll(entry.getValue());
				}
			}
			sAttributes.putAll(aAttributes);
		}
	}
}
