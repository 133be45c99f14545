/*
 * Hosts the app's main screen. It starts the shared controller and preferences, builds a toolbar
 * layout with a frame whose id the code assigns, and adds a MainFragment only after that frame's
 * first layout pass. Lifecycle callbacks, activity results, focus changes, sign-in, swipes and
 * back presses are forwarded to that fragment and its current child fragments. On resume it either
 * hands off to tutorial, onboarding or keyboard-setup screens, or arms a keyboard check that runs
 * on the next window focus. A static reference to the latest instance and a local finish broadcast
 * let other code reach or close it.
 */
package com.evvofen.android.app.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.evvofen.android.app.AppData;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.ForceKbOnPage;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.app.ui.KeyboardVisibilityDetector;
import com.evvofen.android.app.ui.QuickTourDialog;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.result.GetFavoritesResult;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ui.UpgradingUsersDialog;
import com.evvofen.android.internal.lib.ws.GingerStoreWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.MemoryLeaksUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.TimeMeasure;
import com.evvofen.android.internal.view.slider.SliderAnimationObject;
import com.evvofen.android.internal.view.slider.SliderView;
import com.evvofen.android.keyboard.RetentionManager;
import com.evvofen.android.keyboard.ui.InstallationWizardActivity;
import com.evvofen.android.page.R;

import java.util.HashMap;
import java.util.List;

import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.ginger.PopupManager;

public class MainActivity extends GingerBaseActivity implements GeneralTrackerListener {
	/**
	 * Built in onCreate and fed every touch from dispatchTouchEvent, so swipes are detected before
	 * child views see the events.
	 */
	private GestureDetector iGestureDetector;
	/**
	 * Holds the most recently created instance. onDestroy clears it only when it still points to
	 * the instance being destroyed, so a newer instance created first is not lost.
	 */
	private static MainActivity sMainActivity;

	/**
	 * Reuses the existing main fragment for a relaunch intent; if the fragment is not yet added,
	 * the intent is dropped here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MainFragment f = getMainFragment();
		if (f != null) {
			f.setIntentCmd(intent);
			f.handleIntent(intent);
			f.setCloseAppOnDone(false);
		}
	}

	/**
	 * Creates the callback manager lazily for callers that may run before onCreate; onCreate
	 * replaces it with a fresh one on every creation.
	 */
	public static CallbackManager getFacebookCallback() {
		if (facebookCallback == null) {
			facebookCallback = CallbackManager.Factory.create();
		}
		return facebookCallback;
	}

