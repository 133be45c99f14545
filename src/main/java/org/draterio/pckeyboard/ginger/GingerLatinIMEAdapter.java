/*
 * Extends the base Latin keyboard service with a suggestion bar, swipe typing, auto-replace undo,
 * word-by-word long-press delete, applying text returned from the menu hub, and usage analytics.
 * onCreate builds the settings object and registers the receivers and listeners that onDestroy
 * later removes. onStartInput and onStartInputView record the current editor and set per-editor
 * flags that the key, selection and swipe handlers read later. Selection changes arrive from the
 * system, or from manual triggers for editors that do not report them, and pass through
 * notifyUpdateSelection. That method refreshes auto-replace state, runs the base handler, forwards
 * to the candidate view and retries a pending hub result. Shared state includes the static
 * instance, the static hub-result fields and the candidate view's static auto-replace object.
 */
package org.draterio.pckeyboard.ginger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evvofen.android.analytics.AppsFlyerEvents;
import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.keyboard.EditorInfoEx;
import com.evvofen.android.internal.controller.keyboard.InputConnectionEvents;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.RunnableWrapper;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;
import com.evvofen.android.internal.view.rephrase.RephraseFTUEDialog;
import com.evvofen.android.internal.view.wp.GingerAutoReplaceObject;
import com.evvofen.android.internal.view.wp.GingerWPCandidateView;
import com.evvofen.android.internal.wp.PredictResult;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.android.webdialog.WebDialogServiceConnector;
import com.evvofen.widget.emoji.EmojiView;
import com.evvofen.widget.hubmenu.GingerHubMenu;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.HashMap;
import java.util.Hashtable;

import org.draterio.pckeyboard.DictionaryDownloadManager;
import org.draterio.pckeyboard.GingerIMESettings;
import org.draterio.pckeyboard.InputLanguageSelection;
import org.draterio.pckeyboard.Keyboard;
import org.draterio.pckeyboard.KeyboardSwitcher;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.LatinKeyboard;
import org.draterio.pckeyboard.LatinKeyboardView;
import org.draterio.pckeyboard.PrefScreenSmartWriting;
import org.draterio.pckeyboard.R;
import org.draterio.pckeyboard.SwipeTestingActivity;

/**
 * The keyboard service adapter. Each implemented interface is a callback the candidate view, the
 * input connection events or the keyboard switcher call into. Most handlers forward to
 * iGingerCandidateView, so each one checks that field for null first, because the view exists only
 * after initCandidateViewer has run.
 */
public class GingerLatinIMEAdapter extends LatinIME implements GeneralTrackerListener, GingerCandidateView.ImeTextContext, GingerWPCandidateView.OnSuggestionClick, CombinedInputMethodService.OnKeyboardStatusChangedListener, InputConnectionEvents.OnFinishComposingTextListener, InputConnectionEvents.OnStartWritingListener, KeyboardSwitcher.OnInputViewKeyboardChanged {
    private static final int MANUAL_UPDATE_SELECTION_INTERVAL = 500;
    private String                      TAG = GingerLatinIMEAdapter.class.getSimpleName();
    private boolean                     DBG = false;
    private boolean                     DBG_LG = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static GingerLatinIMEAdapter sInstance;
    private String                      iSignatureSentence;
    private Hashtable<String, String>   iAllSignatures;
    private String                      iBrand = "";
    private String                      iPackageName = "";
    /**
     * The last EditorInfo seen by onStartInput or onStartInputView. It builds the editor id that a
     * pending hub result must match, and the hub menu's source editor id.
     */
    private EditorInfo                  iRecentEditorInfo;
    /**
     * Filled by initGingerComponents when AppController reports an upgrade, and consumed exactly
     * once by the next onWindowShown.
     */
    private AppController.UpgradeInfo   iUpgradeInfo = null;
    private SwipeTestingActivity        iSwipeTestingActivity = null;
    final int DELETE_CHARS_AMOUNT = 5000;
    final int GET_CHARS_AMOUNT = 5000;
    /**
     * Both counts go back to 5000 on every onStartInputView.
     */
    int iBeforeCount = DELETE_CHARS_AMOUNT;
    int iAfterCount = GET_CHARS_AMOUNT;
    private boolean                     iEnableRephraseKey = false;
    private boolean                     iDisableRephraseWithGrayButton = true;
    private boolean                     iIsRephraseKeyEnabled = false;
    /**
     * Set by onStartInputView and cleared by onStartInput. The delayed runnable posted in
     * onStartInput reads it to decide whether it still has to apply a pending hub result itself.
     */
    private boolean                     iOnStartInputViewCalled;
    /**
     * True from input start until the first selection update has been processed. That update then
     * calls onInputViewStarted once and clears the flag.
     */
    private boolean                     iOnStartingInputView;
    /**
     * Counts selection updates since input start. A pending hub result is retried on each update
     * while this is at most ON_START_FOCUS_LIMIT. It is set to that limit after a successful apply
     * so that no later retry happens.
     */
    private int                         iOnStartInpupFocusConuter;
    private final int                   ON_START_FOCUS_LIMIT = 3;
    private long                        iStartInputViewTime;
    /**
     * Mirrors of smart-writing preferences, where null means not yet known. onCreate seeds
     * QuickFix, AutoSpace and Swipe. The rest stay null until their first change, which is
     * recorded without sending an analytics event.
     */
    Boolean                             QuickFix, AutoPanctuate, AutoSpace, Swipe, AutoCapitalize, WordPrediction, AutoReplace;

    String lastSwipeText = null;
    String mLastSwipedTextResult = "";
    KeyboardSwipeInfo lastKeyboardSwipeInfo = null;
    /**
     * The candidate view's default suggestion captured at swipe start. The swipe result callback
     * reads its autoReplace flag to decide whether to auto-replace the word being typed.
     */
    ISuggestion lastPredictedWord = null;
    /**
     * True only while super.onKey runs, so calls to notifyUpdateSelectionIfNeeded made during key
     * handling post nothing.
     */
    private boolean iPauseNotifyUpdateSelection;

    /**
     * Candidate span bounds passed by the manual selection trigger. onFinishInputView resets both
     * to -1.
     */
    private int iCachedTextContext_candidatesStart = -1;
    private int iCachedTextContext_candidatesEnd   = -1;

    private long                        lastGPressedAt = 0;
    private int                         gPressedCounter = 0;
    public final int                    DEV_MODE_INTERVAL_LIMIT = 5000;
    public final int                    DEV_MODE_COUNTER_LIMIT  = 5;
    
    /**
     * Physical screen width factor used by streamToDistance. 0 means it is not computed yet, so it
     * is computed lazily on the first call.
     */
    private float widthInCM = 0;
    private String iLastText = "";
    protected long iDismissPopupAt;
    private BI iBI;
    private GingerAnalytics iGA;
    /**
     * Set when initGingerComponents sees the first run. The next onStartInputView then skips
     * setting the usage state once, so the first-opened state survives the first input view.
     */
    private boolean iTransientFirstRun;
    private String tMeAvailable = "";
    private final String TME_TAG = "TMe";
    
    private boolean iDuringTesting;

    public GingerCandidateView iGingerCandidateView;
    private GingerHubMenu iGingerHubPanelPopup;
    private String iDefaultToken;
    WebDialogServiceConnector iWebDialogServiceConnector;
    
    /**
     * Per-editor record of whether selection updates arrive while typing. It is keyed by
     * getFieldId (brand plus field id), shared by all instances and created lazily on the first
     * write.
     */
    static HashMap<Integer, Boolean> sEditorSendingSelectionUpdatesResult;
    protected GingerKeyboardSettings iKeyboardSettings;
    /**
     * Time of the last keyboard-open analytics event, used to send at most one such event per 500
     * ms window.
     */
    private long iKeyboardOpenEventTriggeredAt;
    
    /**
     * May return null, see sInstance.
     */
    public static GingerLatinIMEAdapter getInstance() {
        return sInstance;
    }
    
    /**
     * The base service is created first. The settings object is built only when missing, so a
     * later onConfigurationChanged reuses the same one. It is passed to initGingerComponents,
     * which must run before the analytics trackers or AppController are used.
     */
    @Override
    public void onCreate(InputMethodService s) {
        super.onCreate(s);
        sInstance = this;
        sHubResultText = null;
        
        if (iKeyboardSettings == null) {
            iKeyboardSettings = new GingerKeyboardSettings();
            iKeyboardSettings.setInputMethodService(getService());
            iKeyboardSettings.setApiKey("GingerKeyboard");
            iKeyboardSettings.setImeTextContext(this);
        }
        
        initGingerComponents(iKeyboardSettings);
        Resources res = getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mService);
        // Seeds three preference mirrors from stored values, falling back to resource defaults. A
        // later change to these keys is then compared against the real starting value, and an
        // analytics event is sent only for an actual change.
        QuickFix = pref.getBoolean("smart_writing_quick_fix", res.getBoolean(R.bool.default_quick_fix));
        AutoSpace = pref.getBoolean("smart_writing_auto_space", res.getBoolean(R.bool.default_auto_space));
        Swipe = pref.getBoolean("swipe_on", res.getBoolean(R.bool.default_swipe_on));
        
        // register to receive dictionary download status updates
        registerReceiver(iDownloadProgressBroadcastReceiver, filterUL);
        
        // The handler receives keyboard usage events. switchGingerWordPrediction saves its data to
        // disk before loading another language.
        this.mWppDataHandler = new WPPDataHandler();
        CombinedInputMethodService.getInstance().addOnKeyboardUsageListener(mWppDataHandler);
        // Makes this adapter the finish-composing and start-writing listener. onDestroy clears
        // both so the controller does not keep calling a destroyed service.
        KeyboardController.getInstance().getInputConnectionEvents().setOnFinishComposingTextListener(this);
        KeyboardController.getInstance().getInputConnectionEvents().setOnStartWritingListener(this);

