/*
 * Starts theme installation from two broadcasts: a Play install referrer whose "utm_medium"
 * carries a "ThemeID" marker, and a TME_THEME_RECEIVED broadcast with an integer "TmeThemeId".
 * Either path passes the ID as a string "theme-id" extra to TMEInstallService. Any exception
 * during handling is caught in onReceive and reported as a failed T-ME theme set, tagged with the
 * last theme ID this instance read.
 */
package com.evvofen.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.theme.TMeUtils;
import com.evvofen.android.internal.theme.tme.TMEInstallService;
import com.evvofen.android.internal.utils.Utils;

import java.net.URLDecoder;

/**
 * An intent receiver that is responsible to listen to TME events
 */
public class TMeIntentReceiver extends BroadcastReceiver
{
    private static final String TAG = TMeIntentReceiver.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Written as soon as an ID is read so the catch block in onReceive can name the theme that
     * failed; null if this instance has read none yet.
     */
    private String iThemeID; //save the last tme id
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (intent != null)
        {
            try
            {
                handleIntent(context, intent);
            }
            catch( Throwable ex )
            {
                BIEvents.sendSetThemeFailure( "T-ME", iThemeID, context );

                TMeUtils.sendSplunkReport( false, "failed to handle intent receiver.", iThemeID, ex, null, null);
            }
        }
    }

    private void handleIntent(Context context, Intent intent) throws Throwable
    {
        //handle T-ME flow
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
            Log.i( TAG, "TMe theme received INSTALL_REFERRER intent: " + intent.toString());

            //Get the theme id from the referer string and start installation
            String tmeID = getTmeIDFromReferrer(intent);
            iThemeID = tmeID;
            // An empty ID, such as from a referrer without the marker, sends no request event and
            // starts nothing.
            if (!Utils.isEmpty(tmeID))
            {
                BIEvents.sendExternalThemeRequest( "T-ME", true, context );
                startTMeIntallService(context, tmeID);
            }
        }
        else if(intent.getAction().equals("com.evvofen.android.keyboard.TME_THEME_RECEIVED"))
        {
            Log.i( TAG, "TMe theme Received TME_THEME_RECEIVED intent: " + intent.toString());

            BIEvents.sendExternalThemeRequest( "T-Me", false, context );

            Bundle extras = intent.getExtras();
            // getInt returns 0 when the key is absent, so 0 covers both a missing and a zero ID.
            int tmeID = extras.getInt("TmeThemeId");
            iThemeID = "" + tmeID;

            if(tmeID == 0)
            {
                TMeUtils.sendSplunkReport(false, "TMe BroadcastReceiver return 'tmeId' of 0 or was not sent by Tme.", null, null, null, null);
            }
            else
            {
                startTMeIntallService(context, String.valueOf(tmeID));
            }
        }
    }

    private String getTmeIDFromReferrer( Intent aIntent ) throws Throwable
    {
        String theme_id_mark = "ThemeID";
        String retVal = null;
        String referrer = aIntent.getExtras().getString("referrer");
        if( !Utils.isEmpty( referrer )  )
        {
            // Example: "utm_source%3Dx%26utm_medium%3DThemeID123" decodes to
            // "utm_source=x&utm_medium=ThemeID123", is parsed as
            // "?utm_source=x&utm_medium=ThemeID123", yields utm_medium "ThemeID123", and removing
            // the marker leaves "123".
            referrer = URLDecoder.decode(referrer, "UTF-8");
            //we use android.net.Uri class to get the query params,
            //so a "?" prefix is added to make the referrer a valid query string
            String prefix = "?";
            Uri uri = Uri.parse(prefix+referrer);
            referrer = uri.getQueryParameter("utm_medium");
            if(!Utils.isEmpty( referrer ) && referrer.contains(theme_id_mark))
            {
                // replace removes every occurrence of the marker, not only a leading one.
                retVal = referrer.replace(theme_id_mark, "" );
            }
        }
        return retVal;
    }

    private void startTMeIntallService(Context aContext, String aTmeID)
    {
        Intent i = new Intent(aContext, TMEInstallService.class);
        i.putExtra("theme-id", aTmeID);
        aContext.startService(i);
    }
}
