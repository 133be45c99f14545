/*
 * Collects share content through a Builder, then lists installed activities that accept plain-text
 * ACTION_SEND and arranges them into an ordered list of share entries, with this app's own email
 * and Facebook entries mixed in. Builder.create fills a new instance and runs init, which first
 * records the packages that handle mailto and then builds the entry list, leaving those packages
 * out of it. show turns each entry into a LabeledIntent aimed at one component and opens the
 * system chooser with them. Share results go to a listener held in a static field, so each create
 * call replaces the listener seen by every instance.
 */
package com.evvofen.android.internal.view;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.ginger.GifGridPanel;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.BottomSheetShareHelper.AppShareItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

 /**
 * This represents text sharing for the library. This class is responsible to enumerate
 * the a list of application that supports text sharing and show a share dialog using bottom sheet object
 */
public class ShareUsingBottomSheet
{
    /**
     * String representation for logging
     */
    private static final String TAG = ShareUsingBottomSheet.class.getSimpleName();

    /**
     * A flag for debug usage. A constant used for internal debug purposes
     */
    private static final boolean DBG = true;
    /**
     * The listener object which will be called upon a successful text sharing
     */
    private static GingerShareTextDialogListener iListener = null;

    /**
     * An internal representation to hold all possible apps that support text sharing
     */
    public static ArrayList<ResolveInfo> appsSharingList = null;

    /**
     * Application id that show attaches to every Facebook Messenger intent, under the EXTRA_APP_ID
     * extra key.
     */
    public static String FACEBOOK_APP_ID="YOUR_FACEBOOK_APP_ID";

    /**
     * Values stored in AppShareItem.mTag. show and share branch on them to build intents for
     * entries handled inside this app rather than by an external activity resolved from the
     * package query.
     */
    public static final String EMAIL_TAG = "email";
    public static final String FACEBOOK_TAG = "facebook";
    public static final String COPY_TO_CLIPBOARD_TAG = "copytoclip";

    /**
     * The context for this instance
     */
    private Context iContext;
    /**
     * The package manager for this instance
     */
    private PackageManager iPackageManager;
    /**
     * List of mail sharing application. See {@link #getEmailApps()}
     */
    ArrayList<String> iMailApps;
    /**
     * The body text
     */
    private String iText;
    /**
     * The body text for mail
     */
    private String iTextMail;
    /**
     * The subject of the text to be shared
     */
    private String iSubject;

    /**
     * a parameter for analytic purpose. The screen / tool that started the share session
     */
    private String iPresentingTool = null;
    /**
     * The image Uri to be shared
     */
    private Uri iImageUri;
    /**
     * The image url to share (Used for gif only)
     */
    private String iImageUrl;

    /**
     * Set through Builder.setThemeUrl. The Facebook and clipboard entries pass it on as the url
     * extra, and the Messenger entry checks it to decide whether the image is attached.
     */
    private String iUrl;
    /**
     * Represents if the image to be shared is a gif
     */
    private boolean iIsGif = false;

    /**
     * Forwarded to the Facebook entry as the in_share_app_mode extra.
     */
    private boolean iInShareAppMode ;

    /**
     * Called with the cancelled flag when the bottom sheet reports a dismissal.
     */
    private DismissListener iDismissListener;

    /**
     * Title given to Intent.createChooser. create copies the builder's title over this value, and
     * the builder's title is null unless setDialogTitle was called.
     */
    private String iDialogTitle = "Share with:";
    /**
     * When true, the Facebook entry is offered even if an image is set and the Facebook share
     * dialog cannot show photo content.
     */
    private boolean iShareJustLinkToFacebook = false;
    /**
     * Window token handed to the bottom sheet helper.
     */
    private IBinder iToken;
    /**
     * Ordered share entries built by initShareIntent. show walks this list in order, and an index
     * chosen in the bottom sheet is looked up in it, so its order must not change between building
     * and use.
     */
    ArrayList<AppShareItem> iAppList = new ArrayList<AppShareItem>();
    /**
     * When set, each of its fields is sent to the Facebook entry as its own opengraph_ extra.
     */
    private FBGingerOpenGraphObject iFbGingerOpenGraphObject = null;
    private CallbackManager iFacebookCallback = null;
    /**
     * Forwarded to the Facebook entry as opengraph_flag, whether or not an open graph object is
     * set.
     */
    private boolean iOpenGraphFlag = false;
    /**
     * initShareIntent tests WHATSAPP, TALK, HANGOUTS and FACEBOOK_MESSENGER with String.contains
     * against package names, so a partial match is enough to give an app a fixed slot.
     */
    final String GOOGLE_PLUS = "plus";
    final String VIBER_APP = "com.viber.voip";
    final String TALK = "com.google.android.talk";
    final String HANGOUTS= "hangouts";
    final String TWITTER = "twitter";
    final String WHATSAPP = "whatsapp";
    final String FACEBOOK_MESSENGER = "com.facebook.orca";
    final String COPY_TO_CLIPBOARD="com.google.android.apps.docs";

