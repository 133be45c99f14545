/*
 * Keeps the app's stored settings and flags in one process-wide object backed by the private
 * SharedPreferences file named by GSCS_PREFS. init builds the single instance, reads the stored
 * keys into fields through loadPreferences and writes them straight back with savePreferences;
 * getPref throws until init has run. Most setters change only the in-memory field, so their values
 * reach storage on the next savePreferences call. A second group of methods take a Context and
 * read or commit their own literal keys directly, holding no field. Three enums turn stored ints
 * back into states, and two methods keep an email string in a separate file under the app's files
 * directory.
 */
package com.evvofen.android.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Instances come only from init, which stores one in self; the private constructor reads just
 * version data, so loadPreferences must run before any other field is meaningful.
 */
public class Pref {

	private static final boolean DBG = false;
	private static final String TAG = Pref.class.getName();

	/**
	 * Strings returned by getCurrentPresenceMainTrackCategory, one for each PresenceMainState
	 * constant.
	 */
	public static final String TRACK_CAT_APPFIRSTLAUNCH = "AppFirstLaunch";
	public static final String TRACK_CAT_AINSTALLATIONNOTCOMPLETE = "InstallationNotComplete";
	public static final String TRACK_CAT_GINGERISENABLED = "GingerIsEnabled";
	public static final String TRACK_CAT_GINGERNOTENABLED = "GingerNotEnabled";

	/**
	 * The first two strings equal the names of KeyboardState constants, which is what
	 * getCurrentKeyboardTrackCategory returns through name().
	 */
	public static final String TRACK_CAT_GINGERKEYBOARDFIRSTOPENED = "GingerKeyboardFirstOpened";
	public static final String TRACK_CAT_GINGERKEYBOARDUSAGE = "GingerKeyboardUsage";
	public static final String TRACK_CAT_GINGERKEYBOARDREGISTER = "GingerKeyboardRegistration";

	/**
	 * Every read and write in this class goes to this one private preferences file, both the KEY_
	 * constants below and the literal keys used by the Context-taking methods.
	 */
	private static final String GSCS_PREFS = "GSCS_PREFS";
	/**
	 * The stored strings, not the constant names, are what installs already hold on disk, so
	 * editing a string makes loadPreferences fall back to its default for that setting.
	 */
	private static final String KEY_ISFIRST_RUN = "isFirstRun";
	private static final String KEY_IS_FIRST_LANG_LOAD = "isFirstLangLoad";
	private static final String KEY_GINGERUSERID = "gingerUserId";
	private static final String KEY_GINGERUSERID_RECENT = "recentGingerUserId";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_APPSTATE = "appState";
	private static final String KEY_PRESENCEMAINSTATE = "presenceMainState";
	private static final String KEY_KEYBOARDSTATE = "keyboardState";
	private static final String KEY_LAST_APP_VERSION_CODE = "lastVerCode";
	private static final String KEY_LAST_APP_VERSION_NAME = "lastVerName";
	private static final String KEY_PREFVERSION = "prefVersion";
	private static final String KEY_IsUserAddingWordFirstTime = "isUserAddingWordFirstTime";
	private static final String KEY_DontShowNoRephraseSuggestionsFound = "dontShowNoRephraseSuggestionsFound";
	private static final String KEY_DontShowDisableSpellChecker = "dontShowDisableSpellChecker";
	private static final String KEY_IsFirstInstall = "asFirstInstall";
	private static final String KEY_ShowIntroPopup = "showIntroPopup";
	private static final String KEY_GetStartedClicked = "getStartedClicked";
	private static final String KEY_IsLicenseFileWritten = "asLicenseFileWritten";
	private static final String KEY_FeatureUsageCount = "featureUsageCount";
	private static final String KEY_ShowGingerPageUpgradeDialog = "showGingerPageUpgradeDialog";
	private static final String KEY_ShowEditorFTUEDialog = "showEditorFTUEDialog";
	private static final String KEY_MobileRegisterBeenSent = "mobileRegisterBeenSent";
	/**
	 * Used only as a prefix: appVersion is appended, so the flag is kept separately for each app
	 * version name.
	 */
	private static final String KEY_START_WRITING_BEEN_SENT = "StartWritingBeenSent";
	private static final String KEY_APID = "APID";
	private static final String KEY_CurrentMessage = "currentMessage";
	private static final String KEY_ShowCreateThemeFTUE = "showCreateThemeFTUE";
	private static final String KEY_TouchbeamBasketId = "touchbeamBasketId";
	private static final String KEY_SHOULD_START_ONBOARDING = "shouldStartOnboarding";
	private static final String KEY_shareAppNotificationShowed = "KEY_shareAppNotificationShowed1";

	private static final String KEY_CONFIREMED_FTUE_REPHRASE_DIALOG = "isConfirmedFTUERephraseDialog";
	private static final String KEY_USER_SKIPPED_REG = "userSkippedReg";

	private static final String KEY_UserToken = "userToken";
	private static final String KEY_DID_USER_EVER_LOGGED_IN = "GingerKeyboardUserEverLoggedIn";
	private static final String KEY_AnonymousUserID = "anonymousUserID";

	private static final String KEY_UsersEmailHistory = "usersEmailHistory";

	private static final String KEY_PopupPresentationData = "popupPresentationData";
	private static final String KEY_RegisterSource = "registerSource";
	private static final String KEY_UserEmail = "userEmail";

	private static final String KEY_RephraseWeeklyApprovalsLeft = "rephraseWeeklyApprovalsLeft";
	private static final String KEY_RephraseFTUEClickedCount = "rephraseFTUEClickedCount";

	private static final String KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED = "lastTimeSpeedDialAnimationHappened";

	private static final String KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME = "LastFacebookAdsPrefetchTime";

	private static final String KEY_COUNTRY_CODE = "countryCode";

	private static final String KEY_GEO_LOCALE = "geoLocale";

	private static final String KEY_SUM_OF_CORRECTIONS_COUNT = "SumOfCorrectionsCount";

	private static final String KEY_adsWindowEnableStatus = "adsWindowEnableStatus";
	private static final String KEY_adsWindowSettingsTurnedOffBefore = "adsWindowSettingsTurnedOffBefore";
	private static final String KEY_isSodaUserProfileWasSent = "isSodaUserProfileWasSent";
	
	private static final String KEY_TELL_A_FRIEND_POPUP_COUNTER = "TellAFriendPopupCounter";
	
	private static final String KEY_translationsCount = "translationsCount";

	/**
	 * The %s is filled with a day count by setInstalledDaysSent and getInstalledDaysSent, so 7
	 * gives the key InstalledAtLeast7Days.
	 */
	private static final String INSTALLED_AT_LEAST_N_DAYS = "InstalledAtLeast%sDays";

	/**
	 * savePreferences writes this under KEY_PREFVERSION on every save; loadPreferences does not
	 * read it back.
	 */
	private static final int PREF_VERSION = 1;

	private static final int preferencesMode = Context.MODE_PRIVATE;

	/**
	 * Null until init runs; getPref returns it and throws while it is still null.
	 */
	private static Pref self;

	private boolean firstRun;
	private boolean firstLangLoad;
	/**
	 * loadPreferences passes the current value of fields like this one as the fallback for their
	 * keys, so the initializer is the value used when the key has never been stored.
	 */
	private boolean isUserAddingWordFirstTime = true;

