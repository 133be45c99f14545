/*
 * Hosts two keyboards in one input method service, a Latin keyboard adapter and a MozcService
 * Japanese keyboard, and forwards each framework callback to whichever one mCurrentActiveKeyboard
 * selects through getActiveKeyboard. Switching starts in setLatin or setJapanese, which hide the
 * window and post a delayed message to iMainHandler; handleSetLatin and handleSetJapanese then
 * swap the input view and show the window again. A static image view, kbBackground, is placed
 * behind the window content and painted from the selected theme, with its drawable cached across
 * calls and rebuilt after configuration changes. Selection updates can also be synthesized after a
 * delay, from a posted runnable that reads the cursor position itself. Keyboard-usage and
 * keyboard-status listeners are notified through delayed posts on the same handler.
 */
package org.draterio.pckeyboard.ginger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.batch.android.Batch;
import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AdvertisingID;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ColorDrawableWithFilter;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.utils.http.TimeMeasure;
import com.evvofen.android.internal.view.CenterCropNonMeasurableImageView;
import com.evvofen.android.internal.view.ab.GingerABSearchActivity;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.combinedime.CombinedInputMethodInterface;
import com.evvofen.combinedime.InputMethodParentInterface;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dorsabex.android.inputmethod.japanese.MozcService;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.LatinKeyboardBaseView;
import org.draterio.pckeyboard.R;

/**
 * Single service instance published through sInstance, so static helpers such as
 * setMainWindowTheme and getInstance can reach it while it is alive.
 */
public class CombinedInputMethodService extends InputMethodService implements InputMethodParentInterface {
    /**
     * The aspect ratio 16:10 that isAspectSmallerThan compares the screen against, as long side
     * over short side, which is 1.6.
     */
    private static final double ASPECT_HEIGHT = 16;
    private static final double ASPECT_WIDTH = 10;
    /**
     * Absolute slack added to the ratio rather than a percentage of it, so the limit becomes 1.6 +
     * 0.01 = 1.61.
     */
    private static final double ASPECT_ERROR_APPROVED = 0.01; // 1%

    /**
     * Key under which the combined candidate-plus-keyboard bitmap is stored in, and read back
     * from, the theme's dynamic drawable cache.
     */
    private static final String COMBINED_KB_BG_NAME = "dynamic_combined_keyboard_background";
    private static final long POST_UPDATE_SELECTION_DELAY = 50;

    private static final int SHOW_WINDOW_RETRY_LIMIT = 3;
    private static final int SHOW_WINDOW_RETRY_INTERVAL_MS = 200;
    private int showWindowFailureCount;

    private static boolean sReportServiceSessionStart;
    /**
     * Values for mCurrentActiveKeyboard; getActiveKeyboard returns null for any other value.
     */
    private static final int GINGER_LATIN = 0;
    private static final int GINGER_MOZC = 1;

    /**
     * Delay shared by the synthesized selection update and by the usage and status listener
     * notifications.
     */
    static final long ON_UPDATE_SELECTION_POST_DELAY = 250;

    static final String TAG = CombinedInputMethodService.class.getSimpleName();
    static final boolean DBG = false;

    /**
     * Selects the keyboard that receives forwarded callbacks; starts as Latin in onCreate and only
     * changes in handleSetLatin or handleSetJapanese.
     */
    int mCurrentActiveKeyboard;

    /**
     * Message codes posted by setLatin and setJapanese to iMainHandler.
     */
    protected static final int WHAT_SET_LATIN = 1;
    protected static final int WHAT_SET_JAPANESE = 2;

    /**
     * Same value as KeyEvent.KEYCODE_BACK; hideWindow always lets the window hide when this was
     * the last key pressed.
     */
    static final int KEY_CODE_BACK = 4;

    private final int kbBackgroundID = 12345;

    /**
     * Static, so the background view and its drawable outlive a single service instance and can be
     * prepared before the window exists.
     */
    private static CenterCropNonMeasurableImageView kbBackground;
    private static Drawable kbBackgroundDrawable;
    /**
     * Set by needToGenerateThemeDrawable and cleared when a drawable is rebuilt; while true the
     * cached drawable is ignored even if the theme name is unchanged.
     */
    private static boolean sNeedToGenerateThemeDrawable;
    /**
     * The framework's candidates area frame, looked up in setWindowAttributes; stays null if that
     * view is not found.
     */
    private FrameLayout mCandidatesFrame;

    private EditorInfo iEditorInfo;
    private boolean iUpdateSelectionBeenCalled;
    private boolean iDuringOnConfigurationChanged;

    /**
     * Last configuration the active keyboard received; handleSetLatin replays it because the Latin
     * adapter misses changes while Mozc is active.
     */
    Configuration mLastConfiguration = null;
    GingerLatinIMEAdapter mGingerLatinImeAdapter;
    MozcService mMozcService = null;

    /**
     * True when hideWindow declined to hide; onFinishInputView and onFinishCandidatesView then
     * call hideWindow again.
     */
    private boolean iLastKeybaordStoppedOnHidden = false;
    /**
     * Last key code seen by onKeyDown, or -1 for none; hideWindow and onFinishInput reset it.
     */
    private int iLastKeyDownCode = -1;
    private PowerManager iPowerManager;
    /**
     * Package of the last editor; starts empty so the first editor with a package name counts as a
     * new session.
     */
    private String iPackageName = "";

    static CombinedInputMethodService sInstance;

    public static boolean isServiceCreated() {
        return sInstance != null;
    }

    private long iTimeMeasure;