    /**
     * Extra keys and the value that show puts on the Messenger intent, next to FACEBOOK_APP_ID.
     */
    String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    String  EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    int     PROTOCOL_VERSION = 20150314;
    final String COPY_TO_CLIPBOARD_ACTIVITY="com.google.android.apps.docs.app.SendTextToClipboardActivity";

    /**
     * Created by showBottomSheet; until then dismiss does nothing.
     */
    BottomSheetShareHelper mSheetHelper;

    /**
     * Use intent chooser flag.
     * @return true if its allowed to use UseIntentChooserReceiver
     */
    public static boolean useIntentChooserReceiver() {
        // Chooses the branch in show. With false, the chooser starts without a result IntentSender
        // and the listener is told "more" as soon as it launches.
        return  false;
    }

    /**
     * Returns the GingerShareTextDialogListener object that is currently in use
     * @return see {@link GingerShareTextDialogListener}
     */
    public static GingerShareTextDialogListener getGingerShareTextDialogListener() {
        // Static, so it returns the listener from the latest Builder.create call, which is null if
        // that builder set none.
        return iListener;
    }
    /** ---------------------------------------------------------------------------- */

    private ShareUsingBottomSheet(Context aContext)
    {
        // The constructor is private; instances come only from Builder.create, which fills the
        // fields and then calls init.
        iContext = aContext;
        iPackageManager = iContext.getPackageManager();
    }

    /**
     * Initialize method. this method will call to all necessary private methods
     * which are responsible for enumerate apps ready to share content as well as building the
     * share intent list and more.
     */
    private void init()
    {
        // Order matters: the mailto package list must exist before initShareIntent, which relies
        // on it to keep email apps out of the general entries.
        getEmailApps();
        initShareIntent();
    }

    /**
     * This class is responsible to construct a ShareUsingBottomSheet object
     */
    public static class Builder {
        /**
         * Holds settings until create copies them onto a new instance; anything never set stays
         * null or false.
         */
        private String iDialogTitle;
        /**
         * The listener object that will be called upon successful share.
         * see {@link GingerShareTextDialogListener}
         */
        private GingerShareTextDialogListener iListener;
        /**
         * The text to be shared
         */
        private String iText;
        /**
         * The subject of the text
         */
        private String iSubject;
        /**
         * presenting tool
         */
        private String iPresentingTool;
        /**
         * The text for mail
         */
        private String iTextMail;
        /**
         * The Image Uri
         */
        private Uri iImageUri;
        /**
         * The Image Uri that is an Image Url
         */
        private String iImageUrl;

        private String iUrl;
        /**
         * Flag which indicates if gif is sent or not
         */
        private boolean iIsGif;

        /**
         * Flag which indicates if this share was made in share app mode
         */
        private Boolean iInShareAppMode = false;

        private DismissListener iDismissListener;

        private Boolean iOpenGraphFlag = false;
        private FBGingerOpenGraphObject iFbGingerOpenGraphObject = null;

        private boolean iShareJustLinkToFacebook;
        private CallbackManager iFacebookCallback = null;
        private Context mContext;
        private IBinder iToken;

        /**
         * The context is kept by the built instance for package queries, resources, URI grants and
         * starting activities.
         */
        public Builder(Context aContext) {
            mContext = aContext;
        }

        /**
         * create stores this in a static field, replacing the listener of any earlier share.
         */
        public Builder setGingerShareTextDialogListener(GingerShareTextDialogListener aListener) {
            iListener = aListener;
            return this;
        }

        public Builder setText(String aText) {
            iText = aText;
            return this;
        }

        public Builder setSubject(String aSubject) {
            iSubject = aSubject;
            return this;
        }

        public Builder setPresentingTool(String aPresentingTool) {
            iPresentingTool = aPresentingTool;
            return this;
        }

        public Builder setTextMail(String aTextMail) {
            iTextMail = aTextMail;
            return this;
        }

