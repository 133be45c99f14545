/*
 * Runs a combined sign-up and log-in screen with three routes: a typed email and password,
 * Facebook, and Google Plus. The screen has a start view (an image pager plus provider buttons)
 * and an email form view, and whether layoutSignUpContent is visible decides register or login
 * mode for every request path. A provider login first yields profile data, then goes to
 * signInAsync or signUpAsync; a failed sign in for an unknown user falls back to sign up, and a
 * sign up for an existing user falls back to sign in. Every server answer ends in
 * handleSigninServerResponse, which on success stores the token and user, sends analytics and
 * finishes through dofinish. A loading overlay blocks back navigation while a request runs, and
 * the typed text, mode and reset dialog are saved and restored across recreation.
 */
package com.evvofen.android.app.activities;

import static com.evvofen.android.internal.utils.GingerUXUtils.showDefaultDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.google.GooglePlusConnectionListener;
import com.evvofen.android.google.GooglePlusControllerV2;
import com.evvofen.android.google.GooglePlusInfo;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.UnsWS;
import com.evvofen.android.internal.lib.ws.response.SignInResult;
import com.evvofen.android.internal.soda.SodaEvents;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.GingerUXUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.keyboard.RetentionManager;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is its own click, editor-action and page-change listener, so onClick,
 * onEditorAction and the page callbacks below branch on which view fired. The Facebook hooks it
 * overrides (setLayout, onRequestFacebookMEData and the failure callbacks), along with iGA, iBI
 * and onFBButtonListener, are not declared here and come from FBActivity.
 */
public class SigninActivity extends FBActivity implements OnClickListener, OnEditorActionListener,  OnPageChangeListener {

	private final static boolean DBG = false;
	private static final String TAG = SigninActivity.class.getSimpleName();

	private View iContent;	
	private TextView lblForgotPassword;
	private TextView lblHaveAnAccount;
	private TextView btnSignIn;
	private View btnBack;
	private View connectivityOptionsLayoutSignIn;
	private View connectivityOptionsLayoutLogIn;
	private View connectWithEmailLayout;
	private View btnGoogleConnectSignin;
	private View btnFacebookConnectSignin;
	private View btnEmailConnectionSignin;
	private EditText txtPassword;
	private EditText txtPasswordReg;
	private View iAccountSpinnerLayout;
	private View iAccountSpinnerLayoutReg;
	private EditText txtEmail;
	private EditText txtEmailReg;
	private Spinner iAccountSpinner;
	private Spinner iAccountSpinnerReg;
	/**
	 * Google-type email accounts found on the device. When the list is non-empty, onCreate appends
	 * an "add email account" label as its last item. One adapter over this list feeds both
	 * spinners.
	 */
	private ArrayList<String> iAccounts;
	/**
	 * Spinner position chosen in login mode; iIndexReg is the same for register mode.
	 * getSelectedEmailAccount reads the one for the current mode, and both are saved with instance
	 * state.
	 */
	private int iIndex = 0;
	private int iIndexReg = 0;
	private ViewPager iViewPager;
	private ImagesPagerAdapter iPagerAdapter;
	private ImageView imageSliderIndication;
	/**
	 * Page layout ids for the pager; its length is the adapter's page count and must match
	 * iSliderIndicationResId.
	 */
	private int[] iPhotosIdsList;
	/**
	 * Last page view inflated by the adapter, shared across instantiateItem and destroyItem.
	 */
	private View iPage1View=null;
	private View layoutContent;
	private View layoutLoading;
	private View layoutSignInContent;
	private View layoutSignUpContent;
	private View layoutBottom;

	//quick sign in options
	private View btnGoogleConnectLogIn;
	private View btnFacebookConnectLogIn;
	private View btnEmailConnectionLogIn;

	//Google plus
	private GooglePlusControllerV2 googlePlusController;

	protected boolean isPopup;
	
	public static final String GA_REGISTRATION_FUNNEL = "Registration funnel";
	
	/**
	 * Request code for ConnectWithProviderActivity. onActivityResult handles results with this
	 * code itself and hands any other code to the Google controller.
	 */
	private final int REQUST_CODE_FROM_CONNECT_WITH_PROVIDER = 1;
	/**
	 * Stops a second Facebook login from starting while one is in progress. It is cleared on
	 * resume, on every activity result, and on Facebook or request failures.
	 */
	private boolean isFacebookPressed = false;
	/**
	 * Set when the user comes back from ConnectWithProviderActivity having picked a provider. It
	 * forces the provider login down the sign-in path instead of sign up, and after that sign in
	 * it links the new provider to the account. Each sign-in response resets it to false.
	 */
	private boolean isAddAuthenticationProvider = false;
	/**
	 * Password typed on the sign-up form, captured in validateFields. It is later passed to
	 * addAuthenticationToUser when a provider is linked to an existing account.
	 */
	private String lastEnteredPassword = "";
	
	/**
	 * Taken from the launching intent and echoed back in the broadcast sent from onDestroy.
	 */
	private int iRequestId; 
	/**
	 * Registration source from the intent. It defaults to REG_SOURCE_INSTALL, is sent as the
	 * "trigger" BI parameter, and the store source opens the pager on its second page.
	 */
	protected String iOriginRegSource;
	private int iOpenCmd;
	/**
	 * True when the intent asks to start in login mode. It picks the start view that
	 * switchToSignUp and back navigation return to, and the screen title.
	 */
	private boolean iIsonLogin;
	private boolean iGetPremium;
	/**
	 * Indicator drawables parallel to iPhotosIdsList; the same page index selects from both
	 * arrays.
	 */
	private int[] iSliderIndicationResId;
	public static String INTENTKEY_REG_SOURCE  = "registration-source";
	private Activity activity;
	
	/**
	 * The three values stored under the "state" key by onSaveInstanceState and compared against in
	 * onRestoreInstanceState.
	 */
	private final String STATE_START = "stateStart";
	private final String STATE_REGISTER = "startRegister";
	private final String STATE_LOGIN = "stateLogin";
	
