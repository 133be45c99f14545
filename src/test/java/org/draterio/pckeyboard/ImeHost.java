package org.draterio.pckeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.panel.ginger.objects.GifTag;
import com.evvofen.android.internal.view.wp.WordPredictionView;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.android.internal.wp.WPService;
import com.evvofen.widget.settingdialog.KeyboardSettingsDialog;

import org.draterio.pckeyboard.ginger.CombinedInputMethodService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.ServiceStandIn;

/**
 * Test support: an activity with a text field, and the keyboard service created and bound to it as
 * the system does (the word prediction service it binds made, its input method interface given a
 * window token, the input started on the
 * field, the soft input shown), with the field's selection changes reported back to the service and
 * its calls to the field made on the field's thread. type() taps the keys of the keyboard view;
 * suggestions() reads the candidate bar, pick() taps a word on it.
 */
public final class ImeHost {

    /** The app whose field the keyboard types into, as on a phone: another app (a notes app). */
    public static final String FIELD_PACKAGE = "com.example.notes";

    public final Activity activity;
    public final EditText field;
    public final CombinedInputMethodService service;
    private final ServiceController<CombinedInputMethodService> iServiceController;
    private final InputMethod iInputMethod;
    private final FieldFocus iFocus = new FieldFocus(this);
    private int iSelStart;
    private int iSelEnd;
    private int iComposingStart;
    private int iComposingEnd;
    /** The app's task, of the screens the keyboard opened: the first at its base. */
    private ActivityManager.RunningTaskInfo iTask;
    /** The dictionary downloads the keyboard reported: "es start", "es done", "ja stop". */
    private final List<String> iDownloads = new ArrayList<String>();

    /** A new process of the app, with the service stand-in running, and the keyboard started on a field. */
    public static ImeHost start() throws Exception {
        ServiceStandIn.ensureRunning();
        TestProcess.newProcess();
        return new ImeHost();
    }

