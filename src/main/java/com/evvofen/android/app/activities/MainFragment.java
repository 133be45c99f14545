/*
 * Hosts the app's navigation drawer and switches the screens of the main window. A drawer list,
 * and optionally a sticky lower menu, map numeric commands to fragments, to activities or to
 * one-off actions such as sharing or feedback. Launch intents, hub calls and saved state all lead
 * into handleCommand or selectOption, which find the row carrying a command and simulate a click
 * on it, so most screen changes and usage events go through onItemClick. On phones one fragment
 * fills the content frame; in tablet mode the editor stays in the main frame while four tool
 * fragments sit in a side panel whose width, margins and slide animations are managed here. The
 * side panel choice is kept in shared preferences across launches, and the current screen and any
 * pending sign-in command in the activity's saved state.
 */
package com.evvofen.android.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.app.AppData;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.fragments.DictionaryFragment;
import com.evvofen.android.app.fragments.EditorFragment;
import com.evvofen.android.app.fragments.FavoritsFragment;
import com.evvofen.android.app.fragments.GingerStoreFragment;
import com.evvofen.android.app.fragments.SideTabLayoutFragment;
import com.evvofen.android.app.fragments.SpellingBookFragment;
import com.evvofen.android.app.fragments.SynonymsFragment;
import com.evvofen.android.app.fragments.TranslateFragment;
import com.evvofen.android.app.fragments.WebViewFragment;
import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;
import com.evvofen.android.internal.view.ab.GingerABSearchActivity;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

/**
 * Holds every screen fragment for the activity's lifetime and has no layout of its own:
 * onCreateView looks up the activity's drawer layout and returns an empty View. Many methods read
 * the static sContext, so newInstance has to run before an instance is used.
 */
public class MainFragment extends Fragment {

    static final boolean DBG = false;
    /**
     * Uses MainActivity's simple name, so log lines from this fragment appear under the activity's
     * tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Command read from the launching intent's "cmd" extra by setIntentCmd; -1 means the intent
     * carried none.
     */
    int iIntentCmd = -1;

    /**
     * Caches the four child views of an item_menu_option row, so recycled list rows and the lower
     * drawer rows can be updated without repeated lookups; it is stored as the row's tag.
     */
    public class ViewHolder {
        RelativeLayout container;
        TextView lblListHeader;
        ImageView imageItem;
        View imageNewLabel;

        ViewHolder(View aConverView){
            this.container = (RelativeLayout) aConverView.findViewById(renlevik.games.pong.R.id.RelativeLayout1);
            this.imageNewLabel = aConverView.findViewById(R.id.imageNewLabel);
            this.imageItem = (ImageView) aConverView.findViewById(R.id.imageItem);
            this.lblListHeader = (TextView) aConverView.findViewById(R.id.lblTopic);
        }
    }

    /**
     * On Lollipop and later, rows also get a ripple background built from the list background
     * colour and the ripple colour. The super constructor runs first so that container is already
     * looked up.
     */
    public class ViewHolderLollipop extends MainFragment.ViewHolder {
        @SuppressLint("NewApi")
        ViewHolderLollipop(View aConverView) {
            super(aConverView);
            this.container.setBackground(getPressedColorRippleDrawable(
                sContext.getResources().getColor(R.color.list_background),
                sContext.getResources().getColor(renlevik.games.pong.R.color.list_ripple_color)
            ));
        }
    }

