/*
 * A panel that inflates a grid of settings buttons, picking a separate layout on low-density
 * screens. It wraps the grid with a banner ad placeholder tinted from the selected keyboard theme
 * and hands the result to KeyboardSettingsDialogLogic. doResume places the ad and replays a
 * staggered scale-in over the eight buttons, and onDestroy removes the ad. The button list and the
 * logic exist only after onCreate. A command handler given earlier is applied when the logic is
 * built.
 */
package com.evvofen.panel;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evvofen.android.common.R;
import com.evvofen.android.internal.ads.AdsUtils;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.widget.settingdialog.KeyboardSettingsDialogLogic;

import java.util.ArrayList;

public class QuickSettingPanel extends Panel {

    /**
     * Location name given to the dialog logic, both in its constructor and as its app-tool
     * location.
     */
    public final static String BI_LOCATION_NAME  = "SpeedDialSettings";

    //region Members
    private CommandHandler       iCommandHandler;
    private View btnThemes;
    private View btnCreateTheme;
    private View btnSettings;
    private View btnInvite;
    private View btnSmartTyping;
    private View btnLanguages;
    private View btnGingerPage;
    private View btnResizeKeyboard;

    /**
     * Buttons in animation order. The list is filled in onCreate, so startAnimation relies on
     * onCreate having run.
     */
    private ArrayList<View> iButtonsArray;

    private KeyboardSettingsDialogLogic iLogic;
    //endregion

    //region Constructor Methods
    public QuickSettingPanel(Context aContext) {
        super(aContext);
    }
    //endregion

    //region Override Panel Methods
    @Override
    public View onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();

        View view;
        DisplayMetrics metrics = iContext.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // Densities of 120, 160 and 240 dpi take the _mdpi layout. For example, 320 dpi uses the
        // default layout.
        if (densityDpi == 120 || densityDpi==160 || densityDpi == 240) {
            view = inflater.inflate(R.layout.speed_dial_quick_setting_layout_mdpi, null);
        } else {
            view = inflater.inflate(R.layout.speed_dial_quick_setting_layout, null);
        }

        btnInvite = view.findViewById(R.id.btnTellAFriend);
        btnThemes = view.findViewById(R.id.btnThemes);
        btnSettings = view.findViewById(R.id.btnSettings);
        btnCreateTheme = view.findViewById(R.id.btnCreateTheme);
        btnLanguages = view.findViewById(R.id.btnLanguages);
        btnSmartTyping= view.findViewById(R.id.btnSmartTyping);
        btnGingerPage= view.findViewById(R.id.btnGingerPage);
        btnResizeKeyboard= view.findViewById(R.id.btnResize);

        // Button lookups and this list are built from the inflated layout before the banner
        // wrapping below replaces the view.
        iButtonsArray = new ArrayList<View>(8);
        iButtonsArray.add(btnThemes);
        iButtonsArray.add(btnCreateTheme);
        iButtonsArray.add(btnInvite);
        iButtonsArray.add(btnGingerPage);
        iButtonsArray.add(btnLanguages);
        iButtonsArray.add(btnSmartTyping);
        iButtonsArray.add(btnResizeKeyboard);
        iButtonsArray.add(btnSettings);

        // The returned view replaces the inflated one, so the logic below is given the wrapped
        // view. The placeholder colour is the theme's emojisTopPanel value.
        view = AdsUtils.addBannerPlaceholder(view, ThemeProvider.getSelectedKeyboardThemeProps(iContext).getColor("emojisTopPanel"));

        // Built after wrapping. The command handler stored so far, possibly null, is passed in.
        iLogic = new KeyboardSettingsDialogLogic(view, null, BI_LOCATION_NAME);
        iLogic.setBiAppToolLocation(BI_LOCATION_NAME);
        iLogic.setCommandHandler(iCommandHandler);

        return view;
    }

    @Override
    public void onStart() {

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
        // The ad is placed on every resume, before the buttons animate in.
        AdsUtils.putAd(this.getView(), "YOUR_AD_PLACEMENT_ID", BI_LOCATION_NAME,1, null);

        startAnimation();
    }

    /**
     * Hides every button, then after 200 ms shows each one with a scale-in offset of (pos + 1) *
     * 25 ms. The first starts at 25 ms and the eighth at 200 ms.
     */
    private void startAnimation() {
        for (View view : iButtonsArray) {
            view.setVisibility(View.INVISIBLE);
        }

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
        // Removes the ad placed by doResume from the panel's view.
        AdsUtils.removeAd(this.getView());
    }

    //endregion

    public void setCommandHandler(CommandHandler aOptionalCommandHandler) {
        // Before onCreate, iLogic is null, so the handler is only stored and applied when the
        // logic is built. Afterwards it is forwarded immediately.
        this.iCommandHandler = aOptionalCommandHandler;
        if (iLogic != null) {
            iLogic.setCommandHandler(iCommandHandler);
        }
    }



}
