/*
 * Sets the after-upgrade flag in Pref when this app's own package is replaced by a build whose
 * version code is higher than the last one Pref recorded, logging and swallowing any failure.
 * createLaunchParams reads the first-launch and after-upgrade states back from Pref as "true" or
 * "false" strings.
 */
package com.evvofen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.evvofen.android.internal.controller.Pref;

import java.util.HashMap;

public class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        if( aContext == null || aIntent == null || aIntent.getAction() == null || aIntent.getDataString() == null)
            return;

        try
        {
            // The data string names the replaced package, so replacements of packages whose names
            // don't contain this one are ignored.
            if(  aIntent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && aIntent.getDataString().contains(aContext.getPackageName()) )
            {
                PackageInfo pInfo = aContext.getPackageManager().getPackageInfo(aContext.getApplicationContext().getPackageName(), 0);
                Pref.init( aContext );
                // A reinstall with the same or a lower version code leaves the flag untouched.
                if( pInfo.versionCode > Pref.getPref().getLastAppVersionCode() )
                {
                    Pref.getPref().setAfterUpgrade(true);
                }
            }
        }
        catch( Throwable ex )
        {
            Log.w(PackageReplacedReceiver.class.getSimpleName(), "Unable to handle event!", ex);
        }
    }

    protected HashMap<String,String> createLaunchParams()
    {
        // Build the launch params
        HashMap<String,String> payload = new HashMap<>();
        payload.put("Isfirstlaunch", String.valueOf( Pref.getPref().getPresenceMainState() == Pref.PresenceMainState.AppFirstLaunch));
        payload.put("IsfirstlaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));
        return payload;
    }
}
