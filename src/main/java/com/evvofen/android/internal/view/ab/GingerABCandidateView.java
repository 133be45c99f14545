/*
 * Builds and runs the bar of app icons that sits above the keyboard. The constructor inflates the
 * panel, lets GingerABCandidateLogic load the saved app list, and adds one dimmed ImageView per
 * app, tagged with the app's title. Taps go through appOnClickListener, which either launches a
 * lone "Open" action, shows an actions popup, or opens search or games. Long presses go through
 * appOnLongClickListener, which shows a remove popup. The click handlers record iLastChosenApp,
 * iLastChosenView and iLastChosenAction, and startAction, removeCurrentIcon and appChooserListener
 * read them later. A full rebuild turns the layout transition off, and the next incremental change
 * turns it back on.
 */
package com.evvofen.android.internal.view.ab;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.KeyboardViewsProvider;
import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.AppItem;
import com.evvofen.android.internal.view.BottomSheetSpecAppsHelper;
import com.evvofen.android.internal.view.CommandHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ComponentViewsProvider and registers itself under "ActionBar" in the constructor.
 * This lets getComponentViews report where each icon sits on screen.
 */
public class GingerABCandidateView extends FrameLayout implements ComponentViewsProvider {
	
	public static final String TAG = GingerABCandidateView.class.getName();
    /**
     * Static and false, so every log call below that is wrapped in a DBG check is skipped.
     */
    private static boolean DBG = false;

    /**
     * Callbacks supplied by the host. The bar uses them to read the current editor package, the
     * parent height for popups and the window token for the bottom sheet.
     */
    public interface GingerABViewInterface{
    	boolean isCorrectionBtnShown();
    	int getParentWidth();
    	int getParentHeight();
    	void openRephrase();
    	IBinder getDialogToken();
    	String getCurrentPackage();
    	String getCurrentEditorId();
    	int getSelectionStartText();
        int getSelectionEndText();
    }

	/**
	 * Points to this instance. openGoogleSearch hands it to GingerABSearchActivity so that
	 * activity can reach the bar.
	 */
	public GingerABCandidateView iGingerABCandidateView;
    public GingerABViewInterface iABInterface;
	
	/**
	 * Negated and passed to the theme lookup in getProps.
	 */
	private final boolean mIsSample;

	private Context iContext;
	private GingerActionsPopup iGingerActionsPopup;
	private GingerAppRemovePopup iRemovePopup;
	private ViewGroup iViewPanel;
	private GingerABCandidateLogic iGingerABCandidateLogic;
	private ViewGroup iViewActionBarApps;
	private BottomSheetSpecAppsHelper iSheetHelper;
	private ImageView iPlusButton;
	/**
	 * One-shot flag. removeCurrentIcon sets it, and checkToShowPlusButton reads and clears it, so
	 * the fade-in plays only when a removal brings the plus button back.
	 */
	private boolean iAnimatePlusButton = false;
	/**
	 * Static, so the measured limit is computed at most once per process and is shared by every
	 * bar instance.
	 */
	private static boolean iAppLimitSet = false;
	/**
	 * Maximum number of apps; stays 7 until checkAppLimit measures the real icon and bar widths.
	 */
	public static int iAppLimit = 7;
	/**
	 * Visibility from the previous setVisibility call, used to skip a refresh on a repeated
	 * VISIBLE.
	 */
	private int iLastVisiblity = View.VISIBLE;
	/**
	 * Title of the icon last tapped or long-pressed. Search and games taps store "Search" here.
	 */
	private String iLastChosenApp = null;
	/**
	 * Title of the action last passed to startAction. appChosen uses it to find the same action in
	 * the newly chosen app.
	 */
	private String iLastChosenAction = null;
	private View iLastChosenView = null;
	/**
	 * Title of the icon just added. The transition listener fades that icon once and then clears
	 * this field.
	 */
	private String iLastAddedApp = null;
	/**
	 * True while the layout transition is detached after a full rebuild; checkIfTransitionIsOff
	 * reattaches it.
	 */
	private boolean iIsAppsTransitionOff = false;
	LayoutTransition iAppsLayoutTransition;
	private boolean insideGingerApp;
	/**
	 * Tag of an icon tapped while the search activity was open. It is replayed by the next
	 * refreshing setVisibility call.
	 */
	private String iAppPressedAfterSearch = null;
	/**
	 * Set when such a replayed tap has run; read and reset through isAppPressedAfterSearch.
	 */
	private boolean iAppPressedAfterSearchFlag = false;
	/**
	 * Cursor position passed on the previous isAppPressedAfterSearch call; -1 before the first
	 * call.
	 */
	private int iAppPressedAfterSearchLastCursorPos = -1;
	/**
	 * Set when a dimmed icon is tapped; setAllIconsOffIfNotClickedOnApp checks it before dimming.
	 */
	public boolean clickedOnApp = false;

