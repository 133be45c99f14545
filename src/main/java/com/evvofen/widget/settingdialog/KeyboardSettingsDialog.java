/*
 * Shows the keyboard's quick-settings hub as a full-screen, dimmed dialog attached to the window
 * of a given input view, with an ad banner placeholder wrapped around the settings panel. The
 * constructor builds the view tree and requests the ad. show(View) sets up the window, binds a
 * KeyboardSettingsDialogLogic to the content view and then shows the dialog. The first show
 * triggers onCreate, which slides the panel up from below. The logic reports a handled command
 * through iOnCommandHandled, which closes the dialog, and detaching from the window removes the
 * ad.
 */
package com.evvofen.widget.settingdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.evvofen.android.bi.BI;
import com.evvofen.android.common.R;
import com.evvofen.android.internal.ads.AdsUtils;
import com.evvofen.android.internal.view.CommandHandler;

public class KeyboardSettingsDialog extends Dialog {

    private static final String TAG = KeyboardSettingsDialog.class.getSimpleName();
    public static final String BI_LOCATION_NAME = "HubShortCutMenu";
    private static final int ANIMATION_DURATION = 400;
    /**
     * Flags used from API 19 on: touches outside the dialog pass through to windows behind it, and
     * the dialog is reported as a watcher of outside touches.
     */
    int dialogWindowFocusFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

    /**
     * Flags used up to API 18: the dialog window never takes key focus.
     */
    int dialogWindowFocusFlags_api_18 = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            ;

    private Context iContext;
    private View iSettingsParent;
    /**
     * Measured height of the settings panel, set in onCreate and used as the start offset of the
     * slide-in animation.
     */
    private int iPopupHeight;
    private CommandHandler iCommandHandler;
    private KeyboardSettingsDialogLogic iLogic;
    /**
     * Passed to the logic as its success callback, so any command that reports success closes the
     * dialog; any Throwable from dismiss is ignored.
     */
    private Runnable iOnCommandHandled = new Runnable() {
        @Override
        public void run() {
            try {
                KeyboardSettingsDialog.this.dismiss();
            }catch(Throwable e){
            }
        }
    };

    public KeyboardSettingsDialog(Context aContext) {
        super(aContext);
        iContext = aContext;

        /* remove title bar*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Densities LOW, MEDIUM and HIGH get the compact _mdpi quick-setting layout; every other
        // value, such as 320 (XHIGH) or 213 (TV), gets the default one.
        final int density = iContext.getResources().getDisplayMetrics().densityDpi;


        View view = LayoutInflater.from(aContext).inflate(R.layout.settings_hub_layout, null);
        setContentView(view);


        View childView;
        if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH) {
            childView = LayoutInflater.from(aContext).inflate(R.layout.speed_dial_quick_setting_layout_mdpi, null);
        } else {
            childView = LayoutInflater.from(aContext).inflate(R.layout.speed_dial_quick_setting_layout, null);
        }

        iSettingsParent = findViewById(R.id.settingsParent);
        ((ViewGroup) iSettingsParent).addView(childView);
        // The panel is taken out of its parent so that it can be wrapped by
        // AdsUtils.addBannerPlaceholder. The returned wrapper is added back in its place, and from
        // here on iSettingsParent points at the wrapper, which the ad calls, the animation and
        // removeAd all use.
        ViewGroup settingsParent = (ViewGroup) iSettingsParent.getParent();
        settingsParent.removeView(iSettingsParent);
        iSettingsParent = AdsUtils.addBannerPlaceholder(iSettingsParent, iContext.getResources().getColor(R.color.settings_hub_background_color));
        settingsParent .addView(iSettingsParent);
        // Of the ad callbacks, only a click has an effect: it closes the dialog. Errors, loads and
        // impressions are ignored.
        AdsUtils.putAd(iSettingsParent, "YOUR_FACEBOOK_PLACEMENT_ID", BI_LOCATION_NAME, 1, new AdListener() {
            @Override
            public void onError(final Ad ad, final AdError adError) {
            }

            @Override
            public void onAdLoaded(final Ad ad) {
            }

            @Override
            public void onAdClicked(final Ad ad) {
                dismiss();
            }

            public void onLoggingImpression(final Ad ad) {
            }
        });

        View layoutFrame = findViewById(R.id.layoutFrame);
        layoutFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                dismiss();
            }
        });

    }


    /**
     * Releases the ad attached to the same wrapper view that was passed to putAd in the
     * constructor.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AdsUtils.removeAd(iSettingsParent);
    }

    /**
     * May be called before or after show(View). The handler is stored for createLogic and is also
     * forwarded at once if a logic already exists.
     */
    public void setCommandHandler(CommandHandler aOptionalCommandHandler) {
        iCommandHandler = aOptionalCommandHandler;
        if (iLogic != null) {
            iLogic.setCommandHandler(iCommandHandler);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View lSettingsParent = findViewById(R.id.settingsParent);
        // Passing 0 for both specs gives UNSPECIFIED mode, so the panel reports its natural height
        // regardless of the window size.
        lSettingsParent.measure(0, 0);
        iPopupHeight = lSettingsParent.getMeasuredHeight();

        // Starts the panel lower by its own height and moves it to its place. For example, with a
        // measured height of 600 px it rises 600 px over 400 ms, speeding up as it goes.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, iPopupHeight, 0.0f);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        iSettingsParent.startAnimation(animation);
    }

    /**
     * aInputView must be attached to a window, because its window token becomes the parent token
     * of this attached-dialog window. Each call creates a new logic for the content view.
     */
    public void show(View aInputView) {
        createLogic(findViewById(android.R.id.content));
        Window window = getWindow();
        // A transparent background plus a 0.5 dim and MATCH_PARENT size make the dialog cover the
        // whole parent window with a half-dark overlay.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.addFlags(getDialogWindowFocusFlags());

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.token = aInputView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);

        show();

        trackBI_OpenHabMenu();
    }

    /**
     * The logic is stored as the view's tag so that it can be reached from the view. The stored
     * command handler is applied here, which is why setCommandHandler can come before show.
     */
    private View createLogic(View aDialogView) {
        iLogic = new KeyboardSettingsDialogLogic(aDialogView, iOnCommandHandled, BI_LOCATION_NAME);
        iLogic.setCommandHandler(iCommandHandler);
        aDialogView.setTag(iLogic);
        return aDialogView;
    }

    /**
     * A failure to send the BI event is only logged, so it cannot stop the dialog from opening.
     */
    private void trackBI_OpenHabMenu() {
        try {
            BI.getInstance().sendEvent("OpenHubShortCutMenu", "1.0", null);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for OpenHubShortCutMenu !", ex);
        }
    }

    /**
     * Example: a device on API 18 gets the non-focusable set; a device on API 19 or later gets the
     * watch-outside and not-touch-modal set.
     */
    private int getDialogWindowFocusFlags() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return dialogWindowFocusFlags_api_18;
        } else {
            return dialogWindowFocusFlags;
        }
    }
}