	private static CallbackManager facebookCallback;
	/**
	 * The bundle given to onCreate, kept because super.onCreate receives null; fragments read it
	 * back through getSavedInstanceState.
	 */
	private Bundle iSavedInstanceState;
	private boolean iFromNotification;
	private boolean iOpenedFromUpgradePopup;
	private MainFragment iMainFragment;
	private boolean iInstallationWizardActivityOpened;
	private boolean iIsActivityRunning;
	private Handler iHandler = new Handler();
	private KeyboardVisibilityDetector iKeyboardVisibilityDetector;
	/**
	 * Captured once, on the frame's first global layout, so later size changes are not reflected
	 * here.
	 */
	private int iContentViewHeight;
	private static final boolean DBG = false;
	private static final String TAG = MainActivity.class.getSimpleName();
	private QuickTourDialog iQuickTourDialog;
	private BroadcastReceiver iFinishBroadcastReceiver;
	private boolean iIgnoreOnboardingAndEnableKeyboard;
	private boolean iCameFromDialog = false;
	/**
	 * Set in onResume only when no redirect happened, and passed to ForceKbOnPage on each focus
	 * change.
	 */
	private boolean iCheckKeyboardOnGetFocus = false;
	/**
	 * Reset in onCreate and onResume, so a value set by a dialog lasts only until the next resume.
	 */
	private boolean iPressedOKOnDialogForBI = false;
	private TimeMeasure timeMeasure = new TimeMeasure();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {		
		
		sMainActivity = this;
		if (savedInstanceState != null) {
			// A missing key reads as 0, which is taken to mean no saved mode, so the window's
			// default is kept.
			int mode = savedInstanceState.getInt("softInputMode");
			if (mode != 0) {
				getWindow().setSoftInputMode(mode);
			}
		}

		iSavedInstanceState = savedInstanceState;
		
		iPressedOKOnDialogForBI = false;

        // Passing null stops the framework from restoring earlier fragments; setInitialFragment
        // always adds a new MainFragment, and saved state reaches it through iSavedInstanceState
        // instead.
        super.onCreate(null);

		// Runs before the layout is set so the controller and preferences exist for everything
		// below.
		startGingerComponents();
		AppController.getInstance().setIsMainActivityAlive(true);
		RetentionManager.clearRetentionNotification(this);
		Intent i = getIntent();
		iOpenedFromUpgradePopup = i.getBooleanExtra("opened-from-upgrade-popup", false);
		iFromNotification = i.getBooleanExtra("FromNotification", 
				false);

		boolean shouldIgnoreOnboardingAndEnableKeyboard = i.getBooleanExtra("ignore-onboarding-and-enable-keyboard", false);
		setIgnoreOnboardingAndEnableKeyboard(shouldIgnoreOnboardingAndEnableKeyboard);

		AppLogic.init(getApplicationContext());

		// load app data
		AppData.getInstance().load(this);

        Utils.forcePortraitOnMobileNotPhablet(this, false);

		// Created in code with CONTENT_VIEW_ID and placed inside content_frame; getContentView and
		// the fragment transaction both find it by that id.
		final FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		this.setContentView(R.layout.fragment_main);

        FrameLayout fl = (FrameLayout) findViewById(com.evvofen.android.page.R.id.content_frame);
		fl.addView(frame);
		((Toolbar)findViewById(R.id.main_fragment_toolbar)).setTitle("");
		this.setSupportActionBar(((Toolbar) findViewById(R.id.main_fragment_toolbar)));
		iGestureDetector = new GestureDetector(this, new SwipeGestureDetector());

        final ViewTreeObserver vto = frame.getViewTreeObserver();
        if (vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first call, so onContentViewCreated and
                    // the fragment commit run only once, after the frame has a measured size.
                    Utils.removeOnGlobalLayoutListener(frame,this);
                    onContentViewCreated();
                }
            });
        }


		// Replaces any manager made earlier by getFacebookCallback; onActivityResult relies on
		// this one being non-null.
		MainActivity.facebookCallback = CallbackManager.Factory.create();

		IntentFilter finishFilter = new IntentFilter();
		finishFilter.addAction("com.gingerkeyboard.FINISH_ACTIVITIES");
		// Registered only with the local broadcast manager, so only senders inside this app can
		// close the activity; overridePendingTransition(0, 0) suppresses the exit animation.
		iFinishBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				MainActivity.this.finish();
				MainActivity.this.overridePendingTransition(0, 0);				
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(iFinishBroadcastReceiver, finishFilter);
	}

	@Override
	protected void onStart() {
		// onStart and onStop are paired: the popup context, store toasts and preferred language
		// are set only while the activity is visible and released or nulled when it stops.
		super.onStart();
		AppController.getInstance().setIsMainActivityStarted(true);
		PopupManager.getInstance().initAppContext( this);
		GingerStoreManager.getInstance(this).enableToastsDisplaying(true);
		
		Pref.getPref().setPreferedGingerLaguage( AppData.getInstance().getPreferedLanguage(this));
		Pref.getPref().changeUpgradingUserPrefs(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppController.getInstance().setIsMainActivityStarted(false);
		PopupManager.getInstance().releaseAppContext();
		PopupManager.getInstance().dismissPopups();
		GingerStoreManager.getInstance(this).enableToastsDisplaying(false);
		
		Pref.getPref().setPreferedGingerLaguage( null);
	}

	@Override
	public void onActivityResult(int requestCodeIn, int resultCodeIn, Intent IIntent) {
		// The keyboard-setup result counts as success when the result is OK and either the
		// returned intent does not set TryGingerKeyboard to false or this IME is already the
		// default. For example, RESULT_OK with a null intent still succeeds only if the IME is
		// default.
		if (requestCodeIn == Definitions.ACTIVITY_RESULT_CODE_INSTALL_KB) {
			if (resultCodeIn == RESULT_OK
                    && ((IIntent!=null
                        && IIntent.getBooleanExtra("TryGingerKeyboard", true))
                        || InputMethodUtils.isDefault(this)) ) {
                if (iMainFragment!=null && iMainFragment.getEditorFragment()!=null) {
                    iMainFragment.getEditorFragment().setOpenInEditMode(true);
                }
			}
			else {
				// If setup failed and the IME is still not default, the activity closes instead of
				// showing the editor.
				if (!InputMethodUtils.isDefault(this)) {
					finish();
				}
			}
		}
		else {
			// Every other request code goes to the main fragment first and then to the login
			// callback manager.
			if (iMainFragment != null) {
				iMainFragment.onActivityResult(requestCodeIn, resultCodeIn, IIntent);
			}

			MainActivity.facebookCallback.onActivityResult(requestCodeIn, resultCodeIn, IIntent);
		}

	}

	protected void onContentViewCreated() {
		// Called from the first global layout, so the height read here is the measured size, not
		// 0.
		iContentViewHeight = this.getContentView().getHeight();
		setInitialFragment();
	}

	public View getContentView() {
		return this.findViewById(CONTENT_VIEW_ID);
	}


	public int getContentViewHeight() {
		return iContentViewHeight;
	}
	
	/**
	 * Unlike the height, the width is read live from the view each call and is 0 before layout.
	 */
	public int getContentViewWidth() {
		return this.getContentView().getWidth();
	}

	private static final int CONTENT_VIEW_ID = 666;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// If the framework throws while saving, the method returns early and the fragment
			// state and soft input mode are not written.
			super.onSaveInstanceState(outState);
		} 
		catch (IllegalArgumentException e) {
			return;
		}

			if (iMainFragment != null) {
			iMainFragment.onSaveInstanceStateForFragment(outState);
			if (iMainFragment.getCurrentFragment() != null) {
				// Read back in onCreate to restore the current fragment's soft input mode before
				// the window is shown.
				outState.putInt("softInputMode", iMainFragment.getCurrentFragment().getSoftInputMode());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		iCheckKeyboardOnGetFocus = false;
		iPressedOKOnDialogForBI = false;
		iIsActivityRunning = true;
		
		// An upgrade-popup launch goes straight to the tutorial and this activity finishes, so no
		// redirect or keyboard check runs.
		if (iOpenedFromUpgradePopup) {
			Intent i = new Intent(this, TutorialPlayerActivity.class);
			startActivity(i);
			
			finish();
		}
		else if (!redirectToAnotherScreenIfNeeded()) {
			GingerStoreWS.setDeveloperModeFlags(getApplicationContext(), true);
			iCheckKeyboardOnGetFocus = true;
		}
	}

	public boolean openNextFTUE()
    {
        // Shows the upgrade dialog only when the preference says it is due and the screen is not
        // in landscape.
        boolean bOpenedFTUE = Pref.getPref().shouldTriggerUpgradeDialog(this, 11)&&!Utils.isLandsacpeMode(this);
        if (bOpenedFTUE) {
            UpgradingUsersDialog dialog = new UpgradingUsersDialog(this);
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface aDialog) {
                        // After the dialog closes, the editor's keyboard is shown with a 200 ms
                        // delay, once the dialog's window is gone.
                        if (MainActivity.this.iMainFragment!=null && getMainFragment().getEditorFragment()!=null )
                        {
                            final EditText txtEditor = MainActivity.this.getMainFragment().getEditorFragment().getFragmentEditText();
                            if (txtEditor != null) {
                                txtEditor.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showKeyboard(txtEditor.getContext(), txtEditor, false);
                                    }
                                }, 200);
                            }
                        }

                    }

                });

                // Shown after 2000 ms on tablets and almost at once elsewhere; the method returns
                // true as soon as the dialog is scheduled.
                iHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dialog.show();

                    }
                }, AppLogic.isOnTabletMode(this) ? 2000 : 1);
            }
            return true;
        }

        if (MainActivity.this.iMainFragment!=null && getMainFragment().getEditorFragment()!=null) {
            final EditText txtEditor = getMainFragment().getEditorFragment().getFragmentEditText();
            if (txtEditor != null) {
                txtEditor.postDelayed(new Runnable() {
                    @Override
                    public void run() {}
                }, 200);
            }
            return true;
        }

		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		iIsActivityRunning = false;
		// Closes the ForceKbOnPage dialog and drops its pending callbacks so nothing fires while
		// paused.
		ForceKbOnPage.exitDialog();
		ForceKbOnPage.removeCallbacks();
	}


	@Override
	protected void onDestroy() {

		// A framework IllegalStateException is logged rather than thrown, so the cleanup below
		// still runs.
		try {
			super.onDestroy();
		}
		catch (IllegalStateException ex) {
			Crashlytics.logException(ex);
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(iFinishBroadcastReceiver);
		
		AppController.getInstance().setIsMainActivityAlive(false);

        ForceKbOnPage.removeCallbacks();

        if (sMainActivity==this) {
			sMainActivity = null;
		}

        PopupManager.getInstance().releaseAppContext();

        AppController.getInstance().onFinishWriteSession(true);

		// A retention notification is considered only if this instance opened the setup wizard and
		// the IME still is not the default.
		if (iInstallationWizardActivityOpened && !InputMethodUtils.isDefault(this)) {
			RetentionManager.showRetentionNotificationIfNeeded(this, false);
		}

		iInstallationWizardActivityOpened = false;
		
		removeKeyboardVisibilityDetector();

		MemoryLeaksUtils.clearTextLineCache();
	}

	@Override
	public void onBackPressed() 
	{
		// The main fragment gets first chance at the back press; the app-close event is sent only
		// when it declines and the default behaviour runs.
		if (iMainFragment == null || !iMainFragment.onBackPressed()) {
            BIEvents.sendAppClose();
			super.onBackPressed();
		}
		
	}
	/**
	 * Adds the main fragment to the content view
	 */
	private void setInitialFragment() {

		FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
		iMainFragment = (MainFragment) MainFragment.newInstance(this);

        try {
            // If the state was already saved, commit throws; the error is logged and iMainFragment
            // stays set although it was not added.
            transaction.add(CONTENT_VIEW_ID, iMainFragment).commit();
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "Unable to commit main fragment", e);
        }

    }
	
	public MainFragment getMainFragment() {
		return iMainFragment;
	}

	private void startGingerComponents() {

		// The shared controller is created once per process; later activity instances reuse it.
		if (!AppController.isInstanceCreated()) {
			AppController.init(getApplicationContext(), getGingerSettings());
		}

		// report an app upgrade
		AppController.UpgradeInfo uv = AppController.getInstance().isAppBeenUpgraded();
		if (uv != null) {
			// The label joins the two version codes, e.g. old 41 and new 42 give "41/42".
			iGA.sendEvent(Pref.getPref().getCurrentPresenceMainTrackCategory(), "AppUpgrade", uv.oldVersionCode + "/" + uv.newVersionCode, null);
		}

		// On first run the state is marked as first launch around doFirstRun and saved at once;
		// preferences are then saved again on every start.
		if (Pref.getPref().isFirstRun()) {
			Pref.getPref().setPresenceMainState(Pref.PresenceMainState.AppFirstLaunch);

			AppController.getInstance().doFirstRun();
			Pref.getPref().setPresenceMainState(Pref.PresenceMainState.AppFirstLaunch);
			Pref.getPref().savePreferences(this);
		}

		else if (Pref.getPref().getPresenceMainState() == Pref.PresenceMainState.AppFirstLaunch) {
		}

		Pref.getPref().savePreferences(this);

		AppController.getInstance().unsUpdateClientVersion(true);
	}

	private void testWS() {
		FavoritesWS c = new FavoritesWS(this, getGingerSettings());
		c.getContextualSynonymsAsync("great", "great you are!", 0, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				GetFavoritesResult r = (GetFavoritesResult) aResponse;
			}

			@Override
			public void onLoad(boolean aLoading) {}

			@Override
			public void onFailure(Throwable aException) {}

			@Override
			public void onCancelled() {}
		});
	}

	public void onCurrentFragmentChanged() {
	}

	public static MainActivity getInstance() {
		return sMainActivity;
	}
	
	public boolean isRunning() {
		return iIsActivityRunning;
	}

	/**
	 * we take care of the gestures
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// If the detector reports a consumed fling, the event is not dispatched to the views at
		// all.
		boolean consumed = iGestureDetector.onTouchEvent(ev);
		return consumed ? true : super.dispatchTouchEvent(ev);
	}
	
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private final String TAG = SwipeGestureDetector.class.getSimpleName();
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean consumed = false;
			try {
				// A fling that drifts more than 200 px vertically is not a horizontal swipe.
				// Otherwise a move of over 50 px at over 200 px/s counts: e.g. from x=300 to x=200
				// at 500 px/s gives distance 100 and a left swipe, and the reverse gives a right
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				float fDistance = e1.getX() - e2.getX(); 
				if (fDistance > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					consumed = onLeftSwipe();
				} else if (-fDistance > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					consumed = onRightSwipe();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error on gestures");
			}
			return consumed;
		}
		
	}

	/**
	 * @return true if the swipe was consumed
	 */
	public boolean onLeftSwipe() {
		// Without a main fragment no swipe is consumed, so the touch reaches the views.
		return iMainFragment != null ? iMainFragment.onLeftSwipe() : false;
	}

	/**
	 * @return true if the swipe was consumed
	 */
	public boolean onRightSwipe() {
		return iMainFragment != null ? iMainFragment.onRightSwipe() : false;
	}
	
	/**
	 * Only the first call creates the detector and uses aFrameView; later calls just swap the
	 * listener until removeKeyboardVisibilityDetector, called from onDestroy, destroys it.
	 */
	public void putKeyboardVisibilityDetector(ViewGroup aFrameView, KeyboardVisibilityDetector.OnKeyboardVisibilityChanged aListener) {
		if (iKeyboardVisibilityDetector == null) {
			iKeyboardVisibilityDetector = new KeyboardVisibilityDetector(this, aFrameView, aListener);
		}
		else {
			iKeyboardVisibilityDetector.setOnKeyboardVisibilityChanged(aListener);
		}
	}

	public KeyboardVisibilityDetector getKeyboardVisibilityDetector() {
		return iKeyboardVisibilityDetector;
	}

	public void removeKeyboardVisibilityDetector() {
		if (iKeyboardVisibilityDetector != null) {
			iKeyboardVisibilityDetector.destroy();
			iKeyboardVisibilityDetector = null;
		}
	}

	/** Called when the keyboard is shown or hidden.
	 * 
	 * @param aVisible Is keyboard visible or hidden
	 */
	public void onKeyboardShown(boolean aVisible) {
	}

	private void showStartTutorial() {
		if (ftueSliderDialog != null && ftueSliderDialog.isShowing())
		{
			ftueSliderDialog.dismiss();
		}
		else
		{
			LatinIME ime = LatinIME.getInstance();
			if (ime != null) {
				final int kbHeight = LatinIME.getInstance().getWindowHeight();
				ftueSliderDialog = new SliderView(this, 0, kbHeight, null);
				Window window = ftueSliderDialog.getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(layoutParams);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				Bitmap img1 = BitmapFactory.decodeResource(getResources(), renlevik.games.pong.R.drawable.ftue_img1);
				SliderAnimationObject obj1 = new SliderAnimationObject(img1, new Point(0, 0), 0, false, 0);
				ftueSliderDialog.addAnimationObjects(obj1);

				Bitmap bmpCOEG = BitmapFactory.decodeResource(getResources(), renlevik.games.pong.R.drawable.ftue_img2);
				SliderAnimationObject objCOEG = new SliderAnimationObject(bmpCOEG, new Point(0, 0), 4, false, 2);
				ftueSliderDialog.addAnimationObjects(objCOEG);

				Bitmap img2 = BitmapFactory.decodeResource(getResources(), renlevik.games.pong.R.drawable.ftue_img3);
				SliderAnimationObject obj2 = new SliderAnimationObject(img2, new Point(0, 0), 1, false, 1);
				ftueSliderDialog.addAnimationObjects(obj2);

				Bitmap bmpPointer = BitmapFactory.decodeResource(getResources(), renlevik.games.pong.R.drawable.ftue_img4);
				SliderAnimationObject objPointer = new SliderAnimationObject(bmpPointer, new Point(0, 0), 2, true, 2);
				ftueSliderDialog.addAnimationObjects(objPointer);

				if (ftueSliderDialog != null) {
					ftueSliderDialog.show();
				}
			}
		}
	}
	
	SliderView ftueSliderDialog = null;
	
	private void runQuickTourDialog() {
		iQuickTourDialog = new QuickTourDialog(this);
		iQuickTourDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			
			@Override
			public void onCancel(DialogInterface dialog) {
				iQuickTourDialog = null;
				setDefaultActivityOrientation();
                if (getMainFragment()!=null && getMainFragment().getEditorFragment()!=null ) {
                    final EditText txtEditor = getMainFragment().getEditorFragment().getFragmentEditText();
                    if (txtEditor != null) {
                        txtEditor.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!openNextFTUE()) {
                                    Utils.showKeyboard(txtEditor.getContext(), txtEditor, false);
                                }
                            }
                        }, 200);
                    }
                }
			}
		});
		iQuickTourDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				iQuickTourDialog = null;
				setDefaultActivityOrientation();
			}
		});
		
		iQuickTourDialog.show();
	}
	
	private void setDefaultActivityOrientation() {
		boolean isPhone= AppLogic.isPhoneScreen(this);
		if(isPhone){
			if(this.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}
	
	private static final String GA_CATEGORY_USAGE="Usage";

	/**
	 * These three methods forward tracker calls: the two analytics ones use the "Usage" category,
	 * and the BI one passes the event as given.
	 */
	@Override
	public void trackEvent(String aAction, String aLabel, Long aValue) {
		iGA.sendEvent(GA_CATEGORY_USAGE, aAction, aLabel, aValue);
	}

	@Override
	public void trackTiming(long aDurationInMillis, String aName, String aLabel) {
		iGA.sendTiming(GA_CATEGORY_USAGE, aDurationInMillis, aName, aLabel);
	}
	
	@Override
	public void trackBIEvent(String aEvent, String aAction, HashMap<String, String> aInfo) {
		iBI.sendEvent(aEvent, aAction, aInfo);
	}
	
	/**
	 * Returns the given bundle, or the one kept from onCreate when it is null, because the
	 * framework never restores fragments from its own copy.
	 */
	public Bundle getSavedInstanceState(Bundle savedInstanceStateIn) {
		if (savedInstanceStateIn == null) {
			return iSavedInstanceState;	
		}
		
		return savedInstanceStateIn;
	}

	public void enableKeyboard(boolean aEnableSkipButton) {
		Intent i = new Intent(this, InstallationWizardActivity.class);
		i.putExtra("enable-skip-button", aEnableSkipButton);
		// The result comes back to onActivityResult under the same request code; the flag set
		// below decides in onDestroy whether a retention notification is considered.
		startActivityForResult(i, Definitions.ACTIVITY_RESULT_CODE_INSTALL_KB);
		iInstallationWizardActivityOpened = true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes go to the main fragment, then to each current child fragment, and finally
		// to ForceKbOnPage with the flags that decide whether the keyboard check runs.
		if (iMainFragment!=null) {
			iMainFragment.onWindowFocusChanged(hasFocus);
			final List<BaseFragment> currentFragments = getMainFragment().getCurrentFragments();
			for (BaseFragment f : currentFragments) {
				f.onWindowFocusChanged(hasFocus);
			}
			
			ForceKbOnPage.onWindowFocusChange(this, iIgnoreOnboardingAndEnableKeyboard, iCameFromDialog, iCheckKeyboardOnGetFocus, hasFocus);
		}
	}

	public void onSignin() {
		if (getMainFragment() != null) {
			final List<BaseFragment> currentFragments = getMainFragment().getCurrentFragments();
			
			
			// Fragments not attached to the activity are skipped so they are not asked to refresh
			// without a context.
			for (BaseFragment f : currentFragments) {
				if (f.isAdded()) {
					f.onSignin();
				}
			}
		}
	}

	public void signout() {
		// The sign-in screen is told to start on sign-in and reopen the main screen when done, and
		// this instance finishes.
		Intent i = new Intent(this, SigninActivity.class);
		i.putExtra("start-with-signin", true);
		i.putExtra("open-main-on-finish", true);
		
		startActivity(i);
		
		finish();
	}
	
	@Override
	public void finish() {
		// Every finish path, including the local broadcast, sign-out and onboarding, lets the main
		// fragment react before the activity closes.
		if (getMainFragment() != null) {
			getMainFragment().activityWillFinish();
		}

		super.finish();
	}

	public void setCheckKeyboardOnGetFocus(boolean aCheckKeyboardOnGetFocus) {
		iCheckKeyboardOnGetFocus = aCheckKeyboardOnGetFocus;
	}

	public void setIgnoreOnboardingAndEnableKeyboard(
			boolean aIgnoreOnboardingAndEnableKeyboard) {
		iIgnoreOnboardingAndEnableKeyboard = aIgnoreOnboardingAndEnableKeyboard;
	}
	
	// redirects to another screen
	public boolean redirectToAnotherScreenIfNeeded() {
		// With this flag set, no screen is opened but true is still returned, so onResume skips
		// the keyboard check.
		if (iIgnoreOnboardingAndEnableKeyboard) {
			return true;
		}
		
		boolean startFromOnboarding = Pref.getPref().shouldStartFromOnboarding();

		// A provisioned user not due for onboarding goes through ForceKbOnPage, whose result is
		// returned unchanged.
		if (!startFromOnboarding && AppController.getInstance().isUserProvisioned()) {
			boolean redirected = ForceKbOnPage.redirectToAnotherScreenIfNeeded(this, iFromNotification);
			return redirected;
		}
		else {
			// Everyone else goes to onboarding with the same launch flags; this activity stays
			// open only when it came from a notification.
			Intent i = new Intent(MainActivity.this, OnBoardingActivity.class);
			i.putExtra("opened-from-upgrade-popup", iOpenedFromUpgradePopup);
			i.putExtra("FromNotification", iFromNotification);
			startActivity(i);

			if (!iFromNotification) {
				finish();
			}
			return true;
		}
	}
	
	public void setCameFromDialog(boolean aCameFromDialog) {
		iCameFromDialog = aCameFromDialog;
	}

	public void setPressedOKOnDialogForBI(boolean aPressedOKOnDialogForBI) {
		iPressedOKOnDialogForBI = aPressedOKOnDialogForBI;
	}

	public boolean getPressedOKOnDialogForBI() {
		return iPressedOKOnDialogForBI;
	}

	public boolean getIsActivityRunning() {
		return iIsActivityRunning;
	}
}
