/*
 * Adds a first-run tutorial, a rate-us popup and an upgrade dialog on top of the keyboard input
 * method. Each time the input view starts or the language changes, doStartupCheck uses stored
 * preferences to decide which dialogs are due. A due dialog runs at once if the keyboard is on
 * screen, or is posted through a Handler to try once more a second later. Dialogs attach to the
 * input view's window token, so they are built only when that token exists, and the tutorial is
 * dismissed when the window hides or the orientation changes. An upgrade signal that arrives
 * before the input view is ready is kept in a flag and handled on the next onWindowShown.
 */
package com.evvofen.android.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ui.UpgradingUsersDialog;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.slider.SliderAnimationObject;
import com.evvofen.android.internal.view.slider.SliderView;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;
import org.draterio.pckeyboard.ginger.PopupManager;

/**
 * Uses inherited state such as iKeyboardSettings, the candidate views, getService and mService,
 * and overrides the adapter's lifecycle hooks to insert its dialogs.
 */
public class GingerKeyboardService extends GingerLatinIMEAdapter
{

 protected static final String TAG = GingerKeyboardService.class.getSimpleName();
    private final static boolean DBG = BuildConfig.DEBUG;

    /** Dialog showing what about user use the keyboard first times **/
    private SliderView ftueSliderDialog = null;

    // Upgrading users
    private boolean iShowUpgradeDialogOnNextStartInput;

    // START NEW FTUE
    /** Shows the first-time tutorial when the input view is shown */
    Runnable iShowStartTutorialDialog = new Runnable() {
	@Override
	public void run() 
	{

	    // The runnable may run a second after it was posted, so it checks again that the keyboard
	    // is visible and drops the tutorial if not; there is no further retry.
	    if (!isInputViewShown())
		return;

	    if (Pref.getPref().isFtueStartDialogWasShown(getService()) == false)
	    {
		// Installs that are not first installs are marked as having seen the tutorial without it
		// being shown, so it never appears for them.
		if (Pref.getPref().isFirstInstall() == false)
		{
		    Pref.getPref().setFtueStartDialogWasShown(getService(), true);
		}
		else
		{
		    showStartTutorial();
		}
	    }
	}
    };


    /** Shows the share popup when online */
    Runnable iShowShareGingerDialog = new Runnable() {
	@Override
	public void run() 
	{
	    if (!isInputViewShown())
		return;

	    if (NetworkUtils.isOnline(getService()))
	    {
		Pref.getPref().setShareDialogWasShownAfterXHours(getService());
		PopupManager.getInstance().showShareAppPopup();
	    }
	}
    };

