package com.evvofen.android.internal.view;

/**
 * Told whether the user granted the permission that was asked for.
 */
public interface PermissionResult {

	void gotPermissionResult(boolean aGranted);
}
