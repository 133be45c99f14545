/*
 * Hosts the GIF panel tree in an Activity: getPanel builds a GifMainGroup holding the trends,
 * categories and recent panels, and each Activity lifecycle callback is forwarded to the matching
 * do call on that group, while onSaveInstanceState passes its Bundle to onSaveState. GifMainGroup
 * puts a search button first in the tab row that broadcasts a GIF search request, sizes that
 * button to an even share of the row width on each layout change, and can switch to its category
 * panel with a chosen category.
 */
package com.evvofen.android.internal.panel.ginger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ViewUtils;

public class GifMainPanelActivity extends Activity {

    /* childs */
    private PanelGroup iGifPanelGroup;
    private GifRecentGridPanel iGifRecentGridPanel;
    private GifTrendsGridPanel iGifTrendsGridPanel;
    private GifCategoryGridPanel iGifCategoriesGridPanel;
    /**
     * Root panel, built in onCreate; every later lifecycle callback forwards to it.
     */
    private Panel iPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iPanel = getPanel(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        iPanel.doStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        iPanel.doResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        iPanel.doPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        iPanel.doStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        iPanel.doDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        iPanel.onSaveState(outState);
    }

    /**
     * Builds the tabbed group and its three panels and chooses dark or light icons from the
     * selected keyboard theme. Nothing here starts the panels; callers drive them through the do
     * lifecycle calls.
     */
    public static Panel getPanel(Context aContext) {
        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(aContext);
        GifMainGroup panelGroup = new GifMainGroup(aContext, 2, true, false, false);

        GifRecentGridPanel panelRecents = new GifRecentGridPanel(aContext);
        GifTrendsGridPanel panelTrends = new GifTrendsGridPanel(aContext);
        GifCategoryGridPanel panelCategories = new GifCategoryGridPanel(aContext);

        if(kbProps.isDark()) {
            panelRecents.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_recent_dark));
            panelTrends.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_trends_icon_dark));
            panelCategories.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_hashtag_dark));
        } else {
            panelRecents.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_recent_white));
            panelTrends.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_trends_icon_white));
            panelCategories.setIcon(aContext.getResources().getDrawable(R.drawable.giphy_hashtag_white));
        }

        // Added in the order trends, categories, recent; setNextCategoryToDisplay finds the
        // category panel by type, not by position.
        panelGroup.addPanel(panelTrends);
        panelGroup.addPanel(panelCategories);
        panelGroup.addPanel(panelRecents);

        return panelGroup;
    }


    public static class GifMainGroup extends PanelGroup implements View.OnLayoutChangeListener {

        private ImageButton btnSearch;

        public GifMainGroup(Context aContext, int aTabsStyle, boolean aIsTabsOnTop, boolean aIsShowIndictorLine, boolean aIsShowBackgroundColor) {
            super(aContext,aTabsStyle,aIsTabsOnTop,aIsShowIndictorLine,aIsShowBackgroundColor);
        }

        @Override
        public void addPanel(Panel aPanel) {
            super.addPanel(aPanel);
        }

        @Override
        public View onCreate(Bundle savedInstanceState) {
            View view = super.onCreate(savedInstanceState);

            // Without a tabs layout there is no search button, and this group never registers as a
            // layout listener.
            if (iTabsLayout != null) {
                btnSearch = new ImageButton(iContext);
                ViewUtils.setRippleBackground(btnSearch);

                // Index 0 puts the search button before the panel tabs.
                iTabsLayout.addView(btnSearch, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));


                // The icon is set after the button exists, because setSearchIconsForTheme does
                // nothing while btnSearch is null.
                setSearchIconsForTheme();

                iTabsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                /* the search button asks for the GIF search */
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BroadcastUtils.sendOnGifSearchButton(v.getContext(), "");
                    }
                });

                iTabsLayout.addOnLayoutChangeListener(this);
            }

            return view;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The search button takes an even share of the row: a 1080 px row with four children
            // gives 1080/4 = 270 px.
            final int panelWidth = (right - left);
            int buttonWidth = (panelWidth / iTabsLayout.getChildCount());

            btnSearch.getLayoutParams().width = buttonWidth;

        }

        private void setSearchIconsForTheme() {

            KBThemeProps kbProps = getProps();
            if (btnSearch != null) {
                btnSearch.setImageResource(kbProps.isDark()? R.drawable.search_emoji_icon_white : R.drawable.search_emoji_icon_black);
            }
        }

        private KBThemeProps getProps() {
            return ThemeProvider.getSelectedKeyboardThemeProps(iContext, true);
        }

        /**
         * Passes the category to the first GifCategoryGridPanel and selects its index; does
         * nothing if the group holds no category panel.
         */
        public void setNextCategoryToDisplay(String catName, boolean searchMode) {
            for (int i = 0; i < getPanelsCount(); i++) {
                if (getPanelAt(i) instanceof GifCategoryGridPanel) {
                    GifCategoryGridPanel gifCategoryPanel = (GifCategoryGridPanel) getPanelAt(i);
                    gifCategoryPanel.setNextCategoryToDisplay(catName, searchMode);
                    setCurrentPanelIndex(i, false);
                    break;
                }
            }

        }

    }

}
