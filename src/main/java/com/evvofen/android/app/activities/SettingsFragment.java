/*
 * Settings screen fragment whose rows share one click handler, which picks the action by comparing
 * view identity. onCreateView inflates the layout, creates googlePlusController and binds the
 * rows. It adds tablet side margins in portrait, always hides the keyboard-settings row and hides
 * the battery row unless the ads-window status is 1. Login and logout visibility follows the Pref
 * sign-in state and is refreshed in onCreateView and again on each onResume. Sign-out runs
 * Facebook, googlePlusController, AppController and then MainActivity in turn. The dialect dialog
 * stores "US" or "UK".
 */
package com.evvofen.android.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.evvofen.android.app.AppData;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.google.GooglePlusController;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;

import org.draterio.pckeyboard.GingerIMESettings;
import org.draterio.pckeyboard.PrefScreenAds;
import org.draterio.pckeyboard.PrefScreenHelp;

/**
 * Application settings window.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private LinearLayout btnLogin;
    private LinearLayout btnLogout;
    private LinearLayout btnKeyboardSettings;
    private View keyboardSettingsLine;
    private LinearLayout btnDialect;
    private LinearLayout btnHelp;
    private LinearLayout btnAbout;
    private LinearLayout btnTermOfService;
    private LinearLayout btnBatteryInfo;
    private View btnBatteryInfoLine;

    public SettingsFragment(MainActivity mainActivity) {
        super(mainActivity);
    }


    /**
     * Created and initialised in onCreateView with iContext and the host activity; onStart and
     * sign-out use it, so they depend on onCreateView having run.
     */
    GooglePlusController googlePlusController;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        iContentView = inflater.inflate(R.layout.settings_fragment, container, false);

        googlePlusController = new GooglePlusController();
        googlePlusController.init(iContext, getActivity());

        btnLogin = (LinearLayout) iContentView.findViewById(R.id.btnLogin);
        btnLogout = (LinearLayout) iContentView.findViewById(R.id.btnLogout);
        btnKeyboardSettings = (LinearLayout) iContentView.findViewById(R.id.btnKeyboardSettings);
        keyboardSettingsLine = findViewById(R.id.keyboardSettingsLine);
        btnDialect = (LinearLayout) findViewById(R.id.btnDialect);
        btnHelp = (LinearLayout) findViewById(renlevik.games.pong.R.id.btnHelp);
        btnBatteryInfo = (LinearLayout) findViewById(R.id.btnBatteryInfo);
        btnBatteryInfoLine = findViewById(R.id.btnBatteryInfoLine);

        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnKeyboardSettings.setOnClickListener(this);
        btnDialect.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnBatteryInfo.setOnClickListener(this);

        setLoginButtonsState();

        LinearLayout mainlLayout = (LinearLayout)findViewById(renlevik.games.pong.R.id.parent);
        // On tablets the side margin is the dimension resource in portrait and 0 in landscape;
        // other devices keep the layout's own margins.
        if ((mainlLayout != null) && (AppController.getInstance().isTablet())) {
            int margin = 0;
            if(!Utils.isLandsacpeMode(iContext)){
                margin = (int)getResources().getDimension(R.dimen.right_left_margins_for_tablets);
            }
            ViewUtils.setLinearLayoutMargin(mainlLayout, margin, -1, margin, -1);
        }

        // The keyboard-settings row and its divider are hidden every time the view is created,
        // whatever the preferences say.
        btnKeyboardSettings.setVisibility(View.GONE);
        keyboardSettingsLine.setVisibility(View.GONE);

        // The battery row and its divider stay visible only when the status is exactly 1; any
        // other value hides both.
        if (Pref.getPref().getAdsWindowEnableStatus() != 1) {
            btnBatteryInfo.setVisibility(View.GONE);
            btnBatteryInfoLine.setVisibility(View.GONE);
        }

        return iContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // googlePlusController receives the fragment's onStart.
        googlePlusController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on resume so a sign-in or sign-out done on another screen is reflected here.
        setLoginButtonsState();
    }

    @Override
    public void onClick(View view) {

        // Rows are matched by reference against the fields bound in onCreateView.
        if (view == btnLogin) {
            AppUtils.openRegisterScreen(getMainActivity(),Definitions.REG_SOURCE_APP_SETTINGS);
        } else if (view == btnLogout) {
            signout();

        } else if (view == btnKeyboardSettings) {
            BIEvents.sendAppToolsUsage("KeyboardSettings", "AppSettings");
            Intent intent = new Intent(getActivity(), GingerIMESettings.class);
            startActivity(intent);

        } else if (view == btnDialect) {
            showDialectDialog();

        } else if (view == btnHelp) {
            // A missing help activity is reported with a toast naming the class instead of
            // crashing the screen.
            try {
                Intent intent = new Intent(getActivity(), PrefScreenHelp.class);
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No Help Activity
                Toast.makeText(getActivity(), "This keyboard does not contain " + PrefScreenHelp.class.getSimpleName() + " activity.", Toast.LENGTH_SHORT).show();
            }
        } else if (view == btnBatteryInfo) {
            openBatteryInfoSettingsScreen();
        }
    }

    /**
     * Order is Facebook, googlePlusController, AppController, then the main activity. A Facebook
     * error is only logged, so the later steps still run.
     */
    private void signout() {

        signoutFacebook();
        signoutGooglePlus();
        signoutGinger();
        iMainActivity.signout();
    }

    private void signoutFacebook() {
        // Catching Throwable keeps any failure from the Facebook login SDK from aborting the rest
        // of sign-out.
        try {
            LoginManager.getInstance().logOut();
        }
        catch (Throwable ex) {
            Log.w(TAG, "Unable to logout from facebook", ex);
        }
    }

    private void signoutGooglePlus() {
        googlePlusController.signOut();
    }

    private void signoutGinger() {
        AppController.getInstance().signoutUser();
    }

    private void showDialectDialog() {
        // Index 0 is US and 1 is UK. UK is preselected only when the stored dialect equals "UK";
        // any other stored value preselects US.
        final CharSequence[] dialectArray = {iContext.getString(R.string.lbl_english_us), iContext.getString(R.string.lbl_english_uk)};
        int languagePosition = 0;
        if (AppData.getInstance().loadDialectLang(iContext).equals("UK")) {
            languagePosition = 1;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(iContext);
        alertDialog.setTitle(R.string.choose_dialect_title)
                .setSingleChoiceItems(dialectArray, languagePosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 1 maps to "UK" and anything else to "US". The preferred language
                        // is then recomputed from AppData and copied into Pref so both hold the
                        // new dialect.
                        String language = "US";
                        if (which == 1) {
                            language = "UK";
                        }
                        AppData.getInstance().saveDialectLang(iContext, language);
                        Pref.getPref().setPreferedGingerLaguage(AppData.getInstance().getPreferedLanguage(iContext));

                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton(R.string.dialect_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        Dialog dialog = alertDialog.create();
        // Touching outside dismisses the dialog without saving, like the cancel button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Exactly one of the two rows is visible: login when signed out, logout when signed in.
     */
    private void setLoginButtonsState() {
        if (!Pref.getPref().isUserSignedIn()) {
            btnLogin.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.GONE);
        }
        else {
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getSoftInputMode(){
        // Keeps the soft keyboard hidden and the window unresized while this fragment is shown.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                |WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
    }

    /**
     * NEW_TASK together with MULTIPLE_TASK asks the system to start the screen in a separate task
     * instead of on top of this one. REORDER_TO_FRONT brings an existing instance forward within
     * its task.
     */
    private void openBatteryInfoSettingsScreen() {
        Intent intent = new Intent(getContext() , PrefScreenAds.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
    }
}
