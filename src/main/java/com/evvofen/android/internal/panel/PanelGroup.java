/*
 * Hosts child panels as pages of a view pager and adds a row of tabs: the support library's tab
 * strip, or clickable text or icon tabs, each with an optional indicator line. A panel's page view
 * enters the pager through the inner adapter. The adapter starts a panel when its page is added
 * and stops it when the page is destroyed, and tracks it in the started list. Page callbacks then
 * pause the shown panel and resume the newly shown one, while onPageChanged and onPageScrolled
 * recolor the tabs. Panels must be added before onCreate, because the tabs are built once from the
 * panel list at that point.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Panel which hosts child panels in a view pager, with optional tabs
 * (native strip, text tabs or icon tabs).
 */
public class PanelGroup extends Panel implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private static final boolean DBG = true;
	private static final String TAG = PanelGroup.class.getSimpleName();

	/**
	 * Tab styles picked through the constructors; the native style uses the pager's own tab strip,
	 * and the other two build one clickable tab per panel in onCreate.
	 */
	public static final int TAB_STYLE_NATIVE = 0;
	public static final int TAB_STYLE_STATIC_TEXT = 1;
	public static final int TAB_STYLE_STATIC_ICON = 2;

	protected CustomViewPager iPager;

	private int iTabStyle = TAB_STYLE_NATIVE;
	private boolean iIsShowIndicatorLine = false;
	private boolean iIsShowBackgroundColor = true;
	private boolean iHideTabs = false;
	protected boolean iIsTabsOnTop = true;
	/**
	 * -1 means no page has been reported yet; the first onPageScrolled call treats it as the
	 * initial selection.
	 */
	private int iLastPos = -1;
	private int lineIndicatorColor = Color.WHITE;
	private int lineIndicatorUnselectedColor = Color.TRANSPARENT;

	private PanelsAdapter iAdapter;
	private KBThemeProps iKbProps;
	private Resources iResources;
	protected LinearLayout iTabsLayout;

	/**
	 * Lets refreshColors find the custom tabs container again by id; the native style never
	 * assigns it.
	 */
	public final int TABS_LAYOUT_ID = 33445566;
	
	private int indicatorLineHeight;
	private int indicatorColorSelected;
	private int indicatorColorNormal;
	private int imageBackgroundColorNormal;
	private int imageBackgroundColorSelected;
	/**
	 * Both values are 0 until the first scroll with indicators measures them; after that they stay
	 * cached.
	 */
	private int iTransitionTabSize = 0;
	private int iTransitionWidth = 0;
	protected LinearLayout parentLayout;
	/**
	 * Read only in onCreate, so a subclass must change it before onCreate runs.
	 */
	protected int iOffscreenPageLimit = 1;

	/**
	 * The single child panel whose pause and resume follow the group's own; null before the first
	 * page is reported.
	 */
	private Panel iResumedPanel;
	private ArrayList<Panel> iPanels = new ArrayList<Panel>();
	/**
	 * Panels whose pages the adapter has instantiated and not yet destroyed; group start and stop
	 * reach only these.
	 */
	private ArrayList<Panel> iStartedPanels = new ArrayList<Panel>();
	private ArrayList<TextView> iTabsText = new ArrayList<TextView>();
	private ArrayList<View> iTabsIndicator = new ArrayList<View>();
	private ArrayList<ImageView> iTabsIcons = new ArrayList<ImageView>();

	public PanelGroup(Context aContext) {
		super(aContext);
	}

	public PanelGroup(Context aContext, int aTabsStyle) {
		this(aContext);
		this.iTabStyle = aTabsStyle;
	}

	public PanelGroup(Context aContext, int aTabsStyle, boolean aIsTabsOnTop) {
		this(aContext, aTabsStyle);

		this.iIsTabsOnTop = aIsTabsOnTop;
	}

	public PanelGroup(Context aContext, int aTabsStyle, boolean aIsTabsOnTop, boolean aIsShowIndictorLine) {
		this(aContext, aTabsStyle, aIsTabsOnTop);

		this.iIsShowIndicatorLine = aIsShowIndictorLine;
	}

	public PanelGroup(Context aContext, int aTabsStyle, boolean aIsTabsOnTop, boolean aIsShowIndictorLine, boolean aIsShowBackgroundColor) {
		this(aContext, aTabsStyle, aIsTabsOnTop, aIsShowIndictorLine);
		this.iIsShowBackgroundColor = aIsShowBackgroundColor;
	}
	
	/**
	 * Each constructor chains to the previous one and adds one more setting, so every omitted
	 * option keeps its field default.
	 */
	public PanelGroup(Context aContext, int aTabsStyle, boolean aIsTabsOnTop, boolean aIsShowIndictorLine, boolean aIsShowBackgroundColor, boolean aHideTabs) {
		this(aContext, aTabsStyle, aIsTabsOnTop, aIsShowIndictorLine, aIsShowBackgroundColor);
		this.iHideTabs = aHideTabs;
	}
	
	public void addPanel(Panel aPanel) {
		// A panel already in the group is ignored, so a panel cannot appear as two pages.
		if (!this.iPanels.contains(aPanel)) {
			this.iPanels.add(aPanel);
			aPanel.setParent(this);
			// Passing null invalidates no existing page; the pager only picks up the new count.
			// Before onCreate the adapter is null and this does nothing.
			notifyDataSetChanged(null);
		}
	}

	/**
	 * Removes a panel from the group.
	 * This method will cause the removed panel to go through all its pause/stop requirements. 
	 * @param aPanel
	 */
	public void removePanel(Panel aPanel) {
		if (this.iPanels.contains(aPanel)) {
			// The panel is paused and stopped before it is detached. notifyDataSetChanged(aPanel)
			// makes the pager drop the removed panel's page.
			aPanel.doPause();
			aPanel.doStop();
			iStartedPanels.remove(aPanel);
			if (iResumedPanel == aPanel) {
				iResumedPanel = null;
			}
			iPanels.remove(aPanel);
			aPanel.setParent(null);
			notifyDataSetChanged(aPanel);
		}
	}

	public void setTabsTextColor(int aSelectedColor, int aUnselectedColor) {
		for (TextView text : iTabsText) {
			// ColorStateList uses the first state set that matches, so a selected tab gets the
			// selected color before the enabled entry is checked.
			int[][] states = new int[][] { new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_enabled }, };
			int[] colors = new int[] { aSelectedColor, aUnselectedColor, };
			ColorStateList myList = new ColorStateList(states, colors);
			text.setTextColor(myList);
			ViewUtils.setBackground(text, iContext.getResources().getDrawable(R.drawable.btn_general_ginger));
		}
	}

	@Override
	public View onCreate(Bundle aSavedInstanceState) {

		iResources = iContext.getResources();
		
		// Children are created before any views are built, because the adapter later needs each
		// panel's view.
		Pref.init(iContext);

		for (Panel panel : iPanels) {
			panel.doCreate(aSavedInstanceState);
		}

		iKbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
		
		// Top tabs take the candidate-bar height and bottom tabs their own dimension; this is the
		// full tab height before any indicator line is subtracted.
		final int tabHeight = (int) (iIsTabsOnTop
				? iResources.getDimension(R.dimen.ginger_sdk_candidate_height)
				: iResources.getDimension(R.dimen.pager_panel_bottom_height));
		indicatorLineHeight = (int) iResources.getDimension(R.dimen.pager_panel_indicator_height);
		
		if(iKbProps.isDark()){
			indicatorColorSelected = iContext.getResources().getColor(R.color.speed_dial_lbl_selected_color_dark);
			indicatorColorNormal = iContext.getResources().getColor(R.color.speed_dial_lbl_normal_color_dark);
		}else{
			indicatorColorSelected = iContext.getResources().getColor(R.color.speed_dial_lbl_selected_color_light);
			indicatorColorNormal = iContext.getResources().getColor(R.color.speed_dial_lbl_normal_color_light);
		}
		
		// Color.WHITE is the int -1, so the default white, or white set through
		// setLineIndicatorColor, is replaced here by the theme's selected label color.
		if (lineIndicatorColor == -1) {
			lineIndicatorColor = indicatorColorSelected;
		}
		
		imageBackgroundColorSelected = iKbProps.getColor("emojisIndicatorLineNormal");
		imageBackgroundColorNormal = iKbProps.getColor("emojisTopPanel");
		
		parentLayout = new LinearLayout(iContext);
		parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Weights 99 for the pager and 1 for the tabs are taken out of this sum of 100.
		parentLayout.setWeightSum(100);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		
		// create and add pager
		iPager = new CustomViewPager(iContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.weight = 99;
		iPager.setLayoutParams(layoutParams);	
				
		iPager.setOffscreenPageLimit(iOffscreenPageLimit);
		parentLayout.addView(iPager);

		// create and add the tabs
		LinearLayout tabsLayout = null;
		// The strip becomes a decor child of the pager, so tabsLayout stays null and iTabsLayout
		// ends up null for this style.
		if (iTabStyle == TAB_STYLE_NATIVE) {
			PagerTabStrip tabs = new PagerTabStrip(iContext);
			ViewPager.LayoutParams pagerTabParams = new ViewPager.LayoutParams();
			pagerTabParams.width = LayoutParams.MATCH_PARENT;
			pagerTabParams.height = LayoutParams.WRAP_CONTENT;
			pagerTabParams.gravity = iIsTabsOnTop ? Gravity.TOP : Gravity.BOTTOM;
			tabs.setLayoutParams(pagerTabParams);			
			tabs.setBackgroundColor(iKbProps.getColor("emojisTopPanel"));
			iPager.addView(tabs);
		} else {
			tabsLayout = new LinearLayout(iContext);
			tabsLayout.setId(TABS_LAYOUT_ID);
			// With hidden tabs the container wraps its children, whose heights below are 0, so the
			// row collapses.
			LinearLayout.LayoutParams tabsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHideTabs ? LayoutParams.WRAP_CONTENT : tabHeight);
			tabsLayoutParams.weight = 1;
			tabsLayout.setLayoutParams(tabsLayoutParams);
			tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
			tabsLayout.setGravity(Gravity.TOP);
			tabsLayout.setBackgroundColor(iKbProps.getColor("emojisTopPanel"));
			// Every tab has weight 1, so each panel gets an equal share of the row's width.
			tabsLayout.setWeightSum(iPanels.size());
		}
		
		// Tabs go at index 0 above the pager or index 1 below it; inside each tab the indicator
		// goes below the label when tabs are on top, and above it when they are at the bottom.
		int tabLocation = iIsTabsOnTop ? 0 : 1;
		int lineIndicatorLocation = iIsTabsOnTop ? 1 : 0;
		
		if (iTabStyle == TAB_STYLE_STATIC_TEXT) {
			//create and add text tabs to the tabs LinearLayout
			int index = 0;
			for (Panel panel : iPanels) {
				
				LinearLayout tab = new LinearLayout(iContext);
				tab.setOrientation(LinearLayout.VERTICAL);
				tab.setOnClickListener(this);
				tab.setBackgroundColor(iKbProps.getColor("emojisTopPanel"));
				// The tag is the tab's panel index, which onClick reads back to switch pages.
				tab.setTag(index++);
				LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	            tabParams.gravity = Gravity.CENTER;
	            tabParams.weight=1;				
				tab.setLayoutParams(tabParams);
				
				TextView text = new TextView(iContext);	
				text.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
				text.setTextSize(Utils.getDpsFromPixels(iContext, iResources.getDimension(R.dimen.tab_text_size)));
				// When an indicator line is shown, the label gives up that line's height; for
				// example, a tab height of 48 and a line height of 4 leave 44 for the text.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHideTabs ? 0 : iIsShowIndicatorLine ? tabHeight - indicatorLineHeight :tabHeight);
				text.setLayoutParams(params);
				text.setGravity(Gravity.CENTER);
				text.setText(panel.getName());
				iTabsText.add(text);
				tab.addView(text);
				
				if(iIsShowIndicatorLine) {
					RelativeLayout indicatorLayout = new RelativeLayout(iContext);
					indicatorLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					indicatorLayout.setBackgroundColor(lineIndicatorUnselectedColor);
					indicatorLayout.setClickable(false);
					
					View line = createIndicatorLineView();
					indicatorLayout.addView(line);
					// The line sits inside a RelativeLayout whose background is the unselected
					// color, so setLineIndicatorUnselectedColor can recolor it through the line's
					// parent.
					tab.addView(indicatorLayout, lineIndicatorLocation);
					iTabsIndicator.add(line);
				}
				tabsLayout.addView(tab);
			}
			setTabsTextColor(indicatorColorSelected, indicatorColorNormal);
						
			// Needs at least one panel; an empty group makes get(0) throw
			// IndexOutOfBoundsException.
			iTabsText.get(0).setSelected(false);
			if(iIsShowIndicatorLine) {
				// Only the first tab's line is colored at build time; onPageChanged moves the
				// color once a page is reported.
				iTabsIndicator.get(0).setBackgroundColor(lineIndicatorColor);
			}
			
			parentLayout.addView(tabsLayout, tabLocation);
		}
		
		//createImageTabs
		if (iTabStyle == TAB_STYLE_STATIC_ICON) {			
			//create and add icon tabs to the tabs LinearLayout
			int index = 0;
			for (Panel panel : iPanels) {
				
				LinearLayout tab = new LinearLayout(iContext);
				tab.setOrientation(LinearLayout.VERTICAL);
				tab.setOnClickListener(this);
				tab.setTag(index++);
				LinearLayout.LayoutParams tabParams = null;
	            tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	            tabParams.gravity = Gravity.CENTER;
	            tabParams.weight = 1;
	            tab.setLayoutParams(tabParams);
				
				ImageView icon = new ImageView(iContext);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHideTabs ? 0 :  iIsShowIndicatorLine ? tabHeight - indicatorLineHeight : tabHeight);
				icon.setLayoutParams(params);
				icon.setScaleType(ImageView.ScaleType.CENTER);
				icon.setImageDrawable(panel.getIcon());	
				iTabsIcons.add(icon);
				tab.addView(icon);
				
				if (iIsShowIndicatorLine) {
					RelativeLayout indicatorLayout = new RelativeLayout(iContext);
					indicatorLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					indicatorLayout.setBackgroundColor(lineIndicatorUnselectedColor);
					indicatorLayout.setClickable(false);

					View line = createIndicatorLineView();
					indicatorLayout.addView(line);
					tab.addView(indicatorLayout, lineIndicatorLocation);
					iTabsIndicator.add(line);
				}
				
				tabsLayout.addView(tab);
			}
			
			// As with text tabs, get(0) needs at least one panel.
			iTabsIcons.get(0).setSelected(false);
			
			for(int i= 0; i < iTabsIcons.size(); i++) {
				ViewUtils.setBackground(iTabsIcons.get(i), iContext.getResources().getDrawable(R.drawable.btn_general_ginger));
			}
			
			if (iIsShowIndicatorLine) {
				iTabsIndicator.get(0).setBackgroundColor(lineIndicatorColor);
			}
			
			parentLayout.addView(tabsLayout, tabLocation);
		}
		// The listener and adapter are set after the tabs exist, because page callbacks index into
		// the tab lists.
		iPager.setOnPageChangeListener(this);

		iAdapter = new PanelsAdapter();
		iPager.setAdapter(iAdapter);

		iTabsLayout = tabsLayout;
		return parentLayout;
	}

	/**
	 * Refreshes the tab icons from the panels' current icons.
	 */
	protected void onTabIconsUpdated() {
		// Icons only exist for the icon style; for other styles the list is empty and nothing is
		// done.
		if (iPanels == null || iTabsIcons == null || iTabsIcons.size() == 0) {
			return;
		}
		// Icons and panels are paired by index, up to the shorter of the two lists.
		for (int i = 0; i < iPanels.size() && i < iTabsIcons.size(); i++) {
			ImageView imageView = iTabsIcons.get(i);
			imageView.setImageDrawable(iPanels.get(i).getIcon());
		}
	}

	@Override
	public void onDestroy() {
		for (Panel panel : iPanels) {
			panel.doDestroy();
		}
	}

	/**
	 * Gets the current panel
	 */
	public Panel getCurrentPanel() {
		// Throws when the group has no panels, because the pager's current item is then 0.
		return iPanels.get(getCurrentPanelIndex());
	}

	/**
	 * Gets the current panel index
	 */
	public int getCurrentPanelIndex() {
		return iPager.getCurrentItem();
	}

	/**
	 * Sets the current panel according to the index param
	 * 
	 * @param aIndex
	 */
	public void setCurrentPanelIndex(int aIndex, boolean smoothScroll) {
		// Indexes at or past the panel count are ignored instead of being passed to the pager.
		if (aIndex < iPanels.size()) {
			iPager.setCurrentItem(aIndex, smoothScroll);
		}
	}

	@Override
	public void onStart() {
		// Only panels with an instantiated page are started again; other panels are started when
		// the adapter adds their page.
		for (Panel panel : iStartedPanels) {
			panel.doStart();
		}
	}

	@Override
	public void onStop() {
		for (Panel panel : iStartedPanels) {
			panel.doStop();
		}
	}

	@Override
	public void onResume() {
		// Only the visible panel follows the group's resume and pause; off-screen panels stay
		// paused.
		if (iResumedPanel != null) {
			iResumedPanel.doResume();
		}
	}

	@Override
	public void onPause() {
		if (iResumedPanel != null) {
			iResumedPanel.doPause();
		}
	}

	@Override
	public void onSaveState(Bundle aOutState) {
		// Every child writes into the same bundle after the group's index, so their keys share one
		// namespace.
		aOutState.putInt("panel-index", getCurrentPanelIndex());
		for (Panel panel : iPanels) {
			panel.onSaveState(aOutState);
		}
	}

	@Override
	public void onLoadState(Bundle aSavedInstanceState) {
		// Defaults to the first page and jumps without animation.
		int index = aSavedInstanceState.getInt("panel-index", 0);
		setCurrentPanelIndex(index, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
		// Indicators move only after the first page report, because iLastPos is still -1 on the
		// very first callback.
		if (iTabsIndicator.size() > 0 && iLastPos != -1) {
			if (iTransitionTabSize == 0) {
				iTransitionTabSize = iTabsIndicator.size();
			}
			
			if(iTransitionWidth == 0) {
				iTransitionWidth =  iTabsIndicator.get(0).getWidth();
			}
			
			float initalOffset = (iTransitionWidth * pos);
			
			// Integer division of the pixel offset by the tab count. For example, a width of 100,
			// pos 1, a 300 px offset and 3 tabs give diff = 100 + 100 = 200, and indicators 0, 1
			// and 2 shift by 200, 100 and 0. That puts all three lines at the same spot, which
			// slides along with the pager.
			float diff = initalOffset + (positionOffsetPixels / iTransitionTabSize);
			for (int i = 0; i < iTabsIndicator.size(); i++) {
				iTabsIndicator.get(i).setTranslationX(-(iTransitionWidth * (i)) + diff);
				// While scrolling, every line is colored and they overlap as one; once the offset
				// reaches 0, only iLastPos keeps the color.
				if(positionOffsetPixels == 0 && i != iLastPos) {
					iTabsIndicator.get(i).setBackgroundColor(Color.TRANSPARENT);
				}else {
					iTabsIndicator.get(i).setBackgroundColor(lineIndicatorColor);
				}
			}
		} 

		// first scroll callback: treat it as the initial page selection
		if (iLastPos == -1) {
			iLastPos = pos;
			// The group resumes the panel only if it is itself resumed; otherwise onResume resumes
			// it later through iResumedPanel.
			iResumedPanel = iPanels.get(pos);
			if (isResumed()) {
				iResumedPanel.doResume();
			}
			
			onPageChanged(-1, pos);
		}
	}

	/**
	 * Public entry that updates the tabs and then records pos, so the next change clears the right
	 * tab.
	 */
	public void onPageChanged(int pos) {
		onPageChanged(iLastPos, pos);
		iLastPos = pos;
	}
	
	/**
	 * -1 on either side skips that side, which is how the first selection has no old tab to clear.
	 * Both branches may index the same indicator list, because text and icon tabs are never built
	 * together.
	 */
	protected void onPageChanged(int oldPos, int newPos) {
		if (iTabsText.size() > 0) {
			if (iTabsIndicator.size() > 0) {
				if(oldPos != -1) {
					iTabsIndicator.get(oldPos).setBackgroundColor(Color.TRANSPARENT);
				}
				if(newPos != -1) {
					iTabsIndicator.get(newPos).setBackgroundColor(lineIndicatorColor);
				}
			}
			if(oldPos != -1) {
				iTabsText.get(oldPos).setSelected(false);
			}
			if(newPos != -1) {
				iTabsText.get(newPos).setSelected(true);
			}
		}
		
		if (iTabsIcons.size() > 0) {
			if (iTabsIndicator.size() > 0) {
				if(oldPos != -1) {
					iTabsIndicator.get(oldPos).setBackgroundColor(Color.TRANSPARENT);
				}
				if(newPos != -1) {
					iTabsIndicator.get(newPos).setBackgroundColor(lineIndicatorColor);
				}
			}
			// When background color is enabled, the selected icon gets the theme's indicator color
			// and the others get the panel background color.
			if (iIsShowBackgroundColor) {
				if (oldPos != -1) {
					iTabsIcons.get(oldPos).setBackgroundColor(imageBackgroundColorNormal);
				}
				if (newPos != -1) {
					iTabsIcons.get(newPos).setBackgroundColor(imageBackgroundColorSelected);
				}
			}
			if (oldPos != -1) {
				iTabsIcons.get(oldPos).setSelected(false);
			}
			if (newPos != -1) {
				iTabsIcons.get(newPos).setSelected(true);
			}
		}
	}

	@Override
	public void onPageSelected(int pos) {
		// The previous panel is always paused, but the tabs and iLastPos move only if the new
		// panel can resume now; otherwise the old tab stays highlighted.
		if (iResumedPanel != null) {
			iResumedPanel.doPause();
		}
		iResumedPanel = iPanels.get(pos);
		if (isResumed() && iResumedPanel.isStarted()) {
			iResumedPanel.doResume();
			onPageChanged(iLastPos, pos);
			iLastPos = pos;
		}		
	}

	@Override
	public void onClick(View v) {
		// Only tabs built in onCreate carry an Integer tag; views without a tag are ignored.
		if (v.getTag() == null) {
			return;
		}
		int tabClickedPosition = (Integer)v.getTag();
		setCurrentPanelIndex(tabClickedPosition, true);
		
		// Called after the pager index has been changed, with the clicked tab's index.
		onScrolledByClickOnParentPanelGroup(tabClickedPosition);
	}

	private View createIndicatorLineView() {
		LinearLayout lineIndicator = new LinearLayout(iContext);
		// The line starts transparent and full width; page callbacks give it lineIndicatorColor.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, indicatorLineHeight);
		lineIndicator.setLayoutParams(params);

		lineIndicator.setBackgroundColor(Color.TRANSPARENT);
		return lineIndicator;
	}
	
	public void switchPanel(Panel aPanelFrom, Panel aPanelTo, boolean aInEffect) {
		// Replaces a panel in the same slot and carries its lifecycle state over: the old panel is
		// paused and stopped as needed, and the new one is created, started and resumed to match.
		if (aPanelFrom == aPanelTo) {
			if (DBG) {
				Log.w(TAG, "Unalbe to switch panels. aPanelFrom and aPanelTo are the same object");
			}
			return;
		}
		// Looked up before any state changes, so a panel not in the group leaves everything
		// untouched.
		int index = iPanels.indexOf(aPanelFrom);
		
		if (index == -1) {
			if (DBG) {
				Log.w(TAG, "Unable to switch panels. aPanelFrom does not exists in the group");
			}
			return;
		}
		
		boolean wasResumed = aPanelFrom.isResumed();
		boolean wasStarted = aPanelFrom.isStarted();
		
		if (wasResumed) {
			aPanelFrom.doPause();
			// Cleared so that a group pause during the swap cannot reach the detached panel.
			iResumedPanel = null;
		}
		
		if (wasStarted) {
			aPanelFrom.doStop();
			iStartedPanels.remove(aPanelFrom);
		}
		
		aPanelFrom.setParent(null);
		iPanels.remove(index);
		// Insertion at the same index keeps tab order and the pager position unchanged.
		iPanels.add(index, aPanelTo);
		aPanelTo.setParent(this);
		
		if (!aPanelTo.isCreated()) {
			aPanelTo.doCreate(null);
		}
		
		if (wasStarted) {
			aPanelTo.doStart();
			if (!iStartedPanels.contains(aPanelTo)) {
				iStartedPanels.add(aPanelTo);
			}
		}
		
		if (wasResumed) {
			aPanelTo.doResume();
			iResumedPanel = aPanelTo;
		}
		
		// The old panel is still the pager's key for this slot, so invalidating it makes the pager
		// destroy that page and instantiate the new panel there.
		notifyDataSetChanged(aPanelFrom);
	}
	
	public void notifyDataSetChanged(Object aObjectToInvalidate) {
		if (iAdapter != null) {
			// The adapter matches this single object in getItemPosition during the refresh that
			// follows.
			iAdapter.objectToInvalidate = aObjectToInvalidate;
			iAdapter.notifyDataSetChanged();
		}
	}
	
	public void setLineIndicatorColor(int color) {
		// Only stored here; the lines pick it up on the next page change or scroll.
		lineIndicatorColor = color;
	}
	
	public void setLineIndicatorUnselectedColor(int color) {
		// Applies right away to the containers of existing lines, and is also kept for tabs built
		// later.
		for (int i = 0; i < iTabsIndicator.size(); i++) {
			ViewGroup t = (ViewGroup)iTabsIndicator.get(i).getParent();
			t.setBackgroundColor(color);
		}
		lineIndicatorUnselectedColor = color;
	}
	
	public void setLineIndicatorColors(int colorSelected, int colorUnselected) {
		setLineIndicatorColor(colorSelected);
		setLineIndicatorUnselectedColor(colorUnselected);
	}
	
	protected void refreshColors() {
		iKbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
		// Only the tabs container with TABS_LAYOUT_ID is looked up; for the native style there is
		// none and v is null.
		int currentThemeColor = iKbProps.getColor("emojisTopPanel");
		
		View v = parentLayout.findViewById(TABS_LAYOUT_ID);
		if (v != null) {
			int lastDrawingColor = v.getDrawingCacheBackgroundColor();
			if (lastDrawingColor != currentThemeColor) {
				v.setBackgroundColor(currentThemeColor);
			}
		}
		
		
	}
	
	public class PanelsAdapter extends PagerAdapter {

		/**
		 * Set just before a refresh; getItemPosition clears it after its first match, so only one
		 * page is dropped per refresh.
		 */
		private Object objectToInvalidate = null;
		
		@Override
		public CharSequence getPageTitle(final int position) {
			return iPanels.get(position).getName();
		}

		@Override
		public int getCount() {
			return iPanels.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// The panel object is the page key, and its page is the view the panel returns.
			return view == ((Panel) object).getView();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			if (DBG) Log.i(TAG, "instantiateItem - " + position);
			Panel panel = iPanels.get(position);
			// The view is first taken off any earlier parent, because ViewGroup.addView throws
			// when the child already has one.
			ViewUtils.removeFromParent(panel.getView());
			View view = panel.getView();
			if (view == null) {
				String moreInfo = "Panel Info: Class=" + panel.getClass().getName() + ", Id=" + panel.getId() + ", Name=" + panel.getName() + ", Panel state=" + panel.getPanelState() + 
						", Creation count =" + panel.getCreationCount() + ". ";
				moreInfo += "Panel *group* Info (the parent): Class=" + PanelGroup.this.getClass().getName() + ", Id=" + PanelGroup.this.getId() + ", Name="
						+ PanelGroup.this.getName() + ", Panel state=" + PanelGroup.this.getPanelState() + ", Creation count =" + PanelGroup.this.getCreationCount();
				Log.w(TAG, moreInfo);
				// A panel whose view is null cannot become a page; the panel and group details are
				// logged and thrown so the failure carries them.
				throw new NullPointerException(
						"panel.getView() is null so instantiateItem will going to be failed! This is the extra info I have added to be able to understand the source of it. \n"
								+ moreInfo);
			}
			container.addView(view);
			// Adding a page is what starts a panel; the contains check keeps the started list free
			// of duplicates.
			panel.doStart();
			if (!iStartedPanels.contains(panel)) {
				iStartedPanels.add(panel);
			}
			return panel;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			if (DBG) Log.i(TAG, "destroyItem - " + position);
			Panel panel = (Panel) object;
			container.removeView(panel.getView());
			panel.doStop();
			// Destroying a page stops its panel and takes it out of the started list, so group
			// start and stop no longer reach it.
			iStartedPanels.remove(panel);
		}
		
		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_UNCHANGED;
			// Matches by identity; any other page, and every page when the field is null, keeps
			// its position.
			if (object == objectToInvalidate) {
				objectToInvalidate = null;
				result = POSITION_NONE;
			}
			return result;
		}
	}
	
	public class CustomViewPager extends ViewPager {
	    private boolean isPagingEnabled;

	    public CustomViewPager(Context context) {
	        super(context);
	        this.isPagingEnabled = true;
	    }

	    public CustomViewPager(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        this.isPagingEnabled = true;
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	      // With paging off, touch events are not handled or intercepted, so swipes do nothing;
	      // setCurrentItem, as used by tab clicks, still changes pages.
	      return this.isPagingEnabled && super.onTouchEvent(event);
	    }

	    @Override
	    public boolean onInterceptTouchEvent(final MotionEvent event) {
	       return this.isPagingEnabled && super.onInterceptTouchEvent(event);
	    }

	    public void setPagingSwipe(boolean b) {
	        isPagingEnabled = b;
	    }
	    
	    @Override
	    public void draw(Canvas aCanvas) {
	    	try {
	    		super.draw(aCanvas);
			} catch (IndexOutOfBoundsException ex) {
				// in case it happened while the panel is really resumed - rethrow it. If not - just ignore it. 
				if (isResumed()) {
					throw ex;
				}
			}
	    }
	}

	public int getPanelsCount() {
		return iPanels.size();
	}

	public Panel getPanelAt(int index) {
		return iPanels.get(index);
	}
}
