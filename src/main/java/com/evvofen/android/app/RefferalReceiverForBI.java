package com.evvofen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.utils.Utils;

import java.util.HashMap;

/**
 * Logs the install referrer from the "referrer" extra and, unless Utils.isOnWpService reports
 * true, sends it at once as the BI event "InstallReferralInfo", version "1.0", with a single "url"
 * parameter.
 */
public class RefferalReceiverForBI extends BroadcastReceiver
{
    final String TAG = RefferalReceiverForBI.class.getSimpleName();

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String referrer = null;
        Bundle aExtras = intent.getExtras();
        if (aExtras != null)
        {
            referrer = aExtras.getString("referrer");
        }

        // Missing extras or a missing referrer become an empty string, so the event is still sent.
        if (referrer == null)
        {
            referrer = "";
        }

        Log.i("Ginger Install Referrer", "INSTALL_REFERRER triggered. url received: '" + referrer + "'");

        if( !Utils.isOnWpService( context ))
        {
            HashMap<String,String> params = new HashMap<>();
            params.put( "url", referrer );

            BI.getInstance(context).sendEventImmediately("InstallReferralInfo", "1.0", params);
        }
     }

}
