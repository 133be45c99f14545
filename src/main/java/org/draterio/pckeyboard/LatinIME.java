package org.draterio.pckeyboard;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.keyboard.EditorInfoEx;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.panel.GamePanel;
import com.evvofen.android.internal.panel.KeyboardPanelGroup;
import com.evvofen.android.internal.panel.KeyboardSearchPanel;
import com.evvofen.android.internal.panel.Panel;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.ginger.EmojisMainPanel;
import com.evvofen.android.internal.panel.ginger.GameHostPanel;
import com.evvofen.android.internal.panel.ginger.GamesGridPanel;
import com.evvofen.android.internal.panel.ginger.GifMainPanelActivity;
import com.evvofen.android.internal.panel.ginger.StickersMainPanel;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.wp.GingerAutoReplaceObject;
import com.evvofen.android.internal.wp.EmojiSearchResult;
import com.evvofen.android.internal.wp.PredictResult;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.android.internal.wp.WPHelper;
import com.evvofen.android.keyboard.simongame.SimonPanel;
import com.evvofen.combinedime.CombinedInputMethodInterface;
import com.evvofen.combinedime.CombinedInputMethodWrapper;
import com.evvofen.combinedime.InputMethodParentInterface;
import com.evvofen.panel.LinksPanel;
import com.evvofen.game.sliderpuzzle.PuzzlePanel;
import com.evvofen.panel.QuickSettingPanel;
import com.evvofen.widget.panel.StorePanel;
import com.evvofen.widget.settingdialog.KeyboardSettingsDialog;

import com.example.android.snake.SnakeGamePanel;
import com.gallara.android_2048.G2048GamePanel;
import com.yourname.copterclassic.CopterGamePanel;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.draterio.pckeyboard.ginger.CombinedInputMethodService;
import org.draterio.pckeyboard.ginger.DefaultWPCandidateView;
import org.draterio.pckeyboard.ginger.LatinThemes;
import org.draterio.pckeyboard.ginger.LocalStrings;
import org.draterio.pckeyboard.ginger.ResizeKeyboardView;
import org.draterio.pckeyboard.ginger.Test;
import org.draterio.pckeyboard.ginger.WPPDataHandler;
import renlevik.games.pong.PongGamePanel;

/**
 * The Latin keyboard's input logic, run by CombinedInputMethodService: the keys typed on the
 * keyboard view become text in the editor through its InputConnection. Letters are composed into
 * the word being typed (shown to the candidate bars, which may replace it with a suggestion),
 * separators commit it, shift and caps follow the editor's capitalisation, enter performs the
 * editor's action, and the emoji and Ginger zone panels take the keyboard's place on demand.
 * Subclasses fill in the candidate bars, swipes and auto-replace.
 */