	@SuppressLint("NewApi")
	public GingerABCandidateView(Context aContext, CommandHandler commandHandler,
			GingerABViewInterface abInterface, boolean aIsSample) {
		super(aContext);

		mIsSample = aIsSample;
		
		if(DBG){
			Log.e("ActionBar", "GingerABCandidateView on Create");
		}

		// Rejects a null context before anything below uses iContext for inflation or system
		// services.
		if (aContext == null) {
			throw new IllegalArgumentException("aContext cannot be null !");
		}

		iGingerABCandidateView = this;
        iABInterface = abInterface;

		iContext = aContext;

        // Full width and content height, so the bar is as tall as the inflated panel.
        setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null root, so the panel root's layout_* attributes are not applied;
		// addView gives it default FrameLayout params instead.
		iViewPanel = (ViewGroup)inflater.inflate(R.layout.ginger_sdk_actionbar_panel, null);
		addView(iViewPanel);
		
		iViewActionBarApps = (ViewGroup)iViewPanel.findViewById(R.id.viewActionBarApps);
		
		// Kept in a field so resetAppsOnActionBar can detach it and checkIfTransitionIsOff can
		// attach the same instance again.
		iAppsLayoutTransition = iViewActionBarApps.getLayoutTransition();

		// After a layout change animates, the listener rechecks the plus button and fades the icon
		// named by iLastAddedApp. Clearing that field means only the first end event after an
		// addition starts the fade.
		iAppsLayoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
			
			@Override
			public void startTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {}
			
			@Override
			public void endTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {
				checkToShowPlusButton();
				setFadeOutAnimation(iLastAddedApp);
				iLastAddedApp = null;
			}
		});
		
		// The logic must be created and initialised before setAppsOnActionBar, which reads its
		// iActionBarApps list.
		iGingerABCandidateLogic = new GingerABCandidateLogic(iContext, this, commandHandler);
		iGingerABCandidateLogic.init();
		
		setAppsOnActionBar();
		
		iPlusButton = (ImageView) iViewPanel.findViewById(R.id.addAppButton);

		KBThemeProps kbProps = getProps();
		//set drawable by theme
		Drawable plusButton = kbProps.getDrawable("ab_add_app_icon", aContext);
		if (plusButton == null){
			Drawable imageDrawable = null;
			boolean isDark = kbProps.isDark();
			int i;
			if (isDark)
			{
				i = R.drawable.ab_add_app_dark_icon;
			} else {
				i = R.drawable.ab_add_app_white_icon;
			}

			imageDrawable = getResources().getDrawable(i);
			iPlusButton.setImageDrawable(imageDrawable);
		}else{
			iPlusButton.setImageDrawable(plusButton);
		}
		iPlusButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addAppToActionBar();
			}
		});
		// Run once after setup so the plus button and the GingerLauncher actions match the editor
		// that is open at creation time.
		checkToShowPlusButton();
		checkToShowGApp();
		
		iRemovePopup = new GingerAppRemovePopup(iContext, this);

		KeyboardViewsProvider.getInstance().setComponentViewsProvider("ActionBar", this);
	}
	
	protected void onRemoveAppClick()
	{
		removeCurrentIcon();
	}

	/**
	 * Brightens an icon to full alpha, except icons tagged Search or GamesLauncher, which keep
	 * their current alpha.
	 */
	@SuppressLint("NewApi")
	private void setIconOn(ImageView aView)
	{
		if (!aView.getTag().equals("Search") && !aView.getTag().equals("GamesLauncher")) {
			aView.setAlpha(1.0f); 
		}
	}
	
	/**
	 * 0.65 is the resting, unselected look. appOnClickListener treats any alpha other than 1 as
	 * "not selected" and only then acts on a tap.
	 */
	@SuppressLint("NewApi")
	private void setIconOff(ImageView aView)
	{
		aView.setAlpha(0.65f); 
	}

	/**
	 * Dims every child icon. It does nothing while GingerABSearchActivity's static flag says
	 * search is open.
	 */
	public void setAllIconsOff()
	{
		if(DBG) Log.d("ActionBar", "setAllIconsOff");
		if (iViewActionBarApps != null && !GingerABSearchActivity.isSearchActivityOn) {
			for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
				View appIcon = iViewActionBarApps.getChildAt(i);
				setIconOff((ImageView)appIcon);
			}
		}
	}
	
	/**
	 * Closes popups and dims icons only if no app icon has been tapped since clickedOnApp was last
	 * cleared.
	 */
	public void setAllIconsOffIfNotClickedOnApp() {
		if (!clickedOnApp) {
			removeActionsPopup();
			setAllIconsOff();
		}
	}

	/**
	 * Stops at the first child tagged "Search"; icons without a tag are skipped.
	 */
	public void turnOnSearchIcon(boolean aShow)
	{
		if(DBG) Log.d("ActionBar", "turnOnSearchIcon: " + aShow);
		if (iViewActionBarApps != null) {
			for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
				View appIcon = iViewActionBarApps.getChildAt(i);
				if (appIcon.getTag() != null) {
					if (appIcon.getTag().toString().equals("Search")) {
						if (aShow) {
							if(DBG) Log.d("ActionBar", "turnOnSearchIcon - FOUND ICON");
							setIconOn((ImageView)appIcon);
						}
						else {

							setIconOff((ImageView)appIcon);
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the icon whose tag equals the added title and animates it from full to 0.65 opacity: a
	 * 500 ms delay, then 500 ms of fading. fillAfter keeps the end state. Null input does nothing.
	 */
	private void setFadeOutAnimation(String addedApp) {
		if (iViewActionBarApps != null && addedApp != null) {
			for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
				ImageView animIcon = (ImageView) iViewActionBarApps.getChildAt(i);
				if (animIcon.getTag() != null) {
					if (animIcon.getTag().toString().equals(addedApp)) {
						Animation fadeout = new AlphaAnimation(1f, 0.65f);
						fadeout.setInterpolator(new AccelerateInterpolator());
						fadeout.setStartOffset(500);
						fadeout.setDuration(500);
						fadeout.setFillAfter(true);
						animIcon.startAnimation(fadeout);   
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the app of the current editor as a new icon. It returns early when the limit is
	 * reached, the package is empty, the package belongs to the keyboard's own family or
	 * "GingerLauncher", the app is already on the bar, or the logic cannot build an entry for it.
	 */
	protected void addAppToActionBar() {
		
		if(DBG) Log.d("ActionBar", "addAppToActionBar");
		
		// The transition is reattached first so the new icon animates in and the end listener runs
		// the fade.
		checkIfTransitionIsOff();
		
		if (iGingerABCandidateLogic.isAppLimitReached()) {
			if(DBG) Log.d("ActionBar", "appLimitReached");
			return;
		}
		
		String packageName = iABInterface.getCurrentPackage();
		
		if (!Utils.isEmpty(packageName)) {
			if(DBG) Log.d("ActionBar", "addAppToActionBar, package name: " + packageName);
		}
		else {
			return;
		}
		
		if (!packageName.contains("com.evvofen") &&
				!(packageName.equalsIgnoreCase("GingerLauncher"))) {
			if (iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(packageName) != null) {
				if(DBG) Log.d("ActionBar", "ActionBar already has: " + packageName);
				return;
			}
			
			ActionBarApps.ActionBarApp actionBarApp = iGingerABCandidateLogic.addApp(packageName);
			
			if (actionBarApp == null) {
				if(DBG) Log.d("ActionBar", "cant' create action for: " + packageName);
				return;
			}
			
			//hide plus button, it will be shown again if it should
			iPlusButton.setVisibility(GONE);
			
			// Must be set before setAppOnActionBar adds the view, because the transition listener
			// reads it when the add animation ends.
			iLastAddedApp = actionBarApp.title;
			setAppOnActionBar(actionBarApp);
			
			BIEvents.sendSmartBarModification("Addition", packageName, "");
			AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.setEventLabel(packageName);
			AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.dispatchEvent();
		}
	}
	
	/**
	 * Discards all icon views and recreates them in the logic's list order, so child index i
	 * matches list index i.
	 */
	@SuppressLint("NewApi")
	private void setAppsOnActionBar() {
		
		List<ActionBarApps.ActionBarApp> actionBarApps =  iGingerABCandidateLogic.iActionBarApps.actionBarAppsList;
		iViewActionBarApps.removeAllViews();
		
		for (ActionBarApps.ActionBarApp actionBarApp : actionBarApps) {
			setAppOnActionBar(actionBarApp);
		}
	}
	
	/**
	 * Reloads the list and rebuilds the icons with the transition detached, so a full rebuild does
	 * not animate each icon. The next incremental change reattaches it.
	 */
	public void resetAppsOnActionBar() {
		iGingerABCandidateLogic.init();	
		if(DBG) Log.i("ActionBar", "set layout transition OFF");
		if (iViewActionBarApps != null) {
		 	iViewActionBarApps.setLayoutTransition(null);
		 	iIsAppsTransitionOff = true;
	 	}
		setAppsOnActionBar();
		checkToShowPlusButton();
		checkToShowGApp();
	}

	/**
	 * Every icon's tag is its app title, and every lookup in this class, for clicks, removal,
	 * fades and screen positions, goes by that tag. New icons start dimmed at 0.65. A null app
	 * adds nothing.
	 */
	@SuppressLint("NewApi")
	protected void setAppOnActionBar (ActionBarApps.ActionBarApp aActionBarApp) {
		
		if (aActionBarApp != null) {
			
			int iconSize = getResources().getDimensionPixelSize(R.dimen.ginger_sdk_candidate_action_bar_icons_size);
			
			int padding = Utils.getPixelsFromDps(iContext, 7.5f);
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(iconSize, iconSize);
			imageParams.gravity = Gravity.CENTER_VERTICAL;
			
			ImageView imgView = new ImageView(iContext);
			
			// A prepared drawable is used if present; otherwise the resource id is loaded.
			Drawable imageDrawable = aActionBarApp.iconDrawable;
            if (imageDrawable == null)
            {
                imageDrawable = getResources().getDrawable(aActionBarApp.iconId);
            }
			
			imgView.setImageDrawable(imageDrawable);
			
			imgView.setLayoutParams(imageParams);
			imgView.setPadding(padding, padding, padding, padding);
			imgView.setTag(aActionBarApp.title);
			imgView.setAlpha(0.65f);
			
			boolean isDark = getProps().isDark();
			if (isDark)
			{
				imgView.setBackgroundResource(R.drawable.btn_general_ginger_dark);
			} else{
				imgView.setBackgroundResource(R.drawable.btn_general_ginger);
			}

			imgView.setOnClickListener(appOnClickListener);
			imgView.setOnLongClickListener(appOnLongClickListener);
			
			iViewActionBarApps.addView(imgView);
		}
	}

	/*
	 * updates an already existing app icon
	 */
	private void updateAppIconOnActionBar(String iOldTag, String iNewTag) {
		if (iViewActionBarApps != null) {

			checkIfTransitionIsOff();
			if(DBG) Log.d("ActionBar", "updateAppIconOnActionBar, iOldTag: " + iOldTag);
			if(DBG) Log.d("ActionBar", "updateAppIconOnActionBar, iNewTag: " + iNewTag);

			ImageView updateIcon = null;
			// Scans the children for the icon tagged with the old name.
			for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
				updateIcon = (ImageView) iViewActionBarApps.getChildAt(i);
				if (updateIcon.getTag().equals(iOldTag)) {
					break;
				}
			}

			if (updateIcon != null) {

				ActionBarApps.ActionBarApp actionBarApp;
				// Apps the logic knows as placeholders get the old tag passed along, so the logic
				// can build the replacement's actions from the slot's original definition.
				if (iGingerABCandidateLogic.isKnownAppToBeSet(iOldTag)) {
					actionBarApp = iGingerABCandidateLogic.getActionForApp(iNewTag, iOldTag);
				} else {
					actionBarApp = iGingerABCandidateLogic.getActionForApp(iNewTag);
				}
				
				if (actionBarApp != null) {

					if(DBG && actionBarApp.actionsList != null) {
						for (ActionBarApps.AppAction action : actionBarApp.actionsList) {
							Log.d("ActionBar", "updated action: " + action.title);
						}
					}

					Drawable imageDrawable = actionBarApp.iconDrawable;
					if (imageDrawable == null)
					{
						imageDrawable = getResources().getDrawable(actionBarApp.iconId);
					}
					
					updateIcon.setImageDrawable(imageDrawable);
					// Retagged so later clicks and lookups use the newly assigned package.
					updateIcon.setTag(iNewTag);

					BIEvents.sendSmartBarModification("Replacement", iNewTag, iOldTag);
					AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.setEventLabel(iNewTag);
					AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.dispatchEvent();
				}
			}
		}
	}
	
	/**
	 * Opens a fresh actions popup for the app, sized to the display width and the host's parent
	 * height. The dismiss listener clears the field so later calls do not act on a dismissed
	 * popup.
	 */
	@SuppressLint("NewApi")
	private void setActionsOnBar(ActionBarApps.ActionBarApp aActionBarApp) {
		if(DBG) Log.d("ActionBar", "setActionsOnBar: " + aActionBarApp.title);
		
		WindowManager wm = (WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		iGingerActionsPopup = new GingerActionsPopup(iContext, this);
		
		iGingerActionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				iGingerActionsPopup = null;
			}
		});
        	iGingerActionsPopup.addActions(aActionBarApp.title, aActionBarApp.actionsList);
        	iGingerActionsPopup.show(true, this, screenWidth, iABInterface.getParentHeight());

	}
	
	@SuppressLint("NewApi")
	public void removeCurrentIcon() {

		if(DBG) Log.d("ActionBar", "remove current icon");
		
		checkIfTransitionIsOff();

		final String appName = iLastChosenApp;
		if (appName == null || !Utils.hasContent(appName)) {
			return;
		}
		
		iGingerABCandidateLogic.removeApp(appName);
		// Set just before checkToShowPlusButton, which consumes it, so the plus button fades in if
		// the freed slot makes it visible.
		iAnimatePlusButton = true;
		checkToShowPlusButton();
		if (iLastChosenView != null) {
			iViewActionBarApps.removeView(iLastChosenView);
		}

		removeActionsPopup();	
		
		BIEvents.sendSmartBarModification("Removal", appName, "");
	}
	
	@Override
	public void setVisibility(int aVisibility ) {
	
		boolean wasShown = isShown();
		super.setVisibility(aVisibility);
		
		// wasShown is read before super.setVisibility, so it reflects the previous state. A VISIBLE call
		// on an already shown bar, or a repeated VISIBLE call, skips the refresh below.
		if (aVisibility == View.VISIBLE && wasShown) {
			if(DBG) Log.e("ActionBar", "setVisibility called but already shown");
			iLastVisiblity = aVisibility;
			return;
		}
		else if (aVisibility == iLastVisiblity && aVisibility == View.VISIBLE) {
			if(DBG) Log.e("ActionBar", "setVisibility called twice");
			iLastVisiblity = aVisibility;
			return;
		}

		// The refresh order matters. Icons are dimmed before
		// checkIfAppNeedsToBeLaunchedAfterSearch replays a tap, because the click handler ignores
		// icons at full alpha.
		iLastVisiblity = aVisibility;
		removeActionsPopup();
		
		setAllIconsOff();
		checkToShowGApp();
		checkIfAppNeedsToBeLaunchedAfterSearch();
        checkForSearchIcon();
	}
	
	/**
	 * Whenever this view stops being visible, any open remove popup is hidden.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		
		if(DBG) Log.d("ActionBar", "onVisibilityChanged");
		
		super.onVisibilityChanged(changedView, visibility);
		if (visibility != VISIBLE) {
			iRemovePopup.hide(true);
		}
	}
	
	/**
	 * Hides the actions popup and the remove popup, and dismisses and drops the app-chooser sheet.
	 * Each one is skipped if it is absent.
	 */
	public void removeActionsPopup() {
		if (iGingerActionsPopup != null) {
			iGingerActionsPopup.show(false, null, 0, 0);
		}
		if (iRemovePopup != null) {
			iRemovePopup.hide(true);	
		}

		if (iSheetHelper != null) {
			iSheetHelper.dismiss();
			iSheetHelper = null;
		}
	}
	
	/**
	 * checkAppLimit needs laid-out widths, so it runs here rather than in the constructor.
	 * Uninstalled apps are pruned before checkToShowPlusButton, so a freed slot can show the plus
	 * button.
	 */
	public void onStartInputView() {
		if(DBG) Log.e("ActionBar", "onStartInputView");
		checkToShowGApp();
		checkAppLimit();
		checkIfAppsUninstalled();
		checkToShowPlusButton();
		checkIfTransitionIsOff();
		checkForSearchIcon();
	}

	/**
	 * Runs a chosen popup action for iLastChosenApp. A title equal to "remove" (any case) removes
	 * the icon. An unassigned app opens a bottom sheet so the user can choose one. Anything else
	 * launches directly.
	 */
	public void startAction(ActionBarApps.AppAction aAction) {
		if (aAction != null) {

			checkIfTransitionIsOff();

			if(DBG) Log.d("ActionBar", "got action: " + aAction.title);
			// Stored so appChosen can run the same action once the user has picked an app in the
			// sheet.
			iLastChosenAction = aAction.title;

			if (aAction.title.equalsIgnoreCase("remove")) {
				removeCurrentIcon();
			}
			else {
				//here, get all apps on this phone who preform those intents
				if (iGingerABCandidateLogic.isAppUnassigned(iLastChosenApp)) {
					if(DBG) Log.d("ActionBar", "app unasigned: " + iLastChosenApp);

					ArrayList<AppItem> appList = iGingerABCandidateLogic.getAppList(iLastChosenApp);

					iSheetHelper = new BottomSheetSpecAppsHelper(iContext, appList, appChooserListener,iABInterface.getDialogToken());
					iSheetHelper.show();

				}
				else {
					if (iGingerActionsPopup != null) {
						iGingerActionsPopup.removeWithoutAnimation();
					}
					setAllIconsOff();
					startIntentAction(aAction, iLastChosenApp);
				}
			}
		}
	}
	
	/**
	 * Reports the action, then launches it. The report uses "Unkown" when there is no host package
	 * and substitutes the keyboard package for "GingerLauncher".
	 */
	public void startIntentAction(ActionBarApps.AppAction appAction, String currentPackage) {
		
		if (DBG) Log.d("ActionBar", "startIntentAction: " + appAction + ", packageName: " + currentPackage);
		
		GingerAnalytics.getInstance().sendEvent(
				GingerAnalytics.ACTION_BAR_CATEGORY, appAction.title, iLastChosenApp, 0L);
		
		String hostingApplication = iABInterface.getCurrentPackage();
		if (hostingApplication == null) hostingApplication = "Unkown";
						
		if (currentPackage.equalsIgnoreCase("GingerLauncher"))
			currentPackage = "com.evvofen.android.keyboard";
		BIEvents.sendSmartBarUsage(appAction.title, currentPackage, hostingApplication);
		
		if (appAction.intent != null) {
			// setFlags replaces any flags already on the action's intent object, and the change
			// stays on that object for later launches.
			appAction.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
					
		// Actions that need extra input get the full text of the current field through the custom
		// action instead of a plain startActivity.
		if (appAction.requireExtra) {
			appAction.appCustomAction.startCustomAction(KeyboardController.getInstance().getCachedInputConnection().getEntireText(), iContext, appAction.intent);
		}
		else {
			
			try{
				if (appAction.intent != null) {
					// Set before launching so GingerABSearchActivity keeps the keyboard running.
					// It is reset if no activity handles the intent.
					GingerABSearchActivity.iDontStopKeyboard = true;
					iContext.startActivity(appAction.intent);
				} else {
					if(DBG) Log.e("ActionBar",
							"appAction.intent: " + appAction.intent);
				}
				
				
			}catch(ActivityNotFoundException aNFE){
				GingerABSearchActivity.iDontStopKeyboard = false;
				Log.e("ActionBar", "no activity for action: " + appAction.title, aNFE);
			}
		}
	}
	
	/**
	 * Handles the bottom sheet opened by startAction. Every path that ends the sheet clears
	 * iSheetHelper, except appChosen when it goes on to launch an action.
	 */
	AppChooserListener appChooserListener = new AppChooserListener() {

		@Override
		public void onCancel(String actionTitle, String packageName) {
			iSheetHelper = null;
		}

		@Override
		public void appChosen(final String actionTitle, final String packageName, boolean isDefaultApp) {

			if (iGingerABCandidateLogic != null) {
				// A choice marked as default is saved for the slot, and the icon is retagged and
				// redrawn as the chosen package.
				if (isDefaultApp) {
					iGingerABCandidateLogic.setAssignedApp(iLastChosenApp, packageName);

					updateAppIconOnActionBar(iLastChosenApp, packageName);
				}
				
				// Runs the action whose title matches iLastChosenAction; if none matches, it runs
				// the first one. For example, if the last action was "Share" and the chosen app's
				// list lacks it, actionsList[0] runs.
				ActionBarApps.ActionBarApp actionBarApp = iGingerABCandidateLogic.getActionForApp(packageName, iLastChosenApp);
				if (actionBarApp != null && iLastChosenAction != null) {
					List<ActionBarApps.AppAction> actionsList = actionBarApp.actionsList;
					for (ActionBarApps.AppAction action : actionsList) {
						if (action.title.equals(iLastChosenAction)) {
							startIntentAction(action, packageName);
							return;
						}
					}
					if (actionsList.size() > 0) {
						startIntentAction(actionsList.get(0), packageName);
						return;
					}
					iSheetHelper = null;
				}

			}
		}

		// "Get app" opens the store page for the package. Any exception is printed, and the sheet
		// reference is still cleared.
		@Override
		public void onGetAppChosen(String actionTitle, String packageName) {
			try{
				if (iGingerABCandidateLogic != null) {
					GingerABCandidateLogic.openGooglePlayForPackage(packageName, iContext);
					BIEvents.sendSmartBarModification("GetApp", packageName, "");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			iSheetHelper = null;
		}
	};
	
	/**
	 * Taps while the search activity is open close it first. A tap on Search then only closes
	 * search. A tap on another icon is remembered, so setVisibility can replay it when the
	 * keyboard returns.
	 */
	OnClickListener appOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View aView) {

			if (DBG) Log.d("ActionBar", "appOnClickListener: " + aView.getTag());

			if(aView.getTag() != null){

				iAppPressedAfterSearchFlag = false;

				if (GingerABSearchActivity.isSearchActivityOn) {
					GingerABSearchActivity.closeApp();
					if (aView.getTag().equals("Search")) {
						iAppPressedAfterSearch = null;
						return;
					}
					else {
						iAppPressedAfterSearch = aView.getTag().toString();
						if(DBG) Log.d("ActionBar", "set iAppPressedAfterSearch: " + iAppPressedAfterSearch);
					}
				}

				// Only dimmed icons react, so tapping the selected icon again does nothing.
				if(aView.getAlpha() != 1f){

					clickedOnApp = true;

					setAllIconsOff();
					setIconOn((ImageView) aView);

					if(aView.getTag().equals("GamesLauncher")) {
						iAppPressedAfterSearch = null;
						iLastChosenApp = "Search";
						iLastChosenView = aView;
						removeActionsPopup();
						openKeyboardGamesPanel();
					}
					else if (aView.getTag().equals("Search")) {
						iAppPressedAfterSearch = null;
						iLastChosenApp = "Search";
						iLastChosenView = aView;
						removeActionsPopup();
						
						String packageName = iABInterface.getCurrentPackage();
						if (Utils.isEmpty(packageName)) {
							return;
						}
						// Asks this app's own activities to finish before search opens, but only
						// when the editor is outside the keyboard's package family.
						if (!packageName.contains("com.evvofen")) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
							LocalBroadcastManager.getInstance(iContext).sendBroadcast(broadcastIntent);
						}

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iContext.getApplicationContext());
						if (prefs != null) {
							// The stored provider choice selects the search screen. Values
							// containing the default text, or missing preferences, open the first
							// screen; anything else opens the other one.
							String searchProvider = prefs.getString("keys_search_provider", "Yahoo!");
							if (searchProvider.contains("Yahoo!"))
								openYahooSearch();
							else
								openGoogleSearch();
						} else {
							openYahooSearch();
						}
					}
					else {
						
						ActionBarApps.ActionBarApp actionBarApp = iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(aView.getTag().toString());
						if (actionBarApp != null) {

							if (DBG) {
								Log.d("ActionBar", "action app to apply: " + actionBarApp.title);
								if (actionBarApp.actionsList != null) {
									for (ActionBarApps.AppAction action : actionBarApp.actionsList) {
										Log.d("ActionBar", "show action: " + action.title);
									}
								}
							}
							
							List<ActionBarApps.AppAction> actionsList = actionBarApp.actionsList;
							// An app whose only action is "Open" launches at once and is dimmed
							// again. Apps with several actions get the actions popup.
							if (actionsList != null && actionsList.size() == 1 && actionsList.get(0).title.equalsIgnoreCase("Open")) {
								startIntentAction(actionsList.get(0), actionBarApp.title);
								setAllIconsOff();
							}
							else {
								setActionsOnBar(actionBarApp);
							}

							iLastChosenApp = actionBarApp.title;
							iLastChosenView = aView;
						}
						else {
							if(DBG) Log.d("ActionBar", "onClick not found");
						}
					}

				}
			}
		}
	};

	/**
	 * Long press on any icon except GamesLauncher, GingerLauncher and GetApps shows the remove
	 * popup and records the icon as chosen. Returning true consumes the event, so the normal click
	 * does not also fire.
	 */
	OnLongClickListener appOnLongClickListener = new OnLongClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public boolean onLongClick(View aView) {
			
			if(DBG) Log.d("ActionBar", "onLongClick: " + aView.getTag());
			
			if(aView.getTag() != null){
				setAllIconsOff();
				if(!aView.getTag().toString().equals("GamesLauncher") && !aView.getTag().toString().equals("GingerLauncher") && !aView.getTag().toString().equals("GetApps")){
					setIconOn((ImageView) aView);
					ActionBarApps.ActionBarApp actionBarApp = 
							new ActionBarApps.ActionBarApp(aView.getTag().toString(), 0, iGingerABCandidateLogic.getRemoveActions());

					if (actionBarApp != null) 
						iRemovePopup.show(aView);

					iLastChosenApp = actionBarApp.title;
					iLastChosenView = aView;
					return true;
				}
			}
			
			return false;
		}
	};
	
	public void checkToShowPlusButton() {
		
		if(DBG) Log.d("ActionBar", "checkToShowPlusButton");

		// The one-shot flag is read and cleared before any early return, so it never carries over
		// to a later call.
		boolean animatePlusOnShow = iAnimatePlusButton;
		iAnimatePlusButton = false;
	
		String packageName = iABInterface.getCurrentPackage();
		if (!Utils.isEmpty(packageName)) {
			if(DBG) Log.d("ActionBar", "addAppToActionBar, package name: " + packageName);
		}
		else {
			return;
		}

		// The button stays hidden inside the keyboard's own apps, at the limit, when the app is
		// already on the bar, or when the logic cannot add it. Otherwise it is re-themed and
		// shown.
		if (packageName.contains("com.evvofen")) {
			iPlusButton.setVisibility(GONE);
		}
		else if (iGingerABCandidateLogic.isAppLimitReached()) {
			iPlusButton.setVisibility(GONE);
		}
		else if (iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(packageName) != null) {
			if(DBG) Log.d("ActionBar", "ActionBar already has: " + packageName);
			iPlusButton.setVisibility(GONE);
		}
		else if (!iGingerABCandidateLogic.canAddApp(packageName)) {
			if(DBG) Log.d("ActionBar", "can't add: " + packageName);
			iPlusButton.setVisibility(GONE);
		}
		else {

			//set drawable by theme
			KBThemeProps kbProps = getProps();
			Drawable plusButton = kbProps.getDrawable("ab_add_app_icon", iContext);

			if (plusButton == null){
				Drawable imageDrawable = null;
				boolean isDark = kbProps.isDark();
				int i;
				if (isDark)
				{
					i = R.drawable.ab_add_app_dark_icon;
				} else {
					i = R.drawable.ab_add_app_white_icon;
				}
				
				imageDrawable = getResources().getDrawable(i);
				iPlusButton.setImageDrawable(imageDrawable);
			}else{
				iPlusButton.setImageDrawable(plusButton);
			}

			iPlusButton.setVisibility(VISIBLE);
			if (animatePlusOnShow) {
				if(DBG) Log.d("ActionBar", "Show + animation");
				Animation flashingAnim = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_long_fade_in);
				iPlusButton.startAnimation(flashingAnim);
			}
		}
	}
	
	/**
	 * Inside the keyboard's own apps, when search is not on top, a leading "Open" action is
	 * stripped from the GingerLauncher entry. For example, a list of [Open, X] becomes [X], so a
	 * tap shows the popup instead of launching the app already in front. Elsewhere, resetGingerApp
	 * restores the entry.
	 */
	public void checkToShowGApp() {
		
		if(DBG) Log.d("ActionBar", "checkToShowGApp");

		String packageName = iABInterface.getCurrentPackage();
		
		if (!Utils.isEmpty(packageName)) {
			if(DBG) Log.d("ActionBar", "checkToShowGApp, package name: " + packageName);
			
		}
		else {
			return;
		}
		
		if (iViewActionBarApps == null || iViewActionBarApps.getChildCount() == 0) {
			return;
		}
		
		boolean isSearchOn = isSearchActivityOn();
		
		if (!isSearchOn && (packageName.contains("com.evvofen") ||
				packageName.equalsIgnoreCase("GingerLauncher"))) {
			if (iGingerABCandidateLogic != null) {
				ActionBarApps.ActionBarApp actionBarApp = iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle("GingerLauncher");
				if (actionBarApp == null || actionBarApp.actionsList.get(0).title == null) {
					return;
				}
				if (actionBarApp.actionsList.get(0).title.equalsIgnoreCase("Open")) {
					actionBarApp.actionsList.remove(0);
				}
			}
		}
		else if (iGingerABCandidateLogic != null) {
			iGingerABCandidateLogic.resetGingerApp();
		}
	}
	
	/**
	 * Sets the limit once, in portrait, from measured widths: one less than the number of icons
	 * that fit across the bar. For example, a 1080 px bar with 120 px icons gives 1080/120 = 9, so
	 * the limit is 8. Zero widths or no icons leave it unset for a later call.
	 */
	public void checkAppLimit() {
		
		if(DBG) Log.d("ActionBar", "checkAppLimit");

		if (!iAppLimitSet) {
			
			if (Utils.isLandsacpeMode(iContext)) {
				if(DBG) Log.d("ActionBar", "isLandsacpeMode true");
				return;
			}
			
			int appLayoutWidth;
			int iconWidth;
			int parentWidth = getWidth();
			appLayoutWidth = iViewActionBarApps.getWidth();
			
			if (iViewActionBarApps.getChildCount() == 0) {
				if(DBG) Log.d("ActionBar", "no children: ");
				return;
			}

			iconWidth = iViewActionBarApps.getChildAt(0).getWidth();
			
			if(DBG) {
				Log.d("ActionBar", "parentWidth: " + parentWidth);
				Log.d("ActionBar", "appLayoutWidth: " + appLayoutWidth);
				Log.d("ActionBar", "iconWidth: " + iconWidth);
			}
			
			if (parentWidth == 0 || iconWidth == 0) {
				return;
			}
			
			iAppLimit = (parentWidth/iconWidth);
			iAppLimit--;
			iAppLimitSet = true;
		}
	}
	
	/**
	 * Drops icons whose apps are no longer installed. Built-in tags and placeholder apps are
	 * skipped.
	 */
	public void checkIfAppsUninstalled() {
		
		if(DBG) Log.d("ActionBar", "checkIfAppsUninstalled");
		
		for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
			
			View appIcon = iViewActionBarApps.getChildAt(i);
			String appName = appIcon.getTag().toString();
			
			if (!Utils.hasContent(appName) || appName.equalsIgnoreCase("GamesLauncher") ||
					appName.equalsIgnoreCase("GingerLauncher") || appName.equals("Search") ||
					appName.equals("GetApps")) {
				continue;
			}
			
			if (iGingerABCandidateLogic.isKnownAppToBeSet(appName)) {
				continue;
			}
			
			if (!GingerABCandidateLogic.appInstalledOnDevice(appName, iContext)) {
				
				if(DBG) Log.d("ActionBar", "app not installed: " + appName);
				
				iGingerABCandidateLogic.removeApp(appName);
				iViewActionBarApps.removeView(appIcon);
				// removeView shifts later children down one index, so the index is stepped back to
				// check the child that moved into this slot.
				i--;
			}
		}
	}
	
	/**
	 * Reattaches the saved transition after a rebuild. It does nothing when the transition is
	 * already on.
	 */
	public void checkIfTransitionIsOff() {
		if (iIsAppsTransitionOff) {
			if(DBG) Log.i("ActionBar", "set layout transition ON");
			iIsAppsTransitionOff = false;
			
			if (iViewActionBarApps != null) {
				
				iViewActionBarApps.setLayoutTransition(iAppsLayoutTransition);
			}
		}
	}
	
	/**
	 * Clicks the icon whose tag matches the remembered tag, ignoring case, and raises the flag.
	 * The remembered tag is cleared whether or not a match was found.
	 */
	public void checkIfAppNeedsToBeLaunchedAfterSearch() {
		
		if(DBG) Log.d("ActionBar", "checkIfAppNeedsToBeLaunchedAfterSearch: " + iAppPressedAfterSearch);
		
		if (iAppPressedAfterSearch != null) {
			
			if (iViewActionBarApps == null) {
				return;
			}
			for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
				
				View appIcon = iViewActionBarApps.getChildAt(i);
				if (appIcon.getTag() == null) {
					continue;
				}
				
				if (appIcon.getTag().toString().equalsIgnoreCase(iAppPressedAfterSearch)) {
					if(DBG) Log.d("ActionBar", "preform click of: " + iAppPressedAfterSearch);
					
					appIcon.performClick();
					iAppPressedAfterSearchFlag = true;
					break;
				}
			}
		}
		
		iAppPressedAfterSearch = null;
	}
	
	/**
	 * Returns the flag as it was before this call, and resets it once the cursor position differs
	 * from the previous call. Example: with the flag set and a previous position of 5, a call with
	 * 5 returns true and keeps the flag; a call with 6 returns true and clears it; a second call
	 * with 6 returns false.
	 */
	public boolean isAppPressedAfterSearch(int aLastCursorPos) {
		
		if (DBG) {
			Log.d("ActionBar", "isAppPressedAfterSearch: " + aLastCursorPos);
			Log.d("ActionBar", "isAppPressedAfterSearch: " + iAppPressedAfterSearchFlag);
		}

		boolean answer = iAppPressedAfterSearchFlag;

		//reset this flag if we changed cursor position
		if (aLastCursorPos != iAppPressedAfterSearchLastCursorPos) {
			iAppPressedAfterSearchFlag = false;
		}

		iAppPressedAfterSearchLastCursorPos = aLastCursorPos;

		return answer;
	}

    private void checkForSearchIcon() {
        if (isSearchActivityOn())
            turnOnSearchIcon(true);
        else
            turnOnSearchIcon(false);
    }
	
	public void resetDefaultApp(String aDefaultApp) {
		if (iGingerABCandidateLogic != null) {
			iGingerABCandidateLogic.resetDefaultApp(aDefaultApp);
		}
	}
	
	public void reset() {
		
		if (iGingerABCandidateLogic != null) {
			iGingerABCandidateLogic.reset();
		}
		setAppsOnActionBar();
	}
	
	/**
	 * Same reset as resetDefaultApp, followed by rebuilding every icon.
	 */
	public void resetApp(String aKnowApp) {
		
		if (iGingerABCandidateLogic != null) {
			iGingerABCandidateLogic.resetDefaultApp(aKnowApp);
		}
		setAppsOnActionBar();
	}

	/**
	 * Dismisses the app-chooser sheet when the window is gone, so it does not outlive the
	 * keyboard.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if ((visibility == View.GONE) && iSheetHelper != null) {
			iSheetHelper.dismiss();
			iSheetHelper = null;
		}
	}

	public void addCPMargin(boolean aShow)
	{
	}

	/**
	 * Static fields are set before the activity starts so it can reach this bar and the host
	 * package. The isSearchActivityOn flag it sets is what setAllIconsOff and the click listener
	 * check.
	 */
	private void openGoogleSearch() {

		String hostingApplication = iABInterface.getCurrentPackage();

        BIEvents.sendSmartBarUsage("Google Search", "Search", hostingApplication);

        Intent myIntent = new Intent(getContext(), GingerABSearchActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		GingerABSearchActivity.iAbCandidateView = iGingerABCandidateView;
		GingerABSearchActivity.isSearchActivityOn = true;
		GingerABSearchActivity.iHostingApplication = iABInterface.getCurrentPackage();

		iContext.startActivity(myIntent);
	}

    /**
     * Opens the other search screen. It leaves GingerABSearchActivity's static fields untouched.
     */
    private void openYahooSearch() {

		String hostingApplication = iABInterface.getCurrentPackage();

        BIEvents.sendSmartBarUsage("Yahoo Search", "Search", hostingApplication);

        Intent myIntent = new Intent(iContext, YahooSearchActivityContainer.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        iContext.startActivity(myIntent);
    }

	/**
	 * Reports whether the name of the top activity contains "SearchActivity". This is separate
	 * from GingerABSearchActivity's static flag, which other methods read.
	 */
	private boolean isSearchActivityOn() {
		String activity = Utils.getTopActivity(iContext);
		if(DBG) Log.d("SearchActivity", activity);

		if (activity.contains("SearchActivity")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isInsideGingerApp() {
		String packageName = iABInterface.getCurrentPackage();
		
		if (Utils.isEmpty(packageName)) {
			return false;
		}
		// A substring match, so any package containing "com.evvofen" counts as inside a
		// Ginger app.
		return packageName.contains("com.evvofen");
	}

	private KBThemeProps getProps() {
		return ThemeProvider.getSelectedKeyboardThemeProps(iContext, !mIsSample);
	}

	/**
	 * Finds the icon view whose tag matches the app title, ignoring case; returns null if there is
	 * none.
	 */
	private View getAppViewForActionBarApp(ActionBarApps.ActionBarApp aApp) {
		String searchTitle = aApp.title;

		for (int i = 0; i < iViewActionBarApps.getChildCount(); i++) {
			View appIcon = iViewActionBarApps.getChildAt(i);
			String currentTag = appIcon.getTag().toString();
			if (currentTag.equalsIgnoreCase(searchTitle)) {
				return appIcon;
			}
		}
		return null;
	}

    /**
     * Returns null when the bar has no apps. Otherwise it returns one ViewRef per app at its list
     * index, plus the plus button at index size() when it is shown.
     */
    @Override
    public List<ViewRef> getComponentViews() {

        List<ActionBarApps.ActionBarApp> actionBarApps =  iGingerABCandidateLogic.iActionBarApps.actionBarAppsList;
        List<ViewRef> componentViews = null;

        if (actionBarApps != null && actionBarApps.size() != 0) {

            componentViews = new ArrayList<ViewRef>();

            //ACTIONBAR APPS
            for (int i = 0; i < actionBarApps.size(); i++) {
                ActionBarApps.ActionBarApp app = actionBarApps.get(i);
                View appView = getAppViewForActionBarApp(app);
                componentViews.add(getViewRefFromApp(actionBarApps.get(i), appView, i));
            }

            if (iPlusButton.isShown()) {
                Rect locationOnScreenFromView = ViewRef.getLocationOnScreenFromView(iPlusButton);
                // id of the add-app button
                int iId = 3;
                componentViews.add(new ViewRef(locationOnScreenFromView, actionBarApps.size(),
                        "", iId, -1, -1, null));
            }

        }

        return componentViews;
    }

	@Override
	public boolean isActive() {
		return isShown();
	}

    /**
     * Tags an app with id 1 for GingerLauncher, 2 for Search and -1 for any other app. The app
     * object is attached to the ViewRef.
     */
    private ViewRef getViewRefFromApp(ActionBarApps.ActionBarApp app, View aView, int aIndex) {
        Rect locationOnScreenFromView = ViewRef.getLocationOnScreenFromView(aView);
		String appName = app.title;
		int iId = -1;

		if (app.title.equalsIgnoreCase("GingerLauncher")) {
			iId = 1;
		}
        else if (app.title.equalsIgnoreCase("Search")) {
            iId = 2;
        }

        ViewRef viewRef = new ViewRef(locationOnScreenFromView, aIndex, appName, iId, -1, -1, app);
        return viewRef;
    }

	/**
	 * Reports the games tap, then broadcasts a request to open the games section.
	 */
	private void openKeyboardGamesPanel() {
		String hostingApplication = iABInterface.getCurrentPackage();
		BIEvents.sendSmartBarUsage("Open Games", "com.evvofen.android.keyboardGames", hostingApplication);
		BroadcastUtils.sendOpenGingerZone(getContext(), "games");
	}

}
