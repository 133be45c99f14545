/*
 * Turns incoming push intents into one system notification on the IntentService worker thread, so
 * the network downloads here run off the main thread. onHandleIntent reads the "push-type" extra
 * into iPushType and routes remote pushes to the Batch handler and local pushes to the JSON
 * handler. Both collect title, text, icon and picture URLs and a custom payload, download the
 * bitmaps, prefetch each "image_url" in the payload through a DataLoader, and then call
 * setupNotification. setupNotification reads iPushType, so it must run only after onHandleIntent
 * has set it, and it posts under one fixed ID, so each new push replaces the previous one.
 */
package com.evvofen.android.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import renlevik.games.pong.R;

import com.batch.android.Batch;
import com.batch.android.BatchPushData;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle when a push received
 */
public class PushService extends IntentService
{
    private final String TAG = PushService.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Source of the intent being handled; set at the start of onHandleIntent and copied into the
     * notification's extras as "push-provider".
     */
    private Definitions.PushType iPushType;

    public PushService() {
        super( "MyPushService" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        try
        {
            //Get push data from the extras
            //We do that because we can get here in 2 source: via broadcast (batch push) or from standard Intent
            iPushType = (Definitions.PushType)intent.getSerializableExtra("push-type");
            // Any other value, including a missing extra (null), skips both handlers, and only the
            // finally block runs.
            if( iPushType == Definitions.PushType.remote )
            {
                onHandleIntentFromBatch(intent);
            }
            else if( iPushType == Definitions.PushType.local )
            {
                onHandleIntentFromLocal(intent);
            }
        }
        finally
        {
            // In finally so completeWakefulIntent is reached for every intent, whatever the push
            // type and even when a handler throws.
            PushReceiver.completeWakefulIntent( intent );
        }
    }

    /**
     * A missing "local-campagin-data" extra, unparsable JSON, an empty "campaign_name" or an
     * invalid "push_iam" each log and return without posting anything or sending the BI event.
     */
    private void onHandleIntentFromLocal( Intent intent )
    {
        String json = intent.getStringExtra( "local-campagin-data" );
        if( json == null )
        {
            Log.i(TAG, "Unable to handle local push. local-campagin-data extra is missing!");
            return;
        }
        JSONObject obj;
        try
        {
            obj = new JSONObject( json );
        } catch (JSONException ex)
        {
            Log.e(TAG, "Unable to handle local push. json format is invalid", ex );
            return;
        }
        // optString gives an empty string for a missing key, so an absent campaign name fails the
        // isEmpty check just as an empty one does.
        String campaignName = obj.optString( "campaign_name" );
        if( Utils.isEmpty( campaignName ) )
        {
            Log.e(TAG, "Unable to handle local push. \"campaign_name\" field is missing form the json");
            return;
        }
        else
        {
            // The remaining fields are optional; missing ones become empty strings, and empty icon
            // or picture URLs skip the downloads below.
            String pushText = obj.optString( "push_title" );
            String pushDesc = obj.optString( "push_body_text" );
            String largeIconUrl = obj.optString( "push_custom_icon" );
            String bodyImageUrl = obj.optString( "push_custom_body_image" );
            String customPayload = obj.optString( "push_deeplink" );

            //Read the iam section and convert it to "IAM" section
            String iamPushData = null;
            // "push_iam" is itself a JSON string; it is parsed and wrapped under an "IAM" key, so
            // {"a":1} becomes {"IAM":{"a":1}}, and the wrapped string becomes the notification's
            // custom payload and the source of the prefetched image URLs.
            String push_iam = obj.optString( "push_iam" );
            if( Utils.hasContent(push_iam) )
            {
                try
                {
                    JSONObject iamJson = new JSONObject( push_iam );
                    JSONObject payloadJson = new JSONObject();
                    payloadJson.put( "IAM", iamJson );
                    iamPushData = payloadJson.toString();
               } catch (JSONException ex)
                {
                    Log.e(TAG, "Unable to handle local push. \"push_iam\" field is not a json valid format", ex );
                    // A malformed "push_iam" aborts the whole push, so no notification is shown
                    // even though the title and text were already read.
                    return;
                }
            }

            // Get the images URLs that needs to be fetch from the server
            List<String> internalImageUrls = getImageUrls( iamPushData, null );

            //Download the large icon manually
            Bitmap bmpLargeIcon = null;
            // Downloads run synchronously; a failed download or decode yields null, and
            // setupNotification then falls back to the launcher icon or to the big-text style.
            if( Utils.hasContent( largeIconUrl ) )
            {
                bmpLargeIcon = downloadBitmap( largeIconUrl );
            }
            //Download the big picture icon manually
            Bitmap bmpBigPicture = null;
            if( Utils.hasContent( bodyImageUrl ) )
            {
                bmpBigPicture = downloadBitmap( bodyImageUrl );
            }

            // Image prefetch runs only when "push_iam" produced a payload.
            if (Utils.hasContent(iamPushData))
            {
                DataLoader dl = new DataLoader(this);
                // Caching is switched off on this loader; each image is stored explicitly below
                // through cashDataToFileManually, keyed by its URL.
                dl.setEnableCaching( false );

                // Prefetch the payload images on this thread
                for( String imageUrl : internalImageUrls )
                {
                    try
                    {
                        byte[] imageData = downloadImageData( imageUrl );
                        // A failed download returns null and is skipped, and an exception for one
                        // image is caught, so the remaining URLs are still fetched.
                        if( imageData != null )
                            dl.cashDataToFileManually( imageUrl, imageData );
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG,"Unable to prefetch custom payload image from: "+imageUrl);
                    }
                }
            }

            // For local pushes the "push_deeplink" value fills the deeplink slot, and no Batch
            // intent is passed, so no Batch data is appended.
            setupNotification(pushText, pushDesc, bmpLargeIcon, bmpBigPicture, campaignName, iamPushData, customPayload, null);

            // Sent only after the notification is posted; the early returns above send no event.
            BIEvents.sendPushReceived( BIEvents.PushProvider.local, campaignName);
        }
    }