public abstract class LatinIME extends CombinedInputMethodWrapper implements CombinedInputMethodInterface,
        LatinKeyboardBaseView.OnKeyboardActionListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = LatinIME.class.getSimpleName();

    public static final int ASCII_COMMA_ARABIC = 0x060C;

    static final int KEYCODE_ENTER = '\n';
    static final int KEYCODE_TAB = '\t';
    static final int KEYCODE_SPACE = ' ';
    static final int KEYCODE_MODE_CHANGE = -2;
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_VOICE = -102;
    static final int KEYCODE_F1 = -103;
    static final int KEYCODE_G_MENU = -106;
    static final int KEYCODE_ENTER_AS_EMOJI = -201;
    static final int KEYCODE_EMOJI_SEARCH_DONE = -203;
    static final int KEYCODE_NEXT = -204;
    static final int KEYCODE_DONE = -205;

    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_ON_ONE_CHAR = 1;
    private static final int SHIFT_CAPS_LOCKED = 4;

    private static final String WORD_SEPARATORS = " .,;:!?\n\t()[]{}<>\"'/@&*_+=|\\~`^\u060C";
    private static final String SENTENCE_SEPARATORS = ".?!";
    /** Backspace held this long starts deleting a word at a time. */
    private static final long SMART_DELETE_AFTER = 1500;
    /** The most emojis an emoji search shows. */
    private static final int EMOJI_SEARCH_RESULTS = 8;

    private static LatinIME sInstance;
    private static EmojisMainPanel sEmojiMainPanel;
    private static EmojisMainPanel sEmojiWhatsappMainPanel;
    private static long sMeasureKeyStart;
    private static int sMeasureKeyIndex = -1;

    protected static CommandHandler sSettingsCommandHandler;
    protected static String sHubResultText;
    protected static String sHubEditorId;
    protected static int sHubResultSelectionStart;
    protected static int sHubResultSelectionEnd;

    protected KeyboardSwitcher mKeyboardSwitcher;
    protected LanguageSwitcher mLanguageSwitcher;
    protected DictionaryDownloadManager mDictionaryDownloadManager;
    protected WPPDataHandler mWppDataHandler;
    protected DefaultWPCandidateView iDefaultWPCandidateView;
    protected LinearLayout mCandidateViewContainer;
    protected CommandHandler iCommandHandler;

    /** The input language, e.g. "en" or "fr_CA". */
    protected String mInputLocale;
    protected int mOrientation;

    protected final StringBuilder mComposing = new StringBuilder();
    private final WordComposer mWord = new WordComposer();
    protected boolean mPredicting;
    protected StringBuffer iComposingContext;
    protected String mBestWord;
    protected int mCurrentPrimaryKey;
    protected boolean onUpdateSelectionCalled;

    protected boolean mAutoReplaceOn;
    protected boolean mAutoSpaceOn;
    protected boolean mEmojiPredicitionOn;
    protected boolean mJustAddedAutoSpace;
    protected boolean iEnableWordPrediction;
    protected boolean iIsActionBarEnabled;
    private boolean mAutoCapOn;
    private boolean mAutoPunctuateOn;
    private boolean mVibrateOn;
    private int mVibrateDuration;
    private boolean mSoundOn;

    /** What the last auto-replace changed, for the candidate bar to undo it. */
    protected GingerAutoReplaceObject mAR = newAutoReplaceObject();
    private boolean mLastWordAutoReplaced;

    protected boolean iIsEditorResetComposingWhenCurserJumps;
    protected boolean iIsLGG2EmailApp;
    protected boolean iIsLGG3EmailApp;
    protected boolean iShouldTurnOffAutoReplace;
    protected long iDiscardCursorJumpUntil;

    protected boolean iSwipeJustEnded;
    protected boolean iSwipeTextCommited;
    protected long iSwipeTextCommitedLastTime;
    protected boolean ignoreFirstOnUpdateSelectionOnSwipeEnded;
    protected long iTimeStampOfKeyDown;
    protected long iLastKeyLockTime;

    protected boolean isLongPressOnBackspace;
    protected boolean isSmartDeleteOn;
    protected int smartDeleteCounter;
    protected int smartDeleteCurrentInterval;
    protected long lastSmartDeleteTime;
    protected final Handler smartDeleteHandler = new Handler(Looper.getMainLooper());

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mShiftState = SHIFT_OFF;
    private boolean mKeyUp = true;
    private long mBackspaceDownTime;
    private int mTesterStep;
    /** The keyboard edited the field since the last selection update. */
    private boolean mEditedByKeyboard;
    private boolean mCreated;
    private int mDisplayWidth;
    private CompletionInfo[] mCompletions;
    private KeyboardSettingsDialog mSettingsDialog;

    private PanelGroup mEmojiGroup;
    private Panel mEmojiGroupPanel;
    private Panel mGifPanel;
    /** The emoji and GIF panels' search, in the bars' place over the emoji search keys. */
    private final KeyboardSearchPanel mSearchPanel = new KeyboardSearchPanel();
    /** The search panel's field while it is shown: the keys type into it. */
    private InputConnection mSearchInput;
    private boolean mSearchingGifs;
    /** The emojis found for the words searched, under the search panel; a tap sends one. */
    private LinearLayout mEmojiResults;
    private final List<View> mBarsHiddenBySearch = new ArrayList<View>();
    private KeyboardPanelGroup mGingerZone;
    private Panel mCurrentPanel;
    private Panel mShownPanel;
    private GameHostPanel mGameHost;

    public static LatinIME getInstance() {
        return sInstance;
    }

    public static CommandHandler getsSettingsCommandHandler() {
        return sSettingsCommandHandler;
    }

    /** Chinese ("zh", "zh_TW", ...) is typed with its own candidate view. */
    public static boolean isChineseLocale(String aLanguage) {
        return aLanguage != null && aLanguage.toLowerCase().startsWith("zh");
    }

    /**
     * A short-message field with no action of its own gets an emoji key where enter is; enter
     * stays in the key's popup.
     */
    public static boolean shouldSetEnterAsEmoji(EditorInfo aInfo) {
        return aInfo != null && (aInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (aInfo.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
    }

    /**
     * The emoji panel is made as the service starts, once its onCreate is over (the panel reads
     * the keyboard theme, which needs the app's controller that the keyboard sets up there).
     */
    public static void createEmojiMainPanel(final CombinedInputMethodService aService) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sEmojiMainPanel = new EmojisMainPanel(aService, false);
            }
        });
    }

    /** The emoji panel drawn with the images WhatsApp shows, used in its editors; made as the other. */
    public static void createEmojiWhatsappMainPanel(final CombinedInputMethodService aService) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sEmojiWhatsappMainPanel = new EmojisMainPanel(aService, true);
            }
        });
    }

    /**
     * A keyboard as the keyboard shows it, outside the input method: the theme creator previews
     * its themes on it. The LatinKeyboardView is the one with id LatinkeyboardBaseView.
     */
    public static View generateSampleInputView(Context aContext) {
        KeyboardSwitcher switcher = new KeyboardSwitcher(aContext, new LanguageSwitcher(aContext), true);
        switcher.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0, null);
        return (View) switcher.getInputView().getParent();
    }

    /**
     * The bar above the keyboard in its sample form (its word-prediction bar, id
     * wordPredictionParent, shows sample words), for the theme creator's preview.
     */
    public static View generateSampleCandidateView(Context aContext) {
        GingerKeyboardSettings settings = new GingerKeyboardSettings();
        settings.setImeTextContext(new SampleTextContext());
        return new GingerCandidateView(aContext, settings, null, null, true);
    }

    /** The sample bar's text context: a preview, with no editor behind it. */
    private static class SampleTextContext implements GingerCandidateView.ImeTextContext {
        public void setCandidatesViewShownForGinger(boolean shown) {}
        public void setComposingText(String aPrior, String aAfter) {}
        public String getComposingText() { return null; }
        public String getDefaultToken() { return null; }
        public void refreshEmojiRecents() {}
        public int getLastKeyPressed() { return -1; }
        public boolean isCandidateShown() { return true; }
        public void openGingerZone() {}
        public void openRegistrationScreen(String aRegistrationSource, Runnable aOnSuccess) {}
        public boolean isKeyboardShown() { return false; }
        public String getEditorId() { return ""; }
        public void openRephrase() {}
        public void setRephraseButtonState(boolean enabled, boolean ftueAllowed) {}
        public String getInputLocale(InputMethodService aIms) { return null; }
    }

    /** The keyboard tester times the key with this index from now until it is handled. */
    public static void startMeasureKeyDurationWithKeyIndex(int aIndex) {
        sMeasureKeyIndex = aIndex;
        sMeasureKeyStart = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- life cycle

    public void onCreate(InputMethodService aService) {
        mService = aService;
        sInstance = this;
        LatinThemes.init(this);
        LocalStrings.setContext(aService);
        mOrientation = getResources().getConfiguration().orientation;
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mLanguageSwitcher = new LanguageSwitcher(aService);
        mInputLocale = mLanguageSwitcher.getInputLanguage();
        mKeyboardSwitcher = new KeyboardSwitcher(aService, mLanguageSwitcher);
        mDictionaryDownloadManager = new DictionaryDownloadManager(aService, this,
                new DictionaryDownloadManager.DictionaryDownloadManagerListener() {
                    @Override
                    public void onDictionaryLoaded(final String aLang, String aMainDict) {
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (aLang.equals(WPSettings.getDictionaryForLang(mInputLocale)) || aLang.equals(mInputLocale)) {
                                    loadWordPrediction();
                                }
                            }
                        });
                    }
                });
        if (aService instanceof CombinedInputMethodService) {
            ((CombinedInputMethodService) aService).addOnKeyboardUsageListener(mDictionaryDownloadManager);
        }
        // The languages screen and the bars ask for a language's dictionary, or to stop its download.
        IntentFilter downloads = new IntentFilter(Definitions.DOWNLOAD_LANGUAGE);
        downloads.addAction(Definitions.STOP_DOWNLOAD_LANGUAGE);
        aService.registerReceiver(mDownloadLanguageReceiver, downloads);
        mSearchPanel.onKeyboardCreate(aService);
        mSearchPanel.setEventsHandler(new KeyboardSearchPanel.Events() {
            @Override
            public void onDeleteSearch() {
                searchEmojis();
            }

            @Override
            public void onExitSearch() {
                switchToEmojiMode(true, false);
            }
        });
        BroadcastUtils.registerToOnEmojiSearchButton(aService, mSearchButtonReceiver);
        BroadcastUtils.registerToOnGifSearchButton(aService, mSearchButtonReceiver);
        // A theme chosen in the app (store, theme creator, T-Me) releases the pictures of the one before.
        ThemeProvider.setOnThemeChangedListner(new ThemeProvider.OnThemeChangedListner() {
            @Override
            public void onThemeChanged() {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onKeyboardThemeChanged();
                    }
                });
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aService);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadSettings(prefs);
        mCreated = true;
    }

    /** The keys and the bars are made again with the new theme's pictures, the window's background is drawn anew and the emoji panels take its icons. */
    private void onKeyboardThemeChanged() {
        CombinedInputMethodService.needToGenerateThemeDrawable();
        mKeyboardSwitcher.reloadKeyboards();
        initCandidateViewer(true);
        mService.setCandidatesView(onCreateCandidatesView());
        for (EmojisMainPanel emojis : new EmojisMainPanel[] { sEmojiMainPanel, sEmojiWhatsappMainPanel }) {
            if (emojis != null) {
                emojis.onThemeChanged();
            }
        }
    }

    @Override
    public boolean isReady() {
        return mCreated;
    }

    private final BroadcastReceiver mDownloadLanguageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            if (Definitions.DOWNLOAD_LANGUAGE.equals(aIntent.getAction())) {
                mDictionaryDownloadManager.addDownloadRequest(aIntent.getStringExtra("language"));
            } else {
                mDictionaryDownloadManager.stopDownloadByLang(aIntent.getStringExtra("language"));
            }
        }
    };

    /** The emoji and GIF panels' search buttons open the search (the GIF one with the text to search again). */
    private final BroadcastReceiver mSearchButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            openSearch(aIntent.hasExtra("text"), aIntent.getStringExtra("text"));
        }
    };

    @Override
    public void onDestroy() {
        ThemeProvider.setOnThemeChangedListner(null);
        mService.unregisterReceiver(mDownloadLanguageReceiver);
        mDictionaryDownloadManager.onDestroy();
        BroadcastUtils.unregisterLocal(mService, mSearchButtonReceiver);
        PreferenceManager.getDefaultSharedPreferences(mService).unregisterOnSharedPreferenceChangeListener(this);
        if (mService instanceof CombinedInputMethodService) {
            ((CombinedInputMethodService) mService).removeOnKeyboardUsageListener(mDictionaryDownloadManager);
        }
        smartDeleteHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        switchPanelMode(false, false);
        mSearchPanel.onKeyboardDestroy();
        closeKeyboardSettingsOnWindowHidden();
        mCreated = false;
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public InputMethodService getService() {
        return mService;
    }

    @Override
    public View onCreateInputView() {
        final LatinKeyboardView inputView = (LatinKeyboardView) mKeyboardSwitcher.getInputView();
        inputView.setOnKeyboardActionListener(this);
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View aView, MotionEvent aEvent) {
                int action = aEvent.getActionMasked();
                mKeyUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
                if (Test.isInit()) {
                    Test.getInstance().onTouchEvent(aEvent);
                }
                return false;
            }
        });
        if (mKeyboardSwitcher.getCurrentKeyboard() == null) {
            mKeyboardSwitcher.setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0, null);
        }
        return inputView;
    }

    /**
     * The bars above the keys: the candidate bar of the subclass (corrections, predictions and
     * the action bar) over the default word-prediction bar; one of them shows at a time.
     */
    @Override
    public View onCreateCandidatesView() {
        if (mCandidateViewContainer == null) {
            mCandidateViewContainer = new LinearLayout(mService);
            mCandidateViewContainer.setOrientation(LinearLayout.VERTICAL);
            iDefaultWPCandidateView = new DefaultWPCandidateView(mService, getLocalCommandHandler());
            iDefaultWPCandidateView.setService(this);
            iDefaultWPCandidateView.setVisibility(View.GONE);
            mEmojiResults = new LinearLayout(mService);
            mEmojiResults.setVisibility(View.GONE);
        }
        mCandidateViewContainer.removeAllViews();
        View candidateView = initCandidateViewer(false);
        if (candidateView != null) {
            ViewUtils.removeFromParent(candidateView);
            mCandidateViewContainer.addView(candidateView);
        }
        mCandidateViewContainer.addView(iDefaultWPCandidateView);
        mSearchPanel.onCreateCandidateView(mService);
        ViewUtils.removeFromParent(mSearchPanel.getView());
        mCandidateViewContainer.addView(mSearchPanel.getView());
        mSearchPanel.hide();
        mCandidateViewContainer.addView(mEmojiResults);
        ViewUtils.removeFromParent(mCandidateViewContainer);
        return mCandidateViewContainer;
    }

    /** The Latin keyboard has no input method interface of its own; the service makes it. */
    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return null;
    }

    @Override
    public void onInitializeInterface() {
        int width = getResources().getDisplayMetrics().widthPixels;
        if (width != mDisplayWidth) {
            mDisplayWidth = width;
            mKeyboardSwitcher.reloadKeyboards();
        }
    }

    @Override
    public void onBindInput() {
    }

    @Override
    public void onUnbindInput() {
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        if (!restarting) {
            resetComposing(true);
        }
        mJustAddedAutoSpace = false;
    }

    /** Shows the layout the editor asks for, in the current language, with its action on enter. */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        if (attribute == null) {
            attribute = new EditorInfo();
        }
        switchPanelMode(false, false);
        // The keyboard's window shows the theme's background behind the bars and the keys.
        CombinedInputMethodService.setMainWindowTheme(mService);
        String language = mLanguageSwitcher.getInputLanguage();
        if (!language.equals(mInputLocale)) {
            String from = mInputLocale;
            mInputLocale = language;
            onLanguageChanged(from, language);
        }
        loadSettings(PreferenceManager.getDefaultSharedPreferences(mService));
        if (!restarting) {
            resetComposing(true);
            mLastWordAutoReplaced = false;
        }
        mCompletions = null;
        mShiftState = SHIFT_OFF;
        mKeyboardSwitcher.setKeyboardMode(keyboardModeOf(attribute), attribute.imeOptions, attribute);
        LatinKeyboard keyboard = getLatinKeyboard();
        if (keyboard != null) {
            keyboard.setVoiceMode(hasVoiceButton(), findVoiceInputMethod() != null);
        }
        updateShiftKeyState(attribute, true);
        updateCorrectionMode();
        if (iDefaultWPCandidateView != null && !isGingerWordPredicationActive()) {
            if (canShowDefaultWordPredication()) {
                iDefaultWPCandidateView.turnOnWP(true);
                iDefaultWPCandidateView.setVisibility(View.VISIBLE);
                iDefaultWPCandidateView.showDefaultWP(hasDictionaryForCurrentLanguage(), mInputLocale,
                        mDictionaryDownloadManager.isDictionaryBeingDownloaded(mInputLocale));
            } else {
                checkToShowDefaultWPBarWithAB();
            }
        }
        if (mCandidateViewContainer != null) {
            mService.setCandidatesViewShown(isCandidateBarAllowed(attribute));
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && mPredicting) {
            ic.finishComposingText();
        }
        resetComposing(true);
        smartDeleteHandler.removeCallbacksAndMessages(null);
        isSmartDeleteOn = false;
        switchPanelMode(false, false);
    }

    @Override
    public void onFinishInput() {
        resetComposing(true);
        mJustAddedAutoSpace = false;
    }

    @Override
    public void onWindowShown() {
        mKeyUp = true;
    }

    @Override
    public void onWindowHidden() {
        switchPanelMode(false, false);
    }

    /** Closes what the keyboard opened over itself before its window goes. */
    @Override
    public void hideWindow() {
        closeKeyboardSettingsOnWindowHidden();
        switchPanelMode(false, false);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        if (conf.orientation != mOrientation) {
            mOrientation = conf.orientation;
            commitTyped(getCurrentInputConnection(), true);
            switchPanelMode(false, false);
            mKeyboardSwitcher.reloadKeyboards();
        }
    }

    /** In landscape on a phone the editor may take the screen above the keyboard. */
    @Override
    public boolean onEvaluateFullscreenMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !Utils.isTabletLarge(mService);
    }

    @Override
    public boolean onEvaluateInputViewShown(boolean bVal) {
        return bVal;
    }

    @Override
    public boolean setCandidatesViewShown(boolean shown) {
        return false;
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
    }

    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
    }

    /** Back closes an open panel instead of the keyboard. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mShownPanel != null && mService.isInputViewShown()) {
            switchPanelMode(false, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** The completions an editor offers (e.g. an auto-complete field) go to the default bar. */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        mCompletions = completions;
        if (iDefaultWPCandidateView != null && completions != null) {
            List<CharSequence> texts = new ArrayList<CharSequence>();
            for (CompletionInfo info : completions) {
                if (info != null && info.getText() != null) {
                    texts.add(info.getText());
                }
            }
            iDefaultWPCandidateView.setSuggestions(texts, true, true, true);
        }
    }

    @Override
    public void onExtractedCursorMovement(int dx, int dy) {
        if (mPredicting) {
            commitTyped(getCurrentInputConnection(), true);
        }
    }

    @Override
    public void onExtractedTextClicked() {
        if (mPredicting) {
            commitTyped(getCurrentInputConnection(), true);
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        onUpdateSelectionCalled = true;
        // A cursor the user moved (not an edit of the keyboard) loses the auto space and the undo
        // of the last auto-replace.
        if (!mEditedByKeyboard && (newSelStart != oldSelStart || newSelEnd != oldSelEnd)) {
            mJustAddedAutoSpace = false;
            mLastWordAutoReplaced = false;
        }
        mEditedByKeyboard = false;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        fout.println("LatinIME state:");
        fout.println("  input language=" + mInputLocale);
        fout.println("  composing=\"" + mComposing + "\" predicting=" + mPredicting);
        fout.println("  shift=" + mShiftState + " autoReplace=" + mAutoReplaceOn + " autoSpace=" + mAutoSpaceOn);
        fout.println("  panel=" + (mShownPanel == null ? "none" : mShownPanel.getClass().getSimpleName()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        loadSettings(prefs);
        if ("selected_languages".equals(key) || "input_language".equals(key)) {
            mLanguageSwitcher.loadLocales();
            changeLanguage(mLanguageSwitcher.getInputLanguage());
        } else if ("enable_extra_row_of_numbers".equals(key) || "pref_keyboard_layout".equals(key)
                || PREF_KEYBOARD_HEIGHT.equals(key)) {
            mKeyboardSwitcher.reloadKeyboards();
        }
    }

    // ---------------------------------------------------------------- keys

    @Override
    public void onPress(int primaryCode) {
        iTimeStampOfKeyDown = System.currentTimeMillis();
        mKeyUp = false;
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            mBackspaceDownTime = iTimeStampOfKeyDown;
        }
        performKeyFeedback();
    }

    @Override
    public void onText(CharSequence text) {
        mEditedByKeyboard = true;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        ic.beginBatchEdit();
        commitTyped(ic, true);
        ic.commitText(text, 1);
        ic.endBatchEdit();
        mJustAddedAutoSpace = false;
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
    }

    /** One key typed on the keyboard view: its code, then the codes of the keys near the touch. */
    @Override
    public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
        mCurrentPrimaryKey = primaryCode;
        mEditedByKeyboard = true;
        onUserKeyboardInteraction();
        if (primaryCode != Keyboard.KEYCODE_DELETE) {
            isLongPressOnBackspace = false;
        }
        switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
            handleBackspace();
            break;
        case Keyboard.KEYCODE_SHIFT:
            handleShift();
            break;
        case KEYCODE_MODE_CHANGE:
            commitTyped(getCurrentInputConnection(), true);
            mKeyboardSwitcher.toggleSymbols();
            mShiftState = SHIFT_OFF;
            updateShiftKeyState(getCurrentInputEditorInfo(), false);
            break;
        case KEYCODE_OPTIONS:
        case KEYCODE_F1:
            launchKeyboardSettingsDialog(null);
            break;
        case KEYCODE_VOICE:
            startVoiceInput();
            break;
        case KEYCODE_G_MENU:
            if (!runKeyboardTester()) {
                onGMenuPressed();
            }
            break;
        case KEYCODE_ENTER_AS_EMOJI:
        case KEYCODE_EMOJI_SEARCH_DONE:
            // The search's done key: back to its panel, a GIF search's with the GIFs found.
            boolean gifSearch = mSearchInput != null && mSearchingGifs;
            switchToEmojiMode(true, false);
            if (gifSearch) {
                showGifSearch(mSearchPanel.getText());
            }
            break;
        case KEYCODE_NEXT:
            performEditorAction(EditorInfo.IME_ACTION_NEXT);
            break;
        case KEYCODE_DONE:
            performEditorAction(EditorInfo.IME_ACTION_DONE);
            break;
        case KEYCODE_TAB:
            commitTyped(getCurrentInputConnection(), true);
            sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
            break;
        case KEYCODE_ENTER:
            handleEnter();
            break;
        default:
            if (primaryCode == KEYCODE_SPACE && isLanguageSwitchGesture()) {
                break;
            }
            if (primaryCode > 0 && isWordSeparator((char) primaryCode)) {
                handleSeparator(primaryCode);
            } else if (primaryCode > 0) {
                handleCharacter(primaryCode, keyCodes);
            }
            break;
        }
        if (mSearchInput != null) {
            searchEmojis();
        }
        if (sMeasureKeyIndex >= 0 && Test.isInit()) {
            Test.getInstance().onFinishedHandleKey(System.currentTimeMillis() - sMeasureKeyStart, sMeasureKeyIndex,
                    (char) primaryCode);
            sMeasureKeyIndex = -1;
        }
    }

    /** A drag on the space bar past its threshold moves to the next or previous language. */
    private boolean isLanguageSwitchGesture() {
        LatinKeyboard keyboard = getLatinKeyboard();
        if (keyboard == null || !keyboard.isSwitchingLanguage()) {
            return false;
        }
        int direction = keyboard.getLanguageChangeDirection();
        if (direction == 0) {
            return true;
        }
        commitTyped(getCurrentInputConnection(), true);
        if (direction > 0) {
            mLanguageSwitcher.next();
        } else {
            mLanguageSwitcher.prev();
        }
        changeLanguage(mLanguageSwitcher.getInputLanguage());
        return true;
    }

    private void changeLanguage(String aLanguage) {
        if (aLanguage.equals(mInputLocale)) {
            return;
        }
        String from = mInputLocale;
        mInputLocale = aLanguage;
        mKeyboardSwitcher.reloadKeyboards();
        onLanguageChanged(from, aLanguage);
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
    }

    /**
     * The word prediction of the new language is loaded, its dictionary downloaded first when
     * this device has none. Japanese goes to the service's Japanese input method.
     */
    protected void onLanguageChanged(String aFromInputLocale, String aToInputLocale) {
        if ("ja".equals(aToInputLocale) && mService instanceof InputMethodParentInterface) {
            ((InputMethodParentInterface) mService).setJapanese();
        }
        loadWordPrediction();
    }

    private void loadWordPrediction() {
        if (WPSettings.doesLanguageHaveDictionary(mInputLocale)) {
            // A dictionary that is already in its folder (English, which the word prediction
            // service copies there from the app) counts as downloaded.
            mDictionaryDownloadManager.checkIfDictionaryAlreadyRegistered(mInputLocale);
            if (!DictionaryDownloadManager.dictionaryExists(mService, mInputLocale)) {
                mDictionaryDownloadManager.addDownloadRequest(mInputLocale);
            }
            switchGingerWordPrediction(mInputLocale,
                    DictionaryDownloadManager.getLocalDictionariesDirectoryForLanguage(mService, mInputLocale));
        }
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (mLastWordAutoReplaced) {
            mLastWordAutoReplaced = false;
        }
        if (mShiftState != SHIFT_OFF && Character.isLowerCase(primaryCode)) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        mJustAddedAutoSpace = false;
        if (isShiftMod() && shouldSendKeyCharOnModifiedKeyDownUp()) {
            // Some apps take a shifted character only as a key, not as composed text.
            commitTyped(ic, true);
            mService.sendKeyChar((char) primaryCode);
        } else if (Character.isLetterOrDigit(primaryCode) && isPredictionOn()) {
            if (!mPredicting) {
                mPredicting = true;
                mComposing.setLength(0);
                mWord.reset();
                iComposingContext = null;
            }
            mWord.add(primaryCode, keyCodes);
            composing_AppendChar(primaryCode);
        } else {
            commitTyped(ic, true);
            commitText(new String(Character.toChars(primaryCode)), 1);
        }
        if (mShiftState == SHIFT_ON_ONE_CHAR) {
            setShiftState(SHIFT_OFF);
        }
        predictForBar();
    }

    /**
     * A separator ends the word being typed: it may be auto-replaced first, a space that the
     * keyboard added moves after a punctuation mark, and two spaces after a word become ". ".
     */
    private void handleSeparator(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        ic.beginBatchEdit();
        boolean replaced = false;
        if (mPredicting) {
            String typed = mComposing.toString();
            if (primaryCode == KEYCODE_SPACE && mAutoReplaceOn && !iShouldTurnOffAutoReplace && mSearchInput == null && pickDefaultSuggestion()) {
                replaced = checkForAutoReplace(true, mBestWord, false, false, typed);
            }
            if (!replaced) {
                commitTyped(ic, true);
            }
        } else if (mLastWordAutoReplaced && primaryCode != KEYCODE_SPACE) {
            addCharToAutoReplaceRevertWord((char) primaryCode);
        }
        CharSequence before = ic.getTextBeforeCursor(2, 0);
        boolean afterSpace = before != null && before.length() > 0 && before.charAt(before.length() - 1) == ' ';
        if (primaryCode == KEYCODE_SPACE && mAutoPunctuateOn && !mJustAddedAutoSpace && afterSpace
                && before.length() == 2 && Character.isLetterOrDigit(before.charAt(0))) {
            // Two spaces after a word: a period and a space.
            ic.deleteSurroundingText(1, 0);
            commitText(". ", 1);
            if (mLastWordAutoReplaced) {
                updateAutoReplaceOnDoubleSpace();
            }
        } else if (mJustAddedAutoSpace && afterSpace && (primaryCode == ',' || SENTENCE_SEPARATORS.indexOf(primaryCode) >= 0)) {
            // The space the keyboard added after a word goes after the punctuation mark.
            ic.deleteSurroundingText(1, 0);
            commitText(String.valueOf((char) primaryCode) + " ", 1);
        } else {
            commitText(String.valueOf((char) primaryCode), 1);
        }
        ic.endBatchEdit();
        mJustAddedAutoSpace = false;
        if (!replaced) {
            mLastWordAutoReplaced = false;
        }
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
        predictForBar();
    }

    /**
     * Enter ends the word and performs the editor's action (go, search, send, or the action an
     * app names), or starts a new line where the editor has none.
     */
    private void handleEnter() {
        InputConnection ic = getCurrentInputConnection();
        commitTyped(ic, true);
        mJustAddedAutoSpace = false;
        int preferred = getPreferredImeAction();
        if (preferred != 0 && ic != null) {
            ic.performEditorAction(preferred);
        } else {
            mService.sendKeyChar('\n');
        }
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
    }

    private void performEditorAction(int aAction) {
        InputConnection ic = getCurrentInputConnection();
        commitTyped(ic, true);
        if (ic != null) {
            int preferred = getPreferredImeAction();
            ic.performEditorAction(preferred != 0 ? preferred : aAction);
        }
    }

    /**
     * Undoes what the keyboard just did if it can (a swipe, an auto-replace), else deletes the
     * last typed letter of the word, or the character or selection before the cursor. Held down,
     * it goes on a word at a time.
     */
    private void handleBackspace() {
        if (isSmartDeleteOn) {
            return;
        }
        if (!isKeyUp() && mBackspaceDownTime > 0 && System.currentTimeMillis() - mBackspaceDownTime > SMART_DELETE_AFTER) {
            isLongPressOnBackspace = true;
            commitTyped(getCurrentInputConnection(), true);
            deleteTextOnLongPress();
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        mJustAddedAutoSpace = false;
        if (iSwipeJustEnded) {
            // The swiped word goes as a whole, once it is in the field.
            if (!isSwipeTextWaitingToBeCommited()) {
                handleBackspaceOnSwipe();
            }
            return;
        }
        if (!mPredicting && willRevertAutoreplaceOnBackspace()) {
            lockBackspaceReplace(true);
            if (revertAutoReplace()) {
                return;
            }
            lockBackspaceReplace(false);
        }
        if (mPredicting && mComposing.length() > 0) {
            composing_DeleteChar();
        } else {
            CharSequence selected = ic.getSelectedText(0);
            if (selected != null && selected.length() > 0) {
                ic.commitText("", 1);
            } else {
                CharSequence before = ic.getTextBeforeCursor(2, 0);
                int count = before != null && before.length() == 2 && Character.isSurrogatePair(before.charAt(0), before.charAt(1)) ? 2 : 1;
                ic.deleteSurroundingText(count, 0);
            }
        }
        mLastWordAutoReplaced = false;
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
        predictForBar();
    }

    /**
     * On letters: off, then on for one letter, then caps lock, then off again. On symbols: to
     * the other symbols.
     */
    private void handleShift() {
        if (mKeyboardSwitcher.toggleSymbolsShift()) {
            return;
        }
        setShiftState(mShiftState == SHIFT_OFF ? SHIFT_ON_ONE_CHAR
                : mShiftState == SHIFT_ON_ONE_CHAR ? SHIFT_CAPS_LOCKED : SHIFT_OFF);
    }

    private void setShiftState(int aState) {
        int old = mShiftState;
        mShiftState = aState;
        Keyboard keyboard = getKeyboard();
        if (keyboard != null) {
            keyboard.setShiftState(aState);
            mKeyboardSwitcher.getInputView().invalidateAllKeys();
        }
        if (old != aState) {
            onShiftStateChanged(old, aState);
        }
    }

    protected boolean isShiftMod() {
        return mShiftState != SHIFT_OFF;
    }

    /**
     * Shift for one letter where the editor starts a sentence (or, aUseEditorOnly false, after a
     * sentence end and a space), unless caps lock is on or capitals are off.
     */
    protected void updateShiftKeyState(EditorInfo attribute, boolean aUseEditorOnly) {
        if (mShiftState == SHIFT_CAPS_LOCKED || attribute == null) {
            return;
        }
        LatinKeyboard keyboard = getLatinKeyboard();
        if (keyboard == null || keyboard.isSymbolsKeyboard()) {
            return;
        }
        boolean caps = false;
        InputConnection ic = getCurrentInputConnection();
        if (mAutoCapOn && mLanguageSwitcher.allowAutoCap() && ic != null && attribute.inputType != InputType.TYPE_NULL) {
            caps = ic.getCursorCapsMode(attribute.inputType) != 0;
            if (!caps && !aUseEditorOnly && (attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0) {
                CharSequence before = ic.getTextBeforeCursor(2, 0);
                caps = before != null && before.length() == 2 && before.charAt(1) == ' '
                        && SENTENCE_SEPARATORS.indexOf(before.charAt(0)) >= 0;
            }
        }
        setShiftState(caps ? SHIFT_ON_ONE_CHAR : SHIFT_OFF);
    }

    public boolean isWordSeparator(char aChar) {
        return WORD_SEPARATORS.indexOf(aChar) >= 0;
    }

    /** The backspace key is not held down now. */
    protected boolean isKeyUp() {
        return mKeyUp;
    }

    // ---------------------------------------------------------------- composing

    /** Words are composed (and offered to the bars) except in passwords, numbers and fields without text. */
    private boolean isPredictionOn() {
        EditorInfo info = getCurrentInputEditorInfo();
        if (info == null || (info.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return false;
        }
        return !EditorInfoEx.checkIsPasswordField(info)
                && (info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;
    }

    protected void composing_AppendChar(int primaryCode) {
        mComposing.appendCodePoint(primaryCode);
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setComposingText(mComposing, 1);
        }
    }

    protected void composing_DeleteChar() {
        int length = mComposing.length();
        int count = length >= 2 && Character.isSurrogatePair(mComposing.charAt(length - 2), mComposing.charAt(length - 1)) ? 2 : 1;
        mComposing.setLength(length - count);
        mWord.deleteLast();
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        if (mComposing.length() > 0) {
            ic.setComposingText(mComposing, 1);
        } else {
            ic.commitText("", 1);
            mPredicting = false;
        }
    }

    /** The word being typed becomes aText, shown as composing in the editor. */
    protected void composing_SetText(String aText) {
        mComposing.setLength(0);
        mComposing.append(aText);
        mWord.reset();
        for (int i = 0; i < aText.length(); i++) {
            mWord.add(aText.charAt(i), null);
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setComposingText(mComposing, 1);
        }
    }

    /** Commits the word being typed as it is. */
    protected void commitTyped(InputConnection ic, boolean aManual) {
        if (mPredicting) {
            mPredicting = false;
            if (mComposing.length() > 0 && ic != null) {
                ic.commitText(mComposing, 1);
            }
            mComposing.setLength(0);
            mWord.reset();
            iComposingContext = null;
        }
    }

    /**
     * Forgets the word being typed; aFinishedInEditor tells that the editor already ended its
     * composing, else it is asked to.
     */
    protected void resetComposing(boolean aFinishedInEditor) {
        boolean wasPredicting = mPredicting;
        mPredicting = false;
        mComposing.setLength(0);
        mWord.reset();
        iComposingContext = null;
        if (!aFinishedInEditor && wasPredicting) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    public void commitText(String text, int newCursorPosition) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, newCursorPosition);
        }
    }

    /**
     * The editor's cursor left the word being typed (a tap elsewhere): the word stays as it is
     * and typing starts a new one. Editors that end composing themselves only need forgetting it.
     */
    protected void stopComposingIfCursorJumped(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        if (!mPredicting || System.currentTimeMillis() < iDiscardCursorJumpUntil) {
            return;
        }
        boolean inWord = candidatesStart >= 0 && newSelStart == newSelEnd && newSelStart == candidatesEnd;
        if (!inWord && (newSelStart != oldSelStart || newSelEnd != oldSelEnd)) {
            resetComposing(iIsEditorResetComposingWhenCurserJumps);
        }
    }

    /**
     * The user picked a suggestion (or a completion of the editor): it replaces the word being
     * typed, followed by a space when auto-spacing is on.
     */
    public void pickSuggestionManually(int aIndex, String aText, String aToken) {
        mEditedByKeyboard = true;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || aText == null) {
            return;
        }
        if (mCompletions != null && aIndex >= 0 && aIndex < mCompletions.length
                && aText.equals(String.valueOf(mCompletions[aIndex].getText()))) {
            ic.commitCompletion(mCompletions[aIndex]);
            resetComposing(true);
            return;
        }
        ic.beginBatchEdit();
        if (mPredicting) {
            ic.commitText(aText, 1);
            resetComposing(true);
        } else {
            CharSequence before = ic.getTextBeforeCursor(aText.length() + 1, 0);
            if (before != null && before.length() > 0 && !isWordSeparator(before.charAt(before.length() - 1))) {
                ic.commitText(" ", 1);
            }
            ic.commitText(aText, 1);
        }
        if (mAutoSpaceOn) {
            ic.commitText(" ", 1);
            mJustAddedAutoSpace = true;
        }
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo(), false);
        predictForBar();
    }

    /**
     * The suggestion the bar offers in place of the word typed, in mBestWord; whether there is
     * one other than the word itself.
     */
    protected boolean pickDefaultSuggestion() {
        return mBestWord != null && mBestWord.length() > 0 && !mBestWord.equals(mComposing.toString());
    }

    /**
     * Replaces the typed word with aReplacement (mBestWord when null): the word being composed,
     * or else the typed word right before the cursor. A space follows when aAddSpace; aByEnter
     * tells the replace came with enter. What changed is kept in mAR so a backspace can undo it.
     */
    protected boolean checkForAutoReplace(boolean aAllowed, String aReplacement, boolean aByEnter, boolean aAddSpace,
            String aTypedWord) {
        String replacement = aReplacement != null ? aReplacement : mBestWord;
        InputConnection ic = getCurrentInputConnection();
        if (!aAllowed || ic == null || replacement == null || aTypedWord == null || aTypedWord.length() == 0
                || replacement.equals(aTypedWord)) {
            return false;
        }
        String textBefore = KeyboardController.getInstance().getCachedInputConnection().getEntireText();
        int cursor = KeyboardController.getInstance().getUpdateSelectionParams().getCursorPos();
        ic.beginBatchEdit();
        if (mPredicting) {
            ic.setComposingText(replacement, 1);
            ic.finishComposingText();
            resetComposing(true);
        } else {
            CharSequence before = ic.getTextBeforeCursor(aTypedWord.length(), 0);
            if (before == null || !aTypedWord.contentEquals(before)) {
                ic.endBatchEdit();
                return false;
            }
            ic.deleteSurroundingText(aTypedWord.length(), 0);
            ic.commitText(replacement, 1);
        }
        if (aAddSpace) {
            ic.commitText(" ", 1);
        }
        ic.endBatchEdit();
        mAR = newAutoReplaceObject();
        mAR.mLastAutoReplaceSuggestion = replacement;
        mAR.mLastAutoReplaceTokenBefore = aTypedWord;
        mAR.mCurrentToken = aTypedWord;
        mAR.mLastAutoReplaceTextBeforeReplace = textBefore;
        mAR.mLastAutoReplaceBeforeCursorEnd = cursor;
        mAR.mLastAutoReplaceAfterCursorEnd = cursor - aTypedWord.length() + replacement.length() + (aAddSpace ? 1 : 0);
        mAR.mLastAutoReplaceHasSpaceAtEnd = aAddSpace;
        mAR.mLastAutoReplaceEnter = aByEnter;
        mAR.mAutoReplaceJustAdded = true;
        mLastWordAutoReplaced = true;
        return true;
    }

    private static GingerAutoReplaceObject newAutoReplaceObject() {
        return new GingerAutoReplaceObject(null, null, null, null, -1, -1, false, "", "", false, false, false, false);
    }

    protected void setSwipeEnded(boolean aEnded) {
        iSwipeJustEnded = aEnded;
    }

    /**
     * Suggestions for the text before the cursor; the subclass may ask its own bar instead.
     */
    public void predict(String aText, KeyboardSwipeInfo aSwipeInfo, WPConnector.OnGetSuggestionsListener aListener) {
        WPConnector.getInstance().getSuggestions(aText, aSwipeInfo, mInputLocale, aListener);
    }

    /**
     * The bar that predicts shows the suggestions for the text before the cursor: the subclass's
     * own bar, also as soon as a word ends (it capitalizes the words of one begun with shift until
     * it predicts with nothing composed), else the default bar.
     */
    private void predictForBar() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(1000, 0);
        if (isGingerWordPredicationActive()) {
            predict(before == null ? "" : before.toString(), null, null);
            return;
        }
        if (iDefaultWPCandidateView == null || !canShowDefaultWordPredication()) {
            return;
        }
        predict(before == null ? "" : before.toString(), null, new WPConnector.OnGetSuggestionsListener() {
            @Override
            public void onGetSuggestions(PredictResult aPredictResult) {
                List<CharSequence> texts = new ArrayList<CharSequence>();
                mBestWord = null;
                if (aPredictResult != null && aPredictResult.suggestions() != null) {
                    for (ISuggestion suggestion : aPredictResult.suggestions()) {
                        texts.add(suggestion.text());
                        if (mBestWord == null && suggestion.autoReplace()) {
                            mBestWord = suggestion.text();
                        }
                    }
                }
                iDefaultWPCandidateView.setSuggestions(texts, false, false, !texts.isEmpty());
            }
        });
    }

    /** Word prediction is on in the settings. */
    protected boolean isWordPredictionEnabled() {
        return iEnableWordPrediction;
    }

    /** The default bar may show predictions: they are on and the language has them. */
    protected boolean canShowDefaultWordPredication() {
        return iDefaultWPCandidateView != null && isWordPredictionEnabled() && isWPCurrentInputLocale();
    }

    protected boolean hasDictionaryForCurrentLanguage() {
        return DictionaryDownloadManager.dictionaryExists(mService, mInputLocale);
    }

    protected boolean isWPCurrentInputLocale() {
        return WPSettings.doesLanguageHaveDictionary(mInputLocale);
    }

    protected boolean isChineseCurrentInputLocale() {
        return isChineseLocale(mInputLocale);
    }

    protected boolean isEnglishCurrentInputLocale() {
        return mInputLocale != null && mInputLocale.startsWith("en");
    }

    /** The editor is one of this app's own. */
    protected boolean isInsideGingerPage() {
        EditorInfo info = getCurrentInputEditorInfo();
        return info != null && info.packageName != null && info.packageName.equals(Definitions.GINGER_APP_PACKAGE_NAME);
    }

    /** Settings turn auto-replace off, and so does a field for addresses. */
    protected void updateCorrectionMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        mAutoReplaceOn = prefs.getBoolean("smart_writing_auto_replace", getResources().getBoolean(R.bool.default_auto_replace))
                && isPredictionOn() && !iShouldTurnOffAutoReplace;
    }

    private void loadSettings(SharedPreferences prefs) {
        android.content.res.Resources res = getResources();
        mAutoReplaceOn = prefs.getBoolean("smart_writing_auto_replace", res.getBoolean(R.bool.default_auto_replace));
        mAutoSpaceOn = prefs.getBoolean("smart_writing_auto_space", res.getBoolean(R.bool.default_auto_space));
        mAutoCapOn = prefs.getBoolean("smart_writing_auto_capitalization", res.getBoolean(R.bool.default_auto_capitalization));
        mAutoPunctuateOn = prefs.getBoolean("smart_writing_auto_punctuate", res.getBoolean(R.bool.default_auto_punctuate));
        mEmojiPredicitionOn = prefs.getBoolean("smart_writing_emoji_prediction", true);
        iEnableWordPrediction = prefs.getBoolean("smart_writing_enable_word_prediction",
                res.getBoolean(R.bool.default_enable_word_prediction));
        iIsActionBarEnabled = prefs.getBoolean("enable_action_bar", true);
        mVibrateOn = prefs.getBoolean("vibrate_on", false);
        mSoundOn = prefs.getBoolean("sound_on", false);
        try {
            mVibrateDuration = (int) Float.parseFloat(prefs.getString("vibrate_len", res.getString(R.string.vibrate_duration_ms)));
        } catch (NumberFormatException e) {
            mVibrateDuration = 0;
        }
    }

    /** A vibration and a click on a key press, as the settings ask. */
    protected void performKeyFeedback() {
        if (mVibrateOn) {
            if (mVibrateDuration > 0) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(mVibrateDuration);
                }
            } else if (getInputView() != null) {
                getInputView().performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
        if (mSoundOn) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
            }
        }
    }

    // ---------------------------------------------------------------- editor and views

    public EditorInfo getCurrentInputEditorInfo() {
        return mService.getCurrentInputEditorInfo();
    }

    /** The action an app named for its field (EditorInfo.actionLabel with actionId), else 0. */
    public int getPreferredImeAction() {
        EditorInfo info = getCurrentInputEditorInfo();
        return info != null && info.actionLabel != null ? info.actionId : 0;
    }

    public View getInputView() {
        return mKeyboardSwitcher == null ? null : mKeyboardSwitcher.getInputView();
    }

    public Keyboard getKeyboard() {
        return mKeyboardSwitcher.getCurrentKeyboard();
    }

    public LatinKeyboard getLatinKeyboard() {
        return mKeyboardSwitcher.getCurrentKeyboard();
    }

    public String getInputLanguage() {
        return mLanguageSwitcher.getInputLanguage();
    }

    public String getInputLocale() {
        return mInputLocale;
    }

    /** The height of the keyboard's window: the bars and the keys. */
    public int getWindowHeight() {
        View decor = mService.getWindow().getWindow().getDecorView();
        if (decor.getHeight() > 0) {
            return decor.getHeight();
        }
        View input = getInputView();
        int height = input != null ? input.getHeight() : 0;
        return height + (mCandidateViewContainer != null ? mCandidateViewContainer.getHeight() : 0);
    }

    public EmojisMainPanel getEmojiMainPanel() {
        EditorInfo info = getCurrentInputEditorInfo();
        boolean whatsapp = info != null && "com.whatsapp".equals(info.packageName);
        return whatsapp && sEmojiWhatsappMainPanel != null ? sEmojiWhatsappMainPanel : sEmojiMainPanel;
    }

    private int keyboardModeOf(EditorInfo aInfo) {
        switch (aInfo.inputType & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_NUMBER:
        case InputType.TYPE_CLASS_DATETIME:
            return KeyboardSwitcher.MODE_SYMBOLS;
        case InputType.TYPE_CLASS_PHONE:
            return KeyboardSwitcher.MODE_PHONE;
        case InputType.TYPE_CLASS_TEXT:
            int variation = aInfo.inputType & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                return KeyboardSwitcher.MODE_EMAIL;
            }
            if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                return KeyboardSwitcher.MODE_URL;
            }
            break;
        default:
            break;
        }
        return PreferenceManager.getDefaultSharedPreferences(mService).getBoolean("enable_extra_row_of_numbers", false)
                ? KeyboardSwitcher.MODE_FULL : KeyboardSwitcher.MODE_TEXT;
    }

    /** No bar over numbers and phone numbers. */
    private boolean isCandidateBarAllowed(EditorInfo aInfo) {
        int inputClass = aInfo.inputType & InputType.TYPE_MASK_CLASS;
        return inputClass != InputType.TYPE_CLASS_NUMBER && inputClass != InputType.TYPE_CLASS_PHONE
                && inputClass != InputType.TYPE_CLASS_DATETIME;
    }

    public void postOnMainThread(Runnable aRunnable) {
        mMainHandler.post(aRunnable);
    }

    public void postOnMainThread(Runnable aRunnable, int aDelayMillis) {
        mMainHandler.postDelayed(aRunnable, aDelayMillis);
    }

    // ---------------------------------------------------------------- settings, voice, tester

    /**
     * The quick settings over the keyboard (themes, languages, smart typing, the app, ...),
     * attached to aAnchor's window (the keyboard's when null).
     */
    public void launchKeyboardSettingsDialog(View aAnchor) {
        View anchor = aAnchor != null ? aAnchor : getInputView();
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        closeKeyboardSettingsOnWindowHidden();
        commitTyped(getCurrentInputConnection(), true);
        mSettingsDialog = new KeyboardSettingsDialog(mService);
        mSettingsDialog.setCommandHandler(getLocalCommandHandler());
        mSettingsDialog.show(anchor);
    }

    public void closeKeyboardSettingsOnWindowHidden() {
        if (mSettingsDialog != null && mSettingsDialog.isShowing()) {
            mSettingsDialog.dismiss();
        }
        mSettingsDialog = null;
    }

    // ---------------------------------------------------------------- resize (app command 22)

    /** The heights the resize view offers, in percent of the screen height; the setting keeps the one picked. */
    static final float[] KEYBOARD_HEIGHT_PERCENTS = { 26f, 30f, 34f, 38f, 42f };
    /** The keyboard's height setting (percent of the screen height), which KeyboardSwitcher makes the keyboards with. */
    static final String PREF_KEYBOARD_HEIGHT = "keyboard_height_percent";

    /** Command 22: the five heights over the keyboard; a pick changes the keyboard's height at once. */
    public boolean openResizeKeyboard() {
        final View inputView = getInputView();
        if (inputView == null || inputView.getWindowToken() == null) {
            return false;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        int screenHeight = mService.getResources().getDisplayMetrics().heightPixels;
        int[] sizes = new int[KEYBOARD_HEIGHT_PERCENTS.length];
        int current = sizes.length / 2;
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = Math.round(screenHeight * KEYBOARD_HEIGHT_PERCENTS[i] / 100f);
            if (KEYBOARD_HEIGHT_PERCENTS[i] == prefs.getFloat(PREF_KEYBOARD_HEIGHT, 0f)) {
                current = i;
            }
        }
        Bitmap preview = null;
        if (inputView.getWidth() > 0 && inputView.getHeight() > 0) {
            preview = Bitmap.createBitmap(inputView.getWidth(), inputView.getHeight(), Bitmap.Config.ARGB_8888);
            inputView.draw(new Canvas(preview));
        }
        boolean candidatesShown = mService instanceof CombinedInputMethodService
                && ((CombinedInputMethodService) mService).isCandidateFrameShown();
        final Dialog dialog = new Dialog(mService, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(new ResizeKeyboardView(mService, new ResizeKeyboardView.onChangedKeyboardSizeListener() {
            @Override
            public void onChangedKeyboardSize(int newSizeId) {
                prefs.edit().putFloat(PREF_KEYBOARD_HEIGHT, KEYBOARD_HEIGHT_PERCENTS[newSizeId]).apply();
                BIEvents.sendResizeKeyboard(Utils.getDeviceType(mService), (int) KEYBOARD_HEIGHT_PERCENTS[newSizeId]);
            }

            @Override
            public void onOutsideClick() {
                dialog.dismiss();
            }
        }, current, screenHeight, 0, preview, sizes, !candidatesShown));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.token = inputView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return true;
    }

    private boolean hasVoiceButton() {
        return PreferenceManager.getDefaultSharedPreferences(mService).getBoolean("voice_on", true);
    }

    /** The voice subtype of an input method the user has enabled, for the mic key. */
    private Map.Entry<InputMethodInfo, InputMethodSubtype> findVoiceInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return null;
        }
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(info, true)) {
                if ("voice".equals(subtype.getMode())) {
                    return new java.util.AbstractMap.SimpleEntry<InputMethodInfo, InputMethodSubtype>(info, subtype);
                }
            }
        }
        return null;
    }

    /** The mic key hands the input to the system's voice input method. */
    private void startVoiceInput() {
        commitTyped(getCurrentInputConnection(), true);
        Map.Entry<InputMethodInfo, InputMethodSubtype> voice = findVoiceInputMethod();
        if (voice == null) {
            ToastCentered.makeText(mService, R.string.voice_input_not_available, Toast.LENGTH_SHORT).show();
        } else {
            mService.switchInputMethod(voice.getKey().getId(), voice.getValue());
        }
    }

    /**
     * With the keyboard tester on, the G key records the keys typed, then stops, then plays
     * them back timed.
     */
    private boolean runKeyboardTester() {
        if (!Test.isInit() || !PreferenceManager.getDefaultSharedPreferences(mService).getBoolean("keyboard_tester_enable",
                getResources().getBoolean(R.bool.default_keyboard_tester_enable))) {
            return false;
        }
        if (mTesterStep < 2) {
            Test.getInstance().toggleRecord();
        } else {
            Test.getInstance().runTest(getInputView(), getKeyboard());
        }
        mTesterStep = (mTesterStep + 1) % 3;
        return true;
    }

    // ---------------------------------------------------------------- panels

    /**
     * Shows the current panel in the keyboard's place (aOn), at the keyboard's height, or the
     * keyboard again. aAndSetKeyboardMode also sets the keyboard back to the editor's layout.
     * Returns whether anything changed.
     */
    protected boolean switchPanelMode(boolean aOn, boolean aAndSetKeyboardMode) {
        if (mKeyboardSwitcher == null) {
            return false;
        }
        if (mSearchInput != null) {
            closeSearch();
        }
        View keyboardView = mKeyboardSwitcher.getInputView();
        ViewGroup container = (ViewGroup) keyboardView.getParent();
        boolean changed = false;
        if (mShownPanel != null && (!aOn || mShownPanel != mCurrentPanel)) {
            mShownPanel.doPause();
            mShownPanel.doStop();
            ViewUtils.removeFromParent(mShownPanel.getView());
            keyboardView.setVisibility(View.VISIBLE);
            mShownPanel = null;
            changed = true;
        }
        if (aOn && mCurrentPanel != null && mShownPanel == null && container != null) {
            commitTyped(getCurrentInputConnection(), true);
            if (!mCurrentPanel.isCreated()) {
                mCurrentPanel.doCreate(null);
            }
            View panelView = mCurrentPanel.getView();
            ViewUtils.removeFromParent(panelView);
            int height = keyboardView.getHeight() > 0 ? keyboardView.getHeight() : keyboardView.getMeasuredHeight();
            container.addView(panelView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    height > 0 ? height : FrameLayout.LayoutParams.WRAP_CONTENT));
            keyboardView.setVisibility(View.INVISIBLE);
            mCurrentPanel.doStart();
            mCurrentPanel.doResume();
            mShownPanel = mCurrentPanel;
            changed = true;
        }
        if (aAndSetKeyboardMode) {
            EditorInfo info = getCurrentInputEditorInfo();
            if (info != null) {
                mKeyboardSwitcher.setKeyboardMode(keyboardModeOf(info), info.imeOptions, info);
                updateShiftKeyState(info, false);
            }
        }
        return changed;
    }

    /** The emoji panel (aOn) or the keyboard again. */
    protected void switchToEmojiMode(boolean aOn, boolean aAndSetKeyboardMode) {
        if (aOn) {
            EmojisMainPanel emojis = getEmojiMainPanel();
            if (emojis == null) {
                return;
            }
            // The editor decides which emoji panel (WhatsApp's or the usual) the group holds, with
            // the GIF and sticker panels in the tabs beside it.
            if (mEmojiGroup == null || mEmojiGroupPanel != emojis) {
                emojis.setName(getString(R.string.emoji_panel_name));
                mGifPanel = GifMainPanelActivity.getPanel(mService);
                mGifPanel.setName(getString(R.string.gif_panel_name));
                StickersMainPanel stickers = new StickersMainPanel(mService);
                stickers.setName(getString(R.string.stickers_panel_name));
                mEmojiGroup = createKeyboardPanelGroup(true, emojis, mGifPanel, stickers);
                mEmojiGroupPanel = emojis;
            }
            mCurrentPanel = mEmojiGroup;
        }
        switchPanelMode(aOn, aAndSetKeyboardMode);
    }

    /** While the search panel is shown, the keys type into its field instead of the editor. */
    @Override
    protected InputConnection getCurrentInputConnection() {
        return mSearchInput != null ? mSearchInput : super.getCurrentInputConnection();
    }

    /**
     * The emoji or GIF panel's search: its search panel in the bars' place, with aText, over the
     * emoji search keys, which type into the panel's field. The word the editor composes (one the bar marked
     * again) ends first as it is, so the keys add nothing to it and what is found goes after it.
     */
    private void openSearch(boolean aGifs, String aText) {
        switchPanelMode(false, false);
        resetComposing(false);
        mSearchingGifs = aGifs;
        for (int i = 0; i < mCandidateViewContainer.getChildCount(); i++) {
            View bar = mCandidateViewContainer.getChildAt(i);
            if (bar.getVisibility() == View.VISIBLE) {
                bar.setVisibility(View.GONE);
                mBarsHiddenBySearch.add(bar);
            }
        }
        mSearchPanel.show(true, true);
        EditText field = mSearchPanel.getEditText();
        field.setText(aText);
        field.setSelection(field.length());
        mSearchInput = field.onCreateInputConnection(new EditorInfo());
        mEmojiResults.removeAllViews();
        mEmojiResults.setVisibility(aGifs ? View.GONE : View.VISIBLE);
        mKeyboardSwitcher.setKeyboardMode(KeyboardSwitcher.MODE_EMOJI_SEARCH, EditorInfo.IME_ACTION_SEARCH, null);
        mService.setCandidatesViewShown(true);
    }

    /** The search panel goes, the bars it hid come back and the keys are the editor's again. */
    private void closeSearch() {
        commitTyped(mSearchInput, true);
        mSearchInput = null;
        mSearchPanel.hide();
        mEmojiResults.setVisibility(View.GONE);
        for (View bar : mBarsHiddenBySearch) {
            bar.setVisibility(View.VISIBLE);
        }
        mBarsHiddenBySearch.clear();
        EditorInfo info = getCurrentInputEditorInfo();
        if (info != null) {
            mKeyboardSwitcher.setKeyboardMode(keyboardModeOf(info), info.imeOptions, info);
            mService.setCandidatesViewShown(isCandidateBarAllowed(info));
        }
    }

    /** Word prediction's emojis for the words of an emoji search, shown under the search panel. */
    private void searchEmojis() {
        if (mSearchingGifs) {
            return;
        }
        WPHelper.SearchEmojiParams params = new WPHelper.SearchEmojiParams();
        params.text = mSearchPanel.getText();
        params.maxResultCount = EMOJI_SEARCH_RESULTS;
        params.currLocale = mInputLocale;
        params.context = mService;
        params.listener = new WPConnector.OnSearchEmojiResultListener() {
            @Override
            public void onSearchEmojiResult(final EmojiSearchResult aResult) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showEmojiResults(aResult);
                    }
                });
            }
        };
        WPHelper.searchEmoji(params);
    }

    /** The emojis found for the words still searched; a tap sends one to the editor, as the emoji panel does. */
    private void showEmojiResults(EmojiSearchResult aResult) {
        if (mSearchInput == null || !aResult.getSearchText().equals(mSearchPanel.getText())) {
            return;
        }
        mEmojiResults.removeAllViews();
        for (final String emoji : aResult.emojis()) {
            TextView view = new TextView(mService);
            view.setText(emoji);
            view.setTextSize(24);
            view.setPadding(12, 0, 12, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    InputConnection ic = LatinIME.super.getCurrentInputConnection();
                    if (ic != null) {
                        ic.commitText(emoji, 1);
                        RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_V2, mService, emoji);
                        getEmojiMainPanel().notifyRecentChanged(true);
                    }
                }
            });
            mEmojiResults.addView(view);
        }
    }

    /** The GIF tab, where the GIF panel's categories open the GIFs found for aText. */
    private void showGifSearch(String aText) {
        // The GIF tab is the group's second; the GIFs of a search before may stand in its place.
        Panel gifTab = mEmojiGroup.getPanelAt(1);
        if (gifTab != mGifPanel) {
            mEmojiGroup.switchPanel(gifTab, mGifPanel, false);
        }
        mEmojiGroup.setCurrentPanelIndex(1, false);
        ((GifMainPanelActivity.GifMainGroup) mGifPanel).setNextCategoryToDisplay(aText, true);
    }

    /**
     * The Ginger zone (aOn): links, games, themes and quick settings, opened at the panel asked
     * for last, or the keyboard again.
     */
    public void switchToGingerZone(boolean aOn, boolean aAndSetKeyboardMode) {
        if (aOn) {
            if (mGingerZone == null) {
                LinksPanel links = new LinksPanel(mService, getSettings());
                links.setName(getString(R.string.ginger_zone_links));
                links.setCommandHandler(getLocalCommandHandler());
                GamesGridPanel games = new GamesGridPanel(mService);
                games.setName(getString(R.string.ginger_zone_games));
                games.setOnGameSelectionListener(new GamesGridPanel.OnGameSelectionListener() {
                    @Override
                    public void OnGameSelected(int aGameCode, View aGameView) {
                        openGame(aGameCode, aGameView);
                    }
                });
                StorePanel themes = new StorePanel(mService);
                themes.setName(getString(R.string.ginger_zone_themes));
                QuickSettingPanel settings = new QuickSettingPanel(mService);
                settings.setName(getString(R.string.ginger_zone_settings));
                settings.setCommandHandler(getLocalCommandHandler());
                mGingerZone = createKeyboardPanelGroup(false, links, games, themes, settings);
            }
            LatinKeyboardView.GingerZonePanelType next = LatinKeyboardView.takeGingerZoneNextPanel();
            if (next != null) {
                if (!mGingerZone.isCreated()) {
                    mGingerZone.doCreate(null);
                }
                mGingerZone.setCurrentPanelIndex(next == LatinKeyboardView.GingerZonePanelType.Links ? 0
                        : next == LatinKeyboardView.GingerZonePanelType.Games ? 1
                        : next == LatinKeyboardView.GingerZonePanelType.Themes ? 2 : 3, false);
            }
            mCurrentPanel = mGingerZone;
        }
        switchPanelMode(aOn, aAndSetKeyboardMode);
    }

    /**
     * The game picked in the Ginger zone's grid, in the keyboard's place in its host panel (start,
     * pause, game over and settings screens); its ABC key goes back to the keyboard, its home key to
     * the grid, and its scores are sent to the editor.
     */
    private void openGame(int aGameCode, View aFromView) {
        GamePanel game = createGamePanel(aGameCode);
        if (game == null) {
            return;
        }
        closeGame();
        final View keyboardView = getInputView();
        GameHostPanel host = new GameHostPanel(mService, keyboardView, new GameHostPanel.KeyboardWindowProps() {
            @Override
            public int getKeyboardHeight() {
                return keyboardView.getHeight() > 0 ? keyboardView.getHeight() : keyboardView.getMeasuredHeight();
            }
        });
        host.setGamePanel(game);
        host.setOnAbcClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                switchPanelMode(false, false);
                closeGame();
            }
        });
        host.setOnHomeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                mCurrentPanel = mGingerZone;
                switchPanelMode(true, false);
                closeGame();
            }
        });
        host.setGameHostPanelActions(new GameHostPanel.GameHostPanelActions() {
            @Override
            public void commitText(String aText) {
                // After the word the bar marked again, not in its place.
                resetComposing(false);
                LatinIME.this.commitText(aText, 1);
            }
        });
        if (aFromView != null) {
            int[] location = new int[2];
            aFromView.getLocationOnScreen(location);
            host.setFromViewRect(new Rect(location[0], location[1], location[0] + aFromView.getWidth(), location[1] + aFromView.getHeight()));
        }
        mGameHost = host;
        mCurrentPanel = host;
        switchPanelMode(true, false);
    }

    /** The game of the grid's tile; none for an empty tile. */
    private GamePanel createGamePanel(int aGameCode) {
        switch (aGameCode) {
            case GamesGridPanel.GAME_PONG:
                return new PongGamePanel(mService);
            case GamesGridPanel.GAME_2048:
                return new G2048GamePanel(mService);
            case GamesGridPanel.GAME_SNAKE:
                return new SnakeGamePanel(mService);
            case GamesGridPanel.GAME_COPTER:
                return new CopterGamePanel(mService);
            case GamesGridPanel.GAME_PUZZLE:
                return new PuzzlePanel(mService);
            case GamesGridPanel.GAME_SIMON:
                return new SimonPanel(mService);
            default:
                return null;
        }
    }

    /** Ends the game shown last, once it is out of sight. */
    private void closeGame() {
        if (mGameHost != null && mGameHost != mShownPanel) {
            mGameHost.doPause();
            mGameHost.doStop();
            mGameHost.doDestroy();
            mGameHost = null;
        }
    }

    /** Panels with the ABC key back to the keyboard, and a backspace key where text is typed. */
    private KeyboardPanelGroup createKeyboardPanelGroup(boolean aWithBackspace, Panel... aPanels) {
        final KeyboardPanelGroup group = new KeyboardPanelGroup(mService, PanelGroup.TAB_STYLE_STATIC_TEXT, false, aWithBackspace) {
            @Override
            public View onCreate(android.os.Bundle aSavedInstanceState) {
                View view = super.onCreate(aSavedInstanceState);
                if (getAbcButton() != null) {
                    getAbcButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            switchPanelMode(false, false);
                        }
                    });
                }
                if (getBackspaceButton() != null) {
                    getBackspaceButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            onKey(Keyboard.KEYCODE_DELETE, new int[] { Keyboard.KEYCODE_DELETE }, 0, 0);
                        }
                    });
                }
                return view;
            }
        };
        for (Panel panel : aPanels) {
            group.addPanel(panel);
        }
        return group;
    }

    // ---------------------------------------------------------------- what subclasses fill in

    /** The subclass's candidate bar, made (again with aRecreate) or null without one. */
    protected abstract View initCandidateViewer(boolean aRecreate);

    protected abstract CommandHandler getLocalCommandHandler();

    /** The settings the keyboard's panels share (the editor typed in, the tracker, ...). */
    protected abstract GingerKeyboardSettings getSettings();

    protected abstract boolean isGingerWordPredicationActive();

    protected abstract void switchGingerWordPrediction(String aLang, String aLangPath);

    protected abstract void checkToShowDefaultWPBarWithAB();

    protected abstract void onGMenuPressed();

    protected abstract void onUserKeyboardInteraction();

    protected abstract void onShiftStateChanged(int aOldShiftState, int aNewShiftState);

    protected abstract boolean willRevertAutoreplaceOnBackspace();

    protected abstract boolean revertAutoReplace();

    protected abstract boolean revertAutoReplaceCurrent();

    protected abstract void lockBackspaceReplace(boolean aIsHandlingBackspace);

    protected abstract void addCharToAutoReplaceRevertWord(char aPrimaryCode);

    protected abstract void updateAutoReplaceOnDoubleSpace();

    protected abstract int autoCompleteWithTheCurrentSuggestion();

    protected abstract boolean shouldSendKeyCharOnModifiedKeyDownUp();

    protected abstract void deleteTextOnLongPress();

    protected abstract void handleBackspaceOnSwipe();

    protected abstract boolean isSwipeTextWaitingToBeCommited();

    protected abstract boolean isWPLoaded();

    protected abstract void manualOnUpdateSelectionRetry();

    protected abstract void updateActionBarOnCandidateView(boolean aIsEnabled);
}
