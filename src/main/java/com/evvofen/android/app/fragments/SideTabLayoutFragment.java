/*
 * Hosts an array of BaseFragments as pages of a ViewPager under a scrollable TabLayout. The view
 * is inflated and the pager built only when reuseContentView returns null; otherwise the earlier
 * view and pager are kept. A tab listener moves the pager and sends a usage event, while a
 * page-change listener keeps the selected tab in step with swipes. scrollToFragment jumps to a
 * page by matching fragment names.
 */
package com.evvofen.android.app.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.object.SideFragmentPagerAdapter;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.page.R;

public class SideTabLayoutFragment extends BaseFragment {
    private static final String TAG = SideTabLayoutFragment.class.getSimpleName();

    BaseFragment[] iFragmentsList;
    SideFragmentPagerAdapter iSideFragmentPagerAdapter;
    ViewPager iViewPager;

    public SideTabLayoutFragment(MainActivity aMainActivity, BaseFragment[] iSideFragmentsArray) {
        super(aMainActivity);
        iFragmentsList = iSideFragmentsArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = reuseContentView();
        if (view == null) {
            iContentView = inflater.inflate(R.layout.fragment_side_tablayout, container, false);

            initTabLayout();

            view = iContentView;
        }

        return view;
    }


    private void initTabLayout() {
        iSideFragmentPagerAdapter = new SideFragmentPagerAdapter(getChildFragmentManager(), iFragmentsList);

        iViewPager = (ViewPager) findViewById(R.id.side_viewpager);
        iViewPager.setAdapter(iSideFragmentPagerAdapter);


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.primary_color_disabled), getResources().getColor(renlevik.games.pong.R.color.primary_color));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Creates one tab per adapter page, using the adapter's page titles.
        tabLayout.setTabsFromPagerAdapter(iViewPager.getAdapter());

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab selection sends a usage event from the "LandscapeMenu" source before
                // moving the pager to that page.
                BIEvents.sendAppToolsUsage(getToolName(tab.getText(), tab.getPosition()), "LandscapeMenu");
                iViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Keeps the tab indicator in step when the user swipes between pages.
        iViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    private String getToolName(CharSequence text, int position) {
        // Positions 0 to 3 map to fixed tool names, and any later position uses the tab text; for
        // example, position 2 gives "WordDefinitions".
        return position == 0 ? "Favorites" : position == 1 ? "Translation" : position == 2 ? "WordDefinitions" : position == 3 ? "Synonyms" : (String) text;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Matches the first fragment with an equal name and falls back to page 0 when none matches;
     * nothing happens before the pager is built.
     */
    public void scrollToFragment(BaseFragment fragment) {
        int scrollTo = 0;
        for (int i = 0; i < iFragmentsList.length; i++) {
            if (iFragmentsList[i].getFragmentName().equals(fragment.getFragmentName())) {
                scrollTo = i;
                break;
            }
        }
        if (iViewPager != null) {
            iViewPager.setCurrentItem(scrollTo, true);
        }

    }

    @Override
    public int getSoftInputMode() {
        // Pans the window instead of resizing it and leaves the keyboard state unchanged.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
    }
}