    /**
     * Handle push from batch
     */
    private void onHandleIntentFromBatch( Intent intent )
    {
        // When Batch says the push should not be shown, nothing is posted and no event is sent.
        if (Batch.Push.shouldDisplayPush(this, intent))
        {
            String pushText = intent.getStringExtra( "title" );
            String pushDesc = intent.getStringExtra( "msg" );
            // The custom payload is a JSON string that supplies both the "CampaignName" value and
            // the nested "image_url" entries to prefetch.
            String customPayload = intent.getStringExtra( "CUSTOM_PAYLOAD_PARAMETER" );
            String campaignName = getCampaignName( customPayload );
            List<String> internalImageUrls = getImageUrls( customPayload, null );

            //Extract the deeplink url
            BatchPushData bData = new BatchPushData(this, intent);
            // Starts as an empty string rather than null, so a push without a deeplink passes ""
            // as the deeplink extra.
            String internalImageUrl = "";
            if( bData.hasDeeplink() )
            {
                internalImageUrl = bData.getDeeplink();
            }

            //Download the large icon manually
            Bitmap bmpLargeIcon = null;
            // Large icon and big picture are each downloaded only when Batch reports one and its
            // URL has content; a failed download leaves null.
            if( bData.hasCustomLargeIcon() )
            {
                String largeIconUrl = bData.getCustomLargeIconURL();
                if( Utils.hasContent(largeIconUrl) )
                {
                    bmpLargeIcon = downloadBitmap( largeIconUrl );
                }
            }
            //Download the big picture icon manually
            Bitmap bmpBigPicture = null;
            if( bData.hasBigPicture() )
            {
                String bigPictureUrl = bData.getBigPictureURL();
                if( Utils.hasContent(bigPictureUrl) )
                {
                    bmpBigPicture = downloadBitmap( bigPictureUrl );
                }
            }

            // Same prefetch loop as the local path, gated here on a non-empty custom payload.
            if(customPayload != null && customPayload.length() > 0)
            {
                DataLoader dl = new DataLoader(this);
                dl.setEnableCaching( false );

                // Prefetch the payload images on this thread
                for( String imageUrl : internalImageUrls )
                {
                    try
                    {
                        byte[] imageData = downloadImageData( imageUrl );
                        if( imageData != null )
                            dl.cashDataToFileManually( imageUrl, imageData );
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG,"Unable to prefetch custom payload image from: "+imageUrl);
                    }
                }
            }

            // The original Batch intent is passed so setupNotification can append Batch's data to
            // the tap intent.
            setupNotification(pushText, pushDesc, bmpLargeIcon, bmpBigPicture, campaignName, customPayload, internalImageUrl, intent);

            // Called only after the notification has been posted, and only on this remote path.
            Batch.Push.onNotificationDisplayed(this, intent);

            BIEvents.sendPushReceived(BIEvents.PushProvider.batch, campaignName);
        }
    }

    /**
     * Show the notification
     */
    private void setupNotification( CharSequence pushText
                                                    , CharSequence pushDesc
                                                    , Bitmap aBmpLargeIcon //may be null
                                                    , Bitmap aBmpBigPicture //may be null
                                                    , String aCampaignName
                                                    , String aCustomPayload
                                                    , String aInternalImageUrl //the deeplink data, can be null
                                                    , Intent aIntentForBatch //may be null
                                                    )
    {
        // Without a downloaded large icon the launcher drawable is used, so the notification
        // always carries a large icon.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon( R.drawable.ic_notification_bar )
                        .setLargeIcon(aBmpLargeIcon!=null?aBmpLargeIcon:BitmapFactory.decodeResource( getResources(), R.drawable.ic_launcher))
                        .setContentTitle( pushText)
                        .setContentText( pushDesc);


        // Set the sound and the light
        mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        // Blue light, on for 1000 ms and off for 3000 ms; auto-cancel removes the notification
        // once it is tapped.
        mBuilder.setLights(Color.BLUE, 1000, 3000);
        mBuilder.setAutoCancel(true);

        // With a big picture the expanded view shows the image; otherwise it shows the full
        // description text, both headed by the title.
        if( aBmpBigPicture != null )
        {
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(aBmpBigPicture)
                    .setBigContentTitle( pushText ));
        }
        else
        {
            mBuilder.setStyle( new NotificationCompat.BigTextStyle()
                    .bigText( pushDesc )
                    .setBigContentTitle( pushText ));
        }

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, PushIntentLauncherActivity.class);

        // Sets the Activity to start in a new task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping starts PushIntentLauncherActivity in a new, separate task kept out of Recents,
        // marked to be cleared when the task is reset.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // These extras carry everything the launcher activity receives about the push;
        // "push-provider" comes from iPushType, set in onHandleIntent.
        Bundle data = new Bundle();
        data.putString("campaign-name", aCampaignName);
        data.putSerializable("push-provider", iPushType);
        data.putString("custom-payload", aCustomPayload);
        data.putString("deeplink", aInternalImageUrl);

        // Creates the PendingIntent
        notifyIntent.putExtras(data);

        // Only remote pushes pass their original intent, so Batch data is appended only for them.
        if( aIntentForBatch != null )
        {
            Batch.Push.appendBatchData(aIntentForBatch, notifyIntent);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, matching the single notification ID: the one visible notification opens with the
        // latest push's data.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent( pendingIntent );

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Sets an ID for the notification, so it can be updated
        final int notificationId = Definitions.SINGLE_NOTIFICATIONS_ID;

        // Cancelling first removes the previous notification, so the new one is posted fresh under
        // the same fixed ID rather than updating the old one in place.
        mNotificationManager.cancel( notificationId );
        mNotificationManager.notify( notificationId, mBuilder.build() );
    }

    //----------------------------------------------------------------
    // extract data
    private String getCampaignName( String aCustomPayload )
    {
        // Returns the "CampaignName" value, an empty string when that key is absent, or null when
        // parsing throws, for example on a null or malformed payload, because every exception is
        // swallowed.
        String retVal = null;
        try
        {
            JSONObject payloadObj = new JSONObject( aCustomPayload );
            retVal = payloadObj.optString( "CampaignName" );
        }
        catch (Throwable e){}
        return retVal;
    }

    // extract images urls
    private List<String> getImageUrls( String aCustomPayload, List<String> aUrls )
    {
        // Walks the payload recursively, passing one list down so nested results gather in it; for
        // example {"IAM":{"image_url":"a","b":{"image_url":"a"}}} yields ["a"], since the
        // duplicate is skipped.
        if( aUrls == null )
            aUrls = new ArrayList<>();
        if( !Utils.isEmpty( aCustomPayload ) )
        {
            try
            {
                JSONObject payloadObj = new JSONObject(aCustomPayload);

                Iterator<?> it = payloadObj.keys();
                while( it.hasNext() )
                {
                    String key = (String)it.next();
                    Object obj = payloadObj.get( key );
                    // Nested objects are serialized and parsed again by the recursive call; values
                    // inside JSON arrays are not visited.
                    if( obj instanceof JSONObject )
                    {
                        getImageUrls( obj.toString(), aUrls );
                    }
                    else if( key.equals( "image_url" ) && !aUrls.contains( obj ))
                    {
                        // The cast throws if an "image_url" value is not a string; the catch below
                        // then ends the walk of this object, keeping the URLs already added.
                        aUrls.add( (String)obj );
                    }
                }
            }
            catch (Throwable e){}
        }
        return aUrls;
    }

    // download a bitmap form a URL
    private Bitmap downloadBitmap( String aURL )
    {
        Bitmap retVal = null;
        // Null comes back when the download fails or the bytes don't decode, since decodeByteArray
        // returns null for undecodable data.
        byte[] data = downloadImageData( aURL );
        if( data != null )
        {
            try
            {
                retVal = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Throwable ex)
            {
                Log.w(TAG, "Unable to decode image data that need downloaded from " + aURL, ex);
            }
        }
        return retVal;

    }
    private byte[] downloadImageData( String aURL )
    {
        byte[] retVal = null;
        InputStream is = null;
        HttpURLConnection connection = null;

        Throwable err = null;
        try
        {
            URL url = new URL( aURL );
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput( true );
            // Connect and read timeouts of 15 seconds each limit how long the worker thread blocks
            // on one image.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 leaves retVal null without reading the body.
            if( connection.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                is = connection.getInputStream();
                retVal = Utils.inputStreamToByteArray( is );
            }

            // The finally block still runs after these returns, closing the stream, disconnecting,
            // and logging a warning, with the exception if there was one, whenever nothing was
            // downloaded.
            return retVal;
        }
        catch(Throwable ex)
        {
            err = ex;
            return null;
        }
        finally
        {
            Utils.closeStream( is );

            if( connection != null )
            {
                connection.disconnect();
            }

            if( err != null || retVal == null)
            {
                Log.w(TAG, "Unable to download the bitmap from " + aURL, err);
            }
        }
    }

}
