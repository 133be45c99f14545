/*
 * Shows a whole emoji category as a title line above one horizontally scrolling RecyclerView grid
 * of three rows. The constructor numbers the copied emojis, works out how many fit on a
 * screen-wide page, and, except for recents, reorders each page-sized block so the grid, which
 * fills column by column, shows the block row by row. The adapter is attached in onStart and
 * removed in onStop; each cell is a FrameLayout holding a TextView, and its tag carries the emoji
 * text. A tap commits that text to the current input connection, records it in the parent's recent
 * array and reports usage.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.ginger.objects.EmojiObject;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * like Panel but for emojis will show multiple rows in each page with different designs for per tablet/phone
 *
 */
public class EmojisCategoryPanelSmooth extends Panel {

    private final String TAG = EmojisCategoryPanelSmooth.class.getSimpleName();

    public static final float TITLE_HEIGHT_DP = 16f;

    public static final int EMOJIS_SIZE_IN_DP = 25;
    public static final int EMOJIS_SIZE_EXTRA_FOR_TABLETS = 10;


    private static boolean reCalculateAmountOfEmojisInRow = false;

    private static final int FIXED_ROWS = 3;
    private int iNumberOfEmojisInPage = -1;

    ArrayList<EmojisPageInCategoryPanel> iEmojisPages;
    ArrayList<EmojiObject> iFullEmojisList;
    private String iName;
    private int iCategoryType;
    private boolean iWhatsappMode;
    private final boolean iIsRecent;
    int extraSizeForTablets;

    private TextView iTitleTextView;
    private LinearLayout iMainView;


    /**
     * @param aContext - aContext
     * @param aEmojisList - emojis to display in this category panel
     * @param aName - name of this category panel
     * @param categoryType - category type from EmojisUtils
     * @param aWhatsappMode - should be true for whatsapp panel
     */
    public EmojisCategoryPanelSmooth(Context aContext, ArrayList<EmojiObject> aEmojisList, String aName, int categoryType, boolean aWhatsappMode) {
        super(aContext);
        iFullEmojisList = new ArrayList<>(aEmojisList);

        // category type 0 is the recent category
        iIsRecent = categoryType == 0;
        // Numbers run from 1 in the order received, before any rearranging; the ArrayList copy
        // shares its EmojiObject instances with aEmojisList, so the caller's objects are numbered
        // too.
        for (int i = 0; i < iFullEmojisList.size(); i++) {
            iFullEmojisList.get(i).setEmojiNumber(i +1);
        }
        iName = aName;
        iCategoryType = categoryType;
        iWhatsappMode = aWhatsappMode;
        // Must precede arrangeEmojiOrder, which divides by the page size.
        calculateNumberOfEmojisInPage();
        // Recents keeps its received order, so the grid lays it out column by column.
        if (!iIsRecent) {
            arrangeEmojiOrder();

        }

        extraSizeForTablets = 0;
        if (Utils.isTabletLarge(aContext)) {
            extraSizeForTablets = EMOJIS_SIZE_EXTRA_FOR_TABLETS;
        }

        // Works on the caller's aEmojisList after the copy was taken; remove(i--) steps back so
        // the element shifted into slot i is checked as well.
        for (int i = 0; i < aEmojisList.size(); i++) {
            if (Utils.isEmpty(aEmojisList.get(i).getiEmojiText())) {
                aEmojisList.remove(i--);
            }
        }
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        iMainView = new LinearLayout(iContext);
        iMainView.setOrientation(LinearLayout.VERTICAL);

        iTitleTextView = createTitleTextView();
        iMainView.addView(iTitleTextView);
        iMainView.addView(createList(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return iMainView;
    }

    private RecyclerView iRecyclerView;
    private View createList() {

        iRecyclerView = (RecyclerView) getLayoutInflater().inflate(R.layout.recycler_view_with_horizontal_scrollbars, null);
        // In a horizontal GridLayoutManager the span count is the number of rows, so three rows
        // scroll sideways and items fill each column top to bottom.
        GridLayoutManager lm = new GridLayoutManager(iContext, FIXED_ROWS, LinearLayoutManager.HORIZONTAL, false);
        iRecyclerView.setLayoutManager(lm);
        return iRecyclerView;
    }


    private TextView createTitleTextView() {


        TextView retTv = new TextView(iContext);
        retTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getPixelsFromDps(iContext, TITLE_HEIGHT_DP)));
        retTv.setText(iName);
        retTv.setPadding(Utils.getPixelsFromDps(iContext, TITLE_HEIGHT_DP), Utils.getPixelsFromDps(iContext, 4f), 0,0);
        // This replaces the params set above, so the title is wrap_content high.
        retTv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

        retTv.setTextColor(0x8A000000);

        return retTv;
    }


