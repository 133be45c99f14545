/*
 * Builds and runs a floating panel that shows battery level, charging state and remaining time,
 * plus at most one ad, hosted either as an overlay window added through a WindowManager or as the
 * content view of a host Activity. Construction inflates the layout, and prepareLayout wires the
 * views and may start an ad request; attachWindow then adds the overlay. Attaching the view seeds
 * battery data, subscribes to battery changes, plays the enter animation and may start an
 * auto-close countdown; detaching undoes these and notifies the dismiss listener. Each close path
 * ends in removeWindow, which tears down the host and reports the open time with a reason string.
 * Ad progress lives in adStatus, which getAdStatus ages lazily from stored timestamps.
 */
package com.evvofen.android.internal.ads.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.ads.AdProperties;
import com.evvofen.android.internal.ads.AdsListenerEx;
import com.evvofen.android.internal.ads.AdsManager;
import com.evvofen.android.internal.ads.AdsRequestObject;
import com.evvofen.android.internal.battery.BatteryMonitor;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import custom.ClippedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the attach listener of its own inflated view, so attach and detach of that
 * view drive the battery subscription, the countdown and teardown.
 */
public class AdsWindowLayout implements BatteryMonitor.OnBattreyChangeListener, View.OnAttachStateChangeListener {


    /**
     * Lifecycle of the ad slot: loadAd sets RequestingAd, the ad listener sets AdAvailable or
     * AdUnavailable, and getAdStatus moves to AdUnavailable or AdExpired by elapsed time; AdsFree
     * remains when no request is made.
     */
    public enum AdStatus {
        AdsFree,         // ads meant to be free.
        RequestingAd,    // requested for ad, result not yet arrived.
        AdAvailable,     // while having ad shown, or in case ad window is expanded again before ad expiration time
        AdUnavailable,   // defined by timeout - ad request / download failed...
        AdExpired,       // ad was expiration time passed after ad was shown there
    }


    private static final String TAG = AdsWindowLayout.class.getSimpleName();
    private static final boolean DBG = Definitions.DBG && false;
    /**
     * 15,000 ms after iRequestTime, getAdStatus treats a still-pending request as AdUnavailable.
     */
    private static final long MAX_AD_REQUEST_WAIT_TIME = 15 * 1000L;
    /**
     * 45 minutes is 2,700,000 ms counted from iAdRecvTime before a shown ad counts as AdExpired.
     */
    private static final long AD_EXPIRATION_TIME = 45 * 60 * 1000L;

    private AdStatus adStatus = AdStatus.AdsFree;
    private long iRequestTime;
    private long iAdRecvTime;
    private View adWindow;  // container of the ad.
    private View viewLowerNoAdsPart;
    private View adButton;
    private View lblProvidedBy;

