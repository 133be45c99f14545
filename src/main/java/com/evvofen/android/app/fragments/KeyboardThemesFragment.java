/*
 * Shows the installed keyboard themes as a grid of preview cards in a RecyclerView and lets the
 * user select, share, edit or delete a theme. The owner calls onCreateView first, which sizes the
 * previews and creates the adapter. onResume then rebuilds the list through reloadData, which
 * releases the old entries, loads the visible themes from ThemeProvider, marks the selected one,
 * sorts, and notifies the adapter. The outer class and the inner adapter share iThemesArray, and
 * each entry pairs a KBThemeInfo with a selection flag. A preview drawable that is not yet loaded
 * is built on a worker thread and applied on the main thread only if the card still shows the same
 * entry.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.theme.KBThemeInfo;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Has no superclass, so onCreateView, onResume, onPause and onStart run only when the owning code
 * calls them.
 */
public class KeyboardThemesFragment {

    @SuppressWarnings("unused")
    private final static String TAG = KeyboardThemesFragment.class.getSimpleName();
    private static final boolean DBG = false;

    private ThemesListAdapter iAdapter;
    /**
     * Backs the adapter, so an index in this list is the adapter position; each entry's
     * KBThemeInfo is released in unloadKBThemeInfo or after a delete.
     */
    private ArrayList<KBThemeInfoExtension> iThemesArray = new ArrayList<>();
    /**
     * Set by setSelectedThemeFromStore and used once by the next markSelectedTheme, which clears
     * it; when non-empty, the scroll to the selected card is animated.
     */
    private String iSelectedThemeFromStore = "";
    private boolean hideStoreBanner = false;
    /**
     * Read only by the long-press handler, where true stops the delete dialog; the delete button
     * checks isDeletable alone.
     */
    private boolean disableDelete = false;
    private String whereFrom = "";
    private View iContentView;
    private RecyclerView themesRecyclerView;
    private boolean isBannerDisabled = false;
    private boolean isOnTheEndOfTheList;
    private View createThemeFAB;

    /**
     * Preview size in pixels, computed in onCreateView and applied to every card's image and
     * border.
     */
    int iPreviewImageWidth;
    int iPreviewImageHeight;
    /**
     * Side margin on phones, also used as each card's top margin on phones and added into the
     * ripple button height; it stays 0 on large tablets.
     */
    private int margin;
    Context iContext;

    public KeyboardThemesFragment(Context aContext) {
        iContext = aContext;
    }

