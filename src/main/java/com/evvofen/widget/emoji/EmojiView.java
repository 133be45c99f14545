/*
 * Provides a keyboard emoji panel: a FrameLayout that inflates a layout with a row of category
 * tabs above a ViewPager whose pages come from iEmojiCategoryArray, each page being one GridView.
 * Three parallel lists of tab icons, tab buttons and indicator lines share one index per category,
 * so a tab tap and a page swipe each drive the other and both update the same highlight state.
 * setTheme applies theme-provider colors and dark or light tab icons after the views are bound.
 * Static helpers decide whether every category holds enough emojis, report a shortfall at most
 * once per install, and map emoji code points to drawable resource ids by trying several name
 * patterns.
 */
package com.evvofen.widget.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.common.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.emoji.EmojiWhatsappConst;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiView extends FrameLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = EmojiView.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Minimum entry count each of the six categories needs for isEmojiAvailable to return true.
     */
    private static final int EMOJI_LIMIT_FOR_TAB = 14;

    private RelativeLayout btnEmojiRecent;
    private RelativeLayout btnEmojiPeople;
    private RelativeLayout btnEmojiNature;
    private RelativeLayout btnEmojiObjects;
    private RelativeLayout btnEmojiPlaces;
    private RelativeLayout btnEmojiSymbols;
    private RelativeLayout btnEmojiSmiles;
    private ImageView imageEmojiRecent;
    private ImageView imageEmojiPeople;
    private ImageView imageEmojiNature;
    private ImageView imageEmojiObjects;
    private ImageView imageEmojiPlaces;
    private ImageView imageEmojiSymbols;
    private ImageView imageEmojiSmiles;
    /**
     * Icons, buttons and indicator lines are kept index-aligned: position i in each list is the
     * same category and the same ViewPager page.
     */
    private ArrayList<ImageView> iImageEmojisSelectArray;
    private ArrayList<RelativeLayout> iBtnEmojisSelectArray;
    private ArrayList<View> iIndicatorLinesArray;
    private int indicatorLineNormalColor;
    private int indicatorLineSelectedColor;
    private boolean isOnDarkTheme;

    private final int EMOJIS_ASCII_ITEM_WIDTH_IN_DP = 48;
    private final int EMOJIS_ASCII_ITEM_HEIGHT_IN_DP= 48;
    private final int EMOJIS_ASCII_SIZE_IN_DP = 20;
    private final int EMOJIS_ITEM_HEIGHT_IN_DP = 48;
    private final int EMOJIS_ITEM_WIDTH_IN_DP = 48;
    private final int EMOJIS_SIZE_IN_DP = 25;
    private final int EMOJIS_SIZE_EXTRA_FOR_TABLETS = 10;

    /**
     * Extra dp added to grid cell width; 0 on phones, 10 on large tablets, 20 on extra-large ones.
     */
    private int extraSizeForTablets = 0;
    private ArrayList<EmojiCategory> iEmojiCategoryArray;
    private ArrayList<String> iEmojisRecentArray;
    private ViewPager iViewPager;
    private Context iContext;
    private View iView;
    /**
     * Preference key recording that the shortfall report has already been sent from this install.
     */
    private static final String UNAVAILABLE_EMOJIS_PREF_NAME = "sentEmojiUnavailableForSplunk";

    private GridViewAdapter iGridViewRecentAdapter;
    private GridViewAdapter iGridViewSmilesAdapter;

    /**
     * Static flag read by isEmojiLoaded; shared across every EmojiView instance.
     */
    private static boolean EMOJI_LOADED = false;

    private OnEmojiClickListener iListener;

    private ArrayList<String> iEmojisRecentWhatsappArray;

    /**
     * Static and public, so it is shared by all instances and reset to false by each constructor.
     */
    public static boolean isWhatsappEmojis = false;

    /**
     * Static categories shared across instances; isEmojiAvailable and the shortfall report
     * dereference them, so they must be non-null before either runs.
     */
    private static EmojiCategory peopleCategory = null;
    private static EmojiCategory objectsCategory = null;
    private static EmojiCategory natureCategory = null;
    private static EmojiCategory placesCategory = null;
    private static EmojiCategory symbolsCategory = null;
    private static EmojiCategory smilesCategory = null;

    private static EmojiCategory peopleWhatsappCategory = null;
    private static EmojiCategory objectsWhatsappCategory = null;
    private static EmojiCategory natureWhatsappCategory = null;
    private static EmojiCategory placesWhatsappCategory = null;
    private static EmojiCategory symbolsWhatsappCategory = null;

    private static final boolean ENABLE_WHATSAPP_EMOJIS = false;
    /**
     * Per-process guard so the shortfall report and its preference lookup happen at most once per
     * run.
     */
    private static boolean sentSplunkOnFailed = false;
    public interface OnEmojiClickListener {
        void onEmojiClick(String aEmojiString,boolean whatsappEmoji,String emojiName);
    }

    public void setOnEmojiClickListener(OnEmojiClickListener aListener) {
        iListener = aListener;
    }

    /**
     * Builds the panel: sizes, recent list, inflated views, tab lists, pager and theme, in that
     * order, because setTheme reads views and lists created by the earlier steps.
     */
    public EmojiView(Context aContext) {
        super(aContext);
        isWhatsappEmojis = false;
        extraSizeForTablets = 0;
        if (Utils.isTabletLarge(aContext)) {
            extraSizeForTablets = EMOJIS_SIZE_EXTRA_FOR_TABLETS;
        }

        // Doubling only affects a device already flagged large: for example, large and extra-large
        // gives 10 * 2 = 20, while extra-large alone keeps 0 * 2 = 0.
        if (Utils.isTabletXLarge(aContext)) {
            extraSizeForTablets *= 2;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);

        iContext = aContext;

        // Must run after iContext is assigned, because loadEmojisRecent passes iContext to
        // RecentUtils.
        iEmojisRecentArray = loadEmojisRecent();
        iEmojiCategoryArray = new ArrayList<EmojiCategory>();

        LayoutInflater lInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iView = lInflater.inflate(R.layout.emojis_layout, null);
        setLayout();

        addView(iView);

        // The first branch drops the smiles tab from the selection lists so indices line up with
        // one fewer category; the other branch puts it back only if absent, so it is never
        // duplicated.
        if (isWhatsappEmojis) {
            iImageEmojisSelectArray.remove(imageEmojiSmiles);
            iBtnEmojisSelectArray.remove(btnEmojiSmiles);

            setPagingDataWhatsapp(aContext);
        } else {
            if (!iImageEmojisSelectArray.contains(imageEmojiSmiles)) {
                iImageEmojisSelectArray.add(imageEmojiSmiles);
            }
            if (!iBtnEmojisSelectArray.contains(btnEmojiSmiles)) {
                iBtnEmojisSelectArray.add(btnEmojiSmiles);
            }

            setPagingDataNormal(aContext);
        }

        iViewPager = (ViewPager) iView.findViewById(R.id.pager);
        // ViewPager treats a limit below 1 as 1, so one page on each side of the current one stays
        // attached.
        iViewPager.setOffscreenPageLimit(0);

        PagesAdapter lAdapter = new PagesAdapter();
        iViewPager.setAdapter(lAdapter);
        iViewPager.setOnPageChangeListener(this);

        // Restores the page chosen by any earlier instance; if no page was ever selected the
        // static Integer is null and unboxing throws, and the catch leaves the pager on page 0.
        if (allEmojisMode(aContext)) {
            try {
                iViewPager.setCurrentItem(sRecentCategoryPosition);
                iImageEmojisSelectArray.get(sRecentCategoryPosition).setSelected(true);
            } catch (Throwable t) {
            }
        }

        setTheme(true);
    }

    /**
     * Binds the tab views by id and fills the three index-aligned lists in the fixed order recent,
     * people, nature, objects, places, symbols, smiles, which is also the page order the pager
     * uses.
     */
    private void setLayout() {
        imageEmojiRecent = (ImageView) iView.findViewById(R.id.imageEmojiRecent);
        imageEmojiPeople = (ImageView) iView.findViewById(R.id.imageEmojiPeople);
        imageEmojiNature = (ImageView) iView.findViewById(R.id.imageEmojiNature);
        imageEmojiObjects = (ImageView) iView.findViewById(R.id.imageEmojiObjects);
        imageEmojiPlaces = (ImageView) iView.findViewById(R.id.imageEmojiPlaces);
        imageEmojiSymbols = (ImageView) iView.findViewById(R.id.imageEmojiSymbols);
        imageEmojiSmiles = (ImageView) iView.findViewById(R.id.imageEmojiSmiles);

        btnEmojiRecent = (RelativeLayout) iView.findViewById(R.id.btnEmojiRecent);
        btnEmojiPeople = (RelativeLayout) iView.findViewById(R.id.btnEmojiPeople);
        btnEmojiNature = (RelativeLayout) iView.findViewById(R.id.btnEmojiNature);
        btnEmojiObjects = (RelativeLayout) iView.findViewById(R.id.btnEmojiObjects);
        btnEmojiPlaces = (RelativeLayout) iView.findViewById(R.id.btnEmojiPlaces);
        btnEmojiSymbols = (RelativeLayout) iView.findViewById(R.id.btnEmojiSymbols);
        btnEmojiSmiles = (RelativeLayout) iView.findViewById(R.id.btnEmojiSmiles);

        iImageEmojisSelectArray = new ArrayList<ImageView>();
        iBtnEmojisSelectArray = new ArrayList<RelativeLayout>();

        iImageEmojisSelectArray.add(imageEmojiRecent);
        iImageEmojisSelectArray.add(imageEmojiPeople);
        iImageEmojisSelectArray.add(imageEmojiNature);
        iImageEmojisSelectArray.add(imageEmojiObjects);
        iImageEmojisSelectArray.add(imageEmojiPlaces);
        iImageEmojisSelectArray.add(imageEmojiSymbols);
        iImageEmojisSelectArray.add(imageEmojiSmiles);


        iBtnEmojisSelectArray.add(btnEmojiRecent);
        iBtnEmojisSelectArray.add(btnEmojiPeople);
        iBtnEmojisSelectArray.add(btnEmojiNature);
        iBtnEmojisSelectArray.add(btnEmojiObjects);
        iBtnEmojisSelectArray.add(btnEmojiPlaces);
        iBtnEmojisSelectArray.add(btnEmojiSymbols);
        iBtnEmojisSelectArray.add(btnEmojiSmiles);

        // Every tab button routes to onClick, which finds the tab by comparing view identity
        // against this list.
        for (View v : iBtnEmojisSelectArray) {
            v.setOnClickListener(this);
        }

        iIndicatorLinesArray = new ArrayList<View>();
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine2));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine3));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine4));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine5));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine6));
        iIndicatorLinesArray.add(iView.findViewById(R.id.indicatorLine7));
    }

    /**
     * Edits the layout params set in the constructor in place, so they must already exist; the new
     * height takes effect on the next layout pass.
     */
    public void setLayoutHeight(int aHeight) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = aHeight;
    }

    public void setLayoutWidth(int aWidth) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = aWidth;
    }

    public static boolean isEmojiLoaded() {
        return EMOJI_LOADED;
    }

    /**
     * Returns false below API 14, otherwise checks the six categories in order and stops at the
     * first with fewer than 14 entries; for example people with 13 triggers the report and returns
     * false without checking the rest.
     */
    public synchronized static boolean isEmojiAvailable(Context aContext) {
        if (Build.VERSION.SDK_INT < 14) {
            return false;
        }

        if (peopleCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }
        if (objectsCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }
        if (natureCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }
        if (placesCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }
        if (symbolsCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }
        if (smilesCategory.iEmojiList.size() < EMOJI_LIMIT_FOR_TAB) {
            sendEmojiUnavailableForSplunk(aContext);
            return false;
        }

        return true;
    }

    /**
     * Two guards keep this to one report: the static flag stops repeats in the same process, and
     * the boolean in the "emoji-pref" preferences stops repeats across restarts.
     */
    private static void sendEmojiUnavailableForSplunk(Context aContext) {
        if (sentSplunkOnFailed) {
            return;
        }

        SharedPreferences pref = aContext.getSharedPreferences("emoji-pref", Context.MODE_PRIVATE);
        boolean sentSplunkOnPrefs = pref.getBoolean(UNAVAILABLE_EMOJIS_PREF_NAME, false);

        if (sentSplunkOnPrefs) {
            sentSplunkOnFailed = true;
            return;
        }


        // Both marks are set before the alert is built, so a failure while building or sending
        // does not lead to a second attempt.
        sentSplunkOnFailed = true;
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(UNAVAILABLE_EMOJIS_PREF_NAME, true);
        edit.commit();

        // Each category's count is stored as a string under its category key; the whole object is
        // sent as one string under "categories" with the event name "emojiReport".
        JSONObject emojis = new JSONObject();
        try {
            emojis.put("people", String.valueOf(peopleCategory.iEmojiList.size()));
            emojis.put("objects", String.valueOf(objectsCategory.iEmojiList.size()));
            emojis.put("nature", String.valueOf(natureCategory.iEmojiList.size()));
            emojis.put("places", String.valueOf(placesCategory.iEmojiList.size()));
            emojis.put("symbols", String.valueOf(symbolsCategory.iEmojiList.size()));
            emojis.put("smiles", String.valueOf(smilesCategory.iEmojiList.size()));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("categories", emojis.toString());
        SplunkAlert.getInstance().sendAlert("emojiReport", payload);
    }

    /**
     * Shows the top panel and hides the upper separator line for this mode; no pages are built
     * here.
     */
    private void setPagingDataWhatsapp(Context aContext) {
        iView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
        iView.findViewById(R.id.upperLineEmoji).setVisibility(View.GONE);
    }

    /**
     * Empties the category list, so the pager reports zero pages until categories are added again.
     */
    private void setPagingDataNormal(Context aContext) {

        if (iEmojiCategoryArray != null && iEmojiCategoryArray.size() > 0) {
            iEmojiCategoryArray.clear();
        }
    }

    /**
     * Builds one page grid whose column count follows from the width: AUTO_FIT fits as many cells
     * as the width allows and STRETCH_COLUMN_WIDTH spreads leftover space across them. For
     * example, 48 dp plus 10 on a large tablet at density 2 gives 116 px columns.
     */
    private GridView createGridView(boolean aIsAsciiEmoji) {
        GridView lGridView = new GridView(iContext);
        if (aIsAsciiEmoji) {
            lGridView.setColumnWidth(pxFromDp(EMOJIS_ASCII_ITEM_WIDTH_IN_DP + extraSizeForTablets));
        } else {
            lGridView.setColumnWidth(pxFromDp(EMOJIS_ITEM_WIDTH_IN_DP + extraSizeForTablets));
        }
        lGridView.setNumColumns(GridView.AUTO_FIT);
        lGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        lGridView.setGravity(Gravity.CENTER);
        lGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lGridView.setPadding(0, 0, 0, 0);
        lGridView.setVerticalSpacing(pxFromDp(4));

        return lGridView;
    }

    public void onClick(View aView) {
        chooseEmojisCategory(aView);
    }

    /**
     * Highlights the tapped tab, recolors every indicator line and moves the pager; a page change
     * then also fires onPageSelected, which reapplies the same highlight and stores the position.
     */
    private void chooseEmojisCategory(View aView) {
        for (int i = 0; i < iBtnEmojisSelectArray.size(); i++) {
            if (aView == iBtnEmojisSelectArray.get(i)) {
                iImageEmojisSelectArray.get(i).setSelected(true);
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineSelectedColor);
                iViewPager.setCurrentItem(i);
            } else {
                iImageEmojisSelectArray.get(i).setSelected(false);
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineNormalColor);
            }
        }
    }

    /**
     * Same highlight logic as a tab tap, driven by page index instead of the tapped view, and
     * without moving the pager.
     */
    private void setEmojisCategoryButtonsByPosition(int aPosition) {
        for (int i = 0; i < iBtnEmojisSelectArray.size(); i++) {
            if (aPosition == i) {
                iImageEmojisSelectArray.get(i).setSelected(true);
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineSelectedColor);
            } else {
                iImageEmojisSelectArray.get(i).setSelected(false);
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineNormalColor);
            }
        }
    }

    /**
     * Recolors the indicator lines from the icons' current selected state; setTheme calls it after
     * loading new colors so the highlight survives a theme change.
     */
    private void setIndicatorsColor() {
        for (int i = 0; i < iBtnEmojisSelectArray.size(); i++) {
            if (iImageEmojisSelectArray.get(i).isSelected()) {
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineSelectedColor);
            } else {
                iImageEmojisSelectArray.get(i).setSelected(false);
                iIndicatorLinesArray.get(i).setBackgroundColor(indicatorLineNormalColor);
            }
        }
    }


    /**
     * Serves the prebuilt GridView of each category as a pager page instead of creating new views.
     */
    class PagesAdapter extends PagerAdapter {

        public PagesAdapter() {
        }

        /**
         * Page count equals the number of categories currently in iEmojiCategoryArray.
         */
        @Override
        public int getCount() {
            return iEmojiCategoryArray.size();
        }

        /**
         * Identity check works because instantiateItem returns the page view itself as the key
         * object.
         */
        @Override
        public boolean isViewFromObject(View aView, Object aObj) {
            return (aView == aObj);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        }

        /**
         * Marks the grid's adapter as initialized before attaching it, so the grid reports its
         * real item count only once its page is in the pager.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ((GridViewAdapter)iEmojiCategoryArray.get(position).iGridView.getAdapter()).init = true;
            ((ViewPager) collection).addView(iEmojiCategoryArray.get(position).iGridView);
            // The same GridView instance is returned each time, so destroyItem must have detached
            // it before it can be added again.
            return iEmojiCategoryArray.get(position).iGridView;
        }

        /**
         * Detaches the page while holding this view's monitor.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            synchronized (EmojiView.this) {
                ((ViewPager) container).removeView((View) object);
            }
        }

    }

    /**
     * Adapter over one category's emoji list; its count stays 0 until the pager first instantiates
     * the page.
     */
    class GridViewAdapter extends BaseAdapter {
        EmojiCategory iEmojiCategory;
        /**
         * Set by PagesAdapter.instantiateItem; gates getCount.
         */
        boolean init = false;

        public GridViewAdapter(EmojiCategory aEmojiCategory) {
            this.iEmojiCategory = aEmojiCategory;
        }

        public int getCount() {
            return (!init) ? 0 : iEmojiCategory.iEmojiList.size();
        }

        /**
         * Returns the position itself rather than the emoji string.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }
    }

    /**
     * Stores the dark flag, colors the top panel and separator from the selected keyboard theme,
     * alternates page backgrounds, then loads indicator colors and tab icons for the chosen
     * variant.
     */
    public void setTheme(boolean aDark) {
        isOnDarkTheme = aDark;
        Resources res = iContext.getResources();

        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

        iView.findViewById(R.id.topPanel).setBackgroundColor(kbProps.getColor("emojisTopPanel"));
        iView.findViewById(R.id.upperLineEmoji).setBackgroundColor(kbProps.getColor("emojisTopPanel"));
        setEmojisBackground(kbProps.getColor("emojisBackgroundState1"), kbProps.getColor("emojisBackgroundState2"));
        
        if (aDark) {
        	Pref.init(getContext());
        	
            indicatorLineNormalColor = res.getColor(R.color.speed_dial_lbl_normal_color_dark);
            indicatorLineSelectedColor = res.getColor(R.color.speed_dial_lbl_selected_color_dark);

            imageEmojiRecent.setBackgroundResource(R.drawable.giphy_recent_dark);
            imageEmojiPeople.setBackgroundResource(R.drawable.emoji_2_dark);
            imageEmojiNature.setBackgroundResource(R.drawable.emoji_3_dark);
            imageEmojiObjects.setBackgroundResource(R.drawable.emoji_4_dark);
            imageEmojiPlaces.setBackgroundResource(R.drawable.emoji_5_dark);
            imageEmojiSymbols.setBackgroundResource(R.drawable.emoji_6_dark);
            imageEmojiSmiles.setBackgroundResource(R.drawable.emoji_7_dark);
        } else {
        	
            indicatorLineNormalColor = res.getColor(R.color.speed_dial_lbl_normal_color_light);
            indicatorLineSelectedColor = res.getColor(R.color.speed_dial_lbl_selected_color_light);
            
            imageEmojiRecent.setBackgroundResource(R.drawable.giphy_recent_white);
            imageEmojiPeople.setBackgroundResource(R.drawable.emoji_2_white);
            imageEmojiNature.setBackgroundResource(R.drawable.emoji_3_white);
            imageEmojiObjects.setBackgroundResource(R.drawable.emoji_4_white);
            imageEmojiPlaces.setBackgroundResource(R.drawable.emoji_5_white);
            imageEmojiSymbols.setBackgroundResource(R.drawable.emoji_6_white);
            imageEmojiSmiles.setBackgroundResource(R.drawable.emoji_7_white);
        }


        // Must follow the color assignments above, since it paints lines with
        // indicatorLineNormalColor and indicatorLineSelectedColor.
        setIndicatorsColor();

        // Both adapters are refreshed only if they exist; the recent one also requires
        // isEmojiAvailable to return true.
        if (iGridViewSmilesAdapter != null) {
            iGridViewSmilesAdapter.notifyDataSetChanged();
        }

        if (allEmojisMode(iContext) && iGridViewRecentAdapter != null) {
            iGridViewRecentAdapter.notifyDataSetChanged();
        }
    }
    
    public boolean isOnDarkTheme() {
    	return isOnDarkTheme;
    }

    /**
     * Alternates by page index: even pages get the first color and odd pages the second, so page 0
     * gets emojisBackgroundState1 and page 1 gets emojisBackgroundState2.
     */
    private void setEmojisBackground(int aColorA, int aColorB) {
        for (int i = 0; i < iEmojiCategoryArray.size(); i++) {
            iEmojiCategoryArray.get(i).iGridView.setBackgroundColor((i % 2 == 0) ? aColorA : aColorB);
        }
    }

    private ArrayList<String> loadEmojisRecent() {
        return RecentUtils.loadRecent(RecentUtils.TYPE_EMOJI, iContext);
    }

    private ArrayList<String> loadEmojisWhatsappRecent() {
        return RecentUtils.loadRecent(RecentUtils.TYPE_EMOJI_WHATSAPP, iContext);
    }

    /**
     * Picks the recent-list type and in-memory list by the static isWhatsappEmojis flag, so the
     * same emoji string can be tracked separately in the two recent lists.
     */
    private void addEmojiToRecent(String aEmojiString) {
        if (isWhatsappEmojis) {
            RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_WHATSAPP, iContext, aEmojiString ,iEmojisRecentWhatsappArray);
        } else {
            RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI, iContext, aEmojiString ,iEmojisRecentArray);
        }
    }

    /**
     * Truncates toward zero: 25 dp at density 1.5 is 37.5, which becomes 37 px.
     */
    private int pxFromDp(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Last selected page, shared by all instances; null until onPageSelected first runs, which the
     * constructor's catch relies on.
     */
    private static Integer sRecentCategoryPosition;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tabs in sync with swipes and remembers the page for the next instance.
     */
    @Override
    public void onPageSelected(int aPosition) {
        setEmojisCategoryButtonsByPosition(aPosition);
        sRecentCategoryPosition = aPosition;
    }

    private boolean allEmojisMode(Context aContext){
        return isEmojiAvailable(aContext);
    }

    private void addTestWebView(Context aContext) {
        WebView lWebView = new WebView(aContext);

        lWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        lWebView.setWebViewClient(new WebViewClient());
        lWebView.getSettings().setJavaScriptEnabled(true);
        addView(lWebView);
        lWebView.loadUrl("http://games.mi9.com/play_android-soccer/");
    }

    ////Whatsapp Helpers
    private static HashMap<String, Integer> iWhatsappRes = new HashMap<String, Integer>();

    /**
     * Replaces the static map, then maps every entry of the five category lists to a drawable id;
     * these categories must be non-null, and an entry that appears twice keeps the id from its
     * last lookup.
     */
    private static void loadWhatsappEmojis(Context context) {
        iWhatsappRes = new HashMap<String, Integer>();

        loadSingleWhatsappData(context, peopleWhatsappCategory.iEmojiList);
        loadSingleWhatsappData(context, objectsWhatsappCategory.iEmojiList);
        loadSingleWhatsappData(context, natureWhatsappCategory.iEmojiList);
        loadSingleWhatsappData(context, placesWhatsappCategory.iEmojiList);
        loadSingleWhatsappData(context, symbolsWhatsappCategory.iEmojiList);
    }

    private static void loadSingleWhatsappData(Context aContext,List<String> WhatsappData) {
        Iterator<String> iterator = WhatsappData.iterator();

        while (iterator.hasNext()) {
            String uniCode =  iterator.next();
            int resId = getWhatsappResIdFromName(aContext, uniCode);
            iWhatsappRes.put(uniCode, resId);

        }
    }

    /**
     * Derives two candidate codes from the first code point and tries six drawable names in order,
     * bare hex, then "em_" plus hex, then "st" plus hex, each for the code point and then the
     * converted code, keeping the first id that isValidWhatsappResId accepts.
     */
    private static int getWhatsappResIdFromName(Context aContext, String aName) {
        int codePoint = getCodePointFromUnicode(aName);
        int emojiCode = EmojiWhatsappConst.unicodeToEmojiCode(codePoint);
        // if there is no Emoji code for that unicode- the conversion code will return
        // the same int
        if (emojiCode == codePoint) {
            emojiCode = EmojiWhatsappConst.emojiCodeToUnicode(codePoint);
        }

        // Every later attempt runs only while the current id is still rejected, so the first
        // accepted name wins and the rest are skipped.
        int resId = tryToGetResourceId(aContext, "", codePoint);
        if (!EmojiWhatsappConst.isValidWhatsappResId(resId)) {
            resId = tryToGetResourceId(aContext, "", emojiCode);
        }

        if (!EmojiWhatsappConst.isValidWhatsappResId(resId)) {
            resId = tryToGetResourceId(aContext, "em_", codePoint);
        }
        if (!EmojiWhatsappConst.isValidWhatsappResId(resId)) {
            resId = tryToGetResourceId(aContext, "em_", emojiCode);
        }

        if (!EmojiWhatsappConst.isValidWhatsappResId(resId)) {
            resId = tryToGetResourceId(aContext, "st", codePoint);
        }

        if (!EmojiWhatsappConst.isValidWhatsappResId(resId)) {
            resId = tryToGetResourceId(aContext, "st", emojiCode);
        }

        return resId;
    }


    /**
     * Builds the name from the prefix and lowercase hex: prefix "em_" with code 0x1F600 looks up
     * "em_1f600" among this package's drawables; getIdentifier returns 0 when no such resource
     * exists.
     */
    private static int tryToGetResourceId(Context aContext, String prefix, int code) {
        String emojiResourceName = prefix + Integer.toHexString(code);
        return aContext.getResources().getIdentifier(emojiResourceName, "drawable", aContext.getPackageName());
    }

    /**
     * Only the first code point is used, so any later characters in the string are ignored; an
     * empty or null string throws inside the try, and the method returns 0.
     */
    private static int getCodePointFromUnicode(String aUniCode) {
        int cCode = 0;
        try {
            cCode = aUniCode.codePointAt(0);
        } catch (Exception e) {

        }
        return cCode;
    }

}
