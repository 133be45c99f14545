/*
 * Shows a grid of GIF tiles and, on tap, either opens a category child panel or shares the tapped
 * GIF with the package read from GingerCandidateView.iPackageName. The url in each cell's GifTag
 * decides what the cell shows: the marker strings stand for placeholder, empty, credits and failed
 * cells, and any other url is downloaded through a DataLoader and decoded into a GifDrawable that
 * is cached in iLoadedGifs by url. onCreate must run before any cell is bound, because it creates
 * the loader, sizes the cells and picks the theme drawables. onPause recycles the cache and resets
 * the grid to placeholders. Trends and category panels also listen for connectivity changes
 * between onResume and onPause, and connectionIsBackFromOffline runs when the device goes from
 * offline to online.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.panel.GridViewPanel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.panel.ginger.objects.GiphyImageViewWithText;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.UriFromFileProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class GifGridPanel extends GridViewPanel {
    /**
     * Static, so shared by every panel instance; callGcOnGifs recycles the drawables in it and
     * empties it on each onResume.
     */
    public static ArrayList<GifDrawable> allGifsLoaded;
    /**
     * Storage name handed to this panel's DataLoader.
     */
    protected final String DATA_LOADER_PATH = "GiphyDataLoaderFiles";
    /**
     * Number of empty cells set by setTransitionPlaceHolders; the category panel reads
     * iCategories[0..8] for them, so that array needs at least nine entries.
     */
    protected static final int PLACEHOLDER_COUNT = 9;
    private DataLoader iImageLoader;
    private final static String TAG = GifGridPanel.class.getSimpleName();
    /**
     * Target packages that receive the GIF's share url as plain text instead of the GIF file;
     * matched exactly by shouldSendAsText.
     */
    private static String[] gifAsUrlPackages = {"com.viber.voip", "com.facebook.katana", "com.android.mms"};
    /**
     * Cell width in pixels, set by setPanelWidthAndHeight; getViewItem makes each cell 0.75 of
     * this high.
     */
    private int iImageWidthAndHeight = 0;
    /**
     * Decoded GIFs keyed by url, reused when an existing view is bound to a url already loaded;
     * recycled and cleared in onPause.
     */
    private HashMap<String, GifDrawable> iLoadedGifs = new HashMap<>();
    private int iPoweredByGiphyDrawable;
    private int iFailedyDrawable;
    private BroadcastReceiver iConnectionChangeReceiver;
    private boolean isGifCategoryPanel;
    /**
     * Marker values stored in a GifTag's url field for cells that have nothing to download;
     * getViewItem and shareItem compare urls against all four.
     */
    final String TAG_GIPHY_CREDITS = "GIPHY_CREDITS_TAG";
    final String TAG_PLACE_HOLDER = "PLACE_HOLDER_TAG";
    final String TAG_FAIL = "FAIL_TAG";
    final String TAG_EMPTY = "EMPTY_TAG";
    /**
     * Orientation at the last sizing; onResume compares it with the current one to re-size after a
     * rotation.
     */
    private boolean isLandScapeMode;

    /**
     * Static and shared by all panels: the last state seen by checkInternetConnectivity. It starts
     * false, so the first online check counts as a return from offline.
     */
    private static boolean iPreviousConnectionWasOnline = false;

    /**
     * Create a new panel object.
     */
    public GifGridPanel(Context aContext) {
        super(aContext);

        iContext = aContext;
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        View view = super.onCreate(savedInstanceState);

        // getViewItem and shareGifNormally both use this loader, so neither can run before
        // onCreate.
        iImageLoader = new DataLoader(iContext, 1, DATA_LOADER_PATH);
        iImageLoader.setAsGiphyLoader();
        setPanelWidthAndHeight();

        // Computed once; it decides whether cells show category text and screen visibility, and
        // whether a tap opens a category or shares.
        isGifCategoryPanel = (this instanceof GifCategoryGridPanel);

        KBThemeProps kbThemeProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
        // Dark themes get the white credit and failure icons so that they contrast with the
        // background.
        if (kbThemeProps.isDark()) {
            iPoweredByGiphyDrawable = R.drawable.powered_by_giphy_white;
            iFailedyDrawable = R.drawable.failed_icon_white;
        } else {
            iPoweredByGiphyDrawable = R.drawable.powered_by_giphy_black;
            iFailedyDrawable = R.drawable.failed_icon_black;
        }

        return view;
    }


    @Override
    public void onPause() {
        // Each cached drawable is recycled before the map is cleared. A recycled GifDrawable
        // cannot be drawn again, so the cache must be emptied in the same step; later binds then
        // download again.
        Iterator iterator = iLoadedGifs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            ((GifDrawable) pair.getValue()).recycle();
        }
        iLoadedGifs.clear();
        unregisterToConnectionChanges();
        // Resets the grid to empty cells so the next start shows placeholders instead of the
        // recycled GIFs.
        setTransitionPlaceHolders();
        super.onPause();
    }

    /**
     * Replaces the grid items with PLACEHOLDER_COUNT EMPTY tags. On a category panel each tag
     * keeps the category name at the same index, so the tile still shows its label through
     * finishLoading.
     */
    private void setTransitionPlaceHolders() {
        if (this instanceof GifCategoryGridPanel) {
            ArrayList<GifTag> tempList = new ArrayList<>();
            for (int i = 0; i < PLACEHOLDER_COUNT; i++) {
                tempList.add(new GifTag(TAG_EMPTY, TAG_EMPTY, ((GifCategoryGridPanel) this).iCategories[i]));
            }
            setItems(tempList);
        } else {
            ArrayList<String> tempList = new ArrayList<>();
            for (int i = 0; i < PLACEHOLDER_COUNT; i++) {
                tempList.add(TAG_EMPTY);
            }
            setItems(GifTag.createTagList(tempList));
        }
    }

    @Override
    public void onStart() {
        // Placeholders are set before super.onStart so the grid starts out showing empty cells.
        setTransitionPlaceHolders();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterToConnectionChanges();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Empties the static list on every resume, whichever panel resumes.
        callGcOnGifs();
        // Cells are re-sized only when the orientation changed since the last sizing.
        if(isLandScapeMode != Utils.isLandsacpeMode(iContext)) {
            isLandScapeMode = Utils.isLandsacpeMode(iContext);
            setPanelWidthAndHeight();
        }
        // Setting the same adapter again makes the grid drop its item views and bind them anew, so
        // cells pick up the new size and the emptied cache.
        iGridView.setAdapter(iGridView.getAdapter());

        if (this instanceof GifTrendsGridPanel || this instanceof GifCategoryGridPanel) {
            registerToConnectionChanges();
        }
    }

    /**
     * Cell size is a fraction of the display width. Portrait, 1080 px: (int)(1080*0.333)=359 px, 3
     * columns, height (int)(359*0.75)=269. Landscape, 1920 px: (int)(1920*0.2)=384 px, 5 columns.
     */
    private void setPanelWidthAndHeight() {
        WindowManager wm = (WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE);

        int columnsNumber;

        if(Utils.isLandsacpeMode(iContext)) {
            iImageWidthAndHeight = (int) (wm.getDefaultDisplay().getWidth() * 0.2);
            columnsNumber = 5;
        } else {
            iImageWidthAndHeight = (int) (wm.getDefaultDisplay().getWidth() * 0.333);
            columnsNumber = 3;
        }
        setGridColumns(columnsNumber, iImageWidthAndHeight);

        isLandScapeMode = Utils.isLandsacpeMode(iContext);
    }

    /**
     * Binds a GifTag to a cell, creating the view when none is passed in. A reused view whose tag
     * already equals data is returned untouched; otherwise the url picks placeholder, empty,
     * credits, cached GIF or download.
     */
    @Override
    protected View getViewItem(View view, Object data, int pos) {

        GiphyImageViewWithText text = (GiphyImageViewWithText) view;
        // A freshly created view always downloads, even when iLoadedGifs already holds its url.
        boolean justCreatedView = false;
        if (text == null) {
            text = new GiphyImageViewWithText(iContext);

            /* set item layout parameters */
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(iImageWidthAndHeight, (int) (iImageWidthAndHeight * 0.75));
            text.setLayoutParams(layoutParams);
            text.setScaleType(ImageView.ScaleType.CENTER_CROP);
            text.setOnClickListener(giphyOnClickListener);

            // The padding dimension arrives in pixels and is passed through getDpsFromPixels
            // before use.
            int iitemPaddingAsDps = (int) iContext.getResources().getDimension(R.dimen.giphy_item_padding);
            iitemPaddingAsDps = (int) Utils.getDpsFromPixels(iContext, iitemPaddingAsDps);
            text.setPadding(iitemPaddingAsDps, iitemPaddingAsDps, iitemPaddingAsDps, iitemPaddingAsDps);

            text.setScreenVisible(false);


            text.setTag(new GifTag(data));
            justCreatedView = true;
        } else {
            // Skips the reset and reload when this view already shows the same item, which avoids
            // restarting the GIF on every rebind.
            if (text.getTag() != null && ((GifTag) text.getTag()).equals(data)) {
                return text;
            }
        }
        // Clears the old image and enters the loading state before branching, so a reused cell
        // never shows its previous GIF while the new one loads.
        text.setImageDrawable(null);
        text.setScreenVisible(false);
        text.startLoading();

        final GifTag gifTag = ((GifTag) data);
        if (isGifCategoryPanel) {
            text.setText(gifTag.getCategory());
        }
        text.setTag(gifTag);
        // A placeholder cell stays in the loading state set above.
        if (gifTag.getUrl().equals(TAG_PLACE_HOLDER)) {
            /* Do nothing, place holder in progress */
        } else if (gifTag.getUrl().equals(TAG_EMPTY)) {
            text.finishLoading(gifTag.getCategory());
        } else if (gifTag.getUrl().equals(TAG_GIPHY_CREDITS)) {
            text.setImageResource(iPoweredByGiphyDrawable);
            text.finishLoading("");
        } else {
            final int finPos = pos;
            GifDrawable gif = iLoadedGifs.get(gifTag.getUrl());
            // Cache hits are used only for reused views; see justCreatedView.
            if (gif != null && !justCreatedView) {
                text.setImageDrawable(gif);
                text.finishLoading(gifTag.getCategory());
                if(gifTag != null) {
                    String categoryName = gifTag.getCategory();
                    text.setText(categoryName);
                }
                text.setScreenVisible(isGifCategoryPanel);
            } else {
                final GiphyImageViewWithText loadingView = text;
                // The callback may arrive after this view has been rebound to another item, so
                // each result is applied only if the view's tag still carries the same url.
                iImageLoader.load(gifTag.getUrl(),
                        new DataLoader.DataLoaderListener() {
                            @Override
                            public void onDataLoaded(String aUrl, byte[] aData) {
                                // Results that arrive while the panel is not resumed are dropped.
                                if (GifGridPanel.this.isResumed() && loadingView.getTag() != null) {
                                    GifTag gifTag = (GifTag) loadingView.getTag();
                                    String gifUrlTag = gifTag.getUrl();
                                    if (gifUrlTag.equals(aUrl)) {
                                        if (gifTag != null) {
                                            String categoryName = gifTag.getCategory();
                                            loadingView.setText(categoryName);
                                        }
                                        try {
                                            loadingView.setImageByData(aData);
                                            // Caching assumes setImageByData left a GifDrawable on
                                            // the view; the cast fails otherwise.
                                            iLoadedGifs.put(aUrl, (GifDrawable) loadingView.getDrawable());
                                        } catch (IOException | OutOfMemoryError ioException) {
                                            failed();
                                            return;
                                        }
                                        loadingView.finishLoading(gifTag.getCategory());
                                        loadingView.setScreenVisible(isGifCategoryPanel);
                                    }
                                }

                            }

                            @Override
                            public void onDataLoadFailure(String aUrl, Throwable aException) {
                                // Applied only while resumed and while the view still shows
                                // the url that failed.
                                if (GifGridPanel.this.isResumed() && loadingView.getTag() != null
                                        && ((GifTag) loadingView.getTag()).getUrl().equals(aUrl)) {
                                    failed();
                                }
                            }

                            // The FAIL tag stops later taps from sharing anything, and it no
                            // longer matches any url, so later callbacks for this view are
                            // ignored.
                            private void failed() {
                                loadingView.setTag(new GifTag(TAG_FAIL, TAG_FAIL, ""));
                                loadingView.setImageResource(iFailedyDrawable);
                                loadingView.finishLoading("");
                                loadingView.setScreenVisible(false);
                                notifyCouldntLoadAnything();
                            }
                        });
            }
        }


        return text;
    }

    /**
     * Does nothing here; subclasses can override it to react when a cell fails.
     */
    protected void notifyCouldntLoadAnything() {

    }

    @Override
    protected void releaseViewItem(View view) {

    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        super.onLoadState(savedInstanceState);
    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * One listener shared by every cell; the behaviour depends on isGifCategoryPanel, fixed in
     * onCreate.
     */
    private View.OnClickListener giphyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isGifCategoryPanel) {
                openCategory(v);
            } else {
                shareItem(v);
            }
        }
    };

    /**
     * Acts only when the view has a tag with a non-empty category; empty placeholder tiles on the
     * category panel keep their category names, so they open too.
     */
    private void openCategory(View view) {
        GifTag tag = (GifTag) view.getTag();
        if (tag != null && !tag.getCategory().isEmpty()) {
            String catName = tag.getCategory();
            openCategory(catName, false);
        }
    }

    /**
     * This panel's parent and grandparent must both be PanelGroups, or the casts throw. The child
     * is told which group to return to only after the switch.
     */
    protected void openCategory(String catName, boolean searchMode) {
        GifCategoryChildGridPanel childPanel = new GifCategoryChildGridPanel(iContext, catName, searchMode);
        PanelGroup parentPanel = (PanelGroup) getParent();
        ((PanelGroup) parentPanel.getParent()).switchPanel(parentPanel, childPanel, true);
        childPanel.setPanelFatherToReturnTo(parentPanel);
    }

    private void shareItem(View view) {
        final GiphyImageViewWithText gifImageView = (GiphyImageViewWithText) view;
        final GifTag gifTag = (GifTag) gifImageView.getTag();
        if (gifTag != null) {
            final String url = gifTag.getShareUrl();
            // Nothing is shared for a null or empty url, or for the FAIL, GIPHY_CREDITS,
            // PLACE_HOLDER and EMPTY markers.
            if (url != null && !url.equals(TAG_FAIL) && !url.equals(TAG_GIPHY_CREDITS) && !url.equals(TAG_PLACE_HOLDER) && !url.equals(TAG_EMPTY) && !url.isEmpty()) {
                // Added to recents before sending, whether or not the send later succeeds.
                RecentUtils.addToRecent(RecentUtils.TYPE_GIPHY, iContext, url);

                String packageName = generatePacakge();
                // Listed packages get the url as text; any other package, including a null one,
                // gets the downloaded file.
                if (shouldSendAsText(packageName)) {
                    sendGifAsUrl(url);
                } else {
                    shareGifNormally(url, gifTag);
                }
            }
        }

    }

    /**
     * Exact string match; a null packageName matches nothing and returns false.
     */
    public static boolean shouldSendAsText(String packageName) {
        for (int i = 0; i < gifAsUrlPackages.length; i++) {
            if (gifAsUrlPackages[i].equals(packageName)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Fetches the url through the loader and shares the bytes; if the download fails, nothing is
     * shared and nothing is reported.
     */
    private void shareGifNormally(final String url, final GifTag gifTag) {
        iImageLoader.load(url,
                new DataLoader.DataLoaderListener() {
                    @Override
                    public void onDataLoaded(String aUrl, byte[] aData) {
                        shareImage(aData, gifTag, url);
                    }

                    @Override
                    public void onDataLoadFailure(String aUrl, Throwable aException) {

                    }

                });
    }


    private void sendGifAsUrl(String aUrl) {
        launchIntentForUrl(aUrl, generatePacakge());
    }


    /**
     * Writes the bytes to a file exposed as a content Uri with a "gif" extension, sends it, and
     * then records a BI event and one emoji use.
     */
    private void shareImage(byte[] aData, GifTag gifTag, String url) {

        //enable sharing gif as file
        String packageName = generatePacakge();
        String mimeType = "image/gif";
        Uri imageUri = UriFromFileProvider.getInstance().getImageUriFromByteArray(iContext, aData, "gif", false);
        launchIntent(mimeType, packageName, imageUri, url);
        sendBIEvent(packageName);
        AppController.getInstance().getUserUsageData().onEmojiUse.append(1);

    }

    /**
     * The tab comes from the runtime class: trends, recent, or category for any other subclass.
     * Only a category child panel reports its category name.
     */
    private void sendBIEvent(String packageName) {
        String tab = "";
        if (this instanceof GifTrendsGridPanel) {
            tab = "TRENDING";
        } else if (this instanceof GifRecentGridPanel) {
            tab = "RECENT";
        } else {
            tab = "CATEGORY";
        }

        BIEvents.sendGiphySelected(tab,(this instanceof GifCategoryChildGridPanel) ? ((GifCategoryChildGridPanel) this).iCategoryName : "", packageName);
    }

    private String generatePacakge() {
        String packageName = GingerCandidateView.iPackageName;
        return packageName;
    }

    /**
     * Sends the url as text/plain to the given package. FLAG_ACTIVITY_NEW_TASK is needed when
     * iContext is not an Activity. Any failure, such as no matching activity, is swallowed, so
     * nothing happens.
     */
    private void launchIntentForUrl(String aUrl, String aPackageName) {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);

        try {
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            share.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


            share.putExtra(android.content.Intent.EXTRA_TEXT, aUrl);
            share.setType("text/plain");

            share.setPackage(aPackageName);

            iContext.startActivity(share);
        } catch (Exception e) {
        }

    }


    private void launchIntentChooser(String mimeType, Uri imageUri, String url) {
        ShareUsingBottomSheet.Builder aShareUsingBuilder = new ShareUsingBottomSheet.Builder(iContext);
        ShareUsingBottomSheet share = aShareUsingBuilder.setImageUri(imageUri).setImageUrl(url).setIsGif(true).setDialogTitle("Share Gif").create();
        share.show();

    }

    /**
     * With a package, the GIF goes straight to that app; if there is no package, or startActivity
     * throws, the share bottom sheet opens instead.
     */
    private void launchIntent(String mimeType, String packageName, Uri imageUri, String aUrl) {

        //enable sharing gif as file

        if (packageName != null && !packageName.isEmpty()) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);


            try {


                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Grants read access on the uri to the target package explicitly, in addition to
                // the intent flag.
                iContext.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setPackage(packageName);

                iContext.startActivity(share);
            } catch (Exception e) {

                launchIntentChooser(mimeType, imageUri, aUrl);

            }

        } else {

            launchIntentChooser(mimeType, imageUri, aUrl);
        }
    }

    /**
     * Registers at most once until unregistered. Each connectivity broadcast runs
     * checkInternetConnectivity, and anything it throws is swallowed inside the receiver.
     */
    private void registerToConnectionChanges() {
        if (iConnectionChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            iConnectionChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        checkInternetConnectivity();
                    } catch (Throwable aThrowable) {
                    }
                }
            };
            iContext.registerReceiver(iConnectionChangeReceiver, intentFilter);
        }
    }

    /**
     * Clearing the field allows a later onResume to register again and keeps onPause followed by
     * onDestroy from unregistering twice, which would throw.
     */
    private void unregisterToConnectionChanges() {
        if (iConnectionChangeReceiver != null) {
            iContext.unregisterReceiver(iConnectionChangeReceiver);
            iConnectionChangeReceiver = null;
        }
    }

    /**
     * Calls the hook only on an offline-to-online transition. Checks reading offline then online
     * call it once; online then online calls it no more.
     */
    public void checkInternetConnectivity() {
        boolean online = NetworkUtils.isOnline(iContext);
        if (online && !iPreviousConnectionWasOnline) {
            connectionIsBackFromOffline();
        }
        iPreviousConnectionWasOnline = online;
    }

    /**
     * Does nothing here; trends and category subclasses can override it to reload when the
     * connection returns.
     */
    protected void connectionIsBackFromOffline() {

    }


    /**
     * Recycles each non-null, not yet recycled drawable in the static list, then empties it; does
     * nothing while the list is null.
     */
    public static void callGcOnGifs() {
        int counter = 0;
        if (allGifsLoaded != null) {
            for (GifDrawable g : allGifsLoaded) {
                if (g != null && !g.isRecycled()) {
                    g.recycle();
                    counter++;
                }
            }
            allGifsLoaded.clear();
        }
    }
}