    private Context iContext;
    private Activity iActivity;
    private WindowManager iManager;
    private Runnable onDismissLayoutListener;
    private View iView;
    /**
     * Bound to the main looper so the auto-close runnable touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on attach; removeWindow subtracts it from the current time to report how long the panel
     * was open.
     */
    private long iOpenedTime;
    private AdsManager iAdsManager = null;
    /**
     * True only after an AdsManager was created, and cleared after finishProviders, so providers
     * are finished at most once per instance.
     */
    private boolean iFinishAdsManager;
    private boolean iAdsOn = false;
    private View btnClose;
    private View btnSettings;
    private TextView lblBatteryPercent;
    private ClippedImageView imageBatteryLevel;
    private TextView lblRemainTimeTitle;
    private TextView lblRemainTimeText;
    private View imageBatteryChargingRipples;
    /**
     * Milliseconds until automatic close; zero or negative disables the countdown in
     * startFinishTimeout.
     */
    private long autoFinishTimeout;
    /**
     * Decides whether the view is VISIBLE or GONE at attach time, and whether the countdown starts
     * then.
     */
    private boolean iDefaultShownState;
    /**
     * Only the first battery level update animates the clip; later updates jump straight to the
     * new level.
     */
    private boolean iRunBatteryClipAnim = true;
    private boolean iIsAttachedToWindow;
    /**
     * Posted by startFinishTimeout; closes through the animated finish path with the reason
     * "ClosedAutomatic".
     */
    private Runnable iFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish("ClosedAutomatic");
        }
    };
    /**
     * Removes the window at once on touch release without the exit animation; returning false lets
     * the touch continue to other handlers.
     */
    private View.OnTouchListener iFinishOnTouchUp = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                removeWindow("ClickOnAd");
            }
            return false;
        }
    };

    /**
     * Activity-hosted variant: iManager stays null, so removeWindow ends the panel by finishing
     * the activity.
     */
    protected AdsWindowLayout(Context aContext, Activity aActivity) {
        iContext = aContext;
        iActivity = aActivity;

        // The attributes are edited in place and set back so the window wraps its content with no
        // dimming behind it.
        final WindowManager.LayoutParams attrs = aActivity.getWindow().getAttributes();
        attrs.dimAmount = 0;
        attrs.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        aActivity.getWindow().setAttributes(attrs);

        iView = View.inflate(iContext, R.layout.layout_ads_window, null);
        iView.addOnAttachStateChangeListener(this);

        aActivity.setContentView(iView);

        prepareLayout();
    }

    /**
     * Overlay variant: nothing is shown until attachWindow adds the view to the given
     * WindowManager.
     */
    public AdsWindowLayout(AdsWindowService aContext, WindowManager aManager) {
        iContext = aContext;
        iManager = aManager;

        iView = View.inflate(aContext, R.layout.layout_ads_window, null);
        iView.addOnAttachStateChangeListener(this);

        prepareLayout();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns true only when overlay drawing is permitted and addView succeeds. Width is the
     * shorter screen side, e.g. 1080x1920 gives 1080; on a large tablet 1600x2560 gives 1600 * 0.6
     * = 960.
     */
    public boolean attachWindow() {
        boolean res = false;
        if (canDrawOverOverlays()) {
            Point point = new Point();
            final Display display = iManager.getDefaultDisplay();
            display.getSize(point);
            int minimalLen = Math.min(point.x, point.y);
            int windowWidth = minimalLen;

            if (Utils.isTabletLarge(iContext)) {
                windowWidth = (int)(minimalLen * 0.6);
            }

            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.gravity = Gravity.CENTER;
            // A system alert window needs the overlay permission, which is why canDrawOverOverlays
            // is checked first.
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            localLayoutParams.width = windowWidth;
            localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            localLayoutParams.alpha = 1;
            localLayoutParams.packageName = iContext.getPackageName();
            localLayoutParams.windowAnimations = 0;
            // Not focusable and not touch modal, so key input stays with other apps and touches
            // outside the panel reach the windows below.
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // A transparent format lets transparent areas of the layout show what is behind the
            // panel.
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            try {
                iManager.addView(iView, localLayoutParams);
                res = true;
            } catch (Throwable ex) {
                // window could not be added, report failure
            }
        }
        return res;
    }

    /**
     * Starts with the ad container and provider label hidden and the no-ads part visible; a
     * successful ad load swaps these.
     */
    private void prepareLayout() {
        lblBatteryPercent = (TextView)findViewById(R.id.lblBatteryPercent);
        lblRemainTimeTitle = (TextView)findViewById(R.id.lblRemainTimeTitle);
        lblRemainTimeText = (TextView)findViewById(R.id.lblRemainTimeText);
        imageBatteryLevel = (ClippedImageView)findViewById(R.id.imageBatteryLevel);
        imageBatteryChargingRipples = findViewById(R.id.imageBatteryChargingRipples);
        lblProvidedBy = findViewById(R.id.lblProvidedBy);
        adWindow = findViewById(R.id.adWindow);
        adWindow.setVisibility(View.GONE);
        lblProvidedBy.setVisibility(View.GONE);
        viewLowerNoAdsPart = findViewById(R.id.viewLowerNoAdsPart);
        viewLowerNoAdsPart.setVisibility(View.VISIBLE);

        adButton = findViewById(R.id.adButton);
        btnClose = findViewById(R.id.btnClose);
        btnSettings = findViewById(R.id.btnSettings);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish("Abort");
            }
        });

        // Removes the window immediately, skipping the exit animation, before launching the
        // settings screen.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeWindow("Settings");
                openSettingsWindow();
            }
        });

        // Percent text is blank and ripples hidden until battery data is applied on attach.
        lblBatteryPercent.setText("");
        imageBatteryChargingRipples.setVisibility(View.INVISIBLE);

        // With ads disabled at build level iAdsManager stays null and iAdsOn false, so loadAd does
        // nothing and adStatus stays AdsFree.
        if (Definitions.ENABLE_ADS) {
            iAdsManager = new AdsManager(iContext.getApplicationContext());
            iAdsOn = iAdsManager.isAdsAvailableForAppPart("ADS_WINDOW");
            iFinishAdsManager = true;
        } else {
            iAdsOn = false;
        }

        if (iAdsOn) {
            loadAd();
        }
    }

    /**
     * Runs each time the view is attached; the shown state chosen before attach takes effect here.
     */
    public void onViewAttachedToWindow(View v) {
        iIsAttachedToWindow = true;

        iView.setVisibility(iDefaultShownState ? View.VISIBLE : View.GONE);
        if (iDefaultShownState) {
            startFinishTimeout();
        }

        // Seeds the panel with the last known battery values before subscribing, so it is not
        // blank until the next change; a null result is ignored by updateBatteryInfo.
        updateBatteryInfo(BatteryMonitor.getInstance().getLastBatteryParams());
        BatteryMonitor.getInstance().addOnBattreyChangeListener(this);

        View parent = iView.findViewById(R.id.parent);
        Animation anim = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_ads_window_enter);
        parent.startAnimation(anim);
        iOpenedTime = System.currentTimeMillis();
    }

    /**
     * Visibility is read first so the dismiss listener fires only for a panel that was actually
     * visible.
     */
    public void onViewDetachedFromWindow(View v) {
        final boolean isShown = v.getVisibility() == View.VISIBLE;

        stopFinishTimeout();

        iIsAttachedToWindow = false;
        BatteryMonitor.getInstance().removeOnBattreyChangeListener(this);
        stopRippleAnimation();

        if (isShown && onDismissLayoutListener != null) {
            onDismissLayoutListener.run();
        }

        // Guarded by iFinishAdsManager so providers are released once even if the view detaches
        // again.
        if (iFinishAdsManager) {
            iAdsManager.finishProviders();
            iFinishAdsManager = false;
        }
    }

    // battery change event for already attached windows.
    public void OnBattreyChange(BatteryMonitor.BatteryParams aBatteryParams) {
        updateBatteryInfo(aBatteryParams);
    }

    /**
     * Level -1 means unknown and leaves the level display untouched. Remaining time 5,400,000 ms
     * gives hours 1 and mins (5,400,000 - 3,600,000) / 60,000 = 30, shown as "1H 30 MIN";
     * 3,900,000 ms gives minutes 5, padded to "1H 05 MIN".
     */
    private void updateBatteryInfo(BatteryMonitor.BatteryParams aBatteryParams) {
        if (aBatteryParams != null) {
            if (aBatteryParams.getBatteryLevel() != -1) {
                lblBatteryPercent.setText(String.format("%d", aBatteryParams.getBatteryLevel()));
                int batteryPercents = aBatteryParams.getBatteryLevel();
                // While the clip animation runs the new level is not applied, so the running
                // animation is not interrupted; the level catches up on a later event.
                if (!imageBatteryLevel.isRunningAnimation()) {
                    imageBatteryLevel.setClippedPercentLevel(batteryPercents, iRunBatteryClipAnim);
                    iRunBatteryClipAnim = false;
                }
            }

            final int visibility = aBatteryParams.isCharging() ? View.VISIBLE : View.INVISIBLE;
            // Acts only on a change of visibility, so repeated charging events do not restart the
            // ripple.
            if (visibility != imageBatteryChargingRipples.getVisibility()) {
                imageBatteryChargingRipples.setVisibility(visibility);

                if (visibility == View.VISIBLE) {
                    startRippleAnimation();
                } else {
                    stopRippleAnimation();
                }
            }

            if (aBatteryParams.isCharging()) {
                lblRemainTimeText.setText(R.string.ads_window_estimated_battery_charging);
                if (aBatteryParams.isAcCharge()) {
                    lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_ac_charge);
                } else if (aBatteryParams.isUsbCharge()) {
                    lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_usb_charge);
                } else {
                    lblRemainTimeTitle.setText("");
                }
            } else {
                // A zero or negative estimate falls through to the unknown remaining time text.
                if (aBatteryParams.getLeftBatteryTimeMS() > 0) {
                    long remainMS = aBatteryParams.getLeftBatteryTimeMS();
                    long hours = remainMS / (60 * 60 * 1000);
                    long mins = (remainMS - (60 * 60 * 1000) * hours) / (60 * 1000);

                    String hoursStr = String.valueOf(hours);
                    String minutesStr = String.valueOf(mins);
                    if (minutesStr.length() == 1) {
                        minutesStr = "0" + minutesStr;
                    }
                    String str = String.format("%sH %s MIN", hoursStr, minutesStr);
                    lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_time_left);
                    lblRemainTimeText.setText(str);
                } else {
                    lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_time_left);
                    lblRemainTimeText.setText(R.string.ads_window_estimated_battery_time_left_unknown);
                }
            }
        }
    }

    /**
     * Ripple grows from 0.3 to 0.8 scale over 1800 ms around its center and fades out from 800 ms
     * to 1800 ms; the set does not share an interpolator, so each child keeps its own.
     */
    private void startRippleAnimation() {
        if (imageBatteryChargingRipples != null) {
            final float animFrom = 0.3f;
            final float animTo = 0.8f;
            AnimationSet animSet = new AnimationSet(false);
            Animation scaleAnim  = new ScaleAnimation(
                    animFrom, animTo,   // start and end values for the X axis scaling
                    animFrom, animTo,   // start and end values for the Y axis scaling
                    Animation.RELATIVE_TO_SELF, 0.5f, // pivot point of X scaling
                    Animation.RELATIVE_TO_SELF, 0.5f);// pivot point of Y scaling

            scaleAnim.setDuration(1800);
            animSet.addAnimation(scaleAnim);

            Animation alphaAnim = new AlphaAnimation  (1, 0);
            alphaAnim.setStartOffset(800);

            alphaAnim.setDuration(1000);
            animSet.addAnimation(alphaAnim);

            // Repeat is set on each child animation so both loop together until
            // stopRippleAnimation clears them.
            scaleAnim.setRepeatCount(Animation.INFINITE);
            alphaAnim.setRepeatCount(Animation.INFINITE);

            imageBatteryChargingRipples.startAnimation(animSet);
        }
    }

    private void stopRippleAnimation() {
        if (imageBatteryChargingRipples != null) {
            imageBatteryChargingRipples.clearAnimation();
        }
    }

    private View findViewById(int id) {
        return iView.findViewById(id);
    }

    /**
     * Sends a single request that fills adWindow, then marks the slot RequestingAd and stamps
     * iRequestTime for the 15 second timeout in getAdStatus.
     */
    public void loadAd() {
        if (iAdsOn) {
            List<AdsRequestObject> mRequest = new ArrayList<AdsRequestObject>();
            AdsRequestObject objectRequest = new AdsRequestObject(adWindow, new AdsListenerEx() {
                // In case the ad have been tapped.
                @Override
                public void onAdClicked(View adView, AdProperties adProperties) {
                    removeWindow("ClickOnAd");
                }

                // In case of loading ad error.
                @Override
                public void onError(View adView, String error) {
                    adStatus = AdStatus.AdUnavailable;
                }

                // Ad was loaded and needs to be shown, in case ad is being show for GONE state, the listener is responsible to set the state to VISIBLE.
                @Override
                public void onSuccess(View adView, AdProperties adProperties) {
                    // The receive time starts the 45 minute expiry checked by getAdStatus.
                    adStatus = AdStatus.AdAvailable;
                    iAdRecvTime = System.currentTimeMillis(); // mark ad arraived time.
                    adView.setVisibility(View.VISIBLE);
                    lblProvidedBy.setVisibility(View.VISIBLE);
                    viewLowerNoAdsPart.setVisibility(View.GONE);
                }
            });
            objectRequest.prefetchAdImageBeforeViewAttachToWindow = true;
            objectRequest.unmanagedBitmap = true;
            mRequest.add(objectRequest);
            // The dimension resource is converted to pixels and truncated to int before being
            // passed as the ad width.
            int adWidthPixels = (int)iContext.getResources().getDimension(R.dimen.ads_window_ad_image_width);
            iAdsManager.getAd("ADS_WINDOW", mRequest, adWidthPixels, false);

            adStatus = AdStatus.RequestingAd;
            iRequestTime = System.currentTimeMillis();
        }
    }

    public boolean isAttached() {
        return iView != null && iIsAttachedToWindow;
    }

    public void setOnDismissLayoutListener(Runnable aListener) {
        onDismissLayoutListener = aListener;
    }

    public boolean isShown() {
        // Requires attachment as well as View.isShown, which also checks the visibility of
        // ancestors.
        return isAttached() && iView.isShown();
    }

    /**
     * Plays the exit animation and removes the window when it ends; if the animation cannot be set
     * up the window is removed at once. Does nothing without a view.
     */
    public void finish(final String aBiAction) {
        if (iView != null) {
            try {
                View parent = iView.findViewById(R.id.parent);
                Animation anim = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_ads_window_exit);
                anim.setAnimationListener(new ViewUtils.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeWindow(aBiAction);
                    }
                });
                parent.startAnimation(anim);
            } catch (Throwable ex) {
                removeWindow(aBiAction);
            }
        }
    }

    /**
     * An Activity host is finished, otherwise the view leaves the WindowManager, which triggers
     * onViewDetachedFromWindow. Open time is reported in whole seconds, e.g. 12,750 ms gives 12;
     * if removal throws, the error is logged and no event is sent.
     */
    private void removeWindow(String aBiAction) {
        if (iView != null) {
            try {
                if (iActivity != null) {
                    iActivity.finish();
                } else if (iManager != null) {
                    iManager.removeView(iView);
                }

                long openTime = System.currentTimeMillis() - iOpenedTime;
                long openTimeSeconds = openTime / 1000;
                BIEvents.sendOpenAdsWindow(openTimeSeconds, aBiAction);

            } catch (Throwable ex) {
                Log.e(TAG, "Error on finish().", ex);
            }
        }
    }

    /**
     * The settings screen class is resolved by name at runtime; the new task flag lets a
     * non-activity context such as a service start it. Any failure is shown in a toast.
     */
    private void openSettingsWindow() {
        try {
            Intent intent = new Intent(iContext, Class.forName("org.draterio.pckeyboard.PrefScreenAds"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            iContext.startActivity(intent);
        } catch (Throwable ex) {
            Toast.makeText(iContext, "open settings window failed.\n" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before the view is attached, the request is only stored and takes effect on attach. Otherwise the view
     * is shown and the countdown restarts.
     */
    public void show() {
        if (!isAttached()) {
            iDefaultShownState = true;
        } else {
            iView.setVisibility(View.VISIBLE);
            startFinishTimeout();
        }
    }

    public void setAutoFinishTimeout(long aTimeout) {
        autoFinishTimeout = aTimeout;
    }

    /**
     * Cancels a pending runnable first, so only one close is scheduled and each call restarts the
     * full countdown.
     */
    private void startFinishTimeout() {
        if (autoFinishTimeout > 0) {
            stopFinishTimeout();
            handler.postDelayed(iFinishRunnable, autoFinishTimeout);
        }
    }

    private void stopFinishTimeout() {
        handler.removeCallbacks(iFinishRunnable);
    }

    public void setDefaultShownState(boolean aDefaultShownState) {
        iDefaultShownState = aDefaultShownState;
    }

    private boolean canDrawOverOverlays() {
        // Before Android 6.0 the overlay permission is granted at install, so the check only
        // applies from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(iContext);
        } else {
            return true;
        }
    }

    /**
     * Transitions happen lazily on read. With a request at t=0, a call at 16,000 returns
     * AdUnavailable, while a call at exactly 15,000 still returns RequestingAd because the
     * comparison is strict.
     */
    public AdStatus getAdStatus() {
        if (adStatus == AdStatus.RequestingAd && iRequestTime + MAX_AD_REQUEST_WAIT_TIME < System.currentTimeMillis()) {
            adStatus = AdStatus.AdUnavailable;
        }

        if (adStatus == AdStatus.AdAvailable && iAdRecvTime + AD_EXPIRATION_TIME < System.currentTimeMillis()) {
            adStatus = AdStatus.AdExpired;
        }

        return adStatus;
    }
}
