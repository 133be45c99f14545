/*
 * Builds, orders and saves the entries of an action bar and the actions each entry offers when
 * tapped. The layout lives in the "action_bar_apps" preferences as a map from entry name to
 * position, and "action_bar_state" maps the Notes or Tasks slot to the package assigned to it.
 * init() rebuilds iActionBarApps from both, or writes a default layout when no Ginger entry is
 * stored. Adding, removing, assigning and resetting entries change the list and the preferences
 * together. getActionForApp turns a name into an ActionBarApp, whose actions mostly pair an intent
 * with a custom action that adds the editor text before launching.
 */
package com.evvofen.android.internal.view.ab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.AppItem;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.ab.ActionBarApps.ActionBarApp;
import com.evvofen.android.internal.view.ab.ActionBarApps.AppAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Construct it with a context, the owning view and a command handler that may be null, then call
 * init() to load or create the layout. The public methods that change entries expect init() to
 * have filled iActionBarApps first.
 */
public class GingerABCandidateLogic {

	public static final String TAG = GingerABCandidateLogic.class.getName();
	/**
	 * When true, the guarded Log calls trace how entries are loaded, placed and stored. It is
	 * false here, and nothing in this class assigns it.
	 */
	private static boolean DBG = false;

	/**
	 * Preference file for the bar layout. Each key is an entry name, either a fixed name such as
	 * KNOWN_APP_GINGER or a package name, and each value is its position as a decimal string, for
	 * example "0" for the first slot.
	 */
	public static final String ACTION_BAR_APPS_SP = "action_bar_apps";
	/**
	 * Preference file for slot assignments. The key is KNOWN_APP_TASKS or KNOWN_APP_NOTES and the
	 * value is the package shown in that slot's place. replaceAppFromSharedPrefs writes and clears
	 * it, and getDefaultAppFromSharedPrefs reads it.
	 */
	public static final String ACTION_BAR_STATE_SP = "action_bar_state";
	
	/**
	 * Static and shared by every instance, but each constructor reassigns it to a new list.
	 * getAppName and getAppIcon fall back to it by exact package match when the package manager
	 * does not know the package, and both skip it while it is null or empty.
	 */
	public static List<InHouseApp> inHouseApps;
		
	private Context iContext = null;
	private CommandHandler iCommandHandler = null;
	
	/**
	 * Ordered bar entries, kept so that a list index matches the position stored in
	 * "action_bar_apps". After a load it can hold null slots where the stored positions left gaps.
	 */
	public ActionBarApps iActionBarApps;

	private GingerABCandidateView iGingerABCandidateView;
	
	public static final String PACKAGE_NAME_AUDIO_NOTE = "com.luminant.audionote.lite";
	public static final String PACKAGE_NAME_COLOR_NOTE = "com.socialnmobile.dictapps.notepad.color.note";
	public static final String PACKAGE_NAME_FREENOTE_7 = "com.suishouxie.freenote";
	public static final String PACKAGE_NAME_GNOTES = "org.dayup.gnotes";
	public static final String PACKAGE_NAME_GTASKS = "org.dayup.gtask";
	public static final String PACKAGE_NAME_KIK = "kik.android";
	public static final String PACKAGE_NAME_MY_FINANCE = "dsme.myfinance";
	public static final String PACKAGE_NAME_NOTE_EVERYTHING = "de.softxperience.android.noteeverything";
	public static final String PACKAGE_NAME_NOTEPAD = "ru.andrey.notepad";
	public static final String PACKAGE_NAME_NOTEPAD_FREE = "com.apalon.notepad.free";
	public static final String PACKAGE_NAME_NOTES = "com.android.demo.notepad3";
	public static final String PACKAGE_NAME_PAPYRUS = "com.steadfastinnovation.android.projectpapyrus";
	public static final String PACKAGE_NAME_HABITRPG = "com.ocdevel.habitrpg";
	
	public static final String PACKAGE_NAME_FETCHNOTES = "com.fetchnotes.notes";
	public static final String PACKAGE_NAME_FAST_NOTEPAD = "com.taxaly.noteme";
	public static final String PACKAGE_NAME_FIINOTE = "com.fiistudio.fiinote";
	public static final String PACKAGE_NAME_INKPAD_NOTEPAD = "com.workpail.inkpad.notepad.notes";
	public static final String PACKAGE_NAME_REMEMBER_THE_MILK = "com.rememberthemilk.MobileRTM";
	
	public static final String PACKAGE_NAME_SOMENOTE = "com.somcloud.somnote";
	
	public static final String PACKAGE_NAME_LG_RICHTONE = "com.lge.app.richnote";
	public static final String PACKAGE_NAME_LG_TASK = "com.lge.task";
	public static final String PACKAGE_NAME_LG_QUICK_MEMO = "com.lge.qmemoplus";
	public static final String PACKAGE_NAME_HTC_SCRIBBLE = "com.htc.lucy";
	public static final String PACKAGE_NAME_SAMSUNG_MEMO = "com.samsung.android.app.memo";
	public static final String PACKAGE_NAME_QUICK_MEMO = "com.asus.quickmemo";
	public static final String PACKAGE_NAME_SUPER_NOTE = "com.asus.supernote";
	public static final String PACKAGE_NAME_SMEMO = "com.sec.android.widgetapp.diotek.smemo";
	public static final String PACKAGE_NAME_SNOTE = "com.samsung.android.snote";

	public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
	public static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";
	public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
	public static final String PACKAGE_NAME_HANGOUTS = "com.google.android.talk";
	public static final String PACKAGE_NAME_GOSMS = "com.jb.gosms";
	public static final String PACKAGE_NAME_VERIZON_MSG = "verizon.messaging.vzmsgs";
	public static final String PACKAGE_NAME_HTC_MMS = "htc.sense.mms";
	public static final String PACKAGE_NAME_FACEBOOK_MESSENGER = "com.facebook.orca";
	public static final String PACKAGE_NAME_SKYPE = "com.skype.raider";
	public static final String PACKAGE_NAME_SBROWSER = "sec.android.app.sbrowser"; 
	public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
	public static final String PACKAGE_NAME_CONTACTS = "android.contacts";
	public static final String PACKAGE_NAME_CHROME = "com.android.chrome";
	public static final String PACKAGE_NAME_VIBER = "com.viber.voip";
	public static final String PACKAGE_NAME_VK = "vkontakte.android";
	public static final String PACKAGE_NAME_KAKO_TALK = "kakao.talk";
	public static final String PACKAGE_NAME_KAKO_STORY = "kakao.story";
	public static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
	public static final String PACKAGE_NAME_SNAPCHAT = "com.snapchat.android";
	public static final String PACKAGE_NAME_WAZE = "com.waze";
	public static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
	public static final String PACKAGE_NAME_BBM = "com.bbm";
	public static final String PACKAGE_NAME_QQ = "com.tencent.mobileqqi";
	public static final String PACKAGE_NAME_TENCENT = "tencent.mm";
	public static final String PACKAGE_NAME_SOMTODO = "com.somcloud.somtodo";
	public static final String PACKAGE_NAME_EVERYDAY = "com.evrdy";
	public static final String PACKAGE_NAME_EVERNOTE = "com.evernote";
	public static final String PACKAGE_NAME_ONE_DRIVE = "com.microsoft.office.onenote";
	public static final String PACKAGE_NAME_ANDROID_BROWSER = "android.browser";
	public static final String PACKAGE_NAME_YOUTUBE = "google.android.youtube";
	public static final String PACKAGE_NAME_GOOGLE_KEEP = "com.google.android.keep";
	public static final String PACKAGE_NAME_GOOGLE_QUICK_SEARCH = "google.android.googlequicksearchbox";
	public static final String PACKAGE_NAME_SYSTEMUI = "android.systemui"; 
	public static final String PACKAGE_NAME_TODOIST = "com.todoist";
	public static final String PACKAGE_NAME_ANY_DO = "com.anydo";
	public static final String PACKAGE_NAME_WUNDER_LIST = "com.wunderkinder.wunderlistandroid";
	public static final String PACKAGE_NAME_DO_IT_TOMMOROW = "com.adylitica.android.DoItTomorrow";
	public static final String PACKAGE_NAME_ULTIMATE_TODO_LIST = "com.customsolutions.android.utl";
	public static final String PACKAGE_NAME_TODO_REMINDER = "com.ToDoReminder.gen";
	public static final String PACKAGE_NAME__TODO_LIST = "com.splendapps.splendo";
	public static final String PACKAGE_NAME_SIMPLENOTE = "com.automattic.simplenote";
	public static final String PACKAGE_NAME_TICKTICK = "com.ticktick.task";
	public static final String PACKAGE_NAME_TODO = "com.mitrahsoft.todo";
	public static final String PACKAGE_NAME_TODO_FOR_SLOTHT = "net.miyamoulo.ToDoQuitter";
	
	public static final String KNOWN_APP_NOTES = "Notes";
	public static final String KNOWN_APP_TASKS = "Tasks";
	public static final String KNOWN_APP_CALENDAR = "Calendar";
	public static final String KNOWN_APP_GINGER = "GingerLauncher";
	public static final String KNOWN_APP_SEARCH = "Search";
	public static final String KNOWN_APP_GAMES = "GamesLauncher";
	public static final String KNOWN_APP_GET_NEW_APPS = "GetApps";
	
	/**
	 * Packages that get task-style actions through getKnownTasksActions. getAppList offers them,
	 * in this order, as candidates for the Tasks slot.
	 */
	public static final String[] knownTaskApps = { PACKAGE_NAME_ANY_DO, PACKAGE_NAME_WUNDER_LIST, PACKAGE_NAME_GTASKS, 
		PACKAGE_NAME_TODOIST, PACKAGE_NAME_ULTIMATE_TODO_LIST, PACKAGE_NAME_GOOGLE_KEEP, PACKAGE_NAME__TODO_LIST, 
		PACKAGE_NAME_REMEMBER_THE_MILK, PACKAGE_NAME_EVERYDAY, PACKAGE_NAME_LG_TASK 
	};
	
	/**
	 * Packages that get note-style actions and that getAppList offers for the Notes slot. Two of
	 * these packages are also in knownTaskApps, and getActionForApp(String) checks the task list
	 * first, so a plain entry for either of them gets task actions.
	 */
	public static final String[] knownNoteApps = {PACKAGE_NAME_EVERNOTE, PACKAGE_NAME_COLOR_NOTE, PACKAGE_NAME_ONE_DRIVE, PACKAGE_NAME_GOOGLE_KEEP, PACKAGE_NAME_ANY_DO, 
		PACKAGE_NAME_NOTE_EVERYTHING, PACKAGE_NAME_GNOTES, PACKAGE_NAME_FIINOTE, PACKAGE_NAME_FAST_NOTEPAD, PACKAGE_NAME_SOMENOTE, 
		PACKAGE_NAME_SIMPLENOTE, PACKAGE_NAME_HTC_SCRIBBLE, PACKAGE_NAME_SNOTE, PACKAGE_NAME_SMEMO, PACKAGE_NAME_LG_QUICK_MEMO,
		PACKAGE_NAME_LG_RICHTONE, PACKAGE_NAME_SAMSUNG_MEMO, PACKAGE_NAME_QUICK_MEMO, PACKAGE_NAME_SUPER_NOTE, PACKAGE_NAME_MY_FINANCE };
	
