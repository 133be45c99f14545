package com.google.android.gms.plus;

public final class R {
   public static final class attr {
      public static final int adSize = 2130772011;
      public static final int adSizes = 2130772012;
      public static final int adUnitId = 2130772013;
      public static final int buttonSize = 2130772443;
      public static final int circleCrop = 2130772348;
      public static final int colorScheme = 2130772444;
      public static final int imageAspectRatio = 2130772347;
      public static final int imageAspectRatioAdjust = 2130772346;
      public static final int scopeUris = 2130772445;
   }

   public static final class color {
      public static final int common_action_bar_splitter = 2131558501;
      public static final int common_google_signin_btn_text_dark = 2131559008;
      public static final int common_google_signin_btn_text_dark_default = 2131558502;
      public static final int common_google_signin_btn_text_dark_disabled = 2131558503;
      public static final int common_google_signin_btn_text_dark_focused = 2131558504;
      public static final int common_google_signin_btn_text_dark_pressed = 2131558505;
      public static final int common_google_signin_btn_text_light = 2131559009;
      public static final int common_google_signin_btn_text_light_default = 2131558506;
      public static final int common_google_signin_btn_text_light_disabled = 2131558507;
      public static final int common_google_signin_btn_text_light_focused = 2131558508;
      public static final int common_google_signin_btn_text_light_pressed = 2131558509;
      public static final int common_plus_signin_btn_text_dark = 2131559010;
      public static final int common_plus_signin_btn_text_dark_default = 2131558510;
      public static final int common_plus_signin_btn_text_dark_disabled = 2131558511;
      public static final int common_plus_signin_btn_text_dark_focused = 2131558512;
      public static final int common_plus_signin_btn_text_dark_pressed = 2131558513;
      public static final int common_plus_signin_btn_text_light = 2131559011;
      public static final int common_plus_signin_btn_text_light_default = 2131558514;
      public static final int common_plus_signin_btn_text_light_disabled = 2131558515;
      public static final int common_plus_signin_btn_text_light_focused = 2131558516;
      public static final int common_plus_signin_btn_text_light_pressed = 2131558517;
   }

   public static final class drawable {
      public static final int common_full_open_on_phone = 2130837961;
      public static final int common_google_signin_btn_icon_dark = 2130837962;
      public static final int common_google_signin_btn_icon_dark_disabled = 2130837963;
      public static final int common_google_signin_btn_icon_dark_focused = 2130837964;
      public static final int common_google_signin_btn_icon_dark_normal = 2130837965;
      public static final int common_google_signin_btn_icon_dark_pressed = 2130837966;
      public static final int common_google_signin_btn_icon_light = 2130837967;
      public static final int common_google_signin_btn_icon_light_disabled = 2130837968;
      public static final int common_google_signin_btn_icon_light_focused = 2130837969;
      public static final int common_google_signin_btn_icon_light_normal = 2130837970;
      public static final int common_google_signin_btn_icon_light_pressed = 2130837971;
      public static final int common_google_signin_btn_text_dark = 2130837972;
      public static final int common_google_signin_btn_text_dark_disabled = 2130837973;
      public static final int common_google_signin_btn_text_dark_focused = 2130837974;
      public static final int common_google_signin_btn_text_dark_normal = 2130837975;
      public static final int common_google_signin_btn_text_dark_pressed = 2130837976;
      public static final int common_google_signin_btn_text_light = 2130837977;
      public static final int common_google_signin_btn_text_light_disabled = 2130837978;
      public static final int common_google_signin_btn_text_light_focused = 2130837979;
      public static final int common_google_signin_btn_text_light_normal = 2130837980;
      public static final int common_google_signin_btn_text_light_pressed = 2130837981;
      public static final int common_ic_googleplayservices = 2130837982;
      public static final int common_plus_signin_btn_icon_dark = 2130837983;
      public static final int common_plus_signin_btn_icon_dark_disabled = 2130837984;
      public static final int common_plus_signin_btn_icon_dark_focused = 2130837985;
      public static final int common_plus_signin_btn_icon_dark_normal = 2130837986;
      public static final int common_plus_signin_btn_icon_dark_pressed = 2130837987;
      public static final int common_plus_signin_btn_icon_light = 2130837988;
      public static final int common_plus_signin_btn_icon_light_disabled = 2130837989;
      public static final int common_plus_signin_btn_icon_light_focused = 2130837990;
      public static final int common_plus_signin_btn_icon_light_normal = 2130837991;
      public static final int common_plus_signin_btn_icon_light_pressed = 2130837992;
      public static final int common_plus_signin_btn_text_dark = 2130837993;
      public static final int common_plus_signin_btn_text_dark_disabled = 2130837994;
      public static final int common_plus_signin_btn_text_dark_focused = 2130837995;
      public static final int common_plus_signin_btn_text_dark_normal = 2130837996;
      public static final int common_plus_signin_btn_text_dark_pressed = 2130837997;
      public static final int common_plus_signin_btn_text_light = 2130837998;
      public static final int common_plus_signin_btn_text_light_disabled = 2130837999;
      public static final int common_plus_signin_btn_text_light_focused = 2130838000;
      public static final int common_plus_signin_btn_text_light_normal = 2130838001;
      public static final int common_plus_signin_btn_text_light_pressed = 2130838002;
      public static final int ic_plusone_medium_off_client = 2130839549;
      public static final int ic_plusone_small_off_client = 2130839550;
      public static final int ic_plusone_standard_off_client = 2130839551;
      public static final int ic_plusone_tall_off_client = 2130839552;
   }

