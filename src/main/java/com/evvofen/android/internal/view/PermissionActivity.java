/*
 * Requests one runtime permission and reports the outcome once through a static listener. Callers
 * set the static iPermission and permissionResultListener before starting the activity. The first
 * onResume makes the request, and any later resume finishes the activity, including the resume
 * that follows the system dialog. The listener is cleared after each report, and onDestroy clears
 * iPermission. A per-permission "first time" flag in private SharedPreferences decides whether to
 * ask when no rationale would be shown.
 */
package com.evvofen.android.internal.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

public class PermissionActivity extends Activity {

	private static final String TAG = "PermissionActivity";

	private static final int MY_PERMISSIONS_REQUEST_GENERAL = 101;

	/**
	 * Static state shared between the caller and the activity.
	 */
	public static String iPermission = null;
	public static PermissionResult permissionResultListener = null;
	
	private boolean permissionGranted = false;
	/**
	 * Per instance, so only this activity's first onResume requests; a second onResume finishes
	 * it.
	 */
	private boolean permissionRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PermissionActivity onResume");
		super.onCreate(savedInstanceState);

		// No content view is set anywhere in this class.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "PermissionActivity onResume");
		super.onResume();
		
		if (iPermission != null && permissionRequested == false) {
			permissionRequested = true;
			getPermission(iPermission, MY_PERMISSIONS_REQUEST_GENERAL);
		} else {
			Log.d(TAG, "PermissionActivity already called - finishing");
			finish();
			return;
		}

	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "PermissionActivity onStop");

		super.onStop();
		// Finishing on stop means the activity never outlives leaving the screen.
		finish();
	}
	 
	@Override
	protected void onDestroy() {
		Log.d(TAG, "PermissionActivity onDestroy");
		super.onDestroy();
		// Only iPermission is cleared; if no result was delivered, permissionResultListener stays
		// set.
		iPermission = null;
	}


	private void getPermission(String wantedPermission, int permissionRequest) {
		if (wantedPermission != null) {
			// checkSelfPermission and requestPermissions need API 23. If the permission is already
			// granted, no request is made; the listener is told it is granted and the activity finishes.
			if (checkSelfPermission(wantedPermission) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "checkSelfPermission: -> false" + " -> " + wantedPermission);
				// When a rationale would be shown, the code only logs and goes on to request.
				if (shouldShowRequestPermissionRationale(wantedPermission)) {
					Log.d(TAG, "shouldShowRequestPermissionRationale: -> true" + " -> " + wantedPermission);
				} else {
					Log.d(TAG, "shouldShowRequestPermissionRationale: -> false" + " -> " + wantedPermission);
					// When there is no rationale to show, the request is made only while the
					// stored first-time flag is true, which is the default when unset. Otherwise
					// the listener is told it is denied and the activity finishes.
					if (isFirstTimeRequestForPermission(wantedPermission) == false) {
						if (permissionResultListener != null) {
							permissionResultListener.gotPermissionResult(false);
							permissionResultListener = null;
						}
						finish();
						return;
					}
				}
				// The flag is cleared before the first request. A later call for the same
				// permission with no rationale to show then reports denied without asking.
				setFirstTimeRequestForPermission(wantedPermission, false);
				requestPermissions(new String[] { wantedPermission }, permissionRequest);
			} else {
				// Permission has already been granted
				Log.d(TAG, "checkSelfPermission: -> true" + " -> " + wantedPermission);
				permissionGranted = true;
				if (permissionResultListener != null) {
					permissionResultListener.gotPermissionResult(permissionGranted);
					permissionResultListener = null;
				}
				finish();
			}
		}
	}

	private void openAppSettings() {
		String packageName = "com.evvofen.android.keyboard";
		try {
			// Open the specific App Info page:
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); 
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			// Open the generic Apps page:
			Intent intent = new Intent (Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) { 
		switch (requestCode) {
		case PermissionActivity.MY_PERMISSIONS_REQUEST_GENERAL: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "General permission GRANTED");
				permissionGranted = true;

			} else {
				Log.e(TAG, "General permission DENIED");
				permissionGranted = false;
			}

			if (permissionResultListener != null) {
				permissionResultListener.gotPermissionResult(permissionGranted);
				permissionResultListener = null;
			}

		}
		}
	}

	private boolean isFirstTimeRequestForPermission(String aPermissionName) {
		SharedPreferences sp = getSharedPref();
		// The key is the prefix plus the permission name, and an absent key counts as first time.
		boolean isFirstTimeRequestForPermission = sp.getBoolean(FirstTimePermissionRequestedPrefix + aPermissionName, true);
		return isFirstTimeRequestForPermission;
	}

	private SharedPreferences getSharedPref() {
		return getSharedPreferences(permissionPrefFileName, Context.MODE_PRIVATE);
	}

	public void setFirstTimeRequestForPermission(String aPermissionName, boolean aFirstTime) {
		// apply writes the preference asynchronously.
		getSharedPref().edit().putBoolean(FirstTimePermissionRequestedPrefix + aPermissionName, aFirstTime).apply();
	}

	private static final String FirstTimePermissionRequestedPrefix = "firstTimeRequest-";

	private static final String permissionPrefFileName = "permissions-pref";

}