    /** Shows the rate-us popup when online */
    Runnable iShowRateUsDialog = new Runnable() {
	@Override
	public void run() 
	{
	    if (!isInputViewShown())
		return;

	    // While offline the rate-us flag stays unset, so a later doStartupCheck will try again.
	    if (NetworkUtils.isOnline(getService()))
	    {
		// The shown flag is stored before the popup opens, so doStartupCheck stops scheduling it
		// even if the popup itself does not appear.
		Pref.getPref().setRateUsDialogWasShownAfterXHours(getService());
		PopupManager.getInstance().onShowRateUsPopup();
	    }

	}
    };

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) 
    {
	// Dismiss the tutorial dialog on an orientation change
	if ((Pref.getPref().isOrientationChange() && ftueSliderDialog != null && ftueSliderDialog.isShowing()))
	    ftueSliderDialog.dismiss();

	super.onStartInputView(attribute, restarting);
    }

    @Override
    protected void onInputViewStarted() 
    {

	doStartupCheck();

    }

    private void doStartupCheck()
    {
	// No dialogs while the screen is locked
	if (Utils.isScreenLocked(getService()) == false)
	{
	    // The tutorial is only offered while a candidate view is visible, either the Ginger one or
	    // the default one.
	    boolean isCandidateViewShown = (iGingerCandidateView != null && iGingerCandidateView.isShown() || iDefaultWPCandidateView != null && iDefaultWPCandidateView.isShown());

	    if (isCandidateViewShown && Pref.getPref().isFtueStartDialogWasShown(getService()) == false)
	    {
		if (isInputViewShown())
		{
		    iShowStartTutorialDialog.run();
		}
		else
		{
		    // new Handler() binds to the current thread's Looper; after 1000 ms the runnable
		    // checks visibility again by itself.
		    Handler h = new Handler();
		    h.postDelayed(iShowStartTutorialDialog, 1000);
		}
	    }
	    	    
	    // Show the rate-us dialog once 23 hours have passed
	    if (Pref.getPref().isRateUsDialogWasShownAfterXHours(getService()) == false && Pref.getPref().xHoursPassed(getService(), 82800000L) == true)
	    {
		// 82800000 ms is 23 × 60 × 60 × 1000. The dialog is due only when that time has passed and
		// it has not been shown yet.
		if (isInputViewShown())
		{
		    iShowRateUsDialog.run();
		}
		else
		{
		    Handler h = new Handler();
		    h.postDelayed(iShowRateUsDialog, 1000);
		}
	    }
	}
    }

    @Override
    protected void onLanguageChanged(String aFromInputLocale, String aToInputLocale) 
    {

	super.onLanguageChanged(aFromInputLocale, aToInputLocale);
	// Repeats the startup check after the superclass has handled the switch, so dialogs that are
	// due are not held back until the next input start.
	doStartupCheck();

    }

    @Override
    public void hideWindow() 
    {
        // The tutorial is attached to the input view's window token, so it is closed before the
        // keyboard window goes away.
        if (ftueSliderDialog != null && ftueSliderDialog.isShowing())
        {
            ftueSliderDialog.dismiss();
        }
        
        super.hideWindow();
    }

    /////////////////////////////////////////
    // Upgrading Users
    ///////////////////////////////////////

    @Override
    protected void onKeyboardUpgrade(AppController.UpgradeInfo aUpgradeInfo) 
    {
	// You can add upgrade dialog show/avoid under this number
	if (aUpgradeInfo != null && Pref.getPref().shouldTriggerUpgradeDialog(getService(), 11))
	{
	    // Without a window token the dialog cannot be attached, so the request is parked in
	    // iShowUpgradeDialogOnNextStartInput and replayed by onWindowShown.
	    if (isInputViewReady() == false)
		iShowUpgradeDialogOnNextStartInput = true;
	    else
		showUpgradeUsersDialog();
	}
    }

    /**
     * Ready means the input view exists and is attached to a window, which gives a token that
     * dialogs can use as their parent.
     */
    protected boolean isInputViewReady()
    {
	// Check if the service holds a valid IME token from the system.
	return (iKeyboardSettings.getInputView() != null && iKeyboardSettings.getInputView().getWindowToken() != null);
    }

    @Override
    protected boolean isInputViewShown()
    {
	// Beyond readiness, the view must also be visible on screen.
	return isInputViewReady() && iKeyboardSettings.getInputView().isShown();
    }

    private void showUpgradeUsersDialog()
    {

	// Only portrait shows the dialog. In landscape the call does nothing, and onWindowShown has
	// already cleared its deferred flag.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	{
	    UpgradingUsersDialog dialog = new UpgradingUsersDialog(getService());
	    if (dialog != null)
	    {
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The input view's token, together with the attached-dialog type, parents the dialog to
		// the keyboard window, because an input method service has no activity to own it.
		lp.token = iKeyboardSettings.getInputView().getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();
	    }
	}
    }

    private void showStartTutorial()
    {

	// After we showed this dialog, never show it again
	Pref.getPref().setFtueStartDialogWasShown(getService(), true);

	// Calling this while the tutorial is open closes it instead of building a new one.
	if (ftueSliderDialog != null && ftueSliderDialog.isShowing())
	    ftueSliderDialog.dismiss();

	else
	{
	    // The slider covers the keyboard: its height comes from the keyboard window and its width
	    // from the full display width.
	    int keyboardHeight = getWindowHeight();

	    // Calculating the width
	    WindowManager wm = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    int keyboardWidth = display.getWidth();

	    ftueSliderDialog = new SliderView(mService.getApplicationContext(), keyboardWidth, keyboardHeight,
		    new SliderView.SliderListener() {

		// Tracks for each dialog whether the finish event was sent, so reaching the end page
		// several times reports it once.
		private boolean onEndReached = false;

		@Override
		public void onEndPage() {
		    // First time reach end page
		    if (onEndReached == false)
			BIEvents.sendFinishViewFTUE();

		    onEndReached = true;
		}
	    });

	    Window window = ftueSliderDialog.getWindow();
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
	    lp.token = getInputView().getWindowToken();
	    window.setAttributes(lp);

	    // Not focusable and not touch modal let key input and touches outside the tutorial reach
	    // the windows below, while outside touches are still reported to the tutorial.
	    final int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
		    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

	    // Zero turns off the window's enter and exit animations.
	    window.setWindowAnimations(0);
	    window.addFlags(flags);

	    // Set images and positions
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), com.evvofen.android.installer.R.drawable.ftue_img1);
	    // Four tutorial images are added in order from ftue_img1 to ftue_img4, each anchored at
	    // the origin.
	    ftueSliderDialog.addAnimationObjects(new SliderAnimationObject(bitmap, new Point(0,0), 0, true, 0));

	    bitmap = BitmapFactory.decodeResource(getResources(), com.evvofen.android.installer.R.drawable.ftue_img2);
	    ftueSliderDialog.addAnimationObjects(new SliderAnimationObject(bitmap, new Point(0,0), 4, true, 2));

	    bitmap = BitmapFactory.decodeResource(getResources(), com.evvofen.android.installer.R.drawable.ftue_img3);
	    ftueSliderDialog.addAnimationObjects(new SliderAnimationObject(bitmap, new Point(0,0), 1, true, 1));

	    bitmap = BitmapFactory.decodeResource(getResources(), com.evvofen.android.installer.R.drawable.ftue_img4);
	    ftueSliderDialog.addAnimationObjects(new SliderAnimationObject(bitmap, new Point(0,0), 2, true, 2));

	    BIEvents.sendTutorialScreenImageView();

	    if (ftueSliderDialog != null)
	    {
		// If show fails, the reference is dropped so later checks do not treat a broken dialog as
		// showing. The tutorial is not retried, because its flag was already set above.
		try 
		{
		    ftueSliderDialog.show();
		} 
		catch (Throwable e) 
		{
		    ftueSliderDialog = null;
		}
	    }
	}
    }
    
    @Override
    public void onWindowShown() 
    {
	super.onWindowShown();

	// The pending flag and the stored upgrade trigger must both still hold, and a window token
	// must exist. The flag is cleared before showing, so the dialog is attempted once.
	if (iShowUpgradeDialogOnNextStartInput && Pref.getPref().shouldTriggerUpgradeDialog(getService(), 11) && isInputViewReady())
	{
	    iShowUpgradeDialogOnNextStartInput = false;
	    showUpgradeUsersDialog();
	}
    }
}