    private void calculateNumberOfEmojisInPage() {

        if (iNumberOfEmojisInPage == -1 || reCalculateAmountOfEmojisInRow) {

            reCalculateAmountOfEmojisInRow = false;

            DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();
            int scrWidth = metrics.widthPixels;

            int emojiTextSize = EMOJIS_SIZE_IN_DP + (Utils.isTabletLarge(iContext) ? EMOJIS_SIZE_EXTRA_FOR_TABLETS : 0);
            int emojiTextSizeDP = Utils.getPixelsFromDps(iContext, emojiTextSize);
            // Twice the emoji size per cell: if 25 dp comes back as 75 px on a 1080 px wide
            // screen, 1080 / 150 = 7 per row, 21 per page.
            int numberOfEmojisInARow = scrWidth / (emojiTextSizeDP * 2);
            iNumberOfEmojisInPage = numberOfEmojisInARow * FIXED_ROWS;

        }

    }


    private void arrangeEmojiOrder() {



        ArrayList<EmojiObject> newArrange = new ArrayList<>();

        // Rounds up, e.g. 50 emojis at 21 per page give 3 pages.
        int numberOfPages = iFullEmojisList.size() / iNumberOfEmojisInPage;

        if(iFullEmojisList.size() % iNumberOfEmojisInPage > 0) {
            numberOfPages++;
        }



        // The i==0 term still runs once for an empty list, giving an empty subList and an empty
        // array.
        for (int i=0 ; i==0 || i<numberOfPages ; i++) {
            int firstIndex = i * iNumberOfEmojisInPage;
            int lastIndex = Math.min((i + 1) * iNumberOfEmojisInPage, iFullEmojisList.size()) - 1;
            List<EmojiObject> listInPage = iFullEmojisList.subList(firstIndex, lastIndex + 1);


            // Rounds up. On a page whose size is not a multiple of FIXED_ROWS, slots left unset
            // stay null and are added as they are. onBindViewHolder renders a null as an empty,
            // unclickable cell.
            int numberInRaw = (listInPage.size() + FIXED_ROWS - 1) / FIXED_ROWS;
            /**
             *  Array for vertical list
             */
            EmojiObject[] array = new EmojiObject[numberInRaw * FIXED_ROWS];

            // Reads each page in row order and writes it in column order, which the horizontal
            // grid then shows as rows. With 7 emojis numberInRaw is 3: row 0 moves sources 0,1,2
            // to slots 0,3,6, row 1 moves 3,4,5 to 1,4,7, and row 2 moves 6 to slot 2, leaving 5
            // and 8 null.
            for (int line = 0; line < FIXED_ROWS; line++) {
                for (int j = 0; j < numberInRaw; j++) {
                    int sourceIndex = numberInRaw * line + j;
                    if (sourceIndex < listInPage.size()) {
                        array[line + (j * FIXED_ROWS)] = listInPage.get(sourceIndex);
                    }
                }
            }
            // Only the last page can add nulls, since every full page holds a multiple of
            // FIXED_ROWS emojis.
            Collections.addAll(newArrange, array);
        }

        iFullEmojisList = newArrange;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    int iLastPage = -1;

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        // A fresh adapter is set on each start and dropped in onStop, so cells exist only while
        // started and a replaced list is read in full on the next start.
        iRecyclerView.setAdapter(new EmojiListAdapter());

        if (iLastPage != -1) {

        }


    }

    @Override
    public void onStop() {
        iRecyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
    }

    public void setCurrentPanelIndex(int pageSelected, boolean b) {
    }

    public void onPageSelected(int pageSelected) {
    }

    public void onPageChanged(int pageSelected) {
    }


    public void clearDrawables() {
        // Runs in any mode: the list loses its adapter and is removed from its parent view.
        iRecyclerView.setAdapter(null);
        ViewUtils.removeFromParent(iRecyclerView);
    }