        BroadcastUtils.registerToOpenWebBrowserDialog(mService, iOpenWebViewDialogReceiver);
        BroadcastUtils.registerToOpenGingerZone(mService, iOpenGingerZoneReceiver);
        // The switcher calls onInputViewKeyboardChanged whenever the keyboard shown in the input
        // view changes.
        mKeyboardSwitcher.setOnInputViewKeyboardUpdated(this);
    }

    private void loadEmoji() {
        if (!EmojiView.isEmojiLoaded()){
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    Utils.setThreadName(this);
                    EmojiView.isEmojiAvailable(getContext());
                }
            });
            t.start();
        }

    }
    
    public void setSwipeTestingActivity(SwipeTestingActivity aSwipeTestingActivity) {
        iSwipeTestingActivity = aSwipeTestingActivity;
    }
    
    
    /**
     * Undoes onCreate. Each receiver is unregistered only when non-null and is then nulled, so a
     * second call does not unregister twice. The web dialog is closed with its service, which does
     * nothing when no connector exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        
        KeyboardController.getInstance().getInputConnectionEvents().setOnFinishComposingTextListener(null);
        KeyboardController.getInstance().getInputConnectionEvents().setOnStartWritingListener(null);
        GingerCandidateView.onDestoryService();
        PopupManager.getInstance().releaseKeybordContext();
        
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onDestoryCandidatesView();
        }
        
        if (iOpenWebViewDialogReceiver != null) {
            BroadcastUtils.unregisterLocal(mService, iOpenWebViewDialogReceiver);
            iOpenWebViewDialogReceiver = null;
        }
        
        if (iOpenGingerZoneReceiver != null) {
            BroadcastUtils.unregisterLocal(mService, iOpenGingerZoneReceiver);
            iOpenGingerZoneReceiver = null;
        }
        
        if (iDownloadProgressBroadcastReceiver != null) {
            mService.unregisterReceiver(iDownloadProgressBroadcastReceiver);
            iDownloadProgressBroadcastReceiver = null;
        }
        closeWebBrowserDialog(true);
    }

    /**
     * Ignores every change, including the base handling, until KeyboardController exists. Each
     * branch reads the new value, falling back to the resource default, and updates the mirror. An
     * analytics event is sent only when the old mirror was non-null and differs. For example,
     * AutoReplace null changed to true stores true silently, and a later change to false sends an
     * event with false.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (KeyboardController.isCreated()) {
            super.onSharedPreferenceChanged(pref, key);
            Resources res = getService().getResources();
            if ("smart_writing_enable_word_prediction".equals(key)) {
                iEnableWordPrediction = pref.getBoolean("smart_writing_enable_word_prediction", res.getBoolean(R.bool.default_enable_word_prediction));
                if (DBG) {
                    Log.i(TAG , "Pref smart_writing_enable_word_prediction been updated to the value=" + iEnableWordPrediction);    
                }
                // Applied to the candidate view on every change of this key, even when the mirror
                // already holds the same value.
                enableGingerWordPrediction(iEnableWordPrediction);
                // The Boolean mirror is unboxed for the != comparison only after the null check,
                // so a null mirror never reaches it.
                if (WordPrediction == null || WordPrediction != iEnableWordPrediction) {
                    if (WordPrediction != null) {
                        BIEvents.sendWordPredictionSettings("WordPrediction", iEnableWordPrediction);
                    }
                    WordPrediction = iEnableWordPrediction;
                }
            } else if ("smart_writing_auto_replace".equals(key)) {
                boolean toVal = pref.getBoolean("smart_writing_auto_replace", res.getBoolean(R.bool.default_auto_replace));
                if (AutoReplace == null || AutoReplace != toVal) {
                    if (AutoReplace != null) {
                        BIEvents.sendWordPredictionSettings("AutoReplace", toVal);
                    }
                    AutoReplace = toVal;
                }
            } else if ("smart_writing_auto_capitalization".equals(key)) {
                boolean currentVal = pref.getBoolean("smart_writing_auto_capitalization", res.getBoolean(R.bool.default_auto_capitalization));
                if (AutoCapitalize == null || AutoCapitalize != currentVal) {
                    if (AutoCapitalize != null) {
                        BIEvents.sendWordPredictionSettings("AutoCapitalize", currentVal);
                    }
                    AutoCapitalize = currentVal;
                }
            } else if ("smart_writing_auto_punctuate".equals(key)) {
                boolean currentVal = pref.getBoolean("smart_writing_auto_punctuate", res.getBoolean(R.bool.default_auto_punctuate));
                // While a swipe testing activity is attached, auto-punctuation is recorded as off
                // whatever the stored preference says.
                if (iSwipeTestingActivity != null) {
                    currentVal = false;
                }
                if (AutoPanctuate == null || AutoPanctuate != currentVal) {
                    if (AutoPanctuate != null) {
                        BIEvents.sendWordPredictionSettings("AutoPanctuate", currentVal);
                    }
                    AutoPanctuate = currentVal;
                }
            } else if ("smart_writing_auto_space".equals(key)) {
                boolean currentVal = pref.getBoolean("smart_writing_auto_space", res.getBoolean(R.bool.default_auto_space));
                if (AutoSpace == null || AutoSpace != currentVal) {
                    if (AutoSpace != null) {
                        BIEvents.sendWordPredictionSettings("AutoSpacing", currentVal);
                    }
                    AutoSpace = currentVal;
                }
            } else if ("smart_writing_quick_fix".equals(key)) {
                boolean currentVal = pref.getBoolean("smart_writing_quick_fix", res.getBoolean(R.bool.default_quick_fix));
                if (QuickFix == null || QuickFix != currentVal) {
                    if (QuickFix != null) {
                        BIEvents.sendWordPredictionSettings("QuickFixes", currentVal);
                    }
                    QuickFix = currentVal;
                }
            } else if ("swipe_on".equals(key)) {
                boolean currentVal = pref.getBoolean("swipe_on", res.getBoolean(R.bool.default_swipe_on));
                if (Swipe == null || Swipe != currentVal) {
                    if (Swipe != null) {
                        BIEvents.sendWordPredictionSettings("SwipeActive", currentVal);
                    }
                    Swipe = currentVal;
                }
            }
        }
    }

    
    /**
     * Creates the candidate view on first use or when a rebuild is requested. The old view is
     * destroyed and the hub popup dismissed first, so nothing stays attached to it. Every call
     * then reapplies prediction, lifecycle, auto-replace and action-bar settings, so a reused view
     * picks up current values. Any Throwable is logged and null returned, so callers must accept a
     * missing view.
     */
    @Override
    protected View initCandidateViewer(boolean aRecreate) {
        try {
            
            if (iGingerCandidateView == null || aRecreate) {
                if (iGingerCandidateView != null) {
                    iGingerCandidateView.onDestoryCandidatesView();
                    removeGingerHubPanel();
                }
                iGingerCandidateView = new GingerCandidateView(getService(), iKeyboardSettings, this, getLocalCommandHandler(), false);
                iGingerCandidateView.setOnSuggestionClick(this);
            }
            
            enableGingerWordPrediction(isWordPredictionEnabled());
            
            iGingerCandidateView.onCreateCandidatesView();
            iGingerCandidateView.setAutoReplaceSettings(mAutoReplaceOn, QuickFix, mAutoSpaceOn, mEmojiPredicitionOn);
            updateActionBarOnCandidateView(iIsActionBarEnabled);
            return iGingerCandidateView;
        } catch (Throwable ex) {
            Log.e(TAG, "Error at initCandidateViewer() while create and init CandidateView", ex);
            return null;
        }
    }

    /**
     * Does nothing while the view is not built. initCandidateViewer applies the current setting
     * when it creates the view.
     */
    private void enableGingerWordPrediction(boolean aEnabledWordPrediction) {
        if (iGingerCandidateView != null) {
            if (DBG) Log.i(TAG, "enableGingerWordPrediction() to " + aEnabledWordPrediction);
            iGingerCandidateView.enableWordPrediction(aEnabledWordPrediction);
        }
    }
    
    
    /**
     * Records the editor and resets the hub-retry counter. On a fresh start, not a restart, it
     * checks one second later whether onStartInputView ever ran. If not, it tries the pending hub
     * result directly, since no input view means no selection updates will drive the retry.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        
        Pref.getPref().isOrientationChange();

        iRecentEditorInfo = attribute;
        iOnStartingInputView = true;
        iOnStartInpupFocusConuter = 0;
        iOnStartInputViewCalled = false;
        
        if (!restarting) {
            postOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (!iOnStartInputViewCalled) {
                        onHandleHubResult();
                    }
                }
                
            }, 1000);
        }
    }
    
    // verify that the edit field is the one that receive the intent
    private boolean shouldHandleHubResult(EditorInfo attribute) {
        // A pending result whose editor id does not contain the current package name is dropped
        // here, so it cannot be applied to an unrelated app later. Otherwise the ids must match
        // exactly.
        boolean handleResult = false;
        if (sHubResultText != null && sHubEditorId != null) {
            if (sHubEditorId.contains(attribute.packageName)) {
                handleResult = createEditorId(attribute).equals(sHubEditorId);
            } else {
                sHubEditorId = null;
                sHubResultText = null;
            }
        }
        return handleResult;
    }
    
    /**
     * Builds "package-fieldId-fieldName". For example, package a.b, field 12 and name body give
     * "a.b-12-body", and the fieldName is appended even when it is null. Null info gives "".
     */
    private String createEditorId(EditorInfo info) {
        if (info == null) {
            return "";
        }
        return info.packageName + "-" + info.fieldId + "-" + info.fieldName;
    }
    
    /**
     * Prepares per-editor state before the base class starts the input view. It then updates both
     * suggestion bars with the new cursor and field type, and sends the throttled keyboard-open
     * event.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        if (DBG) Log.i(TAG, "onStartInputView");
        iOnStartInputViewCalled = true;
        Pref.getPref().isOrientationChange();

        // Flags editors that reset composing when the cursor jumps, decided from the device brand,
        // package and editor attributes.
        iIsEditorResetComposingWhenCurserJumps = InputMethodUtils.isInsideEmailSamsungEditor(Build.BRAND, attribute.packageName, attribute);
        
        // Makes sure AppController has a user record before typing starts, creating an anonymous
        // one if needed.
        if (!AppController.getInstance().isUserProvisionedOrCompleteRegister()) {
            AppController.getInstance().doCreateAnonymousUser(null);
        }
        iStartInputViewTime = System.currentTimeMillis();
        
        iBeforeCount = DELETE_CHARS_AMOUNT;
        iAfterCount = GET_CHARS_AMOUNT;
        
        iOnStartingInputView = true;
        iOnStartInpupFocusConuter = 0;
        // On the first run the flag is consumed and the first-opened state set in
        // initGingerComponents is kept. On every later start the usage state is set.
        if (iTransientFirstRun) {
            iTransientFirstRun = false;
        } else {
            Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardUsage);
        }
        
        iRecentEditorInfo = attribute;
        
        // Brand and package are never null after these lines, since the brand checks below and
        // createKeyboardParams compare them as strings.
        iBrand = Build.BRAND != null ? Build.BRAND : "";
        iPackageName = attribute == null ? "" : attribute.packageName != null ? attribute.packageName : "";
        
        // Enables manual selection notifications for editors matched by the two brand and package
        // checks. For those editors notifyUpdateSelectionIfNeeded replays onUpdateSelection after
        // each key.
        iEnableManualNotifyUpdateSelectionForThisEditor =
                InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName) ||
                InputMethodUtils.isInsideEmailHTCApp(iBrand, iPackageName);
        
        if (DBG) Log.d(TAG, "iEnableManualNotifyUpdateSelectionForThisEditor: " + iEnableManualNotifyUpdateSelectionForThisEditor);
        if (DBG) Log.d(TAG, "attribute.inputType: " + attribute.inputType);

        
        // For the first brand and package match, manual notifications are kept only for the one
        // input type tested here. The second match is left as set above.
        if (iEnableManualNotifyUpdateSelectionForThisEditor) {
            if (InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName)) {
                // text class with sentence caps and auto correct
                iEnableManualNotifyUpdateSelectionForThisEditor = attribute.inputType == 49153;
            }
        }
        
        if (DBG) Log.d(TAG, "iEnableManualNotifyUpdateSelectionForThisEditor: " + iEnableManualNotifyUpdateSelectionForThisEditor);

        
        // The brand, package and manual-notify flags above are already set when the base class
        // starts the view.
        super.onStartInputView(attribute, restarting);
        
        if (canShowDefaultWordPredication()) {
            if (iDefaultWPCandidateView != null) {
                iDefaultWPCandidateView.onStartInputView(iIsActionBarEnabled);
            }
        }
        
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onStartInputView(mKeyboardSwitcher.getInputView(), KeyboardController.getInstance().getUpdateSelectionParams().getCursorPos(), restarting);
        }
        
        EditorInfoEx editorInfo = KeyboardController.getInstance().getEditorInfo();
        
        // URL and email fields turn off auto-replace and quick fixes in the candidate view, while
        // auto-space and emoji prediction keep their settings.
        iShouldTurnOffAutoReplace = editorInfo.isUrlField() || editorInfo.isEmailField();
        if (iGingerCandidateView != null) {
            if (iShouldTurnOffAutoReplace) {
                iGingerCandidateView.setAutoReplaceSettings(false, false, mAutoSpaceOn, mEmojiPredicitionOn);
            } else {
                iGingerCandidateView.setAutoReplaceSettings(mAutoReplaceOn, QuickFix, mAutoSpaceOn, mEmojiPredicitionOn);
            }
        }
        iIsLGG2EmailApp = KeyboardController.getInstance().getEditorInfo().isInsideLGG2EmailEditor();
        iIsLGG3EmailApp = KeyboardController.getInstance().getEditorInfo().isInsideLGG3EmailEditor();
        
        // Sends the open event only on a fresh start and when at least 500 ms passed since the
        // last one. For example, the last event at 1000 and a start at 1300 give 1500 < 1300,
        // false, so none is sent. A start at 1600 sends and stores 1600.
        if (!restarting && iKeyboardOpenEventTriggeredAt + 500 < iStartInputViewTime) {
            iKeyboardOpenEventTriggeredAt = iStartInputViewTime;
            BIEvents.sendKeyboardOpenEvent();
        }
        
        // Binds popups to the current input view. onDestroy releases this context.
        PopupManager.getInstance().initKeyboardContext(getService(), getInputView());
    }

    /**
     * The upgrade info is cleared before the hook runs, so a nested or repeated window-shown call
     * cannot handle the same upgrade twice.
     */
    @Override
    public void onWindowShown() {
        super.onWindowShown();
        if (iUpgradeInfo != null) {
            AppController.UpgradeInfo upgradeInfo = this.iUpgradeInfo;
            iUpgradeInfo = null;
            this.onKeyboardUpgrade(upgradeInfo);
        }
    }
    
    protected void onInputViewStarted() {
        
    }

    /**
     * Applies the pending hub text when it belongs to the current editor. On success it clears it
     * and sets the counter to the limit, which stops further retries. A non-matching result is
     * dropped once the counter has passed the limit.
     */
    private void onHandleHubResult() {
        if (shouldHandleHubResult(iRecentEditorInfo)) {
            if (DBG) Log.i(TAG, "handle hub result: " + sHubResultText);
            if (setTextResultFromHub(sHubResultText, sHubResultSelectionStart, sHubResultSelectionEnd)) {
                sHubResultText = null;
                sHubEditorId = null;
                iOnStartInpupFocusConuter = ON_START_FOCUS_LIMIT;
            }
        } else if (isFocusLimit()) {
            sHubResultText = null;
            sHubEditorId = null;
        }
    }
    
    /**
     * Strictly greater than 3. The counter values 0 to 3 still allow a retry, and the increment
     * from 3 to 4 stops them.
     */
    private boolean isFocusLimit() {
        return iOnStartInpupFocusConuter > ON_START_FOCUS_LIMIT;
    }

    protected void onKeyboardUpgrade(AppController.UpgradeInfo aUpgradeInfo) {
        
    }

    /**
     * Elapsed time is measured before the base handling and is 0 if no input view start was
     * recorded. Cached candidate bounds and the testing flag are reset, the hub and popups are
     * closed, and the write session is ended with whether this editor belongs to this app.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        long elapsed = 0;
        if (iStartInputViewTime > 0) {
            elapsed = System.currentTimeMillis() - iStartInputViewTime;
        }
        super.onFinishInputView(finishingInput);
        if (DBG) Log.i(TAG, "onFinishInputView");
        iCachedTextContext_candidatesStart = -1;
        iCachedTextContext_candidatesEnd = -1;
        iDuringTesting = false;
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onFinishInputView(finishingInput);
        }
        trackTiming(elapsed, "KeyboardOperation", null);
        hideGingerHubView();
        AppController.getInstance().onFinishWriteSession(isInsideGingerPage());

        PopupManager.getInstance().dismissPopups();
        closeWebBrowserDialog(true);
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        if (DBG) Log.i(TAG, "onFinishInput");
        PopupManager.getInstance().dismissPopups();
    }
    
    /**
     * The candidate view is told the new locale and keyboard type, for example
     * "DefaultKeyboard_fr". Failures in the attached swipe testing activity are swallowed so that
     * a language switch never fails because of it.
     */
    @Override
    protected void onLanguageChanged(String aFromInputLocale, String aToInputLocale) {
        super.onLanguageChanged(aFromInputLocale, aToInputLocale);

        if (iGingerCandidateView != null) {
            iGingerCandidateView.onLanguageChanged(aToInputLocale);
            iGingerCandidateView.setKeyboardType(getKeyboardType());
        }
        
        if (iSwipeTestingActivity != null) {
            try {
                iSwipeTestingActivity.onKeyboardLanguageChanged(aToInputLocale);
            } catch (Throwable ex) {
                
            }
        }
    }
    
    /**
     * Replays a selection update without a system callback. It passes the controller's stored
     * selection as the old range, zeros as the new range and the cached candidate bounds. The base
     * handler inside notifyUpdateSelection reads the controller's stored values rather than these
     * arguments.
     */
    Runnable iTriggerMenualyUpdateSelectionRunnable = new Runnable() {
        
        @Override
        public void run() {
            notifyUpdateSelection(KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd(),
                    0,
                    0,
                    iCachedTextContext_candidatesStart,
                    iCachedTextContext_candidatesEnd,
                    false);
        }
    };
    
    /**
     * Runs inline on the main thread, and otherwise posts the same runnable there, so selection
     * processing always happens on the main thread.
     */
    public void triggerMenualyUpdateSelection() {
        if (Utils.isRunningOnMainThread()) {
            iTriggerMenualyUpdateSelectionRunnable.run();
        } else {
            postOnMainThread(iTriggerMenualyUpdateSelectionRunnable);
        }
    }

    /**
     * The system's selection callback. It does nothing while DBG_LG is set. The default token is
     * cleared unless the controller reports the last user interaction as 2, so a swipe's token can
     * survive its own selection update.
     */
    @Override
    public void onUpdateSelection(final int oldSelStart, final int oldSelEnd,
            final int newSelStart, final int newSelEnd, int candidatesStart, int candidatesEnd) {
        if (!DBG_LG) {
            if (DBG) Log.d("temp tag", "updateShiftKeyState, newSelEnd: " + newSelEnd);

            if (KeyboardController.getInstance().getEditingUtils().getLastUserInteraction() != 2) {
                iDefaultToken = null;
            }
            super.onUpdateSelectionCalled = true;
            notifyUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd, true);
        }
    }
    
    /**
     * Processes one selection change. It first stops composing when the cursor jumped. Both post
     * helpers run their runnable inline, so everything here runs synchronously on the calling
     * thread in the order written.
     */
    public void notifyUpdateSelection(final int oldSelStart, final int oldSelEnd,
                                      final int newSelStart, final int newSelEnd, int candidatesStart, int candidatesEnd, boolean aCalledFromSystem) {
        stopComposingIfCursorJumped(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        
        postOnBackgroundThreadHandler(new Runnable() {
            @Override
            public void run() {
                // Right after an auto-replace, the text after the replacement is recorded with
                // trailing spaces and newlines trimmed. Its length becomes the after-cursor end.
                // willRevertAutoreplaceOnBackspace later compares against this text.
                if (mAR.mAutoReplaceJustAdded) {
                    String text = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
                    if (text.length() > 0) {
                        if (mAR.mLastAutoReplaceTextAfterReplace == null) {
                           Log.e("autoreplace - keyboard", "mLastAutoReplaceTextAfterReplace = null, retireiving text: " + text + "|");
                           // Clamps the stored end to the range 0 to text length before cutting.
                           // For example, an end of 9 on "Hi there \n" keeps "Hi there ", which
                           // the loop below trims to "Hi there".
                           mAR.mLastAutoReplaceTextAfterReplace = text.substring(0, Math.min(Math.max(mAR.mLastAutoReplaceAfterCursorEnd, 0), Math.max(text.length(), 0)));
                        }
                        if (DBG) {
                            Log.d("autoreplace - keyboard", "mLastAutoReplaceTextAfterReplace: " + mAR.mLastAutoReplaceTextAfterReplace + "|");                            
                        }
                        // Walks back from the last character and removes one trailing space or
                        // newline per step, stopping at the first other character or when the
                        // string is empty.
                        int lengthOfTextAfterReplace = mAR.mLastAutoReplaceTextAfterReplace.length()-1;
                        while (lengthOfTextAfterReplace >= 0 && (mAR.mLastAutoReplaceTextAfterReplace.charAt(lengthOfTextAfterReplace) == ' ' || mAR.mLastAutoReplaceTextAfterReplace.charAt(lengthOfTextAfterReplace) == '\n' )) {
                                mAR.mLastAutoReplaceTextAfterReplace = mAR.mLastAutoReplaceTextAfterReplace.substring(0,lengthOfTextAfterReplace);
                            lengthOfTextAfterReplace--;
                        }
                        mAR.mLastAutoReplaceAfterCursorEnd = mAR.mLastAutoReplaceTextAfterReplace.length();
                        
                        if (DBG) {
                            Log.d("autoreplace - keyboard", "mLastAutoReplaceTextBeforeReplace: " + mAR.mLastAutoReplaceTextBeforeReplace + "|");
                            Log.d("autoreplace - keyboard", "mLastAutoReplaceTextAfterReplace: " + mAR.mLastAutoReplaceTextAfterReplace + "|");
                            Log.d("autoreplace - keyboard", "mLastAutoReplaceBeforeCursorEnd: " + mAR.mLastAutoReplaceBeforeCursorEnd);
                            Log.d("autoreplace - keyboard", "mLastAutoReplaceTokenBefore: " + mAR.mLastAutoReplaceTokenBefore);
                        }
                        iGingerCandidateView.updateLastAutoReplaceText(mAR);
                    }
                    mAR.mAutoReplaceJustAdded = false;
                }

                // Composing is decided before the base handler runs. It is true when predicting or
                // when the controller reports a candidate span start other than -1.
                final boolean isComposing = mPredicting || KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesStart() != -1;
                Log.i("temp tag", "composing:"+isComposing);

                postOnMainThreadHandler(new Runnable() {
                    @Override
                    public void run() {

                        // The base handler gets the controller's stored selection parameters, not
                        // the arguments of notifyUpdateSelection.
                        GingerLatinIMEAdapter.super.onUpdateSelection(KeyboardController.getInstance().getUpdateSelectionParams().getOldSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getOldSelEnd(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd(),
                                KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesStart(), KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesEnd());
                        
                        onUpdateSelectionImpl(KeyboardController.getInstance().getUpdateSelectionParams().getOldSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getOldSelEnd(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd(), KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesStart(), KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesEnd(),
                                isComposing);

                        // The first processed update after input start runs the onInputViewStarted
                        // hook once.
                        if (iOnStartingInputView) {
                            iOnStartingInputView = false;
                            onInputViewStarted();
                        }
                        // Every update counts toward the hub-retry limit, so a pending hub result
                        // is retried on at most the first few updates after input start.
                        ++iOnStartInpupFocusConuter;
                        if (!isFocusLimit()) {
                            onHandleHubResult();
                        }
        
                        // shouldUseSuper is true only when the new selection start passed in is 0,
                        // that is, the cursor is at the start of the text.
                        boolean shouldUseSuper = newSelStart == 0;
                        
                        updateShiftKeyState(getCurrentInputEditorInfo(), shouldUseSuper);

                        // After a swipe commit, the first update only clears
                        // ignoreFirstOnUpdateSelectionOnSwipeEnded. The second one ends the
                        // swipe-ended state. The update caused by the commit itself therefore does
                        // not end it.
                        if (iSwipeJustEnded) {
                            if (!ignoreFirstOnUpdateSelectionOnSwipeEnded) {
                                setSwipeEnded(false);
                            } else {
                                ignoreFirstOnUpdateSelectionOnSwipeEnded = false;
                            }
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Replays the full stored selection, old and new range plus candidate span, through
     * notifyUpdateSelection.
     */
    Runnable iManualOnUpdateSelectionRunnable = new Runnable() {
        
        @Override
        public void run() {
            notifyUpdateSelection(KeyboardController.getInstance().getUpdateSelectionParams().getOldSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getOldSelEnd(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart(), KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd(),
                    KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesStart(), KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesEnd(), mPredicting || KeyboardController.getInstance().getUpdateSelectionParams().getCandidatesStart() != -1);
        }
    };
    
    @Override
    public void manualOnUpdateSelectionRetry() {
        if (Utils.isRunningOnMainThread()) {
            iManualOnUpdateSelectionRunnable.run();
        } else {
            postOnMainThread(iManualOnUpdateSelectionRunnable);
        }
    }

    /**
     * The default bar only checks its action bar when it may be shown. The candidate view also
     * gets the composing flag and whether the first update after a swipe is being ignored.
     */
    public void onUpdateSelectionImpl(final int oldSelStart, final int oldSelEnd,
                                       final int newSelStart, final int newSelEnd, int candidatesStart, int candidatesEnd, boolean composing) {

        if (canShowDefaultWordPredication()) {
            if (iDefaultWPCandidateView != null) {
                iDefaultWPCandidateView.checkForActionBarOnSelection(newSelStart);
            }
        }
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd, composing, ignoreFirstOnUpdateSelectionOnSwipeEnded);    
        } 
    }

    /**
     * Reuses or creates the settings and reruns the component setup. An orientation change is
     * flagged when the new orientation differs from mOrientation. The candidate view is updated
     * before the base class handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        if (iKeyboardSettings == null) {
            iKeyboardSettings = new GingerKeyboardSettings();
            iKeyboardSettings.setInputMethodService(getService());
            iKeyboardSettings.setApiKey("GingerKeyboard");
            iKeyboardSettings.setImeTextContext(this);
        }
        
        initGingerComponents(iKeyboardSettings);
        if (conf.orientation != mOrientation) {
            Pref.getPref().setOrientationChange(true);
        }
        
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onConfigurationChanged(conf);
        }
        
        super.onConfigurationChanged(conf);
    }
        
    private void samsungS3CommitText(InputConnection ic, String text) {
        if (DBG) {
            Log.i("temp tag", "samsungS3CommitText");
        }
        if (ic != null) {
            StringBuilder line = new StringBuilder();
            for (char ch : text.toCharArray()) {
                if (ch == '\n') {
                    if (line.length() > 0) {
                        ic.commitText(line, 1);
                    }
                    line.setLength(0);
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
                } else {
                    line.append(ch);
                }
            }
            if (line.length() > 0) {
                ic.commitText(line, 1);    
            }
            notifyUndoManager(ic);
        }
    }

    /**
     * Null becomes "" and strings of length one are returned as is. A string starting with newline
     * and space drops everything through the next newline if only spaces lie between them. For
     * example, "\n   \nHi" gives "Hi", and "\n  x" is kept. Other strings go through
     * lTrimSeparatorsV1 only when the email app version reads below 200000.
     */
    public String lTrimSeparators(String s) {
        
        if (s == null) {
            s = "";
        } else {
            int len = s.length();
            if (len > 1) {
                if (s.charAt(0) == '\n' && s.charAt(1) == ' ') {
                    int i = 2;
                    for (; i < len; i++) {
                        if (s.charAt(i) != ' ')
                            break;
                    }
                    if (i < len && s.charAt(i) == '\n') {
                        s = s.substring(i+1);
                    }
                } else {    
                    int ver = GingerCandidateView.getEmailSamsungAppVersion(getService());
                    if (ver < 200000) {
                        s = lTrimSeparatorsV1(s);
                    }
                }    
            }
            
        }
        return s;
    }

    public String lTrimSeparatorsV1(String s) {
        // Null, empty or all-whitespace input gives "".
        if (s == null || s.length() == 0 || s.trim().length() ==0) { 
            return "";
        } else {
            int i = 0;
            // Skips leading characters that isWordSeparator accepts, plus any leading 'X', and
            // returns the rest.
            while (i < s.length() && (isWordSeparator(s.charAt(i)) || s.charAt(i) == 'X')) {
                i++;
            }
        
            return s.substring(i);
        }
    }

    /**
     * Removes only trailing spaces and newlines, and tabs stay. For example, "word \n" gives
     * "word", "  " gives "" and null gives "".
     */
    public String rTrimSeparators(String s) {
        if (s != null) {    
            for (int i = s.length()-1; i >= 0; i--) {
                char c = s.charAt(i);
                if (c == '\n' || c == ' ') {
                    // do nothing
                } else {
                    return s.substring(0, i+1);
                }
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * Uses the tracker set up by initGingerComponents, so it must not be called before onCreate.
     * The category comes from the current keyboard state in Pref.
     */
    @Override
    public void trackEvent(String eventName, String eventLabel, Long eventValue){
        iGA.sendEvent(Pref.getPref().getCurrentKeyboardTrackCategory(), eventName, eventLabel, eventValue);
    }
    
    @Override
    public void trackTiming(long elapsedMillis, String eventName, String eventLabel) {
        iGA.sendTiming(Pref.getPref().getCurrentKeyboardTrackCategory(), elapsedMillis, eventName, eventLabel);
    }

    @Override
    public void trackBIEvent(String type, String version, HashMap<String, String> payload) {
        iBI.sendEvent(type, version, payload);    
    }
    
    /**
     * Comes straight from the language switcher and may be empty.
     */
    @Override
    public String getInputLocale(InputMethodService aService) {
        String locale = mLanguageSwitcher.getInputLanguage();
        if (DBG) Log.i(TAG, "Keyboard locale is: " + (Utils.isEmpty(locale) ? "empty!" : locale));
        
        return locale;
    }

    /**
     * Runs from onCreate and onConfigurationChanged. AppController is initialised only when no
     * instance exists, while the other singletons are re-obtained each time. The first-run flag is
     * cleared and saved here, so a later call always sets the usage state instead.
     */
    private void initGingerComponents(GingerSettings aGingerSettings) {
        Pref.init(getApplicationContext());
        SplunkAlert.init(getApplicationContext());
        iGA = GingerAnalytics.init(getApplicationContext());
        iBI = BI.getInstance(getApplicationContext());
        if (!AppController.isInstanceCreated()) {
            AppController.init(getApplicationContext(), aGingerSettings);
        }
        
        iUpgradeInfo = AppController.getInstance().isAppBeenUpgraded();
        if (iUpgradeInfo != null) {
            iGA.sendEvent(Pref.getPref().getCurrentKeyboardTrackCategory(), "AppUpgrade", iUpgradeInfo.oldVersionCode + "/" + iUpgradeInfo.newVersionCode, null);
        }
        // On the first run the keyboard state becomes first-opened and iTransientFirstRun is set,
        // which lets the next onStartInputView keep that state.
        if (Pref.getPref().isFirstRun()) {
            iTransientFirstRun = true;
            Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardFirstOpened);
        }
        else {
            Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardUsage);
        }
        // On the first run after a first install, theme index 1 is chosen when the selected
        // keyboard theme is dark and 0 otherwise, for both the SDK themes and the switcher.
        if (Pref.getPref().isFirstInstall() && iTransientFirstRun) {
            boolean isDark = ThemeProvider.getSelectedKeyboardThemeProps(getService()).isDark();
            SdkThemes.getInstance().setCurrentTheme(isDark ? 1 : 0);
            
            mKeyboardSwitcher.setCurrentThemeIndex(isDark ? 1 : 0);
        }
        Pref.getPref().setFirstRun(false);
        Pref.getPref().savePreferences(getService());
        
        // Test.init runs only when AppController exists and reports a super user.
        if (AppController.isInstanceCreated()) {
            if (AppController.getInstance().getIsSuperUser()) {
                Test.init(mService);
            }
        }
    }
    
    private String findSignatureSentenceAtText(String aText) {
        String retVal = null;
        
        if (iAllSignatures == null) {
            String[] items = getService().getResources().getStringArray(R.array.all_signatures);
            iAllSignatures = new Hashtable<String, String>(items.length);
            for (String striped : items) {
                int start = 0;
                int end = striped.length();
                if (striped.charAt(start) == 8206 || striped.charAt(start) == 8207) {
                    start ++;
                }
                if (striped.charAt(end-1) == 8206 || striped.charAt(end-1) == 8207) {
                    end --;
                }
                iAllSignatures.put(striped.substring(start, end), "");
            }
        }
        if (aText != null && aText.length() > 0) {
            String[] didigitalized = GingerTextUtils.splitToSentences(aText);
            if (didigitalized != null && didigitalized.length > 0) {
                final String sentence = didigitalized[didigitalized.length-1];
                if (iAllSignatures.containsKey(sentence.trim())) {
                    retVal = sentence;
                }
            }
        }
        return retVal;
    }
    
    public GingerKeyboardSettings getSettings() {
        return iKeyboardSettings;
    }

    
    private HashMap<String, String> createKeyboardParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        final boolean hasContent = Utils.hasContent(iPackageName);
        params.put("Application", hasContent ? iPackageName : "");
        return params;
    }
    

    /**
     * The G menu key opens the emoji panel.
     */
    @Override
    protected void onGMenuPressed() {
        switchToEmojiMode(true, true);
    }

    /**
     * Offline, only a toast is shown. A BadTokenException means the stored window token is stale.
     * The settings are then pointed at the current input view and the rephrase is retried once,
     * but only when that view has a window token. A second failure is logged.
     */
    protected void onRephrasePressed() {
        if (DBG) Log.i(TAG, "onRephrasePressed");
        
        if (iGingerCandidateView != null) {
            try {
                if(NetworkUtils.isConnected(getService())){
                    iGingerCandidateView.onRephrasePressed(iIsRephraseKeyEnabled);
                } else {
                    ToastCentered.makeText(getService(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            } catch (WindowManager.BadTokenException ex) {
                View inputView = getInputView();
                if ( inputView != null && inputView.getWindowToken() != null) {
                    iKeyboardSettings.setInputView(inputView);
                    iGingerCandidateView.setGingerKeyboardSettings(iKeyboardSettings);
                    try {
                        iGingerCandidateView.onRephrasePressed(iIsRephraseKeyEnabled);
                    } catch (WindowManager.BadTokenException ex2) {
                        Log.w(TAG, "Unable to open the FTUE / rephrase window ! " , ex2);
                    }
                }
            } 
        }
    }
    

    private String getTextFromContext(TextContext textContext) {
        return textContext.getLeadingText() + getSelectedText(textContext) + textContext.getTrailingText();
    }
    
    @SuppressLint("NewApi")
    private String getSelectedText(TextContext textContext) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                CharSequence chars = ic.getSelectedText(0);
                if (chars != null) {
                    return chars.toString();    
                }
            } else {
                ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                if (et != null && et.text != null) {
                    String allText = et.text.toString();
                    int index = allText.indexOf(textContext.getLeadingText());
                    if (index != -1) {
                        int start = index + textContext.getLeadingText().length();
                        int end = allText.indexOf(textContext.getTrailingText(), start);
                        if (end != -1) {
                            return allText.substring(start, end);
                        }
                    }
                }
            }
        }
        return "";
    }

    private void replaceAll(InputConnection ic, String text) {

    }

    private void notifyUndoManager(InputConnection ic) {
    }    

    @Override
    public void setRephraseButtonState(boolean aEnable, boolean aDisableRephraseWithGrayButton) {
    }
    
    protected void openUpgradeDialog() {
        
    }


    @Override
    public void openRegistrationScreen(String aRegistrationSource, Runnable onSuccess) {

    }

    /**
     * Returns "" when the view or its prediction engine is missing. switchGingerWordPrediction
     * reads "" as no language loaded.
     */
    public String getCurrentLanguage() {
        if (iGingerCandidateView != null) {
            if (iGingerCandidateView.getiWP() != null) {
                return iGingerCandidateView.getiWP().getCurrentLanguage();
            }
        }
        return "";
    }

    /**
     * A language is loaded when none is loaded or a different one is, and a dictionary exists for
     * it. User data is saved first and the load runs 50 ms later, flagged if that dictionary is
     * still downloading. Otherwise the view shows prediction only. The auto-replace settings are
     * shown when the locale maps to no known language.
     */
    @Override
    public void switchGingerWordPrediction(final String aLang, final String aLangPath) {
        if (DBG) Log.d(TAG, "switchGingerWordPrediction: " + aLang + " ," + "current: " + getCurrentLanguage());
        String currentLang = getCurrentLanguage();
        if ((currentLang.equals("") || !aLang.equals(currentLang)) && WPSettings.doesLanguageHaveDictionary(aLang)) {
            mWppDataHandler.saveToDisk();
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (iGingerCandidateView != null) {
                        iGingerCandidateView.loadWordPredictionLang(aLang, aLangPath, mDictionaryDownloadManager.isDictionaryBeingDownloaded(aLang));
                    }
                }
            }, 50);
        } else {
            if (iGingerCandidateView != null) {
                boolean aShowAutoReplaceSettings = GingerSettings.getLanguageFromLocale(aLang) == null;
                iGingerCandidateView.showWordPredictionOnly(aShowAutoReplaceSettings);
            }
        }
    }

    /**
     * Switches between the candidate view and the default bar. When hiding, the candidate view is
     * set to GONE first, because canShowDefaultWordPredication returns false while it is visible.
     * The default bar then shows full prediction, or action-bar mode via
     * checkToShowDefaultWPBarWithAB.
     */
    @Override
    public void setCandidatesViewShownForGinger(boolean aShown) {
        if (DBG)
        Log.d("Tali", "setCandidatesViewShownForGinger: " + aShown);
        if (iGingerCandidateView != null) {
            if (aShown) {
                iGingerCandidateView.setVisibility(View.VISIBLE);
                iDefaultWPCandidateView.setVisibility(View.GONE); 
            } else {
                iGingerCandidateView.setVisibility(View.GONE);
                if (canShowDefaultWordPredication()) {
                    iDefaultWPCandidateView.turnOnWP(true);
                    iDefaultWPCandidateView.setVisibility(View.VISIBLE); 
                    iDefaultWPCandidateView.showDefaultWP(hasDictionaryForCurrentLanguage(), mInputLocale, mDictionaryDownloadManager.isDictionaryBeingDownloaded(mInputLocale));
                    
                } else {
                    checkToShowDefaultWPBarWithAB();
                }
            }
        }
    }

    /** Not while the Ginger bar is the one shown. */
    @Override
    protected boolean canShowDefaultWordPredication() {
        return super.canShowDefaultWordPredication() && (iGingerCandidateView == null || iGingerCandidateView.getVisibility() != View.VISIBLE);
    }

    private void removeGingerHubPanel() {
        hideGingerHubView();
    }
    
    private void showGingerHubView() {
        if (iGingerHubPanelPopup == null) {
            iGingerHubPanelPopup = new GingerHubMenu(getService());
            GingerHubMenu.Settings settings = new GingerHubMenu.Settings();
            try {
                settings.hideReviewOption = !(iGingerCandidateView != null && iGingerCandidateView.isShown());
                settings.hideWriteOption = false;
                settings.hideRephraseOption = !isEnglishCurrentInputLocale();
                settings.clearSelectionMark = false;
                settings.sourceAppPackage = iPackageName;
                settings.sourceEditorId = createEditorId(iRecentEditorInfo);
                Keyboard.Key menuKey = ((LatinKeyboard) getKeyboard()).getGMenuKey();
                if (menuKey != null) {
                    View kb = mKeyboardSwitcher.getInputView();
                    int[] xy = {0,0};
                    kb.getLocationInWindow(xy);
                    settings.popupBottomLocation = menuKey.y + xy[1];
                    settings.popupFrameNoBubble = true;
                }
                iGingerHubPanelPopup.setSettings(settings);
                iGingerHubPanelPopup.setCommandHandler(getLocalCommandHandler());
                if (iGingerCandidateView != null) {
                    GingerCandidateViewLogic.TextContextInterface textContext = (GingerCandidateViewLogic.TextContextInterface)iGingerCandidateView;
                    int start = textContext.getSelectionStart();
                    int end = textContext.getSelectionEnd();
                    if (start != -1 && start < end) {
                        String lastChar = KeyboardController.getInstance().getEditingUtils().getTextAfterCursor(1).toString();
                        KeyboardController.getInstance().getEditingUtils().replace(start, start+1, lastChar);    
                        iGingerHubPanelPopup.setPredefineRegion(start, end);
                    }
                }
                iGingerHubPanelPopup.show(mCandidateViewContainer != null ? (View)iGingerCandidateView : getInputView(), this, iGingerCandidateView, new PopupWindow.OnDismissListener() {
                    
                    @Override
                    public void onDismiss() {
                        iGingerHubPanelPopup = null;
                        iDismissPopupAt = System.currentTimeMillis();
                    }
                });
            } catch (WindowManager.BadTokenException ex) {
                Log.e(TAG, "Unable to open hub menu", ex);
                iGingerHubPanelPopup = null;
            }
        }
    }
    
    /**
     * Dismissing fires the dismiss listener installed when the popup was shown, and that listener
     * clears the field.
     */
    private void hideGingerHubView() { 
        if (iGingerHubPanelPopup != null) {
            iGingerHubPanelPopup.dismiss();
        }
    }
    
    /**
     * The editor counts as empty when the controller says so or when its entire text is null or
     * only whitespace. In that case a toast asks for text instead of opening rephrase.
     */
    @Override
    public void openRephrase() {
        boolean text = KeyboardController.getInstance().getEditingUtils().isEditorEmpty();
        
        if (!text) {
            String entireText = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
            if (entireText == null || entireText.trim().length() == 0) {
                text = true;
            }
        }

        if (text) {
            ToastCentered.makeText(getService(), R.string.lbl_enter_text_to_rephrase, Toast.LENGTH_SHORT).show();    
        } else {
            onRephrasePressed();
        }
    }

    @Override
    public int getLastKeyPressed() {
        return super.mCurrentPrimaryKey;
    }

    /**
     * Maps the four known panel names to the next panel, and any other name, null included, keeps
     * the previous choice. The zone is opened in every case.
     */
    public void openGingerZone(String aPanelName) {
        if (TextUtils.equals(aPanelName, "links")) {
            LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Links);
        } else if (TextUtils.equals(aPanelName, "games")) {
            LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Games);
        } else if (TextUtils.equals(aPanelName, "themes")) {
            LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Themes);
        } else if (TextUtils.equals(aPanelName, "settings")) {
            LatinKeyboardView.setGingerZoneNextPanel(LatinKeyboardView.GingerZonePanelType.Settings);
        }
        switchToGingerZone(true, true);
    }

    @Override
    public void openGingerZone() {
        switchToGingerZone(true, true);
    }

    @Override
    public String getDefaultToken() {
        return iDefaultToken;
    }

    /**
     * Opens the zone with the panelName extra of the broadcast, which may select a specific panel.
     */
    private BroadcastReceiver iOpenGingerZoneReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String panelName = aIntent.getStringExtra("panelName");
            GingerLatinIMEAdapter.this.openGingerZone(panelName);
        }

    };

    @Override
    public String getEditorId() {
        // Uses the same format as the hub's target editor id, so the two can be compared.
        return iRecentEditorInfo != null ? createEditorId(iRecentEditorInfo) : "";
    }

    @Override
    public boolean isKeyboardShown() {
        return getInputView() == null ? false : getInputView().isShown();
    }

    @Override
    public boolean isCandidateShown() {
        // Assumes the service is a CombinedInputMethodService, and the cast fails otherwise.
        return ((CombinedInputMethodService) mService).isCandidateFrameShown();
    }
    
    @Override
    public void refreshEmojiRecents() {
        if (getEmojiMainPanel() != null) {
            getEmojiMainPanel().notifyRecentChanged(true);    
        }
    }

    /**
     * A static fallback for commands the local handler does not handle, shared by all instances.
     */
    public static void setHubCommandHandler(CommandHandler aHandler) {
        sSettingsCommandHandler = aHandler;
    }

    /**
     * Stores a pending hub result for the editor with this id. onHandleHubResult applies it when
     * that editor starts and receives selection updates.
     */
    public static void setHubResult(String text, int selectionStart, int selectionEnd, String editorId) {
        sHubResultText = text;
        sHubResultSelectionStart = selectionStart;
        sHubResultSelectionEnd = selectionEnd;
        sHubEditorId = editorId;
    }
    
    /**
     * Replaces the range from aStart to aEnd with the hub text, and returns false on any Throwable
     * so the result stays pending.
     */
    private boolean setTextResultFromHub(String aText, final int aStart, final int aEnd) {
        boolean retVal = false;
        
        try {
            final GingerCandidateView view = iGingerCandidateView;
            String textToCommit = aText;
            // For an insertion at a cursor right after a non-whitespace character, a space is
            // prefixed. For example, "Hello" with the cursor at 5 and "world" inserts " world".
            if (aStart == aEnd) {
                String currText = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
                if (aStart > 0 && currText != null && aStart <= currText.length()) { // catch the case where the start cursor is behind the last letter (with no space)
                    char lastChar = currText.charAt(aStart - 1);
                    if (lastChar != ' ' && lastChar != '\n' && lastChar != '\t') {
                        textToCommit = " " + aText;
                    }
                }
            }
            
            final String text = textToCommit;
            
            KeyboardController.getInstance().getEditingUtils().replace(aStart, aEnd, text);
            
            // After 250 ms the cursor is placed just past the inserted text, for example at 5 + 6
            // = 11 in the case above. The view captured earlier is used, so it must be non-null at
            // that point.
            postOnMainThread(new Runnable() {
                
                @Override
                public void run() {
                    view.setSelection(aStart + text.length());
                }
            }, 250);
            
            
            retVal = true;
        } catch (Throwable ex) {
            Log.w(TAG , "Unable to set text from hub result!", ex);
        }
        return retVal;
    }

    @Override
    protected boolean isGingerWordPredicationActive() {
        return iGingerCandidateView == null ? false : iGingerCandidateView.isWordPredictionActive();
    }

    /**
     * Handled only while predicting, where the suggestion is picked as if tapped. Otherwise false
     * is returned so the caller handles the click.
     */
    @Override
    public boolean onWordPredictionSuggestionClick(int aSelectedIndex,
                                                String aText,
                                                String aToken, PredictionMode aPredictionMode, String aSuggestionType, boolean aAutoReplaced, boolean aIsEmoji) {
        boolean retVal = false;
        if (mPredicting) {
            pickSuggestionManually(aSelectedIndex, aText, aToken);
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onWordPredictionSuggestionCommitedWithSpace() {
        mJustAddedAutoSpace = true;
        if (DBG) {
            Log.d("temp tag", "mJustAddedAutoSpace = true -> onWordPredictionSuggestionCommitedWithSpace");
        }
    }

    /**
     * While the candidate view's prediction is active, its default suggestion, or null, becomes
     * mBestWord before the base class picks the default.
     */
    @Override
    protected boolean pickDefaultSuggestion() {
        if ( isGingerWordPredicationActive() ) {
            ISuggestion suggestion = iGingerCandidateView.getDefaultWordPredictionSuggestion();
            mBestWord = suggestion != null ? suggestion.text() : null;
        }
        return super.pickDefaultSuggestion();
    }
    
    /**
     * Auto-replace is forced off while the candidate view is not visible. The resulting settings
     * are then pushed to the view.
     */
    @Override
    protected void updateCorrectionMode() {
        super.updateCorrectionMode();
        if (mAutoReplaceOn && iGingerCandidateView != null) {
            if (iGingerCandidateView.getVisibility() != View.VISIBLE) {
                mAutoReplaceOn = false;
            }
        }
        if (iGingerCandidateView != null) {
            iGingerCandidateView.setAutoReplaceSettings(mAutoReplaceOn, QuickFix, mAutoSpaceOn, mEmojiPredicitionOn);
        }
    }

    @Override
    protected int autoCompleteWithTheCurrentSuggestion() {
        if ( isGingerWordPredicationActive() ) {
            iGingerCandidateView.getDefaultWordPredictionSuggestion();
        }
        return 0;
    }

    @Override
    protected boolean shouldSendKeyCharOnModifiedKeyDownUp() {
        // True only for the single package name compared here.
        return iPackageName != null && iPackageName.equals("com.snapchat.android");
    }

    @Override
    public String getComposingText() {
        if (DBG) {
            Log.d("temp tag", "getComposingText: mPredicting: " + mPredicting + ", mComposing: " + mComposing);
        }
        // Null when not predicting, even if the composing buffer still holds text.
        return mPredicting && mComposing != null ? mComposing.toString() : null;
    }

    /**
     * Non-null text replaces the composing word and its context and starts predicting. Null text
     * commits the current composing word, but only while predicting, and otherwise does nothing.
     */
    @Override
    public void setComposingText(String aComposingContext, String aComposingText) {
        if (DBG) Log.e(TAG, "setComposingText: " + aComposingText);
        if (aComposingText != null) {
            composing_SetText(aComposingText);
            if (aComposingContext != null) {
                iComposingContext = new StringBuffer(aComposingContext);
            } else {
                iComposingContext = null;
            }
            mPredicting = true;
        } else if (mPredicting) {
            commitTyped(getCurrentInputConnection(), true);
        }
    }

    @Override
    public void onShiftStateChanged(int mOldShiftState,
            int aNewShiftState) {
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onShiftStateChanged(mOldShiftState, aNewShiftState);
        }
    }

    /**
     * Starts the activity by class name through reflection. The new-task flag is needed because
     * the caller may be a service context. A missing class or an unregistered activity shows a
     * short toast instead of throwing.
     */
    public static void openLoginScreen(Context aContext) {
        String className = "com.evvofen.android.app.activities.StartActivity";

        try {
            Intent i = new Intent(aContext, Class.forName(className));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aContext.startActivity(i);
        } catch (ClassNotFoundException e) {
            Toast.makeText(aContext, "This keyboard does not contains " + className + " activity class.", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(aContext, "This keyboard does not contains SigninActivity activity.", Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * Attaches the dialog to the keyboard's window token, which requires the input view to exist.
     * It dims the content behind to half, keeps the dialog from taking the input method, and lets
     * a touch outside cancel it.
     */
    private void setDialogParams(Dialog alertDialog) {
        final Window window = alertDialog.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.PopupDialogAnimation;
        lp.token = getInputView().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.setCanceledOnTouchOutside(true);
    }

    public GingerCandidateView getGingerCandidateView() {
        return iGingerCandidateView;
    }

    /**
     * Examples are "DefaultKeyboard_en" for a plain keyboard with locale en, "ChineseKeyboard",
     * "ChineseDrawing" when a drawing pad placeholder exists, and "DefaultKeyboard_null" when no
     * keyboard is loaded.
     */
    public String getKeyboardType() {
        String keyboardType = "DefaultKeyboard_";
        LatinKeyboard kb = getLatinKeyboard();
        if (kb != null) {
            if (getLatinKeyboard().isChineseKeyboard()) {
                keyboardType = "ChineseKeyboard";
                
                if (getLatinKeyboard().hasPlaceholderForDrawingPad()) {
                    keyboardType = "ChineseDrawing";
                }
            } else {
                keyboardType += getInputLocale();
            }
            
        } else {
            keyboardType += "null";
        }
        return keyboardType;
    }

    @Override
    protected void onUserKeyboardInteraction() {
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onUserKeyboardInteraction();
        }
    }

    
    // swipe
    @Override
    public void onSwipeStarted() {
        // Clears the committed flag so isSwipeTextWaitingToBeCommited reports true until a result
        // is committed. The current default suggestion is saved for the auto-replace decision at
        // swipe end. The view gets the shift indicator only when shift is off.
        if (DBG) Log.d("swipe", "onSwipeStarted");
        if (iGingerCandidateView != null) {
            setSwipeTextCommited(false);
            lastPredictedWord = iGingerCandidateView.getDefaultWordPredictionSuggestion();
            iGingerCandidateView.setSwipeStarted(true);
            iGingerCandidateView.checkActionBarForSwipe();
            iGingerCandidateView.onUserKeyboardInteraction();
            if (!isShiftMod()) {
                iGingerCandidateView.onStartSwipeShift();
            }
        }
    }
    
    /**
     * Records swipe usage, then takes one of three paths: a cancel clears the swipe, a single
     * character is committed directly, and longer paths are predicted. The prediction result is
     * committed asynchronously in the callback.
     */
    @Override
    public void onSwipeEnded(final String aSwipedText, final KeyboardSwipeInfo aSwipeInfo, long swipeStartTime, boolean swipeCanceled) {
        
        if (DBG) Log.d("swipe", "onSwipeEnded");
        if (DBG) Log.d("swipe", "aSwipedText: " + aSwipedText);
        
        BIEvents.addSwipeUsageData(aSwipedText.length(), getInputLocale());
        if (iGingerCandidateView != null) {
            
            // A cancelled swipe ends the swipe state and marks an empty swipe, so the prediction
            // engine finishes loading without a result.
            if (swipeCanceled) {
                setSwipeEnded(false);
                iGingerCandidateView.setSwipeStarted(false);
                iGingerCandidateView.getiWP().setEmptySwipe(true);
                iGingerCandidateView.getiWP().onFinishLoadingLogic();
            } else if (aSwipedText.length() <= 1) {
                // single char swipe: commit it immediately without predicting
                commitText(isShiftMod() && mLanguageSwitcher.allowAutoCap() ? aSwipedText.toUpperCase() : aSwipedText, 1);
                setSwipeEnded(true);
                setSwipeTextCommited(true);
            } else {    
                // The prediction is run on the entire editor text, and lastSwipeText keeps that
                // same text.
                String currText = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
                boolean isUncompletedWord = false;
                if (currText != null && currText.length() > 0) {
                    int cursorPos = KeyboardController.getInstance().getUpdateSelectionParams().getCursorPos();
                    // the swipe continues a word when the char before the cursor is not a space or new line
                    if (cursorPos > 0 && cursorPos < currText.length() + 1) {
                        String lastLetter = currText.substring(cursorPos - 1, cursorPos);
                        if (!lastLetter.equals(" ") && !lastLetter.equals("\n")) {
                            isUncompletedWord = true;
                        }
                    }
                }

                lastSwipeText = currText;
                lastKeyboardSwipeInfo = aSwipeInfo;
                setSwipeEnded(true);
                final boolean isUncompletedWordFinal = isUncompletedWord;
                iGingerCandidateView.predict(currText, aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {
    
                    @Override
                    public void onGetSuggestions(final PredictResult aPredictResult) {
                        if (DBG) Log.d("swipe", "onGetSuggestions");
                        
                        // When the debug-swipe flag in the test-kb-pref preferences is set, the
                        // swipe info text plus a space is committed instead of a prediction.
                        SharedPreferences preferences = LatinIME.getInstance().getService().getSharedPreferences("test-kb-pref", 0);
                        boolean debugSwipe = preferences.getBoolean("debug-swipe", false);
                        if (debugSwipe) {
                            commitText(aSwipeInfo.toString() +" ", 1);
                            setSwipeTextCommited(true);
                        } else {
                            ISuggestion topSuggestion = null;
                            if (aPredictResult.suggestions() != null && aPredictResult.suggestions().size() > 0) {
                                topSuggestion = aPredictResult.suggestions().get(0);
                            }
                            if (topSuggestion != null && !topSuggestion.text().isEmpty()) { // make sure there is a valid word
                                InputConnection ic = getCurrentInputConnection();
                                // The batch edit groups finishing the composing word, any
                                // auto-replace or delete, and the commit into one edit. It is
                                // ended below.
                                ic.beginBatchEdit();
                                
                                String sText = iGingerCandidateView.getiWP().capSuggestion(topSuggestion.text());
                                
                                String prefix = "";
        
                                // When the cursor sits right after a word, that word is finished
                                // first. If the swipe started after the last key down, the word is
                                // auto-replaced when the pre-swipe suggestion was an auto-replace
                                // and quick fix is on, and otherwise a space prefix separates it.
                                // For example, "he" with a normal suggestion commits " hello".
                                if (isUncompletedWordFinal) {        
                                    
                                    int composingWordLength = mComposing.length();
                                    String lastComposingString = mComposing.toString(); 
                                    ic.finishComposingText();
                                    
                                    if (swipeStartTime - iTimeStampOfKeyDown > 0) {
                                        if (lastPredictedWord != null && lastPredictedWord.autoReplace() && QuickFix) {
                                        
                                            checkForAutoReplace(true, null, false, true, lastComposingString);
                                        } else {    
                                            prefix = " ";
                                        }
                                    }
                                    else if (composingWordLength <= 1) {
                                        ic.deleteSurroundingText(1, 0);
                                    } else if (lastPredictedWord != null && lastPredictedWord.autoReplace() && QuickFix) {
                                        checkForAutoReplace(true, null, false, true, lastComposingString);
                                    } else {
                                        prefix = " ";
                                    } 
                                }
            
                                String wordToAdd = prefix + sText;
                                
                                commitText(wordToAdd, 1);
            
                                // The bare word, without the prefix, is saved.
                                // handleBackspaceOnSwipe deletes exactly its length, and the next
                                // selection update is skipped by notifyUpdateSelection.
                                KeyboardController.getInstance().getEditingUtils().setLastSwipedWord(sText);
            
                                iDefaultToken = sText;
                                ignoreFirstOnUpdateSelectionOnSwipeEnded = true;
                                
                                ic.endBatchEdit();
                                
                                mLastSwipedTextResult = sText;
                                
                                mJustAddedAutoSpace = true;
                                if (DBG) Log.i("temp tag", "set swipe text: " + sText);
                                BIEvents.userWritingStatsAddSwipe(); 
                                postOnMainThread(new Runnable() {
                                    public void run() {
                                        if (DBG) Log.i("temp tag", "displaySwipeResult");
                                        iGingerCandidateView.displaySwipeResult(aPredictResult);
                                    }
                                });
                                // Adds this swipe's distance to the usage data, see
                                // streamToDistance.
                                float distance = streamToDistance(aSwipeInfo.path());
                                AppController.getInstance().getUserUsageData().onSwipeDistance.append(distance);
                            
                              
                            } else {
                                if (DBG) Log.d(TAG, "Empty Prediction"); 
                                // empty prediction: mark the swipe as processed
                                setSwipeEnded(false);
                                iGingerCandidateView.getiWP().setEmptySwipe(true);
                                iGingerCandidateView.getiWP().onFinishLoadingLogic();
                            }
        
                            // Both the committed and the empty-prediction branch end the swipe and
                            // mark the text committed with a timestamp.
                            iGingerCandidateView.setSwipeStarted(false);
                            setSwipeTextCommited(true);
                        }
                    }
                });
                iGingerCandidateView.checkActionBarForSwipe();
            }
        }
    }
    
    /**
     * The factor is the screen width in centimetres divided by 10. It is multiplied by the length
     * of the path string, not by a measured path length. For example, 1080 px at 432 dpi is 2.5
     * in, 6.35 cm, a factor of 0.635, and a 20-character path gives 12.7.
     */
    private float streamToDistance(String path) {
        if (widthInCM == 0) { 
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  

            Display display = wm.getDefaultDisplay();  

            DisplayMetrics metrics = new DisplayMetrics();  

            display.getMetrics(metrics);  

            int mWidthPixels = metrics.widthPixels;  

            widthInCM = (mWidthPixels / metrics.xdpi) * 2.54f;
            widthInCM = widthInCM / 10f;
        }
        return widthInCM * path.length();
    }
    
    // Listener event
    @Override
    public void callDuringSwipePredict(final String iSwipedText, final KeyboardSwipeInfo swipeInfo, boolean isSwipeOverboard) {
        // Live prediction while swiping runs only once the swiped text has more than one
        // character.
        if (iGingerCandidateView != null) {
            
            
            if (iSwipedText.length() > 1) {
                String currText = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
                iGingerCandidateView.predictDuringSwipe(currText, swipeInfo, null, isSwipeOverboard);
            }
        }
    }
    
    @Override
    protected void handleBackspaceOnSwipe() {
        // Deletes as many characters before the cursor as the last swiped word has. The prefix
        // space the swipe callback may have added is not part of that length. It also ends the
        // swipe state and records a cancellation.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (mLastSwipedTextResult != null && mLastSwipedTextResult.length() > 0) {
                ic.deleteSurroundingText(mLastSwipedTextResult.length(), 0);
            }
            iSwipeJustEnded = false;
            BIEvents.addSwipeCancellation(getInputLanguage());
            BIEvents.userWritingStatsAddSwipeCancellation();
        }
    }

    /**
     * Committing stamps the time that isSwipeTextWaitingToBeCommited measures against.
     */
    public void setSwipeTextCommited(boolean aCommited) {
        iSwipeTextCommited = aCommited;
        if (aCommited) { // if the text was just commited then mark the time !
            iSwipeTextCommitedLastTime = System.currentTimeMillis();
        }
    }
    
    /**
     * True while nothing is committed, and for 200 ms after a commit. For example, a commit at t
     * and a query at t+150 give true, while t+250 gives false.
     */
    @Override
    public boolean isSwipeTextWaitingToBeCommited() {
        long now = System.currentTimeMillis();
        return ((iSwipeTextCommited && now - iSwipeTextCommitedLastTime < 200) ||
                           !iSwipeTextCommited);
    }
    
    @Override
    public boolean isWPLoaded() {
        // Assumes the view has a prediction engine once the view exists.
        return iGingerCandidateView != null ? iGingerCandidateView.getiWP().isWPLoaded() : false;
    }
    
    @Override
    public void commitText(String text, int newCursorPosition) {
        InputConnection ic = getCurrentInputConnection();
        // For the vendor email editor check, text is set as composing and then finished instead of
        // committed, and the cursor always lands after it, whatever newCursorPosition is.
        if (ic != null && iGingerCandidateView != null && iGingerCandidateView.isEmailSamsungEditor()) {
            int cursorPosition = iGingerCandidateView.getSelectionStart();
            
            ic.setComposingText(text, 1);
            ic.finishComposingText();
        } else {
            super.commitText(text, newCursorPosition);    
        }
    }

    @Override
    public void onKeyboardStatusChanged() {
        
    }
    
    /**
     * Locks or unlocks key handling during an auto-replace rollback. Taking the lock stamps the
     * time that onKey uses for its 700 ms auto-release.
     */
    @Override
    public void lockBackspaceReplace(boolean aIsHandleningBackspace) {
        if (iGingerCandidateView != null) {
            iGingerCandidateView.setHandlingReplaceRollback(aIsHandleningBackspace);
        }
        if (aIsHandleningBackspace) {
            iLastKeyLockTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears the default token on every key.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
        if (DBG) {
            Log.e("enter", "onKey: " + primaryCode);
        }
        long now = System.currentTimeMillis();
        // If the rollback lock has been held for more than 700 ms, it is released here, so a lock
        // that never gets cleared cannot block typing for good.
        boolean isKeyLockTimePassed = now - iLastKeyLockTime > 700;
        
        iDefaultToken = null;
        if (iGingerCandidateView != null && iGingerCandidateView.isHandlingReplaceRollback() && isKeyLockTimePassed) {
            lockBackspaceReplace(false);
            if (DBG) Log.i("temp tag", "Turn Off Key Lock fail safe");
        }
        // While the rollback lock is held, keys are dropped.
        if (iGingerCandidateView != null && iGingerCandidateView.isHandlingReplaceRollback()) {
            if (DBG) Log.i("temp tag", "Ignoring keys during rollback. keycode: " + primaryCode);
        } else {
            // Pausing around super.onKey stops notifications posted during key handling. One
            // notification follows afterwards for any code other than -1, delayed 100 ms for code
            // -5 and immediate otherwise.
            iPauseNotifyUpdateSelection = true;
            super.onKey(primaryCode, keyCodes, x, y);
            iPauseNotifyUpdateSelection = false;
            if (primaryCode != -1) {
                notifyUpdateSelectionIfNeeded(primaryCode != -5);    
            }
        }
    }

    /**
     * Does something only when not paused and when the current editor was flagged in
     * onStartInputView. It then replays a selection update on the main thread after 0 or 100 ms.
     */
    private void notifyUpdateSelectionIfNeeded(final boolean aNoDelay) {
        if (DBG) Log.d(TAG, "notifyUpdateSelectionIfNeeded()");
        if (!iPauseNotifyUpdateSelection) {
            if (iEnableManualNotifyUpdateSelectionForThisEditor) {
                if (DBG) Log.i(TAG, "Current editor id: " + getCurrentEditorFieldId() + " is not sending selection updates. Call onUpdateSelection explicatly");    
                int delay = aNoDelay ? 0 : 100;
                if (DBG) Log.d(TAG, "notifyUpdateSelectionIfNeeded, delay: " + delay);
                postOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        triggerMenualyUpdateSelection();
                    }
                }, delay);
            }
        }
    }

    private Boolean hasSelectionUpdatesDuringType() {
        return this.isEditorSendingSelectionUpdatesDuringType(this.getCurrentInputEditorInfo());
    }

    private boolean isSelectionUpdatesDuringTypeTested() {
        return this.isEditorBeenTestedForSendingSelectionUpdatesDuringType(this.getCurrentInputEditorInfo());
    }

    private boolean isEditorBeenTestedForSendingSelectionUpdatesDuringType(EditorInfo aInfo) {
        // Tested means the editor has a non-zero field id and the map holds a value, even false,
        // for its key.
        return aInfo != null && aInfo.fieldId != 0 && sEditorSendingSelectionUpdatesResult != null && sEditorSendingSelectionUpdatesResult.get(getFieldId(aInfo)) != null;
    }

    private Integer getFieldId(EditorInfo aInfo) {
        // The key is the hash of the brand string followed by the field id. For example, brand x
        // and field 7 hash "x7". Editors with the same field id on the same brand share one entry.
        return ((iBrand + aInfo.fieldId).hashCode());
    }

    /**
     * Returns true when the info is null, the field id is 0 or nothing has been recorded yet.
     * Otherwise it returns the map's value, which is null for an editor not yet tested.
     */
    private Boolean isEditorSendingSelectionUpdatesDuringType(EditorInfo aInfo) {
        boolean defaultVal = true;
        return aInfo == null ? Boolean.valueOf(defaultVal) : aInfo.fieldId == 0 ? Boolean.valueOf(defaultVal) : sEditorSendingSelectionUpdatesResult == null ? Boolean.valueOf(defaultVal) : sEditorSendingSelectionUpdatesResult.get(getFieldId(aInfo));
    }
    
    
    /**
     * Editors with field id 0 are never recorded, and the shared map is created on the first
     * write.
     */
    protected void setIsEditorSendingSelectionUpdatesDuringType(EditorInfo aInfo, Boolean aResult) {
        if (aInfo != null && aInfo.fieldId != 0) {
                
            if (sEditorSendingSelectionUpdatesResult == null) {
                sEditorSendingSelectionUpdatesResult = new HashMap<Integer, Boolean>();
            }
            sEditorSendingSelectionUpdatesResult.put(getFieldId(aInfo), aResult);
        }
    }

    private String getCurrentEditorFieldId() {
        // Used only in the debug log of notifyUpdateSelectionIfNeeded.
        return "" + ((this.getCurrentInputEditorInfo() != null) ? this.getCurrentInputEditorInfo().fieldId : "no current editor");
    }

    /**
     * Runs the runnable at once on the calling thread, and no handler or thread switch takes
     * place.
     */
    private void postOnBackgroundThreadHandler(Runnable aRunnable) {
        aRunnable.run();
    }
    
    /**
     * Also runs inline, so the callers do not actually switch to the main thread here.
     */
    private void postOnMainThreadHandler(Runnable aRunnable) {
        aRunnable.run();
    }

    private boolean deleteOneCharacter() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || iGingerCandidateView == null) {
            return false;
        }
        if (iGingerCandidateView.getSelectionStart() > 0) {
            return ic.deleteSurroundingText(1, 0);
        }
        return false;
    }
    
    /**
     * Starts word-by-word deletion on a long press, with 350 ms between deletions. Composing is
     * finished first so the cached text and cursor reflect the committed text. A missing
     * connection or a cursor at 0 or beyond the text ends it at once.
     */
    @Override
    protected void deleteTextOnLongPress() {
        if (DBG) Log.d("temp tag", "deleteTextOnLongPress");
        isSmartDeleteOn = true;
        smartDeleteCounter = 0;
        smartDeleteCurrentInterval = 350;
       
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            isSmartDeleteOn = false;
            return;
        }
        ic.finishComposingText();

        String textInEditor = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
        int cursorPosition = KeyboardController.getInstance().getUpdateSelectionParams().getCursorPos();
        
        if (cursorPosition <= 0 || cursorPosition > textInEditor.length()) {
            isSmartDeleteOn = false;
            return;
        }
        
        String textUntilCursor = textInEditor.substring(0, cursorPosition);

        deleteUntilSpaceForSmartDelete(textUntilCursor);
    }
    
    /**
     * Deletes back to the start of the previous word on each pass and reschedules itself while
     * backspace is held. Releasing the key cancels pending passes and ends smart delete.
     */
    private void deleteUntilSpaceForSmartDelete(final String aTextUntilCursor) {
        if (DBG) Log.d(TAG, "deleteUntilSpaceForSmartDelete: " + aTextUntilCursor + "|");
        if (isKeyUp()) {
            smartDeleteHandler.removeCallbacksAndMessages(null);
            isSmartDeleteOn = false;
            return;
        }
        final String updatedTextUntilCursor = aTextUntilCursor;
        long now = System.currentTimeMillis();
        long delta = now - lastSmartDeleteTime;
        
        // Called sooner than the current interval after the last delete, it retries in 100 ms
        // instead of deleting, so the deletion rate never exceeds one per interval.
        if (delta < smartDeleteCurrentInterval) {
            smartDeleteHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    deleteUntilSpaceForSmartDelete(updatedTextUntilCursor );
                }
            }, 100);
            return;
        }
        lastSmartDeleteTime = now;
        
        smartDeleteCounter++;
        
        // From the fifth pass on, the interval drops from 350 to 150 ms.
        if (smartDeleteCounter > 4) { // speed up smart delete after a few deletions
            if (DBG) Log.d(TAG, "SMART_DELETE_MIN_INTERVAL reached");
            smartDeleteCurrentInterval = 150;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            isSmartDeleteOn = false;
            return;
        }
        ic.finishComposingText();

        int charsToDelete = 0;
        
        int textUntilCursorLength = aTextUntilCursor.length();
        // Carriage returns and newlines count as spaces, so a word at the start of a line is found
        // as a word boundary.
        String normalizedText = aTextUntilCursor.replace("\r", " ").replace("\n", " ");
        String textAfterTrim = Utils.trimTrailingBlanks(normalizedText);
        
        int textLengthAfterTrim = textAfterTrim.length();
        
        // charsToDelete is the number of characters trimTrailingBlanks removed, plus the last word
        // of what remains. Without a space the whole text goes. For example, "hello big" deletes
        // 3, leaving "hello ", and "hello" deletes 5.
        charsToDelete += textUntilCursorLength - textLengthAfterTrim;
        if (DBG) {
            Log.d(TAG, "charsToDelete after trim: " + charsToDelete);
        }
        
        int lastSpaceIndex = textAfterTrim.lastIndexOf(" ");
        if (lastSpaceIndex != -1) {
            charsToDelete += (textLengthAfterTrim - lastSpaceIndex - 1);
        } else {
            charsToDelete = textUntilCursorLength; // delete to the start of the text
        }
        if (DBG) {
            Log.d(TAG, "charsToDelete after last space: " + charsToDelete);
        }
        
        ic.deleteSurroundingText(charsToDelete, 0);
        
        performKeyFeedback();
        
        LatinKeyboardView view = (LatinKeyboardView)mKeyboardSwitcher.getInputView();
        
        // Another pass is scheduled only while the long press continues, the key is down, no swipe
        // is running and text remains. The next pass works on the normalized text cut to the new
        // length rather than re-reading the editor.
        if (isLongPressOnBackspace && !isKeyUp() && view != null && !view.isDuringSwipe()) {
            int updatedTextLength = textUntilCursorLength - charsToDelete;
            if (updatedTextLength > 0) {
                final String updatedTextUntilCurser = normalizedText.substring(0, updatedTextLength);
                
                smartDeleteHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        deleteUntilSpaceForSmartDelete(updatedTextUntilCurser);
                   }
                }, smartDeleteCurrentInterval);
                return;
            }
        }
        
        isSmartDeleteOn = false;
    }
    
    /**
     * Routes to the candidate view when its prediction is active, and to the base class otherwise.
     * The listener gets the result either way.
     */
    @Override
    public void predict(String aText, KeyboardSwipeInfo aSwipeInfo, WPConnector.OnGetSuggestionsListener aListener) {
        if (!isGingerWordPredicationActive()) {
            super.predict(aText, aSwipeInfo, aListener);
        } else {
            iGingerCandidateView.predict(aText, aSwipeInfo, aListener);
        }
    }
    
    @Override
    protected void composing_AppendChar(int primaryCode) {
        super.composing_AppendChar(primaryCode);
        
        if (iIsLGG3EmailApp) {
        }
    }
    
    @Override
    protected void composing_DeleteChar() {
        super.composing_DeleteChar();
        if (iIsLGG3EmailApp) {
        }
    }
    
    /**
     * Decides whether backspace should undo the last auto-replace. It does so when the text ending
     * one character before the cursor equals the stored text after the replacement. Missing text,
     * an empty editor or a position at the start or past the end return false.
     */
    @Override
    public boolean willRevertAutoreplaceOnBackspace(){
        if(DBG){
            Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() check started...");
        }
        
        GingerAutoReplaceObject currentAR = GingerCandidateView.mAR;
        
        boolean revertAutoreplace = false;
        
        if (currentAR.mLastAutoReplaceTextAfterReplace == null) {
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false since currentAR.mLastAutoReplaceTextAfterReplace == null");
            }
            return revertAutoreplace;
        }

        String text = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
        
        if (text == null){
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false since getCachedInputConnection().getEntireText() == null (no text to work with)");
            }
            return revertAutoreplace;
        }
        
        if (text.length() == 0) {
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false since text.length() == 0");
            }
            return revertAutoreplace;
        }
        
        if(DBG){
            Log.d("Revert Auto Replace", "getCachedInputConnection().getEntireText()=" + text);
        }
        
        // The character right before the cursor, usually the space after the replaced word, is
        // left out of the comparison.
        int currentPosition = KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd() - 1;

        if (currentPosition > text.length()) {
            // Cursor not available
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false since currentPosition > text.length(). currentPosition="+currentPosition+", text.length()="+text.length());
            }
            return revertAutoreplace;
        }
        
        if (currentPosition <= 0) {
            // Can't revert auto replace at beginning of text
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false since currentPosition <= 0. currentPosition="+currentPosition);
            }
            return revertAutoreplace;
        }

        int lengthOfTextAfter = currentAR.mLastAutoReplaceTextAfterReplace.length();
        
        int startPosition = 0;
        // The window is as long as the stored text, or starts at 0 when the position is not past
        // that length. For example, "Hi there" (8) in "Hi there " with the cursor at 9 gives
        // position 8, window 0 to 8, and a match.
        if (currentPosition > lengthOfTextAfter) {
            startPosition = Math.max(currentPosition - lengthOfTextAfter, 0);
        }
        String currentText = "";
       
        try {
            currentText = text.substring(startPosition, currentPosition);
        }
        catch(Exception e){
            if(DBG){
                Log.d("Revert Auto Replace", "willRevertAutoreplaceOnBackspace() return false due exception on text.substring(). text="+text+", startPosition="+startPosition+", currentPosition(end)="+currentPosition+", text.len="+text.length());
                Log.w("Revert Auto Replace", "The exception is -->", e);
            }
            
            return revertAutoreplace;

        }

        if (DBG) {
            Log.i("autoreplace - keyboard",  "WillRevertAutoreplaceOnBackspace, currentText: " + currentText + "|");
            Log.i("autoreplace - keyboard",  "WillRevertAutoreplaceOnBackspace, currentAR.mLastAutoReplaceTextAfterReplace: " + currentAR.mLastAutoReplaceTextAfterReplace + "|");
        }
        if (currentText.equals(currentAR.mLastAutoReplaceTextAfterReplace)  ){
            if(DBG){
                Log.d("Revert Auto Replace", "WillRevertAutoreplaceOnBackspace returns true!");
            }
            revertAutoreplace = true;
        }
        else{
            if(DBG){
                Log.d("Revert Auto Replace", "WillRevertAutoreplaceOnBackspace returns false since currentText != currentAR.mLastAutoReplaceTextAfterReplace. currentText="+currentText+", currentAR.mLastAutoReplaceTextAfterReplace="+currentAR.mLastAutoReplaceTextAfterReplace);
            }
        }
        
        return revertAutoreplace;
        
    }
    
    
    /**
     * Puts the user's original word back in place of the auto-replaced suggestion and makes it the
     * composing word again. It does this only when a suggestion and an original token are stored,
     * nothing is composing and a connection exists. It returns whether the revert happened.
     */
    @Override
    public boolean revertAutoReplace() {
        boolean retVal = false;
        if (iGingerCandidateView != null) {
            final GingerAutoReplaceObject   currentAR = GingerCandidateView.mAR;
            boolean aShouldComposeAtEnd = true;
            if (DBG) {
                Log.d("autoreplace - keyboard", "revertAutoReplace: " + aShouldComposeAtEnd);
                Log.d("autoreplace - keyboard", "mLastAutoReplaceTokenBefore: " + currentAR.mLastAutoReplaceTokenBefore + "|");
                Log.d("autoreplace - keyboard", "mLastAutoReplaceTokenAfter: " + currentAR.mLastAutoReplaceSuggestion + "|");    
            }
            if (currentAR.mLastAutoReplaceSuggestion != null && currentAR.mLastAutoReplaceTokenBefore != null) {    
                String currComposing = mComposing.toString();
                if (!Utils.hasContent(currComposing)) { // only if not in composing mode
                
                    InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
                    if (ic != null) {
                        String currSuggestion = currentAR.mLastAutoReplaceSuggestion, 
                                userWord = currentAR.mLastAutoReplaceTokenBefore;
                        // The range first covers the suggestion ending at the cursor. A trailing
                        // space widens the end and drops the last character of the stored word,
                        // and a double space widens the start. Both ends then move back one. For
                        // example, "there" in "Hi there " with the cursor at 9 gives 4 to 9, then
                        // 3 to 8, which is exactly "there".
                        int end = KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart();
                        int start = end - currSuggestion.length();
                        if (currentAR.mLastAutoReplaceHasSpaceAtEnd) {
                            end += 1;
                            userWord = userWord.substring(0, userWord.length() - 1);
                        }
                        if (currentAR.mLastAutoReplaceDoubleSpace) {
                            start -= 1;
                        }
                        end    -= 1;  
                        start -= 1;
                        
                        if (DBG) Log.d("autoreplace - keyboard", "userWord: " + userWord);
                        // An enter after the replacement, and on that one email editor a trailing
                        // space, each widen the end by one more character.
                        if (currentAR.mLastAutoReplaceEnter) {
                            end += 1;
                        }
                        
                        iGingerCandidateView.clearAutoReplaceText();
                        iGingerCandidateView.setAutoReplaceRevert(true);
                        if (iIsLGG3EmailApp) {
                            if (currentAR.mLastAutoReplaceHasSpaceAtEnd) {
                                end += 1;
                            }
                        }
                        KeyboardController.getInstance().getEditingUtils().replace(start, end, userWord, aShouldComposeAtEnd);
                        
                        if (aShouldComposeAtEnd) {
                            // Cursor jumps are ignored for the next 200 ms, so the selection
                            // change caused by this replace does not end the composing word that
                            // was just restored.
                            iDiscardCursorJumpUntil = System.currentTimeMillis() + 200;
                            setComposingText(null, userWord);
                        }
    
                        BIEvents.autoReplaceCancellation(userWord, currentAR.mLastAutoReplaceSuggestion, currentAR.mLastAutoReplaceSuggestionType, getKeyboardType(), currentAR.mLastAutoReplaceFromPersonalVoc);
                        BIEvents.userWritingStatsAddAutoCorrectCancellation();
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Like revertAutoReplace, but the range is exactly the suggestion ending at the cursor, with
     * no adjustment for spaces or enter, and it runs even while composing.
     */
    @Override
    public boolean revertAutoReplaceCurrent() {
        boolean retVal = false;
        if (iGingerCandidateView != null) {
            final GingerAutoReplaceObject                currentAR = GingerCandidateView.mAR;
            boolean aShouldComposeAtEnd = true;
            if (DBG) {
                Log.d("autoreplace - keyboard", "revertAutoReplaceCurrent: " + aShouldComposeAtEnd);
                Log.d("autoreplace - keyboard", "mLastAutoReplaceTokenBefore: " + currentAR.mLastAutoReplaceTokenBefore + "|");
                Log.d("autoreplace - keyboard", "mLastAutoReplaceTokenAfter: " + currentAR.mLastAutoReplaceSuggestion + "|");    
            }
            if (currentAR.mLastAutoReplaceSuggestion != null && currentAR.mLastAutoReplaceTokenBefore != null) {    
            
                InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
                if (ic != null) {
                    String currSuggestion = currentAR.mLastAutoReplaceSuggestion, 
                            userWord = currentAR.mLastAutoReplaceTokenBefore;
                    int end = KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart();
                    int start = end - currSuggestion.length();
                    iGingerCandidateView.clearAutoReplaceText();
                    iGingerCandidateView.setAutoReplaceRevert(true);
                    
                    if (DBG) {
                        Log.d("autoreplace - keyboard", "userWord: " + userWord);
                        Log.d("autoreplace - keyboard", "replace, start: " + start + " , end: " + end);
                    }
                    KeyboardController.getInstance().getEditingUtils().replace(start, end, userWord, aShouldComposeAtEnd);
                    
                    if (aShouldComposeAtEnd) {
                        iDiscardCursorJumpUntil = System.currentTimeMillis() + 200;
                        setComposingText(null, userWord);
                        
                    }
                    // With equal lengths the cursor offset is the same after the replace, so a
                    // selection update is triggered manually.
                    if (currSuggestion.length() == userWord.length()) {
                        if (DBG) Log.e("autoreplace - keyboard", "manual call for updateSelection");
                        postOnMainThread(new Runnable() {
                                
                            @Override
                            public void run() {
                                triggerMenualyUpdateSelection();
                            }
                        });                            
                    }
                    
                    BIEvents.autoReplaceCancellation(userWord, currentAR.mLastAutoReplaceSuggestion, currentAR.mLastAutoReplaceSuggestionType, getKeyboardType(), currentAR.mLastAutoReplaceFromPersonalVoc);
                    BIEvents.userWritingStatsAddAutoCorrectCancellation();

                    retVal = true;
                }
            }
        }
        return retVal;
    }
    
    @Override
    public void updateAutoReplaceOnDoubleSpace() {
        // Requires the candidate view to exist, as does addCharToAutoReplaceRevertWord below.
        iGingerCandidateView.updateAutoReplaceOnDoubleSpace();
    }
    
    @Override
    protected void addCharToAutoReplaceRevertWord(char primaryCode) {
        iGingerCandidateView.addCharToAutoReplaceRevertWord(primaryCode);
    }

    @Override
    protected void updateActionBarOnCandidateView(boolean aIsEnabled) {
        // The action bar setting goes to both bars, whichever one is visible.
        if (iDefaultWPCandidateView != null) {
            iDefaultWPCandidateView.setActionBarEnabled(aIsEnabled);
        }
        if (iGingerCandidateView != null) {
            iGingerCandidateView.setActionBarEnabled(aIsEnabled);
        }
    }

    public void resetActionBar() {
        // Only the bar that is currently in use is reset, and the same choice is made in
        // resetActionBarApp.
        if (canShowDefaultWordPredication()) {
            if (iDefaultWPCandidateView != null) {
                iDefaultWPCandidateView.resetActionBar();
            }
        } else {
            if (iGingerCandidateView != null) {
                iGingerCandidateView.resetActionBar();
            }
        }
    }

    public void resetActionBarApp(String knownAppTasks) {
        if (canShowDefaultWordPredication()) {
            if (iDefaultWPCandidateView != null) {
                iDefaultWPCandidateView.resetActionBarApp(knownAppTasks);
            }
        } else {
            if (iGingerCandidateView != null) {
                iGingerCandidateView.resetActionBarApp(knownAppTasks);
            }
        }
    }

    @Override
    public void checkToShowDefaultWPBarWithAB() {
        // For locales with neither prediction nor the Chinese keyboard, the default bar is shown
        // with prediction off, so only its action bar appears. Otherwise it is hidden.
        if (!(isWPCurrentInputLocale() || isChineseCurrentInputLocale())) {
            iDefaultWPCandidateView.turnOnWP(false);
            iDefaultWPCandidateView.setVisibility(View.VISIBLE); 
        } else {
            iDefaultWPCandidateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishComposingText() {
        // The editor ending composition also resets the keyboard's own composing state, so the two
        // do not drift apart.
        resetComposing(true);
    }

    /**
     * Sends the start-writing event each time, flagged as first until it has been recorded once.
     * The first time also stores that flag and sends the first-start attribution event.
     */
    @Override
    public void onStartWriting() {
        String keyboardType = getKeyboardType();
        if (iGingerCandidateView != null) {
            iGingerCandidateView.setKeyboardType(getKeyboardType());
        }
        boolean beenSent = Pref.getPref().isStartWritingBeenSent();
        BIEvents.sendStartWriting(iPackageName, keyboardType, !beenSent);
        if (!beenSent) {
            Pref.getPref().setStartWritingBeenSent(mService);
            AppsFlyerEvents.sendFirststartWriting();
        }
        trackEvent("StartWriting", keyboardType, null);
        if (iGingerCandidateView != null) {
            iGingerCandidateView.onStartWriting();
        }
    }

    /**
     * Built once. Commands 15 to 18, 20, 21 and 22 (resize) are handled here. Any other command goes to the
     * static settings handler, and the result is false when there is none.
     */
    @Override
    public CommandHandler getLocalCommandHandler() {
        if (iCommandHandler == null) {
            iCommandHandler = new CommandHandler() {

                @Override
                public boolean onHandleCommand(int aCmd, final String aText,
                                               final ContextualElement aContextualElement) {
                    boolean retVal = true;
                    // Rephrase from the menu also shows the first-use dialog until Pref records it
                    // as confirmed. The dialog is attached to the keyboard window through
                    // setDialogParams.
                    if (aCmd == 15) {
                        onRephrasePressed();
                        if (!Pref.getPref().getIsConfirmedRephraseDialog()) {
                            final Dialog alertDialog = RephraseFTUEDialog.build(getApplicationContext());
                            setDialogParams(alertDialog);
                            alertDialog.show();
                        }
                        BIEvents.sendAppToolsUsage("Rephrase", "KeyboardMenu");
                    } else if (aCmd == 16) {
                        switchToEmojiMode(true, true);
                    } else if (aCmd == 17 || aCmd == 20 || aCmd == 21) {
                        // The keyboard's settings, its languages and its smart typing screens.
                        Intent screen = new Intent(getService(), aCmd == 17 ? GingerIMESettings.class
                                : aCmd == 20 ? InputLanguageSelection.class : PrefScreenSmartWriting.class);
                        getService().startActivity(screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else if (aCmd == 22) {
                        retVal = openResizeKeyboard();
                    } else if (aCmd == 18) {
                        if (iGingerCandidateView != null) {
                            if (iGingerCandidateView.isBtnModesToggleEnabled()) {
                                if (iGingerCandidateView.isWPBarVisible()) {
                                    iGingerCandidateView.toggleCandidatesBarsFromHub();
                                }
                            } else {
                                ToastCentered.makeText(getApplicationContext(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Unknown commands fall back to the static settings handler, and the
                        // result is false when none is set.
                        retVal = false;
                        if (sSettingsCommandHandler != null) {
                            retVal = sSettingsCommandHandler.onHandleCommand(aCmd, aText, aContextualElement);
                        }
                    }
                    return retVal;
                
                }

            };
        }
        return iCommandHandler;

    }

    /**
     * Acts only while the input view is shown. Without a window token the URL is handed to
     * Utils.openWebUrl, and with one the in-keyboard dialog path is used.
     */
    private BroadcastReceiver                   iOpenWebViewDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            final String url = aIntent.getStringExtra("url");
            final String title = aIntent.getStringExtra("title");
            if (mService.isInputViewShown()) {
                View inputView = getInputView();
                IBinder windowToken = inputView != null ? inputView.getWindowToken() : null;
                if (windowToken == null) {
                    Utils.openWebUrl(getContext(), url);
                    
                } else {
                    openWebBrowserDialog(url, title, windowToken);
                }
            }
        }
        
    };
    
    private void openWebBrowserDialog(String aUrl, String aTitle,
                                      IBinder aWindowToken) {
        if (DBG) {
            String message = "WebviewDialog support was not included in this build. Please set Definitions.ENABLE_WEBVIEW_DIALOG_SUPPORT to true";
            Log.w(TAG, message);
            ToastCentered.makeText(getService(), message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns false when no dialog connector exists, and otherwise what the connector reports.
     */
    private boolean closeWebBrowserDialog(boolean aCloseService) {
        return this.iWebDialogServiceConnector == null ? false : this.iWebDialogServiceConnector.closeDialog(aCloseService);
    }

    final Context getContext() {
        return mService;
    }

    /**
     * Back first closes an open web dialog and is consumed when one was closed. Otherwise the base
     * class handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeWebBrowserDialog(false)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean switchPanelMode(boolean aOn, boolean aAndSetKeyboardMode) {
        boolean switched = super.switchPanelMode(aOn, aAndSetKeyboardMode);
        return switched;
    }
    
    @Override
    public void onInputViewKeyboardChanged(LatinKeyboard aLatinKeyboard) {
        // Symbol keyboards keep word prediction active even while the bar is hidden, and any other
        // keyboard or null clears that.
        boolean activeEvenWhenHidden = aLatinKeyboard != null ? aLatinKeyboard.isSymbolsKeyboard() : false;
        if (iGingerCandidateView != null) {
            iGingerCandidateView.forceActiveWordPredictionWhenHidden(activeEvenWhenHidden);    
        } else {
            if (DBG) Log.w(TAG, "calling onInputViewKeyboardChanged while iGingerCandidateView is null!");
        }
    }

  /**
   * Set for each editor in onStartInputView. It makes onKey replay selection updates for editors
   * that do not send them.
   */
  private boolean iEnableManualNotifyUpdateSelectionForThisEditor;

  private long iLastManualUpdateSelection;
  RunnableWrapper iBGRunnableWrapper = new RunnableWrapper();
  RunnableWrapper iUIRunnableWrapper = new RunnableWrapper();
  /**
   * The action of the dictionary download status broadcasts handled by the receiver below.
   */
  IntentFilter filterUL = new IntentFilter("org.draterio.pckeyboard.dictionary_status");
  /**
   * Reacts only to status updates for the dictionary of the current input language. The input
   * language is first mapped to its dictionary name. Start, done and stop are shown on whichever
   * bar is in use, and done on the candidate view also loads the dictionary from the local
   * dictionaries directory.
   */
  private BroadcastReceiver iDownloadProgressBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final String language = extras.getString("language");
            String status = extras.getString("status");
            
          if(status == null || iGingerCandidateView == null){
                return;
          }
          String inputLang = getInputLanguage();
          // map the input language to the language of its dictionary
          if (WPSettings.doesLanguageHaveDictionary(inputLang)) {
              inputLang = WPSettings.getDictionaryForLang(inputLang);
          }
          
          if (!language.equals(inputLang)) {
              Log.d(TAG, "langs does not match: " + language + ", " + inputLang);
              return;
          }
          if (DBG)
              Log.d(TAG, "got notification from DictionaryDownloadManager: " +
                    status + ", " + language );
          if(status.equals("start")){
              if(canShowDefaultWordPredication()){
                iDefaultWPCandidateView.showDownloadWPStart();
              }
              else{
                iGingerCandidateView.showWPDownloadStart();
              }
          }
      
          if(status.equals("done")){
              if(canShowDefaultWordPredication()){
                iDefaultWPCandidateView.showDefaultWP(true, language, false);
              }
              else{
                iGingerCandidateView.showWPDownloadDone();
                iGingerCandidateView.loadWordPredictionLang(language, DictionaryDownloadManager.getLocalDictionariesDirectoryForLanguage(getApplicationContext(), language), false);  
              }
          }
          if(status.equals("stop")){
              if(canShowDefaultWordPredication()){
                iDefaultWPCandidateView.showWPDownloadStop(language);
              }
              else{
                iGingerCandidateView.showWPDownloadStop(language);
              }
          }

        }
    }
};

  public GingerLatinIMEAdapter() {
  }

    /**
     * A snapshot of the editor text and selection. Candidate bounds of -1 mean no composing span.
     */
    public static class CachedTextContext {
        private static final String EmptyString = "";
        /**
         * A shared empty context that reset points to instead of allocating a new one.
         */
        private static final TextContext EmptyTextContext = new TextContext("", "", "");
        public TextContext textContext = CachedTextContext.EmptyTextContext;
        public String text = "";
        public int oldSelStart;
        public int oldSelEnd;
        public int newSelStart;
        public int newSelEnd;
        public int candidatesStart;
        public int candidatesEnd;
        public boolean hasData;
        public boolean updated;

        public CachedTextContext() {
            reset();
        }

        /**
         * Copies every field, and the text context is duplicated through its copy constructor
         * rather than shared.
         */
        public CachedTextContext(CachedTextContext aOther) {
            textContext = new TextContext(aOther.textContext);
            text = aOther.text;
            oldSelStart = aOther.oldSelStart;
            oldSelEnd = aOther.oldSelEnd;
            newSelStart = aOther.newSelStart;
            newSelEnd = aOther.newSelEnd;
            candidatesStart = aOther.candidatesStart;
            candidatesEnd = aOther.candidatesEnd;
            hasData = aOther.hasData;
            updated = aOther.updated;
        }

        /**
         * Clears the text, selection and candidate span and marks the snapshot as empty. The
         * updated flag keeps its value.
         */
        public void reset() {
            textContext = EmptyTextContext;
            text = "";
            oldSelStart = 0;
            oldSelEnd = 0;
            newSelStart = 0;
            newSelEnd = 0;
            candidatesStart = -1;
            candidatesEnd = -1;
            hasData = false;
        }
    }
}