    /**
     * Both recognised sources set the flags to their existing defaults, and any other value leaves
     * them unchanged; aWhereFrom must be non-null because equals is called on it.
     */
    public KeyboardThemesFragment(Context aContext, String aWhereFrom) {
        iContext = aContext;
        whereFrom = aWhereFrom;

        if (whereFrom.equals("Settings")) {
            disableDelete = false;
            hideStoreBanner = false;
        } else if (whereFrom.equals("Personalize")) {
            disableDelete = false;
            hideStoreBanner = false;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Large tablets read fixed dimensions, while other devices use the screen width minus both
        // side margins with a height of 0.714 of that; for example, 1080 px and a 16 px margin
        // give 1048 × 748.
        if (Utils.isTabletLarge(iContext)) {
            iPreviewImageWidth = (int) iContext.getResources().getDimension(R.dimen.item_theme_image_width);
            iPreviewImageHeight = (int) iContext.getResources().getDimension(R.dimen.item_theme_image_height);
        } else {
            DisplayMetrics dm = iContext.getResources().getDisplayMetrics();

            iPreviewImageWidth = dm.widthPixels;
            margin = (int) iContext.getResources().getDimension(R.dimen.theme_selection_image_side_margin);

            iPreviewImageWidth -= margin * 2;

            iPreviewImageHeight = (int) (iPreviewImageWidth * .714);
        }

        iContentView = inflater.inflate(R.layout.fragment_keyboard_themes, container, false);

        // The click casts iContext to Activity, so this object must be built with an Activity
        // context.
        createThemeFAB = iContentView.findViewById(R.id.createThemeFAB);
        createThemeFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.OpenCreateThemeScreenLocation openCreateThemeScreenLocation = AppUtils.OpenCreateThemeScreenLocation.FLOATING_BUTTON;
                AppUtils.openCreateThemeScreenWithAnimation(iContext, openCreateThemeScreenLocation, (Activity) iContext, v);
            }
        });
        themesRecyclerView = (RecyclerView) iContentView.findViewById(R.id.themesRecyclerView);

        themesRecyclerView.setHasFixedSize(true);

        // One column by default; large tablets use 2 columns, or 3 in landscape.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(iContext, 1);
        themesRecyclerView.setLayoutManager(gridLayoutManager);

        if (Utils.isTabletLarge(iContext)) {
            gridLayoutManager.setSpanCount(2);
            if (Utils.isLandsacpeMode(iContext)) {
                gridLayoutManager.setSpanCount(3);
            }
        }

        // Must exist before reloadData or unloadKBThemeInfo runs, since both call
        // iAdapter.notifyDataSetChanged.
        iAdapter = new ThemesListAdapter();
        themesRecyclerView.setAdapter(iAdapter);

        return iContentView;
    }

    public void onResume() {
        // Rebuilding on every resume picks up themes added or removed while the list was hidden.
        reloadData();
    }

    public void onPause() {
        // Releases every loaded theme so the preview resources are not held while paused.
        unloadKBThemeInfo();
    }

    public void onStart() {
        // Removes the action bar shadow on Lollipop and later, but only when hosted in
        // MainActivity.
        if (iContext != null) {
            if (iContext instanceof MainActivity) {
                if (((MainActivity) iContext).getSupportActionBar() != null) {
                    if (Utils.isOnLollipop()) {
                        ((MainActivity) iContext).getSupportActionBar().setElevation(0);
                    }
                }
            }
        }
    }

    /**
     * Selection must be marked before sorting, because sortThemeArrays moves the entry flagged
     * isSelected to the front. The scroll queued by markSelectedTheme looks up its index only when
     * it runs, so it lands on the sorted position.
     */
    public void reloadData() {
        unloadKBThemeInfo();

        loadKBThemeInfo();

        markSelectedTheme(true);

        sortThemeArrays();
        iAdapter.notifyDataSetChanged();
    }

    public void onStop() {
    }

    /**
     * The list is emptied and the adapter notified before any entry is released, so the adapter no
     * longer sees the entries being freed.
     */
    private void unloadKBThemeInfo() {
        if (!iThemesArray.isEmpty()) {
            ArrayList<KBThemeInfoExtension> arrayToRelease = new ArrayList<>(iThemesArray);

            iThemesArray.clear();
            iAdapter.notifyDataSetChanged();

            for (KBThemeInfoExtension item : arrayToRelease) {
                item.info.releaseInfo();
            }
        }
    }

    /**
     * Uses the theme id from the store when one is set, otherwise ThemeProvider's selected id;
     * only a store id makes the scroll animated.
     */
    private void markSelectedTheme(boolean scrollToSelected) {
        String selectedTheme = iSelectedThemeFromStore;
        if (Utils.isEmpty(selectedTheme)) {
            selectedTheme = ThemeProvider.getSelectedThemeId();
        }
        boolean withEffect = Utils.hasContent(iSelectedThemeFromStore);
        setKBThemeSelection(selectedTheme, scrollToSelected, withEffect, null, false);
        iSelectedThemeFromStore = "";

    }

    public void setSelectedThemeFromStore(String aThemeId) {
        iSelectedThemeFromStore = aThemeId;
    }

    public View getContentView() {
        return iContentView;
    }

    /**
     * Skips null results, hidden themes and one fixed theme id; the tag stores the index in ids,
     * which can differ from the index in iThemesArray.
     */
    private void loadKBThemeInfo() {
        iThemesArray.clear();

        String[] ids = ThemeProvider.getExistingThemeIds(iContext);

        for (int i = 0; i < ids.length; i++) {
            KBThemeInfo info = ThemeProvider.getKeyboardThemeInfo(ids[i], iContext);
            if (info != null && !info.isHidden() && !info.getId().equals("com.evvofen.keyboard.theme.ginger_page")) {
                KBThemeInfoExtension themeUtils = new KBThemeInfoExtension(iContext);
                themeUtils.info = info;
                themeUtils.setTag(i);
                iThemesArray.add(themeUtils);
            }
        }
    }

    /**
     * The comparator orders two asset themes by iPredefineThemesOrder. Any other pair, including
     * one asset theme and one non-asset theme, is ordered by creation date, newest first. The loop
     * then moves the selected entry to index 0, and the rest keep their sorted order.
     */
    private void sortThemeArrays() {
        // predefined themes by their fixed order, the rest by date created, newest first
        Collections.sort(iThemesArray,
                new Comparator<KBThemeInfoExtension>() {
                    public int compare(KBThemeInfoExtension theme1, KBThemeInfoExtension theme2) {
                        boolean isTheme1FromAssets = ThemeProvider.themeExistInAssetes(theme1.info.getId(), iContext);
                        boolean isTheme2FromAssets = ThemeProvider.themeExistInAssetes(theme2.info.getId(), iContext);

                        int compare;
                        if (isTheme1FromAssets && isTheme2FromAssets) {
                            // Each asset theme id must have an entry in iPredefineThemesOrder,
                            // because the Integer is unboxed to int.
                            int theme1Id = ThemeProvider.iPredefineThemesOrder.get(theme1.info.getId());
                            int theme2Id = ThemeProvider.iPredefineThemesOrder.get(theme2.info.getId());
                            compare = Integer.compare(theme1Id, theme2Id);
                        } else {
                            compare = theme2.info.getDateCreated().compareTo(theme1.info.getDateCreated());
                        }
                        return compare;
                    }
                });

        for (int i = 0; i < iThemesArray.size(); i++) {
            if (iThemesArray.get(i).isSelected) {
                KBThemeInfoExtension selection = iThemesArray.remove(i);
                iThemesArray.add(0, selection);
            }
        }
    }

    @SuppressLint("NewApi")
    private void showDeleteThemeDialog(final String aThemeId, final int position) {
        AlertDialog.Builder alertDialogBuilder;
        // The dark Holo dialog theme is used from API 11 onward; older versions use the default
        // builder.
        if (Build.VERSION.SDK_INT >= 11) {
            alertDialogBuilder = new AlertDialog.Builder(iContext, AlertDialog.THEME_HOLO_DARK);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(iContext);
        }

        TextView text = new TextView(iContext);
        text.setText("Delete theme?");
        text.setTextColor(iContext.getResources().getColor(android.R.color.white));
        text.setPadding(0, 35, 0, 35);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        alertDialogBuilder.setView(text);
        alertDialogBuilder.setPositiveButton(R.string.lbl_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming deletes the theme through ThemeProvider, drops it from the store
                // manager's downloaded products and removes it at the bound position. It then
                // re-marks the selection without scrolling, so a deleted selected theme falls back
                // to ThemeProvider's id. The list is resorted, and the removed info is released
                // only after the adapter has been notified.
                ThemeProvider.deleteTheme(aThemeId, iContext);
                GingerStoreManager.getInstance(iContext).removeDownloadedProduct(aThemeId);
                KBThemeInfoExtension info = iThemesArray.get(position);

                iThemesArray.remove(position);
                markSelectedTheme(false);
                sortThemeArrays();
                iAdapter.notifyDataSetChanged();
                info.info.releaseInfo();
            }
        });
        alertDialogBuilder.setNegativeButton(renlevik.games.pong.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        // Dialog buttons exist only after show(), so they are styled after the dialog is
        // displayed.
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnPositive.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
        if (btnPositive != null) {
            btnPositive.setTextColor(iContext.getResources().getColor(R.color.lbl_delete_theme_color));
        }
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnNegative.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
    }

    /**
     * Linear search by id that returns the first match, or -1 when the list has no such theme.
     */
    private int indexOfTheme(String aThemeId) {
        int i = 0;
        for (KBThemeInfoExtension kbThemeInfoExtension : iThemesArray) {
            if (kbThemeInfoExtension.info.getId().equals(aThemeId)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * An unknown id changes nothing. Otherwise the entry with that id is flagged and all others
     * cleared. With a view, only that card is restyled in place; without one, the whole list
     * rebinds. Only a user tap passes aSetSelectedKeyboardThemeProps as true, which stores the
     * choice through ThemeProvider.
     */
    private void setKBThemeSelection(final String aThemeId, boolean isScrollToPosition,
                                     final boolean aWithEffect, View view,
                                     final boolean aSetSelectedKeyboardThemeProps) {
        if (iThemesArray != null) {
            int themeIndex = indexOfTheme(aThemeId);
            if (themeIndex != -1) {
                for (KBThemeInfoExtension kbThemeInfoExtension : iThemesArray) {

                    if (kbThemeInfoExtension.info.getId().equals(aThemeId)) {
                        kbThemeInfoExtension.isSelected = true;
                        if (aSetSelectedKeyboardThemeProps) {
                            ThemeProvider.setSelectedKeyboardThemeProps(aThemeId, iContext, true);
                        }
                    } else {
                        kbThemeInfoExtension.isSelected = false;
                    }
                }
                if (view == null) {
                    iAdapter.notifyDataSetChanged();
                } else {
                    iAdapter.setSelected(view, true);
                }

                if (isScrollToPosition) {
                    // The scroll is posted so it runs after the pending rebind. It is delayed 500
                    // ms when animated and 1 ms otherwise. The index is looked up when it runs,
                    // since the list may have been sorted in between.
                    themesRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int index = indexOfTheme(aThemeId);
                            if (index == -1) {
                                return;
                            }
                            if (!aWithEffect) {
                                themesRecyclerView.scrollToPosition(index);
                            } else {
                                themesRecyclerView.smoothScrollToPosition(index);
                            }
                        }
                    }, aWithEffect ? 500 : 1);

                }
            }
        }
    }

    //----------------------------------------------------------------------------

    class KBThemeInfoExtension extends View {

        /**
         * Assigned right after construction in loadKBThemeInfo; the View base only carries the tag
         * set there.
         */
        public KBThemeInfo info;
        /**
         * Kept by setKBThemeSelection, then read by the sort to move the entry to the front and by
         * binding to draw the highlight.
         */
        public boolean isSelected = false;

        public KBThemeInfoExtension(Context context) {
            super(context);
        }

    }

    //-----------------------------------------------------------------------------

    class ThemesListAdapter extends RecyclerView.Adapter<ThemesViewHolder> {

        private static final int ITEM_VIEW_TYPE_HEADER = 0;
        private static final int ITEM_VIEW_TYPE_ITEM = 1;

        /**
         * The btnRipple of the card currently drawn as selected; removeSelection uses it to clear
         * the old highlight before a tap selects another card.
         */
        private View selectedView;

        public ThemesListAdapter() {
        }

        public boolean isHeader(int position) {
            return position == 0;
        }

        @Override
        public ThemesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            return new ThemesViewHolder(view);
        }

        public void removeSelection() {
            setSelected(selectedView, false);
        }

        /**
         * Finds the check mark and border in itemView's parent, so itemView must be a direct child
         * of the card layout, such as btnRipple; a null view is ignored.
         */
        public void setSelected(View itemView, boolean selected) {
            if (itemView != null) {
                ImageView imageThemeSelected = (ImageView) ((ViewGroup) itemView.getParent()).findViewById(R.id.imageThemeSelected);
                ImageView bordersView = (ImageView) ((ViewGroup) itemView.getParent()).findViewById(R.id.bordersView);

                if (selected) {
                    imageThemeSelected.setVisibility(View.VISIBLE);
                    ViewUtils.setBackground(bordersView, iContext.getResources().getDrawable(renlevik.games.pong.R.drawable.theme_selected_border));
                    selectedView = itemView;
                } else {
                    imageThemeSelected.setVisibility(View.GONE);
                    bordersView.setBackgroundDrawable(null);
                }
            }
        }

        @Override
        public void onBindViewHolder(final ThemesViewHolder holder, final int position) {
            // Each bind resizes the border and image to the preview size, applies the selection
            // visuals, shows or loads the preview, sizes the ripple button and wires handlers
            // bound to this entry.
            final KBThemeInfoExtension themeUtils = iThemesArray.get(position);
            final int width = iPreviewImageWidth;
            final int height = iPreviewImageHeight;

            RelativeLayout.LayoutParams bordersParams = new RelativeLayout.LayoutParams(width, height);
            if (Utils.isPhone(iContext)) {
                bordersParams.topMargin = margin;
            }
            holder.bordersView.setLayoutParams(bordersParams);

            if (themeUtils.isSelected) {
                selectedView = holder.btnRipple;
                holder.imageThemeSelected.setVisibility(View.VISIBLE);
                ViewUtils.setBackground(holder.bordersView, iContext.getResources().getDrawable(renlevik.games.pong.R.drawable.theme_selected_border));
            } else {
                // When a recycled holder no longer shows the selected theme, selectedView is
                // dropped so removeSelection does not clear the highlight of an unrelated card.
                if (selectedView == holder.btnRipple) {
                    selectedView = null;
                }
                holder.imageThemeSelected.setVisibility(View.GONE);
                holder.bordersView.setBackgroundDrawable(null);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            if (Utils.isPhone(iContext)) {
                layoutParams.topMargin = margin;
            }
            holder.imageTheme.setLayoutParams(layoutParams);

            // Important note: drawable can be set only from main thread, otherwise no effect is seen on screen
            holder.imageTheme.setTag(themeUtils);
            if (themeUtils.info.isDrawableLoaded()) {
                holder.imageTheme.setVisibility(View.VISIBLE);
                holder.imageTheme.setImageDrawable(themeUtils.info.getDrawable(width, height));
            } else {
                // Kept invisible until the drawable is built off the main thread, then faded in.
                holder.imageTheme.setVisibility(View.INVISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.setThreadName(this);

                        final Drawable d = themeUtils.info.getDrawable(width, height);
                        Utils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.imageTheme.getTag() != themeUtils) {
                                    return;
                                }
                                holder.imageTheme.setImageDrawable(d);
                                holder.imageTheme.setVisibility(View.VISIBLE);
                                holder.imageTheme.startAnimation(AnimationUtils.loadAnimation(iContext, R.anim.fade_in));
                            }
                        });
                    }
                }).start();
            }

            // The ripple covers the title row, image, top margin and extra margin; for example, 48
            // + 748 + 16 + 8 gives 820 px.
            int extraMargin = (int) iContext.getResources().getDimension(R.dimen.themes_image_top_margin);
            RelativeLayout.LayoutParams btnRippleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    holder.titleContiner.getLayoutParams().height + height + margin + extraMargin);
            holder.btnRipple.setLayoutParams(btnRippleLayoutParams);

            holder.btnRipple.setTag(themeUtils);
            // Tapping a card that is not selected sends a BI event, using "CustomTheme" for
            // generated themes. It then clears the old highlight, selects and stores the theme
            // without scrolling, and highlights this card in place. Non-deletable themes also
            // dispatch onThemePredefinedUsage with the short id.
            holder.btnRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KBThemeInfoExtension info = (KBThemeInfoExtension) view.getTag();
                    if (!info.isSelected) {
                        BIEvents.launchSetTheme(info.info.isGeneratedTheme() ? "CustomTheme" : info.info.getName(),
                                info.info.getId());
                        removeSelection();
                        setKBThemeSelection(info.info.getId(), false, false, view, true);

                        if (!info.info.isDeletable()) {
                            AppController.getInstance().getUserUsageData().onThemePredefinedUsage.setEventLabel(ThemeProvider.getShortId(info.info.getId()));
                            AppController.getInstance().getUserUsageData().onThemePredefinedUsage.dispatchEvent();
                        }
                    }
                }
            });

            // The position from bind time is passed to the delete dialog, which removes the list
            // entry at that index.
            final int aPosition = position;
            holder.btnRipple.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns true in every case, so the long press is consumed even when no
                    // dialog opens.
                    if (themeUtils.info.isDeletable() && disableDelete == false) {
                        showDeleteThemeDialog(themeUtils.info.getId(), aPosition);
                    }
                    return true;
                }
            });

            holder.lblThemeName.setText(themeUtils.info.getName());

            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing needs a network connection, and offline a toast is shown instead;
                    // either way the share counter is labelled with the short id and incremented
                    // by 1.
                    if (NetworkUtils.isOnline(iContext)) {
                        String themeId = themeUtils.info.getId();
                        AppLogic.shareTheme(iContext, themeUtils.info.getName(), themeId, null, null, "MyThemes", true, null, false);
                    } else {
                        showToastMessage();
                    }
                    if (themeUtils.info.isEditable()) {
                        AppController.getInstance().getUserUsageData().onShareTheme.setEventLabel(ThemeProvider.getShortId(themeUtils.info.getId()));
                        AppController.getInstance().getUserUsageData().onShareTheme.append(1.0f);
                    } else {
                        AppController.getInstance().getUserUsageData().onShareTheme.setEventLabel(ThemeProvider.getShortId(themeUtils.info.getId()));
                        AppController.getInstance().getUserUsageData().onShareTheme.append(1.0f);
                    }
                }

                private void showToastMessage() {
                    Toast.makeText(iContext, iContext.getResources().getString(R.string.sign_into_ginger_network_msg), Toast.LENGTH_SHORT).show();
                }
            });
            // Edit shows only for editable themes and delete only for deletable ones; the delete
            // button does not check disableDelete.
            holder.btnEdit.setVisibility(themeUtils.info.isEditable() ? View.VISIBLE : View.GONE);
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openCreateThemeScreen(iContext, AppUtils.OpenCreateThemeScreenLocation.EDIT_BUTTON, themeUtils.info.getId());
                }
            });
            holder.btnDelete.setVisibility(themeUtils.info.isDeletable() ? View.VISIBLE : View.GONE);

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteThemeDialog(themeUtils.info.getId(), aPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per theme with no header row, since getItemViewType returns the item type
            // for every position.
            return iThemesArray.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ITEM_VIEW_TYPE_ITEM;
        }
    }

    //-----------------------------------------------------------------------------


    public class ThemesViewHolder extends RecyclerView.ViewHolder {
        public TextView lblThemeName;
        public ImageButton btnRipple;
        public ImageView imageTheme;
        public ImageView btnShare;
        public ImageView imageThemeSelected;
        public ImageView bordersView;
        public ImageView btnEdit;
        public ImageView btnDelete;
        public RelativeLayout titleContiner;

        /**
         * Views are looked up once here and reused on every bind of this holder.
         */
        public ThemesViewHolder(View v) {
            super(v);

            imageTheme = (ImageView) v.findViewById(R.id.imageTheme);
            bordersView = (ImageView) v.findViewById(R.id.bordersView);
            imageThemeSelected = (ImageView) v.findViewById(R.id.imageThemeSelected);
            titleContiner = (RelativeLayout) v.findViewById(R.id.titleContiner);
            lblThemeName = (TextView) v.findViewById(renlevik.games.pong.R.id.lblThemeName);
            btnRipple = (ImageButton) v.findViewById(R.id.btnRipple);
            btnShare = (ImageView) v.findViewById(renlevik.games.pong.R.id.btnShare);
            btnEdit = (ImageView) v.findViewById(R.id.btnEdit);
            btnDelete = (ImageView) v.findViewById(renlevik.games.pong.R.id.btnDelete);
        }

    }
}
