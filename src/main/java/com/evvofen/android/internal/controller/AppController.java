/*
 * Runs a process-wide controller that tracks the app user's account state, install and upgrade
 * events, a trial license and pending in-app popups. init() builds the single instance: it
 * validates the context, settings and app-store source, creates an anonymous server user when no
 * user id is stored, and compares stored version codes to detect a fresh install or an upgrade.
 * Almost all state lives in the Pref store, which methods read, change and then save.
 * Registration, sign-out and service updates run on background threads or async web-service
 * callbacks that write their results back into Pref. getInstance() throws until init() has run.
 */
package com.evvofen.android.internal.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.LearnsinkWS;
import com.evvofen.android.internal.lib.ws.ResellerWS;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.lib.ws.response.RegisterUserResult;
import com.evvofen.android.internal.lib.ws.response.ResellResults;
import com.evvofen.android.internal.lib.ws.response.RestCreateUserResult;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.PackageInstallInfo;
import com.evvofen.android.internal.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppController {
    /**
     * Length of the trial license in days; createLicenseFile turns it into 14 * 86,400,000 =
     * 1,209,600,000 ms, which still fits in an int.
     */
    private static final int DAYS_ALLOWED = 14;
    private static final boolean DBG = false;
    private static final String TAG = AppController.class.getSimpleName();

    /**
     * Subdirectory under the app's private files directory that holds the license file; it is
     * appended to getFilesDir() by each license helper.
     */
    private final static String INNER_LICENSE_FILE_DIRECTORY = "/ginger";

    /**
     * Static, so it is shared by every caller; it is set by either setIsSuperUser overload.
     */
    private static boolean isSuperUser = false;

    /**
     * Cached copy of the stored first-use flag; once it turns false, getShouldShowCpFTUE stops
     * re-reading Pref.
     */
    private static boolean shouldShowCpFTUE = true;
    private static boolean didOverShowedCpFTUE = false;

    private Context context;

    /**
     * The singleton; it is assigned only once, by the private static init, and stays set for the
     * life of the process.
     */
    private static AppController self;

    // members
    private String mobileUserType;
    /**
     * Loaded from a string resource; when true, a successful registration also requests a reseller
     * package once per stored email.
     */
    private boolean setPremiumAfterRegister;
    private UserUsageData iUserUsageData;
    /**
     * Static, and overwritten by the constructor; getAffilateId and getAppstoreSource read it.
     */
    private static String appstoreSource;

    private GingerSettings iSettings;

    private boolean iIsMainActivityAlive;
    private boolean iIsMainActivityStarted;

    private boolean requestingUserId;

    private ShowPopupsHandler iShowPopupsHandler;

    /**
     * Non-null while a version-update thread runs; unsUpdateClientVersion returns early while it
     * is set, and the thread clears it when it ends.
     */
    Thread iUnsClientVersionThread;
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, the minimum gap between version
     * updates unless aNow is passed.
     */
    private final long UPDATE_UNS_DURATION = (1000l * 60 * 60 * 24);
    /**
     * Zero at start, so the first unsUpdateClientVersion call always passes the one-day check.
     */
    private long iLastUnsUpdate;

    /**
     * Limits popups to one per write session; onFinishWriteSession clears it when the session ends
     * outside the page.
     */
    boolean iPopupPresentedInCurrentSession = false;

    /**
     * Ordered queue of pending popups, loaded lazily from Pref; only the head is ever considered
     * for display.
     */
    ArrayList<PopupPresentation> iPopupPresentionsList;

    /**
     * Private c'tor
     * @param aSettings
     */
    private AppController(Context aContext, GingerSettings aSettings, boolean aProductionMode, String aAppstoreSource) {
        // Rejects a null context, a null settings object, or an empty store source before any
        // state is kept. It then reads the premium and user-type resources, starts an
        // anonymous-user request if Pref holds no user id, and records the upgrade check result
        // once for the process.
        if (aContext == null) {
            throw new IllegalArgumentException("Unable to init AppController, aContext == null!");
        }
        if (Utils.isEmpty(aAppstoreSource)) {
            throw new IllegalArgumentException("Unable to init AppController, aAppstoreSource is null or empty!");
        }
        if (aSettings == null) {
            throw new IllegalArgumentException("Unable to init AppController, aSettings is null!");
        }

        context = aContext;
        iSettings = aSettings;
        appstoreSource = aAppstoreSource;

        // read from resources whether the user should automatically get premium after register
        setPremiumAfterRegister = Boolean.parseBoolean(context.getString(R.string.premium_on_register));
        mobileUserType = context.getString(R.string.mobile_user_type);

        iUserUsageData = new UserUsageData(context);

        // init user name
        if (Utils.isEmpty(Pref.getPref().getGingerUserID())) {
            // The cast picks the public callback overload, so no extra work runs on success.
            doCreateAnonymousUser((GingerWSCallback)null);
        }

        // Runs once per process because the constructor runs only once; isAppBeenUpgraded returns
        // this stored result.
        iAppUpgraded = checkForAppUpgrade();
    }

    /**
     * initialize singleton<br/>
     * Should be first called in your first Activity's onCreate()
     *
     * Example:<br/>
     * public void onCreate() {<br/>
     * 	// ...<br/>
     *  AppController.init(this, apiKey);<br/>
     * }
     *
     * @param aContext
     */
    @SuppressWarnings("unused")
	public static void init(Context aContext, String aApiKey) {
        // Wraps the API key in fresh settings and delegates, so the store source still comes from
        // the manifest meta-data.
        GingerSettings settings = new GingerSettings();

        settings.setApiKey(aApiKey);

        init(aContext, settings);
    }

    /**
     * initialize singleton<br/>
     * Should be first called in your first Activity's onCreate()
     *
     * Example:<br/>
     * public void onCreate() {<br/>
     * 	// ...<br/>
     *  AppController.init(this, mySettings);<br/>
     * }
     *
     * @param aContext
     * @param aGingerSettings
     */
    public static void init(Context aContext, GingerSettings aGingerSettings) {
    	// Reads the store source from the manifest meta-data key "appStoreSource". If the package
    	// lookup fails, the value stays null and the constructor then rejects it with
    	// IllegalArgumentException.
    	String appstoreSource = null;
    	
    	try {
    		ApplicationInfo ai = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
    		
    		appstoreSource = ai.metaData.getString("appStoreSource");
    	} catch (PackageManager.NameNotFoundException e) {
			Log.e("GingerBaseActivity", "unable to read appStoreSource form the app's package!");    		
    	}
    	
        init(aContext, aGingerSettings, true, appstoreSource);
    }

    /**
     * Only the first call has any effect; later calls, even with other settings or a different
     * context, return without changing the existing instance. On that first call, themes are set
     * up, the instance is built, Pref is initialised, and the super-user flag, the cached
     * first-use flag and the install time are set in that order.
     */
    private static void init(Context aContext, GingerSettings aSettings, boolean aProductionMode, String aAppstoreSource) {
        if (self == null) {
            SdkThemes.init(aContext);
            self = new AppController(aContext, aSettings, aProductionMode, aAppstoreSource);
            Pref.init(aContext);
            self.setIsSuperUser();
            shouldShowCpFTUE = checkShouldShowCpFTUEFromPrefs(aContext);
            Pref.getPref().setInstallationTime(aContext);
        }
    }

    /**
     * retrieve singleton instance
     * @return
     */
    public static AppController getInstance()  {
        // Fails loudly with NullPointerException rather than returning null, so callers never need
        // to check the result.
        if (self == null) {
            Log.e(TAG, "AppController not initialized - did you forget to call init()?");
            throw new NullPointerException("AppController not initialized - did you forget to call init()?");
        }

        return self;
    }

    /**
     * retrieve current settings of the app
     * @return
     */
    public GingerSettings getGingerSettings() {
        return iSettings;
    }

    /**
     * convenience function for checking singleton existence
     * @return
     */
    public static boolean isInstanceCreated() {
        return (self != null);
    }

    /**
     * Indicates whether the user has an account registered
     * @return
     */
    public boolean isUserRegistered() {
        return Pref.getPref().isUserRegistered();
    }

    /**
     * Indicates whether the user is currently registered or in the middle of the registration process.
     * @return
     */
    public boolean isUserRegisteredOrRegistering() {
        // True for a fully registered user and also while registerUser is in progress, because
        // that method saves the Registering state before its background call starts.
        return (isUserRegistered() || (Pref.getPref().getAppState() == Pref.AppState.Registering));
    }

    /**
     * Clears the first-run flag so that we won't treat the application as if it was the first run
     */
    public void doFirstRun() {
        Pref.getPref().setFirstRun(false);
        Pref.getPref().savePreferences(context);
    }

    /**
     * Indicates whether the user has been provisioned or not
     * @return
     */
    public boolean isUserProvisioned() {
        return Pref.getPref().isUserCreated();
    }

    /**
     * Indicates whether the user is in "provisioned" mode or has been completely registered
     * @return
     */
    public boolean isUserProvisionedOrCompleteRegister() {
        // True only when the user exists and the state is neither Unprovisioned nor Registering;
        // for example, a created user in the middle of registering gives false.
        boolean isUserProvision = false;
        if (Pref.getPref().isUserCreated())  {
            Pref.AppState appState = Pref.getPref().getAppState();
            if (appState != Pref.AppState.Unprovisioned && appState != Pref.AppState.Registering) {
                isUserProvision = true;
            }
        }
        return isUserProvision;
    }

    /**
     * Wraps a plain Runnable as a callback that runs only on success; load, failure and cancel are
     * ignored. The version-update call here repeats the one the inner callback makes, and the
     * repeat returns early while the first update thread is still running.
     */
    private void doCreateAnonymousUser(final Runnable aOnDone) {
        doCreateAnonymousUser(new GingerWSCallback() {
			
			@Override
			public void onSuccess(Object aResponse) {
				unsUpdateClientVersion(true);
				if (aOnDone != null) {
					aOnDone.run();
				}
			}
			
			@Override
			public void onLoad(boolean aLoading) {	}
			
			@Override
			public void onFailure(Throwable ex) {}
			
			@Override
			public void onCancelled() {}
		});
	}
    
    /**
     * Creates the anonymous user asynchronously. On success it stores the returned id as both the
     * current and the anonymous id, moves the state to Provisioned, saves, and starts a forced
     * version update before notifying aCallback. Every callback event is forwarded only when
     * aCallback is non-null.
     */
    public void doCreateAnonymousUser(final GingerWSCallback aCallback) {
        GingerWS ws = new GingerWS(context, iSettings);

        ws.createAnonymousUserAsync(Pref.getPref().getAppVersion(), new GingerWSCallback() {
						
			@Override
			public void onSuccess(Object aResponse) {
				RestCreateUserResult res = (RestCreateUserResult)aResponse;
				
				// setGingerUserId broadcasts user creation when the previous id was empty, so it
				// must run before the anonymous id is stored.
				setGingerUserId(res.getUserID());
				Pref.getPref().setAnonymousUserID(res.getUserID());

				Pref.getPref().setAppState(Pref.AppState.Provisioned);
				Pref.getPref().savePreferences(context);

				unsUpdateClientVersion(true);
				
	            if (aCallback != null) {
					aCallback.onSuccess(aResponse);						
				} 
			}
			
			@Override
			public void onLoad(boolean aLoading) {
				// Mirrors the request's loading state so getRequestingState reports an
				// anonymous-user request as in progress.
				setRequestingState(aLoading);
				if (aCallback != null) {
					aCallback.onLoad(aLoading);
				}
			}
			
			@Override
			public void onFailure(Throwable ex) {
				if (aCallback != null) {
					aCallback.onFailure(ex);						
				}
			}
			
			@Override
			public void onCancelled() {
				if (aCallback != null) {
					aCallback.onCancelled();						
				}
			}
		});
    }

    /**
     * Saves the email, source and Registering state first, so an app restart during the request
     * still sees a registration in progress. The aSettings argument is not used; the controller's
     * own settings go to the request.
     */
    public void registerUser(GingerSettings aSettings, String aEmail, String aSource, Runnable aOnDone) {
        Pref.getPref().setUserEmail(aEmail);
        Pref.getPref().setRegisterSource(aSource);
        Pref.getPref().setAppState(Pref.AppState.Registering);
        Pref.getPref().savePreferences(context);

        doRegisterUser(aEmail, aSource, aOnDone);
    }

    /**
     * Remembers the current id as the recent signed-in id, then clears the email, id and token. If
     * no anonymous id was stored, it drops to Unprovisioned and requests a new anonymous user.
     * Otherwise it restores the anonymous id as Provisioned and, when a token existed, tells the
     * server asynchronously. Purchases are reset and a sign-out broadcast is sent in both cases.
     */
    public void signoutUser() {
        // Read before the token is cleared, because the server sign-out below needs it.
        String userToken = Pref.getPref().getUserToken();
        Pref.getPref().setRecentSignedInUserID(Pref.getPref().getGingerUserID());

        Pref.getPref().setUserEmail("");
        Pref.getPref().setGingerUserID("");
        Pref.getPref().setUserToken("");
        String anonymousUserId = Pref.getPref().getAnonymousUserID();
        if (Utils.isEmpty(anonymousUserId)) {
            // create anonymous User
            Pref.getPref().setAppState(Pref.AppState.Unprovisioned);
            Pref.getPref().savePreferences(context);
            doCreateAnonymousUser((GingerWSCallback)null);
        } else {
            Pref.getPref().setGingerUserID(anonymousUserId);
            Pref.getPref().setAppState(Pref.AppState.Provisioned);
            Pref.getPref().savePreferences(context);
            if (Utils.hasContent(userToken)) {
                signOut(userToken);
            }

        }

        PurchasesManager.onLogout(context);

        BroadcastUtils.sendUserSignedOut(context);
    }

    /**
     * Runs the blocking registration on a new thread and marks the requesting state for its whole
     * run. The catch restores the earlier state only while it is still Registering. A failure
     * after the state became Registered, such as in the Learnsink call, is only logged, so aOnDone
     * never runs twice.
     */
    private void doRegisterUser(final String aEmail, final String aSource, final Runnable aOnDone) {
        Thread thread = new Thread(new Runnable() {	@Override public void run() {
            Utils.setThreadName(this);

            try {
                setRequestingState(true);
                GingerWS ws = new GingerWS(context, iSettings);

                RegisterUserResult res = ws.registerUser(aEmail, aSource, mobileUserType);

                // Captured before the new id is stored, so sendGingerUserCreationIfNeeded can tell
                // that this is the first user id on the device.
                String previousUserID = Pref.getPref().getGingerUserID();

                Pref.getPref().setGingerUserID(res.getUserID());
                Pref.getPref().setRecentSignedInUserID(res.getUserID());

                Pref.getPref().setAppState(Pref.AppState.Registered);
                Pref.getPref().savePreferences(context);

                sendGingerUserCreationIfNeeded(previousUserID);

                if (setPremiumAfterRegister) {
                    try {
                        // The premium grant is tied to the first registered email: once an email
                        // is stored here, later registrations skip the reseller call.
                        String previouseEmailAddress = Pref.getPref().loadResellForPackageEmailAccount(context);
                        if (Utils.isEmpty(previouseEmailAddress)) {
                            doResellForPackage(aEmail, "a74d257b-000e-4517-89bf-a21300cbbba8");
                            Pref.getPref().saveResellForPackageEmailAccount(aEmail, context);
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG, "Requesting premium from reseller ws failure !", ex);
                    }
                }

                // aOnDone runs before the Learnsink call. If registration fails, the catch block
                // restores the earlier state and runs it; finally clears the requesting state.
                if (aOnDone != null) {
                    aOnDone.run();
                }

                // Register user in Learnsink
                LearnsinkWS lsWs = new LearnsinkWS();
                lsWs.userRegister();
            } catch (Throwable e) {
                // registration failed; the requesting state is reset below
                Log.e(TAG, "Registration failed !", e);
                if (Pref.getPref().getAppState() == Pref.AppState.Registering) {
                    // Falls back to Provisioned when a user was already created, otherwise to
                    // Unprovisioned; for example, a device that had an anonymous user returns to
                    // Provisioned.
                    Pref.getPref().setAppState(Pref.getPref().isUserCreated() ? Pref.AppState.Provisioned : Pref.AppState.Unprovisioned);
                    Pref.getPref().savePreferences(context);
                    if (aOnDone != null) {
                        aOnDone.run();
                    }
                }
            } finally {
                setRequestingState(false);
            }
        }}); thread.start();
    }

    /**
     * Makes a blocking reseller call and returns its result whether or not success is set; any
     * exception goes to the caller.
     */
    protected ResellResults doResellForPackage(String aEmail, String aPackageId) throws Throwable {
        ResellerWS ws = new ResellerWS();

        ResellResults retVal = ws.resell(aEmail, aPackageId);
        if (!retVal.success) {

        }

        return retVal;
    }

    /**
     * Set once by the constructor; null means no upgrade was detected in this process.
     */
    private UpgradeInfo iAppUpgraded;

    /**
     * Used to determine whether the user upgraded his application
     * Returns <b>null</b> if version has not been upgraded.
     * @return
     */
    public UpgradeInfo isAppBeenUpgraded() {
        return iAppUpgraded;
    }

    /**
     * This function checks whether the current version of the application is newer
     * than the last time it was running.
     *
     * @return
     */
    private UpgradeInfo checkForAppUpgrade() {
        // Compares the current version code with the one stored at the last run. Stored 0 means
        // nothing was stored, so it is a fresh install. Any other difference is an upgrade, for
        // example stored 120 and current 130 gives UpgradeInfo(120, 130). Equal codes return null
        // and save nothing.
        UpgradeInfo retVal = null;

        int currCode = Pref.getPref().getAppVersionCode();
        String currName = Pref.getPref().getAppVersion();

        int lastCode = Pref.getPref().getLastAppVersionCode();

        PackageInstallInfo info = new PackageInstallInfo(getApplicationContext());

        if (lastCode != currCode) {
            if (lastCode != 0) {
                // application was upgraded!
                retVal = new UpgradeInfo();
                retVal.oldVersionCode = lastCode;
                retVal.newVersionCode = currCode;

                Pref.getPref().setAfterUpgrade(true);
                Pref.getPref().registerToTriggerUpgradeDialog(context, 11);

                // Runs before setLastAppVersion below, so getLastAppVersion still returns the
                // previous version name.
                onAppUpgrade(Pref.getPref().getLastAppVersion(), Pref.getPref().getAppVersion(),
                        false,
                        info);
            } else {
                //first install
                onAppFreshInstall(Pref.getPref().getAppVersion(),
                        true,
                        info);
            }

            // Stores the new code only after the install or upgrade handlers ran; on the next
            // launch the codes match and no event fires again.
            Pref.getPref().setLastAppVersionCode(currCode);
            Pref.getPref().setLastAppVersion(currName);

            // an upgraded app is no longer a first install
            if (retVal != null) {
                Pref.getPref().setIsFirstInstall(false);
            }
            Pref.getPref().savePreferences(context);
        }

        return retVal;
    }

    /**
     * Sends the install event to BI and usage tracking, marks onboarding to start on the first
     * activation, and optionally sends an install alert. The currCode parameter receives the
     * version name.
     */
    private void onAppFreshInstall(String currCode, boolean aIsFirstAppActivation, PackageInstallInfo aInstallInfo) {
        // register to Ginger's BI
        BIEvents.sendInstallationEvent(context, currCode, aIsFirstAppActivation, aInstallInfo);

        // The version name becomes the event label before dispatch.
        iUserUsageData.onInstallation.setEventLabel(currCode);
        iUserUsageData.onInstallation.dispatchEvent();

        // Determine if onBoarding pages will be displayed on the first app activation

        Pref.getPref().shouldStartFromOnboarding(true);
        // Saved right away so the onboarding flag survives even if the app stops before the
        // version code is saved.
        Pref.getPref().savePreferences(context);

        if (Definitions.REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK) {
            HashMap<String, String> data = new HashMap<String, String>();
            SplunkAlert.getInstance().sendAlertImmediately("appInstall", data);
        }

        iUserUsageData.onAppInstall();
    }

    /**
     * Reports the upgrade through BI, two usage events and an optional alert that includes the
     * previous version name.
     */
    private void onAppUpgrade(String lastCode, String currCode, boolean aIsFirstAppActivation, PackageInstallInfo aInstallInfo) {
        BIEvents.sendUpgradeEvent(context, lastCode, currCode, aIsFirstAppActivation, aInstallInfo);

        iUserUsageData.onAppUpgrade.setEventLabel(currCode).dispatchEvent();
        iUserUsageData.OnUpgrade.setEventLabel(currCode);
        iUserUsageData.OnUpgrade.dispatchEvent();

        if (Definitions.REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("lastVersion", lastCode);
            SplunkAlert.getInstance().sendAlertImmediately("appUpgrade", data);
        }

        iUserUsageData.onAppUpgeade();
    }

    /**
     * The limit is one, so this is true only while the stored click count is below 1, that is,
     * before the first recorded click.
     */
    public boolean enableRephraseFTUE() {
        int rephraseFTUEClickedCount = Pref.getPref().getRephraseFTUEClickedCount();
        int maxTimeToShowInFTUE = 1;
        boolean bRes = rephraseFTUEClickedCount < maxTimeToShowInFTUE;
        return (bRes);
    }

    /**
     * Turns spaces in the store source into underscores; a source of "My Store" becomes
     * "My_Store".
     */
    public String getAffilateId() {
        return appstoreSource.replace(' ', '_');
    }

    public String getAppstoreSource() {
        return appstoreSource;
    }

    /**
     * A resource value of "no" or "false" turns premium offers off. Otherwise the first call
     * writes a 14-day license file, marks it written and returns false. Calls while the file is
     * valid return false. The first call after expiry deletes the file and returns true, and later
     * calls also return true because the file is gone and the written flag is set.
     */
    public boolean shouldGoPremium() {
        String useLicense = context.getResources().getString(R.string.ginger_sdk_use_license);
        if (useLicense.equals("no")
                || useLicense.equals("false")) {
        	return false;
        }

        if (licenseFileExists()) {
            if (!licenseFileIsValid()) {
            	eraseLicenseFile();
            } else {
            	return false;
            }
        } else {
            // make sure we use license only once - even if the user erases it.
            if (Pref.getPref().isLicenseFileWritten() != true) {
            	createLicenseFile();
            	Pref.getPref().setIsLicenseFileWritten(true);
            	return false;
            }
        }

        return true;
	}

	/**
	 * Builds the same path as createLicenseFile and licenseFileExists, so the three helpers stay
	 * in step; a failed delete is ignored.
	 */
	private void eraseLicenseFile() {
		File sdCard = context.getFilesDir();
		String licenseFileName = context.getResources().getString(R.string.license_file_name);

		File licenseFile = new File(sdCard.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY + "/" + licenseFileName);
		licenseFile.delete();
	}

	/**
	 * Writes the expiry time, now plus DAYS_ALLOWED in ms, as 8 big-endian bytes. Open and write
	 * errors are only printed, which leaves no file or an empty one.
	 */
	private void createLicenseFile() {
		File sdCard = context.getFilesDir();
		File licenseFileDir = new File (sdCard.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY);
		licenseFileDir.mkdirs();
		final String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File file = new File(licenseFileDir, licenseFileName);
		FileOutputStream f;
		try {
			f = new FileOutputStream(file);
			
			final Calendar c = Calendar.getInstance();
			final long epochNow = c.getTimeInMillis();
			final long licensePeriod = 1000 * 60 * 60 * 24 * DAYS_ALLOWED;
			
			long epochEndTime = epochNow + licensePeriod;
			
			byte[] array = longToByteArray(epochEndTime);
                        
			try {
				f.write(array);
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Reads 8 bytes as a long, big-endian by default and little-endian when asked; the license
	 * check passes false to match longToByteArray.
	 */
	public static long byteArrayToLong(byte[] buff, boolean littleEdian) {
		assert(buff.length == 8);
		
		ByteBuffer bb = ByteBuffer.wrap(buff);

		if (littleEdian) {
		        bb.order(ByteOrder.LITTLE_ENDIAN);
		}
			    
		return bb.getLong();
	}

	/**
	 * Writes the long in the buffer's default big-endian order, so longToByteArray then
	 * byteArrayToLong with false round-trips the same value.
	 */
	public static byte[] longToByteArray(long ul) {
	 	byte[] buff = new byte[8];
	
	 	ByteBuffer.wrap(buff).asLongBuffer().put(ul);
	
	 	return buff;
	}

	/**
	 * Valid only while the current time is before the stored expiry. If the file cannot be opened,
	 * time stays 0 and the check fails. Bytes not filled by the read stay zero in the 8-byte
	 * array.
	 */
	private boolean licenseFileIsValid() {
		File sdCard = context.getFilesDir();
		
		File licenseFileDir = new File (sdCard.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY);
		
		String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File file = new File(licenseFileDir, licenseFileName);
		FileInputStream f;

		long time = 0;
		try {
			f = new FileInputStream(file);
			byte[] array = new byte[8];
				
			try {
				f.read(array);	
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			time = byteArrayToLong(array, false);			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			final Calendar c = Calendar.getInstance();
			final long currentTime = c.getTimeInMillis();
			
			return (currentTime < time);		
	}

	/**
	 * Checks only for existence, so an empty or truncated file still counts as present and is then
	 * judged by licenseFileIsValid.
	 */
	private boolean licenseFileExists() {
		File sdCard = context.getFilesDir();
        String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File license = new File(sdCard.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY + "/" + licenseFileName);

		return (license.exists());
	}

	/**
	 * Requires sign-in only when the mandatory-registration resource parses as true and the user
	 * is not signed in yet.
	 */
	public boolean shouldSignin() {
        boolean res = (Boolean.parseBoolean(context.getString(R.string.enable_mandatory_registration)) &&
                !Pref.getPref().isUserSignedIn());
        return res;
    }

    /**
     * Set by the anonymous-user and registration flows, which may run on other threads.
     */
    private synchronized void setRequestingState(boolean aRequesting) {
        requestingUserId = aRequesting;
    }

    public boolean getRequestingState() {
        return requestingUserId;
    }

    /**
     * Sends the token for server sign-out asynchronously; only a failure is acted on, by logging
     * it.
     */
    private void signOut(String userToken) {
        GingerWS ws = new GingerWS(context, iSettings);

        ws.signOutAsync(userToken, new GingerWSCallback() {
			@Override public void onSuccess(Object aResponse) {}
			@Override public void onLoad(boolean aLoading) {}
			@Override public void onCancelled() {}
			
			@Override 
			public void onFailure(Throwable ex) {
				 Log.w(TAG, "Error while signing out !", ex);
			}
		});
    }

    /**
     * Makes one attempt; a failure is not retried.
     */
    public void unsUpdateClientVersion(boolean aNow) {
        unsUpdateClientVersion(aNow, 1);
    }

    /**
     * Starts at most one update thread at a time. It runs only when aNow is true or a day has
     * passed since the last success, and only when an APID is stored. With aAttempts 3, a failure
     * waits 5 s before retrying, for up to three tries; with 1 there is no wait. An interrupt
     * during the wait stops the retries.
     */
    public synchronized void unsUpdateClientVersion(final boolean aNow, final int aAttempts) {
        if (iUnsClientVersionThread != null) return;

        if (aNow) {
            // Resetting to 0 makes the one-day check below pass at once.
            iLastUnsUpdate = 0;
        }

        if ((iLastUnsUpdate + UPDATE_UNS_DURATION) > System.currentTimeMillis())  return;

        if (Pref.getPref().getAPID() == null) {
            return;
        }

        iUnsClientVersionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.setThreadName(this);

                boolean successToUpdate = false;
                int attempts = aAttempts;
                UnsWS unsWs = new UnsWS();

                do {
                    try {
                        unsWs.updateClientVersion();
                        iLastUnsUpdate = System.currentTimeMillis();
                        successToUpdate = true;
                        break;
                    } catch (Throwable e) {
                        attempts--;

                        if (attempts > 0) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                iUnsClientVersionThread = null;
                                break;
                            }
                        }
                    }
                } while ((attempts > 0) && (iUnsClientVersionThread != null));

                // Sent after the retry loop whether or not the update succeeded.
                UnsWS.sendMobileCountry();

                // Mobile registration is sent once per install, and only after a successful update
                // for a signed-in user; an error leaves the sent flag unset, so a later run tries
                // again.
                if ((!Pref.getPref().isMobileRegisterBeenSent()) && successToUpdate && Pref.getPref().isUserSignedIn()) {
                    try {
                        unsWs.mobileRegister();
                        unsWs.mobileRegistration();
                        Pref.getPref().setMobileRegisterBeenSent();
                        Pref.getPref().savePreferences(context);
                    } catch (Throwable e) {
                    }
                }

                // Clearing the field lets the next unsUpdateClientVersion call start a new thread.
                iUnsClientVersionThread = null;
            }
        });

        iUnsClientVersionThread.start();
    }

    /**
     * After a 2 s pause on a new thread, reports the keyboard as "setDefault" when it is the
     * default input method, otherwise "enable" when it is enabled, otherwise "disable". Errors are
     * dropped, and nothing is sent without an APID.
     */
    public synchronized void unsSendMobileKeyboardStatus() {
        if (Pref.getPref().getAPID() == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.setThreadName(this);

                try {
                    Thread.sleep(2000);

                    String kbdStatus = "disable";

                    if (InputMethodUtils.isDefault(context)) {
                        kbdStatus = "setDefault";
                    } else if (InputMethodUtils.isEnabled(context)) {
                        kbdStatus = "enable";
                    }

                    UnsWS unsWs = new UnsWS();

                    unsWs.mobileKeyboardEvent(kbdStatus);

                } catch (Throwable e) {
                }
            }
        });

        thread.start();
    }

    /**
     * Counts each feature use and may show the popup at the head of the queue once the count
     * reaches its showAfter. If a popup was already shown this session, or showing fails, every
     * entry is deferred by one use. For example, a head at 5 with count 5 and a popup already
     * shown moves to 6 and is tried again on the next use.
     */
    public void onFeatureUsage() {
        int currentEventCounter = Pref.getPref().getFeatureUsageCount();
        // The count is saved before the queue is loaded, so uses are counted even when the queue
        // cannot be read.
        Pref.getPref().setFeatureUsageCount(++currentEventCounter);
        Pref.getPref().saveFeatureUsageCount(context);

        if (initPopupPresentationSession() == false) return;
        if (iPopupPresentionsList.size() == 0) return;

        PopupPresentation nextPopup = iPopupPresentionsList.get(0);

        // Entries with showAfter 0 or less are never shown and stay at the head.
        if (nextPopup.showAfter > 0) {
            if (currentEventCounter >= nextPopup.showAfter) {
                if (iPopupPresentedInCurrentSession) {
                    deferPresentation();
                } else {
                    if (presentPopupWithType(nextPopup.popupType)) {
                        iPopupPresentedInCurrentSession = true;
                        removeFirstItemInStack();
                    } else {
                        deferPresentation();
                    }
                }
            }
        }

        savePopupPresentationSession();
    }

    /**
     * Removes every queued entry of type 1, the rate-us popup, once the user approves it.
     */
    public void onRateUsPopupApproved() {
        removePopupOfType(1);
    }
    
	/**
	 * Removes every queued entry of type 0, the share-app popup.
	 */
	public void onShareAppPopupApproved() {
        removePopupOfType(0);
	}

    /**
     * Stores the queue as indented JSON objects with showAfter and popupType. A null queue stores
     * an empty string; a serialisation error is logged and also stores an empty string.
     */
    private void savePopupPresentationSession() {
        String data = "";

        if (iPopupPresentionsList != null) {
            try {
                JSONArray myArr = new JSONArray();

                for (PopupPresentation nextPopup : iPopupPresentionsList) {
                    myArr.put(nextPopup.toJSONObject());
                }

                data = myArr.toString(3);
            } catch (Throwable ex) {
                Log.w(TAG, "Unable to save PopupPresentationSession !", ex);
            }
        }

        Pref.getPref().setPopupPresentationData(data);
        Pref.getPref().savePreferences(context);
    }

	/**
	 * Raises every entry by one, not just the head, so the gaps between queued popups stay the
	 * same.
	 */
	private void deferPresentation() {
        for (PopupPresentation nextPopup : iPopupPresentionsList) {
            nextPopup.showAfter++;
        }
	}

    public void setShowPopupsHandler(ShowPopupsHandler aHandler) {
        iShowPopupsHandler = aHandler;
    }

    /**
     * Requires a handler. Type 1 counts as shown as soon as a handler is set, without calling it;
     * type 0 asks the handler to show the share popup and uses its answer. Any other type returns
     * false.
     */
    private boolean presentPopupWithType(int popupType) {
        boolean retVal = false;

        if (iShowPopupsHandler != null) {
            if (popupType == 1) { //rate us
                retVal = true;
            } else if (popupType == 0) { // share app
                retVal = iShowPopupsHandler.onShowShareAppPopup();
            }
        }

        return retVal;
    }

    /**
     * Does nothing on a null or empty queue.
     */
    private void removeFirstItemInStack() {
        if ((iPopupPresentionsList == null) || (iPopupPresentionsList.size() <= 0)) {
            return;
        }

        iPopupPresentionsList.remove(0);
    }

    /**
     * Returns without saving if the queue cannot be loaded.
     */
    private void removePopupOfType(int aPopupType) {
        if (initPopupPresentationSession() == false) return;

        // loop over to remove item
        for (int i = 0; i < iPopupPresentionsList.size(); i++) {
            PopupPresentation nextPopup = iPopupPresentionsList.get(i);

            if (nextPopup.popupType == aPopupType)  {
                iPopupPresentionsList.remove(i);
                // Stepping back after a removal keeps the index on the element that shifted into
                // place, so two matching entries side by side are both removed.
                i--; // makes sure we catch all items
            }
        }

        savePopupPresentationSession();
    }

    /**
     * Loads the queue once and reuses it afterwards. Stored JSON is parsed when present. Otherwise
     * the default queue is built from the parallel arrays Definitions.ShowAfter and PopupTypes,
     * matched by index. Returns false only when the stored data fails to parse, so callers skip
     * their work.
     */
    private boolean initPopupPresentationSession() {
        if (iPopupPresentionsList == null) {
            String data = Pref.getPref().getPopupPresentationData();

            if (Utils.hasContent(data)) {
                JSONArray myArr = null;

                try {
                    myArr = new JSONArray(data);
                    iPopupPresentionsList = new ArrayList<PopupPresentation>();

                    for (int i = 0; i < myArr.length(); i++) {
                        JSONObject obj = (JSONObject)myArr.get(i);

                        iPopupPresentionsList.add(new PopupPresentation(obj));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to read PopupPresentationData into JSONArray()\nData: " + data, e);
                    return false;
                }
            } else {
                iPopupPresentionsList = new ArrayList<PopupPresentation>();

                for (int i = 0; i < Definitions.PopupTypes.length; i++) {
                    iPopupPresentionsList.add(new PopupPresentation(Definitions.ShowAfter[i], Definitions.PopupTypes[i]));
                }
            }
        }

        return true;
    }

    /**
     * Clears the per-session popup limit only when the session ends outside the page; usage data
     * is saved in both cases.
     */
    public void onFinishWriteSession(boolean aIsInsideGingerPage) {
        if (aIsInsideGingerPage == false) {
            iPopupPresentedInCurrentSession = false;
        }

        iUserUsageData.save();
    }

	public boolean isTablet() {
        return (Utils.isTabletLarge(context));
	}

	public String getPackageName() {
		return context.getPackageName();
	}
	
	/**
	 * Updates the id, the recent signed-in id and the theme only when the id actually changes. The
	 * creation broadcast check runs in every case, and it fires only when the previous id was
	 * empty.
	 */
	public void setGingerUserId(String userId) {
        String previousUserID = Pref.getPref().getGingerUserID();

        if (userId.equals(previousUserID) == false) {
            Pref.getPref().setGingerUserID(userId);
            Pref.getPref().setRecentSignedInUserID(userId);
            ThemeProvider.userChanged(context);
        }

        sendGingerUserCreationIfNeeded(previousUserID);
	}

    /**
     * Fires only on the move from no user id to a non-empty one, for example when the first
     * anonymous or registered id is stored.
     */
    private void sendGingerUserCreationIfNeeded(String recentUserID) {
        if (Utils.isEmpty(recentUserID) && Utils.hasContent(Pref.getPref().getGingerUserID())) {
            // first time we get a ginger user, notify other apps
            BroadcastUtils.sendGingerUserCreation(context);
        }
    }

    public UserUsageData getUserUsageData() {
        return iUserUsageData;
    }

    /**
     * Sets the flag for one fixed signed-in account email, or otherwise for one fixed package
     * name; in any other case it ends false.
     */
    public void setIsSuperUser() {
        isSuperUser = Pref.getPref().getUserEmail().equals("qa.account@example.com") && Pref.getPref().isUserSignedIn();

        if (isSuperUser == false) {
            isSuperUser = context.getPackageName().equals("org.draterio.pckeyboard");
        }
    }

    public void setIsSuperUser(boolean aSuperUser) {
        isSuperUser = aSuperUser;
    }

    public boolean getIsSuperUser() {
        return isSuperUser;
    }
    
    /**
     * Reads the stored flag through Pref; static so the static init can use it before any instance
     * method runs.
     */
    private static boolean checkShouldShowCpFTUEFromPrefs(Context aContext) {
        return Pref.getPref().getShouldShowCpFTUE(aContext);
    } 

    /**
     * While the cached flag is true, Pref is read again on every call. Once it reads false the
     * cache stays false and Pref is not read again in this process.
     */
    public boolean getShouldShowCpFTUE(Context aContext) {
        boolean res = false;
        
        if (shouldShowCpFTUE) {
            shouldShowCpFTUE = checkShouldShowCpFTUEFromPrefs(aContext);
            res = shouldShowCpFTUE;
        }
        
        return res;
    }

    /**
     * Counts down a stored counter. While it is 1 or more, each call stores one less and returns
     * false; once it is below 1 the static flag latches and every later call returns true. A
     * stored 2 gives false, false, then true.
     */
    public boolean getDidOverShowedCpFTUE(Context context) {
        if (didOverShowedCpFTUE == false) {        	
        	int counter = Pref.getPref().getDidOverShowedCpFTUE(context);
        
        	if (counter < 1) {
        		didOverShowedCpFTUE = true;
        	} else {
        		--counter;
            	Pref.getPref().setDidOverShowedCpFTUE(context, counter);
        		
            	return false;
        	}
        }
        
        return true;
    }

    public boolean isMainActivityAlive() {
        return iIsMainActivityAlive;
    }

    public void setIsMainActivityAlive(boolean aIsAlive) {
        iIsMainActivityAlive = aIsAlive;
    }

    public boolean isMainActivityStarted() {
        return iIsMainActivityStarted;
    }

    public void setIsMainActivityStarted(boolean aIsStarted) {
        iIsMainActivityStarted = aIsStarted;
    }

    private int iLastFragmentCommand = -1;

    public void setLastFragmentCommand(int aOpenningCommand) {
        iLastFragmentCommand = aOpenningCommand;
    }

    public int getLastFragmentCommand() {
        return iLastFragmentCommand;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /**
     * One queued popup: the feature-use count at which it may show and its type, 1 for rate-us and
     * 0 for share-app. The JSON keys used here must match the keys in the saved queue data.
     */
    private class PopupPresentation {
        int showAfter;
        int popupType;

        public PopupPresentation(int showAfter, int popupType) {
            this.showAfter = showAfter;
            this.popupType = popupType;
        }

        /**
         * Throws JSONException when either key is missing or not a number;
         * initPopupPresentationSession catches that and reports the queue as unreadable.
         */
        public PopupPresentation(JSONObject obj) throws JSONException {
            this.showAfter = obj.getInt("showAfter");
            this.popupType = obj.getInt("popupType");
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject retVal = new JSONObject();

            retVal.put("showAfter", this.showAfter);
            retVal.put("popupType", this.popupType);

            return(retVal);
        }
    }

    /**
     * Old and new version codes recorded when checkForAppUpgrade finds a changed, non-zero stored
     * code.
     */
    public static class UpgradeInfo {
        public int oldVersionCode;
        public int newVersionCode;
        /**
         * Compares only the first two digits of each code; old 10503 and new 11001 give 10 and 11,
         * so it is a major update. A code shorter than two digits throws inside the try and yields
         * false.
         */
        public boolean isMajorUpdate(){
        	try {
        		String oldCode = String.valueOf(oldVersionCode).substring(0, 2);
        		String currentCode = String.valueOf(newVersionCode).substring(0, 2);
        		int oldCodeInt = Integer.parseInt(oldCode);
        		int currentCodeInt = Integer.parseInt(currentCode);
        		if( currentCodeInt > oldCodeInt) {
        			return true;
        		}
        		return false;
        	}catch(Exception ex){}
			return false;
        	
        }
    }
}