        public Builder setImageUri(Uri aImageUri) {
            iImageUri = aImageUri;
            return this;
        }

        public Builder setImageUrl(String aImageUrl) {
            iImageUrl = aImageUrl;
            return this;
        }

        /**
         * Becomes the instance's iUrl, which the Facebook, clipboard and Messenger entries read.
         */
        public Builder setThemeUrl(String aUrl) {
            iUrl = aUrl;
            return this;
        }

        public Builder setOpenGraph(Boolean aOpenGraphFlag, FBGingerOpenGraphObject aFbGingerOpenGraphObject)
        {
            // aOpenGraphFlag must not be null, because create unboxes it into a primitive boolean
            // field.
            iOpenGraphFlag = aOpenGraphFlag;
            iFbGingerOpenGraphObject = aFbGingerOpenGraphObject;
            return this;
        }

        public Builder setFacebookCallback(CallbackManager aFacebookCallback)
        {
            iFacebookCallback = aFacebookCallback;
            return this;
        }

        public Builder setInShareAppMode(boolean aInShareAppMode) {
            iInShareAppMode = aInShareAppMode;
            return this;
        }

        public Builder setOnCancelListener(DismissListener aDismissListener) {
            iDismissListener = aDismissListener;
            return this;
        }

        public Builder setShareJustLinkToFacebook(boolean aShareJustLinkToFacebook)
        {
            iShareJustLinkToFacebook = aShareJustLinkToFacebook;
            return this;
        }
        public Builder setToken(IBinder aToken)
        {
            iToken = aToken;
            return this;
        }

        public Builder setDialogTitle(String aDialogTitle)
        {
            iDialogTitle = aDialogTitle;
            return this;
        }
        /**
         * When true, each external app for which GifGridPanel.shouldSendAsText returns true
         * receives the image URL as text in place of the body text and image.
         */
        public Builder setIsGif(boolean aIsGif) {
            iIsGif= aIsGif;
            return this;
        }

        /**
         * This method is for use only after all required parameters set for this call.
         * @return  a ShareUsingBottomSheet instance.
         */
        public ShareUsingBottomSheet create() {
            final ShareUsingBottomSheet gingerShareDialog = new ShareUsingBottomSheet(mContext);
            // The listener goes into the static field, not the instance, so it is shared with
            // every other instance.
            ShareUsingBottomSheet.iListener = iListener;
            gingerShareDialog.iText = iText;
            gingerShareDialog.iSubject = iSubject;
            gingerShareDialog.iPresentingTool = iPresentingTool;
            gingerShareDialog.iTextMail = iTextMail;
            gingerShareDialog.iImageUri = iImageUri;
            gingerShareDialog.iImageUrl = iImageUrl;
            gingerShareDialog.iUrl = iUrl;
            gingerShareDialog.iIsGif = iIsGif;
            gingerShareDialog.iOpenGraphFlag = iOpenGraphFlag;
            gingerShareDialog.iFbGingerOpenGraphObject = iFbGingerOpenGraphObject;
            gingerShareDialog.iFacebookCallback = iFacebookCallback;
            gingerShareDialog.iInShareAppMode= iInShareAppMode;
            gingerShareDialog.iDismissListener = iDismissListener;
            gingerShareDialog.iShareJustLinkToFacebook = iShareJustLinkToFacebook;
            gingerShareDialog.iToken = iToken;
            gingerShareDialog.iDialogTitle = iDialogTitle;
            // init runs after all the copies because the Facebook entry decision reads iImageUri
            // and iShareJustLinkToFacebook. Run earlier, it would see only the default values.
            gingerShareDialog.init();

            return gingerShareDialog;
        }
    }

    /**
     * Queries activities that handle ACTION_SENDTO with a bare mailto URI and keeps just their
     * package names. A package with several such activities appears more than once, which the
     * contains check in isEmailApp tolerates.
     */
    private void getEmailApps ()
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> emailApps = iPackageManager.queryIntentActivities(emailIntent, 0);

