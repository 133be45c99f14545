/*
 * A panel that inflates a grid of link buttons and hands the view to KeyboardSettingsDialogLogic,
 * which drives their behaviour. When ads are on, it also requests a native ad sized to its
 * placeholder. onCreate builds the views and the button list. doResume depends on those and
 * replays a staggered scale-in animation over the buttons. onDestroy ends ad use and releases the
 * FrescoUtils instance that onCreate initialised. A command handler can be supplied before or
 * after onCreate.
 */
package com.evvofen.panel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evvofen.android.common.R;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListener;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.FrescoUtils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.widget.settingdialog.KeyboardSettingsDialogLogic;

import java.util.ArrayList;
import java.util.List;

public class LinksPanel  extends Panel {

    /**
     * Location name given to the dialog logic, both in its constructor and as its app-tool
     * location.
     */
    public final static String BI_LOCATION_NAME  = "SpeedDialLinks";

    //region Members
    private CommandHandler       iCommandHandler;
    private View btnThemes;
    private View btnCreateTheme;
    private View btnGingerPage;
    private View btnInvite;
    private View btnTranslate;
    private View btnMoreApps;
    private View btnUpgrades;
    /**
     * Buttons in the order they animate in. The list is filled in onCreate, so it is null before
     * that.
     */
    private ArrayList<View> iButtonsArray;
    private KeyboardSettingsDialogLogic iLogic;
    private final GingerKeyboardSettings iKeyboardSettings;
    /**
     * The manager exists only when ads are enabled in Definitions. Every call on it is guarded by
     * iAdsOn.
     */
    private AdsManager iAdsManager = null;
    private boolean iAdsOn = false;
    //endregion

    //region Constructor Methods
    public LinksPanel(Context aContext, GingerKeyboardSettings globalSettings) {
        super(aContext);
        iKeyboardSettings = globalSettings;
        // With ads disabled the manager stays null and iAdsOn stays false, so no ad code runs.
        if (Definitions.ENABLE_ADS) {
            iAdsManager = new AdsManager(iContext);
            iAdsOn = iAdsManager.isAdsAvailableForAppPart("GAMES");
        } else {
            iAdsOn = false;
        }
    }

    //endregion

    //region Override Panel Methods
    @Override
    public View onCreate(Bundle savedInstanceState) {

        if (iAdsOn) {
            // Ad use starts here and is matched by onStopUsing in onDestroy.
            iAdsManager.onStartUsing();
        }

        // Initialised for each panel and released in onDestroy.
        FrescoUtils.initInstance(iContext.getApplicationContext());

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.speed_dial_links_layout, null);

        btnInvite = view.findViewById(R.id.btnTellAFriend);
        btnThemes = view.findViewById(R.id.btnThemes);
        btnCreateTheme = view.findViewById(R.id.btnCreateTheme);
        btnGingerPage= view.findViewById(R.id.btnGingerPage);
        btnTranslate = view.findViewById(R.id.btnTranslate);
        btnMoreApps  = view.findViewById(R.id.btnMoreApps);
        btnUpgrades  = view.findViewById(R.id.btnUpgrades);

        // Eight entries, including the ad slot looked up straight from the view. This order sets
        // the animation stagger.
        iButtonsArray = new ArrayList<View>(8);
        iButtonsArray.add(btnThemes);
        iButtonsArray.add(btnCreateTheme);
        iButtonsArray.add(btnTranslate);
        iButtonsArray.add(btnGingerPage);
        iButtonsArray.add(view.findViewById((R.id.btnAd)));
        iButtonsArray.add(btnMoreApps);
        iButtonsArray.add(btnInvite);
        iButtonsArray.add(btnUpgrades);

        // The logic receives the whole view and the location name. The command handler stored so
        // far, possibly null, is passed now.
        iLogic = new KeyboardSettingsDialogLogic(view, null, BI_LOCATION_NAME);
        iLogic.setBiAppToolLocation(BI_LOCATION_NAME);
        iLogic.setCreateThemeScreenLocation(AppUtils.OpenCreateThemeScreenLocation.KB_SPEED_DIAL_LINKS);
        iLogic.setCommandHandler(iCommandHandler);
        iLogic.setKeyboardSettings(iKeyboardSettings);

        putNativeAd(view);

        return view;
    }


    @Override
    public void onStart() {

    }

    /**
     * Defers the ad request until the ad slot has been laid out with a positive width, because
     * that width is sent as the image width.
     */
    private void putNativeAd(final View aView) {
        if (iAdsOn) {
            final View adView = aView.findViewById(R.id.btnAd);

            if (adView != null) {
                adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // For example, left 0 and right 320 give a width of 320 and one request. A
                        // zero-width layout pass is ignored, and the listener keeps waiting.
                        int imageWidth = right - left;
                        if (imageWidth > 0) {
                            // Removed first so later layout changes do not send more requests.
                            adView.removeOnLayoutChangeListener(this);

                            List<AdsRequestObject> adsRequestObjectArrayList = new ArrayList<>();
                            // Both callbacks are empty, so success and failure leave the panel
                            // unchanged.
                            AdsRequestObject adRequest = new AdsRequestObject(adView, new AdsListener() {
                                @Override
                                public void onSuccess(View adView, AdProperties adProperties) {

                                }

                                @Override
                                public void onError(View adView, String errorMessage) {

                                }
                            });
                            adsRequestObjectArrayList.add(adRequest);
                            // Requests the LINKS placement using the measured width.
                            iAdsManager.getAd("LINKS", adsRequestObjectArrayList, imageWidth, false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void doResume() {
        super.doResume();
        // Each resume replays the entrance animation.
        startAnimation();
    }

    private void startAnimation() {
        // Hidden first so buttons do not appear at full size before their animation starts.
        for (View view : iButtonsArray) {
            view.setVisibility(View.INVISIBLE);
        }

        // After 200 ms each button is shown and scaled in with a start offset of (pos + 1) * 25
        // ms. The first starts at 25 ms and the eighth at 200 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = 0;
                for (View aView : iButtonsArray) {
                    aView.setVisibility(View.VISIBLE);
                    Animation anim1;
                    anim1 = AnimationUtils.loadAnimation(iContext,
                            R.anim.scale_in_anim);
                    anim1.setStartOffset((pos + 1) * 25);
                    aView.startAnimation(anim1);
                    pos++;
                }
            }
        }, 200);
    }

    @Override
    public void onDestroy() {

        if (iAdsOn) {
            // Mirrors onCreate: ad use stops only if it was started.
            iAdsManager.onStopUsing();
        }

        FrescoUtils.releaseInstance();
    }

    //endregion

    public void setCommandHandler(CommandHandler aOptionalCommandHandler) {
        // Before onCreate, iLogic is null, so the handler is only stored and applied when the
        // logic is built. Afterwards it is forwarded at once.
        this.iCommandHandler = aOptionalCommandHandler;
        if (iLogic != null) {
            iLogic.setCommandHandler(iCommandHandler);
        }
    }



}
