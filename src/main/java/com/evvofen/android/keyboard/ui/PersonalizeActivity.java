/*
 * Onboarding screen that shows the current keyboard theme name and up to three selected input
 * languages, and lets the user open language selection, open the theme store, ask the calling
 * activity to start a keyboard trial, or leave. Each resume re-arms the single-click guard,
 * rebinds the +1 button and rebuilds both labels, so choices made in the screens it launched show
 * up on return. A +1 click first signs in through the Google+ controller and only then starts the
 * +1 intent. The result for that request sets a flag, which is reported as an analytics event when
 * the activity is destroyed. The controller's onStart, onStop and onActivityResult are forwarded
 * from the matching lifecycle callbacks.
 */
package com.evvofen.android.keyboard.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.google.GooglePlusConnectionListener;
import com.evvofen.android.google.GooglePlusControllerV2;
import com.evvofen.android.google.GooglePlusInfo;
import com.evvofen.android.installer.R;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.settings.GingerLocale;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.google.android.gms.plus.PlusOneButton;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.draterio.pckeyboard.DictionaryDownloadManager;
import org.draterio.pckeyboard.InputLanguageSelection;

public class PersonalizeActivity extends GingerBaseActivity implements
        View.OnClickListener {
    private static final String TAG = PersonalizeActivity.class.getSimpleName();
    private static final boolean DBG = false;

    private GooglePlusControllerV2 googlePlusController;
    // Once you click the button, do not open another activity on second click
    private boolean canClickOnBtn = true;

    /**
     * Request code used for the +1 intent; onActivityResult compares incoming results against it.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    PlusOneButton mPlusOneButton;
    /**
     * Set once a result for PLUS_ONE_REQUEST_CODE arrives. It is not saved in the instance state,
     * so a recreated activity starts again at false.
     */
    private boolean wasPlusButtonClicked = false;

    public static final String PLUS_ONE_URL = "https://market.android.com/details?id=com.evvofen.android.keyboard";

    private TextView lblThemes;
    private TextView lblLanguages;

    private View btnTryGingerKeyboard;
    private Button btnDone;

    private View btnLanguages;
    private View btnThemes;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The boolean resource decides the layout, so resource qualifiers for the current language
        // pick the right-to-left variant.
        setContentView(getResources().getBoolean(R.bool.is_on_right_to_left_lang) ?
                R.layout.personalize_activity_rtl
                : R.layout.personalize_activity);

        lblLanguages = (TextView) findViewById(R.id.lblLanguages);
        lblThemes = (TextView) findViewById(R.id.lblThemes);
        btnTryGingerKeyboard = findViewById(R.id.btnTryGingerKeyboard);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnLanguages = findViewById(R.id.btnLanguages);
        btnThemes = findViewById(R.id.btnThemes);
        btnTryGingerKeyboard.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        btnLanguages.setOnClickListener(this);
        btnThemes.setOnClickListener(this);
        mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        // Sent from onCreate, so it fires again whenever the activity is recreated.
        iBI.sendEventImmediately("ButtonPersonalize", "1.0", null);

        // When the caller passes enable-skip-button=true, the Done button only gets the Skip
        // label; a tap still just finishes the activity.
        if (getIntent().getBooleanExtra("enable-skip-button", false)) {
            btnDone.setText(getString(R.string.btn_skip));
        }
        // Created here because onStart, onResume and onActivityResult all call into it, and
        // onCreate runs before them.
        googlePlusController = new GooglePlusControllerV2(this);
    }

    @Override
    protected void onResume() {
        // Re-armed on every return to the screen, so the buttons work again after the user comes
        // back from language selection or the theme store.
        canClickOnBtn = true;
        // Refresh the state of the +1 button each time the activity receives
        // focus.
        mPlusOneButton.initialize(PLUS_ONE_URL,
                new PlusOneButton.OnPlusOneClickListener() {
                    @Override
                    public void onPlusOneClick(final Intent plusOneIntent) {
                        // Sign-in must succeed before the +1 intent is started; if it fails or is
                        // canceled, nothing is launched and no +1 result ever arrives.
                        googlePlusController.signIn(new GooglePlusConnectionListener() {
                            @Override
                            public void onConnectSuccess(final GooglePlusInfo info) {
                                // PlusOneButton may hand over a null intent; then nothing is
                                // started.
                                if (plusOneIntent != null) {
                                    startActivityForResult(plusOneIntent, PLUS_ONE_REQUEST_CODE);
                                }
                            }

                            @Override
                            public void onConnectFail(final String state) {
                            }

                            @Override
                            public void onConnectCanceled() {
                            }
                        });
                    }
                });
        super.onResume();
        // Labels are rebuilt on each resume so that a theme or language picked in another screen
        // is already shown when the user comes back.
        setLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        googlePlusController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googlePlusController.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result with this code counts as a +1, whatever resultCode says, so backing out of
        // the +1 screen is still reported as GooglePlusOne.
        if (requestCode == PLUS_ONE_REQUEST_CODE) {
            wasPlusButtonClicked = true;
        }

        // Every result, including the +1 one, is also passed to the controller.
        googlePlusController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory");
        // Sent exactly once per destroyed instance, reporting GooglePlusOne or Skip from the flag.
        BIEvents.sendGooglePlusOneButton(wasPlusButtonClicked ? "GooglePlusOne" : "Skip");
        super.onDestroy();
    }

    private void setLayout() {
        setLanguagesOnButtonLabel();
        setThemeNameOnButtonLanel();
    }

    private void setThemeNameOnButtonLanel() {
        lblThemes.setText("");
        // The selected theme is read from the provider on every resume, not cached in a field.
        KBThemeProps currentKBProps = ThemeProvider.getSelectedKeyboardThemeProps(getApplicationContext());
        String name = currentKBProps.getName();
        lblThemes.setText(name);
    }

    private void setLanguagesOnButtonLabel() {
        lblLanguages.setText("");
        // The download manager returns the selected language codes as one comma-joined string,
        // which is split here into single codes.
        String[] languageList = DictionaryDownloadManager.getSelectedLanguages(
                PreferenceManager.getDefaultSharedPreferences(this), true)
                .split(",");
        int addedCount = 0;
        String languages = "";
        // A code counts only if it yields a non-null Android locale and a shortened name with
        // content; any other code is skipped and does not count toward the limit of three.
        for (int i = 0; i < languageList.length; i++) {
            String langCode = languageList[i];
            GingerLocale locale = new GingerLocale(Utils.createLocaleFromLanguageCode(langCode));

            if (locale.getAndroidLocale() != null) {
                String name = InputLanguageSelection.getLocaleNameShortened(locale);
                if (Utils.hasContent(name)) {
                    // The ellipsis is added only when a fourth usable name is found. For example,
                    // four usable codes give "A, B, C, ...", while exactly three give "A, B, C"
                    // with no ellipsis.
                    if (addedCount == 3) {
                        languages += ", ...";
                        break;
                    }
                    if (languages.length() > 0) {
                        languages += ", ";
                    }
                    languages += name;
                    addedCount++;
                }
            }
        }
        lblLanguages.setText(languages);
    }

    @Override
    public void onClick(final View aView) {
        // The guard stops a second tap from opening another screen before the user has left this
        // one. For Done it is cleared before finish(); for the others, after the launch call.
        if (canClickOnBtn) {

            // Matched by identity against the views bound in onCreate.
            if (aView == btnLanguages) {
                iBI.sendEventImmediately("ButtonLanguages", "1.0", null);
                openInputLanguageSelection();
                canClickOnBtn = false;
            } else if (aView == btnThemes) {
                iBI.sendEventImmediately("ButtonThemes", "1.0", null);
                openNewThemesSelection();
                canClickOnBtn = false;
            } else if (aView == btnTryGingerKeyboard) {
                tryGinger();
                canClickOnBtn = false;
            } else if (aView == btnDone) {
                canClickOnBtn = false;
                finish();
            }
        }
    }

    private void tryGinger() {
        // The analytics category comes from the shared Pref singleton.
        String category = Pref.getPref().getCurrentPresenceMainTrackCategory();
        iGA.sendEvent(category, "ButtonTryGingerSMS", "SMS", null);

        sendButtonClickedEvent("Try", null);

        // Let the calling activity open the keyboard trial.
        Intent returnIntent = new Intent();
        // The caller is expected to read this extra from the RESULT_OK result; this activity
        // finishes straight after setting it.
        returnIntent.putExtra("TryGingerKeyboard", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void openNewThemesSelection() {
        Context context = getApplicationContext();

        // This is an explicit component in the app's package. Because it is started from the
        // application context, FLAG_ACTIVITY_NEW_TASK is required.
        Intent intent = new Intent();
        // The target is named by a string class in another package, so a missing activity only
        // shows up at startActivity, where it is caught and a toast is shown.
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME,
                "com.evvofen.android.app.activities.GingerStoreActivity");
        intent.putExtra("arrived_from_personalize", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The theme-store event is sent before the launch is attempted, so it is logged even if
        // the launch then fails.
        BIEvents.launchAccessThemeStore("OnBoarding");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastCentered.makeText(context,
                    "Can't open keyboard theme fragment", Toast.LENGTH_LONG).show();
        }
    }

    private void openInputLanguageSelection() {
        // Started from the activity context, so no new-task flag is needed. Returning from it
        // triggers onResume, which rebuilds the language label.
        Intent intent = new Intent(this, InputLanguageSelection.class);
        startActivity(intent);

    }

    /**
     * Opens a messaging app for a typing trial. On API 19+ it first tries a plain-text ACTION_SEND
     * aimed at the default SMS app; if that throws, or on older APIs, it tries an sms: view
     * intent, then a Gmail compose activity, and finally shows a not-found toast.
     */
    @SuppressLint("NewApi")
    void openTryItApp() {
        // Telephony.Sms.getDefaultSmsPackage exists only from API 19, which is why the method
        // carries the NewApi suppression.
        if (Build.VERSION.SDK_INT >= 19) {
            String packageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            // With no package set, the system resolves ACTION_SEND among every app that can handle
            // plain text.
            if (packageName != null) // can be null in some circumstances...
            {
                sendIntent.setPackage(packageName);
            }
            // Any throwable from the launch is swallowed, and execution falls through to the
            // lookups below; on success the method returns at once.
            try {
                startActivity(sendIntent);
                return;
            } catch (Throwable e) {
                // Fall back to the SMS / Gmail intents below
            }
        }

        boolean hasSms = false;
        boolean hasGmail = false;

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));

        final PackageManager packageManager = getPackageManager();
        // Flags 0 are enough here: the query only checks whether some activity handles sms: before
        // that intent is started.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(smsIntent,
                0);
        if (activities.size() > 0) {
            hasSms = true;
        }

        if (!hasSms) {
            String GMAIL_CLASS_NAME = null;
            // Candidates are tried in array order, and the first compose class that resolves in
            // the Gmail package is used.
            for (String name : GMAIL_CLASS_CANDIDATES) {
                Intent gmailIntent = new Intent(Intent.ACTION_VIEW);
                gmailIntent.setClassName(GMAIL_PACKAGE_NAME, name);

                activities = getPackageManager().queryIntentActivities(gmailIntent,
                        0);
                if (activities.size() > 0) {
                    GMAIL_CLASS_NAME = name;
                    hasGmail = true;
                    break;
                }
            }

            if (hasGmail) {
                String category = Pref.getPref().getCurrentPresenceMainTrackCategory();
                iGA.sendEvent(category, "ButtonTryGinger", "Gmail", null);

                Intent gmailIntent = new Intent(Intent.ACTION_VIEW);
                gmailIntent.setClassName(GMAIL_PACKAGE_NAME, GMAIL_CLASS_NAME);
                // The first device account that passes the email checks becomes the recipient;
                // with none, a fixed placeholder address is used instead.
                String account = getDefaultEmailAccount();
                if (account == null) {
                    account = "try.it@keyboard.example";
                }
                gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{account});
                startActivity(gmailIntent);
            } else {
                Toast.makeText(this, R.string.message_app_not_found,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String category = Pref.getPref().getCurrentPresenceMainTrackCategory();
            iGA.sendEvent(category, "ButtonTryGinger", "SMS", null);

            startActivity(smsIntent);
        }
    }

    private void sendButtonClickedEvent(final String aButtonName, final String aShareWithApp) {
        // Create launch params with the current keyboard state
        HashMap<String, String> launchParams = createLaunchParamsWithKeyboardState();
        launchParams.put("Buttonname", aButtonName);

        if (aShareWithApp != null) {
            launchParams.put("Application", aShareWithApp);
        }
        iBI.sendEvent("clickedButtonfromScreen", "1.0", launchParams);
    }

    private static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";
    /**
     * The order matters, because openTryItApp takes the first entry that resolves.
     */
    private static final String[] GMAIL_CLASS_CANDIDATES = {
            "com.google.android.gm.ComposeActivityGmail",
            "com.android.mail.compose.ComposeActivityGmail",

    };

    /**
     * Walks the accounts in the order AccountManager returns them. It returns the first name that
     * matches Patterns.EMAIL_ADDRESS, has content and passes Utils.checkEmailFormat, or null when
     * no account qualifies.
     */
    private String getDefaultEmailAccount() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        String possibleEmail = null;
        AccountManager accMgr = AccountManager.get(this);
        Account[] accounts = accMgr.getAccounts();
        for (Account accEntry : accounts) {
            if (emailPattern.matcher(accEntry.name).matches()) {
                possibleEmail = accEntry.name;
                if (!Utils.hasContent(possibleEmail)) {
                    continue;
                }
                if (!Utils.checkEmailFormat(possibleEmail)) {
                    continue;
                }
                return possibleEmail;
            }
        }

        return null;
    }

}