   public static final class id {
      public static final int adjust_height = 2131624026;
      public static final int adjust_width = 2131624027;
      public static final int auto = 2131624037;
      public static final int dark = 2131624038;
      public static final int icon_only = 2131624034;
      public static final int light = 2131624039;
      public static final int none = 2131623965;
      public static final int normal = 2131623961;
      public static final int standard = 2131624035;
      public static final int wide = 2131624036;
      public static final int wrap_content = 2131623981;
   }

   public static final class integer {
      public static final int google_play_services_version = 2131427365;
   }

   public static final class raw {
      public static final int gtm_analytics = 2131099716;
   }

   public static final class string {
      public static final int accept = 2131166331;
      public static final int auth_google_play_services_client_facebook_display_name = 2131166362;
      public static final int auth_google_play_services_client_google_display_name = 2131166363;
      public static final int common_google_play_services_api_unavailable_text = 2131165402;
      public static final int common_google_play_services_enable_button = 2131165403;
      public static final int common_google_play_services_enable_text = 2131165404;
      public static final int common_google_play_services_enable_title = 2131165405;
      public static final int common_google_play_services_install_button = 2131165406;
      public static final int common_google_play_services_install_text_phone = 2131165407;
      public static final int common_google_play_services_install_text_tablet = 2131165408;
      public static final int common_google_play_services_install_title = 2131165409;
      public static final int common_google_play_services_invalid_account_text = 2131165410;
      public static final int common_google_play_services_invalid_account_title = 2131165411;
      public static final int common_google_play_services_network_error_text = 2131165412;
      public static final int common_google_play_services_network_error_title = 2131165413;
      public static final int common_google_play_services_notification_ticker = 2131165414;
      public static final int common_google_play_services_restricted_profile_text = 2131165415;
      public static final int common_google_play_services_restricted_profile_title = 2131165416;
      public static final int common_google_play_services_sign_in_failed_text = 2131165417;
      public static final int common_google_play_services_sign_in_failed_title = 2131165418;
      public static final int common_google_play_services_unknown_issue = 2131165419;
      public static final int common_google_play_services_unsupported_text = 2131165420;
      public static final int common_google_play_services_unsupported_title = 2131165421;
      public static final int common_google_play_services_update_button = 2131165422;
      public static final int common_google_play_services_update_text = 2131165423;
      public static final int common_google_play_services_update_title = 2131165424;
      public static final int common_google_play_services_updating_text = 2131165425;
      public static final int common_google_play_services_updating_title = 2131165426;
      public static final int common_google_play_services_wear_update_text = 2131165427;
      public static final int common_open_on_phone = 2131165428;
      public static final int common_signin_button_text = 2131165429;
      public static final int common_signin_button_text_long = 2131165430;
      public static final int create_calendar_message = 2131166389;
      public static final int create_calendar_title = 2131166390;
      public static final int decline = 2131166397;
      public static final int store_picture_message = 2131166798;
      public static final int store_picture_title = 2131166799;
   }

   public static final class style {
      public static final int Theme_IAPTheme = 2131493228;
   }

   public static final class styleable {
      public static final int[] AdsAttrs = new int[]{2130772011, 2130772012, 2130772013};
      public static final int AdsAttrs_adSize = 0;
      public static final int AdsAttrs_adSizes = 1;
      public static final int AdsAttrs_adUnitId = 2;
      public static final int[] LoadingImageView = new int[]{2130772346, 2130772347, 2130772348};
      public static final int LoadingImageView_circleCrop = 2;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 0;
      public static final int[] SignInButton = new int[]{2130772443, 2130772444, 2130772445};
      public static final int SignInButton_buttonSize = 0;
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
   }
}
