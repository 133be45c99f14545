/*
 * Guides the user through enabling this keyboard as an input method, then making it the default,
 * then offers a personalization step. Each onResume, and each regained window focus once the
 * background check confirms the default, re-reads the input method state through InputMethodUtils
 * and redraws the steps through setLayout. The flags iDuringActionEnablingKeyboard and
 * iDuringActionSetAsDefault mark that the user left for system settings or the input method
 * picker, so the return is reported to iGA and iBI once. A posted runnable polls for the enabled
 * state while settings are open, and a short background thread polls for the default state after
 * focus returns. The caller gets a cancelled result unless personalization returns OK.
 */
package com.evvofen.android.keyboard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.installer.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ui.SingleLineTextView;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.keyboard.RetentionManager;

import java.util.HashMap;

public class InstallationWizardActivity extends GingerBaseActivity implements View.OnClickListener {
	/**
	 * UNDEFINE holds until the first setLayout. After that: DISABLED means not enabled, ENABLED
	 * means enabled but not default, and ACTIVE means default. setButtonsState treats DISABLED and
	 * ENABLED alike.
	 */
	private enum Status {
		UNDEFINE, DISABLED, ENABLED, ACTIVE
	}

	private static final boolean DBG = false;

	private static final String TAG = InstallationWizardActivity.class.getSimpleName();
	/**
	 * Request code used when opening the personalization step through
	 * startActivityForResult().
	 */
	private static final int InstallationWizardActivityRequstCode = 1000;
	/**
	 * Event category used for every iGA funnel event sent from this activity.
	 */
	public static final String GA_INSTALLATION_FUNNEL = "Installation funnel";
	private ImageButton btnStepOne;
	private ImageView imageIdleStepOneHalo;
	private View btnBgStepOne;
	private TextView lblTitleStepOne;
	private CharSequence iStepOneTitle;
	private TextView lblTitle;
	private TextView lblTitleStepTwo;
	private ImageView imageStepOne;
	private ImageView imageStepThree;
	private SingleLineTextView lblTitleStepThree;
	private TextView lblStepThree;
	/**
	 * When false, onCreate skips the wizard and opens the main activity instead.
	 */
	public static boolean HAS_KEYBOARD = true;
	private ImageButton btnStepThree;
	private ImageView imageIdleStepThreeHalo;
	private View btnBgStepTree;

	private AnimationSet idleButtonAnimation;
	private TextView lblEULA;
	private Button btnSkip;
	private boolean iEnableSkipButton;
	private boolean iUseRetention;
	/**
	 * Armed only when the keyboard is not default at creation. It is consumed on the first ACTIVE
	 * layout to time the switch to default, and onStop drops it unless an enable action is under
	 * way.
	 */
	private boolean listenToButtonsEnabledChanged;

