/*
 * Shows a grid of sticker drawable resources and shares the one a user taps as a jpg image to the
 * package held in GingerCandidateView.iPackageName. onCreate sizes the grid and starts it empty.
 * onResume fills it with the stickers, re-sizing first if the orientation changed, and onPause
 * empties it again; FrescoUtils is initialised and released in the same pair. A tap reads the
 * resource id from the cell's tag and picks a file-provider or external-storage URI, asking for
 * storage permission when needed. launchIntent then sends the URI to that package or falls back to
 * a share bottom sheet. BitmapWorkerTask decodes stickers off the main thread into a per-id cache
 * that recycles bitmaps it replaces.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.panel.GridViewPanel;
import com.evvofen.android.internal.panel.ginger.objects.StickerImageView;
import com.evvofen.android.internal.utils.BitmapUtils;
import com.evvofen.android.internal.utils.FrescoUtils;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.UriFromExternalStorage;
import com.evvofen.android.internal.utils.UriFromFileProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.PermissionActivity;
import com.evvofen.android.internal.view.PermissionResult;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class StickersPanel extends GridViewPanel {

    private final String TAG = StickersPanel.class.getSimpleName();

    /**
     * Private copy of the sticker resource ids; it is the item list while the panel is resumed.
     */
    ArrayList<Integer> iStickers;

    /**
     * Cell width in pixels, and the square bound for background decodes; it stays 0 until
     * setPanelWidthAndHeight runs in onCreate.
     */
    private int iImageWidthAndHeight = 0;

    /**
     * Sticker ids with a decode in flight. The task constructor adds an id and onPostExecute
     * removes it; as a set it holds each id once, so one removal clears an id even if two tasks
     * used it.
     */
    private HashSet<Integer> iListOfRunningBitmapTasks;
    /**
     * Decoded bitmaps keyed by sticker id. addBitmapToCache recycles any bitmap it replaces, and
     * cleanCache recycles all of them.
     */
    private HashMap<Integer,Bitmap> iStickerBitmapCached = new HashMap<Integer,Bitmap>();

    private static String iRandomFileName = "";

    /**
     * Panel name sent with each sticker-selected event and written to the pause log.
     */
    private String iName;

    /**
     * Orientation in force when the grid was last sized; onResume compares it with the current one
     * to decide whether to size again.
     */
    private boolean isLandScapeMode;

    /**
     * The list is copied, so later changes to the caller's list do not reach the panel.
     */
    public StickersPanel(Context aContext, ArrayList<Integer> iStickerList, String aName) {
        super(aContext);
        iStickers = new ArrayList<Integer>(iStickerList);
        iListOfRunningBitmapTasks = new HashSet<Integer>();
        iName = aName;
    }

    //in the view
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // The tag holds the sticker resource id set in getViewItem. It is null after
        // releaseViewItem, and two branding drawables are excluded, so taps on those cells do
        // nothing. A valid tap shares the image, sends the selection event with iName and appends
        // 1f to the usage data.
        public void onClick(View v) {
            if (v.getTag() != null && !v.getTag().equals(R.drawable.powered_by_aniways_black) && !v.getTag().equals(R.drawable.powered_by_aniways_white)) {
                shareImage((Integer)v.getTag(),v);
                BIEvents.sendStickerSelected(iName);
                AppController.getInstance().getUserUsageData().onEmojiUse.append(1f);
            }
        }
    };

    /**
     * The grid is sized before any items are set and starts with EMPTY_LIST, so no sticker views
     * are built until onResume.
     */
    @Override
    public View onCreate(Bundle aSavedInstanceState){
        View v = super.onCreate(aSavedInstanceState);
        setPanelWidthAndHeight();
        setItems(EMPTY_LIST);
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        FrescoUtils.initInstance(iContext);
        //if the screen orientation has changed, change the width and height of the gifs
        if (isLandScapeMode != Utils.isLandsacpeMode(iContext)) {
            setPanelWidthAndHeight();
        }
        setItems(iStickers);
    }

    @Override
    public void onPause(){
        Log.d(TAG, "onPause() "+iName);
        super.onPause();
        // Emptying the items on pause lets the grid drop its sticker views before the FrescoUtils
        // instance is released.
        setItems(EMPTY_LIST);

        FrescoUtils.releaseInstance();
    }

    /**
     * Cell width is a share of the display width. In portrait, 1080 px * .333 = 359.64, truncated
     * to 359 with 3 columns. In landscape, 1920 px * .2 = 384 with 5 columns.
     */
    private void setPanelWidthAndHeight() {
        //get the image height & width
        int aColumnNumber = 0;
        WindowManager wm = (WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE);
        if (Utils.isLandsacpeMode(iContext)) {
            iImageWidthAndHeight = (int) ((double) wm.getDefaultDisplay().getWidth() * .2);
            aColumnNumber = 5;
        }
        else {
            iImageWidthAndHeight = (int) ((double) wm.getDefaultDisplay().getWidth() * .333);
            aColumnNumber = 3;
        }
        setGridColumns(aColumnNumber, iImageWidthAndHeight);
        // Stored only after sizing, so onResume sees the orientation the current grid was built
        // for.
        isLandScapeMode = Utils.isLandsacpeMode(iContext);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        super.onLoadState(savedInstanceState);
    }

    /**
     * Delegates to the base class; sharing is started by the click listener attached to each cell
     * in getViewItem.
     */
    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        super.onItemClick(adapterView, view, position, id);
    }

    /**
     * Only a target package name that contains the checked literal gets a file-provider URI, with
     * no permission check. Every other target, including a null package, needs
     * WRITE_EXTERNAL_STORAGE. Without the permission, it is requested and this call returns; the
     * callback shares only if it is granted, and a denial does nothing.
     */
    private void shareImage(int aResource, View v){
        Uri imageUri = null;
        String aPackageName = generatePacakge();

        //if whatsapp
        if(aPackageName != null && aPackageName.contains("com.whatsapp")) {
            //for whatsapp the image is sent via the file provider
            imageUri = UriFromFileProvider.getInstance().getImageUriFromResource(iContext, aResource, "jpg", true);
        }
        else {
            String aPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
            boolean aHasCrated = Utils.checkForPermission(iContext, aPermission);
            if (aHasCrated) {
                imageUri = UriFromExternalStorage.getInstance().getImageUriFromResource(iContext, aResource, "jpg");
            }
            else {
                Utils.askForPermission(iContext, aPermission, aPackageName, new PermissionResult() {
                    @Override
                    public void gotPermissionResult(boolean result) {
                        if (!result) {
                            return;
                        }
                        // The package name is read again in the callback, so the share goes to
                        // whatever target is current when the permission result arrives.
                        Uri imageUri = UriFromExternalStorage.getInstance().getImageUriFromResource(iContext, aResource, "jpg");
                        launchIntent("image/jpg", generatePacakge(), imageUri);
                    }
                });
                // Returning here keeps launchIntent from running with a null URI before the
                // permission result is known.
                return;
            }
        }
        launchIntent("image/jpg", aPackageName, imageUri);
    }


    /**
     * Exact package names matched by shouldSendUriFromExternalStorage.
     */
    private static  String[] uriFromExternalStoragePackages = {"com.android.mms"};

    /**
     * Exact, case-sensitive match over the array: "com.android.mms" gives true,
     * "com.android.mms.x" gives false. aPackageName must be non-null, since equals is called on
     * it.
     */
    public static boolean shouldSendUriFromExternalStorage(String aPackageName) {
        boolean retVal = false;
        for (int i=0 ; i<uriFromExternalStoragePackages.length; i++) {
            if (aPackageName.equals(uriFromExternalStoragePackages[i])) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }



    /**
     * A null or empty package goes straight to the bottom sheet. Otherwise an ACTION_SEND aimed at
     * that package is started; FLAG_ACTIVITY_NEW_TASK is needed when iContext is not an Activity.
     */
    private void launchIntent(String aMimeType, String aPackageName, Uri imageUri){
        if(aPackageName != null && !aPackageName.isEmpty()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            try {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType(aMimeType);
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Read access is granted to the target package explicitly, besides the flag on the
                // intent, so that package can open the URI.
                iContext.grantUriPermission(aPackageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setPackage(aPackageName);
                // If startActivity or the grant throws, for example ActivityNotFoundException when
                // the package has no matching activity, the catch shows the bottom sheet instead.
                iContext.startActivity(sendIntent);
            } catch (Exception e) {
                //sharing to the package failed, fall back to the share sheet
                launchIntentChooser(aMimeType, imageUri);
            }
        }
        else {
            launchIntentChooser(aMimeType, imageUri);
        }
    }


    /**
     * Builds the bottom sheet from the image URI with the title "Share Sticker" and shows it at
     * once.
     */
    private void launchIntentChooser(String aMimeType, Uri imageUri){
        ShareUsingBottomSheet.Builder builder = new ShareUsingBottomSheet.Builder(iContext);
        ShareUsingBottomSheet bottomSheetDialog = builder.setImageUri(imageUri).setDialogTitle("Share Sticker").create();
        bottomSheetDialog.show();
    }

    /**
     * Returns the static value held by GingerCandidateView each time it is called; it may be null
     * or empty, and callers branch on that.
     */
    private String generatePacakge(){
        String packageName = GingerCandidateView.iPackageName;
        return packageName;
    }

    /**
     * Decodes one sticker resource at the cell size on a worker thread. The bitmap is set on the
     * ImageView only if the view still exists and the panel is resumed, and is then cached. A
     * bitmap that fails either check is discarded without caching.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private Integer stickerId;

        private final WeakReference<ImageView> imageViewReference;

        /**
         * The id is registered in iListOfRunningBitmapTasks on the creating thread, before the
         * task runs; imageWidthAndHeight is not stored, and the decode reads iImageWidthAndHeight
         * when it runs.
         */
        public BitmapWorkerTask(ImageView imageView, Integer stickerId, int imageWidthAndHeight) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.stickerId = stickerId;
            iListOfRunningBitmapTasks.add(this.stickerId);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            ThreadNamer threadNamer = new ThreadNamer(this).start();
            threadNamer.finish();
            // params are ignored; the id comes from the constructor and both bounds are the
            // current cell width.
            Bitmap b = BitmapUtils.decodeBitmapForSize(iContext, stickerId, iImageWidthAndHeight,iImageWidthAndHeight,false);
            return b;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null && isResumed()) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    addBitmapToCache(stickerId, bitmap);
                }
            }
            // The id is removed whatever the outcome, including a null bitmap or a panel no longer
            // resumed.
            iListOfRunningBitmapTasks.remove(this.stickerId);
        }

        /**
         * From API 11, execute() runs tasks one after another on a serial executor. The pool
         * executor is therefore named explicitly so several stickers decode in parallel.
         */
        public void executeAsync() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
            }
            else {
                execute(new Integer[0]);
            }
        }

    }

    /**
     * HashMap.put returns the bitmap it replaces. That bitmap is recycled unless already recycled,
     * so nothing may keep drawing it after the id is cached again.
     */
    private void addBitmapToCache(Integer iStickerId, Bitmap b) {
        Bitmap prevBitmapInCache = iStickerBitmapCached.put(iStickerId, b);
        if (prevBitmapInCache != null) {
            Log.d(TAG, "bitmap in cache was run over!");
        }
        if (prevBitmapInCache != null && !prevBitmapInCache.isRecycled()) {
            Log.d(TAG, "recycled image before running over!");
            prevBitmapInCache.recycle();
        }
    }

    /**
     * Convert views are reused; a new one is sized to the cell width by three quarters of it, e.g.
     * 359 by 269. Its padding dimension is passed through Utils.getDpsFromPixels, and it shares
     * the panel's click listener.
     */
    @Override
    protected View getViewItem(View aConvertView, Object aItem, int aPosition) {
        //get the view, from the cache, or create it
        StickerImageView aView = (StickerImageView) aConvertView;
        boolean aIsFirstLoadOfView = false;
        Integer iStickerId = (Integer)aItem;
        if (aView == null) {
            aView = new StickerImageView(iContext);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(iImageWidthAndHeight, (int) ((double)iImageWidthAndHeight * .75));
            aView.setLayoutParams(layoutParams);
            int padding = (int)iContext.getResources().getDimension(R.dimen.sticker_item_padding);
            padding = (int) Utils.getDpsFromPixels(iContext, padding);
            aView.setPadding(padding, padding, padding, padding);
            aView.setOnClickListener(onClickListener);
            aIsFirstLoadOfView = true;
        }

        // The image is set again only when the view is new, was released (null tag) or last showed
        // another id, so rebinding the same sticker skips reloading it.
        if (aView.getTag() == null || !aView.getTag().equals(aItem) || aIsFirstLoadOfView) {
            aView.setImageResource(iStickerId);
            aView.setTag(iStickerId);
        }
        return aView;
    }

    /**
     * Clearing the tag makes the click listener ignore the view and forces getViewItem to set the
     * image on its next use.
     */
    @Override
    protected void releaseViewItem(View aView) {
        ((StickerImageView) aView).setTag(null);
    }

    /**
     * Every cached bitmap is recycled before the map is emptied. Any ImageView still showing one
     * must get a new image before it draws again, since a recycled bitmap cannot be drawn.
     */
    public void cleanCache() {
        int i = 0;
        for (Map.Entry<Integer, Bitmap> entry : iStickerBitmapCached.entrySet()) {
            i++;
            entry.getValue().recycle();
        }
        iStickerBitmapCached.clear();
    }


    /**asks for the write storage permission via the permission activity, then shares the sticker*/
    private void askForWriteStoragePermission(final Context aContext, final int aResource, final String aMimeType) {
        // The permission name and result listener are handed over through static fields of
        // PermissionActivity, so both must be set before the activity starts.
        PermissionActivity.iPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        final Context context = aContext;
        PermissionActivity.permissionResultListener = new PermissionResult (){

            @Override
            public void gotPermissionResult(boolean isAllowed) {
                if (isAllowed) {
                    Uri imageUri = UriFromExternalStorage.getInstance().getImageUriFromResource(context, aResource, "jpg");
                    launchIntent(aMimeType, generatePacakge(), imageUri);
                }
            }
        };
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        String aPackageName = generatePacakge();
        // With a null or empty target package, nothing is started, and the listener set above is
        // not called from here.
        if (!Utils.isEmpty(aPackageName)) {
            // The finish broadcast is sent only when the target package name does not contain the
            // app's own package prefix.
            if (!aPackageName.contains("com.evvofen")) {
                Intent aIntent = new Intent();
                aIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
                LocalBroadcastManager.getInstance(context).sendBroadcast(aIntent);
            }
            context.startActivity(intent);
        }
    }
}
