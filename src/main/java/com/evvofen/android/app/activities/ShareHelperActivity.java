/*
 * Carries out a share action named by the intent's data string, share_mail, share_facebook or
 * share_clipboard, with the content supplied in extras. The mail and clipboard paths finish the
 * activity at once. The Facebook path keeps it open until the share listener reports shared or
 * cancelled. Because the Facebook SDK returns results through activity results, onCreate creates
 * the static CallbackManager and onActivityResult forwards each result to it. Any other data
 * string, or a missing one, leaves the activity open without doing anything.
 */
package com.evvofen.android.app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import renlevik.games.pong.R;

import com.facebook.CallbackManager;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.FBGingerOpenGraphObject;
import com.evvofen.android.internal.view.GingerShareTextDialogListener;
import com.evvofen.android.internal.view.ShareToFacebookHelper;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.List;

public class ShareHelperActivity extends Activity {

    /**
     * Static, and replaced by a new instance on every onCreate; onActivityResult depends on
     * onCreate having created it.
     */
    public static CallbackManager facebookCallback;
    private static String TAG = ShareHelperActivity.class.getSimpleName();


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallback.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        facebookCallback = CallbackManager.Factory.create();
        Intent intent = this.getIntent();
        if(intent != null) {
            Uri data = intent.getData();
            // The data Uri is compared as a whole string, not parsed, so it must be exactly
            // share_mail, share_facebook or share_clipboard.
            if(data != null)
            {
                Uri iImageUri;
                String iText = intent.getStringExtra("text");
                String iTextMail = intent.getStringExtra("text_mail");
                String iSubject = intent.getStringExtra("subject");
                String imageUristring = intent.getStringExtra("imageuri");
                // imageuri arrives as a string extra and is parsed only when present; iImageUri
                // stays null otherwise.
                if (imageUristring != null) iImageUri = Uri.parse(imageUristring); else iImageUri = null;
                boolean inShareAppMode = intent.getBooleanExtra("in_share_app_mode", false);
                boolean openGraphFlag =  intent.getBooleanExtra("opengraph_flag", false);
                boolean shareJustLinkToFacebook = intent.getBooleanExtra("share_just_link", false);
                String url = intent.getStringExtra("url");
                String imageUrl = intent.getStringExtra("image_url");

                String presentingTool = intent.getStringExtra("presenting_tool");


                // finish() runs right after the chooser is started, and the chooser is launched
                // with NEW_TASK, so it does not depend on this activity.
                if (data.toString().equals("share_mail"))
                {
                    openEmailAppsChooser(intent, iText, iTextMail, iSubject, iImageUri);
                    finish();
                }
                else if (data.toString().equals("share_facebook"))
                {
                    // The open-graph object is built only when the opengraph_action extra is
                    // present; its other fields may each be null.
                    FBGingerOpenGraphObject openGraphObj = null;
                    String openGrapgAction = intent.getStringExtra("opengraph_action");
                    if (openGrapgAction != null)
                    {
                        String openGrapgDescription = intent.getStringExtra("opengraph_description");
                        String openGrapgUrl = intent.getStringExtra("opengraph_url");
                        String openGrapgObject = intent.getStringExtra("opengraph_object");
                        String openGrapgTitle = intent.getStringExtra("opengraph_title");
                        String openGrapgImageUrl  = intent.getStringExtra("opengraph_image_url");
                        openGraphObj = new FBGingerOpenGraphObject(openGrapgTitle, openGrapgUrl, openGrapgImageUrl, openGrapgAction, openGrapgObject, openGrapgDescription);
                    }

                    // finish() is left to the listener, so the activity remains while the Facebook
                    // dialog and its activity results are in progress.
                    new ShareToFacebookHelper(this,
                                              inShareAppMode,
                                              openGraphFlag,
                                              shareJustLinkToFacebook,
                                              url,
                                              imageUrl,
                                              iImageUri,
                                              iText,
                                              iSubject,
                                              openGraphObj,
                                              new ShareToFacebookHelper.FacebookShareListener()
                                              {
                                                  @Override
                                                  public void shared()
                                                  {
                                                      finish();
                                                  }

                                                  @Override
                                                  public void cancelled()
                                                  {
                                                      finish();
                                                  }
                                              },
                                              facebookCallback).share();
                }
                else if (data.toString().equals("share_clipboard"))
                {

                    // Content counts as missing only when all three of text, image Uri string and
                    // url are empty.
                    boolean noContent = Utils.isEmpty(iText) && Utils.isEmpty(imageUristring) && Utils.isEmpty(url);
                    if (noContent)
                    {
                        finish();
                    }
                    else
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Priority is text, then url, then the image URI string. For example, with
                        // an empty text and a non-empty url, the url is copied.
                        ClipData clip = ClipData.newPlainText("Ginger", (!Utils.isEmpty(iText))?(iText):((!Utils.isEmpty(url))?url:imageUristring));
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                        // The listener is held by ShareUsingBottomSheet and may be null, so the
                        // share is reported only when one is registered.
                        GingerShareTextDialogListener listener = ShareUsingBottomSheet.getGingerShareTextDialogListener();
                        if (listener != null)
                        {
                            listener.TextSharedViaApp("copyToClipboard", presentingTool);
                        }
                        finish();
                    }
                }
            }
        }
    }


    /**
     * Case-insensitive substring test on Build.BRAND, for example Amazon matches.
     */
    public static boolean isKindleDevice() {
       String brand = Build.BRAND;
       return brand.toLowerCase().contains("amazon");
    }


    /**
     * Builds one explicit ACTION_SEND intent per activity that answers a mailto: query. Each
     * intent is labelled with the app's name and merged into a single chooser, so only mail apps
     * are offered. The image is granted read access per target package.
     */
    private void openEmailAppsChooser(Intent intent, String aText, String aTextMail, String aSubject, Uri aImageUri)
    {
        List<ResolveInfo> iMailApps = getEmailApps();

        PackageManager packageManager = getPackageManager();

        List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
        for (ResolveInfo resolveInfo : iMailApps) 
        {
            String packageName = resolveInfo.activityInfo.packageName;

            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setPackage(packageName);
            targetedShareIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!Utils.isEmpty(aText) || !Utils.isEmpty(aSubject)) {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, aText);
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
                targetedShareIntent.setType("text/plain");
            }
            if(aImageUri != null) {
                // Read access is granted to each target package by name, in addition to the intent
                // flag, so the chosen app can open the image Uri.
                grantUriPermission(packageName, aImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, aImageUri);
                targetedShareIntent.setType("image/*");
            }
            targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, resolveInfo.loadLabel(packageManager), 0));
        }

        // With no mail app, a toast is shown and nothing starts; the caller still finishes the
        // activity.
        if (targetedShareIntents.isEmpty())
        {
            ToastCentered.makeText(this, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // The last labelled intent becomes the chooser's main target and the rest go in as initial
        // intents, so each app appears once. For example, three apps give one target plus two
        // extras.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Choose Email App");
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
        // From KitKat on, the chooser is started directly; on older versions it is wrapped in a
        // second chooser.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT) {
            startActivity(chooserIntent);
        } else {
            startActivity(Intent.createChooser(chooserIntent, "Choose Email App"));
        }
    }

    private List<ResolveInfo> getEmailApps()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        intent.setData(Uri.parse("mailto:")); // only email apps handle this
        List<ResolveInfo> iMailApps = getPackageManager().queryIntentActivities(intent, 0);

        return iMailApps;
    }

    /**
     * Sends a single ACTION_SENDTO to mailto: with an empty recipient. The mail-specific text wins
     * over the plain text when it is present. On devices whose brand matches isKindleDevice,
     * newlines become <br>. A missing mail app is caught and reported with a toast.
     */
    private void openEmailApp(Intent intent, String aText, String aTextMail, String aSubject, Uri aImageUri)
    {
        try
        {
            String recepientEmail = "";
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

            if (isKindleDevice())
            {
                if (aText.contains("\n"))
                    aText = aText.replace("\n", "<br>");
                if (aTextMail != null)
                    aTextMail = aTextMail.replace("\n", "<br>");
            }

            if (aTextMail != null) sendIntent.putExtra(Intent.EXTRA_TEXT, aTextMail);
            else sendIntent.putExtra(Intent.EXTRA_TEXT, aText);

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setData(Uri.parse("mailto:" + recepientEmail));
            if(aImageUri != null) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, aImageUri);
            }
            startActivity(sendIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            ToastCentered.makeText(this, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
