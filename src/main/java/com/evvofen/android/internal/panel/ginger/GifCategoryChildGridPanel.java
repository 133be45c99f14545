/*
 * Shows a grid of GIF previews for one category or search term, topped either by a search bar
 * (search mode) or by a back button with a title, with a "no results" label stacked over the grid.
 * onCreate builds the layout and fills the grid with placeholders. onResume then shows the URLs
 * cached in GiphyPrefs for the category, or starts an async search. The search callback replaces
 * the items, shows the no-results label, or fills error tiles. A failed search sets a flag that
 * connectionIsBackFromOffline checks to retry. Leaving the panel switches the parent PanelGroup to
 * the panel given to setPanelFatherToReturnTo, or broadcasts a return to the keyboard when there
 * is no parent.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.GiphyPrefs;
import com.evvofen.android.internal.lib.ws.GiphyWS;
import com.evvofen.android.internal.lib.ws.GiphyWSCallback;
import com.evvofen.android.internal.lib.ws.response.GiphyResults;
import com.evvofen.android.internal.lib.ws.response.objects.GiphyObject;
import com.evvofen.android.internal.panel.KeyboardSearchPanel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;

public class GifCategoryChildGridPanel extends GifGridPanel {
    private ImageView btnBack;
    private TextView lblTitle;
    private TextView lblNoREsultsMessage;


    private final String TAG = GifCategoryChildGridPanel.class.getSimpleName();
    /**
     * Preview URLs currently shown, either loaded from the GiphyPrefs cache in onResume or rebuilt
     * by each successful search.
     */
    ArrayList<String> iGiphyURLs;
    /**
     * Panel that exitCurrentPanel switches to; it stays null unless setPanelFatherToReturnTo is
     * called.
     */
    PanelGroup iParentPanelToReturnTo;
    /**
     * Set when a search fails so that connectionIsBackFromOffline knows to retry; cleared on
     * success and when a retry starts.
     */
    private boolean iCouldntLoadAnything = false;
    /**
     * Chooses the header built in onCreate: a search field when true, a back button with the title
     * when false.
     */
    private boolean iSearchMode = false;

    private GiphyWSCallback giphyCallBack = new GiphyWSCallback() {
        @Override
        public void onSuccess(Object aResponse) {
            // The response is cast without a check, so any other response type throws
            // ClassCastException here.
            GiphyResults res = (GiphyResults) aResponse;
            iGiphyURLs = new ArrayList<String>();
            // Results without a preview URL are skipped, so three results with one null preview
            // give two tiles.
            for (GiphyObject go : res.giphyList) {
                String url = go.getPreviewUrl();
                if (url != null) {
                    iGiphyURLs.add(url);
                }
            }

            // On an empty result the grid items are left as they were (the placeholders from
            // onCreate or onResume) and only the overlay label changes.
            if (iGiphyURLs.isEmpty()) {
                //show no results found
                showNoResultsTextView(true);
            } else {
                showNoResultsTextView(false);
                // The credits string is appended after the real URLs, so twenty previews become
                // twenty-one grid items.
                iGiphyURLs.add("GIPHY_CREDITS_TAG");
                setItems(GifTag.createTagList(iGiphyURLs));
            }
            iCouldntLoadAnything = false;
        }

        @Override
        public void onLoad(boolean aLoading) {

        }

        @Override
        public void onFailure(Throwable ex) {
            // Marks the panel for a retry once the connection returns, and shows error tiles in
            // the meantime.
            iCouldntLoadAnything = true;
            fillWithErrors();
        }

        @Override
        public void onCancelled() {

        }
    };
    /**
     * Search term as given, with "+" between words; used unchanged for requests and the cache key,
     * and with spaces for display.
     */
    String iCategoryName;

    /**
     * Nine placeholder items keep the grid filled while a request is pending.
     */
    private void setPlaceHolders() {
        ArrayList<String> placeHolders = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            placeHolders.add("PLACE_HOLDER_TAG");
        setItems(GifTag.createTagList(placeHolders));
    }



    /**
     * Only stores its arguments; views are built later in onCreate.
     */
    public GifCategoryChildGridPanel(Context aContext, String aCategoryName, boolean aSearchMode){
        super(aContext);
        this.iContext = aContext;
        this.iCategoryName = aCategoryName;
        iSearchMode = aSearchMode;

    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(this.iContext);

        LinearLayout parentView = new LinearLayout(this.iContext);
        parentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parentView.setOrientation(LinearLayout.VERTICAL);


        // The grid view from the superclass goes into a FrameLayout further down, so that the
        // no-results label can cover it.
        View mainPanelView = super.onCreate(savedInstanceState);
        mainPanelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Display form of the term, for example "THUMBS+UP" becomes "THUMBS UP".
        String catName = iCategoryName.replace("+"," ");


        if(iSearchMode){
            final KeyboardSearchPanel keyboardSearchPanel = new KeyboardSearchPanel();
            keyboardSearchPanel.onKeyboardCreate(this.iContext);
            keyboardSearchPanel.setEventsHandler(new KeyboardSearchPanel.Events() {

                @Override
                public void onExitSearch() {
                    exitCurrentPanel();
                }

                @Override
                public void onDeleteSearch() {
                    // Deleting the search broadcasts an empty term.
                    BroadcastUtils.sendOnGifSearchButton(iContext, "");
                }
            });
            parentView.addView(keyboardSearchPanel.getView());
            keyboardSearchPanel.show(true, false);
            // The field only shows the term: the cursor is hidden, and a touch re-broadcasts the
            // term. Returning true consumes the touch, so the field is never edited here.
            keyboardSearchPanel.getEditText().setText(catName);
            keyboardSearchPanel.getEditText().setCursorVisible(false);
            keyboardSearchPanel.getEditText().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    BroadcastUtils.sendOnGifSearchButton(iContext, catName);
                    return true;
                }
            });

        }
        else {

            // Title bar used outside search mode, with its height taken from a dimension resource.
            LinearLayout topPanel = new LinearLayout(this.iContext);
            topPanel.setOrientation(LinearLayout.HORIZONTAL);
            topPanel.setBackgroundColor(kbProps.getColor("emojisTopPanel"));
            topPanel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            topPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.iContext.getResources().getDimension(R.dimen.pager_title_panel_height)));


            btnBack = new ImageView(this.iContext);
            lblTitle = new TextView(this.iContext);


            // Dark themes get a white chevron and white text; all other themes get black.
            if (kbProps.isDark()) {
                btnBack.setImageDrawable(this.iContext.getResources().getDrawable(R.drawable.chevron_left_white));
                lblTitle.setTextColor(Color.WHITE);
            } else {
                btnBack.setImageDrawable(this.iContext.getResources().getDrawable(R.drawable.chevron_left_black));
                lblTitle.setTextColor(Color.BLACK);
            }
            // The dimension is in pixels and is converted to a dp value before being passed to
            // setTextSize.
            lblTitle.setTextSize(Utils.getDpsFromPixels(this.iContext, this.iContext.getResources().getDimension(R.dimen.pager_title_text_size)));
            lblTitle.setText(catName);
            lblTitle.setTypeface(FontUtils.getTypefaceRobotoRegular(this.iContext));
            lblTitle.setPadding(10, 0, 70, 5);



            // Wraps the chevron and the title in one view with a button background, so the whole
            // area is a single click target for going back.
            LinearLayout parent = new LinearLayout(this.iContext);
            parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.setOrientation(LinearLayout.HORIZONTAL);

            parent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ViewUtils.setBackground(parent, this.iContext.getResources().getDrawable(R.drawable.btn_general_ginger));

            parent.addView(btnBack);
            parent.addView(lblTitle);
            topPanel.addView(parent);
            parentView.addView(topPanel);


            View.OnClickListener ocl = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitCurrentPanel();

                }
            };

            parent.setOnClickListener(ocl);
        }


        // The label is added after the grid, so it is drawn on top of the grid and hides it when
        // visible.
        FrameLayout mainPanelViewParent = new FrameLayout(this.iContext);
        parentView.addView(mainPanelViewParent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainPanelViewParent.addView(mainPanelView);
        // Creates lblNoREsultsMessage; showNoResultsTextView needs this to have run before any
        // callback result arrives.
        addNoResultsTextView(mainPanelViewParent);

        iCouldntLoadAnything = false;

        setPlaceHolders();
        return parentView;
    }




    @Override
    public void onResume() {

        super.onResume();
        // A non-empty cached list for this category is shown directly and no request is made.
        this.iGiphyURLs = GiphyPrefs.getGiphyChildCategoryUrls(this.iContext, iCategoryName);
        if (this.iGiphyURLs != null && this.iGiphyURLs.size() > 0)
            setItems(GifTag.createTagList(iGiphyURLs));
        else {
            GiphyWS ws = new GiphyWS();
            // Uses the shared query values from GifCategoryGridPanel ("pg-13", "20", "0");
            // placeholders stay until giphyCallBack runs.
            ws.searchEndpointsAsync(this.iCategoryName, GifCategoryGridPanel.iRating, GifCategoryGridPanel.iAmount, GifCategoryGridPanel.iOffset, giphyCallBack);
            setPlaceHolders();
        }

    }


    @Override
    public void onStart() {

        super.onStart();
    }


    @Override
    protected void releaseViewItem(View view) {

        super.releaseViewItem(view);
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
     * GONE rather than INVISIBLE, so a hidden label takes no layout space.
     */
    private void showNoResultsTextView(boolean aShow){
        this.lblNoREsultsMessage.setVisibility(aShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the overlay label hidden, filling its container with fixed gray colors.
     */
    private void addNoResultsTextView(ViewGroup aViewGroup) {
        lblNoREsultsMessage = new TextView(this.iContext);
        lblNoREsultsMessage.setText(R.string.search_emoji_no_results);
        lblNoREsultsMessage.setTextColor(0xFF6F7071);
        lblNoREsultsMessage.setBackgroundColor(0xFFD6D7D9);
        lblNoREsultsMessage.setGravity(Gravity.CENTER);
        aViewGroup.addView(lblNoREsultsMessage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lblNoREsultsMessage.setVisibility(View.GONE);
    }

    /**
     * Eight fail tiles plus the credits item make nine items, the same count as the placeholders.
     */
    private void fillWithErrors() {
        ArrayList<String> failures = new ArrayList<>();

        for (int i = 0; i < 8; i++)
            failures.add("FAIL_TAG");


        failures.add("GIPHY_CREDITS_TAG");
        setItems(GifTag.createTagList(failures));
    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        super.onItemClick(parent, view, position, id);
    }


    public void setPanelFatherToReturnTo(PanelGroup parentPanel){
        this.iParentPanelToReturnTo = parentPanel;
    }

    /**
     * The view parent is cast to PanelGroup; with no parent the panel broadcasts a return to the
     * keyboard instead.
     */
    private void exitCurrentPanel(){
        PanelGroup parentPanel = (PanelGroup) getParent();
        if (parentPanel != null)
            parentPanel.switchPanel(this, iParentPanelToReturnTo, true);
        else
            BroadcastUtils.sendReturnToQuerty(this.iContext);
    }

    /**
     * Retries only after a failed search; the flag is cleared at once and set again if this retry
     * also fails.
     */
    @Override
    protected void connectionIsBackFromOffline(){
        if (iCouldntLoadAnything){
            GiphyWS ws = new GiphyWS();
            ws.searchEndpointsAsync(this.iCategoryName, GifCategoryGridPanel.iRating, GifCategoryGridPanel.iAmount, GifCategoryGridPanel.iOffset, giphyCallBack);
            iCouldntLoadAnything = false;
        }
    }
}
