/*
 * Shows one emoji category as a title line above a pager of fixed-size pages, each an
 * EmojisPageInCategoryPanel grid of three rows. The constructor's steps must run in order: it
 * sizes a page from the screen width, slices the copied emoji list into per-page views of that
 * list, then hands each page to the PanelGroup base. onCreate stacks the title over the base view,
 * onPageChanged records the shown page, and onStart returns the pager to it before the base
 * starts. The recents category is capped at one page, which refreshRecentCategory rebuilds from
 * the parent's recent array.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.ginger.objects.EmojiObject;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * like Panel but for emojis will show multiple rows in each page with different designs for per tablet/phone
 *
 */
public class EmojisCategoryPanel extends PanelGroup {

    private final String TAG = EmojisCategoryPanel.class.getSimpleName();

    public static final float TITLE_HEIGHT_DP = 16f;

    private static final int MAX_PAGES_IN_RECENTS_CATEGORY = 1;

    public static final int EMOJIS_SIZE_IN_DP = 25;
    public static final int EMOJIS_SIZE_EXTRA_FOR_TABLETS = 10;
    private boolean iWhatsappMode;


    /**
     * Static, so one flag is shared by every instance; whichever calculation next enters the
     * computing branch clears it.
     */
    private static boolean reCalculateAmountOfEmojisInRow = false;

    private static final int FIXED_ROWS = 3;
    /**
     * Emojis per page, a multiple of FIXED_ROWS once computed; -1 means not computed yet.
     */
    private int iNumberOfEmojisInPage = -1;

    ArrayList<EmojisPageInCategoryPanel> iEmojisPages;
    ArrayList<EmojiObject> iFullEmojisList;
    private String iName;
    private int iCategoryType;

    private TextView iTitleTextView;
    private LinearLayout iMainView;


    /**
     * @param aContext - aContext
     * @param aEmojisList - emojis to display in this category panel
     * @param aName - name of this category panel
     * @param categoryType - category type from EmojisUtils
     * @param aWhatsappMode - should be true for whatsapp panel
     */
    public EmojisCategoryPanel(Context aContext, ArrayList<EmojiObject> aEmojisList, String aName, int categoryType, boolean aWhatsappMode) {
        super(aContext, 1, false, true, false, true);
        iFullEmojisList = new ArrayList<>(aEmojisList);
        iName = aName;
        iCategoryType = categoryType;
        iWhatsappMode = aWhatsappMode;
        // Must run before createPagesFromEmojisList, which divides by the page size.
        calculateNumberOfEmojisInPage();
        createPagesFromEmojisList();
        addPages();

        setLineIndicatorColors(0xFFFCCB36, 0xFF939393);

    }


    @Override
    public View onCreate(Bundle savedInstanceState) {
        iMainView = new LinearLayout(iContext);
        iMainView.setOrientation(LinearLayout.VERTICAL);

        iTitleTextView = createTitleTextView();
        iMainView.addView(iTitleTextView);
        iMainView.addView(super.onCreate(savedInstanceState));
        return iMainView;
    }


    private TextView createTitleTextView() {


        TextView retTv = new TextView(iContext);
        retTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getPixelsFromDps(iContext, TITLE_HEIGHT_DP)));
        retTv.setText(iName);
        retTv.setPadding(Utils.getPixelsFromDps(iContext, TITLE_HEIGHT_DP), Utils.getPixelsFromDps(iContext, 4f), 0,0);
        // This second setLayoutParams replaces the first, so the title ends up wrap_content high
        // rather than TITLE_HEIGHT_DP.
        retTv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

        retTv.setTextColor(0x8A000000);

        return retTv;
    }


    private void addPages() {
        for (EmojisPageInCategoryPanel page : iEmojisPages) {
            addPanel(page);
        }
    }


    private void createPagesFromEmojisList() {
        iEmojisPages = new ArrayList<>();

        // Rounds up: 50 emojis at 21 per page give 2 full pages plus 1 for the remaining 8, so 3
        // pages.
        int numberOfPages = iFullEmojisList.size() / iNumberOfEmojisInPage;

        if(iFullEmojisList.size() % iNumberOfEmojisInPage > 0) {
            numberOfPages++;
        }

        /* recent category (type 0) should always have 1 page only */
        if (iCategoryType == 0) {
            numberOfPages = Math.min(MAX_PAGES_IN_RECENTS_CATEGORY, numberOfPages);
        }

        // The i==0 term makes one page even for an empty list (firstIndex 0, lastIndex -1,
        // subList(0, 0)). In the example, pages cover indices 0-20, 21-41 and 42-49, each a
        // subList view backed by iFullEmojisList.
        for (int i=0 ; i==0 || i<numberOfPages ; i++) {
            int firstIndex = i * iNumberOfEmojisInPage;
            int lastIndex = Math.min((i + 1) * iNumberOfEmojisInPage, iFullEmojisList.size()) - 1;
            List<EmojiObject> listInPage = iFullEmojisList.subList(firstIndex, lastIndex + 1);
            int rows = FIXED_ROWS;
            // The page size is a multiple of FIXED_ROWS, so this divides exactly, e.g. 21 / 3 = 7
            // columns.
            int columns = iNumberOfEmojisInPage / FIXED_ROWS;

            EmojisPageInCategoryPanel newPage = new EmojisPageInCategoryPanel(iContext, listInPage, "page_number_" + i, rows, columns, iCategoryType, iWhatsappMode);
            newPage.setName("page " + i);
            iEmojisPages.add(newPage);
        }
    }


    private void calculateNumberOfEmojisInPage() {

        // iNumberOfEmojisInPage starts at -1 for every new instance, so the constructor's call
        // always computes.
        if (iNumberOfEmojisInPage == -1 || reCalculateAmountOfEmojisInRow) {

            reCalculateAmountOfEmojisInRow = false;

            DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();
            int scrWidth = metrics.widthPixels;

            int emojiTextSize = EMOJIS_SIZE_IN_DP + (Utils.isTabletLarge(iContext) ? EMOJIS_SIZE_EXTRA_FOR_TABLETS : 0);
            int emojiTextSizeDP = Utils.getPixelsFromDps(iContext, emojiTextSize);
            // Each emoji is given twice its size in width: if 25 dp comes back as 75 px on a 1080
            // px wide screen, 1080 / 150 = 7 per row, so 21 per page.
            int numberOfEmojisInARow = scrWidth / (emojiTextSizeDP * 2);
            iNumberOfEmojisInPage = numberOfEmojisInARow * FIXED_ROWS;

        }

    }

    int iLastPage = -1;

    @Override
    protected void onPageChanged(int oldPos, int newPos) {
        super.onPageChanged(oldPos, newPos);
        // Remembered so onStart can return to this page.
        iLastPage = newPos;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("emoji", "actual textview height is: " + iTitleTextView.getHeight());

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {

        // Restores only after a page change has been seen and once the pager exists, and before
        // the base class starts.
        if (iLastPage != -1) {
            if (iPager != null) {
                setCurrentPanelIndex(iLastPage, false);
            }
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * in case of adding/removing from "recents" category there is a need to regenerate the emoji textviews
     */
    public void refreshRecentCategory() {
        // Only the first page is refreshed, which for the recents category is its only page; the
        // parent must be an EmojisMainPanel or the cast throws.
        iEmojisPages.get(0).refreshPage(((EmojisMainPanel)getParent()).iEmojisRecentArray);
    }


    public void clearDrawables() {
        if (iWhatsappMode) { // drawables are cleared only in whatsapp mode
            for (EmojisPageInCategoryPanel page : iEmojisPages) {
                page.clearDrawables();
            }
        }
    }


}