	/**
	 * Being listed here sends a plain package entry to getKnownSpecialActions instead of the
	 * generic single Open action.
	 */
	public static final String[] knownSpecialApps = {PACKAGE_NAME_WHATSAPP, PACKAGE_NAME_FACEBOOK, PACKAGE_NAME_HANGOUTS, PACKAGE_NAME_GOSMS, 
		PACKAGE_NAME_FACEBOOK_MESSENGER, PACKAGE_NAME_SKYPE, PACKAGE_NAME_TWITTER, PACKAGE_NAME_VIBER, PACKAGE_NAME_SNAPCHAT, PACKAGE_NAME_INSTAGRAM, 
		PACKAGE_NAME_LINE, PACKAGE_NAME_BBM, PACKAGE_NAME_QQ,
		};
	
	public static final String[] preInstalledCountryCodes = { "US", "IL"};
	private static final int numOfAdditionalPreInstalledApps = 2;
	public static final String[] preInstalledAppsUS = { PACKAGE_NAME_WHATSAPP, PACKAGE_NAME_FACEBOOK, 
		PACKAGE_NAME_CHROME, PACKAGE_NAME_KIK, PACKAGE_NAME_SNAPCHAT, PACKAGE_NAME_INSTAGRAM, 
		PACKAGE_NAME_VK, PACKAGE_NAME_YOUTUBE, PACKAGE_NAME_SBROWSER, PACKAGE_NAME_CONTACTS,
		PACKAGE_NAME_KAKO_TALK, PACKAGE_NAME_TENCENT, PACKAGE_NAME_KAKO_STORY, PACKAGE_NAME_SYSTEMUI
	};
	
	public static final String[] preInstalledAppsIsrael = { PACKAGE_NAME_WHATSAPP, PACKAGE_NAME_FACEBOOK, 
		PACKAGE_NAME_CHROME, PACKAGE_NAME_INSTAGRAM, PACKAGE_NAME_YOUTUBE, PACKAGE_NAME_GMAIL, PACKAGE_NAME_SBROWSER,
		PACKAGE_NAME_ANDROID_BROWSER, PACKAGE_NAME_VIBER, PACKAGE_NAME_WAZE
	};
	
	/**
	 * Read only by getAppList to set each candidate's certified flag. certifiedNoteApps is empty,
	 * so no note candidate is ever flagged as certified.
	 */
	public static final String[] certifiedTaskApps = { PACKAGE_NAME_TODOIST };
	public static final String[] certifiedNoteApps = new String[0];
	/**
	 * getAppList lists promoted candidates even when they are not installed and passes their
	 * install state along. Other known apps are listed only when installed.
	 */
	public static final String[] promotedTaskApps = {PACKAGE_NAME_TODOIST, PACKAGE_NAME_WUNDER_LIST};
	public static final String[] promotedNoteApps = { PACKAGE_NAME_EVERNOTE, PACKAGE_NAME_COLOR_NOTE};
	
	
	/**
	 * Icon cache keyed by entry name (KNOWN_APP_CALENDAR or a package name) and sized in
	 * kilobytes. Only BitmapDrawable icons can be stored, so icons of other drawable types are
	 * looked up again on each getActionForApp call.
	 */
	private LruCache<String, BitmapDrawable> mMemoryCache;