    public ImeHost() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        field = new EditText(activity) {
            /** In a batch edit or setting its text: the field reports its selection after it, as on Android. */
            private boolean iReportLater;

            @Override
            public void onBeginBatchEdit() {
                iReportLater = true;
            }

            @Override
            public void onEndBatchEdit() {
                iReportLater = false;
                reportSelection();
            }

            @Override
            protected void onSelectionChanged(int aStart, int aEnd) {
                if (!iReportLater) {
                    reportSelection();
                }
            }

            @Override
            public void setText(CharSequence aText, BufferType aType) {
                iReportLater = true;
                super.setText(aText, aType);
                iReportLater = false;
                if (iInputMethod != null) {
                    // A field whose text is set has the input restarted on it.
                    startInput(false);
                }
            }
        };
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(field, new LinearLayout.LayoutParams(-1, -2));
        activity.setContentView(root);
        // The activity's window has the focus, so the key events the keyboard sends reach the field.
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        Method focus = viewRoot.getClass().getDeclaredMethod("windowFocusChanged", boolean.class);
        focus.setAccessible(true);
        focus.invoke(viewRoot, true);
        idle();
        field.requestFocus();
        // No Google Play services here: their advertising id service can't be bound.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The phone has room for the keyboard's dictionaries (2 GB free).
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                iDownloads.add(aIntent.getStringExtra("language") + " " + aIntent.getStringExtra("status"));
            }
        }, new IntentFilter(DictionaryDownloadManager.LANGUAGE_DICTIONARY_STATUS));
        // The user let the app read the contacts (the bar asks for it before it shows suggestions).
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The system's media player reads the sounds it is given (the copter's); Robolectric's needs their media info.
        ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The user chose the keyboard as the input method.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(activity, CombinedInputMethodService.class).flattenToShortString());
        // The word prediction service the keyboard binds, as the system would start it.
        Intent bind = new Intent("com.evvofen.android.keyboard.wp_service.ACTION_BIND").setPackage(activity.getPackageName());
        WPService wp = Robolectric.buildService(WPService.class, bind).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(activity, WPService.class), wp.onBind(bind));
        iServiceController = Robolectric.buildService(CombinedInputMethodService.class).create();
        service = iServiceController.get();
        iInputMethod = (InputMethod) service.onCreateInputMethodInterface();
        // The system attaches a window token to the input method; the window here takes it directly.
        Object window = service.getWindow();
        Method setToken = window.getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(window, new Binder());
        // The keyboard was chosen in the app's set-up, which had the anonymous user made; here the keyboard's
        // start asks for it. Its answer, coming later, would have the theme read again and the keys made anew
        // under a held key.
        TestProcess.await("the anonymous user", () -> AppController.getInstance().isUserProvisionedOrCompleteRegister());
        startInput();
        activity.getApplication().registerActivityLifecycleCallbacks(iFocus);
    }

    /** Starts the input on the field again (after its attributes changed) and shows the keyboard. */
    public void startInput() {
        startInput(true);
    }

    private void startInput(boolean aShow) {
        EditorInfo info = new EditorInfo();
        info.packageName = FIELD_PACKAGE;
        InputConnection connection = onFieldThread(field.onCreateInputConnection(info));
        if (aShow) {
            iInputMethod.startInput(connection, info);
            iInputMethod.showSoftInput(0, null);
        } else {
            iInputMethod.restartInput(connection, info);
        }
        // The system the keyboard was written for shows the area of the bars above the keys outside
        // fullscreen mode; Android 15's sets it only when it applies the mode, before the keyboard
        // asked for its candidates view, so on the first showing it stays hidden.
        if (!service.isFullscreenMode()) {
            ((View) service.getWindow().findViewById(android.R.id.candidatesArea).getParent()).setVisibility(View.VISIBLE);
        }
        idle();
        iSelStart = field.getSelectionStart();
        iSelEnd = field.getSelectionEnd();
        iComposingStart = -1;
        iComposingEnd = -1;
    }

    /**
     * The field's input connection as the keyboard has it on Android: each call runs on the field's
     * (main) thread, in the order made; from another thread a call that reads the field waits for its
     * answer, one that edits it returns at once.
     */
    private static InputConnection onFieldThread(InputConnection aConnection) {
        Handler fieldThread = new Handler(Looper.getMainLooper());
        Queue<FutureTask<Object>> calls = new ConcurrentLinkedQueue<FutureTask<Object>>();
        Runnable runCalls = () -> {
            for (FutureTask<Object> call; (call = calls.poll()) != null;) {
                call.run();
            }
        };
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(), new Class<?>[] { InputConnection.class },
                (aProxy, aMethod, aArgs) -> {
                    FutureTask<Object> call = new FutureTask<Object>(() -> aMethod.invoke(aConnection, aArgs));
                    calls.add(call);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        runCalls.run();
                    } else {
                        fieldThread.post(runCalls);
                        if (aMethod.getReturnType() == boolean.class || aMethod.getReturnType() == void.class) {
                            return aMethod.getReturnType() == boolean.class ? true : null;
                        }
                    }
                    try {
                        return call.get();
                    } catch (ExecutionException e) {
                        throw e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                    }
                });
    }

    /** The system hides the keyboard: its field lost the focus to another screen. */
    public void hide() {
        iInputMethod.hideSoftInput(0, null);
        idle();
    }

    /**
     * The system stops the keyboard: the service is destroyed with what it holds, once the answers
     * to the field's last change have come, as a phone's keyboard is stopped long after those.
     */
    public void close() {
        idle();
        activity.getApplication().unregisterActivityLifecycleCallbacks(iFocus);
        iServiceController.destroy();
        idle();
    }

    public LatinKeyboardView keyboardView() {
        return (LatinKeyboardView) LatinIME.getInstance().getInputView();
    }

    /** Types each character on the keys: shift for a capital, ?123 for a character on the symbols. */
    public void type(String aText) {
        for (char ch : aText.toCharArray()) {
            Keyboard.Key key = findKey(ch);
            if (key == null) {
                tapCode(-2);
                key = findKey(ch);
                if (key == null) {
                    throw new AssertionError("no key for '" + ch + "'");
                }
                tap(key);
                tapCode(-2);
                continue;
            }
            if (Character.isUpperCase(ch) && !keyboardView().getKeyboard().isShifted()) {
                tapCode(Keyboard.KEYCODE_SHIFT);
            }
            tap(findKey(ch));
        }
    }

    /** Ticks the language titled aTitle on the languages screen, as a tap on its row. */
    public static void tickLanguage(PreferenceActivity aScreen, String aTitle) {
        for (int i = 0; i < aScreen.getPreferenceScreen().getPreferenceCount(); i++) {
            if (aTitle.contentEquals(aScreen.getPreferenceScreen().getPreference(i).getTitle())) {
                aScreen.getListView().getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no language '" + aTitle + "'");
    }

    /** Waits until the dictionary downloads the keyboard started have ended; returns what it reported. */
    public List<String> awaitDownloads() throws Exception {
        TestProcess.await("the dictionary downloads", () -> {
            idle();
            return !iDownloads.isEmpty() && !iDownloads.get(iDownloads.size() - 1).endsWith(" start");
        });
        return iDownloads;
    }

    /** What the input method shows in the keys' place while they are not shown (the Japanese one's notice), or null. */
    public TextView inputAreaNotice() {
        View input = service.getWindow().findViewById(android.R.id.inputArea);
        return keyboardView().isShown() ? null : (TextView) firstText(input);
    }

    private static View firstText(View aView) {
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
            View found = firstText(((ViewGroup) aView).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return aView instanceof TextView && aView.isShown() ? aView : null;
    }

    /** A finger drawn along the space bar to the right: the keyboard changes to its next language. */
    public void dragSpaceBar() {
        Keyboard.Key space = findKey(' ');
        LatinKeyboardView view = keyboardView();
        float x = view.getPaddingLeft() + space.x + 2;
        float y = view.getPaddingTop() + space.y + space.height / 2f;
        long now = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + 50 * i, actions[i], x + Math.min(i, 2) * view.getWidth(), y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Taps the key that sends aCode, e.g. -5 (delete), -1 (shift), 10 (enter). */
    public void tapCode(int aCode) {
        tap(keyWithCode(keyboardView().getKeyboard(), aCode));
    }

    private static Keyboard.Key keyWithCode(Keyboard aKeyboard, int aCode) {
        for (Keyboard.Key key : aKeyboard.getKeys()) {
            if (key.codes != null && key.codes.length > 0 && key.codes[0] == aCode) {
                return key;
            }
        }
        throw new AssertionError("no key with code " + aCode);
    }

    private Keyboard.Key findKey(char aChar) {
        if (aChar == ' ' || aChar == '\n') {
            for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
                if (key.codes != null && key.codes.length > 0 && key.codes[0] == aChar) {
                    return key;
                }
            }
        }
        for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
            if (key.label != null && key.label.length() == 1 && key.label.toString().equalsIgnoreCase(String.valueOf(aChar))) {
                return key;
            }
        }
        return null;
    }

    /**
     * The settings key (the gear in the popup of ?123, held) opens the quick settings over the
     * keyboard, and the button titled aTitle is tapped there; the screen the keyboard started is
     * opened as the system opens it, or null when it started none.
     */
    public ActivityController<? extends Activity> quickSetting(String aTitle) {
        LatinKeyboardView view = keyboardView();
        Keyboard.Key symbols = keyWithCode(view.getKeyboard(), -2);
        touch(view, MotionEvent.ACTION_DOWN, symbols, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        touch(view, MotionEvent.ACTION_UP, symbols, ViewConfiguration.getLongPressTimeout());
        LatinKeyboardBaseView popup = (LatinKeyboardBaseView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        tap(popup, keyWithCode(popup.getKeyboard(), LatinIME.KEYCODE_OPTIONS));
        View button = quickSettingsShown() ? titled(quickSettings().getWindow().getDecorView(), aTitle) : null;
        if (button == null) {
            throw new AssertionError("no quick settings button '" + aTitle + "'");
        }
        ((View) button.getParent()).performClick();
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            return null;
        }
        // getRunningTasks gives the app its own task, which the screens the keyboard opens are in.
        if (iTask == null) {
            iTask = new ActivityManager.RunningTaskInfo();
            iTask.baseActivity = started.getComponent();
        }
        iTask.topActivity = started.getComponent();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(iTask));
        try {
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The quick settings are shown over the keyboard. */
    public boolean quickSettingsShown() {
        return quickSettings() != null;
    }

    private static Dialog quickSettings() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof KeyboardSettingsDialog && dialog.isShowing()) {
                shown = dialog;
            }
        }
        return shown;
    }

    private static View titled(View aView, String aTitle) {
        return find(aView, view -> view instanceof TextView && aTitle.contentEquals(((TextView) view).getText()));
    }

    /** The first view shown, in aView's tree, that aWanted takes. */
    private static View find(View aView, Predicate<View> aWanted) {
        if (aWanted.test(aView) && aView.isShown()) {
            return aView;
        }
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
            View found = find(((ViewGroup) aView).getChildAt(i), aWanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the smart bar's app button (the bar shown over a selection) and its action aAction there (Open, Translate). */
    public void tapSmartBar(String aAction) {
        service.getWindow().getWindow().getDecorView().findViewWithTag("GingerLauncher").performClick();
        idle();
        View action = titled(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), aAction);
        if (action == null) {
            throw new AssertionError("no '" + aAction + "' on the smart bar");
        }
        ((View) action.getParent()).performClick();
        idle();
    }

    /** Taps what shows aText in the keyboard's window (a panel's tab): the view, or the tab it is in that takes the tap. */
    public void tapText(String aText) {
        View shown = titled(service.getWindow().getWindow().getDecorView(), aText);
        if (shown == null) {
            throw new AssertionError("nothing shows '" + aText + "'");
        }
        (shown.hasOnClickListeners() ? shown : (View) shown.getParent()).performClick();
        // A tab scrolls its page into sight as the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screenshot();
    }

    /** The emoji key, then the tab aTab (Emoji, GIF, Stickers) of the panel it opens. */
    public void openPanel(String aTab) {
        tapCode(LatinIME.KEYCODE_G_MENU);
        tapText(aTab);
    }

    /** Taps the search button of the panel shown (the button left of its tabs). */
    public void tapSearch() {
        onScreen(ImageButton.class).performClick();
        idle();
    }

    /** The text in the search panel's field. */
    public String searchText() {
        return ((TextView) service.getWindow().findViewById(R.id.txtSearchPanel)).getText().toString();
    }

    /** Taps the tile of the game aGameCode (GamesGridPanel.GAME_SIMON, ...) on the Ginger zone's games grid. */
    public void tapGame(int aGameCode) {
        View tile = find(service.getWindow().getWindow().getDecorView(), view -> view.getId() == R.id.imageGame && Integer.valueOf(aGameCode).equals(view.getTag()));
        if (tile == null) {
            throw new AssertionError("no tile for game " + aGameCode);
        }
        ((View) tile.getParent()).performClick();
        idle();
    }

    /**
     * Simon opened: play, then the buttons it lights one at a time tapped back for aScore rounds, then a
     * wrong one; waits for the game over screen with the score aScore.
     */
    public void playSimon(int aScore) throws Exception {
        View panel = service.getWindow().getWindow().getDecorView();
        findShown(panel, R.id.btnStartGame).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        findShown(panel, R.id.lblTabToStart).performClick();
        List<View> buttons = new ArrayList<View>();
        for (int id : new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4 }) {
            buttons.add(findShown(panel, id));
        }
        List<View> pattern = new ArrayList<View>();
        for (int round = 1; round <= aScore + 1; round++) {
            // The game lights the round's buttons in turn (its animations run as the screen is drawn).
            pattern.clear();
            View lit = null;
            while (pattern.size() < round) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                screenshot();
                View now = null;
                for (View button : buttons) {
                    now = button.isPressed() ? button : now;
                }
                if (now != null && now != lit) {
                    pattern.add(now);
                }
                lit = now;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            if (round <= aScore) {
                for (View button : pattern) {
                    button.performClick();
                }
            }
        }
        buttons.get((buttons.indexOf(pattern.get(0)) + 1) % 4).performClick();
        TestProcess.await("the game over screen with the score " + aScore, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screenshot();
            View score = findShown(panel, R.id.lblScore);
            return findShown(panel, R.id.btnShareAfterGameOver) != null && ((TextView) score).getText().toString().equals(String.valueOf(aScore));
        });
    }

    /**
     * The emojis an emoji search found, under the search panel, left to right: word prediction answers
     * each key as it is typed, a moment later at most; none when the row under the panel stays empty.
     */
    public List<TextView> awaitEmojisFound() throws Exception {
        View searchPanel = (View) service.getWindow().findViewById(R.id.txtSearchPanel).getParent();
        ViewGroup bars = (ViewGroup) searchPanel.getParent();
        ViewGroup found = (ViewGroup) bars.getChildAt(bars.indexOfChild(searchPanel) + 1);
        for (int i = 0; i < 50 && !(found.isShown() && found.getChildCount() > 0); i++) {
            Thread.sleep(20);
            idle();
        }
        List<TextView> emojis = new ArrayList<TextView>();
        for (int i = 0; i < found.getChildCount(); i++) {
            emojis.add((TextView) found.getChildAt(i));
        }
        return emojis;
    }

    /**
     * Waits until the GIF grid in sight shows its GIFs; returns the grid, whose items are their tags, or
     * null when the panel says the service found none ("No results").
     */
    public GridView awaitGifs() throws Exception {
        String none = activity.getString(R.string.search_emoji_no_results);
        TestProcess.await("the GIFs", () -> {
            GridView grid = onScreen(GridView.class);
            return grid != null && grid.getChildCount() > 0 && grid.getChildAt(0).getTag() instanceof GifTag
                    && ((GifTag) grid.getChildAt(0).getTag()).getUrl().startsWith("https:")
                    || titled(service.getWindow().getWindow().getDecorView(), none) != null;
        });
        return titled(service.getWindow().getWindow().getDecorView(), none) != null ? null : onScreen(GridView.class);
    }

    /** Taps the item at aPosition of a panel's grid; returns what the tap sent to the app typed into. */
    public Intent send(GridView aGrid, int aPosition) throws Exception {
        aGrid.getChildAt(aPosition).performClick();
        Intent[] sent = new Intent[1];
        TestProcess.await("what the panel sends", () -> (sent[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return sent[0];
    }

    /** The first view of aType on the keyboard's window (not one on a panel's page out of sight), or null. */
    public <T extends View> T onScreen(Class<T> aType) {
        return onScreen(service.getWindow().getWindow().getDecorView(), aType);
    }

    private static <T extends View> T onScreen(View aView, Class<T> aType) {
        if (aType.isInstance(aView) && aView.isShown() && aView.getGlobalVisibleRect(new Rect())) {
            return aType.cast(aView);
        }
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
            T found = onScreen(((ViewGroup) aView).getChildAt(i), aType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the word prediction service has loaded the English word list. */
    public void awaitWordPrediction() throws Exception {
        TestProcess.await("English word prediction", () -> "en".equals(WPConnector.getInstance().getLoadedLang()));
    }

    /** The words on the candidate bar, left to right (none while it is not shown). */
    public List<String> suggestions() {
        if (!service.getWindow().findViewById(R.id.viewSuggestionsParent).isShown()) {
            return new ArrayList<String>();
        }
        WordPredictionView bar = suggestionsBar();
        List<WordPredictionView.WordView> words = new ArrayList<WordPredictionView.WordView>();
        for (int i = 0; i < bar.getWordsCount(); i++) {
            if (bar.getWord(i).getOrigText() != null && bar.getWord(i).getOrigText().length() > 0) {
                words.add(bar.getWord(i));
            }
        }
        words.sort((a, b) -> Float.compare(a.left, b.left));
        List<String> texts = new ArrayList<String>();
        for (WordPredictionView.WordView word : words) {
            texts.add(word.getOrigText());
        }
        return texts;
    }

    /** Taps aWord (in any case) on the candidate bar; returns the word as the bar shows it. */
    public String pick(String aWord) {
        WordPredictionView bar = suggestionsBar();
        for (int i = 0; i < bar.getWordsCount(); i++) {
            String shown = bar.getWord(i).getOrigText();
            if (aWord.equalsIgnoreCase(shown)) {
                long now = SystemClock.uptimeMillis();
                float x = bar.getWord(i).centerX();
                float y = bar.getWord(i).centerY();
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return shown;
            }
        }
        throw new AssertionError("no '" + aWord + "' on the bar: " + suggestions());
    }

    private WordPredictionView suggestionsBar() {
        View bar = service.getWindow().findViewById(R.id.viewSuggestionsParent);
        if (!bar.isShown()) {
            throw new AssertionError("the candidate bar is not shown");
        }
        return (WordPredictionView) bar;
    }

    /** A finger down and up in the middle of the key. */
    public void tap(Keyboard.Key aKey) {
        tap(keyboardView(), aKey);
    }

    private static void tap(LatinKeyboardBaseView aView, Keyboard.Key aKey) {
        touch(aView, MotionEvent.ACTION_DOWN, aKey, 0);
        touch(aView, MotionEvent.ACTION_UP, aKey, 20);
        idle();
    }

    /** A finger put down (aAction) or lifted on the middle of aKey, aAfter ms after it went down. */
    private static void touch(LatinKeyboardBaseView aView, int aAction, Keyboard.Key aKey, long aAfter) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now - aAfter, now, aAction, aView.getPaddingLeft() + aKey.x + aKey.width / 2f,
                aView.getPaddingTop() + aKey.y + aKey.height / 2f, 0);
        aView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger drawn over the letters of aWord from the first to the last, as quick as a swipe: the
     * keyboard types the word it finds for the path.
     */
    public void swipe(String aWord) {
        LatinKeyboardView view = keyboardView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= aWord.length(); i++) {
            Keyboard.Key key = findKey(aWord.charAt(Math.min(i, aWord.length() - 1)));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == aWord.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 30 * i, action, view.getPaddingLeft() + key.x + key.width / 2f,
                    view.getPaddingTop() + key.y + key.height / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            if (i == 0) {
                // A finger leaves its first key some milliseconds after it touched it, and the keyboard
                // stamps both on the wall clock: that much of it passes here too.
                long touched = System.currentTimeMillis();
                while (System.currentTimeMillis() == touched) {
                    Thread.yield();
                }
            }
        }
        idle();
    }

    /**
     * The field tells the keyboard where its selection and composing text went after each change, as
     * on Android: the keyboard hears it on its thread, with the place it was told before.
     */
    private void reportSelection() {
        if (service == null) {
            return;
        }
        int oldStart = iSelStart;
        int oldEnd = iSelEnd;
        iSelStart = field.getSelectionStart();
        iSelEnd = field.getSelectionEnd();
        int[] composing = { BaseInputConnection.getComposingSpanStart(field.getText()), BaseInputConnection.getComposingSpanEnd(field.getText()) };
        if (oldStart != iSelStart || oldEnd != iSelEnd || composing[0] != iComposingStart || composing[1] != iComposingEnd) {
            iComposingStart = composing[0];
            iComposingEnd = composing[1];
            int[] now = { iSelStart, iSelEnd };
            new Handler(Looper.getMainLooper()).post(() -> service.onUpdateSelection(oldStart, oldEnd, now[0], now[1], composing[0], composing[1]));
        }
    }

    /** The shown view with the id aId in aView's tree. */
    public static View findShown(View aView, int aId) {
        return find(aView, view -> view.getId() == aId);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Word prediction's replies come back on the connector's thread, which hands them to the
        // main looper: as a user types, each key's suggestions are there before the next key.
        // Its thread may wait for the field's (the main) thread meanwhile, which goes on running.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("IPChandlerThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                while (!shadowOf(looper).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.yield();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Whether the keyboard draws the key of aChar with a pixel of aColor (on the key or its letter). */
    public boolean drawsKeyWith(char aChar, int aColor) {
        Bitmap shot = screenshot();
        LatinKeyboardView view = keyboardView();
        Keyboard.Key key = findKey(aChar);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int left = at[0] + view.getPaddingLeft() + key.x;
        int top = shot.getHeight() - service.getWindow().getWindow().getDecorView().getHeight() + at[1] + view.getPaddingTop() + key.y;
        for (int y = top; y < top + key.height; y++) {
            for (int x = left; x < left + key.width; x++) {
                if (shot.getPixel(x, y) == aColor) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity with the keyboard's window under it. */
    public Bitmap screenshot() {
        idle();
        View top = activity.getWindow().getDecorView();
        View keyboard = service.getWindow().getWindow().getDecorView();
        int width = Math.max(top.getWidth(), keyboard.getWidth());
        int fieldBottom = field.getBottom() + 24;
        Bitmap bitmap = Bitmap.createBitmap(width, fieldBottom + keyboard.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.clipRect(0, 0, width, fieldBottom);
        top.draw(canvas);
        canvas.restore();
        canvas.translate(0, fieldBottom);
        keyboard.draw(canvas);
        return bitmap;
    }
}
