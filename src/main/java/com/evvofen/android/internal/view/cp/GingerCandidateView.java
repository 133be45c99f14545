/*
 * Runs the keyboard's suggestion strip, a vertical LinearLayout that swaps a grammar-corrections
 * panel, a word-prediction bar and an action bar inside one container. The host input-method
 * service drives it through onStartInputView, onUpdateSelection and onFinishInputView. Those calls
 * cache the field and selection state, then queue debounced prediction requests whose results come
 * back on the UI thread to rebuild the composing region. Correction work is handed to a
 * GingerCandidateViewLogic, which calls back through the text-context methods (getSelectionStart,
 * replace, flashRegion), and these forward to KeyboardController's input connection. A rephrase
 * popup, a connectivity popup, a contacts-permission prompt, a daily speed-dial animation and a
 * PanelRotator for swiping between panels all share this state. Several statics (keyboard-open
 * count, last animation time, the auto-replace record mAR and a secondary text context) are shared
 * by every instance.
 */
package com.evvofen.android.internal.view.cp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.KeyboardViewsProvider;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.controller.keyboard.CurrentInputConnection;
import com.evvofen.android.internal.controller.keyboard.EditingUtils;
import com.evvofen.android.internal.controller.keyboard.EditorInfoEx;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.controller.keyboard.UpdateSelectionParams;
import com.evvofen.android.internal.interests.InterestsService;
import com.evvofen.android.internal.interests.InterestsServiceInterface;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ui.ProgressLine;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.response.GetNextMessageResult;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.RunnableWrapper;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.GingerBubble;
import com.evvofen.android.internal.view.GingerKeyboardInterface;
import com.evvofen.android.internal.view.PanelRotator;
import com.evvofen.android.internal.view.PermissionResult;
import com.evvofen.android.internal.view.WebDialogActivity;
import com.evvofen.android.internal.view.ab.GingerABCandidateView;
import com.evvofen.android.internal.view.rephrase.RephraseWindow;
import com.evvofen.android.internal.view.wp.GingerAutoReplaceObject;
import com.evvofen.android.internal.view.wp.GingerWPCandidateView;
import com.evvofen.android.internal.wp.PredictResult;
import com.evvofen.android.internal.wp.WPConnector;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts at once as the keyboard-facing interface, as the text context the correction logic reads
 * and edits through, as the click target of the prediction bar, and as the receiver of runtime
 * permission results.
 */
public class GingerCandidateView extends LinearLayout implements GingerKeyboardInterface, GingerCandidateViewLogic.TextContextInterface, GingerWPCandidateView.OnSuggestionClick, PermissionResult {

    public static final String TAG = GingerCandidateView.class.getName();
    private static boolean DBG = false;
    @SuppressWarnings("unused")
	private static GingerBubble iCpFTUEPopup;
    /**
     * Build.BRAND captured in onStartInputView. It stays empty until then and is passed with
     * iPackageName to the per-editor email checks.
     */
    private String iBrand = "";
    public String iBefore;
    /**
     * Static, recomputed on every onStartInputView, so it always reflects the most recently opened
     * field.
     */
    public static boolean sIsOnSearchOrUrlField;
    
    public static boolean EnableGATracking = true;
    /**
     * Static, so onStartInputView can compare it with the incoming package and detect an app
     * switch, even across instances.
     */
    public static String iPackageName = "";
    /**
     * Secondary text context. setSelection and connectivity changes are mirrored to it when it is
     * non-null.
     */
    private static GingerCandidateViewLogic.TextContextInterface sOtherTextContext;
    /**
     * Counts keyboard opens, not restarts. It grows only when iKeyboardFinished is true, and the
     * speed-dial animation needs at least 3 opens.
     */
    private static int sKeyboardOpenCount = 0;
    /**
     * 50 * 100 = 5000 ms between a trigger (open or selection update) and the speed-dial
     * animation. Each new trigger restarts this wait.
     */
    private static final int ANIMATE_SPEED_DIAL_AFTER = 50 * 100;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so the speed-dial animation runs at most once per day
     * across all instances.
     */
    private final static long ANIMATE_SPEED_DIAL_EACH = 24L * 60L * 60L * 1000L;    
    /**
     * Static wall-clock time of the last speed-dial animation. At 0, the daily check in
     * onStartInputView always passes.
     */
    private static long sLastTimeSpeedDialAnimationHappened = 0;    
    
    public GingerKeyboardSettings iSettings;
    private boolean mIsSample;
    

    //TODO: iKeyboardFinished should be renamed to match it's true meaning, now it's more like iFinishedCurrentEditor
    private boolean iKeyboardFinished = true; // true when finished keyboard - onFinishInputView()
    protected ProgressLine viewProgressLine;
    protected View imageNoConnection;
    protected ImageView btnModesToggleImageView;
    private boolean iOnlineState;
    protected final static int ASCII_ENTER = 10;
    protected final static int KEYCODE_DELETE = -5;
    private GeneralTrackerListener iGATracker;
    private int iCurrentCorrectionCount;
    protected GingerCandidateViewLogic candidateImpl;
    private boolean iPredictRegardlessComposingState; //As we need to predict on lg e-mail even on the case that we get regular text word without spacing
    /**
     * Selection snapshot from the latest onUpdateSelection, -1 until the first event.
     * onFinishOnUpdateSelectionImpl replays these values when an update arrived while a prediction
     * was in flight.
     */
    private int iOldSelStart = -1;
	private int iOldSelEnd = -1;
    private int iNewSelStart = -1;
    private int iNewSelEnd = -1;
    private int iCandidatesStart = -1;
    private int iCandidatesEnd = -1;
    private boolean iComposingFlag = false;
    private ViewGroup iGingerPanel;
    /**
     * One-shot flag set from outside. setComposingRegionOfToken clears it and skips rebuilding the
     * composing region once.
     */
    private boolean iSwipeTextWaitingToBeCommited = false;
    private LinearLayout gingerZoneLayout;
	private FrameLayout candidateViewContainer;
	private ImageView btnSpeedDial;
	@SuppressWarnings("unused")
	private TextView lblSpeedDialCounter;
	private SdkThemes.SdkTheme iTheme;
	private View iCandidatesView;
	private ViewGroup layoutCandidatesContainer;
	private GingerWPCandidateView iWP;
	private GingerABCandidateView iAB;
	private boolean iEnableWordPrediction = true;
	private RephraseWindow iRephrasePopup;
	private ConnectivityWindow iConnectivityPopup;
	private boolean iShowConnectivityWindow = false;
	private boolean iCanShowNoConnectivityToast = true;
	protected TextView lblCorrectionsCount;
	public String ikeyboardType = "";
	/**
	 * Guard so only one 100 ms start-of-input task is queued at a time. The task's finally block
	 * clears it.
	 */
	private boolean iCurrentlyDoingDelayedTaskOnKeyboardOpen;
	/**
	 * Timestamp used to space the spell-checker branch of the start-of-input task at least 60,000
	 * ms apart.
	 */
	private long iSpellCheckerDialogOpenedAt;
	/**
	 * While true, onUpdateSelectionImpl posts no predictions. It is cleared once the
	 * swipe-backspace flag below is also set.
	 */
	private boolean iPauseWP = false;
	private boolean iSwipeWPBackspaceHandeled = false;
	private int iCounterOfButtonApproveAll;
	PanelRotator iPanelRotator;
	private int iScreenWidth = 0;
	/**
	 * Delay for the next queued prediction: 0 ms right after a suggestion pick, 100 ms after each
	 * prediction posted from a selection update.
	 */
	private int iDelayForTheNextPostPredict = 0;
	private final static int POST_PREDICT_DELAY_ON_PICK_SUGGESTION = 0;
	private final static int POST_PREDICT_DELAY_ON_UPDATE_SELECTION = 100;
	/**
	 * Time of the last accepted suggestion click. Clicks within 250 ms of it are swallowed.
	 */
	private long iTimeStampForDisablingWpButton = 0;
	/**
	 * Set by preidctForBackspace. The next postPredict then predicts iLastSwipeText with
	 * iLastKeyboardSwipeInfo instead of the context text, and clears it.
	 */
	private boolean iPredictForSwipe;
	/**
	 * Set after a swipe prediction so the next onUpdateSelection can drop an update whose
	 * selection end has not moved.
	 */
	private boolean iJustPredictedForSwipe = false;
	private String iLastSwipeText = "";
	private KeyboardSwipeInfo iLastKeyboardSwipeInfo = null;
	private boolean isActionBarEnabled = true;
	public boolean wasCorrectionPressed = false;
	private boolean ignoreNextAutoReplace = false;
	private boolean iDidJustRevertAutoReplace = false;
	private boolean iIsLGG2EmailApp = false ;
	private boolean iIsLGG3EmailApp = false ;
	/**
	 * Re-entrancy guard: true from the start of onUpdateSelectionImpl until the matching
	 * onFinishOnUpdateSelectionImpl, which may come later on the handler.
	 */
	private boolean iOnUpdateSelectionWorking = false;
	/**
	 * Records that an update arrived while a prediction was in flight. Only the latest stored
	 * selection is replayed, so bursts of updates collapse into one.
	 */
	private boolean iOnUpdateSelectionShouldWork =false;
	private boolean cpFTUEAlreadyShown = false;
	private boolean iIsOnUrlField;
	private boolean iIsOnSearchField;
	private final long TIME_BETWEEN_FTUE_POPUPS = 500;
	private boolean iHandlingReplaceRollback;
	private boolean textFieldSupportCpFTUE = true;
	private CommandHandler iCommandHandler=null;
	private View iContactPermissionView;
	/**
	 * One-shot flag. The next zero-length selection update consumes it and posts no prediction.
	 */
	private boolean iDiscardPostPredictOnNextUpdateSelection = false;
	/**
	 * Lets isWordPredictionEnabled and isWordPredictionActive report true even while the
	 * candidates view is hidden.
	 */
	private boolean iRemainWPActiveWhenHidden = false;
	/**
	 * Single reusable wrapper, so removeCallbacks can cancel whichever prediction is pending and
	 * at most one is queued.
	 */
	RunnableWrapper iPostPredictRunnable = new RunnableWrapper();
	/**
	 * Wall-clock time of the last onCreateCandidatesView call.
	 */
	private long iOnCreateCandidatesView;
	/**
	 * Number of in/out animation pairs the speed dial plays each time it animates.
	 */
	private final static int ANIMATE_REPEAT_COUNT = 2;
	private int iSpeedDialAnimationRepeatCount;
	private boolean iSpeedDialCounterSizeBeenSet;
	private boolean iIsInsideWebForm;