	/**
	 * Stores the collaborators, fills inHouseApps, and creates the ActionBarApps holder and the
	 * icon cache. It reads no preferences, so the bar stays unloaded until init() runs.
	 */
	public GingerABCandidateLogic(Context aContext, GingerABCandidateView aGingerABCandidateView, CommandHandler aCommandHandler) {
		
		iContext = aContext;
		iGingerABCandidateView = aGingerABCandidateView;
		iCommandHandler = aCommandHandler;
		
		initOnBoardApps();
		
		new InHouseApp("Evernote", "com.evernote", R.drawable.ab_menu_new_event_icon);
		
		iActionBarApps = new ActionBarApps();
		
		
		// The cache budget is 2% of the heap limit, in kilobytes. With a maxMemory() of 268435456
		// bytes, 0.02 × 268435456 / 1024 = 5242.88, which rounds to 5243 KB; sizeOf below charges
		// each bitmap its byte count divided by 1024.
		final int memCacheSize = Math.round(0.02f * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<String, BitmapDrawable> (memCacheSize ) {
			@Override
		    protected int sizeOf(String key, BitmapDrawable bitmap) {
		        // The cache size will be measured in kilobytes rather than
		        // number of items.
				int size = (bitmap.getBitmap().getByteCount() / 1024);
		        return size;
		    }
		};
	}
	
	/**
	 * Loads the bar. A missing KNOWN_APP_GINGER key in "action_bar_apps" is treated as a first run
	 * or a cleared store, and the default layout is written. Otherwise the stored layout is
	 * repaired, loaded, pruned and upgraded, in that order.
	 */
	public void init() {
		
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		String gingerApp = sp.getString(KNOWN_APP_GINGER, null);
		if (gingerApp == null) {
			//first run, or removed all from shared pref
			Pref pref = Pref.getPref();
			String ccode = pref.getCountryCode();
			initOnFirstTime();
		} else { // 2nd run or up
			// The position repair must run before loading, because addAppsFromSharedPrefs places
			// entries by their stored positions. apply() updates the in-memory preferences at
			// once, so the getAll() that follows already sees the swapped values.
			fixOldVersionPlaces(sp);
			addAppsFromSharedPrefs(sp);
			// Pruning runs before pushNewActionsOnUpgrade so that the limit check counts only
			// entries that are still installed.
			removeUninstalledApps();
			pushNewActionsOnUpgrade(sp);
		}
	}
	
	private ActionBarApp getExistingActionBarAppByTitle(String aTitle) {
		for (ActionBarApp app : iActionBarApps.actionBarAppsList) {
			if (app.title.equals(aTitle)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Writes a first-run layout of six entries. With discover enabled it is Ginger, Games,
	 * GetApps, Calendar, Tasks, Search; otherwise it is Ginger, Games, Calendar, Tasks, Notes,
	 * Search. Positions 0 to 5 are then stored in list order.
	 */
	private void initOnFirstTime() {

		if (DBG) Log.d("ActionBar", "initOnFirstTime");
		
		// Both flags must be on for the discover entry to appear, and showing it also drops the
		// Notes entry, so the count stays at six.
		boolean showDiscover = Definitions.ENABLE_DISCOVER && Definitions.ENABLE_DISCOVER_IN_SMART_BAR;

		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_GINGER));
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_GAMES));
		
		if (showDiscover) {
			iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_GET_NEW_APPS));
		}
		
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_CALENDAR));
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_TASKS));
		if (!showDiscover) {
			iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_NOTES));
		}
		
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_SEARCH));
		
		// Saving only after the list is complete makes each stored position equal its final list
		// index.
		addAppsListToSharedPref();
	}
	
	/**
	 * Moves a stored layout with Ginger at "1" and Games at "0" to Ginger at 0 and Games at 1. Any
	 * other combination, including a missing Games key, is left as it is.
	 */
	private void fixOldVersionPlaces(SharedPreferences aSharedPreferences) {
		String gingerApp = aSharedPreferences.getString(KNOWN_APP_GINGER, null);
		String gamesApp = aSharedPreferences.getString(KNOWN_APP_GAMES, null);
		if (gingerApp != null && gingerApp.equals("1") && gamesApp != null && gamesApp.equals("0")) {
			addAppToSharedPrefs(KNOWN_APP_GINGER, 0);
			addAppToSharedPrefs(KNOWN_APP_GAMES, 1);
		}
	}
	
	/**
	 * Inserts a Games entry into layouts stored without one, but only while the bar is below
	 * GingerABCandidateView.iAppLimit. For example, a stored Ginger 0, Calendar 1, Tasks 2, Search
	 * 3 becomes Ginger 0, Games 1, Calendar 2, Tasks 3, Search 4, because every position is
	 * rewritten afterwards.
	 */
	private void pushNewActionsOnUpgrade(SharedPreferences aSharedPreferences) {
		if (!isAppLimitReached()) {
			String gamesApp = aSharedPreferences.getString(KNOWN_APP_GAMES, null);
			if (gamesApp == null) {
				iActionBarApps.actionBarAppsList.add(1, getActionForApp(KNOWN_APP_GAMES));
				addAppsListToSharedPref();
			}
		}
	}
	
	/**
	 * Writes each entry's list index as its stored position. Names already stored are overwritten,
	 * and keys for names no longer in the list are left in place.
	 */
	private void addAppsListToSharedPref() {
		for (int pos = 0; pos < iActionBarApps.actionBarAppsList.size(); pos++) {
			ActionBarApp appItem = iActionBarApps.actionBarAppsList.get(pos);
			addAppToSharedPrefs(appItem.title, pos);
		}
	}
	
	
	
	private void initOnFirstTimeFromPreInstalled(){
		
		if (DBG) Log.d("ActionBar", "initOnFirstTimeFromPreInstalled");

		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_GINGER));
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_GAMES));
		iActionBarApps.actionBarAppsList.add(getActionForApp(KNOWN_APP_SEARCH));
		
		String defaultSMS = getDefaultSMSPackage(iContext);
		if (!Utils.isEmpty(defaultSMS)) {
			iActionBarApps.actionBarAppsList.add(getActionForApp(defaultSMS));		
		}
		
		String country = Pref.getPref().getCountryCode();
		String[] preInstalledApps = getAppListFromCountryCode(country);
		int appsCounter = 0;
		for (int pos = 0; pos < preInstalledApps.length; pos++) {
			String packageName = preInstalledApps[pos];
			if (appInstalledOnDevice(packageName, iContext)) {
				iActionBarApps.actionBarAppsList.add(getActionForApp(packageName));
				appsCounter++;
				if (appsCounter >= 2) break;
			}
		}	
		
		addAppsListToSharedPref();
	}
	
	
	/**
	 * Fills the static fallback list used for the names and icons of packages that may not be
	 * installed. InHouseApp is an inner class, so this has to run on an instance.
	 */
	private void initOnBoardApps() {
		inHouseApps = new Vector<InHouseApp>();
		inHouseApps.add(new InHouseApp("Evernote", PACKAGE_NAME_EVERNOTE, R.drawable.app_evernote_app_icon));
		inHouseApps.add(new InHouseApp("Wunderlist", PACKAGE_NAME_WUNDER_LIST, R.drawable.app_wunderlist_app_icon));
		inHouseApps.add(new InHouseApp("AnyDo", PACKAGE_NAME_ANY_DO, R.drawable.app_anydo_app_icon));
		inHouseApps.add(new InHouseApp("ColorNote", PACKAGE_NAME_COLOR_NOTE, R.drawable.app_colornote_app_icon));
		inHouseApps.add(new InHouseApp("Todoist", PACKAGE_NAME_TODOIST, R.drawable.app_todoist));
	}
	
	/**
	 * Rebuilds iActionBarApps from the stored name-to-position map. An entry whose name matches
	 * the package assigned to Tasks or Notes is built with that slot's action set, and every other
	 * entry goes through getActionForApp(String).
	 */
	private void addAppsFromSharedPrefs(SharedPreferences aSharedPreferences) {
		if (DBG) Log.d("ActionBar", "addAppsFromSharedPrefs");
	
		// Clearing first keeps a reload from stacking entries on top of ones already in the list.
		iActionBarApps.actionBarAppsList.clear();
		Map<String,?> appList = aSharedPreferences.getAll();
		String defaultTaskApp = getDefaultAppFromSharedPrefs(KNOWN_APP_TASKS);
		String defaultNoteApp = getDefaultAppFromSharedPrefs(KNOWN_APP_NOTES);
		if (DBG) {
			Log.d("ActionBar", "defaultTaskApp: " + defaultTaskApp);
			Log.d("ActionBar", "defaultNoteApp: " + defaultNoteApp);
		}
		
		// The array is sized to the number of stored keys, so positions 0 to n−1 map straight to
		// slots. When two keys share a position, whichever the map yields last wins; a position
		// that no key uses stays null.
		final ActionBarApp[] actionBarAppsList = new ActionBarApp[appList.size()];
		
		for (Map.Entry<String,?> entry : appList.entrySet()) {
			String title = entry.getKey().toString();
			// Values are decimal strings written by addAppToSharedPrefs. A non-numeric value would
			// throw NumberFormatException here.
			int pos = Integer.valueOf(entry.getValue().toString());
			if (DBG) Log.d("ActionBar", "got app: " + title + ", index: " + pos);
			
			ActionBarApp actionBarApp;
			// Matches the packages assigned to the Tasks and Notes slots, ignoring case, so an
			// assigned package gets back the action set setAssignedApp built for it.
			if (defaultTaskApp != null && defaultTaskApp.equalsIgnoreCase(title)) {
				actionBarApp = getActionForApp(title, KNOWN_APP_TASKS);
			} else if (defaultNoteApp != null && defaultNoteApp.equalsIgnoreCase(title)) {
				actionBarApp = getActionForApp(title, KNOWN_APP_NOTES);
			} else {
				actionBarApp = getActionForApp(title);
			}
			
			// Positions at or beyond the key count are dropped. For example, with only Ginger=0
			// and Search=3 stored, the array has two slots, Search is dropped and slot 1 stays
			// null.
			if (pos < actionBarAppsList.length) {
				actionBarAppsList[pos] = actionBarApp;
			}
		}
		
		// Null slots are copied too, so list indexes keep matching stored positions.
		// removeUninstalledApps skips them.
		for(int i=0; i<actionBarAppsList.length; i++) {
			iActionBarApps.actionBarAppsList.add(actionBarAppsList[i]);
		}
	}
	
	/**
	 * Removes package entries whose package is no longer installed, from both the list and the
	 * preferences. Fixed entries and the Notes, Tasks and Calendar placeholders are not checked,
	 * because their titles are not package names.
	 */
	private void removeUninstalledApps() {
		if (iActionBarApps != null) {
			for (int i = 0; i < iActionBarApps.actionBarAppsList.size(); i++) {
				ActionBarApp app = iActionBarApps.actionBarAppsList.get(i);
				if (app != null) {
					String appName = iActionBarApps.actionBarAppsList.get(i).title;
					if (!appName.equals(KNOWN_APP_GAMES) && !appName.equals(KNOWN_APP_GINGER) && !appName.equals(KNOWN_APP_SEARCH) &&
						!appName.equals(KNOWN_APP_GET_NEW_APPS) && !isKnownAppToBeSet(appName)) {
						if (!appInstalledOnDevice(appName, iContext)) {
							if (DBG) Log.d("ActionBar", "app not installed: " + appName);
							removeApp(appName);
							// removeApp shifts later entries down one index, so the counter steps
							// back to check the entry that moved into this slot. For example, with
							// [Ginger, a, b] and a uninstalled, a is removed at i=1 and b moves to
							// 1; i becomes 0, and the loop's i++ then checks b at 1.
							i--;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Appends a package entry at the end and stores its position as size−1. It returns the new
	 * entry, or null when the name is null or empty or an entry with that title already exists.
	 * The bar limit is not checked here.
	 */
	public ActionBarApp addApp(String aPackageName) {
		ActionBarApp actionBarApp = null;
		if (aPackageName != null && Utils.hasContent(aPackageName)) {
			ActionBarApp existingApp = iActionBarApps.getActionAppByTitle(aPackageName);
			if (existingApp != null) {
				if (DBG) Log.d("ActionBar", "ActionBar already has: " + aPackageName);
			} else {
				iActionBarApps.actionBarAppsList.add(getActionForApp(aPackageName));
				addAppToSharedPrefs(aPackageName, iActionBarApps.actionBarAppsList.size() - 1);
				actionBarApp = iActionBarApps.getActionAppByTitle(aPackageName);
			}
		}
		return actionBarApp;
	}
	
	/**
	 * Removes the entry from the list, then uses the index returned by removeActionAppByTitle to
	 * close the gap in the stored positions. It also drops any Tasks or Notes assignment that
	 * pointed at this name.
	 */
	public void removeApp(String aAppName) {
		int pos = iActionBarApps.removeActionAppByTitle(aAppName);
		removeAppFromSharedPrefs(aAppName, pos);
	}
	
	/**
	 * True when there is no ActionBarApps, or when the list, null slots included, already holds
	 * GingerABCandidateView.iAppLimit entries or more.
	 */
	public boolean isAppLimitReached() {
		boolean isLimitReached = true;		
		if (iActionBarApps != null) {
			int numOfApps = iActionBarApps.actionBarAppsList.size();
			if (numOfApps < GingerABCandidateView.iAppLimit) {
				isLimitReached = false;
			}
		}
		return isLimitReached;
	}
	
	/**
	 * Puts a chosen package in place of a slot placeholder and keeps its position. For example,
	 * with "Tasks"=4 stored, setAssignedApp("Tasks", "pkg.x") replaces the Tasks entry, renames
	 * the key so that "pkg.x"=4, and records "Tasks" → "pkg.x" in the state preferences. The
	 * preferences change only if the in-memory update succeeds.
	 */
	public void setAssignedApp(String aKnownApp, String aPackageName) {
		ActionBarApp actionBarApp = getActionForApp(aPackageName, aKnownApp);
		boolean success = iActionBarApps.updateActionApp(aKnownApp, actionBarApp);
		if (!success) {
			if (DBG) Log.e("ActionBar", "Can't find app: " + aKnownApp);
		} else {
			success = replaceAppFromSharedPrefs(aKnownApp, aPackageName);
			if (!success) {
				if (DBG) Log.e("ActionBar", "Can't update app: " + aKnownApp);
			}
		}
	}
	
	/**
	 * Undoes setAssignedApp for one slot. It looks up the package assigned to aDefaultApp,
	 * rebuilds the placeholder entry in its place, and renames the stored key back, which also
	 * deletes the state record. It returns false when nothing is assigned, when the assigned
	 * package has no entry, or when the swap fails.
	 */
	public boolean resetDefaultApp(String aDefaultApp) {
		boolean success = false;
		if (DBG) Log.d("ActionBar", "resetDefaultApp");
		String currentDefaultApp = getDefaultAppFromSharedPrefs(aDefaultApp);
		if (currentDefaultApp != null) {
			ActionBarApp defaultApp = iActionBarApps.getActionAppByTitle(currentDefaultApp);
			if (defaultApp != null) {
				ActionBarApp actionBarApp = getActionForApp(aDefaultApp);
				success = iActionBarApps.updateActionApp(currentDefaultApp, actionBarApp);
				if (!success) {
					if (DBG) Log.d("ActionBar", "Can't find app: " + currentDefaultApp);
				} else {
					replaceAppFromSharedPrefs(currentDefaultApp, aDefaultApp); 
				}
			}
		}
		return success;
	}
	
	/**
	 * Rebuilds the Ginger entry's action list in place. getGButtonActions always returns a list,
	 * so the result is true whenever a Ginger entry exists.
	 */
	public boolean resetGingerApp() {
		boolean success = false;
		ActionBarApp defaultApp = iActionBarApps.getActionAppByTitle(KNOWN_APP_GINGER);
		if (defaultApp != null) {
			List<AppAction> appActions = getGButtonActions();
			if (appActions != null) {
				defaultApp.actionsList = appActions;
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Both preference files are cleared with commit() before init() runs, so init() finds no
	 * Ginger key and writes the first-run layout.
	 */
	public void reset() {
		removeAppsFromSharedPrefs();
		iActionBarApps.actionBarAppsList.clear();
		init();
	}
	
	/**
	 * A single Open action that starts the package's launcher activity. The intent is null when
	 * the package has no launcher activity, and canAddApp then rejects the package.
	 */
	private List<AppAction> getGenericActions(String aPackageName) {
		List<AppAction> actionsList = new Vector<AppAction>();

		String title = "Open";
		int iconId = R.drawable.ab_menu_open_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Intent intent = getLaunchIntent(aPackageName);
		if (intent != null) {
			intent.setFlags(343932928);
		}
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		return actionsList;
	}
		
	/**
	 * A single Remove entry with neither an intent nor a custom action.
	 */
	public List<AppAction> getRemoveActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		String title = "Remove";
		int iconId = R.drawable.ab_menu_open_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Intent intent = null;
				
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		return actionsList;
	}
	
	/**
	 * Action for the discover entry. The intent carries the location extra "SmartBar", and the
	 * custom action starts it itself, because it may first have to close other activities.
	 */
	private List<AppAction> getGetNewAppsActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		
		String title = "Open";
		int iconId = R.drawable.ab_discovery_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = true;
		
		Intent intent = new Intent("com.evvofen.android.keyboard.LAUNCH_DISCOVER");
		intent.putExtra("location", "SmartBar");
		intent.setFlags(343932928);
		
		customAction = new AppCustomAction() {
			
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				// When the view reports it is not inside the Ginger app, a local broadcast asks
				// the open activities to finish before the new one starts. Only receivers
				// registered with LocalBroadcastManager in this process receive it.
				boolean isActivityInBackgroud = !iGingerABCandidateView.isInsideGingerApp();
				if (isActivityInBackgroud) {
					// ask the open activities to finish before launching
					Intent i = new Intent();
					i.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");

					LocalBroadcastManager.getInstance(iContext).sendBroadcast(i);
				}
				
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { }
			}
		};
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		return actionsList;
	}
	
	/**
	 * Builds the five Ginger actions in this order: Open, Translate, Rephrase, Define and Themes.
	 * All of them except Rephrase target the same activity and differ only in the "cmd" extra (0,
	 * 4, 3 and 5). Their custom actions read the editor selection when tapped, so the text and
	 * offsets reflect the tap, not the moment the list was built.
	 */
	private List<AppAction> getGButtonActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		String title;
		int iconId;
		AppCustomAction customAction;
		boolean protAdditionalData;
		Intent intent;
		
		// Flow shared by the text actions. It reads the selection offsets, builds a
		// ContextualElement, and swaps the full text for the selected text or the cursor word when
		// that has content. It then attaches the text, the element, the offsets, the source
		// package and the editor id as extras.
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				int start = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int end = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ctxtEl = getContextualElement(aText, start, end);
				String selectedText = getFocusedTextOrCursorWord(aText, false, start, end);
				// When no selected text or cursor word has content, the full editor text is sent.
				if (Utils.hasContent(selectedText)) {
					aText = selectedText;
				}
				if (DBG) {
					Log.d("ActionBar", "getGButtonActions, start:" + start);
					Log.d("ActionBar", "getGButtonActions, end:" + end);
				}
				
				aIntent.putExtra("text", aText);
				aIntent.putExtra("contextual-element", ctxtEl);
				aIntent.putExtra("text-selection-start", start);
				aIntent.putExtra("text-selection-end", end);
				aIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
				aIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) {
				}
			}
		};
		
		title = "Open";
		iconId = R.drawable.ab_menu_open_icon;
		protAdditionalData = true;
		intent = new Intent();
		String packageName = Definitions.GINGER_APP_PACKAGE_NAME;
		intent.setClassName(packageName, "com.evvofen.android.app.activities.MainActivity");
		intent.putExtra("cmd", 0);
		intent.setFlags(343932928);
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Translate";
		iconId = R.drawable.ab_menu_translate_icon;
		protAdditionalData = true;
		intent = new Intent();
		packageName = Definitions.GINGER_APP_PACKAGE_NAME;
		intent.setClassName(packageName, "com.evvofen.android.app.activities.MainActivity");
		intent.putExtra("cmd", 4);
		intent.setFlags(343932928);
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				int start = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int end = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ctxtEl = getContextualElement(aText, start, end);
				String selectedText = getFocusedTextOrCursorWord(aText, false, start, end);
				if (Utils.hasContent(selectedText)) {
					aText = selectedText;
				}

				aIntent.putExtra("text", aText);
				aIntent.putExtra("contextual-element", ctxtEl);
				aIntent.putExtra("text-selection-start", start);
				aIntent.putExtra("text-selection-end", end);
				aIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
				aIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");
				
				
				// The command handler gets the first chance, with code 4, the same value as the
				// intent's "cmd" extra. The activity starts only when there is no handler or the
				// handler returns false.
				if (iCommandHandler == null || !iCommandHandler.onHandleCommand(4, aText, ctxtEl)) {
					try {
						iContext.startActivity(aIntent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));

		title = "Rephrase";
		iconId = R.drawable.ab_menu_rephrase_icon;
		protAdditionalData = true;
		// No intent: the custom action opens the rephrase UI through iABInterface instead of
		// starting an activity.
		intent = null;
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				iGingerABCandidateView.iABInterface.openRephrase();
			}
		};
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Define";
		iconId = R.drawable.ab_menu_define_icon;
		protAdditionalData = true;
		intent = new Intent();
		packageName = Definitions.GINGER_APP_PACKAGE_NAME;
		intent.setClassName(packageName, "com.evvofen.android.app.activities.MainActivity");
		intent.putExtra("cmd", 3);
		intent.setFlags(343932928);
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				int start = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int end = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ctxtEl = getContextualElement(aText, start, end);
				String selectedText = getFocusedTextOrCursorWord(aText, false, start, end);
				if (Utils.hasContent(selectedText)) {
					aText = selectedText;
				}

				aIntent.putExtra("text", aText);
				aIntent.putExtra("contextual-element", ctxtEl);
				aIntent.putExtra("text-selection-start", start);
				aIntent.putExtra("text-selection-end", end);				
				aIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
				aIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");
				// Same handler-first rule as Translate, with code 3.
				if (iCommandHandler == null || !iCommandHandler.onHandleCommand(3, aText, ctxtEl)) {
					try {
						iContext.startActivity(aIntent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Themes";
		iconId = R.drawable.ab_menu_themes_icon;
		protAdditionalData = true;
		intent = new Intent();
		packageName = Definitions.GINGER_APP_PACKAGE_NAME;
		intent.setClassName(packageName, "com.evvofen.android.app.activities.MainActivity");
		intent.putExtra("cmd", 5);
		intent.setFlags(343932928);
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				int start = iGingerABCandidateView.iABInterface.getSelectionStartText();
				int end = iGingerABCandidateView.iABInterface.getSelectionEndText();
				ContextualElement ctxtEl = getContextualElement(aText, start, end);
				String selectedText = getFocusedTextOrCursorWord(aText, false, start, end);
				if (Utils.hasContent(selectedText)) {
					aText = selectedText;
				}

				aIntent.putExtra("text", aText);
				aIntent.putExtra("contextual-element", ctxtEl);
				aIntent.putExtra("text-selection-start", start);
				aIntent.putExtra("text-selection-end", end);
				aIntent.putExtra("source-app-package", iGingerABCandidateView.iABInterface.getCurrentPackage());
				aIntent.putExtra("source-editor-id", iGingerABCandidateView.iABInterface.getCurrentEditorId());
				BIEvents.setAppToolUsageLocation("SmartBar");
				// Same handler-first rule, with code 5.
				if (iCommandHandler == null || !iCommandHandler.onHandleCommand(5, aText, ctxtEl)) {
					try {
						iContext.startActivity(aIntent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
				
		return actionsList;
	}
	
	/**
	 * Open and New Event actions for the calendar entry. With a default calendar package, Open
	 * launches that package and New Event is limited to it. Without one, both intents carry no
	 * package limit and the system resolves them at launch.
	 */
	@SuppressLint("NewApi")
	private List<AppAction> getDefaultCalendarActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		String defaultCalendar = getDefaultCalendarPackage(iContext);
		
		String title = "Open";
		int iconId = R.drawable.ab_menu_open_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Intent intent;
		if (defaultCalendar != null) {
			intent = getLaunchIntent(defaultCalendar);
		} else {
			// defaultCalendar is null on this branch, so setPackage(null) leaves the intent
			// without a package limit, and it views the calendar time URI in whichever app handles
			// it.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage(defaultCalendar);
			intent.setFlags(343932928);
			intent.setData(Uri.parse("content://com.android.calendar/time"));
		}
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));

		title = "New Event";
		iconId = R.drawable.ab_menu_new_event_icon;
		customAction = null;
		protAdditionalData = false;

		intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
		if (defaultCalendar != null) {
			intent.setPackage(defaultCalendar);
		}
		intent.setFlags(343932928);
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
				
		return actionsList;
	}
	
	/**
	 * Open views a web search page with an empty query. Search sends ACTION_WEB_SEARCH with the
	 * tapped text as the "query" extra, and a missing handler is ignored.
	 */
	private List<AppAction> getSearchActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		String title = "Open";
		int iconId = R.drawable.ab_menu_open_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Uri uri = Uri.parse("http://www.google.com/#q=");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(343932928);
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Search";
		iconId = R.drawable.ab_menu_search_icon;
		customAction = null;
		protAdditionalData = true;

		intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.setFlags(343932928);
		
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("query", aText); 
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { }
			}
		};

		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
				
		return actionsList;
	}
	
	/**
	 * Note actions for a package. Two packages have their own action sets; any other package gets
	 * Open plus a New Note that shares the text through getAppSendAction.
	 */
	private List<AppAction> getKnownNotesActions(String aPackageName) {
		List<AppAction> actionsList;
		
		if (aPackageName.equals(PACKAGE_NAME_EVERNOTE)) {
			actionsList = getEverNoteActions();
		} else if (aPackageName.equals(PACKAGE_NAME_COLOR_NOTE)) {
			actionsList = getColorNoteActions();
		} else {		
			actionsList = new Vector<AppAction>();
			
			String title = "Open";
			int iconId = R.drawable.ab_menu_open_icon;
			AppCustomAction customAction = null;
			boolean protAdditionalData = false;
			
			Intent intent = getLaunchIntent(aPackageName);
			if (intent != null) {
				intent.setFlags(343932928);
			}
			
			actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
			
			actionsList.add(getAppSendAction(aPackageName, "New Note", R.drawable.ab_menu_new_note_icon, false));
		}

		return actionsList;
	}
	
	/**
	 * Five actions for PACKAGE_NAME_EVERNOTE: Open, a New Note share, and three package-limited
	 * actions for snapshot, voice note and search. Only search takes text, as its "query" extra,
	 * and it shows a toast when no activity handles it.
	 */
	private List<AppAction> getEverNoteActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_EVERNOTE);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_EVERNOTE, "New Note", R.drawable.ab_menu_new_note_icon, false);
		actionsList.add(appAction);

		String title = "Snapshot";
		int iconId = R.drawable.ab_menu_snapshot_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Intent intent = new Intent("com.evernote.action.NEW_SNAPSHOT");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_EVERNOTE);
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Voice";
		iconId = R.drawable.ab_menu_voice_icon;
		customAction = null;
		protAdditionalData = false;
		
		intent = new Intent("com.evernote.action.NEW_VOICE_NOTE");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_EVERNOTE);
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Search";
		iconId = R.drawable.ab_menu_search_icon;
		customAction = null;
		protAdditionalData = true;
		
		intent = new Intent("com.evernote.action.SEARCH_NOTES");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_EVERNOTE);
		
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("query", aText); 
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Evernote is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		return actionsList;
	}
	
	/**
	 * Six actions for PACKAGE_NAME_COLOR_NOTE: Open, a New Task share, a New Note that passes the
	 * text as EXTRA_TEXT, two views for notes and today's calendar, and a search that passes the
	 * text as "query".
	 */
	private List<AppAction> getColorNoteActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
				
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_COLOR_NOTE);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_COLOR_NOTE, "New Task", R.drawable.ab_menu_new_task_icon, false);
		actionsList.add(appAction);

		String title = "New Note";
		int iconId = R.drawable.ab_menu_new_note_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = true;
		
		Intent intent = new Intent("note.socialnmobile.intent.action.TODAY");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_COLOR_NOTE);
		
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aText);
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Color Note is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Notes";
		iconId = R.drawable.ab_menu_notes_icon;
		customAction = null;
		protAdditionalData = false;
		
		intent = new Intent("note.socialnmobile.intent.action.VIEW_NOTES");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_COLOR_NOTE);
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Calendar";
		iconId = R.drawable.ab_menu_new_event_icon;
		customAction = null;
		protAdditionalData = false;
		
		intent = new Intent("note.socialnmobile.intent.action.VIEW_TODAY_CALENDAR");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_COLOR_NOTE);
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
		
		title = "Search";
		iconId = R.drawable.ab_menu_search_icon;
		customAction = null;
		protAdditionalData = true;
		
		intent = new Intent(Intent.ACTION_SEARCH);
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_COLOR_NOTE);
		
		customAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("query", aText); 
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Color Note is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
				
		return actionsList;
	}

	/**
	 * Task actions for a package. Five packages have their own action sets; any other package gets
	 * Open plus New Task. For PACKAGE_NAME_EVERYDAY, New Task puts the text in the subject field
	 * instead of the body.
	 */
	private List<AppAction> getKnownTasksActions(String aPackageName) {
		List<AppAction> actionsList;
		
		if (aPackageName.equals(PACKAGE_NAME_ANY_DO)) {
			actionsList = getAnyDoActions();
		} else  if (aPackageName.equals(PACKAGE_NAME_GTASKS)) {
			actionsList = getGTasksActions();
		} else  if (aPackageName.equals(PACKAGE_NAME_WUNDER_LIST)) {
			actionsList = getWunderListActions();
		} else if(aPackageName.equals(PACKAGE_NAME_LG_TASK)){
			actionsList = getLGTaskActions();
		} else if(aPackageName.equals(PACKAGE_NAME_TODOIST)) {
			actionsList = getTodoistActions();
		} else {
			actionsList = new Vector<AppAction>();
			
			String title = "Open";
			int iconId = R.drawable.ab_menu_open_icon;
			AppCustomAction customAction = null;
			boolean protAdditionalData = false;
			
			Intent intent = getLaunchIntent(aPackageName);
			if (intent != null) {
				intent.setFlags(343932928);
			}
			
			actionsList.add(new AppAction(iconId, title, intent, protAdditionalData, customAction));
			
			if(aPackageName.equals(PACKAGE_NAME_EVERYDAY)) {
				actionsList.add(getEveryDaySendAction("New Task", R.drawable.ab_menu_new_task_icon));
			} else {
				actionsList.add(getAppSendAction(aPackageName, "New Task", R.drawable.ab_menu_new_task_icon, false));
			}
		}

		return actionsList;
	}

	//'Open', 'New Task', 'Dictate Task' & 'Moment'.
	private List<AppAction> getAnyDoActions() {
		// Actions for PACKAGE_NAME_ANY_DO. New Task picks its intent when the list is built, and
		// the two later actions are added only if the package declares them.
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_ANY_DO);
		actionsList.add(appAction);
		
		String action = "anydo.intent.action.ADD_TASK_WITH_KEYBOARD";
		// Checked once when the list is built. The final copy tells the custom action which of the
		// two intent forms it was given.
		final boolean isKeyboardIntentAvailabe = isIntentAvailable(iContext, PACKAGE_NAME_ANY_DO, action);
		
		Intent intent;
		if (isKeyboardIntentAvailabe) {
			intent = new Intent(action);
		} else {
			// Fallback: an explicit share to the package's main activity, which needs the text and
			// the text/plain type added when tapped.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(new ComponentName(PACKAGE_NAME_ANY_DO, "com.anydo.activity.Main"));
		}
		
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_ANY_DO);
		AppCustomAction appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				// The keyboard action starts without the text; only the share fallback receives
				// EXTRA_TEXT.
				if (!isKeyboardIntentAvailabe) {
					aIntent.putExtra (Intent.EXTRA_TEXT, aText);
					aIntent.setType("text/plain");
				}
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "AnyDo is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		actionsList.add(new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", intent, true, appCustomAction));
		
		String action2 = "anydo.intent.action.ADD_TASK_WITH_VOICE";
		Intent intent2 = new Intent(action2);
		intent2.setFlags(343932928);		
		intent2.setPackage(PACKAGE_NAME_ANY_DO);
		// Dictate Task is added only if some activity in the package answers this action. Moment
		// below follows the same rule.
		if (isIntentAvailable(iContext, PACKAGE_NAME_ANY_DO, action2)) {
			actionsList.add(new AppAction(R.drawable.ab_menu_voice_icon, "Dictate Task", intent2, false, null));
		}
		
		String action3 = "anydo.intent.action.OPEN_ANYDO_MOMENT";
		Intent intent3 = new Intent(action3);
		intent3.setFlags(343932928);		
		intent3.setPackage(PACKAGE_NAME_ANY_DO);
		if (isIntentAvailable(iContext, PACKAGE_NAME_ANY_DO, action3)) {
			actionsList.add(new AppAction(R.drawable.ab_menu_anydo_dailypanner_icon, "Moment", intent3, false, null));
		}
		
		return actionsList;
	}
	
	//'New Task' & 'Search'.
	private List<AppAction> getGTasksActions() {
		// Actions for PACKAGE_NAME_GTASKS: Open, two New Task entries aimed at different
		// activities of the package, and Search. Each text action shows a toast when its component
		// is missing.
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_GTASKS);
		actionsList.add(appAction);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_GTASKS);
		intent.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.activity.BatchedAddReceiveActivity"));
		intent.setType("text/plain");
		
		AppCustomAction appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra (Intent.EXTRA_TEXT, aText);
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
				}				
			}
		};
		actionsList.add(new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", intent, true, appCustomAction));
		
		// The second New Task handles the text the same way as the first, but it targets the
		// share-receive activity instead of the batched-add one.
		Intent intent2 = new Intent(Intent.ACTION_SEND);
		intent2.setFlags(343932928);
		intent2.setPackage(PACKAGE_NAME_GTASKS);
		intent2.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.activity.ShareReceiveActivity"));
		intent2.setType("text/plain");
		
		AppCustomAction appCustomAction2 = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra (Intent.EXTRA_TEXT, aText);
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
				}			
			}
		};
		actionsList.add(new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", intent2, true, appCustomAction2));
				
		Intent intent3 = new Intent(Intent.ACTION_SEARCH);
		intent3.setFlags(343932928);
		intent3.setPackage(PACKAGE_NAME_GTASKS);
		intent3.setComponent(new ComponentName(PACKAGE_NAME_GTASKS, "org.dayup.gtask.GTaskSearchResult"));
		
		AppCustomAction appCustomAction3 = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("query", aText); 
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "GTasks is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		actionsList.add(new AppAction(R.drawable.ab_menu_search_icon, "Search", intent3, true, appCustomAction3));
		
		return actionsList;
	}
	
	//'New Task'.
	private List<AppAction> getWunderListActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_WUNDER_LIST);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_WUNDER_LIST, "New Task", R.drawable.ab_menu_new_task_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	/**
	 * Open only; no text action is offered for this package.
	 */
	private List<AppAction> getLGTaskActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_LG_TASK);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'New Task' & 'Search'.
	private List<AppAction> getTodoistActions() {
		// Actions for PACKAGE_NAME_TODOIST. Both text actions build a URI from the text when
		// tapped instead of putting the text in an extra.
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_TODOIST);
		actionsList.add(appAction);
		
		Intent intent = new Intent();
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_TODOIST);
		AppCustomAction appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.setData(Uri.parse("todoist://addtask?content=" + Uri.encode(aText) + "&date=today&priority=0"));
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Todoist is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		actionsList.add(new AppAction(R.drawable.ab_menu_new_task_icon, "New Task", intent, true, appCustomAction));
		
		Intent searchIntent = new Intent();
		searchIntent.setFlags(343932928);
		searchIntent.setPackage(PACKAGE_NAME_TODOIST);
		AppCustomAction searchCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.setData(Uri.parse("todoist://search?query=" + Uri.encode(aText)));
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Todoist is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		actionsList.add(new AppAction(R.drawable.ab_menu_search_icon, "Search", searchIntent, true, searchCustomAction));
		
		return actionsList;
	}
	
	/**
	 * Returns null for PACKAGE_NAME_KIK and for any package not matched below. getActionForApp
	 * passes that null to the ActionBarApp constructor as the action list.
	 */
	private List<AppAction> getKnownSpecialActions(String aPackageName) {
		List<AppAction> actionsList = null;
	
		if (aPackageName.equals(PACKAGE_NAME_WHATSAPP)) {
			actionsList = getWhatsappActions();
		} else if (aPackageName.equals(PACKAGE_NAME_FACEBOOK)) {
			actionsList = getFacebookActions();
		} else if (aPackageName.equals(PACKAGE_NAME_HANGOUTS)) {
			actionsList = getHangoutsActions();
		} else if (aPackageName.equals(PACKAGE_NAME_GOSMS)) {
			actionsList = getGoSmsActions();
		} else if (aPackageName.equals(PACKAGE_NAME_FACEBOOK_MESSENGER)) {
			actionsList = getFacebookMessengerActions();
		} else if (aPackageName.equals(PACKAGE_NAME_SKYPE)) {
			actionsList = getSkypeActions();
		} else if (aPackageName.equals(PACKAGE_NAME_TWITTER)) {
			actionsList = getTwitterActions();
		} else if (aPackageName.equals(PACKAGE_NAME_VIBER)) {
			actionsList = getViberActions();
		} else if (aPackageName.equals(PACKAGE_NAME_SNAPCHAT)) {
			actionsList = getSnapChatActions();
		} else if (aPackageName.equals(PACKAGE_NAME_INSTAGRAM)) {
			actionsList = getInstagramActions();
		} else if (aPackageName.equals(PACKAGE_NAME_LINE)) {
			actionsList = getLineActions();
		} else if (aPackageName.equals(PACKAGE_NAME_BBM)) {
			actionsList = getBBMActions();
		} else if (aPackageName.equals(PACKAGE_NAME_KIK)) {
			// no special actions for Kik
		} else if (aPackageName.equals(PACKAGE_NAME_QQ)) {
			actionsList = getQQActions();
		} 
		return actionsList;
	}
	
	//'Open', 'Update Status'.
	private List<AppAction> getFacebookActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_FACEBOOK);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_FACEBOOK, "Update Status", R.drawable.ab_menu_status_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open', 'IM' and 'SMS'.
	private List<AppAction> getHangoutsActions() {
		// Open, an IM share and an SMS compose. The sms: view is limited to the package, and the
		// text goes in the "sms_body" extra.
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_HANGOUTS);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_HANGOUTS, "IM", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		Intent intent = new Intent();
		intent.setFlags(343932928);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"));
		intent.setPackage(PACKAGE_NAME_HANGOUTS);
		
		AppCustomAction appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("sms_body", aText);
				try {
				    iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { }
			}
		};
		
		actionsList.add(new AppAction(R.drawable.ab_menu_sms_icon, "SMS", intent, true, appCustomAction));
		
		return actionsList;
	}

	//'Open', 'Send' (SMS), 'Themes'.
	private List<AppAction> getGoSmsActions() {
		// Open, an SMS share, and a Themes view of the package's own URI that takes no text.
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_GOSMS);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_GOSMS, "SMS", R.drawable.ab_menu_sms_icon, false);
		actionsList.add(appAction);
		
		Intent intent = new Intent();
		intent.setFlags(343932928);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("gosms://gotheme"));
		intent.setPackage(PACKAGE_NAME_GOSMS);
		actionsList.add(new AppAction(R.drawable.ab_menu_themes_icon, "Themes", intent, false, null));

		return actionsList;
	}
	
	//'Open'.
	private List<AppAction> getFacebookMessengerActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_FACEBOOK_MESSENGER);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open' and 'Message'.
	private List<AppAction> getSkypeActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_SKYPE);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_SKYPE, "Message", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open', 'Tweet', 'Search', 'Tweets'.
	private List<AppAction> getTwitterActions() {
		// Open, a Tweet share, a package-limited search with the text as "query", and, when a
		// matching account exists, a Tweets view of that account's timeline.
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_TWITTER);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_TWITTER, "Tweet", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_TWITTER);
		
		AppCustomAction appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra("query", aText);
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { 
					ToastCentered.makeText(iContext, "Tweeter is not installed on device", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		actionsList.add(new AppAction(R.drawable.ab_menu_search_icon, "Search", intent, true, appCustomAction));
		
		// Scans every account on the device. The last one whose type contains the checked
		// substring wins, and its name becomes the screen name in the timeline URI. With no match,
		// the Tweets action is left out.
		String twitterAccount = null;
		Account[] accounts = AccountManager.get(iContext).getAccounts();
		for (Account account : accounts) {
			if (account.type.contains("twitter")) {
				twitterAccount = account.name;
			}
		}
		
		if (twitterAccount != null) {
			String title = "Tweets";
			int iconId = R.drawable.ab_menu_home_icon;
			AppCustomAction customAction = null;
			boolean protAdditionalData = false;
	
			Intent intent2 = new Intent();
			intent2.setFlags(343932928);
			intent2.setAction(Intent.ACTION_VIEW);
			intent2.setData(Uri.parse("twitter://user_timeline/intent/user?screen_name=" + twitterAccount));
			intent2.setPackage(PACKAGE_NAME_TWITTER);
			
			actionsList.add(new AppAction(iconId, title, intent2, protAdditionalData, customAction));
		}
		
		return actionsList;
	}

	//'Open', 'IM', 'Dialer', 'Contacts', 'Messages'.
	private List<AppAction> getViberActions() {
		// Open and an IM share, plus three package-limited view actions that take no text.
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_VIBER);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_VIBER, "IM", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		Intent intent = new Intent("com.viber.voip.action.DIALER");
		intent.setFlags(343932928);
		intent.setPackage(PACKAGE_NAME_VIBER);
		
		actionsList.add(new AppAction(R.drawable.ab_menu_call_icon, "Dialer", intent, false, null));
		
		Intent intent2 = new Intent("com.viber.voip.action.CONTACTS");
		intent2.setFlags(343932928);
		intent2.setPackage(PACKAGE_NAME_VIBER);
		
		actionsList.add(new AppAction(R.drawable.ab_menu_contacts_icon, "Contacts", intent2, false, null));
		
		Intent intent3 = new Intent("com.viber.voip.action.MESSAGES");
		intent3.setFlags(343932928);
		intent3.setPackage(PACKAGE_NAME_VIBER);
		
		actionsList.add(new AppAction(R.drawable.ab_menu_messages_icon, "Messages", intent3, false, null));
				
		return actionsList;
	}
	
	//'Open'.
	private List<AppAction> getSnapChatActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_SNAPCHAT);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open'.
	private List<AppAction> getInstagramActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_INSTAGRAM);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open' and Send.
	private List<AppAction> getLineActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_LINE);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_LINE, "Message", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open' and 'Message'.
	private List<AppAction> getBBMActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_BBM);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_BBM, "Message", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open' and 'Send'.
	private List<AppAction> getKikActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_KIK);
		actionsList.add(appAction);
		
		appAction = getAppSendAction(PACKAGE_NAME_KIK, "Message", R.drawable.ab_menu_send_icon, false);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	//'Open' and 'Send'.
	private List<AppAction> getQQActions() {
		List<AppAction> actionsList = new Vector<AppAction>();

		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_QQ);
		actionsList.add(appAction);
		
		// Message requires text here; with empty text it shows a toast instead of launching.
		appAction = getAppSendAction(PACKAGE_NAME_QQ, "Message", R.drawable.ab_menu_send_icon, true);
		actionsList.add(appAction);
		
		return actionsList;
	}
	
	
	/**
	 * Share action limited to one package. The intent is built now, and the custom action adds the
	 * text as EXTRA_TEXT with type text/plain when tapped. With requiretext true, empty text shows
	 * a short toast and nothing starts. A missing activity is ignored without notice.
	 */
	private AppAction getAppSendAction(String packageName, String title, int iconId, final boolean requiretext) {
		AppCustomAction appCustomAction;
		boolean protAdditionalData = true;
		Intent intent = new Intent();
		intent.setFlags(343932928);
		intent.setAction(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				if (requiretext && Utils.isEmpty(aText)) {
					Toast.makeText(iContext, "Please add text to send", Toast.LENGTH_SHORT).show();
				} else {
					aIntent.putExtra (Intent.EXTRA_TEXT, aText);
					aIntent.setType("text/plain");
					try {
						iContext.startActivity(aIntent);
					} catch (ActivityNotFoundException e) { }
				}
			}
		};
		
		int iconResId = iconId;
		return new AppAction(iconResId, title, intent, protAdditionalData, appCustomAction);
	}
	
	/**
	 * Same share as getAppSendAction, but the text goes in EXTRA_SUBJECT, and empty text is sent
	 * as it is.
	 */
	private AppAction getEveryDaySendAction(String title, int iconId) {
		AppCustomAction appCustomAction;
		Intent intent = new Intent();
		intent.setFlags(343932928);
		intent.setAction(Intent.ACTION_SEND);
		intent.setPackage(PACKAGE_NAME_EVERYDAY);
		appCustomAction = new AppCustomAction() {
			@Override
			public void startCustomAction(String aText, Context aContext, Intent aIntent) {
				aIntent.putExtra (Intent.EXTRA_SUBJECT, aText);
				aIntent.setType("text/plain");
				try {
					iContext.startActivity(aIntent);
				} catch (ActivityNotFoundException e) { }
			}
		};
		
		int iconResId = iconId;
		return new AppAction(iconResId, title, intent, true, appCustomAction);
	}
	
	/**
	 * Open action with the package's launcher intent. The intent is null when the package has no
	 * launcher activity or is not installed.
	 */
	private AppAction getAppLaunchAction(String packageName)
	{
		String title = "Open";
		int iconId = R.drawable.ab_menu_open_icon;
		AppCustomAction customAction = null;
		boolean protAdditionalData = false;
		
		Intent intent = getLaunchIntent(packageName);
		if (intent != null) {
			intent.setFlags(343932928);
		}
		
		return new AppAction(iconId, title, intent, protAdditionalData, customAction);
	}
	
	private List<AppAction> getWhatsappActions() {
		List<AppAction> actionsList = new Vector<AppAction>();
		
		AppAction appAction = getAppLaunchAction(PACKAGE_NAME_WHATSAPP);
		actionsList.add(appAction);
		
		// Send requires text; with empty text it shows a toast instead of launching.
		appAction = getAppSendAction(PACKAGE_NAME_WHATSAPP, "Send", R.drawable.ab_menu_send_icon, true);
		actionsList.add(appAction);

		return actionsList;
	}
	
	
	/**
	 * True when the package manager has info for this package name. Otherwise the lookup throws
	 * NameNotFoundException, which is turned into false.
	 */
	public static boolean appInstalledOnDevice(String uri, Context context) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_GIDS);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) { }
	    return app_installed;
	}

	
	public static void openGooglePlayForPackage(String packageName, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(343932928);
		String referrerData = "utm_source%3Dgingerkeyboard%26utm_medium%3Dgingerkeyboard%26utm_campaign%3Dgingerkeyboard";
		intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer="+ referrerData));
		context.startActivity(intent);
	}
	
	
	/**
	 * Label lookup with two fallbacks: the installed app's label, then the inHouseApps title for
	 * the package, then the package name itself. A non-null package name therefore never yields
	 * null.
	 */
	public static String getAppName(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    String appName = null;
	    try {
	    	ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
	    	if (appInfo != null) {
		    	CharSequence sq = pm.getApplicationLabel(appInfo);
		    	if (sq != null) {
		    		appName = sq.toString();
		    	}
	    	}
	    }
	    catch (PackageManager.NameNotFoundException e) { }
	    
        if (appName == null) {
        	appName = getAppNameFromInHouseApps(packageName);
        }
        
        if (appName == null) {
        	appName = packageName;
        }
	    
	    return appName;
	}
	
	private static String getAppNameFromInHouseApps(String aPackageName) {
		String appName = null;
		if (DBG) Log.d("ActionBar", "getAppNameFromInHouseApps : " + aPackageName);
		if (inHouseApps != null && inHouseApps.size() != 0) {
			for (InHouseApp inHouseApp : inHouseApps) {
				if (inHouseApp.packageName.equals(aPackageName)) {
					appName = inHouseApp.title;
					break;
				}
			}
		}
		return appName;
	}

	/**
	 * Returns the installed icon first, else the InHouseApp drawable. It is null when the package
	 * is neither installed nor in inHouseApps.
	 */
	public Drawable getAppIcon(String packageName) {
		PackageManager pm = iContext.getPackageManager();
		Drawable appIcon = null;
		try {
			appIcon = pm.getApplicationIcon(packageName);
		}
		catch (PackageManager.NameNotFoundException e) { }
		
		if (appIcon == null) {
			appIcon = getAppIconFromInHouseApps(packageName, iContext);
		}
		
		return appIcon;
	}
	
	/**
	 * The first exact package match wins, and its drawable is loaded from the resources of the
	 * given context.
	 */
	private static Drawable getAppIconFromInHouseApps(String aPackageName, Context aContext) {	    
	    Drawable resDrawable = null;
		if (inHouseApps != null && inHouseApps.size() != 0) {
			for (InHouseApp inHouseApp : inHouseApps) {
				if (inHouseApp.packageName.equals(aPackageName)) {
					resDrawable = aContext.getResources().getDrawable(inHouseApp.iconResourse);
					break;
				}
			}
		}
		return resDrawable;
	}
	
	/**
	 * Null when no default calendar package is found, so getActionForApp falls back to its
	 * built-in calendar icon.
	 */
	private Drawable getDefaultCalendarIcon() {
		String packageName = getDefaultCalendarPackage(iContext);
		if (packageName == null) {
			return null;
		} else {
			return getAppIcon(packageName);
		}
	}	

	/**
	 * Finds the default calendar by resolving a view of the calendar time URI, then an insert into
	 * calendar events. A result in the "android" package is the system chooser shown when no
	 * default is set, so it counts as not found. Returns null when neither step yields a real
	 * package.
	 */
	public String getDefaultCalendarPackage(Context context) {
		String defaultCalendarPackage = null;
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("content://com.android.calendar/time"));
			ResolveInfo defaultInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (defaultInfo != null && defaultInfo.activityInfo != null && defaultInfo.activityInfo.packageName != null) {
				defaultCalendarPackage = defaultInfo.activityInfo.packageName;
			}
			if (defaultCalendarPackage == null || defaultCalendarPackage.equalsIgnoreCase("android")) {
				intent = new Intent(Intent.ACTION_INSERT);
				intent.setData(CalendarContract.Events.CONTENT_URI);
				defaultInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (defaultInfo != null && defaultInfo.activityInfo != null && defaultInfo.activityInfo.packageName != null) {
					defaultCalendarPackage = defaultInfo.activityInfo.packageName;
				}
				if (defaultCalendarPackage == null || defaultCalendarPackage.equalsIgnoreCase("android")) {
					defaultCalendarPackage = null;
				}				
			}
		}
		
		return defaultCalendarPackage;
	}
	
	/**
	 * Finds the default SMS app. Before API 19 it resolves a view of the mms-sms type; from API 19
	 * on it calls Telephony.Sms.getDefaultSmsPackage. A null result or the "android" chooser
	 * package becomes null.
	 */
	@SuppressLint("NewApi")
	public String getDefaultSMSPackage(Context context) {
		String defaultSMSPackage = null;
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
			ResolveInfo defaultInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (defaultInfo != null && defaultInfo.activityInfo != null && defaultInfo.activityInfo.packageName != null) {
				defaultSMSPackage = defaultInfo.activityInfo.packageName;
			}
			if (defaultSMSPackage == null || defaultSMSPackage.equalsIgnoreCase("android")) {
				defaultSMSPackage = null;		
			}
		} else {
			defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(iContext); 
			if (defaultSMSPackage == null || defaultSMSPackage.equalsIgnoreCase("android")) {
				defaultSMSPackage = null;		
			}
		}
		return defaultSMSPackage;
	}

	private PackageManager getPackageManager() {
		return null;
	}

	/**
	 * Wraps getLaunchIntentForPackage. It returns null when the package has no launcher activity,
	 * and any exception is printed and also gives null.
	 */
	public Intent getLaunchIntent(String packageName) {
		PackageManager pm = iContext.getPackageManager();
		Intent intent = null;
		try {
			intent = pm.getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * True when at least one default-category activity in the given package answers the action.
	 * Optional actions such as the extra PACKAGE_NAME_ANY_DO ones depend on it.
	 */
	public static boolean isIntentAvailable(Context context, String applicationPackage, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    boolean isIntentAvailable = false;
	    if (packageManager != null) {
	    	final Intent intent = new Intent(action);
	    	intent.setPackage(applicationPackage);
	    	List<ResolveInfo> itemsList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    	if (itemsList != null && itemsList.size() > 0) {
	        	isIntentAvailable = true;
	    	}
	    }
		return isIntentAvailable;
	}

	/**
	 * Stores the position as a string and writes with apply(), which updates the in-memory
	 * preferences at once and saves to disk in the background.
	 */
	private void addAppToSharedPrefs(String aAppName, int aIndex) {
		if (DBG) Log.d("ActionBar", "addAppToSharedPrefs: " + aAppName + ", index: " + aIndex);
			
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		sp.edit().putString(aAppName, String.valueOf(aIndex)).apply();
	}
	
	/**
	 * Renames a stored key but keeps its position, committed synchronously, then keeps the state
	 * file in step. When the old name is the Tasks or Notes placeholder, the slot is mapped to the
	 * new package; when the new name is a placeholder, the slot's record is removed. Returns
	 * false, writing nothing, if the old key is absent.
	 */
	@SuppressLint("CommitPrefEdits") 
	private boolean replaceAppFromSharedPrefs(String aOldApp, String aNewApp) {
		if (DBG) Log.d("ActionBar", "replaceAppFromSharedPrefs: " + aOldApp + ", new: " + aNewApp);
		boolean replaced = false;
		
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		Map<String,?> appList = sp.getAll();
		for (Map.Entry<String,?> entry : appList.entrySet()) {
			String app = entry.getKey().toString();
			int pos = Integer.valueOf(entry.getValue().toString());
			
			if (app.equals(aOldApp)) {
				editor.remove(aOldApp);
				editor.putString(aNewApp, String.valueOf(pos));
				if (DBG) Log.d("ActionBar", "replace app: " + app + ", index: " + pos);
				replaced = true;
				break;
			}
		}

		if (!replaced) {
			return false;
		}

		editor.commit();
		
		if (aOldApp.equals(KNOWN_APP_TASKS) || aOldApp.equals(KNOWN_APP_NOTES)) {
			SharedPreferences spState = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editorState = spState.edit();
			editorState.putString(aOldApp, aNewApp);
			editorState.commit();
		} else if (aNewApp.equals(KNOWN_APP_TASKS) || aNewApp.equals(KNOWN_APP_NOTES)) {
			SharedPreferences spState = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editorState = spState.edit();
			editorState.remove(aNewApp);
			editorState.commit();
		}
		
		return replaced;
	}
	
	/**
	 * Deletes the key and moves every stored position above the removed one down by one; for
	 * example, removing position 2 from 0..4 turns 3 and 4 into 2 and 3. getAll() still shows the
	 * removed key until commit(), but its position is not greater than aRemovePos, so it is not
	 * rewritten.
	 */
	@SuppressLint("CommitPrefEdits") 
	private void removeAppFromSharedPrefs(String aAppName, int aRemovePos) {
		if (DBG) Log.d("ActionBar", "removeAppFromSharedPrefs: " + aAppName + ", index: " + aRemovePos);
		
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.remove(aAppName);
		
		Map<String,?> appList = sp.getAll();
		for (Map.Entry<String,?> entry : appList.entrySet()) {
			String app = entry.getKey().toString();
			int pos = Integer.valueOf(entry.getValue().toString());
			if (pos > aRemovePos) {
				pos--;
				editor.putString(app, String.valueOf(pos));
			}
			if (DBG) Log.d("ActionBar", "update app: " + app + ", index: " + pos);
		}
		
		editor.commit();
		
		// Drops the first slot assignment that pointed at the removed name, so that slot no longer
		// maps to a package that has left the bar.
		SharedPreferences spState = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorState = spState.edit();
		Map<String,?> appStateList = spState.getAll();
		for (Map.Entry<String,?> entry : appStateList.entrySet()) {
			String appType = entry.getKey().toString();
			String appName = entry.getValue().toString();
			if (appName.equals(aAppName)) {
				editorState.remove(appType);
				editorState.commit();
				break;
			}
		}			
	}
	
	/**
	 * Empties both preference files with synchronous commits. reset() depends on this finishing
	 * before it calls init().
	 */
	@SuppressLint("CommitPrefEdits") 
	private void removeAppsFromSharedPrefs() {
		if (DBG) Log.d("ActionBar", "removeAppsFromSharedPrefs: ");
		
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.clear();
		editor.commit();
		
		SharedPreferences spState = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorState = spState.edit();
		editorState.clear();
		editorState.commit();		
	}
	
	/**
	 * The package assigned to the Tasks or Notes slot, or null when none is recorded.
	 */
	private String getDefaultAppFromSharedPrefs(String aKnownApp) {
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_STATE_SP, Context.MODE_PRIVATE);
		return sp.getString(aKnownApp, null);		
	}

	private void printAppsFromSharedPrefs() {
		if (DBG) Log.d("ActionBar", "printAppsFromSharedPrefs");
		
		SharedPreferences sp = iContext.getSharedPreferences(ACTION_BAR_APPS_SP, Context.MODE_PRIVATE);
		Map<String,?> appList = sp.getAll();
		for (Map.Entry<String,?> entry : appList.entrySet()) {
			String app = entry.getKey().toString();
			int pos = Integer.valueOf(entry.getValue().toString());
			if (DBG) Log.d("ActionBar", "sp app: " + app + ", index: " + pos);
		}
	}
	
	/**
	 * Exact, case-sensitive match. A null name, or a null or empty list, gives false.
	 */
	private boolean isAppInList(String aApp, String[] aAppList) {
		boolean found = false;
		if (aApp != null && aAppList != null && aAppList.length > 0) {
			for (String appName : aAppList) {
				if (appName.equals(aApp)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	private boolean isAppInList(String aApp, List<InHouseApp> aAppList) {
		boolean found = false;
		if (aApp != null && aAppList != null && aAppList.size() > 0) {
			for (InHouseApp inHouseApp : aAppList) {
				if (inHouseApp.title.equals(aApp)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Case-insensitive check for the Notes or Tasks placeholder; the argument must not be null.
	 */
	public boolean isAppUnassigned(String iLastChosenApp) {
		return iLastChosenApp.equalsIgnoreCase(KNOWN_APP_NOTES)
				||
				iLastChosenApp.equalsIgnoreCase(KNOWN_APP_TASKS);
	}
	
	/**
	 * Builds the context element for the text actions. From the selection start, characters that
	 * GingerTextUtils counts as end-of-word are skipped. At the first other character, or straight
	 * away for an empty selection, the word there is used, or the word before it when the
	 * preceding character is a space. A start of −1 gives an empty element.
	 */
	private ContextualElement getContextualElement(String aText, int aSelectionStart, int aSelectionEnd) {
		if (aSelectionStart != -1) {
			int start = aSelectionStart;
			int end = aSelectionEnd;
			// skip end-of-word characters at the beginning of the selection
			do {
				if (start >= end || !GingerTextUtils.isEOWChar(aText.charAt(start))) {
					GingerTextUtils.SentenceInText word = GingerTextUtils.getWordAtPos(aText, start);
					if (start > 0 && aText.length() >= start - 1 && aText.charAt(start - 1) == ' ') {
						word = GingerTextUtils.getWordAtPos(aText, start - 1);
					}
					return ContextualElement.createSelectedTextContextualElement(word.sentence, aText, word.start);
				}
			} while (++start != end);
			
			// Reached only when every selected character is end-of-word. For example, with a
			// selection from 5 to 7 where both characters are end-of-word: 5 fails and start
			// becomes 6, 6 fails and start becomes 7, which equals end, so the loop exits here.
			return new ContextualElement();
		}
		
		return new ContextualElement();
	}
	
	/**
	 * Picks the text an action should act on. A start of −1 gives "". A non-empty selection inside
	 * the text gives that substring, trimmed. Otherwise, unless aSelectedOnly is set, it gives the
	 * word at the cursor, or the word before it when the preceding character is a space. For
	 * example, in "see you" with the cursor at 4, the character at 3 is a space, so the word at 3
	 * is used.
	 */
	private String getFocusedTextOrCursorWord(String aText, boolean aSelectedOnly, int aSelectionStart, int aSelectionEnd) {
		String txt;
		if (aSelectionStart == -1) {
			txt = "";
		} else {
			if (aSelectionStart < aSelectionEnd && aSelectionEnd <= aText.length()) {
				txt = aText.substring(aSelectionStart, aSelectionEnd).trim();
			} else {
				if (aSelectedOnly) {
					txt = "";
				} else {
					GingerTextUtils.SentenceInText word = GingerTextUtils.getWordAtPos(aText, aSelectionStart);
					if (aSelectionStart > 0 &&
							aSelectionStart < aText.length() &&
							aText.charAt(aSelectionStart - 1) == ' ' ) {
						word = GingerTextUtils.getWordAtPos(aText, aSelectionStart - 1);
					}
					// Null when GingerTextUtils finds no word at the position.
					txt = word.sentence != null ? word.sentence.trim() : null;
				}
			}
		}
		return txt;
	}
	
	/**
	 * Builds the entry for a name. Fixed names get fixed icons and action sets, while Calendar and
	 * package names go through the icon cache. A package then gets task, note or messaging actions
	 * by list membership, checked in that order, or else the generic Open. Null or empty names
	 * return null.
	 */
	public ActionBarApp getActionForApp(String aAppName) {
		ActionBarApp actionBarApp = null;
		
		if (aAppName != null && Utils.hasContent(aAppName)) {
			Drawable iconDrawbale = null;
			// The cache is read for every name, but only the Calendar and package branches use the
			// cached icon.
			if (mMemoryCache.get(aAppName) != null) {
				iconDrawbale = mMemoryCache.get(aAppName);
			}
			
			if (aAppName.equals(KNOWN_APP_GINGER)) {
				int iconId = R.drawable.ab_g_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_GINGER, iconId, getGButtonActions());
			} else if (aAppName.equals(KNOWN_APP_GAMES)){
				int iconId = R.drawable.ab_game_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_GAMES, iconId, getGamesButtonAction());
			} else if (aAppName.equals(KNOWN_APP_GET_NEW_APPS)) {
				int iconId = R.drawable.ab_discovery_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_GET_NEW_APPS, iconId, getGetNewAppsActions());
			} else if (aAppName.equals(KNOWN_APP_CALENDAR)) {
				if (iconDrawbale == null) {
					iconDrawbale = getDefaultCalendarIcon();
					// Only bitmap icons are cached; icons of other types are fetched again next
					// time.
					if (iconDrawbale != null && iconDrawbale instanceof BitmapDrawable) {
						mMemoryCache.put(aAppName, (BitmapDrawable) iconDrawbale);
					}
				}
				if (iconDrawbale != null) {
					actionBarApp = new ActionBarApp(KNOWN_APP_CALENDAR, iconDrawbale, getDefaultCalendarActions());
				} else {
					int iconId = R.drawable.ab_calendar_icon;
					actionBarApp = new ActionBarApp(KNOWN_APP_CALENDAR, iconId, getDefaultCalendarActions());
				}
			} else if (aAppName.equals(KNOWN_APP_TASKS)) {
				int iconId = R.drawable.ab_task_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_TASKS, iconId, getKnownTasksActions(KNOWN_APP_TASKS));
			} else if (aAppName.equals(KNOWN_APP_SEARCH)) {
				int iconId = R.drawable.ab_search_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_SEARCH, iconId, getSearchActions());
			} else if (aAppName.equals(KNOWN_APP_NOTES)) {
				int iconId = R.drawable.ab_note_icon;
				actionBarApp = new ActionBarApp(KNOWN_APP_NOTES, iconId, getKnownNotesActions(KNOWN_APP_NOTES));
			} else {
				if (iconDrawbale == null) {
					iconDrawbale = getAppIcon(aAppName);
					if (iconDrawbale != null && iconDrawbale instanceof BitmapDrawable) {
						mMemoryCache.put(aAppName, (BitmapDrawable) iconDrawbale);
					}
				}
				
				if (isAppInList(aAppName, knownTaskApps)) {
					actionBarApp = new ActionBarApp(aAppName, iconDrawbale, getKnownTasksActions(aAppName));
				} else if (isAppInList(aAppName, knownNoteApps)) {
					actionBarApp = new ActionBarApp(aAppName, iconDrawbale, getKnownNotesActions(aAppName));
				} else if (isAppInList(aAppName, knownSpecialApps)) {
					actionBarApp = new ActionBarApp(aAppName, iconDrawbale, getKnownSpecialActions(aAppName));
				} else {
					actionBarApp = new ActionBarApp(aAppName, iconDrawbale, getGenericActions(aAppName));
				}
			}
		}	
		return actionBarApp;
	}
	
	private List<AppAction> getGamesButtonAction() {
		
		List<AppAction> retVal = new ArrayList<AppAction>();
		
		return retVal;
	}

	/**
	 * Builds an entry for a package chosen for a slot. It gets the slot's action set only if the
	 * package is in the matching known list, and otherwise the generic Open. The icon is fetched
	 * directly rather than through the cache, and chosenApp must not be null.
	 */
	public ActionBarApp getActionForApp(String aAppName, String chosenApp) {
		ActionBarApp actionBarApp = null;		
					
		if (chosenApp.equals(KNOWN_APP_NOTES) && isAppInList(aAppName, knownNoteApps)) {
			actionBarApp = new ActionBarApp(aAppName, getAppIcon(aAppName), getKnownNotesActions(aAppName));
		} else if (chosenApp.equals(KNOWN_APP_TASKS) && isAppInList(aAppName, knownTaskApps)) {
			actionBarApp = new ActionBarApp(aAppName, getAppIcon(aAppName), getKnownTasksActions(aAppName));
		} else {
			actionBarApp = new ActionBarApp(aAppName, getAppIcon(aAppName), getGenericActions(aAppName));
		}
		return actionBarApp;
	}
	
	/**
	 * Placeholder names whose titles are not packages, which removeUninstalledApps must not check
	 * as packages. The match ignores case.
	 */
	public boolean isKnownAppToBeSet(String aAppName) {
		return aAppName != null &&
				(aAppName.equalsIgnoreCase(KNOWN_APP_NOTES) || aAppName.equalsIgnoreCase(KNOWN_APP_TASKS)
							|| aAppName.equalsIgnoreCase(KNOWN_APP_CALENDAR));
	}

	/**
	 * Candidates for the Notes or Tasks slot, in known-list order, skipping packages already on
	 * the bar. Promoted packages are listed even when not installed, marked as promoted and with
	 * their install state; the others appear only when installed. Any other kind returns an empty
	 * list.
	 */
	public ArrayList<AppItem> getAppList(String aAppKind) {
		ArrayList<AppItem> appItems = new ArrayList<AppItem>();
		if (aAppKind.equals(KNOWN_APP_NOTES)) {
			for (int i = 0; i < knownNoteApps.length; i++) {
				String packageName = knownNoteApps[i];
				ActionBarApp actionBarApp = iActionBarApps.getActionAppByTitle(packageName);
				if (actionBarApp == null) {
					boolean isInstalled = appInstalledOnDevice(packageName, iContext);
					boolean certified = isAppInList(packageName, certifiedNoteApps);
					if (isAppInList(packageName, promotedNoteApps)) {
						appItems.add(new AppItem(getAppName(iContext, packageName), packageName, getAppIcon(packageName), true, certified, isInstalled));
					} else if (isInstalled) {
						appItems.add(new AppItem(getAppName(iContext, packageName), packageName, getAppIcon(packageName), false,certified, true));
					}
				}
			}
		}
		if (aAppKind.equals(KNOWN_APP_TASKS)) {
			for (int i = 0; i < knownTaskApps.length; i++) {
				String packageName = knownTaskApps[i];
				ActionBarApp actionBarApp = iActionBarApps.getActionAppByTitle(packageName);
				if (actionBarApp == null) {
					boolean isInstalled = appInstalledOnDevice(packageName, iContext);
					boolean certified = isAppInList(packageName, certifiedTaskApps);
					if (isAppInList(packageName, promotedTaskApps)) {
						appItems.add(new AppItem(getAppName(iContext, packageName), packageName, getAppIcon(packageName), true,certified, isInstalled));
					}else if (isInstalled) {
						appItems.add(new AppItem(getAppName(iContext, packageName), packageName, getAppIcon(packageName), false,certified, true));
					}				
				}
			}
		}
		
		return appItems;
	}

	/**
	 * Builds a throwaway entry for the package and accepts it only if every action has an intent.
	 * An action without one, such as Open for a package with no launcher activity, makes the
	 * result false. Building the entry can also put the package's icon in the cache.
	 */
	public boolean canAddApp(String pPackageName) {

		ActionBarApp ac = getActionForApp(pPackageName);
		
		if (ac==null || ac.actionsList==null)
			return false;

		Iterator<AppAction> actionsAp = ac.actionsList.iterator();

		while (actionsAp.hasNext()) {
			AppAction next = actionsAp.next();
			
			if (next.intent == null)
				return false;
		}
		
		return true;
	}
	
	private String[] getAppListFromCountryCode(String aCountryCode) {
		String[] appList;
		if (aCountryCode.equalsIgnoreCase("US")) {
			appList = preInstalledAppsUS;
		} else if (aCountryCode.equalsIgnoreCase("IL"))  {
			appList = preInstalledAppsIsrael;
		} else {
			appList = preInstalledAppsUS;
		}
		return appList;
	}
	
	private boolean preInstalledAppsFromCountry(String country) {

		boolean isPreInstalledAppFromCountry = false;
		for (int i=0; i<preInstalledCountryCodes.length; i++) {
			if (country.equalsIgnoreCase(preInstalledCountryCodes[i])) {
				isPreInstalledAppFromCountry = true;
				break;
			}
		}
		return isPreInstalledAppFromCountry;
	}
	
	/**
	 * Fallback name and icon for a package. As an inner class, each instance keeps a reference to
	 * the GingerABCandidateLogic that created it.
	 */
	public class InHouseApp {
		public String title;
		public String packageName;
		public int iconResourse; // drawable resource id
		
		public InHouseApp(String aTitle, String aPackageName, int aIconResourse) {
			title = aTitle;
			packageName = aPackageName;
			iconResourse = aIconResourse;
		}
	}
}