	private String gingerUserID;
	private String recentSignedInUserID;

	private String uuid;

	// Ginger keyboard state
	private AppState appState;
	private String countryCode;
	private String geoLocale;

	private PresenceMainState presenceMainState;

	private KeyboardState keyboardState;

	/**
	 * savePreferences does not store this and loadPreferences does not read it, so it starts as
	 * null in each new process; afterUpgrade, orientationChange and dialectLaguage behave the same
	 * way.
	 */
	private String currentApp;

	private int lastAppVersionCode = 0;
	/**
	 * -1 is the value seen when nothing has been stored yet, because loadPreferences uses this
	 * field as the fallback for its key.
	 */
	private int rephraseWeeklyApprovalsLeft = -1;
	private boolean dontShowNoRephraseSuggestionsFound = false;
	private boolean dontShowDisableSpellChecker = false;
	private String lastAppVersionName = "";
	private boolean isFirstInstall = true;
	private boolean showIntroPopup = true;
	private boolean getStartedClicked = false;
	private boolean showGingerPageUpgradeDialog = true;
	private boolean showEditorFTUEDialog = true;
	private boolean mobileRegisterBeenSent = false;
	/**
	 * Not part of savePreferences; it is read under a key ending in appVersion and written by
	 * setStartWritingBeenSent, so it reads false again after the version name changes.
	 */
	private boolean startWritingBeenSent;
	private String apid = null;
	private String dialectLaguage = null;
	private int tellAFriendPopupCounter;
	private boolean isConfirmedFTUERephraseDialog = false;
	private boolean userSkippedReg= false;
	private boolean showCreateThemeFtue = true;
	/**
	 * Stays "0.0.0", and appVersionCode stays 0, when the constructor cannot look up the package.
	 */
	private String appVersion = "0.0.0";
	private int appVersionCode = 0;

	private String anonymousUserID;
	private String userToken;
	/**
	 * A sticky flag under KEY_DID_USER_EVER_LOGGED_IN; loadPreferences sets and commits it itself,
	 * and savePreferences never writes it.
	 */
	private boolean userEverLoggedIn;
	private String userEmail = "";
	private String registerSource = "";
	/**
	 * Space-separated list of emails built by addUserEmailToHistory; loadPreferences sets it to ""
	 * when the key is absent.
	 */
	private String usersEmailHistory;
	private String popupPresentationData;
	private int rephraseFTUEClickedCount = 0;
	private String currentMessage = null;
	private boolean isLicenseFileWritten = false;
	private boolean orientationChange;
	private int featureUsageCount = 0;
	
	/**
	 * Returned by getDidOverShowedCpFTUE when no count has been stored yet.
	 */
	private final int MAX_AMOUNT_OF_SHOWS_CP_FTUE = 2;
	/**
	 * In-memory guard for changeUpgradingUserPrefs; once it turns false the method stops reading
	 * or changing stored flags for the rest of the process.
	 */
	private boolean changeUpgradingUserPrefs = true;
	
	private int touchbeamBasketId = 1;
	
	private long lastTimeSpeedDialAnimationHappened;
	
	private boolean shareAppNotificationShowed;
	private boolean afterUpgrade;
	private boolean shouldStartFromOnboarding;
	
	private long sumOfCorrectionsCount;
	
	private long iLastFacebookAdsPrefetchTime;
	
	private int adsWindowEnableStatus;
	private boolean adsWindowSettingsTurnedOffBefore;
	private boolean isSodaUserProfileWasSent;
	
	private int translationsCount;

	/**
	 * getValue gives the int that savePreferences stores and fromInt maps it back, so the ids must
	 * stay unique and unchanged for stored states to load correctly.
	 */
	public enum KeyboardState {

		GingerKeyboardFirstOpened(1), GingerKeyboardUsage(2), GingerKeyboardRephrase(3), GingerKeyboardAddtoDictioary(4);

		private final int id;

		KeyboardState(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}

		/**
		 * Any id outside 1 to 4, such as 0 or 5, maps to GingerKeyboardFirstOpened, so an
		 * unexpected stored int loads as the first state instead of failing.
		 */
		public static KeyboardState fromInt(int value) {
			// check what type is this value
			KeyboardState newState;
			switch (value) {
			case 1: {
				newState = KeyboardState.GingerKeyboardFirstOpened;
				break;
			}
			case 2: {
				newState = KeyboardState.GingerKeyboardUsage;
				break;
			}
			case 3: {
				newState = KeyboardState.GingerKeyboardRephrase;
				break;
			}
			case 4: {
				newState = KeyboardState.GingerKeyboardAddtoDictioary;
				break;
			}
			default:
				newState = KeyboardState.GingerKeyboardFirstOpened;
			}
			return newState;
		}
	}

	/**
	 * Same int round trip as KeyboardState, used for KEY_PRESENCEMAINSTATE.
	 */
	public enum PresenceMainState {

		AppFirstLaunch(1), InstallationNotComplete(2), GingerIsEnabled(3), GingerNotEnabled(
				4);

		private final int id;

		PresenceMainState(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}

		/**
		 * Ids outside 1 to 4 fall back to AppFirstLaunch.
		 */
		public static PresenceMainState fromInt(int value) {
			// check what type is this value
			PresenceMainState newState;
			switch (value) {
			case 1: {
				newState = PresenceMainState.AppFirstLaunch;
				break;
			}
			case 2: {
				newState = PresenceMainState.InstallationNotComplete;
				break;
			}
			case 3: {
				newState = PresenceMainState.GingerIsEnabled;
				break;
			}
			case 4: {
				newState = PresenceMainState.GingerNotEnabled;
				break;
			}

			default:
				newState = PresenceMainState.AppFirstLaunch;
			}
			return newState;
		}
	}

	/**
	 * Same int round trip, used for KEY_APPSTATE; isUserRegistered checks for Registered.
	 */
	public enum AppState {

		Unprovisioned(1), Provisioned(2), Registering(3), Registered(4);

		private final int id;

		AppState(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}

		/**
		 * Ids outside 1 to 4 fall back to Unprovisioned.
		 */
		public static AppState fromInt(int value) {
			// check what type is this value
			AppState newState;
			switch (value) {
			case 1: {
				newState = AppState.Unprovisioned;
				break;
			}
			case 2: {
				newState = AppState.Provisioned;
				break;
			}
			case 3: {
				newState = AppState.Registering;
				break;
			}
			case 4: {
				newState = AppState.Registered;
				break;
			}
			default:
				newState = AppState.Unprovisioned;
			}
			return newState;
		}
	}

	/**
	 * Reads the version name and code of the app's own package; if the lookup throws
	 * NameNotFoundException the error is logged and appVersion and appVersionCode keep their
	 * initial values.
	 */
	private Pref(Context aContext) {
		try {
			PackageInfo pInfo = aContext
					.getPackageManager()
					.getPackageInfo(
							aContext.getApplicationContext().getPackageName(), 0);
			appVersion = pInfo.versionName;
			appVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get version information", e);
		}
	}

