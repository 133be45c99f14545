/*
 * Takes the app's own first-install and last-update timestamps from PackageManager once, at
 * construction, and classifies the install as fresh or upgraded by comparing the two.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInstallInfo {
    private final long firstInstallTime;
    private final long lastUpdateTime;

    /**
     * A NameNotFoundException is rethrown as a RuntimeException, so construction either yields
     * both timestamps or fails outright.
     */
    public PackageInstallInfo(Context aContext)  {
        final PackageInfo packageInfo;
        try {
            packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unable to init install info", e);
        }
        firstInstallTime = packageInfo.firstInstallTime;
        lastUpdateTime = packageInfo.lastUpdateTime;
    }

    public boolean isFirstInstall() { return !isUpgrade(); }

    /**
     * Any later update time counts as an upgrade. Equal times, such as 1000 and 1000, mean no
     * update since install, so isFirstInstall returns true.
     */
    public boolean isUpgrade() { return lastUpdateTime > firstInstallTime; }

    public long getFirstInstallTime() { return firstInstallTime; }

    public long getLastUpdateTime() { return lastUpdateTime; }

    @Override
    public String toString() {
        return "isUpgrade: " + isUpgrade() +
            ", firstInstallTime=" + firstInstallTime +
            ", lastUpdateTime=" + lastUpdateTime;
    }
}