    public CombinedInputMethodService()
    {
        super();
        // Runnable posted by postOnUpdateSelectionEvent to deliver a selection update when the
        // framework has not sent one after input starts.
        iOnUpdateSelectionEventRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is cleared by removeOnUpdateSelectionEvent, so a run that was
                // cancelled, or superseded by a real update, does nothing.
                if (iPostingOnUpdateSelectionEvent)
                {
                    iPostingOnUpdateSelectionEvent = false;
                    if (KeyboardController.isCreated() && isInputViewShown())
                    {
                        // Reads the cursor directly because the editor's old selection and
                        // candidate range are unknown here; -1 means the position could not be
                        // read.
                        int pos = KeyboardController.getInstance().getEditingUtils().inquireCursorPos();
                        if (pos != -1)
                        {
                            // Reports a collapsed selection at the cursor with -1 for the unknown
                            // fields; a cursor at 12 becomes (-1, -1, 12, 12, -1, -1).
                            onUpdateSelectionHandler(-1, -1, pos, pos, -1, -1);

                        }
                    }
                }
            }
        };
    }

    /**
     * Runs from iMainHandler after setJapanese. The active keyboard is set first so setInputView
     * takes its Mozc branch and getActiveKeyboard returns the Japanese keyboard.
     */
    protected void handleSetJapanese(Message msg) {

        mCurrentActiveKeyboard = GINGER_MOZC;

        // MozcService is created lazily on the first switch and kept afterwards; onCreate runs
        // only while it reports not ready, so repeated switches reuse it.
        if (mMozcService == null) {
            mMozcService = new MozcService();
        }
        if (!mMozcService.isReady()) {
            mMozcService.onCreate(this);
        }
        mMozcView = mMozcService.onCreateInputView();
        setInputView(mMozcView);

        // Hiding and then showing only when input was requested rebuilds the window around the new
        // view without opening it for an editor that never asked.
        hideWindow();
        if (isShowInputRequested()) {
            showWindow(true);
        }
    }

    /**
     * The active keyboard is set before setInputView so the Latin branch reparents the view.
     * Configuration changes reach only the active keyboard, so the last one is replayed to the
     * Latin adapter here.
     */
    protected void handleSetLatin(Message msg) {

        // Replays creation only when needed; in the normal flow the adapter was already created in
        // onCreate.
        mCurrentActiveKeyboard = GINGER_LATIN;

        if (!mGingerLatinImeAdapter.isReady()) {
            mGingerLatinImeAdapter.onCreate(this);
        }
        mGingerView = mGingerLatinImeAdapter.onCreateInputView();
        setInputView(mGingerView);

        // Candidate view
        View candidatesView = mGingerLatinImeAdapter.onCreateCandidatesView();
        // Mozc has no candidates view here, so the Latin one is installed again on each switch
        // back.
        setCandidatesView(candidatesView);

        if (mLastConfiguration != null) {
            mGingerLatinImeAdapter.onConfigurationChanged(mLastConfiguration);
        }

        // Shown unconditionally, unlike the Japanese branch, and the candidates strip is turned
        // back on after setJapanese hid it.
        showWindow(true);
        setCandidatesViewShown(true);
    }

    @Override
    public void setJapanese() {
        // Runs before the switch so the Latin keyboard, still active, handles the request;
        // setCandidatesViewShown routes through getActiveKeyboard.
        setCandidatesViewShown(false);
        hideWindow();
        // The 200 ms delay lets the hide settle before handleSetJapanese replaces the view.
        iMainHandler.sendEmptyMessageDelayed(WHAT_SET_JAPANESE, 200);
    }

    @Override
    public void setLatin() {
        hideWindow();
        iMainHandler.sendEmptyMessageDelayed(WHAT_SET_LATIN, 200);
    }

    MainHandler iMainHandler = new MainHandler(this);

    View mMozcView = null;
    View mGingerView = null;
    private TimeMeasure timeMeasure = new TimeMeasure();
    static Vector<WeakReference<OnKeyboardStatusChangedListener>> mOnKeyboardStatusChangedListener = new Vector<WeakReference<OnKeyboardStatusChangedListener>>();
    Vector<OnKeyboardUsageListener> mOnKeyboardUsageListeners = new Vector<OnKeyboardUsageListener>();
    Runnable iOnUpdateSelectionEventRunnable;
    boolean iPostingOnUpdateSelectionEvent;

    /**
     * Order matters: sInstance and KeyboardController exist before the emoji panels and the Latin
     * adapter are built, and the adapter is created before any listener or window setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        OpenKeyboardCheck.onCreateService();

        long startTime = System.currentTimeMillis();

        sInstance = this;

        KeyboardController.create(this);

        iPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        startTimeMeasure();
        WPConnector.init(this);
        stopTimeMeasure("Utils.getCurrentProccessName");

        // load emojis
        startTimeMeasure();
        EmojisUtils.loadAllEmojis(this);
        stopTimeMeasure("load Normal Emojis");

        // create normal emoji panel
        startTimeMeasure();
        LatinIME.createEmojiMainPanel(this);
        stopTimeMeasure("Create Normal Emoji Panel");

        // create whatsapp emoji panel
        startTimeMeasure();
        LatinIME.createEmojiWhatsappMainPanel(this);
        stopTimeMeasure("Create Whatsapp Emoji Panel");

        // Set before the adapter exists so forwarded callbacks target the Latin keyboard from the
        // start.
        mCurrentActiveKeyboard = GINGER_LATIN;

        startTimeMeasure();
        Object gingerIME = null;
        try {
            // An optional adapter subclass named in resources; any failure to load or construct it
            // is logged and the default adapter is used instead.
            String ime_class_name = getString(R.string.ime_class_name);
            if (ime_class_name != null && ime_class_name.length() > 0) {
                Class<?> imeClass = Class.forName(ime_class_name);
                Constructor<?> constructor = imeClass.getConstructor();
                gingerIME = constructor.newInstance();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Specific GingerLatinIME was not found !", e);
        }
        stopTimeMeasure("new object");
        startTimeMeasure();
        if (gingerIME == null) {
            Log.w(TAG, "Creating the default ginger keyboard instance (GingerLatinIMEAdapter)");
            GingerLatinIMEAdapter defaultGingerIME = new GingerLatinIMEAdapter();
            gingerIME = defaultGingerIME;
        }
        stopTimeMeasure("new GingerLatinIMEAdapter()");

        // The loaded class must extend GingerLatinIMEAdapter, since this cast has no fallback.
        mGingerLatinImeAdapter = (GingerLatinIMEAdapter) gingerIME;

        startTimeMeasure();
        mGingerLatinImeAdapter.onCreate(this);
        stopTimeMeasure("mGingerLatinImeAdapter.onCreate()");

        // Listeners hear about the service start through a delayed post, after onCreate has
        // finished.
        notifyOnKeyboardStatusChanged();

        // more configuration other than AndroidManifest.xml
        setWindowAttributes();

        timeMeasure.startTimeMeasure();
        Batch.onServiceCreate(this, true);
        timeMeasure.stopTimeMeasure("Batch.onServiceCreate");

        long duration = System.currentTimeMillis() - startTime;
        Log.i(TAG, "onCreate() duration " + duration + " ms");
    }


    /**
     * Maps mCurrentActiveKeyboard to its keyboard. The Mozc case never yields null in practice
     * because handleSetJapanese creates the service before selecting it.
     */
    CombinedInputMethodInterface getActiveKeyboard() {
        CombinedInputMethodInterface keyboard = null;
        switch (mCurrentActiveKeyboard) {
            case GINGER_MOZC:
                keyboard = mMozcService;
                break;

            case GINGER_LATIN:
                keyboard = mGingerLatinImeAdapter;
                break;
        }
        return keyboard;
    }

    /**
     * Tears down in this order: pending selection update cancelled, active keyboard destroyed,
     * then each inactive keyboard once, then listeners notified and shared controllers released;
     * sInstance is cleared last.
     */
    @Override
    public void onDestroy() {
        OpenKeyboardCheck.onDestoryService();
        super.onDestroy();

        OpenKeyboardCheck.onDestoryService();
        Pref.getPref().savePreferences(this);
        timeMeasure.startTimeMeasure();
        Batch.onServiceDestroy(this);
        timeMeasure.stopTimeMeasure("Batch.onServiceDestroy");

        removeOnUpdateSelectionEvent();


        getActiveKeyboard().onDestroy();
        // Skips the keyboard already destroyed through getActiveKeyboard so neither is destroyed
        // twice; Mozc may never have been created.
        if (mMozcService != null && mCurrentActiveKeyboard != GINGER_MOZC) {
            mMozcService.onDestroy();
        }
        if (mCurrentActiveKeyboard != GINGER_LATIN) {
            mGingerLatinImeAdapter.onDestroy();
        }

        notifyOnKeyboardStatusChanged();
        WPConnector.releaseInstance();
        KeyboardController.getInstance().destroy();

        sInstance = null;
    }

    /**
     * Marks the theme drawable stale even when the controller is missing, so the next
     * setMainWindowTheme rebuilds it for the new screen shape.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        needToGenerateThemeDrawable();

        if (KeyboardController.isCreated())
        {
            // The active keyboard sees the change before the superclass does; the window
            // attributes are then applied again.
            getActiveKeyboard().onConfigurationChanged(conf);

            mLastConfiguration = conf;

            iDuringOnConfigurationChanged = true;
            super.onConfigurationChanged(conf);
            iDuringOnConfigurationChanged = false;

            setWindowAttributes();
        }
    }

    public static void needToGenerateThemeDrawable(){
        sNeedToGenerateThemeDrawable = true;
    }

    @Override
    public void onStartInputView(final EditorInfo attribute, final boolean restarting)
    {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onStartInputView);

        // The previous editor is kept only for considerToPostUpdateSelection.
        EditorInfo prevEditorInfo = iEditorInfo;
        iEditorInfo = attribute;
        // With the screen off nothing starts; a posted check hides the window if the screen is
        // still off when it runs.
        if (!isScreenOn()) {
            iMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isScreenOn()) {
                        hideWindow();
                    }

                }
            });
        } else {

            // The controller starts before the active keyboard, and both start before super, so
            // they are ready when the framework continues.
            KeyboardController.getInstance().onStartInputView(attribute, restarting);
            getActiveKeyboard().onStartInputView(attribute, restarting);

            super.onStartInputView(attribute, restarting);

            notifyOnKeyboardUsage();
            AppController.getInstance().unsUpdateClientVersion(false);

            String recentPackageName = iPackageName;
            // A null editor or package is treated as an empty name, so going from one app to an
            // editor without a package also counts as a change.
            iPackageName = (attribute != null && attribute.packageName != null) ? attribute.packageName : "";
            if (!iPackageName.equals(recentPackageName)) {
                BroadcastUtils.sendStartSession(this, true);
            }

            // The theme background sits behind the Latin keyboard only; Mozc draws its own, so the
            // view is detached there.
            if (mCurrentActiveKeyboard == GINGER_MOZC)
                removeBackgroundFromMainWindow();
            else
                setBackgroundToMainWindow();

            considerToPostUpdateSelection(prevEditorInfo, iEditorInfo, restarting);
            OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onStartInputView);
        }
    }

    /**
     * Expects kbBackground to have been created by setMainWindowTheme. Returns early when the view
     * is already in the content frame to avoid a relayout.
     */
    private void setBackgroundToMainWindow() {
        ViewGroup contentView = (ViewGroup) sInstance.getWindow().getWindow().getDecorView().findViewById(android.R.id.content);

        if (kbBackground.getParent() == contentView) {
            Log.i("start_kb_optimization", "kbBackground has the same parent. prevent set it again.");
            return;
        }

        Log.w("start_kb_optimization", "set the bg again.");
        removeBackgroundFromMainWindow();
        // Index 0 places the background under every other child of the content frame, so the
        // keyboard draws on top of it.
        contentView.addView(kbBackground, 0);
    }

    private void removeBackgroundFromMainWindow() {
        if (kbBackground != null) {
            ViewUtils.removeFromParent(kbBackground);
        }
    }

    public void lockBackgroundSize() {
        if (kbBackground != null) {
            kbBackground.lockBackgroundSize();
        }
    }

    public void unlockBackgroundSize() {
        if (kbBackground != null) {
            kbBackground.unlockBackgroundSize();
        }
    }

    private static String kbBackgroundLastThemeName = "";

    /**
     * Creates the shared background view on first use and gives it the current theme's drawable. A
     * solid theme color is used when set; otherwise an image built by
     * generateThemeDrawableOptimized is used.
     */
    public static void setMainWindowTheme(final Context context) {

        if (kbBackground == null) {
            kbBackground = new CenterCropNonMeasurableImageView(context);
            kbBackground.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            // When the view reports its bitmap was recycled, the drawable is marked stale and
            // rebuilt, so the background never keeps a recycled bitmap.
            kbBackground.setOnBitmapRecycled(new Runnable() {

                @Override
                public void run() {
                    needToGenerateThemeDrawable();
                    setMainWindowTheme(context);
                    kbBackground.invalidate();
                }
            });
        }

        KBThemeProps props = ThemeProvider.getSelectedKeyboardThemeProps(context, true);
        // The color is tried as an int and then as a color value; 0 in both means no solid color
        // and selects the image path.
        int bgColor = props.optInt("keyboardBackgroundColor",0);
        if (bgColor == 0) {
            bgColor = props.optColor("keyboardBackgroundColor",0);
        }
        if (bgColor == 0) {
            kbBackgroundDrawable = generateThemeDrawableOptimized(context);
        } else {
            ColorDrawableWithFilter color = new ColorDrawableWithFilter();
            color.setColor(bgColor);
            kbBackgroundDrawable = color;
            Log.i("start_kb_optimization", props.getName() + " using color! :)");
        }

        // A non-zero brightness level is applied to whichever drawable was chosen, color or image.
        int brightnessLevel = props.optInt("keyboardBackgroundBrightness",0);
        if (brightnessLevel != 0) {
            Utils.changeDrawableContrastBrightness(kbBackgroundDrawable, 1, brightnessLevel);
        }
        kbBackground.setDrawable(kbBackgroundDrawable);
    }

    /**
     * Returns true when the screen is no more elongated than the given ratio plus the tolerance.
     * Example: 10 and 16 give 1.6; a 1600x2560 screen gives 1.6 and passes, a 1080x2340 screen
     * gives about 2.17 and fails.
     */
    private static boolean isAspectSmallerThan(final Context context, final double aspectWidth,
                                               final double aspectHeight) {

        // requested aspect ratio as long side / short side
        final double max = Math.max(aspectWidth, aspectHeight);
        final double min = Math.min(aspectWidth, aspectHeight);
        final double xxmax = max / min;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int realWidth, realHeight;
        final Display display = wm.getDefaultDisplay();
        // Reads the full physical size from API 17 on, the app area size from API 13, and the
        // older width and height calls before that.
        if (Build.VERSION.SDK_INT >= 13) {

            final Point size = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(size);
                realWidth = size.x;
                realHeight = size.y;
            } else {
                display.getSize(size);
                realWidth = size.x;
                realHeight = size.y;
            }
        } else {
            realWidth = display.getWidth();
            realHeight = display.getHeight();
        }
        // screen aspect ratio as long side / short side
        final double realX = Math.max(realWidth, realHeight);
        final double realY = Math.min(realWidth, realHeight);
        final double realXY = realX / realY;
        return (realXY <= xxmax + ASPECT_ERROR_APPROVED);
    }


    /**
     * Returns the cached drawable when the theme and the stale flag allow; otherwise reuses the
     * stored combined bitmap, or builds it by stacking the candidate panel image above the
     * keyboard image.
     */
    private static Drawable generateThemeDrawableOptimized(final Context context) {
        KBThemeProps aProps = ThemeProvider.getSelectedKeyboardThemeProps(context, true);
        Drawable keyboardDrawable;
        // Reuse requires a previous drawable, the same theme name and no pending rebuild request.
        if (kbBackgroundDrawable != null && kbBackgroundLastThemeName.equals(aProps.getName()) && sNeedToGenerateThemeDrawable == false) {
            keyboardDrawable = kbBackgroundDrawable;
        } else {
            kbBackgroundLastThemeName = aProps.getName();
            sNeedToGenerateThemeDrawable = false;
            BitmapDrawable dynamicDrawable = (BitmapDrawable) aProps.getDynamicDrawable(COMBINED_KB_BG_NAME, context);
            keyboardDrawable = dynamicDrawable;

            // The stored combined bitmap is rebuilt when missing or recycled.
            if (keyboardDrawable == null || dynamicDrawable.getBitmap() == null || dynamicDrawable.getBitmap().isRecycled()) {
                final boolean forceLandscape;
                // Large tablets no more elongated than 16:10 use the landscape artwork.
                if (Utils.isTabletLarge(context) && isAspectSmallerThan(context, ASPECT_WIDTH, ASPECT_HEIGHT)) {
                    forceLandscape = true;
                } else {
                    forceLandscape = false;
                }

                keyboardDrawable = aProps.getDrawable("keyboard_background", forceLandscape, context);

                Drawable keyboardCandidate = aProps.getDrawable("correction_panel_background", forceLandscape, context);
                // Without a candidate panel image the plain keyboard image is returned unchanged.
                if (keyboardCandidate != null) {
                    Bitmap bitmapKb = ((BitmapDrawable) keyboardDrawable).getBitmap();
                    // The width comes from the keyboard image only. Example: a 1080x700 keyboard
                    // and a 120 pixel tall panel give a 1080x820 bitmap with the panel at rows 0
                    // to 119 and the keyboard from row 120.
                    int width = bitmapKb.getWidth();
                    int height = bitmapKb.getHeight();

                    Bitmap bitmapCandidate = ((BitmapDrawable) keyboardCandidate).getBitmap();
                    height += bitmapCandidate.getHeight();

                    Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas comboImage = new Canvas(combined);
                    comboImage.drawBitmap(bitmapCandidate, 0f, 0f, null);
                    comboImage.drawBitmap(bitmapKb, 0f, bitmapCandidate.getHeight(), null);

                    aProps.addDynamicDrawable(COMBINED_KB_BG_NAME, context, combined);

                    //remove unused cache items, so this bitmaps will be recycled
                    aProps.removeDrawableFromCache("keyboard_background");
                    aProps.removeDrawableFromCache("correction_panel_background");

                    // Read back through the cache so later calls find it under
                    // COMBINED_KB_BG_NAME.
                    keyboardDrawable = aProps.getDrawable(COMBINED_KB_BG_NAME, context);
                }
            }
        }
        return keyboardDrawable;
    }

    private static Drawable generateThemeDrawable(final Context context) {
        final KBThemeProps aProps = ThemeProvider.getSelectedKeyboardThemeProps(context, true);
        final Drawable kbBackgroundDrawable;
        if (CombinedInputMethodService.kbBackgroundDrawable != null && kbBackgroundLastThemeName.equals(aProps.getName()) && sNeedToGenerateThemeDrawable == false) {
            kbBackgroundDrawable = CombinedInputMethodService.kbBackgroundDrawable;
        } else {
            kbBackgroundLastThemeName = aProps.getName();
            sNeedToGenerateThemeDrawable = false;

            boolean forceLandscape = isAspectSmallerThan(context, ASPECT_WIDTH, ASPECT_HEIGHT);


            kbBackgroundDrawable = aProps.getDrawable("keyboard_background", forceLandscape, context);

            Drawable keyboardCandidate = aProps.getDrawable("correction_panel_background", forceLandscape, context);
            if (keyboardCandidate != null) {
                final Bitmap bitmapKb;

                bitmapKb = Bitmap.createBitmap(
                        kbBackgroundDrawable.getIntrinsicWidth(),
                        kbBackgroundDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvasKb = new Canvas(bitmapKb);
                kbBackgroundDrawable.setBounds(
                        0, 0,
                        canvasKb.getWidth(),
                        canvasKb.getHeight());
                kbBackgroundDrawable.draw(canvasKb);

                int width = canvasKb.getWidth();
                int height = canvasKb.getHeight();

                final Bitmap bitmapCandidate = Bitmap.createBitmap(
                        keyboardCandidate.getIntrinsicWidth(),
                        keyboardCandidate.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvasCandidate = new Canvas(bitmapCandidate);

                keyboardCandidate.setBounds(
                        0, 0,
                        canvasCandidate.getWidth(),
                        canvasCandidate.getHeight());

                keyboardCandidate.draw(canvasCandidate);

                height += canvasCandidate.getHeight();

                Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(combined);
                comboImage.drawBitmap(bitmapCandidate, 0f, 0f, null);
                comboImage.drawBitmap(bitmapKb, 0f, bitmapCandidate.getHeight(), null);

                bitmapKb.recycle();
                bitmapCandidate.recycle();

                return new BitmapDrawable(context.getResources(), combined);
            }
        }
        return kbBackgroundDrawable;
    }


    @Override
    public View onCreateInputView() {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateInputView);

        // The returned view is remembered per keyboard so showSettings can anchor its dialog to
        // whichever keyboard is showing.
        View view = getActiveKeyboard().onCreateInputView();

        switch (mCurrentActiveKeyboard) {
            case GINGER_MOZC:
                mMozcView = view;
                break;

            case GINGER_LATIN:
                mGingerView = view;
                break;
        }
        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateInputView);
        return view;
    }

    @Override
    public void setInputView(View keyboardView) {
        if (keyboardView == null) {
            super.setInputView(null);
        }
        else if (mCurrentActiveKeyboard == GINGER_MOZC)
        {
            // While Mozc is active a Latin keyboard view is ignored, so a late Latin request
            // cannot replace the Japanese view.
            if (!(keyboardView instanceof LatinKeyboardBaseView))
                super.setInputView(keyboardView);
        }
        else
        {
            // For Latin the keyboard view's parent container is installed, not the bare view. It
            // is detached first because a view with a parent cannot be added elsewhere.
            View parent = (View) keyboardView.getParent();
            if (parent == null)
                parent = keyboardView;

            ViewUtils.removeFromParent(parent);
            super.setInputView(parent);
        }
    }

    @Override
    public void onFinishInput() {
        // Clears the last key so a back press from an earlier session cannot force a later hide.
        OpenKeyboardCheck.onKeyboardClosed();

        iLastKeyDownCode = -1;
        KeyboardController.getInstance().onFinishInput();
        getActiveKeyboard().onFinishInput();
        super.onFinishInput();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        OpenKeyboardCheck.onKeyboardClosed();

        super.onFinishInputView(finishingInput);

        // A pending synthesized selection update is cancelled so it cannot fire for an input view
        // that has finished.
        removeOnUpdateSelectionEvent();

        KeyboardController.getInstance().onFinishInputView(finishingInput);
        getActiveKeyboard().onFinishInputView(finishingInput);

        // Retries a hide that hideWindow declined earlier.
        if (iLastKeybaordStoppedOnHidden) {

            hideWindow();

        }

        AdvertisingID.getInstance().checkAdTasks();

    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        iUpdateSelectionBeenCalled = true;
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // Framework updates go through the same handler as the synthesized one.
        onUpdateSelectionHandler(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
    }

    /**
     * Ignored while the screen is off or the input view is hidden. A real update cancels any
     * pending synthesized one, and the controller hears it before the active keyboard.
     */
    private void onUpdateSelectionHandler(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        if (isScreenOn() == true && isInputViewShown() == true) {
            removeOnUpdateSelectionEvent();
            if (KeyboardController.isCreated()) {
                KeyboardController.getInstance()
                        .onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

                getActiveKeyboard().onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
            }
        }
    }

    @Override
    public View onCreateCandidatesView() {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateCandidatesView);
        View view = getActiveKeyboard().onCreateCandidatesView();
        // Falls back to the superclass when the active keyboard supplies no candidates view.
        if (view == null) {
            view = super.onCreateCandidatesView();
        }

        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateCandidatesView);
        return view;
    }

    @Override
    public void onExtractedTextClicked() {
        getActiveKeyboard().onExtractedTextClicked();
        super.onExtractedTextClicked();
    }

    @Override
    public void onExtractedCursorMovement(int dx, int dy) {
        getActiveKeyboard().onExtractedCursorMovement(dx, dy);
        super.onExtractedCursorMovement(dx, dy);
    }

    /**
     * Hides only when the search activity has been closed long enough and is not on, when back was
     * the last key, when home was pressed, or when iDontStopKeyboard is set. Otherwise it records
     * a deferred hide. Both paths reset the one-shot flag and the last key.
     */
    @Override
    public void hideWindow() {
        if ((GingerABSearchActivity.hasEnoughTimePassedAfterClosed() == true && GingerABSearchActivity.isSearchActivityOn == false)
                || iLastKeyDownCode == KEY_CODE_BACK
                || GingerABSearchActivity.isHomePressed() == true
                || GingerABSearchActivity.iDontStopKeyboard) {
            iLastKeybaordStoppedOnHidden = false;
            GingerABSearchActivity.iDontStopKeyboard = false;
            iLastKeyDownCode = -1;
            getActiveKeyboard().hideWindow();
            super.hideWindow();
        } else {
            iLastKeyDownCode = -1;
            iLastKeybaordStoppedOnHidden = true;
            GingerABSearchActivity.iDontStopKeyboard = false;
        }
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        getActiveKeyboard().onDisplayCompletions(completions);
    }

    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
        super.onFinishCandidatesView(finishingInput);

        getActiveKeyboard().onFinishCandidatesView(finishingInput);
        if (iLastKeybaordStoppedOnHidden) {
            hideWindow();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onEvaluateInputViewShown() {
        if (kbBackground != null) {
        }
        // The superclass's decision is passed to the active keyboard, which returns the final
        // answer.
        return getActiveKeyboard().onEvaluateInputViewShown(super.onEvaluateInputViewShown());
    }

    @Override
    public void setCandidatesViewShown(boolean shown) {
        // The active keyboard returns true when it handled the request itself; only otherwise does
        // the superclass change visibility.
        if (!getActiveKeyboard().setCandidatesViewShown(shown))
            super.setCandidatesViewShown(shown);
    }

    /**
     * Direct route to the framework behaviour, bypassing the active keyboard's handling in
     * setCandidatesViewShown.
     */
    public void setCandidatesViewShownSuper(boolean shown)
    {
        super.setCandidatesViewShown(shown);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        super.dump(fd, fout, args);
        getActiveKeyboard().dump(fd, fout, args);
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        getActiveKeyboard().onComputeInsets(outInsets);
        // Moves the background's top to where the content insets say the keyboard area starts, so
        // it lines up with the visible keyboard.
        if (kbBackground != null)
            kbBackground.setTop(outInsets.contentTopInsets);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // For Latin, fullscreen needs both the adapter and the superclass to agree; for Mozc the
        // superclass decides alone.
        return mCurrentActiveKeyboard == GINGER_LATIN ? mGingerLatinImeAdapter
                .onEvaluateFullscreenMode() ? super.onEvaluateFullscreenMode() : false : super
                .onEvaluateFullscreenMode();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Recorded before dispatch so a later hideWindow can tell that back was pressed.
        iLastKeyDownCode = keyCode;
        return getActiveKeyboard().onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode,
                event);
    }

    @Override
    public void showWindow(boolean showInput) {
        OpenKeyboardCheck.onKeyboardOpenStarted();
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.showWindow);

        // With the screen off the request is dropped.
        if (isScreenOn() == true) {
            super.showWindow(showInput);
            OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.showWindow);
            OpenKeyboardCheck.onKeyboardOpenedDone();
        }
    }

    private void handleShowWindowFailure(final boolean showInput, final Throwable e) {
        showWindowFailureCount++;

        if (showWindowFailureCount > SHOW_WINDOW_RETRY_LIMIT) {
            sendShowWindowFailureAlert(false, e);
            throw new RuntimeException(e);
        }

        iMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWindow(showInput);
            }
        }, SHOW_WINDOW_RETRY_INTERVAL_MS);
    }

    private void sendShowWindowFailureAlert(boolean didSucceed, Throwable e)
    {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("tryCount", String.valueOf(showWindowFailureCount));
        payload.put("didSucceed", String.valueOf(didSucceed));
        payload.put("exceptionMessage:",
                e != null ? Utils.getCleanedJsonString(e.getMessage()) : "none");

        SplunkAlert.getInstance().sendAlert("showWindowFailure", payload);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The superclass handles the key only when the active keyboard does not consume it.
        return getActiveKeyboard().onKeyUp(keyCode, event) ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public void onInitializeInterface() {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onInitializeInterface);
        // The superclass initializes first and the active keyboard second; onBindInput uses the
        // same order and onUnbindInput the reverse.
        super.onInitializeInterface();

        getActiveKeyboard().onInitializeInterface();

        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onInitializeInterface);
    }

    @Override
    public void onBindInput() {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onBindInput);
        super.onBindInput();
        getActiveKeyboard().onBindInput();
        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onBindInput);
    }

    @Override
    public void onUnbindInput() {
        getActiveKeyboard().onUnbindInput();
        super.onUnbindInput();
    }

    @Override
    public void onStartInput(final EditorInfo attribute, final boolean restarting)
    {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onStartInput);
        // With the screen off the whole start is skipped, including the superclass call.
        if (isScreenOn() == true) {
            super.onStartInput(attribute, restarting);

            if (KeyboardController.isCreated())
                KeyboardController.getInstance().onStartInput(attribute, restarting);
            getActiveKeyboard().onStartInput(attribute, restarting);
            OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onStartInput);
        }
    }

    @Override
    public void onWindowShown()
    {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onWindowShown);
        super.onWindowShown();

        if (KeyboardController.isCreated())
            KeyboardController.getInstance().onWindowShown();
        getActiveKeyboard().onWindowShown();

        // Event dispatching pauses while the keyboard is visible and resumes in onWindowHidden.
        BI.getInstance().pauseEventDispatching();
        SplunkAlert.getInstance().pauseEventDispatching();

        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onWindowShown);
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();

        BroadcastUtils.sendKeyboardHidden(getApplicationContext());

        // The settings dialog belongs to the Latin adapter, so it is closed whichever keyboard is
        // active.
        if (mGingerLatinImeAdapter != null) {
            mGingerLatinImeAdapter.closeKeyboardSettingsOnWindowHidden();
        }
        if (KeyboardController.isCreated())
            KeyboardController.getInstance().onWindowHidden();
        getActiveKeyboard().onWindowHidden();
        BI.getInstance().resumeEventDispatching();
        SplunkAlert.getInstance().resumeEventDispatching();
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        OpenKeyboardCheck.startOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateInputMethodInterface);
        AbstractInputMethodService.AbstractInputMethodImpl result = getActiveKeyboard()
                .onCreateInputMethodInterface();
        // The superclass's interface is used when the active keyboard returns null.
        if (result == null) {
            result = super.onCreateInputMethodInterface();
        }
        OpenKeyboardCheck.endOpenKeyboardEvent(OpenKeyboardCheck.EventName.onCreateInputMethodInterface);
        return result;
    }

    @Override
    public InputConnection getCurrentInputConnection() {
        return super.getCurrentInputConnection();
    }

    public void showSettings() {
        final View currentView ;

        if(mCurrentActiveKeyboard == GINGER_MOZC)
            currentView = mMozcView;
        else
            currentView = mGingerView;

        // The settings dialog always comes from the Latin adapter, anchored to the active
        // keyboard's view, which is null until that keyboard's view has been created.
        mGingerLatinImeAdapter.launchKeyboardSettingsDialog(currentView);
    }

    public static CombinedInputMethodService getInstance() {
        return sInstance;
    }


    public interface OnKeyboardUsageListener {
        public void onKeyboardUsage(long currentTime);
    }

    /**
     * Held strongly, so a listener stays registered until removed.
     */
    public void addOnKeyboardUsageListener(OnKeyboardUsageListener aListener) {
        mOnKeyboardUsageListeners.add(aListener);
    }

    public void removeOnKeyboardUsageListener(OnKeyboardUsageListener aListener) {
        mOnKeyboardUsageListeners.remove(aListener);
    }

    public interface OnKeyboardStatusChangedListener {
        public void onKeyboardStatusChanged();
    }

    /**
     * Held weakly in a static vector, so registrations outlive the service and a dropped listener
     * is pruned during notification.
     */
    public static void addOnKeyboardStatusChangedListener(OnKeyboardStatusChangedListener aListener) {
        mOnKeyboardStatusChangedListener.add(new WeakReference<OnKeyboardStatusChangedListener>(aListener));
    }

    public static void removeOnKeyboardStatusChangedListener(OnKeyboardStatusChangedListener aListener) {
        mOnKeyboardStatusChangedListener.remove(aListener);

        // remove the weak references that point to the listener
        for (Iterator<WeakReference<OnKeyboardStatusChangedListener>> iterator = mOnKeyboardStatusChangedListener.iterator(); iterator.hasNext();)
        {
            WeakReference<OnKeyboardStatusChangedListener> weakRef = iterator.next();
            if (weakRef.get() == aListener)
                iterator.remove();
        }
    }

    private void notifyOnKeyboardUsage() {
        // The delayed post and the usage event fire only when a listener is registered; all
        // listeners get the same timestamp.
        if (mOnKeyboardUsageListeners.size() > 0) {
            iMainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final long currTime = System.currentTimeMillis();
                    for (OnKeyboardUsageListener l : mOnKeyboardUsageListeners) {
                        l.onKeyboardUsage(currTime);
                    }
                    BIEvents.onKeyboardUsage(currTime, getApplicationContext());
                }
            }, ON_UPDATE_SELECTION_POST_DELAY);
        }
    }

    private void notifyOnKeyboardStatusChanged() {
        // The status report goes out on every call; only the local callbacks wait for the post.
        AppController.getInstance().unsSendMobileKeyboardStatus();
        if (mOnKeyboardStatusChangedListener.size() > 0) {
            iMainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The adapter is notified before the registered listeners.
                    if (mGingerLatinImeAdapter != null)
                        mGingerLatinImeAdapter.onKeyboardStatusChanged();

                    for (Iterator<WeakReference<OnKeyboardStatusChangedListener>> iterator = mOnKeyboardStatusChangedListener.iterator(); iterator.hasNext();)
                    {
                        WeakReference<OnKeyboardStatusChangedListener> weakRef = iterator.next();
                        OnKeyboardStatusChangedListener ref = weakRef.get();
                        // Entries whose listener was garbage collected are removed while
                        // iterating.
                        if (ref == null)
                            iterator.remove();
                        else
                            ref.onKeyboardStatusChanged();
                    }
                }
            }, ON_UPDATE_SELECTION_POST_DELAY);
        }
    }

    private boolean isScreenOn() {
        // Treated as on until onCreate has fetched the power manager.
        return iPowerManager == null || iPowerManager.isScreenOn();
    }

    private void startTimeMeasure() {
    }

    private void stopTimeMeasure(String aJobName) {
    }

    public static void setBackgroundHeight(final int height) {
        if (kbBackground != null) {
            kbBackground.getLayoutParams().height = height;
        }
    }

    /**
     * Adds a no-move-animation flag to the window and makes the window and decor transparent so
     * kbBackground shows through, then caches the candidates area frame.
     */
    private void setWindowAttributes()
    {
        final Dialog dlg = getWindow();
        final Window dlgWindow = getWindow().getWindow();

        //layout parameters
        final WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        ViewUtils.addFlagNoMoveAnimation(params);
        dlgWindow.setAttributes(params);

        //background drawable
        dlgWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewUtils.setBackground(
                dlgWindow.getDecorView(), new ColorDrawable(Color.TRANSPARENT));

        mCandidatesFrame = (FrameLayout)dlgWindow.getDecorView().findViewById(android.R.id.candidatesArea);
    }

    @Override
    public void sendDownUpKeyEvents(int keyEventCode) {
        // Uses the controller's input connection and does nothing when there is none.
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if (null != ic) {
            final long eventTime = SystemClock.uptimeMillis();
            // Down and up share the same down time, and both carry the soft keyboard and
            // keep-touch-mode flags, so editors see one virtual key press.
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                    keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            ic.sendKeyEvent(new KeyEvent(eventTime, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    @Override
    public void sendKeyChar(char charCode) {
        switch (charCode) {
            case '\n':
                // Enter first tries the editor's default action, such as search or go, and sends
                // an Enter key press only when that is not performed.
                if (!sendDefaultEditorAction(true)) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
                }
                break;

            default:
                // Digits become key presses: '7' gives 7 - 0 + KEYCODE_0, which is KEYCODE_7.
                if (charCode >= '0' && charCode <= '9') {
                    sendDownUpKeyEvents(charCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
                    if (ic != null) {
                        // Any other character is committed as text with the cursor placed after
                        // it.
                        ic.commitText(String.valueOf(charCode), 1);
                    }
                }
                break;
        }
    }

    private void considerToPostUpdateSelection(EditorInfo aPrevEditorInfo, EditorInfo aCurrEditorInfo, boolean aInputViewRestarting) {
        // Only the Latin keyboard gets a synthesized selection update, and only on a fresh start,
        // not a restart.
        if (mCurrentActiveKeyboard != GINGER_MOZC && aInputViewRestarting == false) {
            postOnUpdateSelectionEvent();
        }
    }

    private void postOnUpdateSelectionEvent() {
        // Cancelling first keeps at most one runnable pending; the flag is set after posting so
        // the runnable can tell it is still wanted.
        removeOnUpdateSelectionEvent();

        (iMainHandler).postDelayed(iOnUpdateSelectionEventRunnable, ON_UPDATE_SELECTION_POST_DELAY);
        iPostingOnUpdateSelectionEvent = true;
    }

    private void removeOnUpdateSelectionEvent() {
        if (iPostingOnUpdateSelectionEvent) {
            iMainHandler.removeCallbacks(iOnUpdateSelectionEventRunnable);
            iPostingOnUpdateSelectionEvent = false;
        }
    }

    /**
     * Reports false when the candidates frame was not found.
     */
    public boolean isCandidateFrameShown() {
        return mCandidatesFrame != null ? mCandidatesFrame.getVisibility() == View.VISIBLE : false;
    }
}