	/**
	 * Reads the "installation-finished" flag from the private "app" preferences, giving false when
	 * it has never been written.
	 */
	public static boolean isInstallationWizardFinished(Context aContext) {
		SharedPreferences preferences=aContext.getSharedPreferences("app",Context.MODE_PRIVATE);
		return preferences.getBoolean("installation-finished", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cancelled result is the default, so only the OK path in onActivityResult reports
		// success to the caller.
		setResult(RESULT_CANCELED);
		if (!HAS_KEYBOARD) {
			// No keyboard: open MainActivity instead
			openMainActivity();
			finish();
		} else {
			// The layout variant is chosen by a boolean resource, so right-to-left languages get
			// their own arrangement.
			setContentView(getResources().getBoolean(R.bool.is_on_right_to_left_lang) ? R.layout.activity_installation_wizard_rtl : R.layout.activity_installation_wizard);
			// NotificationActivity sets this extra when it opens the wizard. A pending retention
			// notification is cleared because the user is already here.
			iUseRetention=getIntent().getBooleanExtra("use-retention", false);
			if (iUseRetention) {
				RetentionManager.clearRetentionNotification(this);
			}
			btnStepOne = (ImageButton) findViewById(R.id.btnStepOne);
			btnStepThree = (ImageButton) findViewById(R.id.btnStepThree);

			imageStepOne = (ImageView) findViewById(R.id.imageStepOne);
			imageStepThree = (ImageView) findViewById(R.id.imageStepThree);
			lblTitleStepOne = (TextView) findViewById(R.id.lblTitleStepOne);
			// The original step-one title is kept so setButtonsState can restore it if the state
			// falls back from ACTIVE.
			iStepOneTitle = lblTitleStepOne.getText();
			lblTitleStepTwo = (TextView) findViewById(R.id.lblTitleStepTwo);
			btnBgStepOne = findViewById(R.id.btnBgStepOne);
			btnBgStepTree = findViewById(R.id.btnBgStepTree);

			lblTitleStepThree = (SingleLineTextView) findViewById(R.id.lblTitleStepThree);
			lblStepThree = (TextView) findViewById(R.id.lblStepThree);
			lblTitle = (TextView) findViewById(R.id.lblTitle);
			lblTitle.setText(getString(R.string.keyboard_setup_title));
			btnSkip = (Button) findViewById(R.id.btnSkip);
			lblEULA=(TextView) findViewById(R.id.lblEULA);
			// ORs the underline flag into the existing paint flags, so other flags are kept.
			lblEULA.setPaintFlags(lblEULA.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
			btnBgStepOne.setOnClickListener(this);
			lblEULA.setOnClickListener(this);
			btnSkip.setOnClickListener(this);
			if (InputMethodUtils.isDefault(this)) {
				Pref.getPref().setPresenceMainState(Pref.PresenceMainState.GingerIsEnabled);
			} else {
				listenToButtonsEnabledChanged=true;
			}

			HashMap<String, String> params=createLaunchParams();
			iBI.sendEventImmediately("enterInstallationWizard", "1.0" ,params);
			// Armed only when the keyboard was not default on entry. sendSetAsDefaultToBI clears
			// it, so the set-as-default event goes out at most once, from the background check or
			// from onDestroy.
			iSendBIEventOnDestroy = !InputMethodUtils.isDefault(this);
			// The skip button is shown here when requested, but setButtonsState hides it whenever
			// the state is not ACTIVE, which overrides this on the first onResume.
			iEnableSkipButton = getIntent().getBooleanExtra("enable-skip-button", false);
			if (iEnableSkipButton) {
				btnSkip.setVisibility(View.VISIBLE);
			}
			imageIdleStepOneHalo = (ImageView) findViewById(R.id.imageStepOneIdleHalo);
			imageIdleStepThreeHalo = (ImageView) findViewById(R.id.imageStepThreeIdleHalo);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (InputMethodUtils.isDefault(this)) {
			Pref.getPref().setPresenceMainState(Pref.PresenceMainState.GingerIsEnabled);
		}

		// The user is returning from the settings screen opened by step one. iBI hears only a
		// successful enable, while iGA gets the outcome either way.
		if (iDuringActionEnablingKeyboard) {
			boolean isEnabled = InputMethodUtils.isEnabled(this);
			if (isEnabled) {
				HashMap<String, String> params=createLaunchParams();
				params.put("Wasenabled",String.valueOf(isEnabled));
				iBI.sendEventImmediately("ButtonEnabledGinger", "1.0", params);
			}

			iGA.sendEvent(GA_INSTALLATION_FUNNEL, "Enable", "isEnabled=" + Utils.getYesNoString(isEnabled), null);
			onKeyboardStatusChanged();
		}

		// Enabled but not yet default, so the picker opens after a 250 ms delay. This also marks a
		// set-as-default action for onWindowFocusChanged.
		if (InputMethodUtils.isEnabled(this) && !InputMethodUtils.isDefault(this)) {
			openSetAsDefaultPopup(250);
		}

		// Cleared only after both checks above have used it, so each return from settings is
		// reported once.
		if (iDuringActionEnablingKeyboard) {
			iDuringActionEnablingKeyboard = false;
		}

		setLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		iGA.sendActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		iGA.sendActivityStop(this);
		// The flag survives a stop caused by leaving for settings to enable the keyboard, so the
		// switch-to-default timing can still run on return.
		if (!iDuringActionEnablingKeyboard) {
			listenToButtonsEnabledChanged=false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by the enable-polling runnable and the default-check thread so they stop once the
		// activity is gone.
		iIsDestroyed = true;
		if (iUseRetention) {
			RetentionManager.showRetentionNotificationIfNeeded(this, false);
		}
		// This is the last chance to send the set-as-default event if the background check did not
		// already send it.
		if (iSendBIEventOnDestroy) {
			if (InputMethodUtils.isDefault(this)) {
				iSendBIEventOnDestroy = false;
				sendSetAsDefaultToBI();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		RetentionManager.showRetentionNotificationIfNeededDelayed(this, false);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == InstallationWizardActivityRequstCode) {
			final Intent returnIntent = new Intent();
			// An OK result counts as success when TryGingerKeyboard is true or absent. For
			// example, OK with no extras gives the caller OK with TryGingerKeyboard=true. Any
			// other result gives a cancelled result with an empty intent.
			if (resultCode == RESULT_OK && data.getBooleanExtra("TryGingerKeyboard", true)) {
				// If the user tried the Ginger Keyboard, pass the result back
				// to the caller.
				returnIntent.putExtra("TryGingerKeyboard", true);
				setResult(RESULT_OK, returnIntent);
			} else {
				setResult(RESULT_CANCELED, returnIntent);
			}
			doFinish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {

			// The picker was opened and the keyboard is now default. The moment is recorded so
			// setButtonsState can measure the delay until the ACTIVE layout draws.
			if (iDefaultDialogOpened) {
				if (InputMethodUtils.isDefault(this)) {
					iDefualtKeybaordTimeSelection=System.currentTimeMillis();
				}
			}

			// Focus came back from the picker. The outcome is reported once and the flag is
			// cleared.
			if (iDuringActionSetAsDefault) {
				iDuringActionSetAsDefault = false;
				boolean isDefault = InputMethodUtils.isDefault(this);
				iGA.sendEvent(GA_INSTALLATION_FUNNEL, "SetAsDefault", "isDefault=" + Utils.getYesNoString(isDefault), null);
				onKeyboardStatusChanged();
			}

			// Runs on every regained focus, and does nothing if a check is already running.
			checkSetAsDefaultWithTimer();
		}
	}

	/**
	 * Sends only when the keyboard is default, and then clears iSendBIEventOnDestroy so later
	 * callers skip the event.
	 */
	protected void sendSetAsDefaultToBI() {
		boolean isDefault = InputMethodUtils.isDefault(this);
		if (isDefault) {
			HashMap<String, String> params=createLaunchParams();
			params.put("Wasdefault",String.valueOf(isDefault));
			iBI.sendEventImmediately("ButtonSetAsDefault", "1.0", params);
			iSendBIEventOnDestroy = false;
		}
	}

	/**
	 * Status comes from the live input method state: default gives ACTIVE, enabled gives ENABLED,
	 * and anything else gives DISABLED. The buttons and halo animation are then set from it.
	 */
	private void setLayout() {

		if (InputMethodUtils.isDefault(this)) {
			setNewStatus(Status.ACTIVE);
		} else {
			if (InputMethodUtils.isEnabled(this)) {
				setNewStatus(Status.ENABLED);
			} else {
				setNewStatus(Status.DISABLED);
			}
		}

		setButtonsState();
		setIdleAnimations();
	}

	private Status iStatus = Status.UNDEFINE;
	private boolean iDuringActionSetAsDefault;
	private boolean iDuringActionEnablingKeyboard;
	private boolean iSendBIEventOnDestroy;
	private boolean iIsDestroyed = false;
	/**
	 * Keeps more than one enable-polling chain from running at once.
	 */
	private boolean iIsPulling = false;
	/**
	 * Set once and not reset, so repeated taps start at most one personalization activity per
	 * instance.
	 */
	private boolean personalizationActivityOpened=false;

	@Override
	public void onBackPressed() {
		// After the framework finishes the activity, the main screen opens when this is a
		// retention launch and the keyboard is already default.
		super.onBackPressed();
		openMainIfNeeded();
	}

	@Override
	public void onClick(View aView) {
		if (aView == btnBgStepOne) {
			// Opens settings and checks every 500 ms. Once the keyboard is enabled, the settings
			// screen is closed. For example, if the user enables it at 1.2 s, the checks at 0.5 s
			// and 1.0 s fail and the one at 1.5 s closes settings. Polling stops once the activity
			// is destroyed.
			if (!InputMethodUtils.isEnabled(this)) {
				InputMethodUtils.openInputMethodSettings(this);
				if (!iIsPulling) {
					iIsPulling = true;
					// Poll until the keyboard is enabled, then close the settings screen
					btnStepOne.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (InputMethodUtils.isEnabled(InstallationWizardActivity.this)) {
								InputMethodUtils.closeInputMethodSettings(InstallationWizardActivity.this);
								iIsPulling = false;
							} else if (!iIsDestroyed) {
								btnStepOne.postDelayed(this, 500);
							} else {
								iIsPulling = false;
							}
						}
					}, 500);
				}

				// Tells onResume that this return comes from the enable step.
				iDuringActionEnablingKeyboard = true;
			} else {
				// Already enabled, so step one goes straight to the default picker with no delay.
				openSetAsDefaultPopup(0);
			}
		} else if (aView == lblEULA) {
			openWebBrowser(getString(R.string.eula_url));
		} else if (aView == btnBgStepTree) {
			if (!personalizationActivityOpened) {
				personalizationActivityOpened = true;
				Intent intent = new Intent(this, PersonalizeActivity.class);
				intent.putExtra("enable-skip-button", iEnableSkipButton);
				// The request code ties the personalization result to onActivityResult.
				startActivityForResult(intent, InstallationWizardActivityRequstCode);
			}

		} else if (aView == btnSkip) {
			doFinish();
		}
	}

	private void setEnableForButton(Button aButton, boolean aEnabled) {
		aButton.setEnabled(aEnabled);
	}

	private void setNewStatus(Status aNewStatus) {
		if (iStatus != aNewStatus) {
			iStatus = aNewStatus;
		}
	}

	private void openWebBrowser(String aUrl) {
		try {
			// A null URL does nothing. Any failure, such as no app that can view it, shows a toast
			// instead of throwing.
			if (aUrl == null)
				return;

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
			startActivity(browserIntent);

		} catch (Throwable e) {
			Toast.makeText(this, "Unable to open the url: \"" + aUrl + "\"", Toast.LENGTH_LONG).show();
		}
	}

	private void setButtonsState() {
		// Any non-ACTIVE state: step one can be tapped, step three is disabled, skip is hidden,
		// and the original title comes back.
		if (iStatus != Status.ACTIVE) {
			btnStepOne.setEnabled(true);
			btnStepOne.setSelected(false);
			imageStepOne.setSelected(false);
			btnStepThree.setEnabled(false);
			btnStepThree.setSelected(false);
			btnSkip.setVisibility(View.GONE);
			btnBgStepTree.setEnabled(false);
			btnBgStepOne.setEnabled(true);
			lblTitleStepOne.setText(iStepOneTitle);
		} else if (iStatus == Status.ACTIVE) {
			lblTitleStepOne.setText(R.string.lbl_ginger_enbled);
			if (getResources().getBoolean(R.bool.is_show_enable_ginger_rtl)) {
				View gingerButton = findViewById(R.id.lblGinger);
				gingerButton.setVisibility(View.VISIBLE);
			}

			// On the first draw after turning ACTIVE, the delay since the picker selection is sent
			// if one was recorded. For example, a selection at 10000 ms and a draw at 10420 ms
			// sends 420. The flag is cleared so it is measured only once.
			if (listenToButtonsEnabledChanged) {
				ViewUtils.notifyWhenViewIsGoingToBeDrawn(btnStepOne, new Runnable() {
					@Override
					public void run() {
						if (iDefualtKeybaordTimeSelection > 0) {
							long loadingTime = System.currentTimeMillis() - iDefualtKeybaordTimeSelection;
							sendSplunkEvent(loadingTime);
							Log.d("loadingTime", "Time: " + loadingTime);
						}
					}
				});
				listenToButtonsEnabledChanged = false;
			}

			btnStepOne.setEnabled(false);
			btnStepOne.setSelected(true);
			imageStepOne.setSelected(true);
			btnStepThree.setEnabled(true);
			btnBgStepTree.setEnabled(true);
			// The step-three listener is attached only here, so personalization cannot open before
			// the keyboard is default.
			btnBgStepTree.setOnClickListener(this);
			btnBgStepOne.setEnabled(false);
			btnStepThree.setSelected(false);
			btnSkip.setVisibility(View.VISIBLE);

			View btnStepOneArrow = findViewById(R.id.btnStepOneArrow);
			// The arrow views are checked for null, so a layout without them still works.
			if (btnStepOneArrow != null) {
				btnStepOneArrow.setVisibility(View.GONE);
			}

			View btnStepThreeArrow = findViewById(R.id.btnStepThreeArrow);
			if (btnStepThreeArrow != null) {
				btnStepThreeArrow.setVisibility(View.VISIBLE);
			}

		}
	}

	@SuppressWarnings("deprecation")
	private void setIdleAnimations() {
		// Built once and reused. imageStepOne is measured with unspecified specs so the pivot is
		// half its natural size; a 120x120 image pivots at 60,60. The halo grows from 1 to 1.3
		// times while fading from opaque to clear over 2 s, restarting forever.
		if (idleButtonAnimation==null) {
			imageStepOne.measure(0, 0);

			ScaleAnimation scaleAnim = new ScaleAnimation(
			1.f, 1.3f, 1.f, 1.3f, imageStepOne.getMeasuredWidth() / 2, imageStepOne.getMeasuredHeight() / 2);
			scaleAnim.setDuration(2000);
			scaleAnim.setRepeatCount(Animation.INFINITE);
			scaleAnim.setRepeatMode(Animation.RESTART);


			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(2000);
			alphaAnim.setRepeatCount(Animation.INFINITE);
			alphaAnim.setRepeatMode(Animation.RESTART);

			idleButtonAnimation = new AnimationSet(true);
			idleButtonAnimation.addAnimation(scaleAnim);
			idleButtonAnimation.addAnimation(alphaAnim);
		}
		
		// Both halos are cleared first so at most one pulses: step one before the keyboard is
		// default, step three after it, with step one's halo hidden then.
		imageIdleStepOneHalo.clearAnimation();
		imageIdleStepThreeHalo.clearAnimation();
		
		if (btnStepOne.isEnabled()) {
			imageIdleStepOneHalo.startAnimation(idleButtonAnimation);
		}
		else if (btnStepThree.isEnabled()) {
			imageIdleStepThreeHalo.startAnimation(idleButtonAnimation);
			imageIdleStepOneHalo.setVisibility(View.INVISIBLE);
		}
	}

	private boolean iDefaultDialogOpened=false;
	
	private void openSetAsDefaultPopup(long aDelayMillis) {
		// The flag is set before the delayed post, so the focus change that follows the picker is
		// reported even when the picker opens later.
		iDuringActionSetAsDefault = true;
		btnStepOne.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodUtils.openInputMethodPicker(InstallationWizardActivity.this);
				// Set only once the picker is really shown. It gates recording of the selection
				// time.
				iDefaultDialogOpened=true;
			}
		}, aDelayMillis);
	}