	/**
	 * Kept so that onSaveInstanceState can tell whether the reset dialog is showing and copy out
	 * its typed text.
	 */
	private Dialog resetPasswordDialog = null;
	/**
	 * Layout that onCreate passes to setContentView, so it must hold its final value before
	 * super.onCreate returns.
	 */
	protected int contentViewToLoad = R.layout.activity_signin;
	/**
	 * Read from an intent extra. dofinish clears it, so a deliberate exit skips the retention
	 * notification that onStop would otherwise show.
	 */
	private boolean shouldSendNotificationOnStop = false;
	private ImageView btnClose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//force portrait
		if (!Utils.isPhabletOrLarger(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.activity = this;
	
		setContentView(contentViewToLoad);
		// Accounts are loaded before the views are wired because the spinner setup and the field
		// visibility below both depend on this list.
		iAccounts = getEmailAccounts();
		googlePlusController = new GooglePlusControllerV2(this);

		shouldSendNotificationOnStop = getIntent().getBooleanExtra("trigger-notification-on-destroy", false);
		
		// Boolean.parseBoolean gives true only for the text "true" in any letter case, so any
		// other resource value reads as false.
		iGetPremium = Boolean.parseBoolean(getString(renlevik.games.pong.R.string.premium_on_register)); 

		iContent = this.findViewById(renlevik.games.pong.R.id.parent);

		lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);

		lblHaveAnAccount = (TextView) findViewById(R.id.lblAlreadyHaveAnAccount);
		// Hidden at first; switchToSignUp and the show methods set its visibility per mode later.
		lblHaveAnAccount.setVisibility(View.GONE);

		btnBack = this.findViewById(renlevik.games.pong.R.id.btnBack);
		btnBack.setOnClickListener(this);

		// Log in options 
		connectivityOptionsLayoutLogIn =  this.findViewById(R.id.connectivityOptionsLayoutLogIn);
		btnGoogleConnectLogIn = this.findViewById(R.id.btnGoogleConnectLogIn);
		btnFacebookConnectLogIn = this.findViewById(R.id.btnFacebookConnectLogIn);
		btnEmailConnectionLogIn = this.findViewById(R.id.btnEmailConnectionLogIn);
		btnGoogleConnectLogIn.setOnClickListener(this);
		btnFacebookConnectLogIn.setOnClickListener(this);
		btnEmailConnectionLogIn.setOnClickListener(this);

		// Sign in options
		connectWithEmailLayout = findViewById(R.id.connectWithEmailLayout);
		connectivityOptionsLayoutSignIn = this.findViewById(R.id.connectivityOptionsLayoutSignIn);
		btnGoogleConnectSignin = this.findViewById(R.id.btnGoogleConnectSignin);
		btnFacebookConnectSignin = this.findViewById(R.id.btnFacebookConnectSignin);
		btnEmailConnectionSignin = this.findViewById(R.id.btnEmailConnectionSignin);
		btnGoogleConnectLogIn.setOnClickListener(this);
		btnGoogleConnectSignin.setOnClickListener(this);
		btnEmailConnectionLogIn.setOnClickListener(this);
		btnEmailConnectionSignin.setOnClickListener(this);

		btnSignIn = (TextView) findViewById(R.id.btnSignIn);
		btnClose = (ImageView) findViewById(R.id.btnCloseImage);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtEmailReg = (EditText) findViewById(R.id.txtEmailReg);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPasswordReg = (EditText) findViewById(R.id.txtPasswordReg);

		// Must run before the adapter is attached, because getCount and setPrimaryItem read the
		// arrays this fills.
		setPagingData();
		
		// paging layout
		iViewPager = (ViewPager) findViewById(renlevik.games.pong.R.id.pager);
		iPagerAdapter = new ImagesPagerAdapter();
		
		iViewPager.setAdapter(iPagerAdapter);

		imageSliderIndication = (ImageView) findViewById(renlevik.games.pong.R.id.imageSliderIndication);

		iViewPager.setOnPageChangeListener(this);

		layoutContent = findViewById(renlevik.games.pong.R.id.layoutContent);

		layoutLoading = findViewById(R.id.layoutLoading);
		ProgressBar imageLoader = (ProgressBar) findViewById(R.id.imageLoader); 
		imageLoader.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary_color_progress_bar), PorterDuff.Mode.SRC_IN);

		layoutSignUpContent = findViewById(R.id.layoutSignUpContent);
		layoutSignInContent = findViewById(R.id.layoutSignInContent);
		layoutBottom = findViewById(R.id.layoutBottom);

		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dofinish();
			}
		});

		// isPopup is read only here, so changing it after onCreate does not swap the close and
		// back buttons.
		btnClose.setVisibility(isPopup ? View.VISIBLE : View.GONE); 
		btnBack.setVisibility(isPopup? View.GONE : View.VISIBLE);
		
		lblForgotPassword.setOnClickListener(this);
		lblHaveAnAccount.setOnClickListener(this);
		btnSignIn.setOnClickListener(this);
		
		iAccountSpinnerLayout = findViewById(R.id.layoutDropdown);
		iAccountSpinnerLayoutReg = findViewById(R.id.layoutDropdownReg);

		// With at least one account, the spinner replaces the typed email field and the "add"
		// label goes last. For example, two accounts become three spinner items, and item 2
		// switches to manual entry.
		if (iAccounts != null && iAccounts.size() > 0) {
			iAccounts.add(getString(renlevik.games.pong.R.string.option_add_email_account));
			iAccountSpinnerLayout.setVisibility(View.VISIBLE);
			iAccountSpinnerLayoutReg.setVisibility(View.VISIBLE);
			txtEmail.setVisibility(View.GONE);
			txtEmailReg.setVisibility(View.GONE);
		} else {
			iAccountSpinnerLayout.setVisibility(View.GONE);
			iAccountSpinnerLayoutReg.setVisibility(View.GONE);
			txtEmail.setVisibility(View.VISIBLE);
			txtEmailReg.setVisibility(View.VISIBLE);
		}


		//Facebook 
		setLayout(btnFacebookConnectLogIn);
		
		// sign in with Facebook 
		OnClickListener facebookSignInListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFacebookPressed()) {
					
					if(!NetworkUtils.isConnected(activity)){
						showDefaultDialog(activity, getString(R.string.error_message_signin_favebook_error_message));
					}else{
						removeLayout();
						setFacebookPressed(true);
						getOnFBButtonListener().onClick(v);
					}
				}

			}
		};
		btnFacebookConnectSignin.setOnClickListener(facebookSignInListener);

		iIsonLogin = getIntent().getBooleanExtra("start-with-signin", false);
		iRequestId = getIntent().getIntExtra("requestId", 0);
		iOriginRegSource = getIntent().getStringExtra("origion-reg-source");
		iOpenCmd = getIntent().getIntExtra("open-cmd", -1);
		if (iOriginRegSource == null) {
			iOriginRegSource = Definitions.REG_SOURCE_INSTALL;
		}
		// Shows the start view for the mode the intent asked for, without animation. The call does
		// nothing if the loading overlay is already visible.
		switchToSignUp(iIsonLogin, false);

		txtPassword.setOnEditorActionListener(this);
		txtPasswordReg.setOnEditorActionListener(this);

		iAccountSpinner = (Spinner) findViewById(R.id.emailSpinner);
		iAccountSpinnerReg = (Spinner) findViewById(R.id.emailSpinnerReg);
		// A single adapter backs both spinners, so both show the same entries, including the "add"
		// label.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.email_pick_spinner_item, iAccounts);
		iAccountSpinner.setAdapter(dataAdapter);
		iAccountSpinnerReg.setAdapter(dataAdapter);

		iAccountSpinner.setOnItemSelectedListener(accountClickListener);
		iAccountSpinnerReg.setOnItemSelectedListener(accountClickListener);

		// When the manual email field loses focus while still empty, the screen falls back to the
		// spinner with its first account selected. With no device accounts the list stays empty,
		// so the field stays in place.
		txtEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					if (iAccountSpinner != null && !iAccountSpinner.isShown() && Utils.isEmpty(txtEmail.getText().toString())) {
						// There is shared accounts
						if (iAccounts.size() > 0) {
							iAccountSpinnerLayout.setVisibility(View.VISIBLE);
							iAccountSpinner.setSelection(0);
							txtEmail.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		// Same fallback as above, for the register-mode email field and spinner.
		txtEmailReg.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					if (iAccountSpinnerReg != null && !iAccountSpinnerReg.isShown() && Utils.isEmpty(txtEmailReg.getText().toString())) {
						// There is shared accounts
						if (iAccounts.size() > 0) {
							iAccountSpinnerLayoutReg.setVisibility(View.VISIBLE);
							iAccountSpinnerReg.setSelection(0);
							txtEmailReg.setVisibility(View.GONE);
						}
					}
				}				
			}
		});
		
		// Opening from the store starts the pager on its second image.
		if (iOriginRegSource != null && iOriginRegSource.equals(Definitions.REG_SOURCE_STORE)) {
			if (iPhotosIdsList.length > 0) {
				iViewPager.setCurrentItem(1);
			}
		}
		
		LinearLayout optionsLinearLayoutSignIn = (LinearLayout) findViewById(R.id.optionsLinearLayoutSignIn);
		LinearLayout optionsLinearLayoutLogIn = (LinearLayout) findViewById(R.id.optionsLinearLayoutLogIn);
		// On a phablet in landscape the provider buttons sit side by side; otherwise they stack.
		// Either layout may be absent, hence the null checks.
		if(Utils.isLandsacpeMode(this) && Utils.isPhablet(this)){
			if(optionsLinearLayoutSignIn!=null)
				optionsLinearLayoutSignIn.setOrientation(LinearLayout.HORIZONTAL);
			if(optionsLinearLayoutLogIn!=null)
				optionsLinearLayoutLogIn.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			if(optionsLinearLayoutSignIn!=null)
				optionsLinearLayoutSignIn.setOrientation(LinearLayout.VERTICAL);
			if(optionsLinearLayoutLogIn!=null)
				optionsLinearLayoutLogIn.setOrientation(LinearLayout.VERTICAL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Spinner positions and the mode are saved first; the email text is saved only when the
		// manual field is in use and non-empty. Otherwise an empty string is stored, which restore
		// reads as "keep the spinner".
		savedInstanceState.putInt("accountIndex", iIndex);
		savedInstanceState.putInt("accountIndexReg", iIndexReg);
		savedInstanceState.putBoolean("registerMode", isOnRegister());

		String emailText = "";
		String emailTextReg = "";

		if (!isOnRegister()) {
			if (!iAccountSpinnerLayout.isShown() && !Utils.isEmpty(txtEmail.getText().toString())) {
				emailText = txtEmail.getText().toString();
			}
		}
		else {
			if (!iAccountSpinnerLayoutReg.isShown() && !Utils.isEmpty(txtEmailReg.getText().toString())) {
				emailTextReg = txtEmailReg.getText().toString();
			}
		}

		savedInstanceState.putString("emailText", emailText);
		savedInstanceState.putString("emailTextReg", emailTextReg);
		savedInstanceState.putBoolean("emailTextFocus", txtEmail.hasFocus());
		savedInstanceState.putBoolean("emailTextRegFocus", txtEmailReg.hasFocus());


		// Passwords and focus flags for both forms are saved whatever the mode; restore reads only
		// the pair for the saved mode.
		String emailPassword = txtPassword.getText().toString();
		String emailPasswordReg = txtPasswordReg.getText().toString();
		savedInstanceState.putString("emailPassword", emailPassword);
		savedInstanceState.putString("emailPasswordReg", emailPasswordReg);
		savedInstanceState.putBoolean("emailPasswordFocus", txtPassword.hasFocus());
		savedInstanceState.putBoolean("emailPasswordRegFocus", txtPasswordReg.hasFocus());

		// The start view is detected by pager visibility; otherwise the register or login form is
		// recorded, and restore replays it.
		String state = STATE_START; //default
		if (!isOnStartView()) {
			if (isOnRegister()) {
				state = STATE_REGISTER;
			}						
			else {
				state = STATE_LOGIN;
			}
		}
		savedInstanceState.putString("state", state);

		// If the reset dialog is open, its flag and typed text are saved so restore can reopen it
		// with the same input.
		if (resetPasswordDialog != null && resetPasswordDialog.isShowing()) {
			savedInstanceState.putBoolean("openResetPasswordDialog", true);
			EditText resetText = (EditText)resetPasswordDialog.findViewById(renlevik.games.pong.R.id.txtInput);
			String textToSave= "";
			if (resetText != null) {
				textToSave = resetText.getText().toString();
			}
			savedInstanceState.putString("resetPasswordDialogText", textToSave);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		// Runs after onCreate, so the views exist. Every key read here was written by
		// onSaveInstanceState, and empty saved strings leave the onCreate defaults in place.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {

			iIndex = savedInstanceState.getInt("accountIndex");
			iIndexReg = savedInstanceState.getInt("accountIndexReg");

			if (iAccountSpinner != null) {
				iAccountSpinner.setSelection(iIndex);
			}

			if (iAccountSpinnerReg != null) {
				iAccountSpinnerReg.setSelection(iIndexReg);
			}

			boolean isRegister = savedInstanceState.getBoolean("registerMode");
			if (isRegister) {
				String emailTextReg = savedInstanceState.getString("emailTextReg");
				if (!emailTextReg.isEmpty()) {
					iAccountSpinnerLayoutReg.setVisibility(View.GONE);
					txtEmailReg.setVisibility(View.VISIBLE);
					txtEmailReg.setText(emailTextReg);

					boolean focus = savedInstanceState.getBoolean("emailTextRegFocus", false);
					if (focus) {
						// Moves the cursor to the end of the restored text before focusing the
						// field.
						txtEmailReg.setSelection(txtEmailReg.length());
						txtEmailReg.requestFocus();
					}
				}

				String emailPasswordReg = savedInstanceState.getString("emailPasswordReg");
				if (!emailPasswordReg.isEmpty()) {
					txtPasswordReg.setText(emailPasswordReg);

					boolean focus = savedInstanceState.getBoolean("emailPasswordRegFocus", false);
					if (focus) {
						txtPasswordReg.setSelection(txtPasswordReg.length());
					}
				}
			}
			else {
				String emailText = savedInstanceState.getString("emailText");
				if (!emailText.isEmpty()) {
					iAccountSpinnerLayout.setVisibility(View.GONE);
					txtEmail.setVisibility(View.VISIBLE);
					txtEmail.setText(emailText);

					boolean focus = savedInstanceState.getBoolean("emailTextFocus", false);
					if (focus) {
						txtEmail.setSelection(txtEmail.length());
						txtEmail.requestFocus();
					}
				}

				String emailPassword = savedInstanceState.getString("emailPassword");
				if (!emailPassword.isEmpty()) {
					txtPassword.setText(emailPassword);

					boolean focus = savedInstanceState.getBoolean("emailPasswordFocus", false);
					if (focus) {
						txtPassword.setSelection(txtPassword.length());
					}
				}
			}


			// Re-opens the saved email form without showing the keyboard; a saved start state
			// leaves the view onCreate built.
			String state = savedInstanceState.getString("state");
			if (!state.equals(STATE_START)) {
				if (state.equals(STATE_REGISTER)) {
					showSigninWithEmail(false);
				}
				else {
					showLoginWithEmail(false);
				}
			}

			boolean showResetDialog = savedInstanceState.getBoolean("openResetPasswordDialog", false);
			if (showResetDialog) {
				String textToReset = savedInstanceState.getString("resetPasswordDialogText", "");
				openGingerResetPasswordDialog(textToReset);
			}
		}
	}

	/**
	 * The start view is the one showing the image pager; both email forms hide it.
	 */
	private boolean isOnStartView() {
		return iViewPager != null && iViewPager.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		// Cleared first so that any later tap can start a new Facebook login, whatever the result
		// was.
		setFacebookPressed(false);

		// After the user picks a provider in ConnectWithProviderActivity, the matching sign-up
		// button is clicked in code with its click sound muted. isAddAuthenticationProvider makes
		// the resulting login sign in and then link the provider.
		if(requestCode == REQUST_CODE_FROM_CONNECT_WITH_PROVIDER && resultCode == RESULT_OK) {
			if(data.getBooleanExtra("IsClickedFromConnectWithFacebook", false)) {
				isAddAuthenticationProvider = true;
				btnFacebookConnectSignin.setSoundEffectsEnabled(false);
				btnFacebookConnectSignin.performClick();
				btnFacebookConnectSignin.setSoundEffectsEnabled(true);
			}
			else if(data.getBooleanExtra("IsClickedFromConnectWithGoogle", false)) {
				isAddAuthenticationProvider = true;
				btnGoogleConnectSignin.setSoundEffectsEnabled(false);
				btnGoogleConnectSignin.performClick();
				btnGoogleConnectSignin.setSoundEffectsEnabled(true);
			}
			//In case the Goto button in the google/facebook registry dialog has been clicked
			else if(data.getBooleanExtra("goToEmailLayout", false)) {
				if(iIsonLogin) {
					showLoginWithEmail(true);
				}
				else {
					showSigninWithEmail(true);
				}
			}
		}
		else if (requestCode == REQUST_CODE_FROM_CONNECT_WITH_PROVIDER) {
			// Any other result from that activity, such as a cancel, only removes the loading
			// overlay.
			setLoadingState(false);
		}
		else {
			// Results with any other request code go to the Google controller.
			googlePlusController.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start Google plus client
		googlePlusController.onStart();

		// Paired with googlePlusController.onStop and iGA.sendActivityStop in onStop.
		iGA.sendActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		setFacebookPressed(false);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop Google plus client
		googlePlusController.onStop();

		iGA.sendActivityStop(this);
		
		// Hides the keyboard for the first visible text field, in the order defined by
		// getCurrentEdittext.
		EditText currentEditText = getCurrentEdittext();
		if(currentEditText != null) {
			Utils.hideKeyboard(activity, getCurrentEdittext());
		}
		
		if (shouldSendNotificationOnStop) {
			RetentionManager.showRetentionNotificationIfNeeded(this, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Hides the overlay without restoring the options and back button, because the screen is
		// going away.
		setLoadingState(false, false);
		
		// Dropping the static callback here means it applies to one screen instance only.
		iOnSigninSuccessCallback = null;
		
		// Tells listeners whether a user is signed in now, tagged with the requestId from the
		// launching intent.
		BroadcastUtils.sendRegistrationScreenResult(this, Pref.getPref().isUserSignedIn(), iRequestId);

	}

	/**
	 * Common exit path. It clears the retention flag and the overlay, optionally opens
	 * MainActivity for a signed-in user, and, if a user is registered, runs the success callback,
	 * notifies AppLogic and clears store data before finishing.
	 */
	private void dofinish() {
		shouldSendNotificationOnStop = false;
		setLoadingState(false, false);
		
		boolean openMain = getIntent().getBooleanExtra("open-main-on-finish", false);

		if (openMain && Pref.getPref().isUserSignedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("open-main-on-finish", openMain);
			startActivity(intent);
		}
		
		if (AppController.getInstance().isUserRegistered()) {
			if (iOnSigninSuccessCallback != null) {
				iOnSigninSuccessCallback.run();
			}
			
			if (AppLogic.isCreated()) {
				AppLogic.getInstance().onSignin();			
			}

			GingerStoreManager.getInstance(this).clearStoreData(true);
		}		
		
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Keeps accounts whose name matches the email pattern, passes the Utils checks, and whose type
	 * contains "com.google" in any letter case. Passing the list through a HashSet removes
	 * duplicate names but leaves the order undefined.
	 */
	private ArrayList<String> getEmailAccounts() {
		ArrayList<String> retVal = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(SigninActivity.this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String email = account.name;
				if (Utils.hasContent(email) && Utils.checkEmailFormat(email) &&
						account.type != null && account.type.toLowerCase().contains("com.google")) {
					retVal.add(email);
				}
			}
		}

		// Workaround for uniqe accounts
		HashSet<String> hashSet = new HashSet<String>();
		hashSet.addAll(retVal);
		retVal.clear();
		retVal.addAll(hashSet);

		return retVal;
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while the overlay is up, so a request in flight cannot be abandoned
		// this way.
		if (layoutLoading.getVisibility() == View.VISIBLE) {
			return;
		}
		
		// From an email form, back returns to the start view of the intent's mode; from the start
		// view it closes the screen with a slide-out.
		if(connectWithEmailLayout.getVisibility()== View.VISIBLE) {
			switchToSignUp(iIsonLogin, true);
		}
		else{
			dofinish();
			setTransitionOutAnimation();
		}
	}
	
	private boolean alreadySignedIn() {
		return Pref.getPref().getUserEverLoggedIn();
	}

	private void setFacebookPressed(boolean aPressed) {
		this.isFacebookPressed = aPressed;
	}

	@Override
	protected void setLayout(final View btnSignInWithFacebook) {
		onFBButtonListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onLoginClick()) {
					removeLayout();
					setFacebookPressed(true);
				}
			}
		};
		btnSignInWithFacebook.setOnClickListener(onFBButtonListener);
	}

	private boolean isFacebookPressed() {
		return isFacebookPressed;
	}

	@Override
	public void onClick(View aView) {
		if (aView == btnBack) {
			// Cancel the back button click when loading is active 
			if (layoutLoading.getVisibility() == View.VISIBLE) {
				return;
			}

			if (connectWithEmailLayout.getVisibility() == View.VISIBLE) {
				switchToSignUp(iIsonLogin, true);
			}
			else {
				dofinish();
				setTransitionOutAnimation();
			}
		} else if (aView == btnSignIn) {
			signInOrReg();
		} else if (aView == lblForgotPassword) {
			// The reset dialog opens prefilled with the email currently selected or typed.
			openGingerResetPasswordDialog(getSelectedEmailAccount());

		} else if (aView == lblHaveAnAccount) {
			showLoginWithEmailFromSignup();

		} else if (aView == btnGoogleConnectLogIn) {
			// Both Google buttons start the same sign in; onConnectSuccess later picks sign up or
			// sign in from the visible mode. hasInternetConnection shows its own dialog when
			// offline.
			if (hasInternetConnection()) {
				setLoadingState(true);			
				googlePlusController.signIn(mGooglePlusConnectionListener);
			}

		} else if (aView == btnEmailConnectionLogIn) {
			showLoginWithEmail(true);

		} else if (aView == btnGoogleConnectSignin) {
			if (hasInternetConnection()) {
				setLoadingState(true);	
				googlePlusController.signIn(mGooglePlusConnectionListener);
			}

		} else if (aView == btnEmailConnectionSignin) {
			showSigninWithEmail(true);

		}
	}

	/**
	 * Keeps the dialog in a field for state saving; submitting it sends the typed text to
	 * callForgotPassword.
	 */
	private void openGingerResetPasswordDialog(String editText) {
		resetPasswordDialog = GingerUXUtils.showGingerDialogWithEditText(this, 
				null,
				getString(renlevik.games.pong.R.string.lbl_title_forgot_your_password), 
				getString(renlevik.games.pong.R.string.lbl_message_to_reset_your_password), 
				editText, 
				null, 
				new GingerUXUtils.GingerDialogWithEditTextEvents() {
			@Override
			public void onGingerDialogWithEditText(String aInput) {
				callForgotPassword(aInput);
			}
		});

	}

	/**
	 * Each failing check shows exactly one dialog and returns false. The result is true only when
	 * the email is non-empty and well formed and the mode's password passes validatePassword.
	 */
	private boolean validateFields(boolean signup) {
		String firstLine = getString(signup? R.string.error_message_unable_to_sign_up : R.string.error_message_unable_to_sign_in);

		boolean valid = false;
		String email = getSelectedEmailAccount();

		if (Utils.isEmpty(email)) {
			String errorEmail = getString(R.string.error_message_empty_email);
			showDefaultDialog(this, errorEmail);
		} 
		else if (!Utils.checkEmailFormat(email)) {
			String errorEmail = getString(R.string.error_message_invalid_email_format);
			showDefaultDialog(this, errorEmail);
		}
		else {
			if (signup) {
				String name = getSelectedEmailAccount();
				// In sign-up mode the selected email is also limited to 50 characters. The typed
				// password is recorded before it is checked, so a later provider link can reuse
				// it.
				if (name.length() > 50) {
					String error = getString(R.string.error_message_name_too_long);
					showDefaultDialog(this, error);
					return false;
				}
				String password = txtPasswordReg.getText().toString();
				lastEnteredPassword = password;
				if (!validatePassword(firstLine, password, true)) {
					return false;
				}
			} else {
				String password = txtPassword.getText().toString();
				if (!validatePassword(firstLine, password, false)) {
					return false;
				}
			} // if(signup)

			valid = true;
		}

		return valid;
	}

	/**
	 * A password made only of whitespace counts as empty. Lengths 6 to 15 inclusive pass, so 5
	 * characters fail and 15 pass. Out-of-range lengths show an invalid-password message during
	 * sign up and the unauthorized-access message during sign in.
	 */
	private boolean validatePassword(String firstLine, String password, boolean aDuringSignup) {

		boolean valid = false; 
		if (Utils.isEmpty(password.trim())) {
			String errorPassword = getString(R.string.error_message_empty_password);
			showDefaultDialog(this, errorPassword);
		} 
		else if (password.length() >= 6 && password.length() <= 15) {
			valid = true;
		} 
		else if (aDuringSignup) { 
			String errorPassword = getString(R.string.error_message_invalid_password);
			showDefaultDialog(this, errorPassword);
		}
		else { // sign- in 401 error 
			String errorPassword = getString(R.string.error_message_unauthorized_access_exception);
			showDefaultDialog(this, errorPassword);
		}	
		return valid;
	}

	private boolean isOnRegister() {
		return layoutSignUpContent.getVisibility() == View.VISIBLE;
	}

	/**
	 * Without a Facebook user this is the email login: the selected email with the login password.
	 * With a Facebook user, the username is the Facebook id, the password is empty, and the email
	 * comes from the profile.
	 */
	private void callSignIn(final GraphUserWithInfo aFBUser, final String aFacebookExtraInfo) {

		final String username = aFBUser != null ? aFBUser.info.optString("id") : getSelectedEmailAccount();
		final String password = aFBUser != null ? "" : txtPassword.getText().toString();
		final String email = aFBUser != null ? getFacebookEmail(aFBUser) : username;

		// test usernames only show a message instead of signing in
		if (testSignInMessage(username)) {
			return;
		}

		GingerWS ws = new GingerWS(this, getGingerSettings());
		ws.signInAsync(username, password, aFacebookExtraInfo, null, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				SignInResult res = (SignInResult)aResponse;
				// For Facebook, a "does not exist" or "unauthorized" answer means no account yet,
				// so it falls through to sign up. callSignUp falls back to sign in on "already
				// exists", which closes the loop.
				if (aFBUser != null && !res.success() &&
						(res.getErrorType().contains("UserDoesNotExistException") || res.getErrorType().contains("UnauthorizedAccessException"))) {
					callSignUp(aFBUser, aFacebookExtraInfo);
				}
				else {
					// The linking call is started and handleSigninServerResponse runs right away,
					// without waiting for its answer. A non-null extra-info string marks the login
					// as a Facebook one.
					if (isAddAuthenticationProvider) {
						addAuthenticationToUser(username, email, lastEnteredPassword, "Facebook", "GingerUser");
					}
					isAddAuthenticationProvider = false;
					handleSigninServerResponse((SignInResult) aResponse, email, false, aFacebookExtraInfo == null? false : true, false );
				}
			}
			@Override
			public void onLoad(boolean aLoading) {
				// Don't open loading view when loading extra information
				if(aFacebookExtraInfo==null) {
					setLoadingState(aLoading);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				// A failed or cancelled request logs out of Facebook and re-enables its button, so
				// the next attempt starts fresh.
				facebookLogout();
				setFacebookPressed(false);
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);
			}

			@Override
			public void onCancelled() {
				facebookLogout();
				setFacebookPressed(false);
				setLoadingState(false);
			}           
		});
	}

	private String getFacebookEmail(GraphUserWithInfo aFBUser) {
		// JSONObject.optString yields an empty string when the key is missing, which callSignUp
		// treats as "no email".
		String email = aFBUser.info.optString("email");
		return email;
	}

	/**
	 * For Facebook users without an email, the login is revoked, the user is logged out, a dialog
	 * is shown and a failure alert is sent; no sign up is attempted.
	 */
	private void callSignUp(final GraphUserWithInfo aFBUser, final String aFacebookExtraInfo) {
		String fbEmail = null;
		if (aFBUser != null) {
			fbEmail = getFacebookEmail(aFBUser);
			// do not sign up a facebook user without an email - revoke the login
			if (Utils.isEmpty(fbEmail)) {
				revokeUserLogin(aFBUser.info.optString("id"));
				facebookLogout();
				setFacebookPressed(false);
				setLoadingState(false);
				String message = getString(R.string.error_message_signup_facebook_email_error);
				showDefaultDialog(this, message);	

				Map<String,String> params = new ArrayMap<String,String>();		
				params.put("reason","email not returned -> |" + (fbEmail == null ? "null" : fbEmail) + "|");
				SplunkAlert.getInstance().sendAlert("facebookSigninFailure", params);
				return;
			}
			else {
				Map<String,String> params = new ArrayMap<String,String>();		
				SplunkAlert.getInstance().sendAlert("facebookSigninSuccess", params);
			}
		}

		// The email path registers with the selected email as user id and first name and an empty
		// last name. The Facebook path uses the profile's id, names and email with an empty
		// password.
		final String email = aFBUser != null ? fbEmail : getSelectedEmailAccount();
		final String password = aFBUser != null? "" : txtPasswordReg.getText().toString();
		final String firstName = aFBUser != null ? aFBUser.info.optString("first_name") : getSelectedEmailAccount();
		final String lastName = aFBUser != null ? aFBUser.info.optString("last_name") : "";
		final String userId = aFBUser != null? aFBUser.info.optString("id") : email;
		// The user type sent to the server depends on whether AppLogic reports a Kindle device.
		final String mobileUserType =  AppLogic.isKindleDevice() 
				? getResources().getString(R.string.mobile_user_type_for_kindle)
				: getResources().getString(renlevik.games.pong.R.string.mobile_user_type);

		GingerWS ws = new GingerWS(this, getGingerSettings());

		ws.signUpAsync(mobileUserType, userId, email, password, firstName, lastName, aFacebookExtraInfo, null, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				SignInResult res = (SignInResult)aResponse;
				// "Already exists" for a Facebook user is retried as a sign in; any other answer,
				// success or error, goes to the common handler as a sign up.
				if (aFBUser != null && !res.success() && res.getErrorType().contains("UserAlreadyExistsException")) {
					callSignIn(aFBUser, aFacebookExtraInfo);
				}
				else {
					handleSigninServerResponse((SignInResult) aResponse, email, true, aFacebookExtraInfo == null? false : true, false );
				}
			}

			@Override
			public void onLoad(boolean aLoading) {
				// Don't open loading view when loading extra information
				if(aFacebookExtraInfo==null)
					setLoadingState(aLoading);
			}

			@Override
			public void onFailure(Throwable ex) {
				facebookLogout();
				setFacebookPressed(false);
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);
			}

			@Override
			public void onCancelled() {
				facebookLogout();
				setFacebookPressed(false);
				setLoadingState(false);
			}
		});
	}

	/**
	 * The response is a Boolean: true shows the success title and message, false shows the
	 * user-does-not-exist message. onLoad only shows the overlay; onSuccess or onFailure hides it.
	 */
	protected void callForgotPassword(String email) {
		GingerWS ws = new GingerWS(this, getGingerSettings());
		ws.forgotPasswordAsync(email, new GingerWSCallback() {

			@Override
			public void onSuccess(Object aResponse) {
				Boolean success = (Boolean)aResponse;
				if (success) {
					String title = getString(R.string.success_title_forgot_password);
					String message = getString(R.string.success_message_forgot_password);
					showDefaultDialog(SigninActivity.this, title, message);
				}
				else {
					String message = getString(R.string.error_message_user_does_not_exist_exception);
					showDefaultDialog(SigninActivity.this, message);
				}
				setLoadingState(false);
			}

			@Override
			public void onLoad(boolean aLoading) {
				if (aLoading) {
					setLoadingState(aLoading);
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				setFacebookPressed(false);
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);

			}

			@Override
			public void onCancelled() {
				setLoadingState(false);
			}           
		});    	
	}

	/**
	 * Central handler for every sign in and sign up response. On success the overlay stays up
	 * while the token, user id, Registered state and email are stored and saved. It then sends the
	 * mobile register ping, moves anonymous themes to the user, notifies purchases and sends the
	 * user profile, tagged Facebook, Google or native.
	 */
	protected void handleSigninServerResponse(SignInResult aResponse, String email, boolean aSignUp, boolean aWithFacebok, boolean aWithGooglePlus) {
		if (aResponse.success()) {
			setLoadingState(true);

			if (email == null) {
				email = "";
			}

			Pref.getPref().setUserToken(aResponse.getTokenID());			
			AppController.getInstance().setGingerUserId(aResponse.getUserID());									
			Pref.getPref().setAppState(Pref.AppState.Registered);
			Pref.getPref().setUserEmail(email);
			Pref.getPref().savePreferences(this);
			AppController.getInstance().setIsSuperUser();

			UnsWS.sendMobileRegister();
			Pref.getPref().setMobileRegisterBeenSent();
			Pref.getPref().savePreferences(this);

			ThemeProvider.copyAnonThemesToUser(this);

			PurchasesManager.onLogin(getApplicationContext());
			SodaEvents.sendUserProfile(false, 
					aWithFacebok? SodaEvents.VerifiedVia.FACEBOOK : ( aWithGooglePlus ?SodaEvents.VerifiedVia.GOOGLE : SodaEvents.VerifiedVia.NATIVE ), 
							null);
			
			// Registration and login send different analytics. A login also checks the on-device
			// email history, so only the first login with a given email sends sendMobileFirstLogin
			// and records that email.
			if (aSignUp) {
				sendGa_RegistrationEvents(true);
				sendBi_RegistrationEvents(aWithFacebok, aWithGooglePlus);
				AppsFlyerEvents.sendRegister();
				UnsWS.sendMobileRegistration();
				HashMap<String, String> data = new HashMap<String,String>();
				SplunkAlert.getInstance().sendAlertImmediately("userRegistration", data);
			}
			else {
				sendGa_LoginEvents(true);
				sendBi_LoginEvents(aWithFacebok, aWithGooglePlus);
				if (!Pref.getPref().getUsersEmailHistory().contains(email)) {
					UnsWS.sendMobileFirstLogin();
					Pref.getPref().addUserEmailToHistory(email);
					Pref.getPref().savePreferences(this);
				}
				HashMap<String, String> data = new HashMap<String,String>();
				SplunkAlert.getInstance().sendAlertImmediately("userLogin", data);
			}
			
			// Finishing here runs the success callback and AppLogic.onSignin, because the app
			// state is already Registered.
			dofinish();
		} else {
			//get error
			String firstLine = getString(aSignUp ? R.string.error_message_unable_to_sign_up : R.string.error_message_unable_to_sign_in); 
			String secondLine;

			String errorException = aResponse.getErrorType();
			String errorDescription = aResponse.getErrorDescription();

			//set second line message
			if (errorException.contains("UserAlreadyExistsException")) {
				secondLine = getString(R.string.error_message_user_already_exists);
			}
			else if (errorException.contains("UnauthorizedAccessException")) {
				secondLine = getString(R.string.error_message_unauthorized_access_exception);
			} 
			else if (errorException.contains("UserDoesNotExistException")) {
				secondLine = getString(R.string.error_message_user_does_not_exist_exception);
			}
			else if (errorException.contains("InvalidAPIKeyException")) {
				secondLine = getString(R.string.error_message_invalid_api_key_exception);
			}
			else {
				secondLine = getString(R.string.error_message_signin_default_error_message);
			}

			// sign out google plus (only if it already signed in) so we
			// will update the log in account and the listeners
			googlePlusController.signOut();
			googlePlusController.onStart();
			facebookLogout();

			
			// An account that exists under other providers opens ConnectWithProviderActivity with
			// flags for Facebook and Google Plus. No error dialog is shown and the overlay stays
			// up until that activity returns.
			if(errorException.contains("UserExistsWithDifferentAuthenticationException")) {
				String existingAuthenticationProviders = aResponse.getExistingAuthenticationProviders();
				boolean isFacebook = existingAuthenticationProviders.contains("Facebook");
				boolean isGooglePlus = existingAuthenticationProviders.contains("GooglePlus");
				Intent intent = new Intent(this, ConnectWithProviderActivity.class);
				intent.putExtra("facebook", isFacebook);
				intent.putExtra("googleplus", isGooglePlus);
				startActivityForResult(intent, REQUST_CODE_FROM_CONNECT_WITH_PROVIDER);
			}
			else {
				setFacebookPressed(false);
				setLoadingState(false);
				showDefaultDialog(this, secondLine);
				
				if (aSignUp) {
					sendGa_RegistrationEvents(false);
				}
				else {
					sendGa_LoginEvents(false);
				}				
			}

		}
	}

	/**
	 * In the current mode the manual field wins when visible; otherwise the spinner entry at the
	 * saved index is used, and "" when there are no accounts. For example, in register mode with
	 * the spinner showing and iIndexReg 1, this returns iAccounts.get(1).
	 */
	private String getSelectedEmailAccount() {
		if (isOnRegister()) {
			if (txtEmailReg.getVisibility() == View.VISIBLE) {
				return txtEmailReg.getText().toString();
			}
		} else {
			if (txtEmail.getVisibility() == View.VISIBLE) {
				return txtEmail.getText().toString();
			}
		}

		return iAccounts != null && iAccounts.size() > 0 ? 
				(isOnRegister() ? iAccounts.get(iIndexReg) : iAccounts.get(iIndex)) : "";
	}		

	private void setLoadingState(boolean aLoading) {
		setLoadingState(aLoading, true);
	}
	
	/**
	 * Showing the overlay while it is already visible does nothing. Hiding it with aShowScreen
	 * false leaves the options and back button hidden, which dofinish and onDestroy rely on. The
	 * options use INVISIBLE while loading, so they keep their space in the layout.
	 */
	private void setLoadingState(boolean aLoading, boolean aShowScreen) {
		if(aLoading && layoutLoading.isShown()){
			return;
		}

		if (aLoading) {	
			findViewById(R.id.allOptionsLayout).setVisibility(View.INVISIBLE);
			layoutLoading.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.INVISIBLE);
		} else { 			
			layoutLoading.setVisibility(View.INVISIBLE);
			if (aShowScreen) {
				findViewById(R.id.allOptionsLayout).setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.VISIBLE);
			}
		}
	}

	private void removeLayout() {
		findViewById(R.id.allOptionsLayout).setVisibility(View.GONE);		
	}
	
	@Override
	protected void onRequestFacebookMEFailure(FacebookRequestError error) {
		setFacebookPressed(false);
		setLoadingState(false);
		showDefaultDialog(this, getString(R.string.error_message_signin_favebook_error_message_with_error));
	}

	@Override
	protected void onFacebookSessionError(Throwable error) {
		setLoadingState(false);
		showDefaultDialog(this, getString(R.string.error_message_signin_favebook_error_message));
	}

	@Override
	protected void onFacebookOperationCanceled() {
		setLoadingState(false);
	}

	/**
	 * With the Facebook profile in hand, the extra info is built, then a sign up runs in register
	 * mode unless a provider is being linked; otherwise a sign in runs. A JSON error only shows a
	 * toast, and the overlay state is left unchanged.
	 */
	@Override
	protected void onRequestFacebookMEData(GraphUserWithInfo aUser) {
		try {
			String fbExtraInfo = buildFacebookExtraInfo(aUser);

			if (isOnRegister() && !isAddAuthenticationProvider) {
				callSignUp(aUser, fbExtraInfo);
			}
			else {
				callSignIn(aUser, fbExtraInfo);	
			}
		}
		catch (JSONException e) {
			Toast.makeText(this, "buildFacebookExtraInfo() error !\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collects the access token (empty when absent), gender, birthday, and the languages and work
	 * arrays (an empty array when missing) into one object. JSONObject.quote then turns its text
	 * into an escaped JSON string literal, so {"gender":"x"} becomes "{\"gender\":\"x\"}".
	 */
	private String buildFacebookExtraInfo(GraphUserWithInfo aUserWithInfo) throws JSONException {
		JSONObject info = aUserWithInfo.info;

		JSONObject json = new JSONObject();
		JSONArray empty = new JSONArray();

		json.put("accessToken", aUserWithInfo.accessToken != null ? aUserWithInfo.accessToken.getToken() : "");

		String gender = info.optString("gender");
		if (gender == null) {
			gender =  "";
		}
		json.put("gender", gender);
		json.put("birthday", info.optString("birthday"));

		JSONArray languages = info.has("languages") ? info.getJSONArray("languages") : null;
		if (languages == null) {
			languages = empty;
		}
		json.put("languages", languages);

		JSONArray work = info.has("work") ? info.getJSONArray("work") : null;
		if (work == null) {
			work = empty;
		}
		json.put("work", work);

		String before = json.toString();
		String retVal = JSONObject.quote(before);
		return retVal;
	}

	/**
	 * Google Plus sign in uses the account id as username with an empty password and passes the
	 * Google info to the server. "Does not exist" or "unauthorized" falls through to a Google sign
	 * up.
	 */
	private void callSignIn(final GooglePlusInfo aGooglePlusInfo) {
		GingerWS ws = new GingerWS(this, getGingerSettings());
		ws.signInAsync(aGooglePlusInfo.id, "", null, aGooglePlusInfo, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				SignInResult res = (SignInResult)aResponse;
				if (aGooglePlusInfo != null && !res.success() &&
						(res.getErrorType().contains("UserDoesNotExistException") || res.getErrorType().contains("UnauthorizedAccessException"))) {
					callSignUp(aGooglePlusInfo);
				}
				else {
					// Links Google Plus to the existing account when returning from
					// ConnectWithProviderActivity, then handles the response as a login.
					if (isAddAuthenticationProvider) {
						addAuthenticationToUser(aGooglePlusInfo.id, aGooglePlusInfo.email, lastEnteredPassword, "GooglePlus", "GingerUser");
					}
					isAddAuthenticationProvider = false;
					handleSigninServerResponse((SignInResult) aResponse, aGooglePlusInfo.email, false, false, true );
				}
			}

			@Override
			public void onLoad(boolean aLoading) {
				if (aLoading) {
					setLoadingState(aLoading);
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				// Signing out and restarting the Google client clears the failed account so the
				// next tap can pick again.
				googlePlusController.signOut();
				googlePlusController.onStart();
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);
			}

			@Override
			public void onCancelled() {
				setLoadingState(false);
			}           
		});
	}

	/**
	 * A Google account without an email is signed out and reported with its id, extra info and
	 * name; no sign up request is sent.
	 */
	private void callSignUp(final GooglePlusInfo aGooglePlusInfo) {

		// check for null on email
		if (aGooglePlusInfo != null) {
			String googlePlusEmail = aGooglePlusInfo.email;
			if (googlePlusEmail == null || googlePlusEmail.trim().length() == 0) {
				googlePlusController.signOut();
				setLoadingState(false);
				String message = getString(R.string.error_message_signup_googleplus_email_error);
				showDefaultDialog(this, message);	
				Map<String,String> params = new ArrayMap<String,String>();		
				params.put("googlePlusId", aGooglePlusInfo.id);
				params.put("extraInfo", aGooglePlusInfo.extraInfo);
				params.put("name", aGooglePlusInfo.firstName+" "+aGooglePlusInfo.lastName);
				params.put("reason","email not returned -> |" + (googlePlusEmail == null ? "null" : googlePlusEmail) + "|");
				SplunkAlert.getInstance().sendAlert("googlePlusSigninFailure", params);
				return;
			}
			else {
				Map<String,String> params = new ArrayMap<String,String>();		
				SplunkAlert.getInstance().sendAlert("googlePlusSigninSuccess", params);
			}
		}

		final String mobileUserType =  AppLogic.isKindleDevice() 
				? getResources().getString(R.string.mobile_user_type_for_kindle)
				: getResources().getString(renlevik.games.pong.R.string.mobile_user_type);
		GingerWS ws = new GingerWS(this, getGingerSettings());
		ws.signUpAsync(mobileUserType, aGooglePlusInfo.id, aGooglePlusInfo.email, "", aGooglePlusInfo.firstName, 
				aGooglePlusInfo.lastName, null, aGooglePlusInfo, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				SignInResult res = (SignInResult)aResponse;
				// "Already exists" is retried as a Google sign in; anything else goes to the
				// common handler as a sign up.
				if (aGooglePlusInfo != null && !res.success() && res.getErrorType().contains("UserAlreadyExistsException")) {
					callSignIn(aGooglePlusInfo);
				}
				else {
					handleSigninServerResponse((SignInResult) aResponse, aGooglePlusInfo.email, true, false, true );
				}
			}

			@Override
			public void onLoad(boolean aLoading) {
				if(aLoading) {
					setLoadingState(aLoading);
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				googlePlusController.signOut();
				googlePlusController.onStart();
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);
				
				googlePlusController.signOut();
			}

			@Override
			public void onCancelled() {
				setLoadingState(false);
			}
		});
	}

	/**
	 * Asks the server to add a login method to an account. Success only logs, and failure shows
	 * the network message and hides the overlay.
	 */
	private void addAuthenticationToUser(final String aId, final String aEmail, final String aPassword,
			final String aExisitingAuthentication, final String aNewAuthentication) {
		GingerWS ws = new GingerWS(this, getGingerSettings());
		ws.addAuthenticationToUser(aId, aEmail, aPassword, aExisitingAuthentication, aNewAuthentication, new GingerWSCallback() {
			@Override
			public void onSuccess(Object aResponse) {
				Log.d(TAG, "addAuthenticationToUser onSuccess");
			}

			@Override
			public void onLoad(boolean aLoading) {
				if (aLoading) {
					setLoadingState(aLoading);
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				setLoadingState(false);
				String message = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, ex, true);
				showDefaultDialog(SigninActivity.this, message);
			}

			@Override
			public void onCancelled() {
				setLoadingState(false);
			}

		});
	}

	/**
	 * Matches on the item's text: the "add email account" label swaps the spinner for the manual
	 * field and opens the keyboard. Any other item records its position for the current mode, and
	 * getSelectedEmailAccount reads that position later.
	 */
	OnItemSelectedListener accountClickListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			String email = parent.getItemAtPosition(position).toString();
			if (email.equals(getString(renlevik.games.pong.R.string.option_add_email_account))) {
				if (isOnRegister()) {
					iAccountSpinnerLayoutReg.setVisibility(View.GONE);
					txtEmailReg.setVisibility(View.VISIBLE);
					Utils.showKeyboard(SigninActivity.this, txtEmailReg, true); 
				}
				else {
					iAccountSpinnerLayout.setVisibility(View.GONE);
					txtEmail.setVisibility(View.VISIBLE);

					Utils.showKeyboard(SigninActivity.this, txtEmail, true);
				}
			} else {
				if (isOnRegister()) {
					iIndexReg = position;
				}
				else {
					iIndex = position;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * The label carries the outcome as "success=true" or "success=false" under the registration
	 * funnel category.
	 */
	private void sendGa_RegistrationEvents(boolean aSuccess) {
		iGA.sendEvent(GA_REGISTRATION_FUNNEL, 
				"RegistrationEvent", 
				"success="+String.valueOf(aSuccess), 
				null);
	}

	private void sendGa_LoginEvents(boolean aSuccess) {
		iGA.sendEvent(GA_REGISTRATION_FUNNEL, 
				"LoginEvent", 
				"success="+String.valueOf(aSuccess), 
				null);
	}

	/**
	 * Sends the signup event to bi with all the params
	 */
	private void sendBi_RegistrationEvents(boolean aWithFacebok, boolean aWithGooglePlus) {		
		// Email is read back from Pref, which handleSigninServerResponse has just set. Facebook
		// takes precedence over Google when both flags are true, and "email" is the default
		// provider.
		HashMap<String, String> params = createLaunchParams();		
		
		params.put("anonId", String.valueOf(Pref.getPref().getAnonymousUserID()));
		params.put("Email", String.valueOf(Pref.getPref().getUserEmail()));
		params.put("mailingList", String.valueOf(true));
		params.put("origin", "AndroidGingerPageApp");
		params.put("trigger", iOriginRegSource);
		
		String provider = "email";
		if (aWithFacebok) {
			provider = "Facebook";
		}
		else if (aWithGooglePlus) {
			provider = "GooglePlus";
		}
		
		params.put("provider", provider);
		
		iBI.sendEventImmediately("RegistrationEvent", "1.0", params);
	}

	/**
	 * Sends the login event to bi with all the params
	 */
	private void sendBi_LoginEvents(boolean aWithFacebok, boolean aWithGooglePlus) {		
		// Same parameters as the registration event, sent under "LoginEvent".
		HashMap<String, String> params = createLaunchParams();		
		
		params.put("anonId", String.valueOf(Pref.getPref().getAnonymousUserID()));
		params.put("Email", String.valueOf(Pref.getPref().getUserEmail()));
		params.put("mailingList", String.valueOf(true));
		params.put("origin", "AndroidGingerPageApp");
		params.put("trigger", iOriginRegSource);
		
		String provider = "email";
		if (aWithFacebok) {
			provider = "Facebook";
		}
		else if (aWithGooglePlus) {
			provider = "GooglePlus";
		}
		
		params.put("provider", provider);
		
		iBI.sendEventImmediately("LoginEvent", "1.0", params);
	}	

	// ****************************************************
	// Google plus call backs
	// ****************************************************


	private GooglePlusConnectionListener mGooglePlusConnectionListener = new GooglePlusConnectionListener() {
		// Uses the same routing rule as Facebook: register mode without a pending link signs up,
		// and everything else signs in.
		@Override
		public void onConnectSuccess(GooglePlusInfo googlePlusInfo) {
			if (isOnRegister() && !isAddAuthenticationProvider) {
				callSignUp(googlePlusInfo);
			}
			else {
				callSignIn(googlePlusInfo);
			}
		}

		@Override
		public void onConnectFail(String error) {
			setLoadingState(false);
			// Called only for its side effect of showing the offline dialog when there is no
			// network.
			hasInternetConnection();
			Log.d(TAG, "Google Plus Connection Error: " + error);
		}

		@Override
		public void onConnectCanceled() {            
			setLoadingState(false);
			Log.d(TAG, "Google Plus Connection user canceled");
		}
	};

	/**
	 * Static so a caller can set it before the screen starts. dofinish runs it once a user is
	 * registered, and onDestroy clears it.
	 */
	private static Runnable iOnSigninSuccessCallback = null;

	public static void setOnSigninSuccessCallback(Runnable onSuccess) {
		iOnSigninSuccessCallback = onSuccess;
	}

	@Override
	public boolean onEditorAction(TextView aTextView, int actionId, KeyEvent event) {
		final boolean handled;

		if ((aTextView == txtPassword || aTextView == txtPasswordReg) && actionId == EditorInfo.IME_ACTION_DONE) {
			signInOrReg();
			handled = true;
		} 
		else {
			handled = false;
		}

		return handled;
	}

	/**
	 * The mode comes from form visibility, and null provider arguments select the email path in
	 * callSignUp and callSignIn.
	 */
	private void signInOrReg() {
		boolean signup = isOnRegister();
		boolean ok = validateFields(signup);
		if (ok) {
			Utils.hideKeyboard(this, txtPassword);
			if (signup) {
				callSignUp(null, null);
			} else {
				callSignIn(null, null);
			}
		}
	}

	/**
	 * Despite its name, this shows the start view: the login provider buttons when aLogin is true,
	 * otherwise the sign-up ones. In both cases the pager is shown and the email form is hidden.
	 * It does nothing while the overlay is visible, and the title comes from getScreenTitle, which
	 * reads iIsonLogin.
	 */
	private void switchToSignUp(boolean aLogin, boolean aShowAnimtion) {
		// Ignore while loading is active
		if (layoutLoading.getVisibility() == View.VISIBLE) {
			return;
		}

		TextView lblTitle = (TextView) findViewById(renlevik.games.pong.R.id.lblTitle);

		// Slide out from right to left and back in-app
		if (aLogin) {

			iViewPager.setVisibility(View.VISIBLE);
			imageSliderIndication.setVisibility(View.VISIBLE);

			connectWithEmailLayout.setVisibility(View.INVISIBLE);
			connectivityOptionsLayoutLogIn.setVisibility(View.VISIBLE);
			if (aShowAnimtion) {
				iViewPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				imageSliderIndication.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				connectivityOptionsLayoutLogIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out_ginger)); 
			}
			connectivityOptionsLayoutSignIn.setVisibility(View.GONE);
			layoutSignInContent.setVisibility(View.VISIBLE);
			lblTitle.setText(getScreenTitle());
			layoutSignUpContent.setVisibility(View.GONE);
			btnSignIn.setText(R.string.btn_sign_in);
			lblForgotPassword.setVisibility(View.VISIBLE);
			lblHaveAnAccount.setVisibility(View.GONE);
		}
		else {
			iViewPager.setVisibility(View.VISIBLE);
			imageSliderIndication.setVisibility(View.VISIBLE);
			connectWithEmailLayout.setVisibility(View.INVISIBLE);
			connectivityOptionsLayoutSignIn.setVisibility(View.VISIBLE);
			if (aShowAnimtion) {
				iViewPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				imageSliderIndication.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				connectivityOptionsLayoutSignIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
				connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out_ginger));
			}
			connectivityOptionsLayoutLogIn.setVisibility(View.GONE);
			layoutSignUpContent.setVisibility(View.VISIBLE);
			lblTitle.setText(getScreenTitle());
			layoutSignInContent.setVisibility(View.GONE);

			btnSignIn.setText(R.string.btn_sign_up);
			lblForgotPassword.setVisibility(View.GONE);
			lblHaveAnAccount.setVisibility(View.VISIBLE);
		}
		Utils.hideKeyboard(this, txtPassword);
	}

	/**
	 * Moves from the start view to the sign-up form with slide-left animations. When an email is
	 * already typed, the keyboard goes to the password field.
	 */
	private void showSigninWithEmail(boolean focusAndShowKeyboard) {
		iViewPager.setVisibility(View.GONE);
		imageSliderIndication.setVisibility(View.GONE);

		connectWithEmailLayout.setVisibility(View.VISIBLE);
		connectivityOptionsLayoutSignIn.setVisibility(View.GONE);
		connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in_ginger));
		connectivityOptionsLayoutSignIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));
		iViewPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));
		imageSliderIndication.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));
		connectivityOptionsLayoutLogIn.setVisibility(View.GONE);
		layoutSignUpContent.setVisibility(View.VISIBLE);
		layoutSignInContent.setVisibility(View.GONE);
		lblForgotPassword.setVisibility(View.GONE);
		lblHaveAnAccount.setVisibility(View.VISIBLE);

		if (focusAndShowKeyboard) {
			if (txtEmailReg.getText().length() > 0) {
				showKeyboard(txtPasswordReg);
			}
			else {
				showKeyboard(txtEmailReg);
			}
		}
	}

	/**
	 * Same as showSigninWithEmail but for the login form, whose extra "forgot password" label is
	 * shown.
	 */
	private void showLoginWithEmail(boolean focusAndShowKeyboard) {
		iViewPager.setVisibility(View.GONE);
		imageSliderIndication.setVisibility(View.GONE);

		connectWithEmailLayout.setVisibility(View.VISIBLE);
		connectivityOptionsLayoutLogIn.setVisibility(View.GONE);
		connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in_ginger));
		connectivityOptionsLayoutLogIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));
		iViewPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));
		imageSliderIndication.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out_ginger));		
		connectivityOptionsLayoutSignIn.setVisibility(View.GONE);
		layoutSignInContent.setVisibility(View.VISIBLE);
		layoutSignUpContent.setVisibility(View.GONE);
		lblForgotPassword.setVisibility(View.VISIBLE);
		lblHaveAnAccount.setVisibility(View.GONE);

		if (focusAndShowKeyboard) {
			if (txtEmail.getText().length() > 0) {
				showKeyboard(txtPassword);
			}
			else {
				showKeyboard(txtEmail);
			}
		}
	}

	/**
	 * Switches straight to the login form and then fades the form out and back in. The second fade
	 * starts from the first one's end listener, and the button text changes when the fade-in
	 * starts.
	 */
	private void showLoginWithEmailFromSignup() {
		final Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
		final Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

		iViewPager.setVisibility(View.GONE);
		imageSliderIndication.setVisibility(View.GONE);

		connectWithEmailLayout.setVisibility(View.VISIBLE);
		connectivityOptionsLayoutLogIn.setVisibility(View.GONE);		
		connectivityOptionsLayoutSignIn.setVisibility(View.GONE);
		layoutSignInContent.setVisibility(View.VISIBLE);
		layoutSignUpContent.setVisibility(View.GONE);
		lblForgotPassword.setVisibility(View.VISIBLE);
		lblHaveAnAccount.setVisibility(View.GONE);

		connectWithEmailLayout.startAnimation(fadeOutAnim);
		showKeyboard(txtPassword);

		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				connectWithEmailLayout.startAnimation(fadeInAnim);
			}
		});

		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				btnSignIn.setText(R.string.btn_sign_in);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	protected void showKeyboard(EditText aEditText) {
		Utils.showKeyboard(this, aEditText, true);
	}

	/**
	 * Two pages: each index pairs a page layout with its indicator drawable.
	 */
	private void setPagingData() {
		iPhotosIdsList = new int[2];
		iPhotosIdsList[0] = R.layout.join_now_img_1;
		iPhotosIdsList[1] = R.layout.join_now_img_2;

		iSliderIndicationResId = new int[2];
		iSliderIndicationResId[0] = renlevik.games.pong.R.drawable.slider_indication_new_1;
		iSliderIndicationResId[1] = renlevik.games.pong.R.drawable.slider_indication_new_2;
	}

	protected void setTransitionOutAnimation() {
		overridePendingTransition(R.anim.slide_right_in_ginger, R.anim.slide_right_out_ginger);
	}

	/**
	 * Inflates each page from its layout id and returns the view itself, which is why
	 * isViewFromObject compares by identity. The page's view id is set to its layout id.
	 */
	public class ImagesPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return iPhotosIdsList.length;
		}

		@Override
		public boolean isViewFromObject(View aView, Object aObj) {
			return aView == aObj;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Updates the indicator to the page the pager currently shows.
			imageSliderIndication.setBackgroundResource(iSliderIndicationResId[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resId = iPhotosIdsList[position];

			View page = inflater.inflate(resId, null);
			page.setId(resId);
			((ViewPager) collection).addView(page);
			iPage1View = page;

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes the page and makes the last inflated page visible again.
			synchronized (SigninActivity.this) {
				((ViewPager) container).removeView((View) object);
				iPage1View.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {}

	@Override
	public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
		// Rounds to the nearest page, so the indicator flips halfway through a swipe. At position
		// 0, an offset of 0.6 rounds to page 1 and 0.4 stays on page 0.
		int roundedPosition = position + Math.round(positionOffset);
		imageSliderIndication.setBackgroundResource(iSliderIndicationResId[roundedPosition]);
	}

	@Override
	public void onPageSelected(final int position) {}

	protected String getScreenTitle() {
		// The title follows the intent's starting mode, not the form currently shown.
		return iIsonLogin ?	getString(R.string.signin_title_log_in) : getString(R.string.signin_title_join_now);
	}

	// Test message - if email is with one of the values in keys 
	private boolean testSignInMessage(String username) {
		boolean shouldShowMessage = false;
		String message = "empty message";

		// init message by email address
		if (username.equals("k1@gmail.com")) {
			message = getString(R.string.error_message_signin_default_error_message);
			shouldShowMessage = true;
		}

		if (username.equals("k2@gmail.com")) {
			message = getString(R.string.error_message_signin_favebook_error_message_with_error);
			shouldShowMessage = true;
		}

		if (username.equals("k3@gmail.com")) {
			message = getString(R.string.error_message_signup_facebook_email_error);
			shouldShowMessage = true;
		}

		if (username.equals("k4@gmail.com")) {
			message = getString(R.string.error_message_signup_googleplus_email_error);
			shouldShowMessage = true;
		}

		if (username.equals("k5@gmail.com")) {
			message = getString(R.string.success_title_forgot_password);
			shouldShowMessage = true;
		}

		if (username.equals("k6@gmail.com")) {
			message = getString(R.string.success_message_forgot_password);
			shouldShowMessage = true;
		}

		if (shouldShowMessage) {
			showDefaultDialog(SigninActivity.this, message);
		}

		return shouldShowMessage;
	}
	
	/**
	 * Returns the first visible field in the fixed order email, register email, password, register
	 * password, or null when none is visible.
	 */
	private EditText getCurrentEdittext(){
		return txtEmail!= null && txtEmail.getVisibility() == View.VISIBLE ? txtEmail :
			txtEmailReg !=null && txtEmailReg.getVisibility() == View.VISIBLE ? txtEmailReg :
				txtPassword != null && txtPassword.getVisibility() == View.VISIBLE ? txtPassword :
					txtPasswordReg !=null && txtPasswordReg.getVisibility() == View.VISIBLE ? txtPasswordReg : null;
	}

	/**
	 * When NetworkUtils.isOnline reports offline, a dialog is shown and false is returned.
	 */
	private boolean hasInternetConnection() {
		boolean connected; 
		if (NetworkUtils.isOnline(getApplicationContext())) {
			connected = true;
		}
		else {
			GingerUXUtils.showDefaultDialog(this, getString(R.string.error_message_signin_favebook_error_message));
			connected = false;
		}
		return connected;
	}
}