	/**
	 * Throws NullPointerException instead of returning null, so a caller that runs before init
	 * fails at this point with a clear message.
	 */
	public static Pref getPref() {
		if (self == null) {
			Log.e(TAG,
					"Pref not initialized - did you forget to call init()?");
			throw new NullPointerException(
					"Pref not initialized - did you forget to call init()?");
		}
		return self;
	}

	/**
	 * A second call returns at once and ignores its Context, so only the first Context passed is
	 * used to build and load the instance.
	 */
	public static void init(Context aContext) {
		if (self != null) {
			return;
		}

		self = new Pref(aContext);

		// Loading must come before saving: the enum fields are null until loadPreferences sets
		// them, and savePreferences calls getValue on them.
		self.loadPreferences(aContext);
		// write back so the stored preference version and defaults are persisted
		self.savePreferences(aContext);
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}

	public boolean isFirstLangLoad() {
		return firstLangLoad;
	}

	public void setFirstLangLoad(boolean firstlangLoad) {
		this.firstLangLoad = firstlangLoad;
	}
	
	public boolean isAfterUpgrade() {
		return afterUpgrade;
	}

	public void setAfterUpgrade(boolean afterUpgrade) {
		this.afterUpgrade = afterUpgrade;
	}

	public int getLastAppVersionCode() {
		return lastAppVersionCode;
	}
	
	public void setLastAppVersionCode(int lastAppVersionCode) {
		this.lastAppVersionCode = lastAppVersionCode;
	}

	public String getLastAppVersion() {
		return lastAppVersionName;
	}
	
	public void setLastAppVersion(String lastAppVersionName) {
		this.lastAppVersionName = lastAppVersionName;
	}

	/**
	 * Writes each persisted field in one editor and commits it; keys this method does not touch,
	 * such as the logged-in flag, geo locale, country code and the version-suffixed writing flag,
	 * keep their stored values.
	 */
	public synchronized void savePreferences(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putInt(KEY_PREFVERSION, PREF_VERSION);
		editor.putInt(KEY_TELL_A_FRIEND_POPUP_COUNTER,
				this.tellAFriendPopupCounter);
		editor.putBoolean(KEY_ISFIRST_RUN, firstRun);
		editor.putBoolean(KEY_IS_FIRST_LANG_LOAD, firstLangLoad);
		editor.putString(KEY_GINGERUSERID, gingerUserID);
		editor.putString(KEY_GINGERUSERID_RECENT, recentSignedInUserID);
		editor.putString(KEY_AnonymousUserID, anonymousUserID);
		editor.putString(KEY_UserToken, userToken);
		editor.putString(KEY_UUID, uuid);
		// Enums are stored by their int ids, not their names; getValue throws here if
		// loadPreferences has not set these fields first.
		editor.putInt(KEY_APPSTATE, appState.getValue());
		editor.putInt(KEY_PRESENCEMAINSTATE, presenceMainState.getValue());
		editor.putInt(KEY_KEYBOARDSTATE, keyboardState.getValue());
		editor.putInt(KEY_LAST_APP_VERSION_CODE, lastAppVersionCode);
		editor.putString(KEY_LAST_APP_VERSION_NAME, lastAppVersionName);
		editor.putBoolean(KEY_IsUserAddingWordFirstTime,
				isUserAddingWordFirstTime);
		editor.putInt(KEY_RephraseWeeklyApprovalsLeft,
				rephraseWeeklyApprovalsLeft);
		editor.putString(KEY_UserEmail, userEmail);
		editor.putString(KEY_RegisterSource, registerSource);
		editor.putInt(KEY_RephraseFTUEClickedCount, rephraseFTUEClickedCount);
		editor.putString(KEY_CurrentMessage, currentMessage);
		editor.putBoolean(KEY_DontShowNoRephraseSuggestionsFound,
				dontShowNoRephraseSuggestionsFound);
		editor.putBoolean(KEY_DontShowDisableSpellChecker,
				dontShowDisableSpellChecker);
		editor.putBoolean(KEY_IsFirstInstall, isFirstInstall);
		editor.putBoolean(KEY_ShowIntroPopup, showIntroPopup);
		editor.putBoolean(KEY_GetStartedClicked, getStartedClicked);
		editor.putBoolean(KEY_IsLicenseFileWritten, isLicenseFileWritten);
		editor.putInt(KEY_FeatureUsageCount, featureUsageCount);
		editor.putBoolean(KEY_ShowGingerPageUpgradeDialog,
				showGingerPageUpgradeDialog);
		editor.putBoolean(KEY_MobileRegisterBeenSent, mobileRegisterBeenSent);
		editor.putString(KEY_APID, apid);
		editor.putString(KEY_UsersEmailHistory,
				this.usersEmailHistory);
		editor.putString(KEY_PopupPresentationData,
				this.popupPresentationData);
		editor.putBoolean(KEY_CONFIREMED_FTUE_REPHRASE_DIALOG, this.isConfirmedFTUERephraseDialog);
		editor.putBoolean(KEY_USER_SKIPPED_REG, this.userSkippedReg);
		editor.putLong(KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED, this.lastTimeSpeedDialAnimationHappened);
		editor.putInt(KEY_TouchbeamBasketId, this.touchbeamBasketId);
		editor.putBoolean(KEY_shareAppNotificationShowed, shareAppNotificationShowed);
		editor.putBoolean(KEY_ShowCreateThemeFTUE, showCreateThemeFtue);
		editor.putBoolean(KEY_SHOULD_START_ONBOARDING, shouldStartFromOnboarding);
		editor.putBoolean(KEY_ShowEditorFTUEDialog, showEditorFTUEDialog);
		editor.putLong(KEY_SUM_OF_CORRECTIONS_COUNT, this.sumOfCorrectionsCount);
		editor.putLong(KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME, this.iLastFacebookAdsPrefetchTime);
		editor.putInt(KEY_adsWindowEnableStatus, this.adsWindowEnableStatus);
		editor.putBoolean(KEY_adsWindowSettingsTurnedOffBefore, this.adsWindowSettingsTurnedOffBefore);
		editor.putBoolean(KEY_isSodaUserProfileWasSent, this.isSodaUserProfileWasSent);
		editor.putInt(KEY_translationsCount, this.translationsCount);
		// commit writes to disk before returning, so the values are stored once this method ends.
		editor.commit();
	}

	/**
	 * Reads each persisted key into its field; a few keys use the field's current value as their
	 * default, so calling it again keeps the in-memory value for any key that is still absent.
	 */
	public synchronized void loadPreferences(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);

		// Both first-run flags read true when never stored, so a fresh install starts in first-run
		// mode.
		firstRun = mySharedPreferences.getBoolean(KEY_ISFIRST_RUN, true);
		firstLangLoad = mySharedPreferences
				.getBoolean(KEY_IS_FIRST_LANG_LOAD, true);
		gingerUserID = mySharedPreferences.getString(KEY_GINGERUSERID, "");
		recentSignedInUserID = mySharedPreferences.getString(
				KEY_GINGERUSERID_RECENT, "");
		anonymousUserID = mySharedPreferences.getString(KEY_AnonymousUserID,
				"");
		userToken = mySharedPreferences.getString(KEY_UserToken, "");
		userEverLoggedIn = mySharedPreferences.getBoolean(KEY_DID_USER_EVER_LOGGED_IN, false);
		// Once a non-empty token has been loaded, the logged-in flag is committed at once, because
		// savePreferences never writes it; it then stays true even after the token is cleared.
		if (userToken.length() > 0 && userEverLoggedIn == false){
			SharedPreferences.Editor ed = mySharedPreferences.edit();
			ed.putBoolean(KEY_DID_USER_EVER_LOGGED_IN, true);
			ed.commit();
			userEverLoggedIn = true;
		}
		uuid = mySharedPreferences.getString(KEY_UUID, "");
		// A missing key falls back to the first state's id, and fromInt also maps any unknown
		// stored int to that first state.
		appState = AppState.fromInt(mySharedPreferences.getInt(KEY_APPSTATE,
				AppState.Unprovisioned.getValue()));

