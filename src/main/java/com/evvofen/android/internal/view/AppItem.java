/*
 * Holds one app for the chooser sheet. Name, package and icon are fixed at construction; the
 * promoted, certified and installed flags drive the sorting, the row badges and which buttons are
 * shown.
 */
package com.evvofen.android.internal.view;

import android.graphics.drawable.Drawable;

public class AppItem {
	public final String mAppName;
	public final String mPackageName;
	public boolean mIsPromoted = false;
	public boolean mIsCertified = false;
	public boolean mIsInstalled = false;
	public final Drawable mAppIcon;


	public AppItem(String appName, String packageName, Drawable appIcon, boolean isPromoted, boolean isCertified, boolean isInstalled) {
		mAppName = appName;
		mAppIcon = appIcon;
		mPackageName = packageName;
		mIsPromoted = isPromoted;
		mIsCertified = isCertified;
		mIsInstalled = isInstalled;
	}
}