    /**
     * Installed on the DrawerLayout in place of the toggle, so it forwards each callback to
     * iDrawerToggle itself and adds the action bar and keyboard handling. isOpened records whether
     * the drawer last finished opening or closing.
     */
    private class MenuDrawerListener implements DrawerLayout.DrawerListener{
        boolean isOpened = false;
        @Override
        public void onDrawerOpened(View drawerView) {
            isOpened = true;
            iDrawerToggle.onDrawerOpened(drawerView);
            iActionBar.onDrawerOpened();
            // Rebuilds the options menu so that onCreateOptionsMenu and onPrepareOptionsMenu run
            // again for the new drawer state.
            getActivity().supportInvalidateOptionsMenu();
        }
        @Override
        public void onDrawerClosed(View drawerView) {
            isOpened = false;
            iDrawerToggle.onDrawerClosed(drawerView);
            iActionBar.onDrawerClosed();
            getActivity().supportInvalidateOptionsMenu();
        }
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            iDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }
        @Override
        public void onDrawerStateChanged(int newState) {
            // Hides the keyboard as soon as a closed drawer starts to move, whether dragged or
            // settling, before the drawer covers the content.
            if( !isOpened && newState != DrawerLayout.STATE_IDLE ) {
                hideKeyboard();
            }
            iDrawerToggle.onDrawerStateChanged(newState);

            // Settling while open means the drawer is heading closed, so the title and actions
            // come back before onDrawerClosed arrives.
            if (isOpened && newState == DrawerLayout.STATE_SETTLING) {
                iActionBar.onDrawerWillClose();
            }
        }
    }

    /**
     * Keys for the Bundle written by onSaveInstanceStateForFragment and read in handleStateRetain
     * and ActionBarHelper.initOnstart. KEY_SIDE_FRAGMENT_CMD_STATE is also the shared-preferences
     * key used by saveLastSideFragmentIndex.
     */
    static final String KEY_FRAGMENT_CMD_STATE = "state-CurrentFragmentCmd";
    static final String KEY_FRAGMENT_TITLE = "state-CurrentFragmentTitle";
    static final String KEY_SIDE_FRAGMENT_CMD_STATE = "state-CurrentSideFragmentCmd";
    static final String KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE = "state-GotoCmdAfterSignedIn";

    /**
     * One drawer row. cmd picks the action in onItemClick and is the key that selectOption
     * searches for; type picks the row layout in getView; title, when not empty, replaces name as
     * the action-bar title after the row is chosen.
     */
    private class AppMenuItem {
        public static final int TYPE_TITLE  = 0;
        public static final int TYPE_ITEM  = 1;
        public static final int TYPE_ITEM_EMPTY  = 2;
        /**
         * getViewTypeCount returns this value, so every type must stay below it for ListView
         * recycling to hand back rows of the same type.
         */
        public static final int TYPE_COUNT  = 3;  //all types counts
        /**
         * Command given to section headers; no branch in onItemClick matches it.
         */
        public static final int CMD_SUB_TITLE = 9999;

        public String title;
        public String name;
        public int cmd;
        public int type;
        public int iconResId;
        public boolean isClickable;

        public AppMenuItem(int aCmd, String aTitle, String aTopic, int aType, int aIconResId, boolean aIsClickable){
            title = aTitle;
            name = aTopic;
            type = aType;
            iconResId = aIconResId;
            isClickable = aIsClickable;
            cmd = aCmd;
        }
    }

    /**
     * Adapter over iMenuItems that is also the list's click listener. Positions in getView are
     * adapter positions, while listMenu's checked position counts the header row added in
     * prepareMenuAndActionBar, hence the -1 in the highlight check.
     */
    private class MenuListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getItemViewType(int position) {
            return iMenuItems.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            return AppMenuItem.TYPE_COUNT;
        }

        @Override
        public int getCount() {
            return iMenuItems.size();
        }

        @Override
        public Object getItem(int aPos) {
            return iMenuItems.get(aPos);
        }

        @Override
        public long getItemId(int aPos) {
            // The id is the position for real taps; selectOption passes 0 to performItemClick
            // directly, and that value reaches onItemClick as id.
            return aPos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppMenuItem lAppMenuItem = (AppMenuItem) getItem(position);
            // Header rows show the item name; a clickable header gets the side-menu button
            // background when its view is first inflated.
            if (lAppMenuItem.type == AppMenuItem.TYPE_TITLE) {
                if (convertView == null) {
                    LayoutInflater lInflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = lInflater.inflate(R.layout.item_menu_subtitle, null);
                    if(lAppMenuItem.isClickable) {
                        ViewUtils.setBackground(convertView, sContext.getResources().getDrawable(renlevik.games.pong.R.drawable.btn_list_side_menu));
                    }
                }
                TextView txtListChild = (TextView) convertView.findViewById(R.id.lblSubTitle);
                txtListChild.setText(lAppMenuItem.name);
            }
            else if (lAppMenuItem.type == AppMenuItem.TYPE_ITEM) {
                // Item rows reuse the ViewHolder stored as the view's tag; on Lollipop the holder
                // also sets the ripple background.
                ViewHolder mViewHolder = null;
                if(convertView == null) {
                    LayoutInflater lInflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = lInflater.inflate(R.layout.item_menu_option, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mViewHolder = new ViewHolderLollipop(convertView);
                    } else {
                        mViewHolder = new ViewHolder(convertView);
                    }
                    convertView.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) convertView.getTag();
                }
                mViewHolder.imageItem.setBackgroundResource(lAppMenuItem.iconResId);
                mViewHolder.lblListHeader.setText(lAppMenuItem.name);
                // Example: with the header at list position 0, checking list position 3 highlights
                // adapter position 2. The checked list position is kept in iLastItemPosition so
                // that a click opening no screen can restore it.
                if (position == listMenu.getCheckedItemPosition() - 1) {
                    mViewHolder.lblListHeader.setSelected(true);
                    mViewHolder.imageItem.setSelected(true);
                    iLastItemPosition = listMenu.getCheckedItemPosition();
                }
                else {
                    mViewHolder.lblListHeader.setSelected(false);
                    mViewHolder.imageItem.setSelected(false);
                }
            }
            else if (lAppMenuItem.type == AppMenuItem.TYPE_ITEM_EMPTY){
                // Hidden entries still take a position, which keeps their commands reachable by
                // selectOption; a new blank View is returned for them each time.
                convertView= new View(sContext);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            final AppMenuItem item = (AppMenuItem) parent.getItemAtPosition(position);
            if(item != null && item.isClickable && item.type == AppMenuItem.TYPE_TITLE) {
                // Only the second header can be clickable, and only when the device is not a large
                // tablet.
                listMenu.smoothScrollToPosition(iListAdapter.getCount()-1);
            } else {
                if (item != null && item.isClickable) {

                    selectBottomDrawerSettings(false);

                    boolean lAllowChange = true;
                    // Write: no usage event is sent when read-on mode was requested through
                    // command 14, for notification launches, or for a non-hub click that arrived
                    // with id 0.
                    if (item.cmd == 0) {
                        setCurrentFragment(iEditorFragment, false);

                        if(!AppData.getInstance().getStartReadOn()) {
                            if(iHubCommand) {
                                if(!iIsFromNotification)
                                    BIEvents.sendAppToolsUsage("Page", "KeyboardMenu");
                            } else {
                                if (!iIsFromNotification && id != 0)
                                    BIEvents.sendAppToolsUsage("Editor", "NavMenu");
                            }
                        }

                        listMenu.setItemChecked(position, true);
                    }
                    else if(item.cmd == 9){
                        openPersonalDictionaryInActivity();
                        toolUsageEvent("PersonalDictionary", view, iHubCommand);
                        lAllowChange = false;
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedPersonalDcitionary", "", null);
                    }
                    else if (item.cmd == 1) {
                        // Favorites may require sign-in; when setCurrentFragment returns false,
                        // the register screen was opened instead and nothing else happens here.
                        lAllowChange = setCurrentFragment(iFavoritsFragment, false);
                        if (lAllowChange) {
                            toolUsageEvent("Favorites", view, iHubCommand);
                            GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedFavourites", "", null);
                            listMenu.setItemChecked(position, true);
                        }
                    }
                    else if (item.cmd == 2) {
                        setCurrentFragment(iSynonymsFragment, false);
                        toolUsageEvent("Synonyms", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedSynonym", "", null);
                        listMenu.setItemChecked(position, true);
                    }
                    else if (item.cmd == 3) {
                        setCurrentFragment(iDictionaryFragment, false);
                        toolUsageEvent("WordDefinitions", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedDefinitionTool", "", null);
                        listMenu.setItemChecked(position, true);
                    }
                    else if (item.cmd == 4) {
                        hideKeyboard();
                        setCurrentFragment(iTranslateFragment, false);
                        toolUsageEvent("Translation", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedTranslateMenu", "", null);
                        listMenu.setItemChecked(position, true);
                    }
                    else if(item.cmd == 8) {
                        AppLogic.shareApp(sContext);
                        toolUsageEvent("inviteFriends", view, iHubCommand);
                        // Counts one invite in the user usage data.
                        AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.f);
                        lAllowChange = false;
                    }
                    else if(item.cmd == 11){
                        sendFeedback();
                        toolUsageEvent("Feedback", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedFeedback", "", null);
                        lAllowChange = false;
                    }
                    else if(item.cmd == 13){
                        openQuickTour();
                        lAllowChange = false;
                    }
                    else if(item.cmd == 10){
                        setCurrentFragment(iSettingsFragment, false);
                        toolUsageEvent("Settings", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedSettingsMenu", "", null);
                        listMenu.setItemChecked(position, true);
                        // Settings on a tablet hides the side panel without animation and without
                        // changing the remembered panel visibility.
                        if (isOnTabletMode()) {
                            setSideFragmentMode(false, false, false);
                        }
                    }
                    else if(item.cmd == 25){
                        openUpgrades();
                        lAllowChange = false;
                        toolUsageEvent("Upgrades", view, iHubCommand);
                    }
                    else if(item.cmd == 7){
                        hideKeyboard();
                        openPhraseOfTheDayFragment(null);

                        // The web view fragment serves more than one command, so it is told which
                        // command it shows after openPhraseOfTheDayFragment has set its URL.
                        iWebViewFragment.setOpenningCommand(item.cmd);

                        toolUsageEvent("PhraseOfTheDayAccess", view, iHubCommand);
                        GingerAnalytics.getInstance().sendEvent("Settings", "ButtonPhraseOfDay", "", null);

                        listMenu.setItemChecked(position, true);
                    }
                    else if(item.cmd == 23){

                        // The spelling book opens its own activity; the usage event is sent only
                        // for a drawer tap, not for hub commands or restores.
                        if(!iHubCommand && !iStateChanged) {
                            BIEvents.sendAppToolsUsage("SpellingBook", "NavMenu");
                        }
                        openSpellingBookInActivity(null);
                        lAllowChange = false;
                    }
                    else if(item.cmd == 6){
                        hideKeyboard();
                        if(!iStateChanged) {
                            if (iHubCommand)
                                BIEvents.sendAppToolsUsage("Theme", "HubShortCutMenu");
                            else
                                BIEvents.sendAppToolsUsage("Theme", "NavMenu");
                        }

                        // Theme selection uses the store only while this app's keyboard is the
                        // default input method; otherwise the editor is shown and
                        // MainActivity.enableKeyboard(false) is called.
                        if(InputMethodUtils.isDefault(sContext)) {
                            iGingerStoreFragment.setStoreSection("theme_selection");
                            setCurrentFragment(iGingerStoreFragment, false);
                        } else {
                            setCurrentFragment(iEditorFragment, false);
                            getMainActivity().enableKeyboard(false);
                        }

                        listMenu.setItemChecked(position, true);

                        // On tablets the theme screen takes the whole width: the side panel is
                        // hidden and the card margins are removed.
                        if (isOnTabletMode()) {
                            setSideFragmentMode(false, false, false);
                            setFullScreenModeForTablet();
                        }
                    }
                    else if(item.cmd == 5){
                        hideKeyboard();
                        if(!iStateChanged)
                            BIEvents.launchAccessThemeStore();

                        // Programmatic openings (id 0) keep the section their caller set.
                        if (id != 0)
                            iGingerStoreFragment.setStoreSection("kb_theme");
                        setCurrentFragment(iGingerStoreFragment, false);
                        listMenu.setItemChecked(position, true);

                        if (isOnTabletMode()) {
                            setSideFragmentMode(false, false, false);
                            setFullScreenModeForTablet();
                        }

                        // Store access is counted only for fresh clicks, not for the selection
                        // replayed after a restore.
                        if(!iStateChanged)
                            AppController.getInstance().getUserUsageData().onAccessStore.dispatchEvent();
                    } else if (item.cmd == 19) {

                        AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP);
                        lAllowChange = false;
                    } else if (item.cmd == 24) {

                        hideKeyboard();
                        // Opening the theme creator waits 100 ms, after the keyboard hide request
                        // above.
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.openCreateThemeScreen(getActivity(), AppUtils.OpenCreateThemeScreenLocation.NAVIGATION_DRAWER);
                            }
                        }, 100);
                        lAllowChange = false;
                    }

                    // iLastItemPosition is a list position that counts the header, the same
                    // coordinates setItemChecked expects.
                    if(!lAllowChange)
                        listMenu.setItemChecked(iLastItemPosition, true);

                    final boolean changeTitle = lAllowChange;
                    // Posted so the title change and drawer close run after the current click
                    // handling ends; an item with an empty title shows its name instead.
                    drawerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if(changeTitle) {
                                iActionBar.showTitleTextWithLogic(item.title.length() > 0 ? item.title : item.name);
                            }
                            drawerLayout.closeDrawer(DrawerLinear);
                        }
                    });
                }

                // The hub and restore flags cover one click only, so they are cleared after every
                // non-header click, clickable or not.
                iHubCommand = false;
                iStateChanged = false;
            }
        }
    }

    /**
     * Switches the support action bar between the drawer-open look with no title and the
     * screen-title look; mActionBarInitWithLogo records which look was applied last. It must be
     * created after iMenuItems exists, since initOnstart reads iMenuItems.get(1).
     */
    private class ActionBarHelper {
        private final ActionBar mActionBar;
        private boolean mActionBarInitWithLogo;

        ActionBarHelper() {
            mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        }

        public void initOnstart() {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(renlevik.games.pong.R.color.primary_color)));        // set cover background color
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBarInitWithLogo = true;

            // Initial title: the saved screen title when the activity has saved state, else the
            // second menu entry's name, which is the write item when section headers are present.
            Bundle lSaveInstance = getMainActivity().getSavedInstanceState(null);
            if (lSaveInstance != null) {
                String lName = lSaveInstance.getString(KEY_FRAGMENT_TITLE, iMenuItems.get(1).name);
                // Titles are wrapped in a font tag so that Html.fromHtml renders them in white.
                mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + lName + "</font>"));
            } else {
                mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + iMenuItems.get(1).name + "</font>"));
            }

            mActionBar.show();
        }
        public void showNothingOnActionbar(){

            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBarInitWithLogo = true;
            mActionBar.show();
        }
        public void showTitleAndActionsOnActionbar(){

            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBarInitWithLogo = false;
            mActionBar.show();
        }
        /**
         * Leaves the title as it is for sign-in, share, quick tour and feedback, matched
         * case-insensitively against their strings, since those items open no screen. On tablets
         * with the editor current, the write label is shown whatever name was passed.
         */
        public void showTitleTextWithLogic(String aFragmentName) {
            if(!aFragmentName.equalsIgnoreCase(sContext.getString(R.string.menu_option_sigin)) &&
               !aFragmentName.equalsIgnoreCase(sContext.getString(R.string.menu_spread_the_word)) &&
               !aFragmentName.equalsIgnoreCase(sContext.getString(R.string.menu_quick_tour)) &&
               !aFragmentName.equalsIgnoreCase(sContext.getString(R.string.menu_opition_send_feedback)))
                showTitleText((isOnTabletMode() && iCurrentFragment == iEditorFragment) ? sContext.getString(R.string.menu_option_write) : aFragmentName);
        }
        public void showTitleText(String aFragmentName){
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + aFragmentName + "</font>"));

            mActionBar.setDisplayShowCustomEnabled(true);
            // Shows no icon by setting a transparent colour resource as the icon.
            mActionBar.setIcon(android.R.color.transparent);

            mActionBarInitWithLogo = false;
            mActionBar.show();
        }

        public void onDrawerWillClose(){
            showTitleAndActionsOnActionbar();
        }
        public void onDrawerClosed(){
            showTitleAndActionsOnActionbar();
        }
        /**
         * Opening the drawer also hides the keyboard, sends the open-menu events and calls the
         * search activity's static closeApp.
         */
        public void onDrawerOpened(){
            showNothingOnActionbar();
            hideKeyboard();
            trackBI_OpenNavMenu();
            GingerABSearchActivity.closeApp();
        }
    }

    /**
     * Application context captured by newInstance and shared by all instances; used for resources,
     * inflation and preferences.
     */
    private static Context sContext;
    /**
     * Upper bound, in ms, after which startAnimationTimeRelease clears isAnimationRunning even if
     * no animator end callback arrived.
     */
    static final int MAX_ANIMATION_DURATION = 1000;
    /**
     * Durations in ms for the side panel transitions: the panel comes in over 600 and leaves over
     * 1000; the main frame moves over 600 or 1000.
     */
    static final int ANIM_DURATION_MAIN_OUT = 600;
    static final int ANIM_DURATION_SIDE_IN = 600;
    static final int ANIM_DURATION_MAIN_IN = 1000;
    static final int ANIM_DURATION_SIDE_OUT = 1000;
    private ActionBarHelper iActionBar;

    /**
     * Weights used by getLayoutParamsForTransition: of five equal parts, two go to the side panel
     * and three to the main frame.
     */
    static final int WEIGHT_SIDE = 2;
    static final int WEIGHT_MAIN = 3;


    private boolean iMainFragmentCreated;
    private EditorFragment  iEditorFragment;
    private WebViewFragment iWebViewFragment;
    private FavoritsFragment iFavoritsFragment;
    private BaseFragment iSynonymsFragment;
    private BaseFragment iTranslateFragment;
    private BaseFragment iDictionaryFragment;
    private SettingsFragment iSettingsFragment;
    private GingerStoreFragment iGingerStoreFragment;
    private SpellingBookFragment iSpellingBookFragment;
    private BaseFragment iPrevDialogFragment;
    /**
     * Last fragment shown in the side panel; preferred over iDefaultSideFragment when the panel is
     * reopened and when state is saved.
     */
    private BaseFragment iRecentSideFragment;
    private BaseFragment iCurrentFragment;
    private BaseFragment iCurrentSideFragment;
    /**
     * Side fragment used when the panel opens with no recent one; chosen from preferences, saved
     * state or sign-in status.
     */
    private BaseFragment iDefaultSideFragment;
    /**
     * Built on first use: favorites, translate, dictionary and synonyms, the fragments the side
     * panel holds.
     */
    private BaseFragment[] iSideFragmentsArray;
    private SideTabLayoutFragment iSideTabLayoutFragment;
    private DrawerLayout drawerLayout;
    private ListView listMenu;
    private List<AppMenuItem> iMenuItems;
    private MenuListAdapter iListAdapter;
    private RelativeLayout DrawerLinear;
    private View iHeaderView;
    private ActionBarDrawerToggle iDrawerToggle;
    private View btnSignUp,btnOpenSideFragment;
    private Handler animationHandler = new Handler();

    /**
     * Remembered visibility of the side panel; changed only when setSideFragmentMode is called
     * with setPermanent, and saved under "sideFragmentState".
     */
    private boolean iSideFragmentVisible = true;

    /**
     * Every screen fragment made in createFragments, for broadcast calls such as favorites updates
     * and state saving; cleared on destroy.
     */
    private Vector<BaseFragment> iFragments = new Vector<BaseFragment>();
    /**
     * Menu resource of the current fragment; 0 means no options menu is inflated.
     */
    private int iMenuResId = 0;

    /**
     * When true, Done and Back finish the activity instead of returning to the editor;
     * handleCommand sets it for screens opened from an intent.
     */
    private boolean iCloseAppOnDone = false;

    /**
     * Side panel size in pixels, set once after the first usable tablet layout: the width is a
     * third of the content frame.
     */
    private int iRightPanelWidth = 0;
    private int iRightPanelHeight = 0;
    private String iIncomingPhraseOfTheDayUrl = null;
    private String iIncomingSpellingBookUrl = null;
    /**
     * Command to select after the first tablet layout; it starts at 0, the write screen, and
     * becomes -1 once used so later layouts select nothing.
     */
    private int iOptionToSelectForLandscape = 0;
    /**
     * True while a command from the keyboard hub is handled; it picks the hub location for usage
     * events and is cleared after one event or click.
     */
    private boolean iHubCommand;
    /**
     * Set after a launch intent with a command was handled, cleared on stop, and read through
     * isInHubResultMode.
     */
    private boolean iHubResultMode;
    private boolean iIsFromNotification = false;

    private View iMainView, iContentView,iSideContentView;
    private FrameLayout iCoverFragment;
    private int iContentFullWidth;
    /**
     * Last checked list position, header included; restored when a click opens no screen.
     */
    private int iLastItemPosition = 0;

    private LinearLayout lowerDrawerMenu;
    private List<AppMenuItem> lowerDrawerMenuItems;

    /**
     * Command to open once the user has signed in, -1 when none. Set when a sign-in-only screen
     * sent the user to registration and replayed in onResume.
     */
    private int iGotoCmdAfterSignedIn = -1;

    /**
     * The app and editor that sent text: the package defaults to this app in createFragments, and
     * all four values come from intent extras in handleIntent.
     */
    private String iSourceAppPackage;
    private String iSourceEditorId;
    private int iSourceTextSelectionStart;
    private int iSourceTextSelectionEnd;
    /**
     * True after recreation from saved state; it suppresses usage events for the replayed
     * selection and is cleared after the next drawer click.
     */
    private boolean iStateChanged = false;

    //width of the right side panel in pixels
    public int getRightPanelWidth(){
        return iRightPanelWidth;
    }

    public int getRightPanelHeight() {
        return iRightPanelHeight;
    }

    /**
     * Public no-argument constructor for the fragment framework; it only clears hub result mode.
     */
    public MainFragment(){
        setHubResultMode(false);
    }

    /**
     * Stores the application context in the static field before building the fragment, so every
     * instance depends on this call having run first.
     */
    public static Fragment newInstance(MainActivity activity) {

        sContext = activity.getApplicationContext();

        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setHasOptionsMenu(true); //always turn on when we dont know if we have options or not
        // The fragments are created before state is restored, because the restore and onCreateView
        // refer to them.
        createFragments(getMainActivity());
        // The bundle passed in is replaced by the one MainActivity keeps, which may be null. A
        // non-null bundle marks a recreation and turns on iStateChanged.
        aSavedInstanceState = getSavedInstanceState(null);
        if (aSavedInstanceState != null) {
            iStateChanged = true;
        }
        restoreState(aSavedInstanceState);

        iMainFragmentCreated = true;
    }

    /**
     * Builds every screen fragment once per MainFragment and tags each with the command that opens
     * it, the same values as the menu cmd fields, so saved commands can be mapped back to
     * fragments. Favorites is marked as sign-in only.
     */
    private void createFragments(MainActivity aMainActivity) {
        iEditorFragment = new EditorFragment(aMainActivity);
        iWebViewFragment = new WebViewFragment(aMainActivity);
        iFavoritsFragment = new FavoritsFragment(aMainActivity);
        iSynonymsFragment = new SynonymsFragment(aMainActivity);
        iDictionaryFragment = new DictionaryFragment(aMainActivity);
        iTranslateFragment = new TranslateFragment(aMainActivity);
        iSettingsFragment = new SettingsFragment(aMainActivity);
        iGingerStoreFragment = new GingerStoreFragment(aMainActivity);
        iSpellingBookFragment = new SpellingBookFragment(aMainActivity);

        iFragments.add(iEditorFragment);
        iFragments.add(iWebViewFragment);
        iFragments.add(iFavoritsFragment);
        iFragments.add(iSynonymsFragment);
        iFragments.add(iDictionaryFragment);
        iFragments.add(iTranslateFragment);
        iFragments.add(iSettingsFragment);
        iFragments.add(iGingerStoreFragment);
        iFragments.add(iSpellingBookFragment);

        iEditorFragment.setOpenningCommand(0);
        iFavoritsFragment.setOpenningCommand(1);
        iSynonymsFragment.setOpenningCommand(2);
        iDictionaryFragment.setOpenningCommand(3);
        iTranslateFragment.setOpenningCommand(4);
        iSettingsFragment.setOpenningCommand(10);
        iGingerStoreFragment.setOpenningCommand(5);
        iSpellingBookFragment.setOpenningCommand(23);

        iFavoritsFragment.setFragmentAvailableForSignedInUsersOnly(true);

        iSourceAppPackage = aMainActivity.getPackageName();
    }

    private Bundle getSavedInstanceState(Bundle savedState) {

        return getMainActivity() != null ? getMainActivity().getSavedInstanceState(savedState) : null;
    }

    /**
     * Reads the close-on-done flag and the panel visibility; missing keys give false and true. Any
     * failure is logged and leaves the current values in place.
     */
    private void restoreState(Bundle aSavedInstanceState) {

        if(aSavedInstanceState != null) {
            try {
                iCloseAppOnDone = aSavedInstanceState.getBoolean("closeAppOnDone", false);
                //show or hide side fragment
                iSideFragmentVisible = aSavedInstanceState.getBoolean("sideFragmentState", true);
            } catch (Throwable ex) {
                Log.w(TAG , "Unable to restoreInstanceState for the fragment = " + getClass().getSimpleName() + " !", ex);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first, so closeFragment finishes the activity once this fragment is destroyed.
        iMainFragmentCreated = false;

        // The side panel choice is saved before releaseAllFragments clears the references it
        // reads.
        saveLastSideFragmentIndex();
        releaseAllFragments();
    }

    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) {
        // The menu is the current fragment's resource; the three search menus then get their
        // SearchView wired to the matching fragment.
        if (iMenuResId != 0) {
            aInflater.inflate(iMenuResId, aMenu);
        }
        if(iMenuResId == R.menu.synonyms_menu) {
            createSynMenu(aMenu);
        }
        if(iMenuResId == R.menu.definitions_menu) {
            createDefMenu(aMenu);
        }
        if(iMenuResId == R.menu.favorites_menu) {
            createFavMenu(aMenu);
        }
        super.onCreateOptionsMenu(aMenu, aInflater);
    }

    private Menu iMenu;

    public Menu getMenu(){
        return iMenu;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters the hub handler and the other-text context set while resumed, so those
        // static holders stop pointing into this screen.
        GingerLatinIMEAdapter.setHubCommandHandler(null);
        GingerCandidateView.setOtherTextContext(null);

        setHubResultMode(false);
    }

    public void activityWillFinish(){
        GingerCandidateView.setOtherTextContext(null);
        GingerLatinIMEAdapter.setHubCommandHandler(null);
        // activityWillFinish also drops the static corrections listener.
        GingerCandidateViewLogic.setStaticCorrectionsUpdateListener(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu aMenu) {
        // Keeps the menu for getMenu and, when a menu resource is set, lets the main and side
        // fragments adjust its items.
        iMenu = aMenu;
        if (iMenuResId != 0) {
            List<BaseFragment> lFragments = getCurrentFragments();
            for (BaseFragment lFragment : lFragments) {
                lFragment.onPrepareOptionsMenu(aMenu);
            }
        }
        super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

        // Reads and consumes the intent command, looks up views in the activity's drawer layout
        // instead of inflating its own, builds the drawer and action bar, then picks what to show:
        // restored state, the intent's command, or the write screen.
        final Intent intent = getMainActivity().getIntent();
        setIntentCmd(intent);

        final int cmd = getIntentCmd();
        final boolean isCommand = cmd != -1;
        final boolean isOnTabletMode = isOnTabletMode();

        // The side-by-side container and the side frame are looked up only in tablet mode and stay
        // null on phones.
        View lLayout = getActivity().findViewById(R.id.drawer_layout);

        iCoverFragment = (FrameLayout) lLayout.findViewById(R.id.fragmentCover);

        iMainView = isOnTabletMode ? lLayout.findViewById(R.id.layoutSideBySide) : null;
        iContentView = lLayout.findViewById(R.id.content_frame);
        iSideContentView = isOnTabletMode ? lLayout.findViewById(R.id.content_side_frame) : null;

        if( iMainView != null) {
            // The side-by-side container starts with the animated layout transition installed.
            setAnimatedLayoutTransition( (LinearLayout) iMainView, false);
        }


        prepareMenuAndActionBar(lLayout);
        btnOpenSideFragment = lLayout.findViewById(R.id.btnOpenSideFragment);
        if(btnOpenSideFragment!=null) {
            btnOpenSideFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {
                    // The open-panel button shows the last side fragment, or the default one if
                    // none was shown yet.
                    if (iRecentSideFragment == null) {
                        setCurrentFragment(iDefaultSideFragment, true);
                    } else {
                        setCurrentFragment(iRecentSideFragment, true);
                    }

                    BIEvents.sendOpenLandscapeMenu();
                }
            });
        }

        // Default side fragment from the saved preference; with none saved, favorites for
        // signed-in users and translate for others. Skipped when the intent carries a command
        // other than write.
        if(!isCommand || cmd == 0) {

            int iCommand = loadLastSideFragmentIndex();

            if (iCommand != -1) {
                selectDefaultSideFragment(iCommand);
            } else {
                if (Pref.getPref().isUserSignedIn())
                    iDefaultSideFragment = iFavoritsFragment;
                else
                    iDefaultSideFragment = iTranslateFragment;
            }
        }

        // Restored state wins. A command is handled here only on phones; tablets wait for the
        // layout below. Otherwise, without restored state, the write screen is selected.
        final boolean isSavedInstanceState = handleStateRetain(aSavedInstanceState);

        if  ((!isSavedInstanceState) && isCommand && !isOnTabletMode) {

            handleIntent(intent);
            setHubResultMode(true);

        } else if(!isSavedInstanceState) {
            selectOption(0);
        }

        if (isOnTabletMode) {
            // Tablet setup waits for a layout in which the content fills most of the root view, so
            // the panel is not sized while a keyboard is showing.
            ViewTreeObserver vto = lLayout.getViewTreeObserver();
            if (vto.isAlive()) {
                final boolean hasCmd = isCommand;
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Example: root height 1600 and content 1400 give a difference of 200, at
                        // most 400, so setup runs; with content 900 the difference of 700 exceeds
                        // a quarter and the listener waits for another layout.
                        int heightDiff = iContentView.getRootView().getHeight() - iContentView.getHeight();
                        if (heightDiff <= iContentView.getRootView().getHeight() / 4) { // a difference above 25% of the screen is probably a keyboard

                            // Removed first so the setup below runs once.
                            Utils.removeOnGlobalLayoutListener(getView(), this);

                            iContentFullWidth = iContentView.getWidth();
                            // Example: a 1200 px content frame gives a 400 px side panel; its
                            // height is the screen height minus the action bar height.
                            iRightPanelWidth = iContentFullWidth/3;
                            int lHeight = ViewUtils.getScreenHeight(true, getActivity()) - getActionbarHeight();
                            iRightPanelHeight = lHeight;

                            btnOpenSideFragment.bringToFront();

                            // An intent command is handled once sizes are known, with favorites as
                            // the default side fragment if none was chosen. Without a command the
                            // restored or initial option is selected once.
                            if (hasCmd) {
                                handleIntent(intent);
                                setHubResultMode(true);
                                if (isOnTabletMode && iDefaultSideFragment == null)
                                    iDefaultSideFragment = iFavoritsFragment;
                            } else {
                                if (iOptionToSelectForLandscape != -1) {
                                    selectOption(iOptionToSelectForLandscape);
                                }
                            }

                            iOptionToSelectForLandscape = -1;
                        }
                    }

                });
            }
        }

        // An empty View, since all visible content lives in the activity's layout.
        return new View(getActivity());
    }

    /**
     * Copies the cmd extra and removes it from the intent, so a later call on the same intent,
     * such as after recreation, sees -1 and does not replay the command.
     */
    void setIntentCmd(Intent aIntent) {
        iIntentCmd = -1;
        if(aIntent != null) {
            iIntentCmd = aIntent.getIntExtra("cmd", -1);
            //remove the extra after processing
            aIntent.removeExtra("cmd");

        }
    }

    private int getIntentCmd() {
        int lIntentCmd = iIntentCmd;
        return lIntentCmd;
    }

    public void setCloseAppOnDone(boolean aCloseAppOnDone) {
        iCloseAppOnDone = aCloseAppOnDone;
    }

    /**
     * Order matters: the lower menu and iMenuItems must exist before the adapter and
     * ActionBarHelper.initOnstart, and the header is added before setAdapter, which older ListView
     * versions require.
     */
    private void prepareMenuAndActionBar(View aMainView) {
        drawerLayout = (DrawerLayout) aMainView.findViewById(R.id.drawer_layout);
        listMenu     = (ListView)     aMainView.findViewById(R.id.sideMenuList);
        DrawerLinear  = (RelativeLayout) aMainView.findViewById(R.id.drawerLinear);

        buildLowerDrawerMenu(aMainView);

        drawerLayout.setDrawerListener(new MenuDrawerListener());
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        prepareMenuItems();

        iListAdapter = new MenuListAdapter();

        // The header holds the sign-up button; it is not selectable and shifts every adapter
        // position by one in list positions.
        View lHeader = View.inflate(sContext, R.layout.drawer_header_menu, null);
        iHeaderView = lHeader.findViewById(R.id.drawer_header);
        btnSignUp = iHeaderView.findViewById(R.id.btnSignUp);

        listMenu.addHeaderView(lHeader, null, false);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP);
                drawerLayout.closeDrawer(DrawerLinear);
            }
        });


        listMenu.setAdapter(iListAdapter);
        listMenu.setOnItemClickListener(iListAdapter);
        listMenu.setCacheColorHint(0);
        listMenu.setScrollingCacheEnabled(false);
        listMenu.setScrollContainer(false);
        listMenu.setFastScrollEnabled(true);
        listMenu.setSmoothScrollbarEnabled(true);
        listMenu.setVerticalScrollBarEnabled(false);
        // The vertical scrollbar is shown only while the list is moving.
        listMenu.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    listMenu.setVerticalScrollBarEnabled(false);
                } else {
                    listMenu.setVerticalScrollBarEnabled(true);

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        iActionBar = createActionBarHelper();
        iActionBar.initOnstart();

        // Toggle without description strings; it gets drawer events through MenuDrawerListener
        // rather than being the drawer's own listener.
        iDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  /* host Activity */
                drawerLayout,                   /* DrawerLayout object */
                R.drawable.menu_icon_new,
                0) {
            @Override
            public void onDrawerClosed(View aView) {
                super.onDrawerClosed(aView);
            }
            @Override
            public void onDrawerOpened(View aDrawerView) {
                super.onDrawerOpened(aDrawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float offset = 0;
                super.onDrawerSlide(drawerView, offset); /*keep the toggle icon from following the slide*/
            }
        };
        // Matches the toggle indicator to the drawer's state after creation.
        iDrawerToggle.syncState();
    }

    /**
     * The sticky lower menu is built only when the enableLowerStickyDrawer resource is true;
     * otherwise lowerDrawerMenu and its item list stay null and those commands appear as list
     * rows.
     */
    private void buildLowerDrawerMenu(View aParent) {
        if(getResources().getBoolean(R.bool.enableLowerStickyDrawer)){
            buildLowerDrawerMenuForPageFlavor(aParent);
        }
    }

    /**
     * Lower menu with upgrades, quick tour, settings and feedback; each item is added to the list
     * and its view to the layout in the same order, so index i in lowerDrawerMenuItems matches
     * child i.
     */
    private void buildLowerDrawerMenuForKeyboardFlavor(View aParent) {

        lowerDrawerMenuItems = new ArrayList<>();

        lowerDrawerMenu = (LinearLayout) aParent.findViewById(R.id.sideMenuListBottomLayout);

        AppMenuItem item = new AppMenuItem(25, "", sContext.getString(R.string.menu_option_upgrades), AppMenuItem.TYPE_ITEM, R.drawable.upgrades_menu_option, true);
        lowerDrawerMenuItems.add(item);
        lowerDrawerMenu.addView(createMenuItem(item));

        item = new AppMenuItem(13, "", sContext.getString(R.string.menu_quick_tour), AppMenuItem.TYPE_ITEM, R.drawable.quick_tour_menu_option_new, true);
        lowerDrawerMenuItems.add(item);
        lowerDrawerMenu.addView(createMenuItem(item));

        item = new AppMenuItem(10, "", sContext.getString(R.string.menu_option_settings), AppMenuItem.TYPE_ITEM, R.drawable.setting_menu_option_new, true);
        lowerDrawerMenuItems.add(item);
        lowerDrawerMenu.addView(createMenuItem(item));

        item = new AppMenuItem(11, "", sContext.getString(R.string.menu_opition_send_feedback), AppMenuItem.TYPE_ITEM, R.drawable.feedback_menu_option_new, true);
        lowerDrawerMenuItems.add(item);
        lowerDrawerMenu.addView(createMenuItem(item));

    }

    /**
     * Lower menu with settings, then feedback. Settings must be child 0, the row
     * selectBottomDrawerSettings highlights, and the list order must match the view order for
     * selectOption's index lookup.
     */
    private void buildLowerDrawerMenuForPageFlavor(View aParent) {
        lowerDrawerMenuItems = new ArrayList<>();
        lowerDrawerMenu = (LinearLayout) aParent.findViewById(R.id.sideMenuListBottomLayout);
        AppMenuItem lSettingsItem = new AppMenuItem(10, "", sContext.getString(R.string.menu_option_settings), AppMenuItem.TYPE_ITEM, R.drawable.setting_menu_option_new, true);
        lowerDrawerMenuItems.add(lSettingsItem);
        View lSettingsItemView = createMenuItem(lSettingsItem);

        AppMenuItem lFeedbackItem = new AppMenuItem(11, "", sContext.getString(R.string.menu_opition_send_feedback), AppMenuItem.TYPE_ITEM, R.drawable.feedback_menu_option_new, true);
        lowerDrawerMenuItems.add(lFeedbackItem);
        View lFeedbackView = createMenuItem(lFeedbackItem);

        lowerDrawerMenu.addView(lSettingsItemView);
        lowerDrawerMenu.addView(lFeedbackView);
    }

    /**
     * Inflates a drawer-style row that handles its own clicks, since these rows are not part of
     * the ListView. Settings unchecks every list row and highlights itself; feedback, quick tour
     * and upgrades launch something and leave the selection alone. Every click closes the drawer.
     */
    private View createMenuItem(final AppMenuItem item) {

        LayoutInflater lInflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = lInflater.inflate(R.layout.item_menu_option, null);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( item.cmd == 11 ) {

                    sendFeedback();
                    toolUsageEvent("Feedback", view, iHubCommand);
                    GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedFeedback", "", null);
                }
                else if(item.cmd == 13)
                {
                    openQuickTour();
                }
                else if(item.cmd == 25){
                    openUpgrades();
                    toolUsageEvent("Upgrades", view, iHubCommand);
                }
                else if(item.cmd == 10) {

                    setCurrentFragment(iSettingsFragment, false);
                    toolUsageEvent("Settings", view, iHubCommand);
                    GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedSettingsMenu", "", null);

                    // Clears all checks so no list row stays highlighted while settings is shown.
                    for (int i = 0; i < listMenu.getCount(); ++i)
                        listMenu.setItemChecked(i, false);

                    selectBottomDrawerSettings(true);


                    drawerLayout.closeDrawers();
                    if (isOnTabletMode()) {
                        setSideFragmentMode(false, false, false);
                    }

                    iActionBar.showTitleTextWithLogic(item.name);
                }

                if (drawerLayout != null && DrawerLinear != null) {
                    drawerLayout.closeDrawer(DrawerLinear);
                }
            }
        });

        MainFragment.ViewHolder mViewHolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mViewHolder = new MainFragment.ViewHolderLollipop(view);
        } else {
            mViewHolder = new MainFragment.ViewHolder(view);
        }
        view.setTag(mViewHolder);


        // The "new" label is shown for the upgrades entry, found by its name containing the
        // upgrades string.
        if (item.name.contains(sContext.getString(R.string.menu_option_upgrades)) ) {
            mViewHolder.imageNewLabel.setVisibility(View.VISIBLE);
        }

        mViewHolder.imageItem.setBackgroundResource(item.iconResId);

        mViewHolder.lblListHeader.setText(item.name);

        mViewHolder.lblListHeader.setSelected(false);
        mViewHolder.imageItem.setSelected(false);
        return view;
    }

    private void sendFeedback() {

        // A separate support subject string is used when AppLogic.isKindleDevice is true.
        if( AppLogic.isKindleDevice() ) {
            Utils.sendFeedback(getActivity(), sContext.getString(R.string.app_email_support_subject_kindle));
        } else {
            Utils.sendFeedback(getActivity(), sContext.getString(R.string.app_email_support_subject));
        }
    }

    /**
     * Selected and activated states drive the row colours; activated maps to the pressed colour in
     * getPressedColorSelector. Only the child at index 0 is touched.
     */
    private void selectBottomDrawerSettings(boolean aIsSelected) {

        // Null when the lower menu was not built, which makes the call a no-op.
        if(lowerDrawerMenu != null) {
            View lSettings = lowerDrawerMenu.getChildAt(0);
            if(lSettings != null) {
                MainFragment.ViewHolder mViewHolder = (MainFragment.ViewHolder) lSettings.getTag();
                if(mViewHolder != null) {
                    if(aIsSelected) {
                        mViewHolder.lblListHeader.setSelected(true);
                        mViewHolder.imageItem.setSelected(true);
                        mViewHolder.container.setActivated(true);
                    } else {
                        mViewHolder.lblListHeader.setSelected(false);
                        mViewHolder.imageItem.setSelected(false);
                        mViewHolder.container.setActivated(false);
                    }
                }
            }
        }
    }

    /**
     * Section headers appear only on phones. The list is rebuilt from scratch with the page flavor
     * layout.
     */
    private void prepareMenuItems(){
        boolean lAddTitles = !isOnTabletMode();
        iMenuItems = new ArrayList<AppMenuItem>();

        prepareMenuItemsForPageFlavor(lAddTitles);
    }

    private void prepareMenuItemsForKeyboardFlavor(boolean aAddTitles) {
        if(aAddTitles)
            iMenuItems.add(new AppMenuItem(AppMenuItem.CMD_SUB_TITLE, "", sContext.getString(R.string.menu_title_tools), AppMenuItem.TYPE_TITLE, 0, false));
        iMenuItems.add(new AppMenuItem(0, "", sContext.getString(R.string.menu_option_write), AppMenuItem.TYPE_ITEM, R.drawable.writer_menu_option_new, true));

        // On tablets the four tools become empty rows: they are shown in the side panel but can
        // still be selected by command.
        int lToolsMenuType = AppMenuItem.TYPE_ITEM;
        if(AppLogic.isOnTabletMode(sContext))
            lToolsMenuType = AppMenuItem.TYPE_ITEM_EMPTY;

        iMenuItems.add(new AppMenuItem(4, "", sContext.getString(R.string.menu_opition_translate), lToolsMenuType, R.drawable.translate_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(3, "", sContext.getString(R.string.menu_opition_dictionary), lToolsMenuType, R.drawable.dictionary_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(2, "", sContext.getString(R.string.menu_option_synonyms), lToolsMenuType, R.drawable.synonyms_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(1, "", sContext.getString(R.string.menu_option_favorites), lToolsMenuType, R.drawable.favorite_menu_option_new, true));

        if(aAddTitles)
            iMenuItems.add(new AppMenuItem(AppMenuItem.CMD_SUB_TITLE, "", sContext.getString(R.string.menu_title_more), AppMenuItem.TYPE_TITLE, 0, !Utils.isTabletLarge(sContext)));

        iMenuItems.add(new AppMenuItem(5, sContext.getString(R.string.title_store_and_selection), sContext.getString(R.string.menu_option_themes), AppMenuItem.TYPE_ITEM, R.drawable.themes_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(24, sContext.getString(renlevik.games.pong.R.string.title_create_theme_and_selection), sContext.getString(R.string.menu_option_create_a_theme), AppMenuItem.TYPE_ITEM, R.drawable.create_theme_menu_option, true));
        iMenuItems.add(new AppMenuItem(8, "", sContext.getString(R.string.menu_spread_the_word), AppMenuItem.TYPE_ITEM, R.drawable.tall_a_friend_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(23, "", sContext.getString(R.string.menu_option_spelling_book), AppMenuItem.TYPE_ITEM, R.drawable.spelling_book_menu_option, true));
        iMenuItems.add(new AppMenuItem(9, "", sContext.getString(R.string.menu_option_personal_dictionary), AppMenuItem.TYPE_ITEM, R.drawable.perosnal_dictionary_menu_option_new, true));

        // Without the sticky lower menu, its entries are added at the end of the list.
        if(!getResources().getBoolean(R.bool.enableLowerStickyDrawer)) {
            iMenuItems.add(new AppMenuItem(25, "", sContext.getString(R.string.menu_option_upgrades), AppMenuItem.TYPE_ITEM, R.drawable.upgrades_menu_option, true));
            iMenuItems.add(new AppMenuItem(13, "", sContext.getString(R.string.menu_quick_tour), AppMenuItem.TYPE_ITEM, R.drawable.quick_tour_menu_option_new, true));
            iMenuItems.add(new AppMenuItem(10, "", sContext.getString(R.string.menu_option_settings), AppMenuItem.TYPE_ITEM, R.drawable.setting_menu_option_new, true));
            iMenuItems.add(new AppMenuItem(11, "", sContext.getString(R.string.menu_opition_send_feedback), AppMenuItem.TYPE_ITEM, R.drawable.feedback_menu_option_new, true));
        }
    }

    private void prepareMenuItemsForPageFlavor(boolean aAddTitles) {
        if(aAddTitles)
            iMenuItems.add(new AppMenuItem(AppMenuItem.CMD_SUB_TITLE, "", sContext.getString(R.string.menu_title_tools), AppMenuItem.TYPE_TITLE, 0, false));
        iMenuItems.add(new AppMenuItem(0, "", sContext.getString(R.string.menu_option_write), AppMenuItem.TYPE_ITEM, R.drawable.writer_menu_option_new, true));

        // On tablets the four tools become empty rows, reachable by command but not shown in the
        // list.
        int lToolsMenuType = AppMenuItem.TYPE_ITEM;
        if(AppLogic.isOnTabletMode(sContext))
            lToolsMenuType = AppMenuItem.TYPE_ITEM_EMPTY;

        iMenuItems.add(new AppMenuItem(4, "", sContext.getString(R.string.menu_opition_translate), lToolsMenuType, R.drawable.translate_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(3, "", sContext.getString(R.string.menu_opition_dictionary), lToolsMenuType, R.drawable.dictionary_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(2, "", sContext.getString(R.string.menu_option_synonyms), lToolsMenuType, R.drawable.synonyms_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(1, "", sContext.getString(R.string.menu_option_favorites), lToolsMenuType, R.drawable.favorite_menu_option_new, true));

        if(aAddTitles)
            iMenuItems.add(new AppMenuItem(AppMenuItem.CMD_SUB_TITLE, "", sContext.getString(R.string.menu_title_more), AppMenuItem.TYPE_TITLE, 0, !Utils.isTabletLarge(sContext)));

        iMenuItems.add(new AppMenuItem(8, "", sContext.getString(R.string.menu_spread_the_word), AppMenuItem.TYPE_ITEM, R.drawable.tall_a_friend_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(23, "", sContext.getString(R.string.menu_option_spelling_book), AppMenuItem.TYPE_ITEM, R.drawable.spelling_book_menu_option, true));
        iMenuItems.add(new AppMenuItem(9, "", sContext.getString(R.string.menu_option_personal_dictionary), AppMenuItem.TYPE_ITEM, R.drawable.perosnal_dictionary_menu_option_new, true));
        // The themes store (5) and its theme selection (6) show no row here; empty rows keep their
        // commands for selectOption.
        iMenuItems.add(new AppMenuItem(5, sContext.getString(R.string.title_store_and_selection), sContext.getString(R.string.menu_option_themes), AppMenuItem.TYPE_ITEM_EMPTY, R.drawable.themes_menu_option_new, true));
        iMenuItems.add(new AppMenuItem(6, sContext.getString(R.string.title_store_and_selection), sContext.getString(R.string.menu_option_themes), AppMenuItem.TYPE_ITEM_EMPTY, R.drawable.themes_menu_option_new, true));

        // Without the sticky lower menu, settings and feedback go at the end of the list.
        if(!getResources().getBoolean(R.bool.enableLowerStickyDrawer)) {
            iMenuItems.add(new AppMenuItem(10, "", sContext.getString(R.string.menu_option_settings), AppMenuItem.TYPE_ITEM, R.drawable.setting_menu_option_new, true));
            iMenuItems.add(new AppMenuItem(11, "", sContext.getString(R.string.menu_opition_send_feedback), AppMenuItem.TYPE_ITEM, R.drawable.feedback_menu_option_new, true));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registers the editor's settings handler for keyboard hub commands while resumed; onStop
        // removes it.
        GingerLatinIMEAdapter.setHubCommandHandler(iEditorFragment.getSettingsCommandHandler());
        getMainActivity().setCheckKeyboardOnGetFocus(true);
        // The sign-up button is shown only to signed-out users; INVISIBLE keeps its space in the
        // header.
        if(Pref.getPref().isUserSignedIn()){
            btnSignUp.setVisibility(View.INVISIBLE);
        } else {
            btnSignUp.setVisibility(View.VISIBLE);
        }

        // Replays the command that needed sign-in once the user is signed in; the pending command
        // is dropped either way.
        if(iGotoCmdAfterSignedIn != -1){
            if(Pref.getPref().isUserSignedIn())
                selectOption(iGotoCmdAfterSignedIn);
            iGotoCmdAfterSignedIn = -1;
        }

    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Uses the command stored by setIntentCmd and reads the extras that go with it; the text
     * selection bounds default to 0. Returns whether handleCommand recognised the command.
     */
    boolean handleIntent(Intent aIntent) {

        boolean lResult = false;
        if(aIntent != null) {
            int cmd = getIntentCmd();
            if (cmd != -1) {
                boolean lFromNotification = aIntent.getBooleanExtra("FromNotification", false);
                iIsFromNotification = lFromNotification;
                String lTextToEdit = aIntent.getStringExtra("text");
                ContextualElement lElement = aIntent.getParcelableExtra("contextual-element");
                String lAddToSpecialURL = aIntent.getStringExtra("url");

                iSourceAppPackage = aIntent.getStringExtra("source-app-package");
                iSourceEditorId = aIntent.getStringExtra("source-editor-id");
                iSourceTextSelectionStart = aIntent.getIntExtra("text-selection-start", 0);
                iSourceTextSelectionEnd = aIntent.getIntExtra("text-selection-end", 0);

                lResult = handleCommand( cmd, lTextToEdit, lElement, false, lAddToSpecialURL, aIntent, true);
            }
        }

        return lResult;
    }

    /**
     * Routes a command to its screen. A non-null aIntent marks a launch from an intent, which sets
     * close-on-done so Done or Back finish the activity. Commands 0 and 14 both open the editor,
     * 14 with read-on set. Unknown commands return false.
     */
    public boolean handleCommand(int aCmd, String aText, ContextualElement aElement, boolean aInsertTextMode, String aUrl, Intent aIntent, boolean aFromHub) {
        setHubCommand(aFromHub);

        boolean lOffline = aIntent != null;

        boolean lHandled = false;
        if (aCmd == 0 || aCmd == 14) {
            AppData.getInstance().setStartReadOn(aCmd == 14);
            AppData.getInstance().setInsertMode(aInsertTextMode);

            if(iEditorFragment != null) {
                iEditorFragment.setOpenInEditMode(true);
                iEditorFragment.setTxtEditorTextFromSmartBarOpen(aText);
            }
            openEditorFragment();
            lHandled = true;
        } else if (aCmd == 4) {
            openTranslateFragment(aText, false);
            iCloseAppOnDone = lOffline; //close the app on done only when opened from an intent
            lHandled = true;
        }
        else if (aCmd == 3) {
            // Without a contextual element, one is built from the plain text so the fragment has a
            // word to search.
            if (aElement == null) {
                aElement = new ContextualElement();
                aElement.word = aText;
            }
            openDictionaryFragment(aElement, false);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }
        else if (aCmd == 2) {
            if (aElement == null) {
                aElement = new ContextualElement();
                aElement.word = aText;
            }
            openSynonymsFragment(aElement, false);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }
        else if (aCmd == 1) {
            Utils.hideKeyboard(getActivity(), getEditorFragment().getFragmentEditText());
            selectOption(1);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }
        else if(aCmd == 7){
            // An incoming URL is kept only for intent launches and is used up by
            // openPhraseOfTheDayFragment.
            iIncomingPhraseOfTheDayUrl = lOffline ? aUrl : null;
            hideKeyboard();
            iWebViewFragment.setOpenningCommand(7);
            openPhraseOfTheDayFragment(null);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }
        else if(aCmd == 12){
            // Returns to the editor, then opens the page in the web view activity.
            selectOption(0);

            openWebPage(aUrl);
            lHandled = true;
        }
        else if (aCmd == 8) {
            openEditorFragment();

            // A launch from a push notification is reported under its own location; for intent
            // launches, dismissing the share sheet finishes the activity.
            boolean isFromPushNotification = aIntent != null ? aIntent.getBooleanExtra("cameFromPush", false) : false;
            if( isFromPushNotification ) {
                toolUsageEvent("inviteFriends", null, "PushNotification");
            } else {
                toolUsageEvent("inviteFriends", null, iHubCommand);
            }

            ShareUsingBottomSheet.DismissListener dismissListener = null;

            if(lOffline) {
                dismissListener = new ShareUsingBottomSheet.DismissListener() {
                    @Override
                    public void dismissed(boolean isCancelles) {
                        getMainActivity().finish();
                    }
                };
            }

            AppLogic.shareApp(sContext, isFromPushNotification, null, null, null, dismissListener);

            iCloseAppOnDone = lOffline;
            AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.f);
            lHandled = true;
        }
        else if (aCmd == 9) {
            hideKeyboard();
            selectOption(9);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }
        else if (aCmd == 5) {
            hideKeyboard();

            String lStoreSection = null;
            String lPreviewProductId = null;
            if(aIntent != null) {
                lStoreSection = aIntent.getStringExtra("storeSection");
                lPreviewProductId = aIntent.getStringExtra("previewProductId");
            }

            iGingerStoreFragment.setStoreSection(lStoreSection);
            iGingerStoreFragment.setPreviewProductIdToShow(lPreviewProductId);
            selectOption(5);
            iCloseAppOnDone = lOffline;
            lHandled = true;
            // Records the store as the option for the first tablet layout callback, which selects
            // iOptionToSelectForLandscape when no intent command is pending.
            if(iCloseAppOnDone) {
                iOptionToSelectForLandscape = 5;
            }
        }
        else if (aCmd == 6) {

            hideKeyboard();
            selectOption(6);
            iCloseAppOnDone = lOffline;
            lHandled = true;

            if(iCloseAppOnDone) {
                iOptionToSelectForLandscape = 6;
            }
        }
        else if (aCmd == 23) {
            iIncomingSpellingBookUrl = lOffline ? aUrl : null;
            selectOption(23);
            iCloseAppOnDone = lOffline;
            lHandled = true;
        }

        return lHandled;
    }

    /**
     * Selects by command, not position: the first matching list row is clicked through
     * performItemClick with id 0, the header offset added and click sound muted; then a matching
     * lower-menu row gets callOnClick. Example: with headers, write is adapter row 1 and is
     * clicked at list position 2. A command in neither list does nothing.
     */
    public void  selectOption(int  aCommand) {
        for (int i = 0; i < iMenuItems.size(); i++) {
            AppMenuItem lItem = iMenuItems.get(i);
            if (lItem.cmd == aCommand){

                int offset = iHeaderView != null ? 1 : 0;
                listMenu.setSoundEffectsEnabled(false);
                listMenu.performItemClick(null, i+offset, 0);
                listMenu.setSoundEffectsEnabled(true);

                AppController.getInstance().setLastFragmentCommand(aCommand);

                break;
            }
        }

        if(lowerDrawerMenuItems != null) {
            for (int i = 0; i < lowerDrawerMenuItems.size(); i++) {
                AppMenuItem lItem = lowerDrawerMenuItems.get(i);
                if (lItem.cmd == aCommand){
                    lowerDrawerMenu.getChildAt(i).callOnClick();
                    AppController.getInstance().setLastFragmentCommand(aCommand);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {

        // The toggle consumes the home button that opens the drawer.
        if (iDrawerToggle.onOptionsItemSelected(aItem)) {
            return true;
        }
        else {
            boolean lHandled = false;
            List<BaseFragment> lFragments = getCurrentFragments();
            // Each fragment with a content view gets the item, and any one of them may handle it.
            for (BaseFragment lFragment : lFragments) {
                if (lFragment.isContentViewCreated()) {
                    lHandled |= lFragment.onMenuButtonSelected(aItem);
                }
            }
            if (!lHandled) {
                // An unhandled Done returns to the editor, or finishes the activity when it was
                // opened from an intent.
                if (aItem.getItemId() == R.id.action_done) {

                    if (iCloseAppOnDone) {
                        getMainActivity().finish();
                    }
                    else {
                        selectOption(0);
                    }
                    lHandled =  true;
                }
            }
            // Non-short-circuit OR, so the superclass sees every item as well.
            return super.onOptionsItemSelected(aItem) | lHandled;
        }
    }

    /**
     * Finishes the host activity when close-on-done is set or this fragment was already destroyed;
     * otherwise returns to the editor.
     */
    public void closeFragment() {

        if(iCloseAppOnDone || !iMainFragmentCreated) {

            Activity lActivity = getMainActivity();
            if(lActivity == null)
                lActivity = getActivity();

            if(lActivity != null)
                lActivity.finish();
        } else {
            selectOption(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // Pass any configuration change to the drawer toggls
        iDrawerToggle.onConfigurationChanged(aNewConfig);
    }

    private ActionBarHelper createActionBarHelper() {
        return new ActionBarHelper();
    }

    /**
     * Ripple whose colour comes from the pressed selector and whose mask is the list_selector
     * drawable, with no content drawable.
     */
    @SuppressLint("NewApi")
    private RippleDrawable getPressedColorRippleDrawable(int normalColor, int pressedColor){
        return new RippleDrawable(getPressedColorSelector(normalColor, pressedColor), sContext.getResources().getDrawable(R.drawable.list_selector), null);
    }
    /**
     * ColorStateList uses the first state set that matches: activated, pressed or focused give
     * pressedColor, and the empty set at the end matches anything else and gives normalColor.
     * Example: an activated row that is not pressed still gets pressedColor.
     */
    public ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{
                        pressedColor,
                        pressedColor,
                        pressedColor,
                        normalColor
                }
        );
    }

    /**
     * Nothing is sent while state is being restored. Hub commands report the hub shortcut
     * location; otherwise a null view means a call from a context menu and a view means a drawer
     * tap.
     */
    private void toolUsageEvent(String aToolName, View v, boolean aHubCommand) {
        if(iStateChanged)
            return;

        if(aHubCommand) {
            toolUsageEvent(aToolName, v, "HubShortCutMenu");
        } else {
            toolUsageEvent(aToolName, v, v == null ? "contextMenu" : "NavMenu");
        }
    }

    /**
     * Sending clears iHubCommand, so the hub flag covers a single event.
     */
    private void toolUsageEvent(String aToolName, View v, String location) {
        BIEvents.sendAppToolsUsage(aToolName, location);
        iHubCommand = false;
    }

    /**
     * Returns false only when a sign-in-only fragment opened registration instead; its command is
     * then saved for onResume. Side-panel requests skip the sign-in check. On phones the fragment
     * replaces the content frame; in tablet mode tools go to the side panel next to the editor,
     * while other screens replace the editor and close the side fragment.
     */
    public boolean setCurrentFragment(BaseFragment aFragment, boolean aIsSideFragment) {

        // The language spinners in the toolbar are hidden for any screen other than translate.
        if(aFragment != null && aFragment != iTranslateFragment) {
            hideTranslationOptionsFromToolbar();
        }

        boolean lOK;
        // The assignment inside the condition runs only when aIsSideFragment is false.
        if( aIsSideFragment || !(lOK = gotoRegisterIfNeeded(aFragment)) ) {
            if( lOK = !isOnTabletMode() ) {
                setCurrentFragmentInActivity(aFragment);
            } else if (aFragment == iEditorFragment && iEditorFragment.isAdded()) {
                lOK = true;
                return lOK;
            } else if (aFragment == iEditorFragment) {
                // The editor comes back with the default side fragment; the panel is shown with
                // animation when it should be visible, or hidden otherwise, without changing the
                // remembered setting.
                setCurrentFragmentInActivity(iEditorFragment);
                setCurrentFragmentAsSideFragment(iDefaultSideFragment);

                if(isOnTabletMode()) {
                    if( getSideFragmentMode() && !isSideFragmentShowing() ) {
                        setSideFragmentMode(true, true, false);
                    } else if(!getSideFragmentMode()) {
                        setSideFragmentMode(false, true, false);
                    }
                }

                lOK = true;
                return lOK;
            } else if ( !isToolFragment(aFragment) ) {
                closeCurrentSideFragment();
                setCurrentFragmentInActivity(aFragment);
                lOK = true;
                return lOK;
            } else if (iCurrentSideFragment == aFragment) {
                // if all animations are closed then start a new one
                if (getSideFragmentMode() && !isSideFragmentShowing() ) {
                    setSideFragmentMode(true, true, false);
                }
                lOK =  true;
                return lOK;
            } else {
                // A tool needs the editor beside it, so the editor is placed first if absent; the
                // panel is then shown and that becomes the remembered state.
                if(!iEditorFragment.isAdded())
                    setCurrentFragmentInActivity(iEditorFragment);

                setCurrentFragmentAsSideFragment(aFragment);

                if ( !isSideFragmentShowing() ) {
                    setSideFragmentMode(true, true, true);
                }

                lOK = true;
                return lOK;
            }
        } else {
            iGotoCmdAfterSignedIn = aFragment.getOpenningCommand();
            lOK = false;
        }

        return lOK;
    }

    /**
     * Replacing with the fragment that is already current is skipped. commitAllowingStateLoss lets
     * the switch happen after state was saved; if the commit throws IllegalStateException, the
     * tracking fields stay unchanged. After a commit the last command, the activity, the options
     * menu and the open-panel button are updated.
     */
    public void setCurrentFragmentInActivity(BaseFragment aFragment){
        if (iCurrentFragment != aFragment) {
            FragmentTransaction lTransaction = getCorrectFragmentManager().beginTransaction();

            lTransaction.replace(R.id.content_frame, aFragment);
            lTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            try {
                lTransaction.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
                return ;
            }
            iCurrentFragment = aFragment;
            if(iCurrentFragment != null) {
                AppController.getInstance().setLastFragmentCommand(iCurrentFragment.getOpenningCommand());
            }
            getMainActivity().onCurrentFragmentChanged();
            setCurrentMenuForFragment(iCurrentFragment);
            setOpenSideFragmentButtonVisiblility();

        }
    }

    private void setCurrentMenuForFragment(BaseFragment aFragment) {
        // Invalidates the options menu only when the resource changes, which runs
        // onCreateOptionsMenu again.
        if (iMenuResId != aFragment.getMenuResId()) {
            iMenuResId = aFragment.getMenuResId();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The panel fragment is added once, with all four tools marked as side fragments; later calls
     * only scroll it to the requested tool and record that tool as recent. A null fragment is
     * ignored.
     */
    public void setCurrentFragmentAsSideFragment(BaseFragment aFragment){
        if (aFragment != null) {
            hideKeyboard();

            //initiate all side fragments
            if( iSideFragmentsArray == null ) {
                iSideFragmentsArray = new BaseFragment[] { iFavoritsFragment,
                        iTranslateFragment,
                        iDictionaryFragment,
                        iSynonymsFragment
                };
            }
            if(iSideTabLayoutFragment == null)
                iSideTabLayoutFragment = new SideTabLayoutFragment(getMainActivity(), iSideFragmentsArray);



            if (!iSideTabLayoutFragment.isAdded()) {

                for (int i=0; i<iSideFragmentsArray.length; i++) {
                    iSideFragmentsArray[i].setAsSideFragment(true);
                }

                FragmentTransaction lTransaction = getCorrectFragmentManager().beginTransaction();
                lTransaction.add(R.id.content_side_frame, iSideTabLayoutFragment);
                lTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                lTransaction.commit();
            }

            iSideTabLayoutFragment.scrollToFragment(aFragment);
            iRecentSideFragment = aFragment;
        }
    }

    /**
     * Lets every created fragment react to a change in the favorites list.
     */
    public void notifyFavoritesListUpdated(){
        //Iterate over all fragments
        for (BaseFragment lFragment : iFragments)
            lFragment.onFavoritesListUpdated();
    }

    /**
     * Same as choosing write in the drawer.
     */
    public void openEditorFragment() {
        selectOption(0);
    }

    /**
     * Store section and product preview are set before the selection so that the store opens on
     * them.
     */
    public void openGingerStoreFragment(String aStoreSection, String aPreviewProductIdToShow) {
        iGingerStoreFragment.setStoreSection(aStoreSection);
        iGingerStoreFragment.setPreviewProductIdToShow(aPreviewProductIdToShow);
        selectOption(5);
    }

    /**
     * Marks the store as opened from keyboard themes and opens its keyboard-theme section.
     */
    public void openGingerStoreFragmentFromKBThemes() {
        iGingerStoreFragment.setIsCameFromFromKBThemes(true);
        iGingerStoreFragment.setStoreSection("kb_theme");
        selectOption(5);
    }

    public void openKeyboardThemesFragment() {
        selectOption(6);
    }

    public void openKeyboardThemesFragmentWithThemeSelectedFromStore(String aKeyboardTheme) {
        selectOption(6);
    }

    /**
     * URL choice: the argument, else a pending URL from an intent, else a fixed default; a pending
     * URL is used up either way. A media parameter is then appended, "kindle" or "android" by
     * device type, and the screen opens without a sign-in requirement.
     */
    public void openPhraseOfTheDayFragment(String aIncomingUrl) {

        if (aIncomingUrl == null)
            aIncomingUrl = iIncomingPhraseOfTheDayUrl;

        if(iIncomingPhraseOfTheDayUrl != null)
            iIncomingPhraseOfTheDayUrl = null;

        String lUrl = Utils.hasContent(aIncomingUrl) ? aIncomingUrl : "http://www.vendor.example/content/phrase-of-the-day/?media=";
        lUrl += Utils.isKindleDevice() ? "kindle" : "android";

        iWebViewFragment.setUrl(lUrl);
        iWebViewFragment.setFragmentAvailableForSignedInUsersOnly(false);
        setCurrentFragment(iWebViewFragment, false);
    }

    /**
     * Opens the spelling book activity with the argument URL, a pending intent URL, or a fixed
     * default; a pending URL is used up either way.
     */
    public void openSpellingBookInActivity(String aIncomingUrl) {

        if (aIncomingUrl == null)
            aIncomingUrl = iIncomingSpellingBookUrl;

        if(iIncomingSpellingBookUrl != null)
            iIncomingSpellingBookUrl = null;

        String lUrl = Utils.hasContent(aIncomingUrl) ? aIncomingUrl : "http://www.wordcheck.example/english-online/spelling-book";

        Intent lIntent = new Intent();
        lIntent.setClass(getContext(), SpellingBookActivity.class);
        lIntent.putExtra("url", lUrl);
        startActivity(lIntent);
    }

    public void openWebPage(String aUrl) {
        openWebPage(aUrl, null);
    }

    /**
     * A null URL is ignored; the title extra is added only when it is not empty.
     */
    public void openWebPage(String aUrl, String aTitle){
        if(aUrl != null){
            Intent lIntent = new Intent(getActivity(), WebViewActivity.class);
            lIntent.putExtra("url", aUrl);
            if(!TextUtils.isEmpty(aTitle))
                lIntent.putExtra("title", aTitle);
            startActivity(lIntent);
        }
    }

    public EditorFragment getEditorFragment(){
        return iEditorFragment;
    }
    public DictionaryFragment getDictionaryFragment(){
        return (DictionaryFragment) iDictionaryFragment;
    }
    public WebViewFragment getWebViewFragment() { return iWebViewFragment; }
    public FavoritsFragment getFavoritsFragment() {
        return iFavoritsFragment;
    }
    public SynonymsFragment  getSynonymsFragment(){
        return (SynonymsFragment) iSynonymsFragment;
    }
    public TranslateFragment getTranslateFragment() {
        return (TranslateFragment) iTranslateFragment;
    }
    public SettingsFragment getSettingsFragment(){
        return iSettingsFragment;
    }

    /**
     * Sets the word and element on the synonyms fragment, refreshes it through onResume if already
     * added, then shows it through the drawer selection or, when aAsDialog is true, directly in
     * the side panel.
     */
    public void openSynonymsFragment(ContextualElement aElement, boolean aAsDialog) {

        ((SynonymsFragment)iSynonymsFragment).setWordToSearch(aElement != null ? aElement.word : null);
        ((SynonymsFragment)iSynonymsFragment).setContextualElement(aElement);

        if(iSynonymsFragment.isAdded())
            iSynonymsFragment.onResume();

        if( !aAsDialog )
            selectOption(2);
        else
            setCurrentFragment(iSynonymsFragment, true);
    }

    /**
     * Same flow as openSynonymsFragment, for word definitions.
     */
    public void openDictionaryFragment(ContextualElement aElement, boolean aAsDialog){

        ((DictionaryFragment)iDictionaryFragment).setWordToSearch(aElement != null ? aElement.word : null);
        ((DictionaryFragment)iDictionaryFragment).setContextualElement(aElement);

        if(iDictionaryFragment.isAdded())
            iDictionaryFragment.onResume();

        if( !aAsDialog )
            selectOption(3);
        else
            setCurrentFragment(iDictionaryFragment, true);
    }

    /**
     * Refreshes favorites if already added, then shows them through the drawer or directly in the
     * side panel.
     */
    public void openDictionaryFavorits(boolean aAsDialog){

        if(iFavoritsFragment.isAdded())
            iFavoritsFragment.onResume();

        if( !aAsDialog )
            selectOption(1);
        else
            setCurrentFragment(iFavoritsFragment, true);
    }

    /**
     * Hides the keyboard, sets the text to translate, then shows translate through the drawer or
     * directly in the side panel.
     */
    public void openTranslateFragment(String aText, boolean aAsDialog){

        hideKeyboard();

        ((TranslateFragment)iTranslateFragment).setTextToTranslate(aText);

        if(iTranslateFragment.isAdded())
            iTranslateFragment.onResume();
        if( !aAsDialog )
            selectOption(4);
        else
            setCurrentFragment(iTranslateFragment, true);
    }

    /**
     * Main fragment first, then the side fragment; either is left out when null, so the list holds
     * zero to two entries.
     */
    public List<BaseFragment> getCurrentFragments(){
        List<BaseFragment> lFragments = new ArrayList<BaseFragment>();
        if(iCurrentFragment != null)
            lFragments.add(iCurrentFragment);
        if (iCurrentSideFragment != null)
            lFragments.add(iCurrentSideFragment);
        return lFragments;
    }
    /**
     * The side fragment takes priority over the main one; null when neither is set.
     */
    public BaseFragment getTopFragment(){
        return iCurrentSideFragment != null ? iCurrentSideFragment : iCurrentFragment != null ? iCurrentFragment : null;
    }

    public MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * Resolves the theme's action bar size attribute into pixels; returns 0 when the theme does
     * not define it.
     */
    public int getActionbarHeight(){
        int actionbarHeight = 0;
        //Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (sContext.getTheme().resolveAttribute(com.facebook.R.attr.actionBarSize, tv, true))
        {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionbarHeight;
    }

    /**
     * Drops every fragment reference and empties iFragments after destruction.
     */
    private void releaseAllFragments(){
        iDefaultSideFragment = null;
        iCurrentFragment = null;
        iCurrentSideFragment = null;
        iRecentSideFragment = null;
        iPrevDialogFragment = null;
        iEditorFragment = null;
        iWebViewFragment = null;
        iFavoritsFragment = null;
        iSynonymsFragment = null;
        iDictionaryFragment = null;
        iTranslateFragment = null;
        iSettingsFragment = null;
        iGingerStoreFragment = null;
        iSpellingBookFragment = null;

        iFragments.clear();
    }

    /**
     * Hides the soft keyboard from each current fragment's edit text, or from this fragment's view
     * when none has one. When the editor is the current screen it is told the keyboard will hide.
     */
    public void hideKeyboard() {

        //Iterate over all fragments
        boolean lHidden = false;
        List<BaseFragment> lFragments = getCurrentFragments();
        for (BaseFragment lFragment : lFragments) {
            EditText lEditText = lFragment.getFragmentEditText();
            if (lEditText != null) {
                if(getMainActivity() != null) {
                    Utils.hideKeyboard(getMainActivity(), lEditText);
                    lHidden = true;
                }
            }
        }

        if (!lHidden) {
            if(getMainActivity() != null && getView() != null)
                Utils.hideKeyboard(getMainActivity(), getView());
        }

        if (iEditorFragment != null && iCurrentFragment != null) {
            if(iEditorFragment == iCurrentFragment) {
                iEditorFragment.onKeyboardWillHide();
            }
        }
    }

    /**
     * Full width restores the whole content frame and shows the open-panel button; otherwise the
     * panel's share is taken off. Example: 1200 px with a 400 px panel leaves 800 px.
     */
    protected void setContentFullWidth(boolean aFull) {

        int lWidth = iContentFullWidth;

        if(!aFull) {
            lWidth = iContentFullWidth - iRightPanelWidth;
        }

        iContentView.getLayoutParams().width = lWidth;
        iContentView.requestLayout();

        btnOpenSideFragment.setVisibility( aFull ? View.VISIBLE : View.GONE);
    }

    public boolean isSideFragmentShowing() {
        // The side frame is null on phones, so this is false there.
        return iSideContentView != null && iSideContentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Swipes are not handled; both methods return false.
     */
    public boolean onLeftSwipe(){
        boolean lHandled = false;
        return lHandled;
    }

    public boolean onRightSwipe(){
        boolean lHandled = false;
        return lHandled;
    }


    /**
     * Order: close an open drawer, let the current fragment handle Back, then leave a non-editor
     * screen for the editor, or finish when close-on-done is set. Returns false when none applies,
     * leaving Back to the activity.
     */
    public boolean onBackPressed(){
        boolean lHandled = false;
        if( isAdded()) {
            if (drawerLayout.isDrawerOpen(DrawerLinear)) {
                drawerLayout.closeDrawer(DrawerLinear);
                lHandled =  true;
            }
            else
            if (iCurrentFragment != null && iCurrentFragment.onBackPressed())
                lHandled =  true;
            else {

                boolean lNormalSize = true;
                if (isOnTabletMode()) {
                    lNormalSize = false;
                }

                if (lNormalSize) {
                    //is not tablet, regular works
                    if (iCurrentFragment != iEditorFragment) {
                        if (iCloseAppOnDone) {
                            if ( getMainActivity() != null ) {
                                getMainActivity().finish();
                            }
                        }
                        else {
                            selectOption(0);
                            // Phones also set the write title right away.
                            iActionBar.showTitleText(getString(R.string.menu_option_write));
                        }
                        lHandled =  true;
                    }
                }
                else if (iCurrentFragment != null && iCurrentFragment != iEditorFragment && iCurrentFragment.isAdded()) {

                    if (iCloseAppOnDone) {
                        if ( getMainActivity() != null ) {
                            getMainActivity().finish();
                        }
                    }
                    else {
                        selectOption(0);
                    }

                    lHandled =  true;
                }
            }
        }
        return lHandled;
    }

    public void openQuickTour(){
        Intent lIntent =  new Intent(getActivity(), TutorialPlayerActivity.class);
        getActivity().startActivity(lIntent);
    }

    public void openUpgrades(){
        Intent intent = new Intent(getActivity(), UpgradesActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Tablet only: the button appears 250 ms after the editor becomes current and is brought to
     * the front; other screens hide it but keep its space.
     */
    private void setOpenSideFragmentButtonVisiblility() {
        if (btnOpenSideFragment != null && isOnTabletMode()) {

            if(iCurrentFragment == iEditorFragment) {

                btnOpenSideFragment.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        btnOpenSideFragment.setVisibility(View.VISIBLE);
                        btnOpenSideFragment.bringToFront();
                    }
                }, 250);
            }
            else {
                btnOpenSideFragment.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Restores the pending sign-in command, the default side fragment and the current screen from
     * MainActivity's saved state. On tablets the screen is selected later by the first layout
     * callback. Returns true only when a current-screen command was saved.
     */
    private boolean handleStateRetain(Bundle aSavedInstanceState) {
        boolean lHandled = false;
        Bundle lState = getMainActivity().getSavedInstanceState(aSavedInstanceState);
        if (lState != null) {
            iGotoCmdAfterSignedIn = lState.getInt(KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE, -1);
            int lIdx = lState.getInt(KEY_SIDE_FRAGMENT_CMD_STATE, -1);
            if (lIdx != -1) {
                selectDefaultSideFragment(lIdx);
            }
            int lCmd = lState.getInt(KEY_FRAGMENT_CMD_STATE, -1);
            if (lCmd != -1) {

                if( isOnTabletMode() ) {
                    iOptionToSelectForLandscape = lCmd;
                }
                else {
                    selectOption(lCmd);
                }

                lHandled = true;
            }
        }
        return lHandled;
    }

    /**
     * Maps a saved command to one of the four tool fragments by their opening commands; any other
     * value leaves the default unchanged.
     */
    private void selectDefaultSideFragment(int  aCommand) {
        if (iFavoritsFragment.getOpenningCommand() == aCommand)
            iDefaultSideFragment = iFavoritsFragment;
        else if  (iSynonymsFragment.getOpenningCommand() == aCommand)
            iDefaultSideFragment = iSynonymsFragment;
        else if (iDictionaryFragment.getOpenningCommand() == aCommand)
            iDefaultSideFragment = iDictionaryFragment;
        else if (iTranslateFragment.getOpenningCommand() == aCommand)
            iDefaultSideFragment = iTranslateFragment;
    }

    /**
     * Writes the current screen's command and title, the side panel command (recent over default),
     * the pending sign-in command, close-on-done and panel visibility; each created fragment then
     * adds its own state to the same bundle.
     */
    public void onSaveInstanceStateForFragment(Bundle aOutState) {
        if (iCurrentFragment != null) {
            aOutState.putInt(KEY_FRAGMENT_CMD_STATE, iCurrentFragment.getOpenningCommand());
        }

        if(iCurrentFragment != null) {
            aOutState.putString(KEY_FRAGMENT_TITLE, iCurrentFragment.getFragmentName());
        }

        // The recent side fragment wins over the default one.
        if (iRecentSideFragment != null || iDefaultSideFragment != null) {
            aOutState.putInt(KEY_SIDE_FRAGMENT_CMD_STATE, iRecentSideFragment != null ? iRecentSideFragment.getOpenningCommand() : iDefaultSideFragment.getOpenningCommand());
        }
        aOutState.putInt(KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE, iGotoCmdAfterSignedIn);

        // Written only when true; restoreState reads false for the missing key.
        if(iCloseAppOnDone) {
            aOutState.putBoolean("closeAppOnDone", iCloseAppOnDone);
        }

        for(BaseFragment lFragment : iFragments) {
            lFragment.onSaveInstanceStateForFragment(aOutState);
        }

        //save side fragment state
        aOutState.putBoolean("sideFragmentState", iSideFragmentVisible);
    }

    /**
     * Collapses the header's enable-keyboard prompt to its button alone, with a plain button
     * background.
     */
    private void switchEnableKeyboardToMiniForm(){
        iHeaderView.findViewById(R.id.lblOptimalWritingExperience).setVisibility(View.GONE);
        iHeaderView.findViewById(renlevik.games.pong.R.id.btnClose).setVisibility(View.GONE);
        iHeaderView.findViewById(R.id.imageEnableKeyboard).setVisibility(View.GONE);

        iHeaderView.findViewById(R.id.btnEnbaleKeyboard).setBackgroundDrawable(sContext.getResources().getDrawable(R.drawable.btn_enbale_keyboard_plain));
    }

    /**
     * A BI failure is logged and does not stop the analytics event that follows.
     */
    private void trackBI_OpenNavMenu(){
        try {
            BI.getInstance().sendEvent( "OpenNavMenu", "1.0", null );
        } catch (Throwable ex)
        {
            Log.e(TAG, "Unable to generate BI event for OpenNavMenu !", ex);
        }

       GingerAnalytics.getInstance().sendEvent("SettingsScreens", "OpenNavMenu", "", null);
    }

    public void setHubCommand(boolean aHubCommand) {
        iHubCommand = aHubCommand;
    }

    /**
     * Signed-out users go to registration, with command 9 saved for onResume; signed-in users get
     * the personal dictionary page in its own activity. Returns true in both cases.
     */
    private boolean openPersonalDictionaryInActivity() {

        if(!Pref.getPref().isUserSignedIn()) {
            AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_PERSONAL_DICT);
            iGotoCmdAfterSignedIn = 9;
        } else {
            String lUrl = AppLogic.getInstance().getPersonalDictionaryUrl();

            Intent lIntent = new Intent();
            lIntent.setClass(getContext(), PersonalDictionaryActivity.class);
            lIntent.putExtra("url", lUrl);
            startActivity(lIntent);
        }
        return true;
    }


    private void setHubResultMode(boolean aHubResultMode) {
        iHubResultMode = aHubResultMode;
    }

    public boolean isInHubResultMode() {
        return iHubResultMode;
    }

    public String getHubSourceAppPackage() {
        return iSourceAppPackage;
    }

    public String getHubSourceEditorId() {
        return iSourceEditorId;
    }

    public int getSourceTextSelectionStart() { return iSourceTextSelectionStart; }

    public int getSourceTextSelectionEnd() { return iSourceTextSelectionEnd; }

    /**
     * The four fragments that go into the tablet side panel.
     */
    private boolean isToolFragment(BaseFragment aFragment) {

        return  aFragment != null && (aFragment == iTranslateFragment ||
                aFragment == iDictionaryFragment ||
                aFragment == iSynonymsFragment ||
                aFragment == iFavoritsFragment);
    }
    /**
     * Removes the tracked side fragment in a transaction; does nothing when none is tracked.
     */
    public void closeCurrentSideFragment() {
        if(iCurrentSideFragment != null) {
            //close fragment
            FragmentTransaction lTransaction = getCorrectFragmentManager().beginTransaction();
            lTransaction.remove(iCurrentSideFragment);
            lTransaction.commit();
        }
    }

    /**
     * Opens registration when the user is signed out and the fragment is sign-in only. The
     * registration source follows the command: 1 favorites, 9 personal dictionary, anything else
     * the app. Returns whether registration was opened.
     */
    private boolean gotoRegisterIfNeeded(BaseFragment aFragment) {
        boolean lOpenRegister = false;

        if ( !Pref.getPref().isUserSignedIn() && aFragment.isFragmentAvailableForSignedInUsersOnly() ){
            int lCmd = aFragment.getOpenningCommand();
            String lSource = Definitions.REG_SOURCE_APP;
            if(lCmd == 1)
                lSource = Definitions.REG_SOURCE_FAV;
            else if(lCmd == 9)
                lSource = Definitions.REG_SOURCE_PERSONAL_DICT;

            AppUtils.openRegisterScreen(getMainActivity(), lSource);
            lOpenRegister = true;
        }
        return lOpenRegister;
    }

    /**
     * Writes the recent side fragment's command, else the default one's, else -1. commit writes
     * synchronously.
     */
    private void saveLastSideFragmentIndex() {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences  prefs = sContext.getSharedPreferences("app-pref", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_SIDE_FRAGMENT_CMD_STATE, iRecentSideFragment != null ? iRecentSideFragment.getOpenningCommand() : (iDefaultSideFragment != null ? iDefaultSideFragment.getOpenningCommand() : -1));

        editor.commit();
    }

    /**
     * Returns -1 when nothing has been saved.
     */
    private int loadLastSideFragmentIndex() {

        SharedPreferences prefs = sContext.getSharedPreferences("app-pref", 0);

        int lSelectedSideFragment = prefs.getInt(KEY_SIDE_FRAGMENT_CMD_STATE, -1);

        return lSelectedSideFragment;
    }

    public BaseFragment getCurrentFragment() {
        return iCurrentFragment;
    }

    /**
     * Collects, depth-first, every descendant whose class is clazz or a subclass of it, in
     * pre-order; the root group itself is not tested.
     */
    public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
    }

    private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);

            if (clazz.isAssignableFrom(child.getClass())) {
                childrenFound.add((V)child);
            }

            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }

        return childrenFound;
    }

    /**
     * Wires the synonyms SearchView: a non-empty submitted query loads synonyms and clearFocus
     * dismisses the keyboard; returning false keeps SearchView's default handling. Collapsing the
     * view hides the language spinners.
     */
    private void createSynMenu(Menu aMenu) {
        MenuItem searchItem = aMenu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        changeSearchViewProperties(searchView, "Search Synonyms...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    ((SynonymsFragment) iSynonymsFragment).loadSynonyms(query);
                    searchView.clearFocus();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideTranslationOptionsFromToolbar();
                return true; // Return true to collapse action view
            }
        });

    }

    /**
     * Same wiring as the synonyms menu, with queries loading word definitions.
     */
    private void createDefMenu(Menu aMenu) {
        MenuItem searchItem = aMenu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);


        changeSearchViewProperties(searchView, "Search Definitions...");


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    ((DictionaryFragment) iDictionaryFragment).loadDefines(query);
                    searchView.clearFocus();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideTranslationOptionsFromToolbar();
                return true; // Return true to collapse action view
            }
        });
    }

    /**
     * Same wiring for favorites, plus clearing the text restores the full favorites list.
     */
    private void createFavMenu(Menu aMenu) {
        MenuItem searchItem = aMenu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        changeSearchViewProperties(searchView, "Search Favorites...");


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    iFavoritsFragment.searchFavorites(query);
                    searchView.clearFocus();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0){
                    iFavoritsFragment.resetFavorites();
                }
                return false;
            }
        });
        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                hideTranslationOptionsFromToolbar();
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideTranslationOptionsFromToolbar();
                return true; // Return true to collapse action view
            }
        });
    }

    /**
     * Sets white text, the hint and a white hint colour on the SearchView's inner text field,
     * found by its id.
     */
    private void changeSearchViewProperties(SearchView searchView, String aHint){

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(com.facebook.R.id.search_src_text);
        if(searchTextView != null)
            searchTextView.setTextColor(Color.WHITE);

        searchTextView.setHint(aHint);
        searchTextView.setHintTextColor(Color.WHITE);
    }

    /**
     * Waits until the spinner layout is about to be drawn and checks the current fragment then, so
     * if translate became current meanwhile the spinners stay.
     */
    private void hideTranslationOptionsFromToolbar() {

        Toolbar toolbar = (Toolbar) getMainActivity().findViewById(R.id.main_fragment_toolbar);

        if(toolbar != null) {
            final LinearLayout toolbarSpinnersLayout = (LinearLayout) toolbar.findViewById(R.id.LangaugeLayoutToolbar);
            if(toolbarSpinnersLayout != null) {

                ViewUtils.notifyWhenViewIsGoingToBeDrawn(toolbarSpinnersLayout, new Runnable() {
                    @Override
                    public void run() {
                        if (iCurrentFragment != iTranslateFragment) {
                            toolbarSpinnersLayout.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }
    }

    /**
     * Shows (true) or hides the tablet side panel. showAnimation turns the container's layout
     * transition on or off; setPermanent also records the choice in iSideFragmentVisible. Both
     * frames go back to card style with the bottom margin, then the panel is added or removed.
     */
    public void setSideFragmentMode(boolean shouldSetFragmentMode, boolean showAnimation, boolean setPermanent) {

        if(iEditorFragment != null)
            iEditorFragment.setToolbarIsCollapsed(shouldSetFragmentMode);

        if(setPermanent) {
            iSideFragmentVisible = shouldSetFragmentMode;
        }

        if(iMainView != null) {
            if(showAnimation) {
                setAnimatedLayoutTransition( (LinearLayout) iMainView, false);
            } else {
                ((LinearLayout) iMainView).setLayoutTransition(null);
            }
        }

        setCardViewMode(true);

        int lMargin = (int) getResources().getDimension(R.dimen.main_fragment_bottom_margin);

        if(iContentView != null)
            ViewUtils.setLinearLayoutMargin(iContentView, -1, -1, -1, lMargin);

        if(iSideContentView != null)
            ViewUtils.setLinearLayoutMargin(iSideContentView, -1, -1, -1, lMargin);



        if (shouldSetFragmentMode) {
            addSideFragmentAnimation(iContentView, iSideContentView, showAnimation);
        } else {
            removeSideFragmentAnimation(iContentView, iSideContentView, showAnimation);
        }
    }

    /**
     * Hiding the panel gives the main frame the large side margins; setting the panel GONE runs
     * the container's disappearing transition, and isAnimationRunning stays set until that ends or
     * the fallback timer fires.
     */
    private void removeSideFragmentAnimation(View aMainView, View aSideFragment, boolean animate) {

        int biggerSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_large_margin);

        ViewUtils.setLinearLayoutMargin(aMainView, biggerSideMargin, -1, biggerSideMargin, -1);

        if(aSideFragment != null) {
            aSideFragment.setVisibility(View.GONE);
            startAnimationTimeRelease();
        }
    }

    /**
     * When animating a hidden panel, it first moves one screen width to the right so the appearing
     * animator can slide it back to 0; without animation it is placed at 0 at once. The main frame
     * gets the small and middle margins.
     */
    private void addSideFragmentAnimation(View aMainView, View aSideFragment, boolean animate) {

        if(aSideFragment != null) {
            if (animate) {
                if (aSideFragment.getVisibility() == View.GONE) {
                    aSideFragment.setTranslationX(ViewUtils.getScreenWidth(getMainActivity()));
                }
            } else {

                aSideFragment.setTranslationX(0);
            }
        }

        int smallSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        int middleSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_middle_margin);

        ViewUtils.setLinearLayoutMargin(aMainView, smallSideMargin, -1, middleSideMargin, -1);
        ViewUtils.setLinearLayoutMargin(aSideFragment, 0, -1, smallSideMargin, -1);


        if(aSideFragment != null) {
            aSideFragment.setVisibility(View.VISIBLE);
            startAnimationTimeRelease();
        }
    }

    private void setAnimatedLayoutTransition(LinearLayout source_view, boolean isInnerChild) {
        if( source_view != null ) {
            LayoutTransition newTransitioner = getAnimationLayoutTransition(isInnerChild);
            source_view.setLayoutTransition(newTransitioner);
        }
    }

    /**
     * Builds a transition in which the side panel slides in to translation 0, slides out to half
     * the screen width and is then snapped to a full screen width. Each end clears
     * isAnimationRunning. isInnerChild gives change-appearing 1000 ms and changing 600 ms;
     * otherwise 600 and 1000.
     */
    public LayoutTransition getAnimationLayoutTransition(boolean isInnerChild) {
        LayoutTransition newTransitioner = new LayoutTransition();

        final int screenWidth = ViewUtils.getScreenWidth(getMainActivity());
        final int smallSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        //sideFragment appears
        ObjectAnimator appearingAnimator = ObjectAnimator.ofFloat(null, "translationX", 0);
        appearingAnimator.setInterpolator(newTransitioner.getInterpolator(LayoutTransition.CHANGING));
        appearingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View view = (View) ((ObjectAnimator) animation).getTarget();
                if (view != null) {
                    view.setTranslationX(0);
                }
                isAnimationRunning = false;
            }
        });
        newTransitioner.setAnimator(LayoutTransition.APPEARING, appearingAnimator);
        newTransitioner.setDuration(LayoutTransition.APPEARING, ANIM_DURATION_SIDE_IN);
        newTransitioner.setStartDelay(LayoutTransition.APPEARING, 0);

        //sideFragment disappears
        ObjectAnimator disappearingAnimator = ObjectAnimator.ofFloat(null, "translationX", screenWidth / 2);
        disappearingAnimator.setInterpolator(newTransitioner.getInterpolator(LayoutTransition.CHANGE_DISAPPEARING));
        disappearingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View view = (View) ((ObjectAnimator) animation).getTarget();
                if (view != null) {
                    view.setTranslationX(screenWidth);
                }
                isAnimationRunning = false;
            }
        });
        newTransitioner.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnimator);
        newTransitioner.setDuration(LayoutTransition.DISAPPEARING, ANIM_DURATION_SIDE_OUT);
        newTransitioner.setStartDelay(LayoutTransition.DISAPPEARING, 0);

        newTransitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        newTransitioner.setDuration(LayoutTransition.CHANGE_DISAPPEARING, ANIM_DURATION_SIDE_IN);

        newTransitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        newTransitioner.setDuration(LayoutTransition.CHANGE_APPEARING, isInnerChild ? ANIM_DURATION_MAIN_IN : ANIM_DURATION_MAIN_OUT);
        // On API 16 and below the change-appearing duration drops to 0, and the CHANGING type is
        // enabled only above 16.
        if(Build.VERSION.SDK_INT <= 16) {
            newTransitioner.setDuration(LayoutTransition.CHANGE_APPEARING, 0);
        }

        newTransitioner.setStartDelay(LayoutTransition.CHANGING, 0);
        newTransitioner.setDuration(LayoutTransition.CHANGING, isInnerChild ? ANIM_DURATION_SIDE_IN : ANIM_DURATION_SIDE_OUT);
        if(Build.VERSION.SDK_INT > 16)
            newTransitioner.enableTransitionType(LayoutTransition.CHANGING);

        return newTransitioner;
    }

    /**
     * Ends each of the five animators of the view's current transition, which jumps them to their
     * end values.
     */
    private void clearCurrentAnimations(LinearLayout view) {

        if(view != null) {
            LayoutTransition newTransitioner = view.getLayoutTransition();
            Animator childHierarcyAnimator = null;
            childHierarcyAnimator = newTransitioner.getAnimator(LayoutTransition.CHANGING);
            childHierarcyAnimator.end();

            childHierarcyAnimator = newTransitioner.getAnimator(LayoutTransition.CHANGE_DISAPPEARING);
            childHierarcyAnimator.end();

            childHierarcyAnimator = newTransitioner.getAnimator(LayoutTransition.CHANGE_APPEARING);
            childHierarcyAnimator.end();

            childHierarcyAnimator = newTransitioner.getAnimator(LayoutTransition.APPEARING);
            childHierarcyAnimator.end();

            childHierarcyAnimator = newTransitioner.getAnimator(LayoutTransition.DISAPPEARING);
            childHierarcyAnimator.end();
        }

    }

    /**
     * isAnimationRunning is true from here until an animator end clears it or 1000 ms pass;
     * earlier pending timers are cancelled so only the latest one clears the flag.
     */
    private void startAnimationTimeRelease() {

        isAnimationRunning = true;

        animationHandler.removeCallbacksAndMessages(null);

        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimationRunning = false;
            }
        }, MAX_ANIMATION_DURATION );

    }

    private boolean isAnimationRunning = false;

    public boolean isAnimationRunning() {
        return isAnimationRunning;
    }

    /**
     * Below Lollipop the margins are minus the pixel size of 6 dp, half of 12, on every side; from
     * Lollipop on they are 0. Card styling is then removed.
     */
    private void setFullScreenModeForTablet() {

        int margin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0 : -Utils.getPixelsFromDps(sContext, 12f / 2.f);

        if(iContentView != null)
            ViewUtils.setLinearLayoutMargin(iContentView, margin, margin, margin, margin);

        if(iSideContentView != null)
            ViewUtils.setLinearLayoutMargin(iSideContentView, margin, margin, margin, margin);

        setCardViewMode(false);
    }

    /**
     * Acts on CardView only: card mode uses the elevation and corner radius dimensions with compat
     * padding, and otherwise all three are cleared.
     */
    public void setCardView(View aView, boolean aIsCardView) {

        if (aView != null && aView instanceof CardView) {

            CardView view = (CardView) aView;

            int cardElevation = (int) getResources().getDimension(R.dimen.default_fragment_card_elavation);

            int cardCornerRadius = (int) getResources().getDimension(R.dimen.default_fragment_card_corner_radius);
            view.setCardElevation(aIsCardView ? cardElevation : 0);
            view.setRadius(aIsCardView ? cardCornerRadius : 0.f);
            view.setUseCompatPadding(aIsCardView);
        }
    }

    private void setCardViewMode(boolean aIsCardMode) {

        if(iContentView != null)
            setCardView(iContentView, aIsCardMode);

        if(iSideContentView != null)
            setCardView(iSideContentView, aIsCardMode);
    }

    private boolean getSideFragmentMode() {

        boolean result = iSideFragmentVisible;

        return result;
    }

    /**
     * Slides the panel off to the right and scales the main frame from its left edge to fill the
     * width between the large margins. Example: a 1200 px screen, 40 px margin and 700 px wide
     * frame give a scale of (1200 - 80) / 700 = 1.6.
     */
    private void removeSideFragmentAnimationOldVersion(View aMainView, View aSideFragment) {

        int smallSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        int biggerSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_large_margin);

        int margin = biggerSideMargin - smallSideMargin;

        int screenWidth = ViewUtils.getScreenWidth(getMainActivity());

        float fastScale = (screenWidth - biggerSideMargin * 2.f) / aMainView.getWidth();

        aSideFragment.animate().translationX(screenWidth).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANIM_DURATION_SIDE_OUT);

        aMainView.setPivotX(0);
        aMainView.setPivotY(0);

        aMainView.animate().translationX(biggerSideMargin).setInterpolator(new AccelerateDecelerateInterpolator()).scaleX(fastScale).setDuration(ANIM_DURATION_MAIN_OUT);
    }


    /**
     * Reverse of the removal above: the panel slides to where its right edge sits one small margin
     * from the screen edge, e.g. 1200 - 16 - 400 = 784, and the main frame returns to scale 1.
     */
    private void addSideFragmentAnimationOldVersion(View aMainView, View aSideFragment) {

        int smallSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);

        int screenWidth = ViewUtils.getScreenWidth(getMainActivity());

        aSideFragment.animate().
                translationX(screenWidth - smallSideMargin - aSideFragment.getWidth()).
                setInterpolator(new AccelerateDecelerateInterpolator()).
                setDuration(ANIM_DURATION_SIDE_IN);

        aMainView.setPivotX(0);
        aMainView.setPivotY(0);

        aMainView.animate().translationX(smallSideMargin).setInterpolator(new AccelerateDecelerateInterpolator()).scaleX(1).setDuration(ANIM_DURATION_MAIN_IN);

    }

    /**
     * Splits the width left after margins into five parts, three for the main frame and two for
     * the panel. Example: screen 1200, small margin 16, middle 24 give (1200 - 32 - 24) / 5 = 228,
     * so main 684 and side 456, with the side frame at x = 1200 - 16 - 456 = 728. The layout
     * listener is removed once a positive screen width is known.
     */
    public void getLayoutParamsForTransition(View aMainView, View aMainFrame, View aSideFrame) {

        int smallSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        int biggestSideMargin = (int) getResources().getDimension(R.dimen.main_fragment_middle_margin);
        int screenWidth = ViewUtils.getScreenWidth(getMainActivity());

        if (screenWidth > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                aMainView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            } else {
                aMainView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
            }
        }

        int dividedWeight = (screenWidth - smallSideMargin * 2 - biggestSideMargin) / (WEIGHT_MAIN + WEIGHT_SIDE);
        int sideWidth = dividedWeight * WEIGHT_SIDE;
        int mainWidth = dividedWeight * WEIGHT_MAIN;

        aMainFrame.setX(smallSideMargin);
        aSideFrame.setX(screenWidth - smallSideMargin - sideWidth);

        aMainFrame.setLayoutParams(new RelativeLayout.LayoutParams(mainWidth, aMainFrame.getHeight()));
        aSideFrame.setLayoutParams(new RelativeLayout.LayoutParams(sideWidth, aSideFrame.getHeight()));
    }

    /**
     * Uses the static application context and falls back to the activity when it is not set.
     */
    private boolean isOnTabletMode() {
        return AppLogic.isOnTabletMode( sContext != null ? sContext : getActivity() );
    }

    /**
     * Applies the weighted frame sizes on layout until getLayoutParamsForTransition removes it.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            getLayoutParamsForTransition(iMainView, iContentView, iSideContentView);
        }
    };

    public void setCoverFragmentVisibility(int aVisibility){
        iCoverFragment.setVisibility(aVisibility);
    }

    /**
     * Fragments are committed through the activity's fragment manager, not this fragment's child
     * manager.
     */
    private FragmentManager getCorrectFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on to the store fragment while it exists.
        if(iGingerStoreFragment != null) {
            iGingerStoreFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