		presenceMainState = PresenceMainState.fromInt(mySharedPreferences
				.getInt(KEY_PRESENCEMAINSTATE,
						PresenceMainState.AppFirstLaunch.getValue()));

		keyboardState = KeyboardState.fromInt(mySharedPreferences.getInt(
				KEY_KEYBOARDSTATE,
				KeyboardState.GingerKeyboardFirstOpened.getValue()));

		lastAppVersionCode = mySharedPreferences.getInt(
				KEY_LAST_APP_VERSION_CODE, 0);

		lastAppVersionName = mySharedPreferences.getString(
				KEY_LAST_APP_VERSION_NAME, "");

		isUserAddingWordFirstTime = mySharedPreferences.getBoolean(
				KEY_IsUserAddingWordFirstTime, isUserAddingWordFirstTime);

		rephraseWeeklyApprovalsLeft = mySharedPreferences.getInt(
				KEY_RephraseWeeklyApprovalsLeft, rephraseWeeklyApprovalsLeft);
		
		userEmail = mySharedPreferences.getString(KEY_UserEmail, userEmail);
		registerSource = mySharedPreferences.getString(KEY_RegisterSource, registerSource);

		rephraseFTUEClickedCount = mySharedPreferences.getInt(
				KEY_RephraseFTUEClickedCount, rephraseFTUEClickedCount);

		currentMessage = mySharedPreferences.getString(KEY_CurrentMessage,
				currentMessage);

		dontShowNoRephraseSuggestionsFound = mySharedPreferences.getBoolean(
				KEY_DontShowNoRephraseSuggestionsFound,
				dontShowNoRephraseSuggestionsFound);

		dontShowDisableSpellChecker = mySharedPreferences.getBoolean(
				KEY_DontShowDisableSpellChecker, dontShowDisableSpellChecker);

		isFirstInstall = mySharedPreferences.getBoolean(KEY_IsFirstInstall,
				true);
		showIntroPopup = mySharedPreferences.getBoolean(KEY_ShowIntroPopup,
				true);
		getStartedClicked = mySharedPreferences.getBoolean(
				KEY_GetStartedClicked, false);
		isLicenseFileWritten = mySharedPreferences.getBoolean(
				KEY_IsLicenseFileWritten, false);

		featureUsageCount = mySharedPreferences.getInt(KEY_FeatureUsageCount,
				0);
		showGingerPageUpgradeDialog = mySharedPreferences.getBoolean(
				KEY_ShowGingerPageUpgradeDialog, true);
		showEditorFTUEDialog = mySharedPreferences.getBoolean(
				KEY_ShowEditorFTUEDialog, true);
		mobileRegisterBeenSent = mySharedPreferences.getBoolean(
				KEY_MobileRegisterBeenSent, false);

		// Unlike the other string keys, APID falls back to null rather than "".
		apid = mySharedPreferences.getString(KEY_APID, null);

		usersEmailHistory = mySharedPreferences.getString(KEY_UsersEmailHistory, "");
		popupPresentationData = mySharedPreferences.getString(KEY_PopupPresentationData, "");

		this.tellAFriendPopupCounter = mySharedPreferences.getInt(
				KEY_TELL_A_FRIEND_POPUP_COUNTER, 0);

		this.isConfirmedFTUERephraseDialog = mySharedPreferences.getBoolean(
				KEY_CONFIREMED_FTUE_REPHRASE_DIALOG, false);
		this.userSkippedReg = mySharedPreferences.getBoolean(
				KEY_USER_SKIPPED_REG, false);
		this.touchbeamBasketId = mySharedPreferences.getInt(KEY_TouchbeamBasketId, 1);
		this.lastTimeSpeedDialAnimationHappened = mySharedPreferences.getLong(KEY_LAST_TIME_SPEED_DIAL_ANIMATION_HAPPENED, 0);
		this.shareAppNotificationShowed = mySharedPreferences.getBoolean(KEY_shareAppNotificationShowed, false);
		
		// The key is the prefix plus appVersion, so when the package lookup failed it is
		// StartWritingBeenSent0.0.0.
		this.startWritingBeenSent = mySharedPreferences.getBoolean(KEY_START_WRITING_BEEN_SENT + appVersion, false);
		this.showCreateThemeFtue = mySharedPreferences.getBoolean(KEY_ShowCreateThemeFTUE, true);
		this.shouldStartFromOnboarding = mySharedPreferences.getBoolean(KEY_SHOULD_START_ONBOARDING, false);
		
		// Both fall back to null and are written only by setGeoLocale and setCountryCode, which
		// commit straight away.
		this.geoLocale = mySharedPreferences.getString(KEY_GEO_LOCALE, null);
		this.countryCode = mySharedPreferences.getString(KEY_COUNTRY_CODE, null);
		this.sumOfCorrectionsCount = mySharedPreferences.getLong(KEY_SUM_OF_CORRECTIONS_COUNT, 0);
		this.iLastFacebookAdsPrefetchTime = mySharedPreferences.getLong(KEY_LAST_FACEBOOK_ADS_PREFETCH_TIME, 0);

		this.adsWindowEnableStatus = mySharedPreferences.getInt(KEY_adsWindowEnableStatus, 0);
		
		adsWindowSettingsTurnedOffBefore = mySharedPreferences.getBoolean(KEY_adsWindowSettingsTurnedOffBefore, false);
		
		this.isSodaUserProfileWasSent = mySharedPreferences.getBoolean(KEY_isSodaUserProfileWasSent, false);
		
		this.translationsCount = mySharedPreferences.getInt(KEY_translationsCount, 0);