	/**
	 * Private, so outside code must use the five-argument constructor, which builds the settings,
	 * handler and child views that every other method relies on.
	 */
	private GingerCandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	private GingerCandidateView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param aContext Android's service is a context
     * @param aSettings Ginger's settings
     * @param aTracker Google analytics 
     * @param aIsSimple from outer source this is probably a simple sample app - help us log that
     */
    public GingerCandidateView(Context aContext, GingerKeyboardSettings aSettings, GeneralTrackerListener aTracker, CommandHandler commandHandler, boolean aIsSimple) {
        // The handler and fields are assigned before the null checks, and no field is dereferenced
        // until those checks pass. getImeTextContext must be non-null because nearly every
        // callback goes through it.
        super(aContext);
        if (DBG) Log.i(TAG,"GingerCandidateView - CTOR()");
        setOrientation(VERTICAL);
        iUIHandler = new Handler();
        iSettings = aSettings;
        mIsSample = aIsSimple;
       
        iCommandHandler = commandHandler;
        
        if (aContext == null)  throw new IllegalArgumentException("aContext cannot be null !");
        if (iSettings == null) throw new IllegalArgumentException("aSettings cannot be null !");
        if (aSettings.getImeTextContext() == null) throw new IllegalArgumentException("GingerKeyboardSettings.getImeTextContext() cannot return null. Did you forgot to call setImeTextContext() ? ");
        iGATracker = aTracker;
        // Screen width is captured once here and not refreshed on rotation.
        iScreenWidth = ViewUtils.getScreenWidth(getContext());
        
        LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the XML root's layout attributes are ignored. Explicit
        // FrameLayout params are set further down before it is added to candidateViewContainer.
        iGingerPanel = (ViewGroup)inflater.inflate(R.layout.ginger_sdk_cp_corrections_panel, null);
        
        KBThemeProps kbProps = getProps();
        //Gingerzone layout
        gingerZoneLayout = (LinearLayout)inflater.inflate(R.layout.ginger_sdk_cp_ginger_zone, null);
        candidateViewContainer = (FrameLayout)gingerZoneLayout.findViewById(R.id.candidateViewContainer);
        btnSpeedDial = (ImageView)gingerZoneLayout.findViewById(R.id.btnSpeedDial);
        Drawable contentIcon = kbProps.getDrawable("content_icon", aContext);
        // A theme icon is dropped when the keyboard background equals black key text. Example:
        // both colors are Color.BLACK, so contentIcon becomes null, isDark becomes true, and the
        // white icon on the dark button background is used.
        boolean isDark = false;
        if(contentIcon!=null) {
        	int kbColor = kbProps.optInt("keyboardBackgroundColor", 0);
        	if (kbColor != 0) {
        		int gingerTextColor = kbProps.optColor("keyMainTextColor",0);
        		if (kbColor == gingerTextColor) {
        			if (gingerTextColor == Color.BLACK) {
        				contentIcon = null;
        				isDark = true;
        			}
        		}
        	}
        }
        
        // Without a theme icon, the bundled white or black icon is picked by darkness. A theme
        // icon always gets the dark button background.
        if (contentIcon == null) {
	        if (isDark || kbProps.isDark()) { 
	        	btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_white));
	        	ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger_dark));
	        } else {
	        	btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_black));
	        	ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger));
	        }
        } else {
        	btnSpeedDial.setImageDrawable(contentIcon);
        	ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger_dark));
        }
        
        // Clicking cancels any queued and any running speed-dial animation before the text context
        // opens the zone, so the icon is restored first.
        btnSpeedDial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	cancelAnimateSpeedDial();
            	cancelCurrentSpeedDialAnimation();
               	iSettings.getImeTextContext().openGingerZone();
            }
        });

        lblSpeedDialCounter = (TextView)gingerZoneLayout.findViewById(R.id.lblSpeedDialCounter);
        //The counter is kept hidden
        lblSpeedDialCounter.setText("");
        lblSpeedDialCounter.setVisibility(View.GONE);
        
        iTheme = SdkThemes.getInstance().getCurrentTheme();
        
        iGingerPanel.setClickable(true);

        // Content of the candidates view
        iCandidatesView = inflater.inflate(R.layout.ginger_sdk_ginger_candidates_view_layout, null);
        layoutCandidatesContainer = (ViewGroup)iCandidatesView.findViewById(R.id.layoutCandidatesContainer);
        lblCorrectionsCount = (TextView)iCandidatesView.findViewById(R.id.lblCorrectionsCount);
        viewProgressLine = (ProgressLine)iCandidatesView.findViewById(R.id.viewProgressLine);
        imageNoConnection = iCandidatesView.findViewById(R.id.imageNoConnection);
        btnModesToggleImageView = (ImageView)iCandidatesView.findViewById(R.id.btnModesToggleImageView);
        btnModesToggleImageView.setOnClickListener(btnModesToggleOnClick);
        viewProgressLine.setOnCycleEndedListener(iOnProgressLineCycleEnded);
        
        KBThemeProps kbProp = getProps();
        ViewUtils.setBackground(iCandidatesView.findViewById(R.id.candidateMainRelative), "correction_panel_background", kbProp);
        ViewUtils.setBackground(imageNoConnection, "correction_panel_no_connection_icon", kbProp);
        lblCorrectionsCount.setTextColor(kbProps.getColor("cpNumberTextColor"));
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        iGingerPanel.setLayoutParams(params);
        if (candidateViewContainer!=null)
        	candidateViewContainer.addView(iGingerPanel);       
        addView(iCandidatesView);
        // A sample host is treated as online regardless of the network.
        iOnlineState = mIsSample || NetworkUtils.isOnline(aContext);
        iCurrentCorrectionCount = 0;
        
        // The view is passed twice, as the keyboard interface and as the text context the logic
        // reads selection and text through.
        candidateImpl = new GingerCandidateViewLogic(this, getContext(), aSettings, iGingerPanel, this, iGATracker);
        // Counts approve-all clicks for one field. onStartInputView resets the count and
        // onFinishInputView reports and resets it.
        candidateImpl.setOnApproveAllEventListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				iCounterOfButtonApproveAll++;				
			}
		});
        candidateImpl.enableErrorIndicationVisibility(false);
        
        // Baseline for onConfigurationChanged, which only reacts when the orientation differs from
        // this value.
        iOrientation = aContext.getResources().getConfiguration().orientation;
        
        // Order matters here. setVisibilityGingerPanel looks up a placeholder inside iWP, and
        // updateToggleButton reads iWP and iAB through isWordPredictionEnabled, so both panels
        // must exist first.
        addWordPredictionPanel();
        addActionBarPanel();
        
        setVisibilityGingerPanel(false);
        setVisibilityActionBar(false, false);
        iWP.setVisibility(View.VISIBLE);
        
         
        updateToggleButton();
        
        // Seeds the correction language from the current input locale. An unrecognised locale
        // leaves the settings unchanged.
        GingerSettings.Language languge = GingerSettings.getLanguageFromLocale(aSettings.getImeTextContext().getInputLocale(aSettings.getInputMethodService()));
        if(languge != null) {	
        	iSettings.setLanguage(languge);
        }
        // At this point the view has not been laid out, so the rotator starts at 0x0. The
        // global-layout listener created next resizes it on every layout once attached.
        initPanelRotator();
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				initPanelRotator();			
			}
		};
		iPanelRotator.restartTouchVars();
		iInterestsService = new InterestsService(getContext(), getLogic().getDispatcher());
        
		//Keyboard Views Provider Tile
		KeyboardViewsProvider.getInstance().setComponentViewsProvider("GingerCorrectionBar", iComponentViewsProviderForCorrectionBar);
		KeyboardViewsProvider.getInstance().setComponentViewsProvider("GingerCandidateView", iComponentViewsProviderForGingerCandidateView);
		
    }
    
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	private int iOrientation;
	private InterestsServiceInterface iInterestsService;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	}
    
	@Override
	@SuppressLint("NewApi")
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewTreeObserver vto = getViewTreeObserver();
		if(Build.VERSION.SDK_INT>=16) {
			vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
		} else {
			vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
		}
		cancelAnimateSpeedDial();
		cancelCurrentSpeedDialAnimation();
	}

    /**
     * setGingerKeyboardSettings is maintaned because GingerCandidateView and keyboard are created on the same time, 
     * so we need a way to switch keyboardSettings between the two.
     * @param aGingerKeyboardSettings
     */
    public void setGingerKeyboardSettings(GingerKeyboardSettings aGingerKeyboardSettings) {
    	// Replaces only this view's settings reference. The logic object keeps whatever it was
    	// constructed with.
    	this.iSettings = aGingerKeyboardSettings;
    }
    
    /**
    * Detaches this view from any previous parent and records the creation time.
    */
    @Override
    public void onCreateCandidatesView() {

    	//Detach from any previous parent
    	ViewParent parent = getParent();
    	// A view can have only one parent, and adding it to another container while attached
    	// raises IllegalStateException, so it detaches first.
    	if(parent != null && parent instanceof ViewGroup) {
    		((ViewGroup)parent).removeView(this);
    	}
        iOnCreateCandidatesView = System.currentTimeMillis();
    }

    /**
    * onStartInputView.
    * This function is called whenever the current input field is being opened.
     * @param aInputView - our keyboards input view on the client  
     * @param aCursorPos - cursor pos (in/out of bounds)
     * @param restarting - true if is this a restart, else false
     */
    @Override
    public void onStartInputView(View aInputView, int aCursorPos, boolean restarting) {
        if (DBG) Log.i(TAG,"onStartInputView(" + aInputView + ")");
        if (aInputView == null) throw new IllegalArgumentException("aInputView cannot be null !");
        // Before any onUpdateSelection arrives, both ends take the reported cursor, so
        // getSelectionStart and the action-bar checks see a collapsed selection.
        iNewSelStart = aCursorPos;
        iNewSelEnd = aCursorPos; //Just to make sure that this will not be lower than current ( as anyhow )
        // For the vendor email editor flagged here, onUpdateSelectionImpl predicts even while text
        // is composing.
        iPredictRegardlessComposingState = KeyboardController.getInstance().getEditorInfo().isInsideLGEmailEditor();
        initPanelRotator();
        candidateImpl.dismissPopups();  //That's confirmation of moving between fields
        iSettings.setInputView(aInputView);        
        iCounterOfButtonApproveAll = 0;

        // Get EditorInfo
        EditorInfo info = iSettings.getInputMethodService().getCurrentInputEditorInfo();
        // The previous package is kept before iPackageName is overwritten, so an app switch can be
        // detected further down.
        String oldPackageName = iPackageName; 
        iBrand = Build.BRAND != null ? Build.BRAND : "";
        iPackageName = info != null && info.packageName != null ? info.packageName : "";
        iIsInsideWebForm = KeyboardController.getInstance().getEditorInfo().isInsideWebForm();
		
        if(DBG) Log.i(TAG,"Brand: "+ iBrand +", PackageName: "+ iPackageName);
        
        // The orientation flag is consumed here. A rotation clears it and skips the current-app
        // record and the KeyboardOpened event, so only real opens are tracked.
        boolean isOrientationChange = Pref.getPref().isOrientationChange();
        if (isOrientationChange) {
        	Pref.getPref().setOrientationChange(false);
        } else {        	
        	Pref.getPref().setCurrentApp(info.packageName);
        	iGATracker.trackEvent("KeyboardOpened", info.packageName, null);
        }
        if (DBG) Log.i(TAG,"[" + info.packageName + "] 0x" + Integer.toHexString(info.inputType));

        // Hides the strip for locales with neither correction support nor a prediction dictionary.
        // setCandidatesViewShown then also filters number, password and email fields.
        boolean shown = isCurrentLanguageSupported();
        setCandidatesViewShown(shown);

        //APP Switches
        if (!oldPackageName.equals(iPackageName)) {
        	onAppSwitched(oldPackageName, iPackageName);
        }
		
		candidateImpl.onStartInputView(isOrientationChange, restarting);
		
		//Search or URL field
		iIsOnSearchField = (info.imeOptions & 0x400000ff) == EditorInfo.IME_ACTION_SEARCH;
		iIsOnUrlField = (info.inputType & EditorInfo.TYPE_MASK_VARIATION) == EditorInfo.TYPE_TEXT_VARIATION_URI;
		sIsOnSearchOrUrlField = iIsOnSearchField || iIsOnUrlField;
		
		candidateImpl.setAvoidCapitalization(sIsOnSearchOrUrlField);

        if (iKeyboardFinished) { //Ensure that orientation will not trigger this counter etc..
        	sKeyboardOpenCount++;
        }
        // Example: the third real open in a plain text field sets the flag. It is dropped again
        // when the last animation happened under 86,400,000 ms ago.
        iShouldAnimateSpeedDial = sKeyboardOpenCount >= 3 && !iIsOnSearchField && !iIsOnUrlField;
        if(iShouldAnimateSpeedDial){
        	long currTime = System.currentTimeMillis();
        	if(sLastTimeSpeedDialAnimationHappened + ANIMATE_SPEED_DIAL_EACH >= currTime){
        		iShouldAnimateSpeedDial = false;
        	}
        }
        if (isActionBarEnabled && iAB != null){
        	iAB.onStartInputView();
        }
        
        // Rephrase button: disabled without FTUE while the strip is hidden. Enabled when there are
        // rephrasable sentences or the weekly quota is exactly 0. Otherwise disabled, with FTUE
        // allowed only when the controller says so.
        if(getVisibility() != View.VISIBLE ) {
        	iSettings.getImeTextContext().setRephraseButtonState(false, true);
        } else if (candidateImpl.hasSentencesWithRephrase() || Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0) {
        	iSettings.getImeTextContext().setRephraseButtonState(true, false);
        } else {
        	iSettings.getImeTextContext().setRephraseButtonState(false, !AppController.getInstance().enableRephraseFTUE());
        }
        // Deferred by 100 ms on the input view. It either opens a stored message URL in a
        // full-screen web dialog (portrait only) or stamps the spell-checker time.
        if (!iCurrentlyDoingDelayedTaskOnKeyboardOpen){
        	iCurrentlyDoingDelayedTaskOnKeyboardOpen = true;
			iSettings.getInputView().postDelayed(new Runnable() {
				@Override
	        	public void run() {
        			 try {
                     	 Context context = iSettings.getInputView().getContext();
                     	 String messageUrl = Pref.getPref().getCurrentMessage();	                     	 	                     	 
                     	 if (Utils.hasContent(messageUrl) && !isInLandscapeMode()) {
                     		 Intent browserIntent = new Intent(getContext(), WebDialogActivity.class);

                     		 // finish currently open activities
	                      	 Intent broadcastIntent = new Intent();
	                      	 // Closes the app's own open activities through a local broadcast
	                      	 // before the web dialog starts.
	                      	 broadcastIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
	                      	 LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                     		 
                     		 // An IME context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
                     		 // required to start an activity from it.
                     		 browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK                                                                            
                     		                          | Intent.FLAG_ACTIVITY_CLEAR_TOP                                                                            
                     		                          | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                      		browserIntent.putExtra("url", messageUrl);
                      		browserIntent.putExtra("window-height", getKeyboardHeight(true));
                      		// The stored message is cleared after launch so it opens only once.
                      		// checkForNewMessage can store a new one.
                      		context.startActivity(browserIntent);
                      		
                      		//erase current msg
                      		Pref.getPref().setCurrentMessage(null);
                     	} else if (!Pref.getPref().getDontShowDisableSpellChecker() &&  Utils.getCurrentSpellCheckerId(context) != null && iSpellCheckerDialogOpenedAt + 60000 < System.currentTimeMillis()){
                     		iSpellCheckerDialogOpenedAt = System.currentTimeMillis();
                     	}
              		} finally {
              			iCurrentlyDoingDelayedTaskOnKeyboardOpen = false;
              		}
	        	}
           	}, 100);
        }
        //LG e-mail app: the two app variants are told apart by the input type
        iIsLGG2EmailApp = InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName) && info.inputType != 0x2c0a1;
        // Both flags require the same brand-and-package email check. Inside that app exactly one
        // of them is true, depending on the input type.
        iIsLGG3EmailApp = InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName) && info.inputType == 0x2c0a1;
        checkForActionBarOnSelection();
		if (iShouldAnimateSpeedDial) {
			postAnimateSpeedDial();
		}
		// Cleared last, so a restart without an intervening onFinishInputView does not raise
		// sKeyboardOpenCount again.
		iKeyboardFinished = false;		
		checkToShowSuggestionPrompt();		
		iInterestsService.onStartInputView(restarting);
    }
    
    /**
     * Any package change closes the rephrase popup and re-arms the offline toast, so it can appear
     * once per app.
     */
    private void onAppSwitched(String aOldPackageName, String aNewPackageName) {
    	closeRephrase();
    	iCanShowNoConnectivityToast = true;    	
    }
    
    protected boolean isInLandscapeMode() {
        Resources res = getContext().getResources();
        Configuration conf = res.getConfiguration();
        return conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** onFinishInputView(). 
    	This is saying that current window gone out of context, it is called even if the inputview is visible
    */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Marks the field finished so the next onStartInputView counts as a fresh open for the
        // speed-dial counter.
        iKeyboardFinished = true;
        candidateImpl.dismissPopups();
        //Send Approve All Button Count event
        if(!Pref.getPref().isOrientationChange()) {
        	iGATracker.trackEvent("CounterOfButtonApproveAll", null, (long) iCounterOfButtonApproveAll);
        }   
    	iCounterOfButtonApproveAll = 0;
    	
    	//Rephrase 
    	if(!Pref.getPref().isOrientationChange()) {
    		RephraseWindow.resetTrackingInfo();
    	}
    	else {
    		closeRephrase();
    	}
    	CloseConnectivityPopup();
    	
    	iShouldAnimateSpeedDial = false;
    	cancelAnimateSpeedDial();
		cancelCurrentSpeedDialAnimation();
		toggleToWritingBar(); //Keyboard hidden or changed from writing view of GingerZone
		iInterestsService.onFinishInputView();
    	
    }

   
    
    /**
     * This callback is called by InputMethodService when user changes this locale
     * @param aLocale
     */
    @Override
    public void onLanguageChanged(String aLocale) {
    	// An unknown locale keeps the previous correction language but still updates the strip's
    	// visibility and the prediction bar's language.
    	GingerSettings.Language languge = GingerSettings.getLanguageFromLocale(aLocale);
    	if(languge != null) {	
    		iSettings.setLanguage(languge);
    	}
     
    	boolean show = isLanguageSupported(aLocale);
        setCandidatesViewShown(show);
        
        iWP.setCurrentInputLanguage(aLocale);
        boolean languageKnown = (languge!=null);
        // The action bar's margin for the corrections toggle is kept only when the locale maps to
        // a correction language.
        iAB.addCPMargin(languageKnown);

    }
    
    public void setSwipeTextWaitingToBeCommitedState(boolean aCommited) {
    	iSwipeTextWaitingToBeCommited = aCommited;
    }

    /**
     * onUpdateSelection(). a key function, This is called once user press any key or move cursor oon his own (with arrows or touch on screen)
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd, boolean aComposing, boolean aDontRetrievePrediction) {
    	

    	// The interests service is notified before any early return, so it sees every update, even
    	// while the strip is hidden.
    	iInterestsService.onUpdateSelection();
    	
		//Ignore OnUpdateSelection if CP is not shown and the keyboard is not shown    	
    	if (!isShown() && !iSettings.getImeTextContext().isKeyboardShown()){
    		return;
    	}
    
		//No Candidate View is shown right now
		if (!(iSettings.getImeTextContext().isCandidateShown())) {
			if (DBG) Log.d(TAG, "isCandidateShown() == false");
			return;
		}
		
		if (DBG) Log.d(TAG, "onUpdateSelection oldSelEnd: " + oldSelEnd + ", newSelStart: " + newSelStart);
		
		if (iShouldAnimateSpeedDial) {
			postAnimateSpeedDial();
		}
		//Check if it is triggered by swipe
    	if(iJustPredictedForSwipe){
    		iJustPredictedForSwipe = false;
    		if(iNewSelEnd == newSelEnd){
    			Log.e("temp tag", "Stopping double prediction after swipe backspace");
    			return; //preventing double prediction
    		}
    	}
		
       	// The snapshot is stored before the aDontRetrievePrediction exit, so getSelectionStart
       	// stays current even when no prediction is wanted.
       	iNewSelStart = newSelStart;
        iNewSelEnd = newSelEnd;
        iOldSelStart = oldSelStart;
        iOldSelEnd = oldSelEnd;
        iComposingFlag = aComposing;
        iCandidatesStart = candidatesStart;
        iCandidatesEnd = candidatesEnd;

		checkForActionBarOnSelection();
        if (aDontRetrievePrediction) {
        	return;
        }
        
        // While a prediction is in flight the update is only flagged.
        // onFinishOnUpdateSelectionImpl then replays the stored snapshot once.
        if(!iOnUpdateSelectionWorking){ 
        	 onUpdateSelectionImpl( oldSelStart,  oldSelEnd, newSelStart,  newSelEnd,  candidatesStart,  candidatesEnd, aComposing);
        }
        else {
        	iOnUpdateSelectionShouldWork =true;
       }
    }  
    
    /**
     * Sets the in-flight flag, posts at most one prediction for a collapsed cursor, updates the
     * toggle button's clickability, and clears the flag at once unless a prediction was posted. In
     * that case the posted runnable or its callback clears it.
     */
    private void onUpdateSelectionImpl(int oldSelStart, int oldSelEnd,int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd, boolean aComposing) {
    	boolean isPostPredictCalled = false;
    	iOnUpdateSelectionWorking = true;
    	int selLen = newSelEnd - newSelStart;
    	
        if (DBG) Log.e(TAG, "onUpdateSelectionImpl");

        // A non-empty selection (selLen > 0) triggers no prediction, but the toggle-clickability
        // step below still runs.
        if (selLen == 0) { //when not selecting
        	candidateImpl.onUpdateSelection();
        	
        	boolean consideredAlreadyComposing = false;
        	// Active composing blocks prediction unless the editor needs predictions regardless of
        	// composing state.
        	if(!iPredictRegardlessComposingState && aComposing)
        		consideredAlreadyComposing = true;
        	
        	// The discard flag is read and cleared together, so it suppresses exactly one
        	// prediction.
        	boolean discardPostWP = iDiscardPostPredictOnNextUpdateSelection;
        	iDiscardPostPredictOnNextUpdateSelection = false;     	
            if (iEnableWordPrediction && !iPauseWP && !discardPostWP && !consideredAlreadyComposing && iCandidatesView.getVisibility() == View.VISIBLE && isWordPredictionAvailable()) {

                String textForWP = "";
                // At cursor 0 there is no context, so an empty string is predicted. Otherwise the
                // editing utils supply the context text before the cursor.
                if (newSelStart != 0) {
                	  textForWP = KeyboardController.getInstance().getEditingUtils().getContextTextForWP().toString();
                }
                postPredict(textForWP, textForWP.length(), iDidJustRevertAutoReplace);
                if (iDidJustRevertAutoReplace) {
                    iDidJustRevertAutoReplace = false;
                }
                isPostPredictCalled = true;
                ignoreNextAutoReplace = false;
                // The next prediction from a selection update waits 100 ms, so fast typing
                // collapses into one request. A suggestion pick resets this to 0.
                iDelayForTheNextPostPredict = POST_PREDICT_DELAY_ON_UPDATE_SELECTION;
            }
            // The pause set by a swipe backspace lifts only after that backspace has been marked
            // handled, and both flags reset together.
            if (iPauseWP && iSwipeWPBackspaceHandeled){
            	setPauseWP(false);
            	setWPBackspaceHandeled(false);

            }
        }
        if (btnModesToggleImageView != null && iEnableWordPrediction){
        	// The toggle button is clickable only when there is text before the cursor (start > 0)
        	// or at least one character after it.
        	boolean clickable = (newSelStart > 0) || (KeyboardController.getInstance().getEditingUtils().getTextAfterCursor(1).length() > 0);
        	btnModesToggleImageView.setClickable(clickable);
        }
        
        // When a prediction was posted, its runnable or callback calls the finish step instead,
        // keeping the in-flight flag set until the result lands.
        if(!isPostPredictCalled){
        	onFinishOnUpdateSelectionImpl();
        }
    }
    
    /**
     * Clears the in-flight flag, then replays the most recent stored selection if updates arrived
     * meanwhile. The replay may post another prediction and re-enter this cycle.
     */
    private void onFinishOnUpdateSelectionImpl() {
    	if (DBG) Log.e("temp tag", "onFinishOnUpdateSelectionImpl");
    	iOnUpdateSelectionWorking = false;
     	if(iOnUpdateSelectionShouldWork){
    		iOnUpdateSelectionShouldWork = false;
        	onUpdateSelectionImpl(iOldSelStart, iOldSelEnd,iNewSelStart, iNewSelEnd, iCandidatesStart, iCandidatesEnd, iComposingFlag);
    	}
    }
    
    /**
     * Static, last token cut out of the prediction text using the composing bounds.
     * updateLastAutoReplaceText uses it when an auto-replace record has no token-before.
     */
    private static String mLastToken = "";
    
    /**
     * Cancels any pending prediction, then queues one after iDelayForTheNextPostPredict ms. Each
     * exit path of the runnable or its callback calls onFinishOnUpdateSelectionImpl, so the
     * in-flight flag always clears. aAutoReplaceRollback marks a prediction made right after an
     * auto-replace was reverted.
     */
    private void postPredict(String newString, int newSelStart, final boolean aAutoReplaceRollback){
    	iHandlingReplaceRollback = aAutoReplaceRollback;
    	 if (DBG) {
    		 	Log.d("temp tag", "postPredict: " + newString);
    		 	Log.d("temp tag", "newSelStart: " + newSelStart);
    	        }
    	 // The token is taken only when the composing bounds fit inside the text. Example: "hello
    	 // wor" with bounds 6..9 gives "wor". Bounds of -1 or past the end leave the previous
    	 // token.
    	 if (iCandidatesStart >= 0 && iCandidatesEnd <= newString.length() && iCandidatesStart < iCandidatesEnd){
    		 mLastToken = newString.substring(iCandidatesStart, iCandidatesEnd);
    	 }
    	 postOnHandler(new Runnable(){
    		 @Override
    		 public void run(){
    			 // While paused and prediction is inactive, nothing is predicted and the rollback
    			 // flag is cleared.
    			 if (iPauseWP && !isWordPredictionActive()){
    				 if(DBG) Log.i("temp tag", "no need to call predict (WP not active)");
    				 iHandlingReplaceRollback = false;
    			 	 onFinishOnUpdateSelectionImpl();
    				 return;
    			 }
    			 String composingText = iSettings.getImeTextContext().getComposingText();
    			 if(DBG) Log.i("temp tag", "composingText: " + composingText);
    			 
    			 // When text is already composing and this is not a rollback, the request is
    			 // dropped. The composing text itself drives the next prediction.
    			 if (Utils.hasContent(composingText) && !aAutoReplaceRollback){
    				 iHandlingReplaceRollback = false;
    				 onFinishOnUpdateSelectionImpl();
    				 return; //This will probably be solved on next predict
    			 }

    			 if (DBG) {
    				 Log.d(TAG, "predict from GingerCandidateView.onUpdateSelection() to " + newString.substring(0, newString.length()));
    			 }

    			 if (aAutoReplaceRollback){
    				 iWP.setAutoReplaceRollback(true);
    			 }

    			 final KeyboardSwipeInfo keyboardSwipeInfo;

    			 String predictString;

    			 // A swipe backspace arms a one-time swipe prediction. Clearing
    			 // iOnUpdateSelectionShouldWork stops the finish step from replaying an update
    			 // that the backspace itself caused.
    			 if (iPredictForSwipe){
    				 iPredictForSwipe = false;
    				 predictString = iLastSwipeText;
    				 keyboardSwipeInfo = iLastKeyboardSwipeInfo;
    				 iJustPredictedForSwipe  = true;
    				 iOnUpdateSelectionShouldWork =false; //Avoid repeating the same prediction when an update selection arrives after swipe backspace
    				 if (DBG) Log.i("temp tag", "predict for swipe!");
    			 }
    			 else {
    				 predictString = newString;
    				 keyboardSwipeInfo = null;
    			 }


    			 final String predictedTextFinal = predictString;
    			 iWP.predict(predictString, newSelStart, composingText, keyboardSwipeInfo, new WPConnector.OnGetSuggestionsListener() {

    				 @Override
    				 public void onGetSuggestions(final PredictResult aPredictResult) {
    					 if (DBG) {
    						 Log.d(TAG, "predict returned to GingerCandidateView.onGetSuggestions()");
    						 Log.d("temp tag", "predict returned to GingerCandidateView.onGetSuggestions()");
    					 }
    					 //Continue on the UI thread
    					 post(new Runnable() {
    						 @Override
    						 public void run() {
    							 // After a rollback only the rollback mode is re-applied and the
    							 // composing region is left alone. Otherwise the region is rebuilt
    							 // from the result.
    							 if (aAutoReplaceRollback) {
    								 iWP.setAutoReplaceRollback(true);
    								 iHandlingReplaceRollback  =false;
    								 onFinishOnUpdateSelectionImpl();
    							 } else {
    								 setComposingRegionOfToken(predictedTextFinal, aPredictResult, aAutoReplaceRollback);
    								 onFinishOnUpdateSelectionImpl();
    							 }
    						 }
    					 });
    				 }
    			 });
    		 }
    	 }, iDelayForTheNextPostPredict);
    }
    
    /**
     * Removes only the shared wrapper, which holds whichever prediction runnable was queued last.
     */
    private void cancelPredict(){
    	iUIHandler.removeCallbacks(iPostPredictRunnable);
    }


	/**
	 * Cancelling first keeps at most one prediction queued. A delay of 0 uses post, which still
	 * runs after the current message.
	 */
	private void postOnHandler(Runnable aRunnable, int delay) {
		cancelPredict();
		iPostPredictRunnable.setRunnable(aRunnable);
		if (delay > 0){
			iUIHandler.postDelayed(iPostPredictRunnable, delay);
		} else {
			iUIHandler.post(iPostPredictRunnable);
		}
	}

    /**
     * After a completion-mode result, marks the last token before the cursor as the composing
     * region again. Web forms, the vendor email editor, a pending swipe commit, existing composing
     * text, an empty token, or on-screen text that does not match the token all leave it
     * unchanged.
     */
    private void setComposingRegionOfToken(String aPredictedText, PredictResult aPredictResult, boolean aAutoReplace){
    	
    	if(DBG) Log.d(TAG, "setComposingRegionOfToken()");
    	if (iIsInsideWebForm || isEmailSamsungEditor()){
    		return;
    	}
    	if(DBG) Log.d(TAG, "currComposing");
    	// The swipe-commit flag is consumed here and skips exactly one rebuild.
    	if (iSwipeTextWaitingToBeCommited){
    		 if(DBG) Log.d("temp tag", "iSwipeTextWaitingToBeCommited:" + iSwipeTextWaitingToBeCommited);
    		iSwipeTextWaitingToBeCommited = false;
    		return;
    	}
        String currComposing = iSettings.getImeTextContext().getComposingText();
        
        if (Utils.hasContent(currComposing)){
        	return; //Composing already defined (for opening state)
        }
        if(DBG) Log.d(TAG, "before PredictionMode()");
    	PredictionMode mode = aPredictResult.predictionMode();
    	// Prediction-mode results (next word) never touch the composing region.
    	if(mode == PredictionMode.Completion){
    		
    		if(DBG) Log.d(TAG, "before Token()");
    		String mLastAutoReplaceSuggestion;
    		// On rollback the token is the last auto-replace suggestion from mAR. Otherwise it is
    		// the result's last token.
    		if (aAutoReplace){
    			mLastAutoReplaceSuggestion = mAR.mLastAutoReplaceSuggestion;    			
    		} else {
    			mLastAutoReplaceSuggestion = aPredictResult.lastToken();
    		}

    		if(Utils.isEmpty(mLastAutoReplaceSuggestion))
    			return;
    		if(DBG) Log.d(TAG, "after token");
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
    		if (ic != null){
    			CharSequence textBefore  = ic.getTextBeforeCursor(mLastAutoReplaceSuggestion.length(), 0);
    			if (textBefore == null || textBefore.length() == 0)
    				return;
    	if(DBG) Log.d(TAG, "before init");

    			// The comparison ignores case, so "Hel" on screen matches a token "hel".
    			if (mLastAutoReplaceSuggestion.equalsIgnoreCase(textBefore.toString())){
    	if(DBG) Log.d(TAG, "reinit the composing region");
 					int cursorPos = getSelectionStart();
 					String composingContext = aPredictedText.substring(0, aPredictedText.length() - mLastAutoReplaceSuggestion.length() );
    				ic.setComposingRegion(cursorPos - mLastAutoReplaceSuggestion.length() , cursorPos);
    				iSettings.getImeTextContext().setComposingText(composingContext, mLastAutoReplaceSuggestion);
    	if(DBG) Log.d(TAG, "setComposingRegionOfToken: " + mLastAutoReplaceSuggestion + ",s: " + (cursorPos - mLastAutoReplaceSuggestion.length()) + ", e: " + cursorPos);
    			}
    		}
		}
	}
    
    @Override
    public void onStartWriting() {
        candidateImpl.onStartWriting();
    }
    
    /**
     * Text counts as correctable when it is non-empty and the current locale is supported.
     */
    private boolean isTextGingerable(String text){
    	return text != null && text.length() != 0 && isCurrentLanguageSupported();
    }
   

    /**
     * Decides both the parent's candidates-view flag and what shows inside. Number-class fields
     * hide everything. Email fields and unmapped locales drop the corrections panel. With
     * prediction, corrections and action bar all off, the strip is hidden.
     */
    protected void setCandidatesViewShown(boolean shown) {
    	if(DBG)
    		Log.d("Tali", "setCandidatesViewShown: " + shown);
    	boolean dontChangeParentVisibility = false;
    	if(shown){
    		EditorInfo info = iSettings.getInputMethodService().getCurrentInputEditorInfo();

    		// The test is a bit test, so TYPE_CLASS_PHONE (3) also matches TYPE_CLASS_NUMBER (2),
    		// while TYPE_CLASS_TEXT (1) and TYPE_CLASS_DATETIME (4) do not.
    		boolean isNumber = (info.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER;
    		shown = !isNumber; //for numbers we don't show any candidateView
    		if(shown){
    			boolean isPassword = EditorInfoEx.checkIsPasswordField(info);
    			shown = !isPassword;
     			// Any non-number field keeps the parent container shown, even a password field
     			// where shown itself became false.
     			dontChangeParentVisibility = true;
    		}
    	}
    	boolean showCP = !KeyboardController.getInstance().getEditorInfo().isEmailField();
    	
    	if(showCP){
    		String currLocale = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());	
    		GingerSettings.Language languge = GingerSettings.getLanguageFromLocale(currLocale);
    		showCP = languge != null;  
    	}
    	if(!iEnableWordPrediction && !showCP && !isActionBarEnabled){
    		if(DBG) Log.d(TAG, "WP not enabled - hide CP");
    		shown = false;
    	}

        // The parent flag is the OR of both values, so a password field keeps its container while
        // this view reports it as not shown.
        iSettings.getImeTextContext().setCandidatesViewShownForGinger(shown || dontChangeParentVisibility);
        candidateImpl.onCandidateViewShown(showCP);
        //VisibilityStateChanged (onShown)
        if (shown){
        	// When shown, the correction logic refreshes immediately unless it is set to check
        	// only after a delay.
        	if(!candidateImpl.gingerTheTextAfterDelayOnly()){
        		candidateImpl.refreshCorrections();
        	}

        } else {
        	// When hidden, the rephrase button is disabled, with FTUE allowed.
        	iSettings.getImeTextContext().setRephraseButtonState(false, true);
        }
        
        // With prediction and corrections both unavailable but the action bar enabled, the action
        // bar becomes the whole strip.
        boolean showABWriteView =  !iEnableWordPrediction && !showCP && isActionBarEnabled; 
        if(showABWriteView){
        	showActionBar(false);
        }        
    }
    

    private boolean isCurrentLanguageSupported() {
    	String currLocale = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());
    	return isLanguageSupported(currLocale);
    }

    /**
     * A null locale falls back to the current input locale. A locale with only a prediction
     * dictionary still counts as supported.
     */
    private boolean isLanguageSupported(String aLocale) {
        if (aLocale == null) aLocale = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());
    	GingerSettings.Language languge = GingerSettings.getLanguageFromLocale(aLocale);
        return languge != null || WPSettings.doesLanguageHaveDictionary(aLocale); //supports dictionary - the select action can load later
    }

    /**
     * Returns the cached cursor, first from onStartInputView and then from onUpdateSelection. It
     * is -1 only before either has run.
     */
    @Override
    public int getSelectionStart() {
        return iNewSelStart;
    }

    @Override
    public int getSelectionEnd() {
        return iNewSelEnd;
    }
    
    /**
     * Selection changes are always reported as possible here. Editor-specific limits are handled
     * in setSelection instead.
     */
    @Override
    public boolean isSelectionPossible() {
    	return true;
    }
    
    //Find if current editor is Kingsoft office 
    private boolean isKingsoftOfficeEditor() {
    	return iPackageName.startsWith("cn.wps.moffice");
    }
    
	/**
	 * Delegates to the brand-and-package email check, which also inspects the current EditorInfo.
	 */
	@Override
	public boolean isEmailSamsungEditor() {
		return InputMethodUtils.isInsideEmailSamsungEditor(iBrand, iPackageName,iSettings.getInputMethodService().getCurrentInputEditorInfo());
		
	}
	/**
	 * Needs both the brand-and-package email-app match and a multiline editor.
	 */
	public boolean isEmailHTCEditor() {
		if(!InputMethodUtils.isInsideEmailHTCApp(iBrand, iPackageName))
			return false;
		return isCurrentEditorMultiline();
	}
	
	public boolean isEmailLGEditor() {
		return InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName);
		
	}
 
    
    /**
     * In the matched multiline email editor, moving the cursor is done by selecting the character
     * before pos and rewriting it as composing text (a comma, then the original character), then
     * finishing composition. Everywhere else it is a plain collapsed selection. Any failure is
     * logged and swallowed.
     */
    @Override
	public void setSelection(int pos) {
    	if (DBG) Log.i(TAG, "setSelection=" + pos);
        try {
            
        	if(isEmailHTCEditor()){ //HTC emailApp
        		//select previous char before move to same point and cancel the selct
        	    InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        	    int nStsart = pos-1;
        	    int nEnd = pos;
        	    ic.setSelection(nStsart, nEnd);
        	    String tempChar = ic.getSelectedText(0).toString();
        	    ic.setComposingRegion(nStsart, nEnd);
          	  	ic.setComposingText(",", 1);
        	    ic.setComposingText(tempChar, 1);
        	    ic.finishComposingText();
        	} else{      		
        		setSelection(pos, pos);
        	}
		} catch (Throwable ex) {
			Log.w(TAG, "Unable to set cursor pos to=" + pos, ex);
		}
	}

	@Override
    public void setSelection(int start, int end) {
        if (DBG) Log.i(TAG, "setSelection=" + start + ", " + end);
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if (ic != null) {
        	if(start < end && isEmailSamsungEditor())
	        	ic.setSelection(0, 0); //dummy selection before the real one
        	ic.setSelection(start, end);
        }
        if ((sOtherTextContext != null)) {
        	sOtherTextContext.setSelection(start, end);
        }
    }
    
    @Override
    public void scrollToPos(int pos) {
        if (DBG) Log.i(TAG, "scrollToPos=" + pos);
    }

	@Override
	public String getEntireText() {
		return !KeyboardController.isCreated() ? null : KeyboardController.getInstance().getCachedInputConnection().getEntireText();
	}

	@Override
	public boolean replace(int start, int end, String text) {
		return !KeyboardController.isCreated() ? false : KeyboardController.getInstance().getEditingUtils().replace(start, end, text);
	}

	@Override
	public boolean flashRegion(int aStart, int aEnd) {
		boolean flashed = false;
		if (KeyboardController.isCreated()) {
			CurrentInputConnection ic = (CurrentInputConnection)KeyboardController.getInstance().getCurrentInputConnection();
			if (ic != null) {
				flashed = ic.flashRegion(aStart, aEnd);
			}
		}
		return flashed;
	}
	
	@Override
	public boolean flashRegion(int aStart, String aLenOfText) {
		boolean flashed = false;
		if (KeyboardController.isCreated()) {
			CurrentInputConnection ic = (CurrentInputConnection)KeyboardController.getInstance().getCurrentInputConnection();
			if (ic != null) {
				flashed = ic.flashRegion(aStart, aLenOfText);
			}
		}
		return flashed;
	}

	@Override
	public boolean isSelectingText() {
		boolean selecting;
		
		if (!KeyboardController.isCreated()) {
			selecting = false;
		} else {
			UpdateSelectionParams params = KeyboardController.getInstance().getUpdateSelectionParams();
			selecting = params.isSelectingText();
		}
		
		return selecting;
	}
	
	

	@Override
	public String getCurrentApplicationPackage() {
		String retVal = iPackageName;
		if (Utils.isEmpty(retVal)) {
			InputMethodService service = iSettings.getInputMethodService();
			if (service != null){
				EditorInfo info = service.getCurrentInputEditorInfo();
				if (info != null && info.packageName != null) {
					retVal = info.packageName;
				}
			}
		}
		return retVal;
	}
	

	@Override
	public void onRephrasePressed(boolean aWhenEnabled) {
		
		if(getVisibility() != View.VISIBLE) 
			return;
		
		Context context = iSettings.getInputView().getContext();
		if (Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0){				
			  String message = "You have reached the allowed rephrase capacity in Ginger's free version." 
					  		+ "To get more capacity upgrade to our premium version or contact us for more details: support@company.example";
			  showDialog(message, null);
		  } else {
			  openRephraseWindow(context);			   
		  }
	}
	
	/**
	 * Only one rephrase window at a time: the dismiss listener nulls the field. Selected text is
	 * rephrased when present, otherwise the whole field. Empty text or no trimmed sentences opens
	 * nothing.
	 */
	private void openRephraseWindow(Context aContext){
		if (iRephrasePopup != null)
			return;	
		
		CharSequence selectedText = KeyboardController.getInstance().getCachedInputConnection().getSelectedText(0);
		boolean textSelected = false;
		String currText;
		if(selectedText != null && selectedText.length() > 0) {
			currText = selectedText.toString();
			textSelected = true;
		} else {
			currText = KeyboardController.getInstance().getEditingUtils().getEntireText();
		}

		if (currText == null || currText.length() == 0)
			return;
		String[] allSentences = GingerTextUtils.splitToSentencesForRephrase(currText);		
		Vector<GingerTextUtils.SentenceInfo> vec = GingerTextUtils.getTrimmedSentences(allSentences);		
		GingerTextUtils.SentenceInfo[] sentences = new GingerTextUtils.SentenceInfo[vec.size()];
		vec.toArray(sentences);
		if(sentences == null || sentences.length == 0){
			return;
		}

		int currPos = getSelectionStart();
		// Before the first selection event the cursor is -1, so the window starts at 0.
		if(currPos==-1){
			currPos = 0;
		}
		RephraseWindow.RephraseWindowInfo info = new RephraseWindow.RephraseWindowInfo(sentences, currPos);
		info.useCachedSentencesOnly = false;
		if(textSelected){
			info.selectedText = textSelected;
			info.selectedTextStartingPosition = currPos;
		}
		iRephrasePopup = createRephraseWindow(aContext, this, iSettings, info);
		iRephrasePopup.start();
		
	}
	
	/**
	 * Builds a full-width popup as tall as the strip plus the keyboard and shows it at the
	 * anchor's top-left. A touch outside cancels it. On dismiss, corrections are refreshed when
	 * any rephrase was chosen, and the field is cleared so a new window can open.
	 */
	private RephraseWindow createRephraseWindow(Context aContext, View aAnchor,  GingerSettings aSettings, RephraseWindow.RephraseWindowInfo info) {
		KBThemeProps kbProps = getProps();
		final RephraseWindow pw = new RephraseWindow(aContext, aSettings, this, info, iGATracker, new RephraseWindow.RephraseWindowInterface() {
			
			@Override
			public String getEntireText() {
				return KeyboardController.getInstance().getCachedInputConnection().getEntireText();
				
			}
			
			@Override
			public int inquireCursorPos() {
				return KeyboardController.getInstance().getEditingUtils().inquireCursorPos();
			}
			
			@Override
			public void replace(int start, int end, String text) {
				KeyboardController.getInstance().getEditingUtils().replace(start, end, text);
			}
		});

		pw.setBackgroundDrawable(new ColorDrawable(0));
		pw.setTouchable(true);
		pw.setFocusable(false); // Make sure to set focusable to false, so we won't close the keyboard
		pw.setOutsideTouchable(true);
		OnTouchListener intercept = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.cancel();
					consumed = true;
				}
				return consumed;
			}
		};
		pw.setTouchInterceptor(intercept);
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(iRephrasePopup.getRephraseSelectedCount() > 0)
					candidateImpl.refreshCorrections(); 
				iRephrasePopup = null;
			}
		});
		pw.setWidth(LayoutParams.MATCH_PARENT);
		// Height combines this view's height with the input view's height. See
		// getKeyboardHeight(boolean) for the fallbacks.
		int height = getKeyboardHeight(true);
		pw.setHeight(height);

		LayoutInflater inflate = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflate.inflate(R.layout.ginger_sdk_rephrase_popup, null);

		ViewUtils.setBackground(contentView.findViewById(R.id.imageFooter), "rephrase_window_footer_panel", kbProps);
		
		//set background color from the theme xml:
		contentView.findViewById(R.id.layoutUpperButtonsPanel).setBackgroundColor(kbProps.getColor("rephraseBackground"));
		contentView.findViewById(R.id.layoutCenteralView).setBackgroundColor(kbProps.getColor("rephraseBackground"));
		contentView.findViewById(R.id.layoutLowerPanel).setBackgroundColor(kbProps.getColor("rephraseBackground"));		

		View contentPanel = contentView.findViewById(R.id.layoutContent); 
		contentPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		pw.setContentView(contentView);

		 // Set up layout transitions
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		
		Utils.fixPopupsDefaultProperties(pw);

		pw.showAtLocation(aAnchor, Gravity.TOP|Gravity.LEFT, 0,Utils.getPixelsFromDps(aContext, 0));
		return pw;
	}

	/**
	 * Adds this view's height when aWithPanel is set, then the input view height, falling back to
	 * its measured height and finally to a fresh unconstrained measure. Example: panel 120 px,
	 * input view not yet laid out but measuring 600 px, result 720 px.
	 */
	private int getKeyboardHeight(boolean aWithPanel) {
		int retVal = 0;
		if (aWithPanel)
			retVal += getHeight();
		int height = iSettings.getInputView().getHeight();
		
		//Fall back to the measured height
		if(height <=0){
			height = iSettings.getInputView().getMeasuredHeight();
		}
		
		//Still nothing - measure it now
		if(height <= 0){ 
			iSettings.getInputView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height = iSettings.getInputView().getMeasuredHeight();
		}
		retVal += height;
		return retVal;
	}
 
	/**
	 * Cancelling runs the dismiss listener, which clears iRephrasePopup. The logic's rephrase
	 * state is reset as well.
	 */
	private void closeRephrase() {
		if (iRephrasePopup != null) {
			iRephrasePopup.cancel();
			candidateImpl.resetRephrase();
		}
	}
	
	@Override
	public void onRephraseCountChanged(int aPrevCount, int aNewCount) {

		if(getVisibility() != View.VISIBLE){
			iSettings.getImeTextContext().setRephraseButtonState(false, true);
		}
		else {
			int countLeft = Pref.getPref().getRephraseWeeklyApprovalsLeft();
			// && binds tighter than ||, so the quota-zero test stands alone as the second
			// alternative.
			if(aPrevCount == 0 && aNewCount > 0 && countLeft != 0 || Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0 ) 
				iSettings.getImeTextContext().setRephraseButtonState(true, false);
			else if (aPrevCount >0 && aNewCount == 0 || countLeft == 0){
				iSettings.getImeTextContext().setRephraseButtonState(false, !AppController.getInstance().enableRephraseFTUE());
			}
			
			if (iRephrasePopup != null) {
				iRephrasePopup.onRephraseCountChanged(aPrevCount, aNewCount);
			}
		}
	}

	/**
	 * An IME service has no activity window, so the dialog borrows the input view's window token
	 * and is typed as an attached dialog above it. The background is dimmed to half.
	 */
	private void showDialog(String aMessage, DialogInterface.OnClickListener aOkayListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(iSettings.getInputView().getContext());
		b.setTitle(R.string.ginger_sdk_general_message_title);
		b.setMessage(aMessage);
		b.setPositiveButton(R.string.ginger_sdk_btn_close, aOkayListener);
		Dialog dlg = b.create();
        Window window = dlg.getWindow(); 
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();        
		params.dimAmount = 0.5f;			
		params.windowAnimations = R.style.PopupDialogAnimation;
		params.token = iSettings.getInputView().getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(params);       
		dlg.show();
	}

	@Override
	public void openRegistrationScreen(String aRegistrationSource,  Runnable aOnSuccess) {
		AppUtils.openRegisterScreen(getContext(), aRegistrationSource);
	}


	/**
	 * Fetches the next message URL on a background thread only when none is stored yet. A
	 * non-empty URL is saved to preferences for the start-of-input task to open, and every error
	 * is only logged.
	 */
	private void checkForNewMessage() {
		String messageUrl = Pref.getPref().getCurrentMessage();
		if (!Utils.hasContent(messageUrl)) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.setThreadName(this);
			        try {
			        	GingerWS gingerWs = new GingerWS(getContext(), iSettings);
			        	GetNextMessageResult res = gingerWs.getNextMessage("android_"+Pref.getPref().getAppVersion());
			        	if (res.error) {
			        		if (DBG) Log.w(TAG, "Server return error durng get next message call." + "\n" + "Message: " + res.errorMessage);
			        		return;
			        	}
			        	if (Utils.hasContent(res.url)) {
			        		Pref.getPref().setCurrentMessage(res.url);
				        	Pref.getPref().savePreferences(getContext());
			        	} else {
				        	if (DBG) Log.i(TAG, "No messages for us.");
			        	}
			        } catch (Throwable e) {
			        	if (DBG) Log.w(TAG, "Unable to get next message from server!", e);
			        }			        
				}
			});
			thread.start();
		}
		
	}

	/**
	 * Static cache for the email app's version. 0 means not fetched yet, so a failed lookup is
	 * retried on the next call.
	 */
	static int iSamsungEmailVer = 0;
	public final static int SamsungEmailVer_unknown = 0;
	public final static int SamsungEmailVer20 = 200000;
	public final static int SamsungEmailVer40 = 400000;
	public final static int SamsungEmailVer42 = 420000;
	
	private int getEmailSamsungAppVersion() {		
		return getEmailSamsungAppVersion(iSettings.getInputMethodService());
	}
		
	/**
	 * Reads the versionCode of com.android.email once and caches it, keeping only the first six
	 * digits.
	 */
	public static int getEmailSamsungAppVersion(Context aContext) {		
		if (iSamsungEmailVer == 0) {
			try {
				PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo("com.android.email", 0);
				iSamsungEmailVer = packageInfo.versionCode;
				String numDigit = "" + iSamsungEmailVer;
				// Example: versionCode 42012345 has 8 digits, so "420123" is parsed and 420123 is
				// cached. This keeps values comparable with constants such as 420000.
				if (numDigit.length() > 6) {
					iSamsungEmailVer = Integer.parseInt(numDigit.substring(0, 6));
				}
				if (DBG) Log.i(TAG, "Samsung Email Version is: " + iSamsungEmailVer);
			} catch (Throwable e) {
				Log.w(TAG, "Unable to get Samsung Email Version via package com.android.email !", e);
			}
		}
	return iSamsungEmailVer;
		
	}
	

    //============================================================
	// Internet Connectivity
	//============================================================
	@Override
    public void onInternentConnectivityStateChanged(boolean aOnline) {
    	// Going offline shows one toast per app (re-armed by onAppSwitched), leaves the
    	// corrections panel for the writing bar and stops the progress line. Coming back online
    	// with pending corrections replays one loading cycle.
    	iOnlineState = aOnline;
		if(sOtherTextContext != null) {
				sOtherTextContext.onInternentConnectivityStateChanged(aOnline);
		}
		if (!aOnline) {
			if (iSettings.getInputMethodService().isInputViewShown() && iCanShowNoConnectivityToast) {
				ToastCentered.makeText(getContext(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
				iCanShowNoConnectivityToast = false;
			}
			toggleToWritingBar(); //No corrections box on offline state
			viewProgressLine.stopLoading(true);
		} else {
			if (iCurrentCorrectionCount > 0)
				startLodingOneCycle();
		}
		
		updateToggleButton();
    }
	
	/**
	 * Acts only while the input view is shown. An open popup is updated in place, otherwise a new
	 * one is created, and either way it closes after 3000 ms. Creation failures are only logged.
	 */
	private void showConnectivityWindow(Context aContext, boolean aOnline) {
		if(iSettings.getInputMethodService().isInputViewShown()) {
			if (iConnectivityPopup != null) {
				iConnectivityPopup.setOnline(aOnline);
				iConnectivityPopup.update();
				iConnectivityPopup.setAppearnceTimeout(3000);
			} else {
				try {
					iConnectivityPopup = createConnectivityWindow(aContext, iSettings.getInputView(), aOnline);
					iConnectivityPopup.setAppearnceTimeout(3000); //0 for no auto close
				} catch (Throwable ex) {
					Log.w(TAG, "Unable to create connectivity window !", ex);
				}
			}
		}
	}
	
	/**
	 * Shown above the anchor at minus its measured content height. Dismissing it, by timeout or
	 * outside touch, recomputes the strip's visibility from the online state and locale support,
	 * then clears the field.
	 */
	private ConnectivityWindow createConnectivityWindow(Context aContext, View aAnchor, boolean aOnline) {
		final ConnectivityWindow pw = new ConnectivityWindow(aContext);

		pw.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		pw.setTouchable(true);
		pw.setFocusable(false); // Make sure to set focusable to false, so we won't close the keyboard
		pw.setOutsideTouchable(true);
		OnTouchListener intercept = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.dismiss();
					consumed = true;
				}
				return consumed;
			}
		};
		pw.setTouchInterceptor(intercept);

		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				boolean showCP = iConnectivityPopup.isOnline() && isCurrentLanguageSupported();
				iConnectivityPopup = null;
				setCandidatesViewShown(showCP);
			}

		});

		LayoutInflater inflate = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(R.layout.ginger_sdk_cp_conectivity_toast, null);

		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = contentView.getMeasuredHeight();

		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.WRAP_CONTENT);

		pw.setContentView(contentView);
		pw.setOnline(aOnline);

		 // Set up layout transitions
		pw.setAnimationStyle(android.R.style.Animation_Toast);
		
		Utils.fixPopupsDefaultProperties(pw);
		
		pw.showAtLocation(aAnchor, Gravity.TOP|Gravity.LEFT, 0, -height);
		return pw;
	}
	
	//Close Popups related to this ImeTextContext
	private void CloseConnectivityPopup() {
		// Dismiss failures are ignored. The dismiss listener clears the field.
		if (iConnectivityPopup != null) {
			try {
				iConnectivityPopup.dismiss();
			} catch (Throwable ex) {
				//Do nothing ... 
			}
			return;
		}
		
	}
	
	//============================================================
	// Configuration change
	//============================================================
	@Override
	public void onConfigurationChanged(Configuration conf) {
		// Reacts only to a real orientation change. An open rephrase window is resized to the new
		// strip-plus-keyboard height, and the prediction bar's popup menu is dismissed.
		if (conf.orientation != iOrientation) {
			iOrientation = conf.orientation;
			if (iRephrasePopup != null && !iRephrasePopup.isDismissed()) {
				int height = getKeyboardHeight(true);				
				iRephrasePopup.update(LayoutParams.MATCH_PARENT, height);
				if (DBG) Log.i(TAG, "Update rephrase window height to: " + height);
			}
			
			PopupWindow popupWindow= iWP.getGingerPopupMenu();
			if(popupWindow!=null && iWP.getGingerPopupMenu().isShowing()){
				popupWindow.dismiss();
			}
		}
	}

	
	
	/**
	 * Created in the constructor with new Handler(), so it is bound to that thread's looper.
	 * Predictions and the speed-dial animation are queued on it.
	 */
	private Handler iUIHandler;

	/**
	 * Removes the action bar popup, destroys the corrections logic and detaches this view.
	 */
	@Override
	public void onDestoryCandidatesView() {
		
		// The action-bar popup is removed and the logic destroyed before detaching, so neither
		// outlives the view.
		if(isActionBarEnabled && iAB != null){
			iAB.removeActionsPopup();
		}
		candidateImpl.onDestory();
		
		//Detach from the parent
		ViewParent parent = getParent(); 
    	if(parent != null && parent instanceof ViewGroup) {
    		((ViewGroup)parent).removeView(this);
    	}
	}
	
	/**
	 * Keyboard was destoyed, but the service still runs.
	 */
	public static void onDestoryService() {
		// Static teardown of the logic and prediction-bar state that survives the view while the
		// service keeps running.
		GingerCandidateViewLogic.onDestoryService();
		GingerWPCandidateView.onDestoryService();
	}

	/**
	 * Add a word to the ignore list
	 * @param aWord
	 */
	public void addWordToIgnoreList(String aWord) {
		candidateImpl.addWordToIgnoreList(aWord);
	}

	/**
	 * Clear the ignore list of words,
	 * by calling this there will be no words that are in the ignore list.
	 */
	public void clearIgnoreList() {
		candidateImpl.clearIgnoreList();
	}
	
	/**
	 * This function will set other text context to IME
	 * Changing between TextContext's is when openning a Text Dialog etc. 
	 * 
	 * @param aTextContext - as the other TextContext
	 */
	public static void setOtherTextContext(GingerCandidateViewLogic.TextContextInterface aTextContext) {
		sOtherTextContext = aTextContext;
	}
	
	//============================================================
	// Word Prediction Panel
	//============================================================
	public void setOnSuggestionClick(GingerWPCandidateView.OnSuggestionClick aOnSuggestionClick) {
		// Outer listener consulted first in onWordPredictionSuggestionClick. When it returns true,
		// this view's own text replacement is skipped.
		iOnSuggestionClick = aOnSuggestionClick;
	}

	/**
	 * Built once. With a candidates container, the zone layout goes into it and the bar into the
	 * zone's candidate container. Otherwise the zone layout is appended to this view.
	 */
	private void addWordPredictionPanel() {
		if(iWP==null) {
			iWP = new GingerWPCandidateView(getContext(), this);
			iWP.setId(R.id.wordPredictionParent);
			
	        iWP.setOnSuggestionClick(this);
	        String currLocale = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());	
	        iWP.setCurrentInputLanguage(currLocale);
	        if(layoutCandidatesContainer != null){
	        	layoutCandidatesContainer.addView(gingerZoneLayout);
	        	candidateViewContainer.addView(iWP);
	        }	
	        else {
	        	candidateViewContainer.addView(iWP);	            
	            addView(gingerZoneLayout);
	        }	        
		}
	}
	
	/**
	 * Built once. The callback lets the action bar read this view's selection, size, window token,
	 * package and editor id. The bar starts hidden.
	 */
	private void addActionBarPanel(){
		if(iAB==null) {
			iAB = new GingerABCandidateView(getContext(), iCommandHandler, new GingerABCandidateView.GingerABViewInterface(){

				@Override
				public void openRephrase() {
					if(iSettings != null)
						iSettings.getImeTextContext().openRephrase();						
				}

				@Override
				public int getSelectionStartText() {
					return getSelectionStart();					
				}

				@Override
				public int getSelectionEndText() {
					return getSelectionEnd();
				}

				@Override
				public int getParentWidth() {
					return getWidth();
				}

				@Override
				public int getParentHeight() {
					return getHeight();
				}

				@Override
				public IBinder getDialogToken() {
					return iSettings != null? iSettings.getInputView().getWindowToken(): null;
				}

				@Override
				public String getCurrentPackage() {
					return iPackageName;
				}

				@Override
				public String getCurrentEditorId() {
					return iSettings != null? iSettings.getImeTextContext().getEditorId(): "";
				}

				@Override
				public boolean isCorrectionBtnShown() {
					return btnModesToggleImageView != null && btnModesToggleImageView.getVisibility() == View.VISIBLE ;
				}}, mIsSample);
						
			candidateViewContainer.addView(iAB);
			setVisibilityActionBar(false, false);		
		}
	}
	
	private GingerWPCandidateView.OnSuggestionClick iOnSuggestionClick;
	
	/**
	 * Handles a tap on a suggestion. Undisplayable emoji and taps within 250 ms of the last are
	 * consumed silently. Saved taps are recorded, the rest of the word after the cursor may be
	 * trimmed, then either the outer listener or this view commits the text through a replace that
	 * removes the typed token and adds a trailing space when needed.
	 */
	@Override
	public boolean onWordPredictionSuggestionClick(int aSelectedIndex,
			String aText, String aToken, PredictionMode aPredictionMode,
			String aSuggestionType, boolean aAutoReplaced, boolean aIsEmoji) {
		if(aIsEmoji && !EmojisUtils.checkIsValidEmoji(aText)){ //emoji that can't be shown
			return true;//consume the click 
		}  

		// The next prediction triggered by this edit runs without the 100 ms wait.
		iDelayForTheNextPostPredict = POST_PREDICT_DELAY_ON_PICK_SUGGESTION;
		
		if(System.currentTimeMillis() - iTimeStampForDisablingWpButton < 250)
			return true;//too soon after the previous click - consume the click 
		iTimeStampForDisablingWpButton = System.currentTimeMillis();
		
		if(aToken == null){
			aToken = iSettings.getImeTextContext().getDefaultToken();
		}
		
		// Mark how many characters saved in user usage data
		if (aPredictionMode == PredictionMode.Completion) {
			int aTextLength = 0;
			if(aText!=null) {
				aTextLength = aText.length();
			}
			int aTokenLength = 0;
			if(aToken!=null) {
				aTokenLength = aToken.length();
			}
			float savedTaps = aTextLength - aTokenLength;
			if (savedTaps > 0) {
				AppController.getInstance().getUserUsageData().onSavedTaps.append(savedTaps);
			}
		} else { // prediction
			int aTextLength = 0;
			if(aText!=null) {
				aTextLength = aText.length();
			}
			AppController.getInstance().getUserUsageData().onSavedTaps.append(aTextLength);
		}
		
		
		boolean personalVoc = false;
		// The personal-vocabulary flag is read only when the index is within the current
		// suggestions.
		if(iWP.getSuggestions() != null && iWP.getSuggestions().size() > aSelectedIndex) {
			personalVoc = iWP.getSuggestions().get(aSelectedIndex).suggestion.fromPersonalVocab();
		}
		
		boolean endOfWordHandled = false;
		
		// With interaction code 0 and composing text present, the word tail after the cursor plus
		// one space is deleted first, so the later step does not trim again.
		if(KeyboardController.getInstance().getEditingUtils().getLastUserInteraction() == 0 
				&& Utils.hasContent(iSettings.getImeTextContext().getComposingText()) ) {
			deleteEndPartOfWord(true);
			endOfWordHandled = true;
		}
			
		// The outer listener is skipped inside the brand-and-package email app. When it handles
		// the click, only the choice event is sent.
		if (iOnSuggestionClick != null && !(isEmailLGEditor()) && iOnSuggestionClick.onWordPredictionSuggestionClick(aSelectedIndex, aText, aToken, aPredictionMode, aSuggestionType, aAutoReplaced, aIsEmoji)) {
			initSendPredictedWordChoiceForBi(aSuggestionType, aAutoReplaced, iWP.getComposingMode(), translatePositionForBI(aSelectedIndex), aText.length(), aText, personalVoc, aIsEmoji);
			return true;
		} else {
			InputConnection cic = KeyboardController.getInstance().getCachedInputConnection();
			if (cic != null) {
        		int cursorPos = getSelectionStart();
        		// The default target is an empty range at the cursor, which makes the replace a
        		// plain insertion.
        		GingerTextUtils.SentenceInText wordToReplace = new GingerTextUtils.SentenceInText("", cursorPos, cursorPos);
        		
        		String addSpaceBefore = "";
        		if ( aToken != null ) {
        			// For completion, the range widens over the token only when the characters
        			// before the cursor match it, ignoring case. Example: cursor 10, token "hel",
        			// so 7..10 is replaced.
        			if (aPredictionMode == PredictionMode.Completion) {
        				CharSequence charsBefore = cic.getTextBeforeCursor(aToken.length(), 0);
        				String before = charsBefore == null ? "" : charsBefore.toString(); 
        				if (before.equalsIgnoreCase(aToken)) {
        					wordToReplace = new GingerTextUtils.SentenceInText(aToken, cursorPos - aToken.length(), cursorPos);
        				}
        			} else if (aPredictionMode == PredictionMode.Prediction) {
        				CharSequence charsBefore = cic.getTextBeforeCursor(1, 0);
        				String before = charsBefore == null ? "" : charsBefore.toString();
        				if (!before.equals(" ")) {
        				}
        			}
        		} else { //For example emoji
        			// A null token (for example an emoji) replaces the whole word at the cursor,
        			// found in the cached full text.
        			wordToReplace = GingerTextUtils.getWordAtPos(KeyboardController.getInstance().getCachedInputConnection().getEntireText(), cursorPos);
        		}
        		
        		if(!endOfWordHandled && wordToReplace.start < wordToReplace.end && KeyboardController.getInstance().getEditingUtils().getLastUserInteraction() == 0){
        			deleteEndPartOfWord(true);
        		}
        		
        		//is it a new word (not in the middle of the existing word)
        		boolean composingMode = iWP.getComposingMode() || wordToReplace.start == wordToReplace.end;
        		
        		initSendPredictedWordChoiceForBi(aSuggestionType, aAutoReplaced, composingMode, translatePositionForBI(aSelectedIndex), aText.length(), aText, personalVoc, aIsEmoji);

        		//add a space after the prediction unless a word follows after some spaces
        		String addSpaceAfter = " ";
        		
        		CharSequence charsAfterCursor = cic.getTextAfterCursor(30, 0); //Taking enough chars
        		String textAfterCursor = charsAfterCursor != null? charsAfterCursor.toString():""; 
        		for (int i = 0; i <  textAfterCursor.length(); i++) {
        			char ch = textAfterCursor.charAt(i);
        			if (ch == '\n'){
        				break;
        			} else if (ch != ' '){
        				if (i == 0){
        					addSpaceAfter = " ";
        				} else {
        					addSpaceAfter = "";
        				}
        				break;
        			}
        		}
        		final GingerTextUtils.SentenceInText wordToReplaceFinal = wordToReplace;
        		// One replace covers the range, so the token and the chosen suggestion swap in a
        		// single edit.
        		KeyboardController.getInstance().getEditingUtils().replace(wordToReplaceFinal.start, wordToReplaceFinal.end, addSpaceBefore + aText + addSpaceAfter);
        		
        		if(addSpaceAfter.length() > 0 && iOnSuggestionClick != null){
        			iOnSuggestionClick.onWordPredictionSuggestionCommitedWithSpace();
        		}
        		return true;
			}
        }
        return false;
	}
	
    @Override
	public void onWordPredictionSuggestionCommitedWithSpace() {
		
	}
	
    /*
     * enableGingerWordPrediction means that the user want to enable WP (from settings) 
     * weither editor is supported or not 
     * whether CS is supported or not 
     */
	public void enableWordPrediction(boolean aEnabledWordPrediction) {
		
		// While the action bar is visible, only the bar choice is re-evaluated. Otherwise the
		// prediction bar and corrections panel are swapped and intensive correction runs only
		// without prediction. These calls still see the previous iEnableWordPrediction, because
		// the field is assigned last.
		if (DBG) Log.i(TAG, "enableGingerWordPrediction() to " + aEnabledWordPrediction);
		if(isActionBarEnabled &&iAB.getVisibility() == View.VISIBLE)
			checkForActionBarOnSelection();
		else{
			iWP.setVisibility(aEnabledWordPrediction ? View.VISIBLE : View.GONE);
			setVisibilityGingerPanel(!aEnabledWordPrediction);
	    	candidateImpl.setIntensiveMode(aEnabledWordPrediction ? false:true);
		}
        iEnableWordPrediction = aEnabledWordPrediction;
	}
	
	/**
	 * True when the action bar is showing with an initialised bar whose language is supported and
	 * prediction enabled, or when prediction is forced active while hidden, or when the bar itself
	 * is shown.
	 */
	public boolean isWordPredictionEnabled() {
		return (isActionBarEnabled && iAB.isShown() && iWP.beenInit() && iWP.isCurrentLanguageSupported() && iEnableWordPrediction)
				||
				(iRemainWPActiveWhenHidden ||
					iWP.isShown()); //We check if WP isShown as sometimes it's being disabled during the changing the language 
	}
	
	/**
	 * Also requires the candidates view to be visible (or the hidden override) and the bar to be
	 * initialised for the current language.
	 */
	public boolean isWordPredictionActive() {
		return ((iRemainWPActiveWhenHidden || iCandidatesView.getVisibility() == View.VISIBLE) && 
				isWordPredictionEnabled() &&
				iWP.beenInit() &&
				iWP.isCurrentLanguageSupported());
	}
	
	public boolean isWordPredictionAvailable() {
		return iWP.beenInit() && iWP.isCurrentLanguageSupported();
	}
			
	//For loading it with different languages
	public void loadWordPredictionLang(String lang, String langPath, boolean isDownloading) {
		// Locales without a correction language show the prediction bar alone. When a dictionary
		// exists but is not yet downloaded, a download-start or download-stop message is shown and
		// the bar's language is cleared. Otherwise any download message is removed and the
		// language loads.
		if(DBG) Log.d(TAG, "load WP");
		//if need to show no languages supported message
		boolean showCorrectionFlag = GingerSettings.getLanguageFromLocale(lang) == null;
		showWordPredictionOnly(showCorrectionFlag);
		if(DBG) Log.d(TAG, "showWordPredictionOnly: " + showCorrectionFlag + ", " + lang);
		
		//need to show downloading message
		if(WPSettings.doesLanguageHaveDictionary(lang) && !WPSettings.isLangDownloaded(getContext(), lang)){

			if (DBG) Log.d(TAG, "show downloading message");

			//show that it is downloading
			boolean isConnected = NetworkUtils.isConnected(getContext());
	        if(isDownloading && isConnected) {	           	
	        	showWPDownloadStart();
	        }
	        else {
	        	showWPDownloadStop(lang);
	        }		
	       iWP.clearCurrentLanguage();
		}
		else {
			//We call always as might be call show downlaoding on prev iteration but it is not true anymore
			removeWPDownload();
			iWP.loadWPLang(lang, langPath);
		}
	}
	
	public ISuggestion getDefaultWordPredictionSuggestion() {
		return iWP == null ? null : iWP.getDefaultSuggestion();
	}
	
	public ISuggestion getLastDefaultWordPredictionSuggestion() {
		return iWP == null ? null : iWP.getLastDefaultSuggestion();
	}
	
	public PredictResult getLastPredictResult(){
		return iWP == null ? null : iWP.getLastPredictResult();
	}
	
	/**
	 * True when the focused editor belongs to this app's own package.
	 */
	protected boolean isInGingerApp() {
		return (iPackageName != null && iPackageName.equals(getContext().getPackageName()));
	
	}
	
	/**
	 * Flips between prediction bar and corrections panel, with a non-empty location so the choice
	 * is reported, then refreshes the toggle button.
	 */
	OnClickListener btnModesToggleOnClick = new OnClickListener() {
		@Override
        public void onClick(View aView) {
           toggleCandidatesBars("WordPredictionBarClick");
           updateToggleButton();
        }
	};
	
	/**
	 * When a progress-line cycle ends, the toggle button is redrawn from the current count and
	 * online state.
	 */
	private ProgressLine.OnCycleEndedListener iOnProgressLineCycleEnded = new ProgressLine.OnCycleEndedListener() {
		
		@Override
		public void OnCycleEnded() {
			updateToggleButton();
		}
	};

	protected void onLoadingStarted() {
		
	}

	protected void onLoadingEnded() {
		
	}



	
	/**
	 * Returns from the action bar or corrections panel to the prediction bar. It toggles only when
	 * the action bar is visible with a correction language, or the bar is hidden while prediction
	 * is enabled.
	 */
	private void toggleToWritingBar(){
		if (DBG) Log.d(TAG, "toggleToWritingBar");
		String currLocale = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());	
		GingerSettings.Language languge = GingerSettings.getLanguageFromLocale(currLocale);
		boolean languageSupported = (languge != null);
		if((iAB.getVisibility() == View.VISIBLE && languageSupported) ||
				(iWP.getVisibility() != View.VISIBLE && iEnableWordPrediction)){ 
			 toggleCandidatesBars("");					
				 
		}		
	}
	
	/**
	 * Always hides the action bar. Shows the prediction bar when it was hidden, prediction is
	 * enabled, and the call did not come from the action bar with a location; otherwise shows the
	 * corrections panel. Example: the bar is visible, so the panel appears. Access is reported
	 * only when the panel is shown with a non-empty location.
	 */
	protected void toggleCandidatesBars(String aLocation) {
		boolean abShown = (iAB.getVisibility() == View.VISIBLE);
		boolean wpShown  = (iWP.getVisibility() == View.VISIBLE);
		boolean cpShown = (iGingerPanel.getVisibility() == View.VISIBLE);

		boolean cpPrefered = abShown && Utils.hasContent(aLocation);		
		abShown = false;
		if (!wpShown && !cpPrefered && iEnableWordPrediction) {
			if(iEnableWordPrediction){
				wpShown = true;
				cpShown = false;
			}
		} else {
			wpShown = false;
			cpShown = true;
		}		
		
		setVisibilityActionBar(abShown, false);
		setVisibilityGingerPanel(cpShown);
		iWP.setVisibility(wpShown ? View.VISIBLE : View.GONE);		
		if(cpShown && Utils.hasContent(aLocation)) {
			BIEvents.sendAccessGrammarCorrections(iCurrentCorrectionCount,aLocation);
		}
		
		updateLoadingLine();
		
	}
	

	
	/**
	 * Online, a rise from 0 replays one loading cycle, whose end redraws the toggle. Other changes
	 * redraw the toggle right away unless a cycle is still running.
	 */
	protected void onCorrectionsCountUpdated(int aCount) {
		int currentCount = iCurrentCorrectionCount;
		iCurrentCorrectionCount = aCount;
		if (iOnlineState && currentCount != aCount) {
			if (currentCount == 0 && aCount > 0) {
				//Start the animation
				startLodingOneCycle();
			} else {
				if(!viewProgressLine.isRunning()) {
					updateToggleButton();
				}
			}
		}
	}

	/**
	 * Refreshes the count label, picks the button's normal state by whether corrections exist,
	 * disables it only when there are no corrections, the device is offline and prediction is
	 * enabled and active, shows the no-connection icon when offline, and updates the line.
	 */
	@SuppressLint("NewApi")
	private void updateToggleButton() {
		updateCorrectionsCount();
		boolean hasCorrections = iCurrentCorrectionCount > 0;
		boolean isOnline = iOnlineState;
		boolean isGingerPanelOn = !isWordPredictionEnabled();		
		
		boolean active = hasCorrections;
		boolean disabled = !hasCorrections && !isOnline && !isGingerPanelOn && iEnableWordPrediction;		
		boolean showError = !isOnline;
		String pressed = "correction_panel_btn_review_down";
		String disable = "correction_panel_btn_review_disabled";
		String normal = active ? "correction_panel_btn_review_normal" : "correction_panel_btn_review_up";
		
		StateListDrawable sld = new StateListDrawable();
		KBThemeProps kbProp = getProps();
		ViewUtils.setBackgroundStates(btnModesToggleImageView, normal, pressed, disable, kbProp);
		
		btnModesToggleImageView.setEnabled(!disabled);		
		imageNoConnection.setVisibility(!showError ? View.INVISIBLE : View.VISIBLE);
		
		updateLoadingLine();
	}
	
	/**
	 * Offline uses the disabled line. Online uses the active line only when the corrections panel
	 * is visible with corrections, otherwise the up line.
	 */
	private void updateLoadingLine() {
		boolean hasCorrections = iOnlineState && iCurrentCorrectionCount > 0;
		boolean gingerBarVisible = iGingerPanel.getVisibility() == View.VISIBLE;
		
		KBThemeProps kbProp = getProps();
		Drawable lineBackgound = kbProp.getDrawable("correction_panel_btn_review_line_disabled", getContext());
		
		if(iOnlineState) {
			if(gingerBarVisible && hasCorrections) {
				lineBackgound = kbProp.getDrawable("correction_panel_btn_review_line_active", getContext());
			} else {
				lineBackgound = kbProp.getDrawable("correction_panel_btn_review_line_up", getContext());
			}
		}
		ViewUtils.setBackground(viewProgressLine, lineBackgound);
	}
		
	/**
	 * Counts above 9 show "+9". Example: 12 gives "+9", 4 gives "4", 0 gives an empty label. The
	 * label is hidden, keeping its space, while offline.
	 */
	private void updateCorrectionsCount() {
		if (lblCorrectionsCount != null) {
			int currentCount = iCurrentCorrectionCount;
			String count = "";
			if(currentCount > 0){
				if (currentCount > 9) {
					count = "+9";
				} else {
					count = currentCount + "";
				}
			}
			lblCorrectionsCount.setText(count);
			lblCorrectionsCount.setVisibility(iOnlineState ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * The theme's effect drawable must be a BitmapDrawable for the cast to succeed. The end of the
	 * loading cycle is reported to iOnProgressLineCycleEnded.
	 */
	private void startLodingOneCycle() {
		if (viewProgressLine != null){
			KBThemeProps kbProp = getProps();
			Drawable drawable = kbProp.getDrawable("correction_panel_btn_review_line_effect", getContext());
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			viewProgressLine.startLoading(bitmap);
			viewProgressLine.stopLoading(false);
		}		
	}
	
	/**
	 * The speed-dial button shows only while the corrections panel is hidden. Its placeholder in
	 * the prediction bar is then removed, or else kept invisible to hold space. Hiding the panel
	 * also clears the logic's correction-clicked state.
	 */
	public void setVisibilityGingerPanel(boolean aVisibile) {
		iGingerPanel.setVisibility(aVisibile ? View.VISIBLE : View.GONE);
		
		if(!aVisibile){
			candidateImpl.setCorrectionClicked(false);
		}
		
		if(btnSpeedDial != null) {
			boolean isCPshowing = !aVisibile;
			if(isCPshowing) {
				btnSpeedDial.setVisibility(View.VISIBLE);
				View v = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
				if(v != null) {
					v.setVisibility(View.GONE);
				}
			}
			else {
				btnSpeedDial.setVisibility(View.GONE);
				View v = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
				if(v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}
			btnSpeedDial.setVisibility(aVisibile ? View.GONE : View.VISIBLE);
		}
		
	}
	
	/**
	 * The action bar becomes the only visible panel.
	 */
	public void showActionBar(boolean aRotateAnimation) {
	
		if(DBG) Log.d("ActionBar", "showActionBar");
		setVisibilityActionBar(true, aRotateAnimation);
		iWP.setVisibility(View.GONE);		
		setVisibilityGingerPanel(false);
		
	}
	
	@SuppressLint("NewApi")
	public void setVisibilityActionBar(boolean aVisibile, boolean aRotateAnimation) {	
		if(DBG) Log.d("ActionBar", "setVisibilityActionBar: " + aVisibile);
		iAB.setVisibility(aVisibile ? View.VISIBLE : View.GONE);
	}

//Auto-Replace Settings
	public void setAutoReplaceSettings(boolean aAutoReplace, boolean aQuickFix, boolean aAutoSpacing, boolean aEmojiPredicition) {
		iWP.setAutoReplaceSettings(aAutoReplace, aQuickFix, aAutoSpacing, aEmojiPredicition);
	}
	 
	/**
	 * Maps the suggestion index to the analytics rank: index 1 gives 1, index 0 gives 2, any other
	 * index gives 3.
	 */
	private int translatePositionForBI(int aPosition) {
		int rank = 1;
		if (aPosition == 0) {
			rank = 2;
		} else if (aPosition != 1) {
			rank = 3;
		} 
		return rank;
	}
	public void setKeyboardType(String akeyboardType) {
		ikeyboardType = akeyboardType;
	}

	
	/**
	 * Forwarded only while prediction is enabled, so a disabled bar ignores shift changes.
	 */
	public void onShiftStateChanged(int aOldShiftState, int aNewShiftState) {
		if(isWordPredictionEnabled()) {
			iWP.onShiftStateChanged(aOldShiftState, aNewShiftState);
		}
	}

	public void onStartSwipeShift() {
		if(isWordPredictionEnabled()) {
			iWP.onStartSwipeShift();
		}
		
	}

	public boolean isBtnModesToggleEnabled() {
		return btnModesToggleImageView.isEnabled();
	}
	
	public boolean isWPBarVisible() {
		return iWP.getVisibility() == View.VISIBLE;
	}

	public void toggleCandidatesBarsFromHub() {
		toggleCandidatesBars("KeyboardMenu");
	}
	
	public boolean isOnline() {
		return iOnlineState;
	}
	
	/**
	 * Sends the chosen-word event with the bar's last word length as the typed length.
	 */
	public void initSendPredictedWordChoiceForBi(String aSuggestionType,  boolean aAutoReplaced, boolean aOnTheFly, int aChosenWordRank, int aChosenWordLength, String aText, boolean personalVoc, boolean aIsEmoji) {
		BIEvents.sendPredictedWordChoice(iPackageName, ikeyboardType, iWP.getLastWord().length(), aChosenWordLength, aChosenWordRank, aOnTheFly, aSuggestionType, aAutoReplaced, aText, personalVoc, aIsEmoji);
        
	}
	
	/**
	 * With the action bar enabled, it stays when the cursor is at 0, after Enter, or after a
	 * delete that leaves the cursor at 1. Any other interaction returns to the writing bar.
	 */
	public void onUserKeyboardInteraction() {
		if(isActionBarEnabled){			
			  if(iNewSelStart == 0)
				  return ;
			  EditingUtils editor =  KeyboardController.getInstance().getEditingUtils();
 
			  if(editor.getLastUserInteraction() == 1){
				  int keyCode = editor.getLastKeyCode();
				  if(editor.getLastKeyCode() == ASCII_ENTER || (keyCode == KEYCODE_DELETE && iNewSelStart == 1))
					  return;
			  }				  
		}		
		toggleToWritingBar(); //Keyboard hidden or changed from writing view of GingerZone
	}
	
	/**
	 * Armed by onStartInputView and cleared once the animation starts or the field finishes.
	 */
	private boolean iShouldAnimateSpeedDial = false;

	public void setPauseWP(boolean aPauseWP){
		iPauseWP = aPauseWP;
		
	}
	
	public void setWPBackspaceHandeled(boolean aBackspaceHandleded){
		iSwipeWPBackspaceHandeled = aBackspaceHandleded;
		
	}
	
	/**
	 * Without swipe info the cursor position is the text length, with swipe info it is the cached
	 * selection start. The result reaches aListener only while the controller still exists.
	 */
	public void predict(String aText, KeyboardSwipeInfo aSwipeInfo, final WPConnector.OnGetSuggestionsListener aListener) {
		if (isWordPredictionEnabled()) {
			if(aSwipeInfo == null)
				iWP.predict(aText, aText.length(), iSettings.getImeTextContext().getComposingText(), aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {
					
					@Override
					public void onGetSuggestions(PredictResult aPredictResult) {
						if (aListener != null && KeyboardController.isCreated()) {
	    					aListener.onGetSuggestions(aPredictResult);
	    				}
					}
				});
			
			else{
				iWP.predict(aText, getSelectionStart(), iSettings.getImeTextContext().getComposingText(), aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {
					
					@Override
					public void onGetSuggestions(PredictResult aPredictResult) {
						if (aListener != null && KeyboardController.isCreated()) {
	    					aListener.onGetSuggestions(aPredictResult);
	    				}
					}
				});
			}
		}
		
	}
	
	/**
	 * shows wp during the swipe with input a aText
	 * @param aText - text to predict
	 * @param aSwipeInfo - 
	 * @param aPredictDone - run when done
	 * @param aShowEmptySuggestions - true - clean previous suggestion and leave empty list, else just predict during the swipe
	 */
	public void predictDuringSwipe(String aText, KeyboardSwipeInfo aSwipeInfo, Runnable aPredictDone, boolean aShowEmptySuggestions) {
	
		// Does nothing while prediction is disabled. Otherwise it either clears the shown
		// suggestions or predicts the partial swipe with no composing text.
		if(isWordPredictionEnabled()){
			if(aShowEmptySuggestions) {
				iWP.predictDuringSwipeEmptySuggestions();
			} else {
				iWP.predictDuringSwipe(aText, getSelectionStart(), null, aSwipeInfo, aPredictDone);
		}
	}
	}
	
	/**
	 * true hides the progress line and toggle button but keeps their space, and drops the action
	 * bar's margin for them.
	 */
	public void showWordPredictionOnly(boolean show) {		
		if(layoutCandidatesContainer == null || viewProgressLine == null || iWP == null){
			return;
		}
		int hidden = View.INVISIBLE;
		viewProgressLine.setVisibility(show? hidden: View.VISIBLE);
		btnModesToggleImageView.setVisibility(show? hidden: View.VISIBLE);
		
		iAB.addCPMargin(!show); // hide and show margin
	}

	public void setSwipeStarted(boolean flag) {
		iWP.setSwipeStarted(flag);
		
	}

	
	/**
	 * At swipe start a visible action bar makes way for the prediction bar, and the corrections
	 * panel is hidden.
	 */
	public void checkActionBarForSwipe() {
		if(isActionBarEnabled && iAB.isShown()){
			setVisibilityActionBar(false, false);
			iWP.setVisibility(View.VISIBLE);
			iGingerPanel.setVisibility(View.GONE);
		}
		
	}

	public void displaySwipeResult(PredictResult aPredictResult) {
		iWP.displaySwipeResult(aPredictResult);
		
	}
	
	public void displayDuringSwipeResult(String resultToDisplay) {
		iWP.displayDuringSwipeResult(resultToDisplay);		
	}

	public void showWPLoading(boolean aShow) {
		
	}
	
	public ViewGroup getiGingerPanel(){
		return iGingerPanel;
	}
	
	public GingerWPCandidateView getiWP(){
		return iWP;
	}
	
	/**
	 * Built once, then resized on every call. The interface supplies the left, middle and right
	 * panels, and after a swipe the speed dial is shown only while the corrections panel is off
	 * screen.
	 */
	private void initPanelRotator() {
		if (iPanelRotator != null){
			iPanelRotator.updateSize(getWidth(), getHeight());
		} else {
			iPanelRotator = new PanelRotator(getContext(), getWidth(), getHeight(), new PanelRotator.PanelRotatorInterface() {

				@Override
				public void onAnimationFinished(View aView) {				 
					if (iGingerPanel != null && iGingerPanel.isShown()) {
						BIEvents.sendAccessGrammarCorrections(iCurrentCorrectionCount,"WordPredictionBarSwipe");
					}
					updateLoadingLine();
					//show the speed dial only when the corrections panel is hidden
					if(btnSpeedDial != null && iGingerPanel != null){
						boolean isCPshowing = !iGingerPanel.isShown();
						if(isCPshowing) {
							btnSpeedDial.setVisibility(View.VISIBLE);
							View v = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
							if(v != null){
								v.setVisibility(View.GONE);
							}
						}
						else {
							btnSpeedDial.setVisibility(View.GONE);
							View v = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
							if(v != null) {
								v.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

				@Override
				public ViewGroup[] getMiddleRightLeftPanels() {					
					return GingerCandidateView.this.getRotatorPanels();
				}		
				
			});
		
		}
	}

	/**
	 * Returns {left, middle, right} for the rotator. Example: with the prediction bar shown, the
	 * action bar sits left and the corrections panel right, the panel only when the toggle is
	 * enabled, shown and clickable. From the panel, left is the bar or else the action bar. From
	 * the action bar, right is the bar or else the panel. Missing slots are null.
	 */
	private ViewGroup[] getRotatorPanels() {
		ViewGroup[] returnArray = new ViewGroup[3];
		
		if(DBG) {
			Log.d("ActionBar", "getMiddleRightLeftPanels");
			Log.d("ActionBar", "iWP: " + iWP.isShown());
			Log.d("ActionBar", "iGingerPanel: " + iGingerPanel.isShown());
			Log.d("ActionBar", "iAB: " + iAB.isShown());
		}
		
		ViewGroup middle;
		ViewGroup leftPanel;
		ViewGroup rightPanel;
		
		boolean isWPEnabled = iEnableWordPrediction;
		boolean isABEnabled = isActionBarEnabled;
		boolean isCPEnabled = btnModesToggleImageView != null && btnModesToggleImageView.isEnabled() &&
				btnModesToggleImageView.isShown() && btnModesToggleImageView.isClickable();
		
		if(iWP.isShown()) {
			middle = iWP;
			leftPanel = isABEnabled ?  iAB : null;
			rightPanel = isCPEnabled ? iGingerPanel : null;
			
			if(DBG) {
				Log.d("ActionBar","left: " + (leftPanel != null? leftPanel.getClass().getName() : null));		
				Log.d("ActionBar","middle: " + (middle != null? middle.getClass().getName() : null));		
				Log.d("ActionBar","rightPanel: " + (rightPanel!= null? rightPanel.getClass().getName() : null));
			}
			
			returnArray[0] = leftPanel;
			returnArray[1] = middle;
			returnArray[2] = rightPanel;
		} else if(iGingerPanel.isShown()){ //GingerBar
			middle = iGingerPanel;
			leftPanel = isWPEnabled ? iWP : isABEnabled? iAB: null;
			rightPanel = null;
			
			if(DBG) {
				Log.d("ActionBar","left: " + (leftPanel != null? leftPanel.getClass().getName() : null));		
				Log.d("ActionBar","middle: " + (middle != null? middle.getClass().getName() : null));		
				Log.d("ActionBar","rightPanel: " + (rightPanel!= null? rightPanel.getClass().getName() : null));
			}
			
			returnArray[0] = leftPanel;
			returnArray[1] = middle;
			returnArray[2] = rightPanel;
		} else { //AB
			middle = isABEnabled? iAB: null;
			leftPanel = null;
			rightPanel = isWPEnabled? iWP: isCPEnabled? iGingerPanel: null;	
			
			if(DBG) {
				Log.d("ActionBar","left: " + (leftPanel != null? leftPanel.getClass().getName() : null));		
				Log.d("ActionBar","middle: " + (middle != null? middle.getClass().getName() : null));		
				Log.d("ActionBar","rightPanel: " + (rightPanel!= null? rightPanel.getClass().getName() : null));
			}
			
			returnArray[0] = leftPanel;
			returnArray[1] = middle;
			returnArray[2] = rightPanel;
		}
				
		return returnArray;
	}

	/**
	 * Shows the action bar when the selection rules call for it. Otherwise, when the action bar is
	 * visible or disabled, returns to the writing bar.
	 */
	public void checkForActionBarOnSelection() {
		if(DBG) Log.i("ActionBar", "checkForActionBarOnSelection");
		
		if (isActionBarEnabled && shouldShowActionBarOnSelection()) {
			if(DBG) Log.e("ActionBar", "showActionBar on index 0");
			showActionBar(true);
		}else if(iAB.getVisibility() == View.VISIBLE || !isActionBarEnabled){
			toggleToWritingBar();	//Keyboard hidden or changed from writing view of GingerZone (disable action bar pressed)
		}
	}	
		
	/**
	 * Never while a correction popup is open or a correction was just clicked. Otherwise true at
	 * cursor 0 or below, after an app pick following a search, or when the last interaction was a
	 * key press of code 10 (Enter).
	 */
	public boolean shouldShowActionBarOnSelection() {
		if(candidateImpl.isCorrectionPopupShown() || candidateImpl.wasCorrectionClicked()){
			if(DBG) Log.d(TAG, "isCorrectionPopupShown: true");
			return false;
		}
		if (!isActionBarEnabled) {
			return false;
		}
		//Show at the start of the text or when an app was pressed after search
		if(iNewSelStart <= 0 || iAB.isAppPressedAfterSearch(iNewSelStart)){
			return true;
		}
		EditingUtils editor =  KeyboardController.getInstance().getEditingUtils();

		if(editor.getLastUserInteraction() == 1 && editor.getLastKeyCode() == 10){ //Last was enter
			return true;
		}
		return false;
	}

	/**
	 * Disabling also hides the bar at once. Enabling waits for the next selection check to show
	 * it.
	 */
	public void setActionBarEnabled(boolean aIsActionBarEnabled) {
		isActionBarEnabled = aIsActionBarEnabled;
		if(!isActionBarEnabled) 
			setVisibilityActionBar(false, false);		
	}
	
	public void resetActionBar() {
		if(iAB != null){
			iAB.reset();
		}
	}
	
	public void resetActionBarApp(String aKnowApp) {
		if(iAB != null){
			iAB.resetApp(aKnowApp);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return iPanelRotator.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return iPanelRotator.onTouchEvent(event);
	}

	private boolean isCurrentEditorMultiline() {
		EditorInfo info = iSettings.getInputMethodService().getCurrentInputEditorInfo();
		return InputMethodUtils.isEditorMultiline(info);
	}
	
	public String getKeyboardLang(){
		return iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());
	}
	
	public void showWPDownloadMessage() {	
		if(DBG) Log.d(TAG, "showWPDownloadMessage");
	}
	
	public void showWPDownloadStart(){
		if(DBG) Log.d(TAG, "showWPDownloadStart");
		iWP.showDownloadWPStart();
	}
	
	public void showWPDownloadStop(String aLang){
		if(DBG) Log.d(TAG, "showWPDownloadStop");
		iWP.showWPDownloadStop(aLang);		
	}
	
	public void showWPDownloadDone() {
		if(DBG) Log.d(TAG, "showWPDownloadDone");
	}
	
	public void removeWPDownload(){
		if(DBG) Log.d(TAG, "removeWPDownload");
		iWP.removeWPDownload();
	}

	/**
	 * The next prediction runs without delay. Stamping the click time also swallows suggestion
	 * taps for the next 250 ms.
	 */
	public void setNoDelayForTheNextPostPredict() {
		iDelayForTheNextPostPredict = POST_PREDICT_DELAY_ON_PICK_SUGGESTION;
		iTimeStampForDisablingWpButton = System.currentTimeMillis(); //Prevent the next prediction
	}

	/**
	 * Skips the prediction on the next selection update.
	 */
	public void setDiscardPostPredictOnNextUpdateSelection() {
		iDiscardPostPredictOnNextUpdateSelection = true;
	}

	public void notifyWPOnCorrection(String[] aCorrections) {
		iWP.notifyWPOnCorrection(aCorrections);		
	}
	
	/**
	 * Static auto-replace record, reset with null texts, positions -1 and empty strings.
	 * setComposingRegionOfToken reads its last suggestion during rollback.
	 */
	public static GingerAutoReplaceObject mAR = new GingerAutoReplaceObject(null, null, null, null, -1, -1, false, "", "", false, false, false, false);
	
	/**
	 * Stores a copy. A null token-before is rebuilt from the static last token plus the current
	 * token, for example "wor" + "ld" gives "world".
	 */
	public void updateLastAutoReplaceText(GingerAutoReplaceObject aGingerAutoReplaceObject) {
		mAR = new GingerAutoReplaceObject(aGingerAutoReplaceObject);
		boolean isEmptyToken = aGingerAutoReplaceObject.mLastAutoReplaceTokenBefore == null;
		mAR.mLastAutoReplaceTokenBefore = isEmptyToken ? mLastToken + aGingerAutoReplaceObject.mCurrentToken : aGingerAutoReplaceObject.mLastAutoReplaceTokenBefore;		 
	}
	
	public void clearAutoReplaceText() {
		mAR = new GingerAutoReplaceObject(null, null, null, null, -1, -1, false, "", "", false, false, false, false);
	}
	
	public void setAutoReplaceRevert(boolean aDidJustRevert){
		iDidJustRevertAutoReplace = aDidJustRevert;
		
	}
	
	public GingerCandidateViewLogic getLogic() {
		return candidateImpl;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(visibility == VISIBLE && isActionBarEnabled && iAB !=null){
			iAB.resetAppsOnActionBar();
		}
	}

	public boolean isHandlingReplaceRollback() {
		return iHandlingReplaceRollback ;
	}	
	
	public void setHandlingReplaceRollback(boolean aIsHandelingBackspaceRevert){
		iHandlingReplaceRollback = aIsHandelingBackspaceRevert;
		
	}
	
	/**
	 * Runs once per auto-replace: the flag stops repeated double spaces from adding more than one
	 * period to the stored texts.
	 */
	public void updateAutoReplaceOnDoubleSpace() {
		if(!mAR.mLastAutoReplaceDoubleSpace){
			mAR.mLastAutoReplaceHasSpaceAtEnd = true;
			mAR.mLastAutoReplaceDoubleSpace = true;
			mAR.mLastAutoReplaceTextAfterReplace += ".";
			mAR.mLastAutoReplaceTokenBefore += ".";
		}
	}
	
	/**
	 * Extends the revert word only when a token-before exists, and marks that a space follows.
	 */
	public void addCharToAutoReplaceRevertWord(char primaryCode){
    	if(mAR.mLastAutoReplaceTokenBefore != null){
    		mAR.mLastAutoReplaceTokenBefore += primaryCode;
    		mAR.mLastAutoReplaceHasSpaceAtEnd = true;
    	}
    	
    	if(DBG){
    		Log.d("temp tag", "addCharToAutoReplaceRevertWord: " + primaryCode);
    		Log.d("temp tag", "new word: " + mAR.mLastAutoReplaceTokenBefore);	
    	}
	}

	/**
	 * Arms the next queued prediction to use this swipe text and info. postPredict consumes it.
	 */
	public void preidctForBackspace(String aLastSwipeText, KeyboardSwipeInfo aLastKeyboardSwipeInfo) {
		iPredictForSwipe = true;
		iLastSwipeText = aLastSwipeText;
		iLastKeyboardSwipeInfo = aLastKeyboardSwipeInfo;
		
	}
	
	
	
	
	///////speed dial animation
	private Drawable iSpeedDialDrawable;
	private Animation iStartAnimationSpeedDial;
	private Animation iEndAnimationSpeedDial;
	
	/**
	 * Restarts the 5000 ms wait, so repeated triggers keep pushing the animation back.
	 */
	private void postAnimateSpeedDial(){
		cancelAnimateSpeedDial();
		iUIHandler.postDelayed(iAnimateSpeedDialRunnable, ANIMATE_SPEED_DIAL_AFTER);
	}
	
	
	
	private void cancelAnimateSpeedDial(){
		iUIHandler.removeCallbacks(iAnimateSpeedDialRunnable);
	}
	
	
	private boolean iSpeedDialAnimationCanceled;
	/**
	 * Runs only when the button is on screen. It saves the current icon and plays in then out,
	 * swapping to the v2 icon when each in-phase starts. After ANIMATE_REPEAT_COUNT (2) pairs, in,
	 * out, in, out, the saved icon is restored.
	 */
	Runnable iAnimateSpeedDialRunnable = new Runnable() {
		@Override
		public void run() {

			if(btnSpeedDial != null && btnSpeedDial.isShown()) {
				iSpeedDialDrawable = btnSpeedDial.getDrawable();
				iStartAnimationSpeedDial = AnimationUtils.loadAnimation(GingerCandidateView.this.getContext(), R.anim.speed_dial_anim_effect_in);		
				iEndAnimationSpeedDial = AnimationUtils.loadAnimation(GingerCandidateView.this.getContext(), R.anim.speed_dial_anim_effect_out);
				
				Animation.AnimationListener animListener = new Animation.AnimationListener() {
				  // The v2 icon comes from the theme or, when missing, from the bundled white or
				  // black variant chosen by theme darkness.
				  @Override public void onAnimationStart(Animation animation)  {
					  if(animation == iStartAnimationSpeedDial) {
						  KBThemeProps kbProps = getProps();
						  Drawable contentIconV2 = kbProps.getDrawable("content_icon_v2", getContext());
						  //not includded in the theme
						  if(contentIconV2 == null) {
							  if (kbProps.isDark()) { 
								  btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_white_v2));
							  } else {
								  btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_black_v2));
							 }
						  } else {
							  btnSpeedDial.setImageDrawable(contentIconV2);
						  }
					  }
				  }
				  @Override public void onAnimationRepeat(Animation animation) {}
				  @Override public void onAnimationEnd(Animation animation){
					  // A cancel sets the flag so a late end callback does not start the next
					  // phase.
					  if(!iSpeedDialAnimationCanceled) {
						  if(animation == iStartAnimationSpeedDial) {
							  btnSpeedDial.startAnimation(iEndAnimationSpeedDial);							  
						  } else {
							  iSpeedDialAnimationRepeatCount++;
							  if(iSpeedDialAnimationRepeatCount < ANIMATE_REPEAT_COUNT) {
								  btnSpeedDial.startAnimation(iStartAnimationSpeedDial);
							  } else {
								  iStartAnimationSpeedDial = null;
								  iEndAnimationSpeedDial = null;
								  resetSpeedDialButtonDrawable();
							  }
						  }
					  }
				  }
				};
				// Counters are reset before starting so a fresh run always plays both pairs.
				iSpeedDialAnimationCanceled = false;
				iSpeedDialAnimationRepeatCount = 0;
				iStartAnimationSpeedDial.setAnimationListener(animListener);
				iEndAnimationSpeedDial.setAnimationListener(animListener);						
				
				btnSpeedDial.startAnimation(iStartAnimationSpeedDial);
				
				iShouldAnimateSpeedDial = false;
				// Stamping the time here starts the one-day gap checked in onStartInputView.
				sLastTimeSpeedDialAnimationHappened = System.currentTimeMillis();
			}			
		}	
	};
	
	
	/**
	 * Stops both phases, drops them, and restores the saved icon. The cancel flag must be set
	 * first so the end callbacks triggered by cancel do nothing.
	 */
	private void cancelCurrentSpeedDialAnimation() {
		iSpeedDialAnimationCanceled = true;
		if(iStartAnimationSpeedDial != null) {
			iStartAnimationSpeedDial.cancel();
			iStartAnimationSpeedDial = null;
		}
		if(iEndAnimationSpeedDial != null) {
			iEndAnimationSpeedDial.cancel();
			iEndAnimationSpeedDial = null;
		}
		resetSpeedDialButtonDrawable();

	}


	/**
	 * Restored 10 ms later on the button's queue, after the cancelled animation's callbacks. The
	 * saved icon is then cleared so a second reset does nothing.
	 */
	private void resetSpeedDialButtonDrawable() {
		if (btnSpeedDial != null && iSpeedDialDrawable != null) {
			btnSpeedDial.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnSpeedDial.setImageDrawable(iSpeedDialDrawable);
					iSpeedDialDrawable = null;
				}
			}, 10);
		}
	}
	///////speed dial animation

	private void deleteEndPartOfWord(boolean aPlusSpace) {
		// Deletes the rest of the word after the cursor. Example: after-text "lo world" gives
		// index 2, plus the space gives 3, so "lo " is removed. Index 0 (cursor at a word end)
		// deletes nothing, and with no space the whole 100-character window is removed.
		InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
    	if(ic != null) {
    		CharSequence chars = ic.getTextAfterCursor(100, 0);    		
    		if(chars == null || chars.length() == 0)
    			return;
    		
    		// Line breaks count as word ends: "\r\n" becomes one "\n" and then a space, so the
    		// index matches the visible characters.
    		int endIndex = chars.toString().replace("\r\n","\n").replace('\n', ' ').indexOf(' ');
    		//We're in the end of a word
    		if(endIndex == 0) {
    			return;
    		} else if(endIndex == -1) {
    			endIndex = chars.length();
    		} else if(aPlusSpace && endIndex < chars.length() && chars.charAt(endIndex) == ' ' ){
    			endIndex+=1; 
    		}
    		
    		// The brand-and-package email app edits through a replace over the cursor range. Other
    		// editors use deleteSurroundingText.
    		if (isEmailLGEditor()) {
    			KeyboardController.getInstance().getEditingUtils().replace(iNewSelEnd, iNewSelEnd+endIndex ,"");
    		} else {
    			ic.deleteSurroundingText(0, endIndex);
    		}
    		
    	}
	}
	
	/**
	 * True when the character is one of . , ? ! ) or a newline.
	 */
	private boolean checkForPuncuation(int aChar) {
		String chars = ".,?!)\n";
		return chars.indexOf(aChar) != -1;
	}
	
	/**
	 * Sizes the counter label to half the icon plus 6 dp and places it right of centre, near the
	 * top. Example: a 48x48 icon at 3x density is 24 + 18 = 42 px square, and a 144x96 parent
	 * gives left 72 + 3 = 75 and top 48 - 42 + 3 = 9.
	 */
	private void setSpeedDialCounterSizeAndLocation() {
		View parent = (View)lblSpeedDialCounter.getParent();
		int viewWidth = btnSpeedDial.getDrawable().getIntrinsicWidth();		
		int viewHeight = btnSpeedDial.getDrawable().getIntrinsicHeight();
		
		viewWidth /= 2;
		viewHeight /= 2;
		
		//increase text size to better match images size
		int moreSize = Utils.getPixelsFromDps(getContext(), 6);
		viewWidth+=moreSize;
		viewHeight+=moreSize;
		
		int parentWidth = parent.getMeasuredWidth();
		int parentHeight = parent.getMeasuredHeight();
		
		int left = parentWidth / 2;
		int top = parentHeight / 2 - viewHeight;
		int padding = Utils.getPixelsFromDps(getContext(), 1);
		left+=padding;
		top+=padding;		
		
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lblSpeedDialCounter.getLayoutParams();
		lp.topMargin = top;
		lp.leftMargin = left;
		lp.width = viewWidth;
		lp.height = viewHeight;
		
		
		lblSpeedDialCounter.setLayoutParams(lp);
	}
	
	/**
	 * The prompt is hidden when contacts access is already granted or prediction is off. Otherwise
	 * it shows until the user has tapped it once.
	 */
	private void checkToShowSuggestionPrompt() {
		if (Utils.checkForPermission(getContext(), Manifest.permission.READ_CONTACTS) || !iEnableWordPrediction) {
			hideContactPermissionView();
		} else {
			boolean hasWPSuggestionPromptBeenClick = Pref.getPref().hasWPSuggestionPromptAlreadyBeenClicked(getContext());
			if(!hasWPSuggestionPromptBeenClick) {
				if(!hasWPSuggestionPromptBeenClick) {
					showContactPermissionView();
				} else {
					hideContactPermissionView();
				}
			}			
		}
	}
	
	/**
	 * Does nothing until the prompt was created. Hiding it brings the candidates view back.
	 */
	private void hideContactPermissionView() {
		if(iContactPermissionView != null) {
			iCandidatesView.setVisibility(View.VISIBLE);
			iContactPermissionView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Inflated and added once, then only toggled. While shown it takes the candidates view's
	 * place.
	 */
	private void showContactPermissionView() {
		Context aContext = getContext();
		LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (iContactPermissionView == null) {
			KBThemeProps kbProps = getProps();
			iContactPermissionView = inflater.inflate(R.layout.contact_permission_view, null);
			TextView lblTapToEnable = (TextView) iContactPermissionView.findViewById(R.id.lblTapToEnable);
			View btnEnableSuggestions = iContactPermissionView.findViewById(R.id.btnEnableSuggestions);
			lblTapToEnable.setTextColor(kbProps.getColor("cpTextColor"));

			if (kbProps.isDark()) {
				ViewUtils.setBackground(btnEnableSuggestions, aContext.getResources().getDrawable(R.drawable.btn_general_ginger_dark));
			} else {
				ViewUtils.setBackground(btnEnableSuggestions, aContext.getResources().getDrawable(R.drawable.btn_general_ginger));
			}
			btnEnableSuggestions.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					onTapToEnableSuggestions(v);					
				}
			});
			addView(iContactPermissionView);
		} 
		iCandidatesView.setVisibility(View.GONE);
		iContactPermissionView.setVisibility(View.VISIBLE);
	}
	
	private void onTapToEnableSuggestions(View aView) {
		Utils.askForPermission(getContext(), Manifest.permission.READ_CONTACTS, iSettings.getImeTextContext().getEditorId(), this);
	}

	/**
	 * Any result, granted or not, marks the prompt as clicked so it does not return, and the
	 * result is reported.
	 */
	@Override
	public void gotPermissionResult(boolean permissionGranted) {
		Pref.getPref().setWPSuggestionPromptAlreadyBeenClicked(getContext(), true);
		hideContactPermissionView();		
		BIEvents.sendPermissionPreference("Contacts", "SmartBar", iPackageName, permissionGranted);
	}

	public void setWpFontSize(int wpFontSize) {
		iWP.setWpFontSize(wpFontSize);
	}

	public void setCpFontSize(int cpFontSize) {
		candidateImpl.setCpFontSize(cpFontSize);
	}
	
	/**
	 * Host-side callbacks this view needs from the input method: composing text, candidate
	 * visibility, locale, editor id and the rephrase button.
	 */
	public interface ImeTextContext {
		/** 
		 * setCandidatesViewShownForGinger - is a function we use when start gingerChecking to set ViewCandidate shown 
		 * @param shown
		 */
		public void setCandidatesViewShownForGinger(boolean shown);
		public void setComposingText(String aPrior, String aAfter);
		public String getComposingText();
		public String getDefaultToken();
		public void refreshEmojiRecents();
		public int getLastKeyPressed();
		public boolean isCandidateShown();
		public void openGingerZone();
		public void openRegistrationScreen(String aRegistrationSource, Runnable aOnSuccess);
		public boolean isKeyboardShown();
		public String getEditorId();
		public void openRephrase();
		public void setRephraseButtonState(boolean enabled, boolean ftueAllowed);
		public String getInputLocale(InputMethodService aIms);
	}

	public boolean isSample() {
		return mIsSample;
	}
	
	/**
	 * A sample host reads the theme with the second flag false.
	 */
	protected KBThemeProps getProps() {	
		return ThemeProvider.getSelectedKeyboardThemeProps(getContext(), !mIsSample);	}
	
	/**
	 * Unlike getKeyboardHeight(boolean), this is the decor view height of the service's whole
	 * window.
	 */
	protected int getKeyboardHeight() {
		return iSettings.getInputMethodService().getWindow().getWindow().getDecorView().getHeight();		
	}

	public void forceActiveWordPredictionWhenHidden(boolean aForce) {
		if (DBG) Log.i(TAG, "forceActiveWordPredictionWhenHidden = " + aForce);
		iRemainWPActiveWhenHidden = aForce;
	}
	
	
	/**
	 * Exposes the mode toggle button to automation only while it is shown, and reports active
	 * while this view is shown.
	 */
	ComponentViewsProvider iComponentViewsProviderForGingerCandidateView = new ComponentViewsProvider() {

		@Override
		public List<ViewRef> getComponentViews() {
			List<ViewRef> retVal = new ArrayList<ViewRef>();
			if((btnModesToggleImageView!=null) && (btnModesToggleImageView.isShown())){
				ViewRef toggleButton = ViewRef.fromView(btnModesToggleImageView, 1);
				retVal.add(toggleButton);
			}
			return retVal;
		}

		@Override
		public boolean isActive() {
			return isShown();
		}	
	};
	
	/**
	 * Exposes the correction views plus the optional correct-all and undo buttons, and reports
	 * active only while the corrections panel is shown.
	 */
	ComponentViewsProvider iComponentViewsProviderForCorrectionBar = new ComponentViewsProvider() {

		@Override
		public List<ViewRef> getComponentViews() {
			List<ViewRef> retVal = new ArrayList<ViewRef>();
			retVal.addAll(candidateImpl.getCorrectionsViewsRef());
			ViewRef correctAll = candidateImpl.getCorrectAllButtonViewRef();
			if(correctAll!=null){
				retVal.add(correctAll);
			}
			ViewRef undo = candidateImpl.getUndoButtonViewRef();
			if(undo!=null){
				retVal.add(undo);
			}
			return retVal;
		}

		@Override
		public boolean isActive() {
			return iGingerPanel.isShown();
		}	
	};

}