    /**
     * in case of adding/removing from "recents" category there is a need to regenerate the emoji textviews
     */
    public void refreshRecentCategory() {
        if (iIsRecent) {
            // The rebuilt recent list is neither numbered nor rearranged; the adapter is notified
            // only while attached, otherwise the next onStart reads the new list.
            iFullEmojisList = EmojiObject.createObjectListForNormal(((EmojisMainPanel)getParent()).iEmojisRecentArray);
            if (iRecyclerView.getAdapter() != null) {
                iRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private FrameLayout createEmojiTextView() {


        FrameLayout retVal = new FrameLayout(iContext);

        TextView textView = new TextView(iContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        textView.setLayoutParams(params);
        textView.setTextColor(0xFF000000);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);


        float textOriginalSize = 0; // will default to normal size
        float resizeFactorOnLongEmojis = 1f;

        if (textOriginalSize == 0f) {
            // textOriginalSize is 0 here, so the size is always EMOJIS_SIZE_IN_DP plus the tablet
            // extra, 25 or 35 dp, times a factor of 1.
            textOriginalSize = EMOJIS_SIZE_IN_DP + extraSizeForTablets;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textOriginalSize * resizeFactorOnLongEmojis);

        int sidesPadding = Utils.getPixelsFromDps(iContext, 8f);
        textView.setPadding(sidesPadding, 0,sidesPadding, 0);

        Drawable background = iContext.getResources().getDrawable(R.drawable.btn_general_ginger);
        // A nonzero rippleBG is tried first; if the resource is missing it is reset to 0, which,
        // being static, sends later cells of every instance straight to the general background.
        if (!(rippleBG == 0)) {
            try {
                retVal.setBackgroundResource(rippleBG);
            } catch (Resources.NotFoundException e) {
                rippleBG = 0;
                ViewUtils.setBackground(retVal, background);
            }
        } else {
            ViewUtils.setBackground(retVal, background);
        }

        // One shared listener serves every cell and reads the emoji from the tag set in
        // onBindViewHolder.
        retVal.setOnClickListener(onItemClick);
        retVal.addView(textView);
        return retVal;
    }

    /**
     * Static background resource id shared by all instances; 0 means use btn_general_ginger.
     */
    static int rippleBG = 0;

    class EmojiViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final View viewParent;

        public EmojiViewHolder(View aItemView) {
            super(aItemView);
            viewParent = aItemView;
            // The first child is the TextView that createEmojiTextView adds as the frame's only
            // child.
            textView = (TextView) ((ViewGroup) itemView).getChildAt(0);
        }
    }

    View.OnClickListener onItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            CharSequence emojiText;
            InputConnection ic;
            ic = KeyboardController.getInstance().getCurrentInputConnection();

            // Without a current input connection a tap does nothing, not even recording a recent.
            if (ic != null) {

                emojiText = (CharSequence) v.getTag();

                // Ending composition first keeps commitText from replacing an in-progress
                // composing region; a cursor position of 1 puts the cursor after the emoji.
                ic.finishComposingText();
                ic.commitText(emojiText, 1);

                /* add to "recents" category */
                EmojisMainPanel mainPanel = ((EmojisMainPanel)EmojisCategoryPanelSmooth.this.getParent());
                RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_V2, iContext, emojiText.toString(), mainPanel.iEmojisRecentArray);
                mainPanel.notifyRecentChanged(false);

                AppController.getInstance().getUserUsageData().onEmojiUse.append(1f);
                String panelName = EmojisUtils.getCategoryName(iCategoryType);
                BIEvents.sendEmojiSelected(GingerCandidateView.iPackageName, panelName);

            }
        }
    };



    class EmojiListAdapter extends RecyclerView.Adapter<EmojiViewHolder> {


        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View emojiView = createEmojiTextView();
            EmojiViewHolder holder = new EmojiViewHolder(emojiView);
            return holder;
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder holder, int position) {

            EmojiObject emojiObject = iFullEmojisList.get(position);
            // Null padding slots become an empty string, which fails hasContent and leaves the
            // cell unclickable; the tag carries the same string to onItemClick.
            String s = emojiObject != null ? "" + emojiObject.getiEmojiText() : "";
            holder.textView.setText(s);
            boolean enableClick = Utils.hasContent(s);
            holder.viewParent.setClickable(enableClick);
            holder.viewParent.setTag(s);
        }

        @Override
        public int getItemCount() {
            // The count includes null padding slots, so blank cells keep their grid positions.
            return iFullEmojisList.size();
        }
    }

    public void scrollToStart() {
        if (iRecyclerView != null) {
            iRecyclerView.scrollToPosition(0);
        }
    }

    public void scrollToEnd() {
        if (iRecyclerView != null) {
            // Targets the last list position, which after rearranging may be a null padding slot.
            iRecyclerView.scrollToPosition(iFullEmojisList.size() - 1);
        }
    }
}