		// A new UUID is generated only while no id has been stored; it lives in memory until the
		// next savePreferences, which init runs right after this method.
		if (Utils.isEmpty(uuid)) {
			String uuid = generateDeviceUUID(context);
			setUUID(uuid);
		}
	}

	private void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}

	protected void setGingerUserID(String userID) {
		this.gingerUserID = userID;
	}

	public String getGingerUserID() {
		return this.gingerUserID;
	}

	/**
	 * True for any non-empty id; loadPreferences turns a missing key into "", which counts as not
	 * created.
	 */
	public boolean isUserCreated() {
		return (gingerUserID != null && gingerUserID.length() > 0);
	}

	public AppState getAppState() {
		return this.appState;
	}

	public void setAppState(AppState appState) {
		this.appState = appState;
	}

	public String getAppVersion() {
		return this.appVersion;
	}
	
	public int getAppVersionCode() {
		return this.appVersionCode;
	}


	/**
	 * A change made through the setter is persisted only by the next savePreferences.
	 */
	public PresenceMainState getPresenceMainState() {
		return presenceMainState;
	}

	public void setPresenceMainState(PresenceMainState presenceMainState) {
		this.presenceMainState = presenceMainState;
	}

	public KeyboardState getKeyboardState() {
		return keyboardState;
	}

	public void setKeyboardState(KeyboardState keyboardState) {
		this.keyboardState = keyboardState;
	}

	/**
	 * The keyboard's tracking category is named after its state, e.g. GingerKeyboardUsage.
	 */
	public String getCurrentKeyboardTrackCategory() {
		return keyboardState.name();
	}

	/**
	 * Maps each of the four PresenceMainState values to the matching TRACK_CAT_ string by
	 * comparing ids; null is returned only if none of them match.
	 */
	public String getCurrentPresenceMainTrackCategory() {
		String trackCat = null;

		if (presenceMainState.getValue() == PresenceMainState.AppFirstLaunch
				.getValue())
			trackCat = TRACK_CAT_APPFIRSTLAUNCH;
		else if (presenceMainState.getValue() == PresenceMainState.InstallationNotComplete
				.getValue())
			trackCat = TRACK_CAT_AINSTALLATIONNOTCOMPLETE;
		else if (presenceMainState.getValue() == PresenceMainState.GingerIsEnabled
				.getValue())
			trackCat = TRACK_CAT_GINGERISENABLED;
		else if (presenceMainState.getValue() == PresenceMainState.GingerNotEnabled
				.getValue())
			trackCat = TRACK_CAT_GINGERNOTENABLED;

		return trackCat;
	}

	public String getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}

	public boolean isOrientationChange() {
		return orientationChange;
	}

	public void setOrientationChange(boolean orientationChange) {
		this.orientationChange = orientationChange;
	}

	/**
	 * Builds a device id from ANDROID_ID and two hashes of Build fields; when ANDROID_ID is
	 * missing or gives zero, the high half is random and the id differs on each call.
	 */
	private String generateDeviceUUID(Context aContext) {
		// String describing the device's build properties
		String buildProps = Build.BOARD + ";" + Build.BRAND + ";"
				+ Build.DEVICE + ";" + Build.HARDWARE + ";" + Build.HOST + ";"
				+ Build.PRODUCT + ";" + Build.SERIAL;

		String deviceType = Build.MODEL + ";" + Build.MANUFACTURER;

		String androidId = Settings.Secure.getString(aContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		long androidIdAsLong = 0;
		if (Utils.hasContent(androidId)) {
			try {
				// ANDROID_ID is parsed as hex and longValue keeps only its low 64 bits, so "ff"
				// gives 255; any parse error is logged and leaves the value at 0.
				androidIdAsLong = new BigInteger(androidId, 16).longValue();
			} catch (Throwable ex) {
				Log.e(TAG, "Unable to convert androidId to long!", ex);
			}
		}

		// Zero covers an absent id, an id that failed to parse and an id that parses to zero; each
		// is replaced with random bits from a fresh random UUID.
		if (androidIdAsLong == 0) {
			androidIdAsLong = UUID.randomUUID().getLeastSignificantBits();
		}

		int deviceTypeHashcode = deviceType.hashCode();
		// Clearing the sign bit makes the hash non-negative: -1 becomes 2147483647, which %
		// Integer.MAX_VALUE turns into 0, while -2 becomes 2147483646.
		if (0 > deviceTypeHashcode) {
			deviceTypeHashcode = (deviceTypeHashcode & Integer.MAX_VALUE)
					% Integer.MAX_VALUE;
		}

		// Combine the ANDROID_ID, build properties and device type into a UUID
		UUID deviceUuid = new UUID(androidIdAsLong,
				((long) buildProps.hashCode() << 32) | deviceTypeHashcode);
		return deviceUuid.toString();
	}

	public boolean isUserAddingWordFirstTime() {
		return this.isUserAddingWordFirstTime;
	}

	public void setUserAddingWordFirstTime(boolean aVal) {
		this.isUserAddingWordFirstTime = aVal;
	}

	public void setRephraseWeeklyApprovalsLeft(Context aContext, int aLeft) {
		if (aLeft == 0 && this.rephraseWeeklyApprovalsLeft != 0) {

		}

		// Held in memory only until the next savePreferences.
		this.rephraseWeeklyApprovalsLeft = aLeft;
	}

	public int getRephraseWeeklyApprovalsLeft() {
		return this.rephraseWeeklyApprovalsLeft;
	}

	public void setUserEmail(String aUserEmail) {
		this.userEmail = aUserEmail;
	}
	
	public void setRegisterSource(String aRegisterSource) {
		this.registerSource = aRegisterSource;
	}
	
	public String getUserEmail() {
		return userEmail;
	}
	
	public String getRegisterSource() {
		return registerSource;
	}

	public int getRephraseFTUEClickedCount() {

		return this.rephraseFTUEClickedCount;
	}

	/**
	 * Counts in memory only; savePreferences is needed for the new count to survive a restart.
	 */
	public void increaseRephraseFTUEClickedCount() {
		this.rephraseFTUEClickedCount = this.rephraseFTUEClickedCount + 1;
	}

	public String getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(String aCurrentMessage) {
		this.currentMessage = aCurrentMessage;
	}

	public void setAnonymousUserID(String userID) {
		this.anonymousUserID = userID;
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getAnonymousUserID() {
		return this.anonymousUserID;
	}
	
	public boolean getUserEverLoggedIn() {
		return this.userEverLoggedIn;
	}
	
	public String getUserToken() {
		return this.userToken;
	}

	/**
	 * Signed in means a non-empty token is present, which is separate from isUserCreated checking
	 * the user id.
	 */
	public boolean isUserSignedIn() {
		return (userToken != null && userToken.length() > 0);
	}

	public void setDontShowNoRephraseSuggestionsFound(
			boolean dontShowNoRephraseSuggestionsFound) {
		this.dontShowNoRephraseSuggestionsFound = dontShowNoRephraseSuggestionsFound;
	}

	public boolean getDontShowNoRephraseSuggestionsFound() {
		return this.dontShowNoRephraseSuggestionsFound;
	}

	public void setDontShowDisableSpellChecker(boolean dontShowDisableSpellChecker) {
		this.dontShowDisableSpellChecker = dontShowDisableSpellChecker;
	}

	public boolean getDontShowDisableSpellChecker() {
		return this.dontShowDisableSpellChecker;
	}

	/**
	 * All account-file reads and writes use files/GK/data.dat in the app's private files
	 * directory.
	 */
	private String getAccountFilePath(Context context) {
		return context.getFilesDir() + "/GK/data.dat";
	}

	/**
	 * Returns "" when the file is absent. Lines are joined with no separator, so a file holding
	 * "ab" and "cd" on two lines gives "abcd"; any read error is swallowed, and whatever was read
	 * before it is returned.
	 */
	public String loadResellForPackageEmailAccount(Context context) {
		String retVal = "";

		String filePath = getAccountFilePath(context);
		File file = new File(filePath);
		if (!file.exists()) {
			return retVal;
		}

		StringBuilder aRes = new StringBuilder("");

		FileInputStream in = null;
		BufferedReader br = null;
		try {
			in = new FileInputStream(file);
			// The reader decodes with the platform default charset, the same charset getBytes uses
			// when saveResellForPackageEmailAccount writes the file.
			br = new BufferedReader(new InputStreamReader(in));

			String strLine = null;
			while ((strLine = br.readLine()) != null) {
				aRes.append(strLine);
			}
		} catch (Throwable t) {
			// ignore
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}

		retVal = aRes.toString();
		return retVal;
	}

	/**
	 * A null email is stored as an empty file; each call replaces the whole file, and write errors
	 * are swallowed so the caller gets no sign of failure.
	 */
	public void saveResellForPackageEmailAccount(String aEmail, Context context) {
		if (aEmail == null) {
			aEmail = "";
		}

		String filePath = getAccountFilePath(context);
		File file = new File(filePath);

		// Parent directories are created first, because FileOutputStream cannot create a file
		// inside a GK directory that does not exist yet.
		File dir = new File(file.getParent());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(aEmail.getBytes());
		} catch (Throwable t) {
			// ignore
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}
	}

	public void setIsLicenseFileWritten(boolean aYes) {
		this.isLicenseFileWritten = aYes;
	}

	public void setIsFirstInstall(boolean aYes) {
		this.isFirstInstall = aYes;
	}

	public boolean isFirstInstall() {
		return this.isFirstInstall;
	}

	/**
	 * The stored flag is inverted: passing true means the popup was shown, so shouldShowIntroPopup
	 * then returns false.
	 */
	public void setIntroPopupShowed(boolean aYes) {
		this.showIntroPopup = !aYes;
	}

	public boolean shouldShowIntroPopup() {
		return showIntroPopup;
	}

	public void setGetStartedClicked(boolean aYes) {
		this.getStartedClicked = aYes;
	}

	public boolean isGetStartedClicked() {
		return getStartedClicked;
	}

	public boolean isLicenseFileWritten() {
		return isLicenseFileWritten;
	}

	/**
	 * True only for the Registered state; the three earlier AppState values all return false.
	 */
	public boolean isUserRegistered() {
		return (getAppState() == AppState.Registered);
	}

	public boolean getShowGingerPageUpgradeDialog() {
		return this.showGingerPageUpgradeDialog;
	}

	public void setShowEditorFTUEDialog(boolean aValue) {
		this.showEditorFTUEDialog = aValue;
	}

	public boolean showEditorFTUEDialog() {
		return this.showEditorFTUEDialog;
	}

	public void setShowGingerPageUpgradeDialog(boolean aValue) {
		this.showGingerPageUpgradeDialog = aValue;
	}

	public boolean isMobileRegisterBeenSent() {
		return mobileRegisterBeenSent;
	}

	/**
	 * Can only set the flag to true; the class offers no way to clear it.
	 */
	public void setMobileRegisterBeenSent() {
		this.mobileRegisterBeenSent = true;
	}

	public String getAPID() {
		return apid;
	}

	public void setAPID(String apid) {
		this.apid = apid;
	}

	public String getUsersEmailHistory() {
		return usersEmailHistory;
	}

	/**
	 * Empty or null input is ignored. Addresses are joined with one space, so adding "first" to ""
	 * gives "first" and then adding "second" gives "first second"; duplicates are not checked.
	 */
	public void addUserEmailToHistory(String aEmail) {
		if (Utils.hasContent(aEmail)){
			if(Utils.hasContent(usersEmailHistory)){
				usersEmailHistory += " ";
			}
			usersEmailHistory += aEmail;
		}
	}
	
	public String getPopupPresentationData(){
		return popupPresentationData;		
	}

	public void setPopupPresentationData(String data){
		this.popupPresentationData = data;		
	}
	
	public int getFeatureUsageCount() {
		return this.featureUsageCount;
	}

	public void setFeatureUsageCount(int count) {
		this.featureUsageCount = count;
	}

	/**
	 * Commits only the feature usage count, so this one value can be stored without writing every
	 * other field through savePreferences.
	 */
	public synchronized void saveFeatureUsageCount(Context aContext) {
		SharedPreferences mySharedPreferences = aContext.getSharedPreferences(GSCS_PREFS,
				preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt(KEY_FeatureUsageCount, this.featureUsageCount);
		editor.commit();
	}

	public String getPreferedGingerLaguage() {
		return this.dialectLaguage;
	}

	public void setPreferedGingerLaguage(String aDialectLaguage) {
		this.dialectLaguage = aDialectLaguage;
	}

	public int getTellAFriendPopupCounter() {
		return this.tellAFriendPopupCounter;
	}

	public void setTellAFriendPopupCounter(int aTellAFriendPopupCounter) {
		this.tellAFriendPopupCounter = aTellAFriendPopupCounter;
	}

	public boolean getIsConfirmedRephraseDialog() {
		return this.isConfirmedFTUERephraseDialog;
	}

	public void setConfirmedFTUERephraseDialog(
			boolean isConfirmedFTUERephraseDialog) {
		this.isConfirmedFTUERephraseDialog = isConfirmedFTUERephraseDialog;
	}

	/**
	 * Sets the per-version key to "on" unless it is already "off", so a dialog already shown for
	 * that version is never scheduled again; with ver 5 the key is upgradeDialog_v5.
	 */
	public void registerToTriggerUpgradeDialog(Context context, int ver) {
		if(!isUpgradeDialogWasShown(context, ver)){
			SharedPreferences mySharedPreferences = context.getSharedPreferences(
					GSCS_PREFS, preferencesMode);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("upgradeDialog_v" + ver, "on");
			editor.commit();
		}		
	}
	
	/**
	 * True only when Definitions.ENABLE_UPGRADE_POPUP is set and the version's key holds "on";
	 * both "" (never registered) and "off" return false.
	 */
	public boolean shouldTriggerUpgradeDialog(Context context, int ver) {
		boolean result = false;
		
		if (Definitions.ENABLE_UPGRADE_POPUP) {
			SharedPreferences mySharedPreferences = context.getSharedPreferences(
					GSCS_PREFS, preferencesMode);
			String onOffSettings = mySharedPreferences.getString("upgradeDialog_v" + ver, "");
			if(onOffSettings.equals("on"))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Marks the version "off", which makes shouldTriggerUpgradeDialog return false and keeps
	 * registerToTriggerUpgradeDialog from turning it back on.
	 */
	public void setUpgradeDialogWasShown(Context context, int ver){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("upgradeDialog_v" + ver, "off");
		editor.commit();
	}
	
	public boolean isUpgradeDialogWasShown(Context context, int ver){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		String onOffSettings = mySharedPreferences.getString("upgradeDialog_v" + ver, "");		
		return onOffSettings.equals("off");
	}

	/**
	 * This and the other Context-taking flag methods below read and commit their keys directly,
	 * with no matching field, so they need no savePreferences call.
	 */
	public void setFtueStartDialogWasShown(Context context, boolean aFlag){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("startSliderFtueShown", aFlag);
		editor.commit();
	}
	
	public boolean isFtueStartDialogWasShown(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		return mySharedPreferences.getBoolean("startSliderFtueShown", false);
	}
	
	public boolean userSkippedReg() {
		return this.userSkippedReg;
	}
	
	public void setUserSkippedReg(boolean aSkipped) {
		this.userSkippedReg = aSkipped;
	}

	/**
	 * Reads true until setShouldShowCpFTUEToFalse has stored false; the class has no method to set
	 * it back.
	 */
	public boolean getShouldShowCpFTUE(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		return mySharedPreferences.getBoolean("ShouldShowCpFTUE", true);
	}
	
	public void setShouldShowCpFTUEToFalse(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("ShouldShowCpFTUE", false);
		editor.commit();
	}
	
	/**
	 * Returns MAX_AMOUNT_OF_SHOWS_CP_FTUE, which is 2, when no count has been stored.
	 */
	public int getDidOverShowedCpFTUE(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		return mySharedPreferences.getInt("DidOverClickedCpFTUE", MAX_AMOUNT_OF_SHOWS_CP_FTUE);
	}
	
	public void setDidOverShowedCpFTUE(Context context, int newCount) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("DidOverClickedCpFTUE", newCount);
		editor.commit();
	}
	
	/**
	 * Returns the value it has just assigned, so a caller can pass it straight on.
	 */
	public String setRecentSignedInUserID(String aID) {
		return this.recentSignedInUserID = aID;
	}
	
	public String getRecentSignedInUserID() {
		// Falls back to the user id field when no recent id is held, which includes the "" that
		// loadPreferences gives a missing key.
		return Utils.hasContent(this.recentSignedInUserID)? this.recentSignedInUserID : this.getGingerUserID();
	}
	
	/**
	 * Read-and-clear: the first call commits false and returns true, and every later call, in this
	 * process or any later one, returns false.
	 */
	public boolean isFirstKeyboardOpen(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		boolean firstOpen = true;
		
		boolean stored = mySharedPreferences.getBoolean("BIFirstKeyboardOpen", true);

		if (stored) {
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putBoolean("BIFirstKeyboardOpen", false);
			editor.commit();
		} else {
			firstOpen = false;
		}
		
		return firstOpen;
	}
	
	/**
	 * One-time migration: it runs once per install, because the stored flag is committed as false
	 * before the change is made, and the in-memory flag then skips the check for the rest of the
	 * process.
	 */
	public void changeUpgradingUserPrefs(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		if (changeUpgradingUserPrefs) {
			// The key is "changeUpgradingUserPrefs1"; a key with a different suffix would be
			// absent on every install, default to true and run the migration again.
			changeUpgradingUserPrefs = mySharedPreferences.getBoolean("changeUpgradingUserPrefs" + 1, true);
			
			if (changeUpgradingUserPrefs) {
				mySharedPreferences.edit().putBoolean("changeUpgradingUserPrefs" +  1, false).commit();
				
				// These settings are in the app's default preferences file, not in GSCS_PREFS;
				// auto space is turned on only when auto replace is on, and auto replace counts as
				// on when it was never stored.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				boolean isAutoReplaceOn = sp.getBoolean("smart_writing_auto_replace", true);
				
				if (isAutoReplaceOn) {
					sp.edit().putBoolean("smart_writing_auto_space", true).commit();
				}
			}
		}
	}
	
	public void setShareDialogWasShownAfterXHours(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// The stored key is "ShareDialogWasShownAfterXHours1", and the matching getter appends the
		// same suffix.
		editor.putBoolean("ShareDialogWasShownAfterXHours" + 1, true);
		editor.commit();
	}
	
	public boolean isShareDialogWasShownAfterXHours(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		return mySharedPreferences.getBoolean("ShareDialogWasShownAfterXHours" + 1, false);
	}
	
	/**
	 * Shortcut for the overload below with wasShown set to true.
	 */
	public void setRateUsDialogWasShownAfterXHours(Context context){
		setRateUsDialogWasShownAfterXHours(context, true);
	}
	
	public void setRateUsDialogWasShownAfterXHours(Context context, boolean wasShown){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("RateUsDialogWasShownAfterXHours", wasShown);
		editor.commit();		
	}
	
	public boolean isRateUsDialogWasShownAfterXHours(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		return mySharedPreferences.getBoolean("RateUsDialogWasShownAfterXHours", false);
	}
	
	public void setShowRateUsDialogOnNextStartup(Context context, boolean showDialog){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("showRateUsDialogOnNextStartup", showDialog);
		editor.commit();		
	}
	
	public boolean shouldShowRateUsDialogOnNextStartup(Context context){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		return mySharedPreferences.getBoolean("showRateUsDialogOnNextStartup", false);		
	}
	
	public void setShowShareGingerDialogOnNextStartup(Context context, boolean showDialog){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("showShareGingerDialogOnNextStartup", showDialog);
		editor.commit();
	}
	
	public boolean shouldShowShareGignerDialogOnNextStartup(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		return mySharedPreferences.getBoolean("showShareGingerDialogOnNextStartup", false);		
	}
	
	/**
	 * Compares now with the stored install time plus millisPassed; with no time stored the base is
	 * 0, so any current clock time beyond millisPassed returns true, for example with 86400000 ms
	 * (24 hours).
	 */
	public boolean xHoursPassed(Context context, long millisPassed){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		long installTime = mySharedPreferences.getLong("installationTime", 0);		
		long currentTime = System.currentTimeMillis();
		return currentTime > installTime + millisPassed;				 
	}
	
	public void setInstallationTime(Context context){
		
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		// Only the first call stores a time; later calls see a non-zero value and leave it as is,
		// so the earliest recorded time is kept.
		long installationTime = mySharedPreferences.getLong("installationTime", 0);
		if (installationTime == 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					GSCS_PREFS, preferencesMode).edit();
			long currentTime = System.currentTimeMillis();
			editor.putLong("installationTime", currentTime);
			editor.commit();
		}
	}
	
	/**
	 * Returns 0 until setInstallationTime has run.
	 */
	public long getInstallationTime(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		return mySharedPreferences.getLong("installationTime", 0);		
	}
	
	/**
	 * One flag per day count, keyed through INSTALLED_AT_LEAST_N_DAYS, so marking 7 days has no
	 * effect on the flag for 30 days.
	 */
	public void setInstalledDaysSent(Context context, int daysCount){
		SharedPreferences.Editor editor = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode).edit();
		String prefName = String.format(Pref.INSTALLED_AT_LEAST_N_DAYS, daysCount);		
		editor.putBoolean(prefName, true);
		editor.commit();
	}
	
	public boolean getInstalledDaysSent(Context context, int daysCount){
		SharedPreferences mySharedPreferences = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
		String prefName = String.format(Pref.INSTALLED_AT_LEAST_N_DAYS, daysCount);	
		return mySharedPreferences.getBoolean(prefName, false);
	}
	
	public int getTouchbeamBasketId() {
		return touchbeamBasketId;
	}

	public void setTouchbeamBasketId(int newBasketId) {
		this.touchbeamBasketId = newBasketId;
	}

	public void setLastTimeSpeedDialAnimationHappened(long aTime) {
		lastTimeSpeedDialAnimationHappened = aTime;		
	}
	
	public long getLastTimeSpeedDialAnimationHappened() {
		return lastTimeSpeedDialAnimationHappened;		
	}

	/**
	 * Returns null rather than an empty list when nothing is stored. split drops the trailing
	 * empty piece, so "3,9," gives [3, 9]; the list is a new ArrayList that the caller can change.
	 */
	public List<String> getWidgetId(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		String widgetIds = mySharedPreferences.getString("widgetId", "");
		
		List<String> list = null;
		
		if (widgetIds.length() == 0) {
			list = null;
		} else {
			String[] idList = widgetIds.split(",");
			list = new ArrayList<String>(Arrays.asList(idList));	
		}

		return list;
	}
	
	/**
	 * Appends the id plus a comma without checking for it, so adding 3 twice stores "3,3,".
	 */
	public void addWidgetId(Context context, String id) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		String widgetIds = mySharedPreferences.getString("widgetId", "");
		widgetIds += id + ",";
		
		SharedPreferences.Editor pEdit = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode).edit();
		
		pEdit.putString("widgetId", widgetIds);
		pEdit.commit();
	}
	
	/**
	 * Only one occurrence is taken out; an id that is not found leaves the string unchanged,
	 * though it is still written back.
	 */
	public void removeWidgetId(Context context, String id) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		String widgetIds = mySharedPreferences.getString("widgetId", "");
		
		// When nothing is stored, the method writes nothing.
		if (widgetIds.length() != 0) {
			// The trailing comma in the test keeps id 5 from matching a leading 55: removing 5
			// from "5,7," gives "7,", while "55,7," does not match.
			if (widgetIds.startsWith(id + ",")) {
				widgetIds = widgetIds.substring(id.length() + 1);
			} else {
				if (widgetIds.contains("," + id + ",")) {
					int pos = widgetIds.indexOf("," + id + ",");
					String first = widgetIds.substring(0, pos);
					String last = widgetIds.substring(pos + id.length() + 1);
					widgetIds = first + last;
				}
			}
			
			SharedPreferences.Editor pEdit = context.getSharedPreferences(
					GSCS_PREFS, preferencesMode).edit();
			pEdit.putString("widgetId", widgetIds);
			pEdit.commit();
		}
	}
	
	/**
	 * Storing "" makes getWidgetId return null afterwards.
	 */
	public void removeAllWidgets(Context context) {
		SharedPreferences.Editor pEdit = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
		pEdit.putString("widgetId", "");
		pEdit.commit();
	}
	
	public void setWPSuggestionPromptAlreadyBeenClicked(Context context, boolean isClicked) {
		SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
		editor.putBoolean("hasWPSuggestionPromptAlreadyBeenClicked", isClicked);		
		editor.commit();		
	}
	
	public boolean hasWPSuggestionPromptAlreadyBeenClicked(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode);
		
		return mySharedPreferences.getBoolean("hasWPSuggestionPromptAlreadyBeenClicked", false);		
	}
	
	public void setWPExternalDictionariesCopied(Context context, boolean copied) {
		SharedPreferences.Editor editor = context.getSharedPreferences(GSCS_PREFS, preferencesMode).edit();
		editor.putBoolean("hasWPExternalDictionariesCopied", copied);		
		editor.commit();		
	}
	
	public boolean hasWPExternalDictionariesCopied(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(GSCS_PREFS, preferencesMode);
		
		return mySharedPreferences.getBoolean("hasWPExternalDictionariesCopied", false);		
	}
	
	public void setShareAppNotificationShowed(boolean aShareAppNotificationShowed) {
		this.shareAppNotificationShowed = aShareAppNotificationShowed;
	}
	
	public boolean getShareAppNotificationShowed() {
		return this.shareAppNotificationShowed;		
	}
	
	public boolean isStartWritingBeenSent() {
		return startWritingBeenSent;
	}

	/**
	 * Sets the field and commits at once under the key ending in appVersion, so savePreferences is
	 * not needed for this flag.
	 */
	public void setStartWritingBeenSent(Context aContext) {
		this.startWritingBeenSent = true;
		SharedPreferences.Editor editor = aContext.getSharedPreferences(
				GSCS_PREFS, preferencesMode).edit();
		editor.putBoolean(KEY_START_WRITING_BEEN_SENT + appVersion, true);
		editor.commit();
	}
	
	public boolean isShowCreateThemeFtue() {
		return showCreateThemeFtue;
	}
	
	public void setIsShowCreateThemeFtue(boolean aVal) {
		showCreateThemeFtue = aVal;
	}

	/**
	 * Setter and getter share one name and differ only in their parameters.
	 */
	public void shouldStartFromOnboarding(boolean aYes) {
		this.shouldStartFromOnboarding = aYes;		
	}
	
	public boolean shouldStartFromOnboarding() {
		return this.shouldStartFromOnboarding;
	}

	public String getGeoLocale() {
		return this.geoLocale;
	}

	/**
	 * Unlike most setters, this one commits straight away, since savePreferences does not write
	 * the geo locale key.
	 */
	public void setGeoLocale(Context context, String locale) {
		this.geoLocale = locale;
		SharedPreferences.Editor editor = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode).edit();
		editor.putString(KEY_GEO_LOCALE, this.geoLocale);
		editor.commit();		
	}
	
	public String getCountryCode() {
		return this.countryCode;
	}

	/**
	 * Commits straight away for the same reason; the country code is stored only here.
	 */
	public void setCountryCode(Context context, String countryCode) {
		this.countryCode = countryCode;
		SharedPreferences.Editor editor = context.getSharedPreferences(
				GSCS_PREFS, preferencesMode).edit();
		editor.putString(KEY_COUNTRY_CODE, this.countryCode);
		editor.commit();		
	}

	public long getSumOfCorrectionsCount() {
		return this.sumOfCorrectionsCount;
	}

	/**
	 * The sum is held in memory; savePreferences writes it as a long.
	 */
	public void setSumOfCorrectionsCount(long sum) {
		this.sumOfCorrectionsCount = sum;
	}

	public long getLastFacebookAdsPrefetchTime() {
		return iLastFacebookAdsPrefetchTime;
	}
	
	public  void setLastFacebookAdsPrefetchTime(long aTime) {
		iLastFacebookAdsPrefetchTime = aTime;
	}

	public int getAdsWindowEnableStatus() {
		return adsWindowEnableStatus;
	}

	/**
	 * Held in memory and persisted by the next savePreferences; loadPreferences reads 0 when it
	 * was never stored.
	 */
	public void setAdsWindowEnableStatus(int adsWindowEnableStatus) {
		this.adsWindowEnableStatus = adsWindowEnableStatus;
	}

	public boolean getAdsWindowSettingsTurnedOffBefore() {
		return adsWindowSettingsTurnedOffBefore;
	}

	public void setAdsWindowSettingsTurnedOffBefore(boolean adsWindowSettingsTurnedOffBefore) {
		this.adsWindowSettingsTurnedOffBefore = adsWindowSettingsTurnedOffBefore;
	}
	
	public boolean isSodaUserProfileWasSent() {
		return isSodaUserProfileWasSent;
	}

	public void setSodaUserProfileWasSent(boolean flag) {
		isSodaUserProfileWasSent = flag;
	}

	public int getTranslationsCount() {
		return translationsCount;
	}

	/**
	 * Stored as an int by savePreferences; loadPreferences reads 0 when it was never stored.
	 */
	public void setTranslationsCount(int aCount) {
		this.translationsCount = aCount;
	}
}
