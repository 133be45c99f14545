/*
 * Keeps one process-wide controller that the input method service feeds with its lifecycle
 * callbacks, and that other classes read through getInstance(). The callbacks cover input start
 * and finish, window shown and hidden, and selection and text updates. create() must run before
 * getInstance() or any method that calls checkInstance(), and destroy() clears the singleton.
 * Input-start, selection and text callbacks invalidate the cached input connection, so the next
 * getCachedInputConnection() call pulls a fresh TextContext from the editor. Hiding the window
 * starts a delayed idle broadcast, and showing the window again cancels it.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;

public class KeyboardController {
    private static final String TAG = KeyboardController.class.getSimpleName();
    private static final boolean DBG = false;
    // Constants
    private static final long INACTIVITY_KEYBOARD_DELAY = 3000;
    // Static Objects
    private static KeyboardController sInstance;
    /**
     * Built on the thread that calls create(); the no-argument Handler constructor binds to that
     * thread's Looper, so the inactivity callback later runs on that thread.
     */
    private final Handler iHandler;
    private InputMethodService iService;
    // Members
    private EditorInfoEx iEditorInfoEx = EditorInfoEx.EMPTY_INFO;
    
    /**
     * Holds a snapshot of the editor's text that is built on demand. It is null until first
     * requested and is replaced whenever it is found invalid.
     */
    private CachedInputConnection iCachedInputConnection;
    private UpdateSelectionParams iUpdateSelectionParams = new UpdateSelectionParams();
    private InputConnectionEvents iInputConnectionEvents = new InputConnectionEvents();
    private EditingUtils iEditingUtils = new EditingUtils();
    private InputLanguageParams iInputLanguageParams = new InputLanguageParams();
    private KeyboardEventHandlers iKeyboardEventHandlers = new KeyboardEventHandlers();
    
    private boolean iIsInputStarted = false;
    /**
     * Set by the first text update after a non-restarting input start, so sendOnStartWriting fires
     * once per such start.
     */
    private boolean iStartWriting = false;
    private boolean iWindowShown = false;
    
    /**
     * True while onKeyboardInactivityCallback is queued. This keeps postInactivityCallback from
     * queueing it twice and lets removeInactivityCallback skip the handler when nothing is queued.
     */
    private boolean iPostingInactivityCallback;
    
    /**
     * Runs INACTIVITY_KEYBOARD_DELAY (3000 ms) after the window is hidden; the isCreated() check
     * skips the broadcast once the singleton has been cleared.
     */
    private Runnable onKeyboardInactivityCallback = new Runnable() {
        @Override
        public void run() {
            if (isCreated()) {
                BroadcastUtils.sendKeyboardIdle(iService);
            }
            iPostingInactivityCallback = false;
        }
    };
    
    private KeyboardController(InputMethodService aService) {
        iService = aService;
        iHandler = new Handler();
    }
    
    /**
     * Only the first call builds the instance; later calls keep the existing service until
     * destroy() clears it.
     */
    public static void create(InputMethodService aService) {
        if (sInstance == null) {
            sInstance = new KeyboardController(aService);
        }
    }
    
    public static KeyboardController getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("KeyboardController instance is null! Did you forget to call create()? or did you call destroy() without calling create()?");
        }
        return sInstance;
    }
    
    /**
     * Cancels a pending idle broadcast before dropping the service, so that broadcast is not sent
     * after teardown.
     */
    public void destroy() {
        removeInactivityCallback();
        iService = null;
        sInstance = null;
    }
    
    /**
     * Returns null when the service has no active connection. Otherwise it builds a new wrapper
     * around the platform connection and the shared InputConnectionEvents on every call.
     */
    public InputConnection getCurrentInputConnection() {
        checkInstance();
        InputConnection ic = iService.getCurrentInputConnection();
        return ic == null ? null : new CurrentInputConnection(ic, iInputConnectionEvents);
    }
    
    /**
     * Rebuilds through TextContextFactory when there is no cache or it was invalidated, so
     * repeated calls between editor updates reuse one pulled snapshot.
     */
    public CachedInputConnection getCachedInputConnection() {
        checkInstance();
        if (iCachedInputConnection == null || !iCachedInputConnection.isValid()) {
            iCachedInputConnection = createCachedInputConnection();
            
        }
        return iCachedInputConnection;
    }
    
    public EditorInfoEx getEditorInfo() {
        return iEditorInfoEx;
    }
    
    public UpdateSelectionParams getUpdateSelectionParams() {
        return iUpdateSelectionParams;
    }
    
    public InputConnectionEvents getInputConnectionEvents() {
        return iInputConnectionEvents;
    }
    
    public InputMethodService getService() {
        return iService;
    }
    
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        handleStartInput(attribute, restarting, false);
    }
    
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        handleStartInput(attribute, restarting, true);
    }
    
    public void onFinishInputView(boolean finishingInput) {
        iIsInputStarted = false;
    }
    
    public void onFinishInput() {
        iIsInputStarted = false;
    }
    
    /**
     * Removing before posting restarts the countdown, so the idle broadcast comes 3000 ms after
     * the latest hide; all back-press handlers are dropped along with the window.
     */
    public void onWindowHidden() {
        iWindowShown = false;
        
        removeInactivityCallback();
        postInactivityCallback();
        iKeyboardEventHandlers.clearAllHandlers();
    }
    
    public void onWindowShown() {
        iWindowShown = true;
        
        removeInactivityCallback();
    }
    
    /**
     * The cache is invalidated first so that the cached connection used below pulls fresh text
     * instead of a snapshot taken before this selection change.
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        if (iCachedInputConnection != null) {
            iCachedInputConnection.invalidate();
        }
        
        if (iEditorInfoEx.isInsideSamsungEmailEditor() || iEditorInfoEx.isInsideHTCEmailEditor()) {
            // These editors may report a cursor position that differs from the actual text,
            // so the selection is recomputed from the length of the text before the cursor
            int selLen = newSelEnd - newSelStart;
            int startBefore = newSelStart;
            int startAfter = getCachedInputConnection().getTextContext().getTextBefore().length();
            
            // Example: a reported selection of 10..14 with 12 characters before the cursor gives
            // selLen 4 and a corrected selection of 12..16; when the lengths match, the reported
            // values are kept.
            if (startAfter != startBefore) {
                newSelStart = startAfter;
                newSelEnd = newSelStart + selLen;
            }
        }
        
        iUpdateSelectionParams.setParams(oldSelStart, oldSelEnd,
                newSelStart, newSelEnd,
                candidatesStart, candidatesEnd
        );
        
        // Called after the params are stored, so anything read through getUpdateSelectionParams()
        // already sees this update.
        iEditingUtils.onUpdateSelection();
    }
    
    public void onTextUpdated() {
        if (iCachedInputConnection != null) {
            iCachedInputConnection.invalidate();
        }
        
        if (!iStartWriting) {
            iStartWriting = true;
            iInputConnectionEvents.sendOnStartWriting();
        }
    }
    
    /**
     * Saves the previous EditorInfo before replacing it so the old and new editors can be
     * compared. A restart keeps the writing flag and the pull amount; a fresh start resets the
     * writing flag and, for view starts, resets the text pull amount to its start value.
     */
    private void handleStartInput(EditorInfo attribute,
            boolean restarting,
            boolean aViewStarted) {
        EditorInfo lastEditorInfo = iEditorInfoEx.getInfo();
        iEditorInfoEx = new EditorInfoEx(attribute);
        
        iIsInputStarted = true;
        
        if (iCachedInputConnection != null) {
            iCachedInputConnection.invalidate();
        }
        
        if (!restarting) {
            iStartWriting = false;
            if (aViewStarted) {
                TextContextFactory.setCharsPullToStartAmount();
            }
            // Skipped when there is no previous EditorInfo or InputMethodUtils reports the same
            // editor.
            if (lastEditorInfo != null && !InputMethodUtils.isSameEditor(lastEditorInfo, attribute)) {
                onStartInputInNewEditor();
            }
        }
    }
    
    private void onStartInputInNewEditor() {
        //Nothing
    }
    
    
    private CachedInputConnection createCachedInputConnection() {
        TextContext textContext = TextContextFactory.create();
        CachedInputConnection ic = new CachedInputConnection(textContext);
        
        return ic;
    }
    
    public static boolean isCreated() {
        return sInstance != null;
    }
    
    private Context getContext() {
        return iService;
    }
    
    /**
     * Throws when create() has not run or destroy() has cleared the instance.
     */
    private void checkInstance() {
        if (!isCreated()) {
            throw new IllegalStateException("You are tring to work with KeyboardController that has null iService. Please check that you call init() and release() was not called yet");
        }
    }
    
    public KeyboardEventHandlers getKeyboardEventHandlers() {
        return iKeyboardEventHandlers;
    }
    
    public EditingUtils getEditingUtils() {
        return iEditingUtils;
    }
    
    public boolean isCachedInputConnectionValid() {
        return iCachedInputConnection != null && iCachedInputConnection.isValid();
    }
    
    public boolean isInputStarted() {
        return iIsInputStarted;
    }
    
    public boolean isInputWindowShown() {
        return iWindowShown;
    }
    
    public InputLanguageParams getInputLanguageParams() {
        return iInputLanguageParams;
    }
    
    /**
     * Does nothing while a post is pending, so at most one idle callback is queued.
     */
    private void postInactivityCallback() {
        if (!iPostingInactivityCallback) {
            iPostingInactivityCallback = true;
            iHandler.postDelayed(onKeyboardInactivityCallback, INACTIVITY_KEYBOARD_DELAY);
        }
    }
    
    private void removeInactivityCallback() {
        if (iPostingInactivityCallback) {
            iPostingInactivityCallback = false;
            iHandler.removeCallbacks(onKeyboardInactivityCallback);
        }
    }
    
}
