/*
 * Builds a keyboard panel with one button that opens the theme store and one that opens the
 * theme-creation screen, and shows a banner ad beneath them. onCreate inflates the layout and
 * wraps it in a placeholder tinted to the current theme. onResume loads an ad into that view and
 * onDestroy removes it, so the ad lives as long as the panel. Both buttons tag analytics with the
 * same location name, then pass the request to a newly configured settings-dialog helper.
 */
package com.evvofen.widget.panel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.facebook.ads.AdView;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.ads.AdsUtils;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.widget.settingdialog.KeyboardSettingsDialogLogic;

import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.R;

/**
 * @description: <p>Create Theme, Theme Store and AD
 */

public class StorePanel extends Panel
{
   private static final String TAG = StorePanel.class.getSimpleName();
   private static final boolean DBG = false;

   /**
    * The adView
    */
   private AdView     iAdView;
   /**
    * Location tag shared by the analytics calls, the settings helper and the ad request, so every
    * event from this panel reports the same source.
    */
   public static final String BI_LOCATION_NAME = "ThemesSpeedDial";

   public StorePanel(final Context aContext)
   {
      super(aContext);
   }

   @Override
   public View onCreate(final Bundle savedInstanceState)
   {
      View view =
            getLayoutInflater().inflate(
                  R.layout.speed_dial_store_and_create_theme, null);

      // Wraps the layout with a banner placeholder tinted to the current theme
      view = AdsUtils.addBannerPlaceholder(view, ThemeProvider.getSelectedKeyboardThemeProps(iContext).getColor("emojisTopPanel"));

      view.findViewById(R.id.btnStore).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            openThemeStore();
         }
      });

      view.findViewById(R.id.btnCreateTheme).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            openCreateTheme();
         }
      });

      return view;
   }

   @Override
   public void onDestroy()
   {
      // Removes the ad that onResume placed in the panel view.
      AdsUtils.removeAd(getView());
   }

   @Override
   public void onPause()
   {
   }

   @Override
   public void onResume()
   {
      super.doResume();
      // Runs on every resume, after the base class's resume handling, and puts the ad into the
      // view built by onCreate.
      AdsUtils.putAd(getView(), "YOUR_FB_PLACEMENT_ID", BI_LOCATION_NAME, 1, null);
   }

   @Override
   public void onSaveState(final Bundle outState)
   {
   }

   @Override
   public void onLoadState(final Bundle savedInstanceState)
   {
   }

   @Override
   public void onStart()
   {
   }

   @Override
   public void onStop()
   {
   }

   private void openThemeStore()
   {
      // Records where the store was reached from before the helper opens anything, so the
      // analytics event carries this panel's location.
      BIEvents.setAccessStoreFrom(BI_LOCATION_NAME);
      KeyboardSettingsDialogLogic dialogLogic = new KeyboardSettingsDialogLogic(iContext, BI_LOCATION_NAME);
      dialogLogic.setBiAppToolLocation(BI_LOCATION_NAME);
      dialogLogic.setCreateThemeScreenLocation(AppUtils.OpenCreateThemeScreenLocation.KB_SPEED_DIAL_THEMES);
      // Both open methods set up the helper the same way and differ only in the final call, so a
      // change to one setup step belongs in both.
      dialogLogic.setCommandHandler(LatinIME.getsSettingsCommandHandler());
      dialogLogic.openGingerStore();
   }

   private void openCreateTheme()
   {
      BIEvents.setAccessStoreFrom(BI_LOCATION_NAME);
      KeyboardSettingsDialogLogic dialogLogic = new KeyboardSettingsDialogLogic(iContext, BI_LOCATION_NAME);
      dialogLogic.setBiAppToolLocation(BI_LOCATION_NAME);
      dialogLogic.setCreateThemeScreenLocation(AppUtils.OpenCreateThemeScreenLocation.KB_SPEED_DIAL_THEMES);
      dialogLogic.setCommandHandler(LatinIME.getsSettingsCommandHandler());
      dialogLogic.openCreateTheme();
   }

}