	private  void onKeyboardStatusChanged() {
		AppController.getInstance().unsSendMobileKeyboardStatus();
	}

	private void doFinish() {
		openMainIfNeeded();
		finish();
	}

	/**
	 * The main screen opens only for a retention launch, and only when the keyboard is default.
	 */
	private void openMainIfNeeded() {
		if (iUseRetention) {
			if (InputMethodUtils.isDefault(this)) {
				openMainActivity();
			}
		}
	}

	private void openMainActivity() {
		try {
			// The class is looked up by name at runtime. If it is absent, only a stack trace is
			// printed and nothing opens.
			Intent intent = new Intent(this, Class.forName("com.evvofen.android.app.activities.MainActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	Thread iSetAsDefaultThread=null;
	// Waits briefly for the keyboard to become the default one, then refreshes the layout
	synchronized private void checkSetAsDefaultWithTimer() {
		if (iSetAsDefaultThread==null) {
			iSetAsDefaultThread=new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.setThreadName(this);

					long maxWaitingTime=System.currentTimeMillis()+250;
					boolean isDefault;
					do {
						isDefault=InputMethodUtils.isDefault(InstallationWizardActivity.this);
						if (!isDefault) {
							try {
								Thread.sleep(25);
							} catch (InterruptedException e) {
								break;
							}
						}
					} while (!iIsDestroyed && !isDefault && System.currentTimeMillis()<=maxWaitingTime);
					// One more check after the deadline, since the last sleep may have ended just
					// past it.
					if (!iIsDestroyed && !isDefault) {
						isDefault=InputMethodUtils.isDefault(InstallationWizardActivity.this);
					}
					if (!iIsDestroyed && isDefault) {
						if (iSendBIEventOnDestroy) {
							sendSetAsDefaultToBI();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLayout();
								// Cleared on the UI thread after the redraw, so a new check can
								// start only once the layout is updated.
								iSetAsDefaultThread=null;
							}
						});
					} else {
						iSetAsDefaultThread=null;
					}
				}
			});
			iSetAsDefaultThread.start();
		}
	}

	/**
	 * Zero means no picker selection was seen. setButtonsState skips the timing event in that
	 * case.
	 */
	private long iDefualtKeybaordTimeSelection=0;
	/**
	 * Sends the elapsed milliseconds as loadingTime under the alert name enableGingerAlert through
	 * SplunkAlert.getInstance().
	 */
	private void sendSplunkEvent(final long aTime)
	{
		HashMap<String, String> payload=new HashMap<String, String>();

		payload.put("loadingTime", String.valueOf(aTime)	);

		SplunkAlert.getInstance().sendAlertImmediately("enableGingerAlert", payload);
	}


}