        iMailApps = new ArrayList<String>();
        for (ResolveInfo resolveInfo : emailApps)
        {
            iMailApps.add(resolveInfo.activityInfo.packageName);
        }
    }

    /**
     * Returns false while getEmailApps has not run, so no package counts as an email app then.
     */
    private boolean isEmailApp(String aPackageName) {
        if (iMailApps != null)
        {
            return iMailApps.contains(aPackageName);
        }
        return false;
    }

    /**
     * Enumerate apps that is capable to handle sharing text and build the ordered list of share items
     */
    public void initShareIntent()
    {
        // Refreshes the shared static list. The loop below removes entries from that same list,
        // and it is later sorted in place, so afterwards the static list holds only the apps that
        // did not get a fixed slot.
        initAppSharingList(iContext);

        if (DBG) Log.i(TAG, appsSharingList.size() + " applications that support text send:");
        // Keyed by the matched constant. If two packages match the same substring, the later one
        // replaces the earlier one and only it gets a fixed slot, but both are removed from the
        // general list.
        final Hashtable<String, ResolveInfo> hashAppsList = new Hashtable<String, ResolveInfo>();
        final Iterator<ResolveInfo> iterator = appsSharingList.iterator();
        while (iterator.hasNext()) {
            final ResolveInfo appInfo = iterator.next();
            final String aPackage = appInfo.activityInfo.packageName;
            // The first matching branch wins. A package name containing both "whatsapp" and
            // "hangouts" is filed under WHATSAPP only.
            if(aPackage.contains(WHATSAPP)){
                hashAppsList.put(WHATSAPP, appInfo);
                iterator.remove();
            }else if(aPackage.contains(TALK)){
                hashAppsList.put(TALK, appInfo);
                iterator.remove();
            }else if(aPackage.contains(HANGOUTS)){
                hashAppsList.put(HANGOUTS, appInfo);
                iterator.remove();
            }else if(aPackage.contains(FACEBOOK_MESSENGER)){
                hashAppsList.put(FACEBOOK_MESSENGER, appInfo);
                iterator.remove();
            }
        }

        // Fixed order at the top: Talk, the internal Facebook entry, WhatsApp, Messenger, then the
        // internal email entry. Every remaining app follows, sorted by label; for example, with
        // WhatsApp installed and no image set, the list starts with Facebook, WhatsApp and email.
        iAppList = new ArrayList<AppShareItem>();
        //set static order
        if(hashAppsList.containsKey(TALK)){
            iAppList.add(new AppShareItem(null,hashAppsList.get(TALK)));
        }

        // Facebook is added when only a link is shared, when there is no image, or when the
        // Facebook ShareDialog reports it can show photo content. An image share hides it only
        // when none of these holds.
        if (iShareJustLinkToFacebook || iImageUri == null || ShareDialog.canShow(SharePhotoContent.class) ) {
            iAppList.add(new AppShareItem(FACEBOOK_TAG,null));
        }

        if(hashAppsList.containsKey(WHATSAPP)){
            iAppList.add(new AppShareItem(null,hashAppsList.get(WHATSAPP)));
        }

        if(hashAppsList.containsKey(FACEBOOK_MESSENGER)){
            // Messenger keeps both a tag and its ResolveInfo. show uses the tag to add the
            // Messenger extras, while share checks the ResolveInfo first and handles it like any
            // other app.
            iAppList.add(new AppShareItem(FACEBOOK_MESSENGER,hashAppsList.get(FACEBOOK_MESSENGER)));
        }


        // Always added, whatever the mailto query found, so targetedShareIntents in show is never
        // empty.
        iAppList.add(new AppShareItem(EMAIL_TAG,null));

        // Nulls are dropped before sorting because the comparator calls loadLabel on every
        // element.
        appsSharingList.removeAll(Collections.singleton(null));
        Collections.sort(appsSharingList, new Comparator<ResolveInfo>()
        {
            public int compare(ResolveInfo a, ResolveInfo b)
            {
                final String sA = a.loadLabel(iPackageManager).toString();
                final String sB = b.loadLabel(iPackageManager).toString();
                // Labels are compared with String.compareTo, which is case-sensitive, so "Beta"
                // sorts before "alpha" because upper-case letters have lower code values.
                return sA == null ? 1 : sB == null ? -1 : sA.compareTo(sB);
            }
        });

        for (ResolveInfo resolveInfo : appsSharingList) {
            if (resolveInfo == null) {
                continue;
            }

            final boolean bHavePermission;
            // An activity with no declared permission is always kept. Otherwise it is dropped only
            // when the package manager reports that permission as denied for this app's own
            // package.
            if (Utils.isEmpty(resolveInfo.activityInfo.permission)) {
                bHavePermission = true;
            } else {
                bHavePermission = iPackageManager.checkPermission(resolveInfo.activityInfo.permission, iContext.getPackageName()) != PackageManager.PERMISSION_DENIED;
            }

            if (bHavePermission == false) {
                continue;
            }

            // Packages that answered the mailto query are skipped because the single internal
            // email entry stands in for them.
            if (isEmailApp(resolveInfo.activityInfo.packageName))
            {
                continue;
            }

            // Each remaining app becomes an entry with no tag, which show and share treat as a
            // plain external target.
            iAppList.add(new AppShareItem(null,resolveInfo));
        }

    }


    /**
     * Enumerate apps that is capable to handle sharing text and store them in {@link #appsSharingList}
     */
    public static void initAppSharingList(Context context)
    {
        // Only text/plain is queried, so apps that accept images but not text are not listed, even
        // for image shares.
        Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
        shareFileIntent.setType("text/plain");
        // Stored after a cast to ArrayList; initShareIntent then removes, filters and sorts this
        // list in place.
        appsSharingList = (ArrayList) context.getApplicationContext().getPackageManager().queryIntentActivities(shareFileIntent, 0);
    }

    /**
     * Show the ShareDialog Activity that will prompt with the list of apps
     */
    public void show() {
        // Grants image read access to every mailto package before the chooser opens, so whichever
        // email app ends up with the URI can open it.
        addUriPermissionForEmailApps();

        final List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();

        // This app's own package. The email, Facebook and clipboard entries target
        // ShareHelperActivity in it, using actions built by adding a suffix to this package
        // prefix.
        final String packageNameGinger = iContext.getApplicationContext().getPackageName();

        for (AppShareItem item : iAppList) {

            String tag = item.mTag;
            // An empty tag marks a plain external app, sent an ACTION_SEND aimed at its exact
            // component.
            if(Utils.isEmpty(tag)){

                ResolveInfo resolveInfo = item.mInfo;

                final String appPackageName = resolveInfo.activityInfo.packageName;

                final Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setPackage(appPackageName);
                targetedShareIntent.setComponent(new ComponentName(appPackageName, resolveInfo.activityInfo.name));
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A GIF goes to such apps as its URL in EXTRA_TEXT with type text/plain; the image
                // URI is neither granted nor attached in that case.
                if (iIsGif && GifGridPanel.shouldSendAsText(appPackageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, iImageUrl);
                    targetedShareIntent.setType("text/plain");
                } else {

                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, iText);
                    if (iImageUri != null) {
                        // The URI is granted to the target package directly, in addition to the
                        // read flag set on the intent above.
                        iContext.grantUriPermission(appPackageName, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, iImageUri);
                        targetedShareIntent.setType("image/*");
                    } else {
                        targetedShareIntent.setType("text/plain");
                    }
                }

                // The app supplies its own label, and icon resource 0 means no custom icon is
                // given for this entry.
                targetedShareIntents.add(new LabeledIntent(targetedShareIntent, appPackageName,
                        resolveInfo.loadLabel(iPackageManager), 0));

            }else if(tag.equals(EMAIL_TAG)){
                // The email entry starts this app's helper activity rather than a mail app. The
                // text, mail text, subject, image URI as a string and presenting tool travel as
                // plain extras for the helper to use.
                final Intent targetedShareIntentmail = new Intent(Utils.addPackagePrefix(iContext, ".SEND_MAIL"));
                targetedShareIntentmail.setDataAndType(Uri.parse("share_mail"), "text/plain");
                targetedShareIntentmail.setPackage(packageNameGinger);
                targetedShareIntentmail.setComponent(new ComponentName(packageNameGinger,"com.evvofen.android.app.activities.ShareHelperActivity"));
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                targetedShareIntentmail.putExtra("text", iText);
                targetedShareIntentmail.putExtra("text_mail", iTextMail);
                targetedShareIntentmail.putExtra("subject", iSubject);
                if (iImageUri != null) {
                    targetedShareIntentmail.putExtra("imageuri", iImageUri.toString());
                }
                targetedShareIntentmail.putExtra("presenting_tool", iPresentingTool);
                targetedShareIntents.add(new LabeledIntent(targetedShareIntentmail, packageNameGinger,
                        iContext.getResources().getString(R.string.lbl_share_email_apps), R.drawable.email_icon));
            }
            else if(tag.equals(FACEBOOK_TAG)){

                // Like email, Facebook goes through the helper activity. Each share setting is
                // sent as its own extra, and the image URI is sent as a string only when set.
                final Intent targetedShareIntentmail = new Intent(Utils.addPackagePrefix(iContext, ".SEND_FACEBOOK"));
                targetedShareIntentmail.setDataAndType(Uri.parse("share_facebook"), "text/plain");
                targetedShareIntentmail.setPackage(packageNameGinger);
                targetedShareIntentmail.setComponent(new ComponentName(packageNameGinger,"com.evvofen.android.app.activities.ShareHelperActivity"));
                targetedShareIntentmail.putExtra("in_share_app_mode", iInShareAppMode);
                targetedShareIntentmail.putExtra("opengraph_flag", iOpenGraphFlag);
                targetedShareIntentmail.putExtra("share_just_link", iShareJustLinkToFacebook);
                targetedShareIntentmail.putExtra("presenting_tool", iPresentingTool);
                targetedShareIntentmail.putExtra("text", iText);
                targetedShareIntentmail.putExtra("subject", iSubject);
                targetedShareIntentmail.putExtra("image_url", iImageUrl);
                targetedShareIntentmail.putExtra("url", iUrl);
                if (iImageUri != null) {
                    targetedShareIntentmail.putExtra("imageuri", iImageUri.toString());
                }
                // Open graph fields are added only when an object was given; opengraph_flag above
                // is sent either way.
                if (iFbGingerOpenGraphObject != null) {
                    targetedShareIntentmail.putExtra("opengraph_action", iFbGingerOpenGraphObject.action);
                    targetedShareIntentmail.putExtra("opengraph_description", iFbGingerOpenGraphObject.description);
                    targetedShareIntentmail.putExtra("opengraph_image_url", iFbGingerOpenGraphObject.imageUrl);
                    targetedShareIntentmail.putExtra("opengraph_object", iFbGingerOpenGraphObject.object);
                    targetedShareIntentmail.putExtra("opengraph_title", iFbGingerOpenGraphObject.title);
                    targetedShareIntentmail.putExtra("opengraph_url", iFbGingerOpenGraphObject.url);
                }

                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                targetedShareIntents.add(new LabeledIntent(targetedShareIntentmail, packageNameGinger,
                        iContext.getResources().getString(R.string.lbl_share_facebook), R.drawable.fb_icon_for_dialog));
            }
            else if(tag.equals(COPY_TO_CLIPBOARD_TAG)){
                // The clipboard entry also targets the helper activity, and adds the url extra
                // only when a URL is set.
                final Intent targetedShareIntentmail = new Intent(Utils.addPackagePrefix(iContext, ".SEND_CLIPBOARD"));
                targetedShareIntentmail.setDataAndType(Uri.parse("share_clipboard"), "text/plain");
                targetedShareIntentmail.setPackage(packageNameGinger);
                targetedShareIntentmail.setComponent(new ComponentName(packageNameGinger,"com.evvofen.android.app.activities.ShareHelperActivity"));
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntentmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                targetedShareIntentmail.putExtra("text", iText);
                if (iImageUri != null) {
                    targetedShareIntentmail.putExtra("imageuri", iImageUri.toString());
                }
                if (iUrl != null) {
                    targetedShareIntentmail.putExtra("url", iUrl);
                }
                targetedShareIntentmail.putExtra("presenting_tool", iPresentingTool);
                targetedShareIntents.add(new LabeledIntent(targetedShareIntentmail, packageNameGinger,
                        iContext.getResources().getString(R.string.lbl_share_copy_to_clipboard), R.drawable.copytoclipboard_icon_for_dialog));
            }
            else if(tag.equals(FACEBOOK_MESSENGER)){
                // Built like a plain app entry, with an extra rule for leaving the image out and
                // with the protocol version and app id extras added.
                ResolveInfo resolveInfo = item.mInfo;

                final String appPackageName = resolveInfo.activityInfo.packageName;

                final Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setPackage(appPackageName);
                targetedShareIntent.setComponent(new ComponentName(appPackageName, resolveInfo.activityInfo.name));
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (iIsGif && GifGridPanel.shouldSendAsText(appPackageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, iImageUrl);
                    targetedShareIntent.setType("text/plain");
                } else {

                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, iText);
                    if (iImageUri != null) {
                        // The image is left out for a ShareTheme tool whose URL contains the
                        // themes path, a ShareThemePack tool whose URL contains the packs path,
                        // and any TouchBeamIAM share. For example, tool "ShareTheme" with a URL
                        // under the themes path sends only the text.
                        boolean useImage = true;
                        if (iPresentingTool != null && iPresentingTool.equals("ShareTheme") && iUrl != null && iUrl.contains("http://www.keyboard-site.example/themes/")) {
                            useImage = false;
                        }
                        if (iPresentingTool != null && iPresentingTool.equals("ShareThemePack") && iUrl != null && iUrl.contains("http://www.keyboard-site.example/packs/")) {
                            useImage = false;
                        }
                        if (iPresentingTool != null && iPresentingTool.equals("TouchBeamIAM"))
                        {
                            useImage = false;
                        }

                        if (useImage) {
                            iContext.grantUriPermission(appPackageName, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, iImageUri);
                            targetedShareIntent.setType("image/*");
                        }
                    } else {
                        targetedShareIntent.setType("text/plain");
                    }
                }
                targetedShareIntent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
                targetedShareIntent.putExtra(EXTRA_APP_ID, FACEBOOK_APP_ID);

                targetedShareIntents.add(new LabeledIntent(targetedShareIntent, appPackageName,resolveInfo.loadLabel(iPackageManager), 0));
            }

        }



        // The last intent built becomes the chooser's main target and the rest are passed as
        // initial intents. With no general apps left, the email entry is last and becomes the
        // target.
        Intent chooserIntent;
        boolean useIntentSender = useIntentChooserReceiver();

        // With the receiver, the chooser reports the picked component by broadcast, and
        // mIntentChooserReceiver tells the listener instead of this method.
        if (useIntentSender) {
            iContext.registerReceiver(mIntentChooserReceiver, new IntentFilter("intent_chooser_receive"));
            final Intent intent = new Intent("intent_chooser_receive");
            intent.putExtra("test", "test");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(iContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), iDialogTitle, pendingIntent.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), iDialogTitle);
        }

        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser shows these initial intents in addition to the apps it resolves for the main
        // target.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        iContext.startActivity(chooserIntent);

        // Without the receiver the pick is unknown, so the listener gets the generic "more" label
        // as soon as the chooser opens, whether or not anything is then shared.
        if (!useIntentSender) {
            if (iListener != null) {
                iListener.TextSharedViaApp("more", iPresentingTool);
            }
        }

    }

    private void addUriPermissionForEmailApps() {
        // With no image there is nothing to grant, so it only logs and returns.
        if (iImageUri == null) {
            Log.d(TAG, "imageUri null, can't add permission to email app");
            return;
        }

        if (iMailApps != null) {
            for (String packageName : iMailApps) {
                // Each listed package gets read access to the image URI; a package listed twice is
                // simply granted twice.
                iContext.grantUriPermission(packageName, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d(TAG, "adding uri permission for: " + packageName);
            }
        }
    }

     /**
      * Safe to call before the sheet exists: nothing happens until showBottomSheet has created the
      * helper.
      */
     public void dismiss() {
         if (mSheetHelper != null) {
             mSheetHelper.dismiss();
         }
     }

     private void showBottomSheet()
     {
         mSheetHelper = new BottomSheetShareHelper(iContext, iAppList, new BottomSheetShareHelper.ShareViaAppChosenListener() {
             @Override
             public void appSelected(int i) {
                 // The sheet's index is used directly as a position in iAppList, so the helper
                 // must show entries in the same order as the list it was given.
                 share(iAppList.get(i));
             }

             @Override
             public void dismissed(int i, boolean cancelled) {
                 // The cancelled flag is passed on unchanged; with no dismiss listener set, the
                 // event is dropped.
                 if (iDismissListener != null) {
                     iDismissListener.dismissed(cancelled);
                 }

             }
         }, iToken);
         mSheetHelper.show();

     }

     private void share(AppShareItem item) {

        // Entries with a ResolveInfo, Messenger included, go straight to the app. Only entries
        // without one reach the tag checks.
        if (item.mInfo != null)
        {
            shareToAppCustom(item.mInfo);
        }
        else if (item.mTag.equals(EMAIL_TAG))
        {
            openEmailApp();
        }
        else if (item.mTag.equals(FACEBOOK_TAG))
        {
        }
    }

    /**
     * Returns true only when Build.BRAND contains "amazon", ignoring case.
     */
    public static boolean isKindleDevice() {
        final String brand = Build.BRAND;
        if (!brand.toLowerCase().contains("amazon"))
            return false;

        return true;
    }
    private void openEmailApp()
    {
        try {
            final String recepientEmail = "";
            final Intent intent = new Intent(Intent.ACTION_SENDTO);

            // On such devices both bodies get HTML line breaks. iText itself is rewritten, so
            // later shares from this instance see the converted text.
            if (isKindleDevice())
            {
                if (iText.contains("\n"))
                {
                    iText = iText.replace("\n", "<br>"); // Kindle mail apps need HTML line breaks
                }

                if (iTextMail != null)
                {
                    iTextMail = iTextMail.replace("\n", "<br>");
                }
            }

            // The mail-specific body wins when set; otherwise the plain text is used.
            if (iTextMail != null)
            {
                intent.putExtra(Intent.EXTRA_TEXT, iTextMail);
            }
            else
            {
                intent.putExtra(Intent.EXTRA_TEXT, iText);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, iSubject);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The recipient is empty, so the URI is just "mailto:" and the address is left to the
            // mail app.
            intent.setData(Uri.parse("mailto:" + recepientEmail));
            if (iImageUri != null) {
                intent.putExtra(android.content.Intent.EXTRA_STREAM, iImageUri);
            }

            iContext.startActivity(intent);
            // The listener hears about the share only after startActivity returns without
            // throwing.
            if (iListener != null) {
                iListener.TextSharedViaApp("email", iPresentingTool);
            }
        } catch (ActivityNotFoundException e) {
            // When no activity handles the mailto intent, a centred toast is shown and the
            // listener is not called.
            ToastCentered.makeText(iContext, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Tries an image share first and falls back to text. The listener is told whether or not
     * either launch succeeded.
     */
    private void shareToAppCustom(ResolveInfo data) {
        if (data != null) {
            final String singAppPackageName = data.activityInfo.packageName;

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, iText);
            intent.setPackage(singAppPackageName);
            intent.setComponent(new ComponentName(singAppPackageName, data.activityInfo.name));

            boolean shared = false;
            if (iImageUri != null) {
                intent.putExtra(android.content.Intent.EXTRA_STREAM, iImageUri);
                intent.setType("image/*");

                try {
                    iContext.startActivity(intent);
                    shared = true;
                } catch (Throwable tr) {
                    // The stream is removed so that the retry below sends only the text.
                    intent.removeExtra(android.content.Intent.EXTRA_STREAM);
                    Log.e(TAG, "Failes to share a theme with image", tr);
                }

            }

            // fall back to a plain text share
            if (!shared) {
                // Reached when there is no image or the image launch threw. Either way the same
                // intent goes out again as text/plain.
                intent.setType("text/plain");
                try {
                    iContext.startActivity(intent);
                } catch (Throwable tr) {
                    Log.e(TAG, "Failed to share to " + singAppPackageName, tr);
                    Toast.makeText(iContext, "Failed to share", Toast.LENGTH_SHORT).show();
                }
            }

            // Reported with the package name even when both launches failed.
            if (iListener != null) {
                iListener.TextSharedViaApp(singAppPackageName, iPresentingTool);
            }
        }
    }

    /**
     * This public interface is responsible for providing analytically important feedback upon share
     * It specifically gets the application that was used to share.
     */
    public interface SharedViaOpenGraphListener
    {
        /**
         * This method will be called as soon as the text was successfully shared via Open Graph object
         * @param aPackageName
         * @param aPresentingTool
         */
        public void shared(String aPackageName, String aPresentingTool);
    }

    /**
     * @brief This class is responsible for the Intent Chooser Receiver usage
     * Using this BroadcastReceiver will enable us to know what was the exact selection made by the end user
     */
    private BroadcastReceiver mIntentChooserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String choosenApp = null;

            // Looks through the extras for the chosen-component key and keeps the string form of
            // its value when it is not null.
            for (String key : intent.getExtras().keySet()) {
                if (key.equals("android.intent.extra.CHOSEN_COMPONENT") && intent.getExtras().get(key) != null) {
                    choosenApp = intent.getExtras().get(key).toString();
                }
            }

            if (!Utils.isEmpty(choosenApp)) {
                try {
                    // strip the "ComponentInfo{" prefix and the closing brace
                    choosenApp = choosenApp.substring(14, choosenApp.length() - 1);
                } catch (Exception e) {
                }
            }
            // The listener may receive null when no component was reported.
            if (iListener != null)
                iListener.TextSharedViaApp(choosenApp, iPresentingTool);
            // Unregisters itself after the first broadcast, so each registration made in show
            // reports one choice.
            iContext.unregisterReceiver(mIntentChooserReceiver);
        }
    };

    /**
     * Receives true when the bottom sheet reports it was dismissed by cancelling rather than by a
     * choice.
     */
    public interface DismissListener
    {
        void dismissed(boolean aIsCancelled);
    }
}
