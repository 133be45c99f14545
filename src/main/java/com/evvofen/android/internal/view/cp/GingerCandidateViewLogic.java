/*
 * Drives the correction bar in the candidate view. It watches edits to the client's text, decides
 * when to ask a GingerTheSentancesDispatcher for grammar and spelling checks, and shows each
 * returned correction as a tappable button ordered by text position. Text changes arrive as
 * TextWatcher callbacks (beforeTextChanged, then onTextChanged), which shift or drop existing
 * buttons and either call handleEntireTextV2 or restart a Handler-based inactivity timer that
 * leads to performGingerTheText. Results come back through onGingerTheSentanceDone, which
 * reconciles them with the buttons already shown. Tapping a button or Correct All writes the fix
 * through TextContextInterface.replace while keeping the cursor and the remaining positions
 * consistent, and Undo restores the last Correct All batch. A MainHandler runs delayed UI work
 * (error icon, no-corrections label, end of loading), and rephrase results are kept per sentence
 * index and pruned whenever the text they cover changes.
 */
package com.evvofen.android.internal.view.cp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref.KeyboardState;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.lib.ws.LearnsinkWS;
import com.evvofen.android.internal.lib.ws.LearnsinkWS.CorrectionEntry;
import com.evvofen.android.internal.lib.ws.response.AddToPersonalDictionaryResult;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.UserApprovedRephraseResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.SdkThemes.SdkTheme;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.GingerTextUtils.SentenceInText;
import com.evvofen.android.internal.utils.GingerTextUtils.SentenceInfo;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.TextWatcherDispatcher;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.rephrase.RephraseDispatcher;
import com.evvofen.android.internal.view.rephrase.RephraseEvents;
import com.evvofen.android.internal.view.rephrase.RephraseWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that provides spell checking view (to be seen on the candidate view), and
 * controller logic to handle that functionality.
 * 
 *         <p>
 *         <b>NOTE!</b><br>
 *         in this class, every time a position is mentioned, it means the position of the outer
 *         client!<br>
 *         whereas positions on the spell checker always starts from 0.<br>
 *         this means before passing insertion positions to the spell checker, <b>they <u>must</u>
 *         be "fixed" using the {@link TextContextInterface}</b>
 */
public class GingerCandidateViewLogic implements GingerTheSentancesEvents, TextWatcher, RephraseEvents,
        GeneralTrackerListener {
    /**
     * Message codes handled by MainHandler. CHECK_SPELLING and CHECK_FULL_GRAMMAR carry the edit
     * position in arg1 and the time they were scheduled in obj, and both go to onInactivityTimout.
     * The other codes drive delayed UI changes: re-diffing after a selection update, the error
     * icon, the no-corrections label and the end of the loading indicator.
     */
    private static final int CHECK_SPELLING = 1;
    private static final int CHECK_FULL_GRAMMAR = 2;
    private static final int UPDATE_SELECTION_INACTIVITY_TIMEOUT = 3;
    private static final int MSG_SHOW_ERROR_INDICATION = 4;
    private static final int MSG_SHOW_NO_CORRECTIONS_FOUND = 5;
    private static final int MSG_STOP_LOADING_INDICATOR = 6;
    private final boolean DBG = false;
    private final String TAG = GingerCandidateViewLogic.class.getSimpleName();

    /**
     * Delays in milliseconds. The spelling check fires 400 ms after the last edit, and only in
     * intensive mode. The full grammar check fires 1200 ms after the last edit, and the same delay
     * is used before re-diffing after a selection update. The no-corrections label appears 1000 ms
     * after it is requested.
     */
    private final long InactivityAfter_SpellingCheck = 400;
    private final long InactivityAfter_FullGrammar = 1200;
    private final long InactivityAfter_NoMistakesFound = 1000;
    /**
     * Set when a single correction button is approved. onCorrectionsCountUpdated consumes it when
     * the visible count reaches zero: it shows the writing-checked label instead of the
     * no-corrections label, then clears the flag.
     */
    private boolean correctionMadeFlag = false;
    private final long StopProcessingIndicatorAfter = 3000;
    /**
     * Used only when the error icon is about to be shown while it is hidden. Going offline
     * therefore shows the icon after this delay, while hiding it on reconnect is sent at once (see
     * showErrorIndication).
     */
    private final long DelayBeforeErrorIndicationChange = 10000; // 10 seconds

    private GingerSettings iSettings;
    private Context iContext;

    private LayoutInflater iInflater;
    private View.OnClickListener iOnApproveAllListener;
    private GingerCandidateView iParent;

    /**
     * Words the user swiped away. The field is static, so every instance in the process shares one
     * table and it survives across instances. Only the keys matter, and the values are empty
     * strings. onGingerTheSentanceDone skips any new correction whose mistake text is a key, but
     * it does not remove buttons that are already shown.
     */
    private static Hashtable<String, String> sIgnoredWords;
    /**
     * A process-wide listener, notified together with the per-instance iCorrectionsUpdateListener
     * on every add, remove and clear.
     */
    private static CorrectionsUpdateEvents sCorrectionsUpdateListener;

    private ViewGroup viewCorrectionsParent;
    private CorrectionsHorizontalScrollView viewCorrectionsScroller;
    private ImageView iconConnError;
    private View iconConnErrorParent;
    private TextView lblWritingChecked;
    private View iconProcessing;
    private TextView lblNoCorrectionsFound;
    protected ImageView btnCorrectAll;
    private View btnUndo;
    /**
     * The one bubble popup that is open, either the add-to-dictionary bubble or the revert bubble,
     * or null when none is open. The openers do nothing while it is set, and each bubble's dismiss
     * listener clears it, so only one bubble is shown at a time. While it is showing, incoming
     * check results are not applied to the bar.
     */
    private Bubble iDiscaredPopup;
    /**
     * Whole-text snapshot used as the old text when diffing with
     * TextWatcherDispatcher.watchTextChange. beforeTextChanged and triggerGingerOnUpdatedText
     * refresh it, and onStartInputView resets it to null.
     */
    private String iBefore = null;
    /**
     * Fallback cursor for when getSelectionStart returns -1. It holds the end of the last edit
     * (start + after in onTextChanged) or the end of the last replacement made here. It is set to
     * Integer.MAX_VALUE after an undo with no cursor, and starts at -1.
     */
    private int iLastUpdatePos = -1;
    /**
     * Selection bounds recorded by markCorrection. unmarkCorrection uses them when the editor
     * reports -1 for its selection.
     */
    private int iLastMarkedStart = -1;
    private int iLastMarkedEnd = -1;
    /**
     * Time of the last accepted tap. canPerformInputAction rejects any tap that comes within 250
     * ms of it.
     */
    private long iLastInputActionWas;

    private long iTextChangedAt = 0;
    private long iOfflineSince;
    private boolean iAirplaneModeOn;

    /**
     * Views removed by the last Correct All, in text order, kept so that undo can re-add them.
     * correctAll assigns the list after a 250 ms or 1250 ms delay, and resetUndo clears it on any
     * tracked edit.
     */
    private List<View> iRecentCorrections = new ArrayList<View>();
    /**
     * Time of the oldest outstanding online check, or zero when none is pending.
     * performGingerTheText sets it only when it is zero. It is cleared by a fresh (non-cache)
     * result, by a cancel or a spelling-check error, or by the polling runnable once
     * iGingerTheTextTimeoutAfter has passed.
     */
    long iGingerTheTextPerformedAt = 0;
    long iGingerTheTextTimeoutAfter = 24000; // 24 seconds, in wifi it will be 12 seconds
    /**
     * True while the 500 ms polling runnable started by performGingerTheText is scheduled, so that
     * only one such runnable runs at a time.
     */
    boolean iIsMeasuringGingerTheTextTimeout = false;

    private boolean iEnableAddToDictionaryFunctionality = true;
    /**
     * Intensive mode counts only when it is on and not disabled (see isInIntensiveMode). When it
     * is off, gingerTheTextAfterDelayOnly is true, edits do not start the inactivity timer, and
     * checks run after the selection-update delay instead.
     */
    private boolean iIntensiveModeOn = false;
    private boolean iDisableIntensiveMode;
    /**
     * True from the start of correctAll until its delayed runnable runs. While it is set, isPaused
     * returns true and showNoCorrectionsFoundImpl keeps the label hidden.
     */
    private boolean iDuringCorrectAllProcess;
    private boolean wasCorrectionJustClicked;
    /**
     * Set only for super users, from a shared preference read in the constructor. When true,
     * performGingerTheText starts no checks at all.
     */
    private boolean iDisableGingerTheText = false;

    private int cpFontSize = 0;

    private GingerTheSentancesDispatcher iGingerDispatcher;
    private RephraseDispatcher iRephraseDispatcher;
    /**
     * Sentences that currently have a rephrase result, keyed by sentence index, holding the
     * SentenceInfo passed as user data to onRephraseDone. Every change in its size is reported
     * through TextContextInterface.onRephraseCountChanged.
     */
    private HashMap<Integer, SentenceInfo> iCurrentSentencesWithRephrase;

    private SdkTheme iTheme;
    private CorrectionsUpdateEvents iCorrectionsUpdateListener;
    private boolean iIsTextProvidedLocally;
    private BroadcastReceiver iConnectionChangeReceiver;
    /**
     * The queued MSG_STOP_LOADING_INDICATOR message, or null. While it is non-null,
     * onSpellCheckingEnded does not queue a second one. onSpellCheckingStarted and the handler
     * reset it.
     */
    Message iStopMsg = null;
    MainHandler iMainHandler = new MainHandler(this);
    /**
     * The queued MSG_SHOW_ERROR_INDICATION message, or null. Later requests overwrite its obj, so
     * when it fires it applies the most recent requested state.
     */
    Message iMsg = null;
    private GeneralTrackerListener iTrackerListener;
    private final View iGingerCorrectionsView;
    private TextContextInterface iTextContext;
    /**
     * Visible correction count at the previous update. sumCorrectionsCount uses it to add only
     * increases to the persisted total.
     */
    private int iLastCorrectionsCount;
    private PurchasesManager iPurchasesManager;
    /**
     * Non-null while a wakeup request thread is running. wakeupConnection starts a new one only
     * when this is null, and the thread clears it when it finishes.
     */
    private Thread iWakeupConnectionThread;

    /**
     * Constructor - called once to allocate initialize the objects
     * 
     * @param aParent
     *            - container {@link GingerCandidateView}
     * @param aContext
     *            - the application's context object
     * @param aSettings
     *            - the settings object
     * @param aPanel
     *            - the viewGroup that holds all the ui components (the R.id.ginger_candidateview
     *            that was inflated in the XML)
     * @param aTextContext
     *            - the {@link TextContextInterface} to the current selected editor on the outer
     *            client
     */
    public GingerCandidateViewLogic(GingerCandidateView aParent, Context aContext, GingerSettings aSettings,
            ViewGroup aPanel, TextContextInterface aTextContext, GeneralTrackerListener aTrackerListener) {
        iParent = aParent;
        iContext = aContext;
        iSettings = aSettings;
        iTextContext = aTextContext;
        iTrackerListener = aTrackerListener;
        iGingerCorrectionsView = aPanel;
        // Theme properties for the selected keyboard. getProps asks ThemeProvider for the sample
        // flavour when the parent is a sample.
        KBThemeProps kbProps = getProps();

        // The first instance creates the ignore table, and later instances reuse it, so swiped
        // words persist across instances.
        if (sIgnoredWords == null) {
            sIgnoredWords = new Hashtable<String, String>();
        }

        iGingerDispatcher = new GingerTheSentancesDispatcher(iContext, iSettings, aTrackerListener);
        iRephraseDispatcher = new RephraseDispatcher(iContext, iSettings, aTrackerListener);
        iCurrentSentencesWithRephrase = new HashMap<Integer, GingerTextUtils.SentenceInfo>();
        // Gives the grammar dispatcher the rephrase dispatcher and this object as the rephrase
        // listener, which is how onRephraseDone results reach this class.
        iGingerDispatcher.setRephrase(iRephraseDispatcher, this);

        viewCorrectionsParent = (ViewGroup) aPanel.findViewById(R.id.viewCorrectionsParent);
        // The bar starts with no correction buttons, whatever the layout contained.
        viewCorrectionsParent.removeAllViews();

        viewCorrectionsScroller = (CorrectionsHorizontalScrollView) aPanel
                .findViewById(R.id.viewCorrectionsScroller);
        viewCorrectionsScroller.setHorizontalScrollBarEnabled(false);

        iconConnError = (ImageView) aPanel.findViewById(R.id.iconConnError);

        // The initial icon reflects connectivity right away, without the delay that
        // showErrorIndication applies later.
        boolean online = NetworkUtils.isOnline(aContext);
        iconConnError.setVisibility(online ? View.GONE : View.VISIBLE);

        iconConnErrorParent = aPanel.findViewById(R.id.iconConnErrorParent);
        iconConnErrorParent.setVisibility(View.VISIBLE);

        iTheme = SdkThemes.getInstance().getCurrentTheme();
        iconConnError.setImageResource(iTheme.getResourceId(R.drawable.ginger_sdk_cp_no_connectivity_icon));

        iconProcessing = aPanel.findViewById(R.id.iconProcessing);
        iconProcessing.setVisibility(View.GONE);

        lblNoCorrectionsFound = (TextView) aPanel.findViewById(R.id.lblNoCorrectionsFound);
        lblNoCorrectionsFound.setClickable(true);
        lblNoCorrectionsFound.setTextColor(kbProps.getColor("cpTextColor"));
        // Passing false also removes any queued label message, so the label starts hidden.
        showNoCorrectionsFound(false);

        btnCorrectAll = (ImageView) aPanel.findViewById(R.id.btnCorrectAll);
        KBThemeProps kbProp = getProps();
        ViewUtils.setBackgroundStates(btnCorrectAll, "correction_panel_btn_correct_all_normal",
                "correction_panel_btn_correct_all_pressed", "correction_panel_btn_correct_all_disabled", kbProp);
        btnCorrectAll.bringToFront();
        // Correct All starts visible but disabled. addCorrection enables it once a visible
        // correction exists.
        showCorrectAllButton(true, false);

        btnCorrectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two gates must both pass: the 250 ms tap debounce, then the billing check
                // (append count 1). Only then are the corrections applied, the event tracked and
                // the external approve-all listener called.
                if (canPerformInputAction() && canUseCorrectionBarFeature(1, "CorrectionBar")) {
                    correctAll();
                    trackEvent("ButtonApproveAll", null, null);
                    if (iOnApproveAllListener != null) {
                        iOnApproveAllListener.onClick(v);
                    }
                }
            }
        });

        lblWritingChecked = (TextView) aPanel.findViewById(R.id.lblWritingChecked);
        lblWritingChecked.setClickable(true);
        lblWritingChecked.setTextColor(kbProps.getColor("cpTextColor"));

        btnUndo = aPanel.findViewById(R.id.btnUndo);
        ViewUtils.setBackgroundStates(btnUndo, "correction_panel_btn_undo_up",
                "correction_panel_btn_undo_pressed", kbProp);
        showUndoButton(false);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canPerformInputAction()) {
                    undo();
                }
            }
        });

        // Sample panels register no connectivity receiver. onDestory unregisters the receiver only
        // when one was registered.
        if (!iParent.isSample()) {
            registerToConnectionChanges();
        }

        // Only super users can switch checking off, through the keyboard tester preference.
        // Everyone else keeps iDisableGingerTheText false.
        if (AppController.getInstance().getIsSuperUser()) {
            iDisableGingerTheText = PreferenceManager.getDefaultSharedPreferences(iContext).getBoolean(
                    "keyboard_tester_disable_correction", false);
        }
    }

    /**
     * Clears the text selection that markCorrection made, then cancels the bubble. Cancelling
     * marks it as canceled before dismissing, and the dismiss listener also clears iDiscaredPopup
     * and unmarks.
     */
    public void dismissPopups() {
        if (iDiscaredPopup != null) {
            unmarkCorrection();
            iDiscaredPopup.cancel();
            iDiscaredPopup = null;
        }
    }

    /**
     * Requests the error icon through the delayed path. Going offline shows the icon only after
     * DelayBeforeErrorIndicationChange, while coming back hides it at once. iOfflineSince records
     * when the offline period began and is reset by the first online check, and airplane mode is
     * sampled at the start of each offline period.
     */
    public void checkInternetConnectivity() {
        boolean offline = !NetworkUtils.isOnline(iContext);
        showErrorIndication(offline, false);

        if (offline && iOfflineSince == 0) {
            iOfflineSince = System.currentTimeMillis();
            iAirplaneModeOn = NetworkUtils.isAirplaneModeOn(iContext);
        } else if (!offline && iOfflineSince != 0) {
            long l = System.currentTimeMillis() - iOfflineSince;
            iOfflineSince = 0;
            iAirplaneModeOn = false;
        }

    }

    public void setOnApproveAllEventListener(View.OnClickListener aListener) {
        iOnApproveAllListener = aListener;
    }

    /**
     * Visibility is written only when it differs from the current state. The enabled state is
     * reapplied on every call.
     */
    private void showCorrectAllButton(boolean aShow, boolean aEnable) {

        boolean shown = (btnCorrectAll.getVisibility() == View.VISIBLE);
        if (shown != aShow) {
            btnCorrectAll.setVisibility(aShow ? View.VISIBLE : View.GONE);
        }
        btnCorrectAll.setEnabled(aEnable);
    }

    /**
     * Applies every correction in the bar, starting from the last button. addCorrection keeps
     * buttons ordered by mistakeFrom, so each replacement changes only text after the spans still
     * to be replaced, and their stored offsets stay valid without calling offsetCorrections.
     * Buttons without a suggestion are removed without touching the text.
     */
    protected void correctAll() {
        // Records the click so that callers can query it through wasCorrectionClicked.
        setCorrectionClicked(true);

        // While set, isPaused reports true and the no-corrections label cannot appear, even as
        // buttons are removed one by one.
        iDuringCorrectAllProcess = true;
        iRecentCorrections.clear();
        int numberOfCorrections = 0;
        final List<View> recentCorrections = new ArrayList<View>();
        Hashtable<Integer, Integer> sentencesCount = new Hashtable<Integer, Integer>();
        Vector<CorrectionEntry> entries = new Vector<CorrectionEntry>();

        // Uses the editor cursor, or the last recorded update position when the editor reports -1.
        // If both are -1, the cursor is left alone and only iLastUpdatePos is updated.
        int lastPos = iTextContext.getSelectionStart();
        if (lastPos == -1)
            lastPos = iLastUpdatePos;

        List<String> correctionsList = new Vector<String>();

        int maxPos = 0;
        // Runs until the bar is empty. A failed replacement breaks out early and leaves the
        // remaining buttons in place.
        while (viewCorrectionsParent.getChildCount() > 0) {
            boolean bContinue = true;
            // Called before each replace. beforeTextChanged and onTextChanged shift or drop
            // buttons only while the dispatcher reports neither isPaused nor isPauseMomently.
            iGingerDispatcher.pauseMomently();
            int cursorPos = lastPos;

            View view = viewCorrectionsParent.getChildAt(viewCorrectionsParent.getChildCount() - 1);
            CorrectionTag c = (CorrectionTag) view.getTag();

            if (c.hasSuggestion()) {
                // stop as soon as a replacement fails, before its correction view is removed
                bContinue = iTextContext.replace(c.mistakeFrom, c.mistakeTo + 1, c.correctText);
                if (bContinue == false)
                    break;
            }

            // One past the furthest mistake end seen, used below to size the flashed region.
            maxPos = Math.max(maxPos, c.mistakeTo + 1);
            removeCorrection(view);
            // Inserting at index 0 while walking backwards leaves the list in text order, which
            // undo relies on.
            recentCorrections.add(0, view);

            if (c.hasSuggestion()) {
                correctionsList.add(c.mistakeText);
                // Moves the cursor as if [mistakeFrom, mistakeTo + 1) had been replaced by a span
                // ending at mistakeFrom + correctText.length(). The new position becomes the base
                // for the next, earlier replacement.
                if (cursorPos != -1) {
                    int newPos = GingerTextUtils.getNewCursorPos(cursorPos, c.mistakeFrom,
                            c.mistakeTo + 1, c.mistakeFrom + c.correctText.length());
                    iTextContext.setSelection(newPos);
                    lastPos = newPos;
                } else {
                    // With no cursor known, the end of the inserted text becomes the fallback
                    // position.
                    iLastUpdatePos = c.mistakeFrom + c.correctText.length();
                }
                // Any rephrase result whose sentence overlaps the new text is dropped, because
                // that sentence no longer matches.
                removeRephraseResults(c.mistakeFrom, c.mistakeFrom + c.correctText.length());
                // LearnSinkWS - statistic
                numberOfCorrections++;
                // Used as a set of sentence offsets, so its size is the number of distinct
                // sentences touched. For example, three fixes in sentences at offsets 0, 0 and 42
                // give 2.
                sentencesCount.put(c.offsetOfSentance, c.offsetOfSentance);
                CorrectionEntry entry = new CorrectionEntry();
                entry.correctWord = c.correctText;
                entry.incorrectWord = c.mistakeText;
                entry.from = c.mistakeFrom;
                entry.to = c.mistakeTo;
                entries.add(entry);
            }
        }

        // Sends the original mistake texts of every fix that was applied, not the suggested
        // replacements.
        iParent.notifyWPOnCorrection(correctionsList.toArray(new String[correctionsList.size()]));

        if (maxPos > 0) {
            // Flashes from the start of the text to 200 characters past the end of the furthest
            // fixed mistake.
            iTextContext.flashRegion(0, maxPos + 200);
        }

        // The undo list is published, and the process flag cleared, only after a delay: 250 ms
        // normally, or 1250 ms when the text context reports the special editor flag and more than
        // five suggestions were applied. Until then the Undo button stays hidden.
        btnCorrectAll.postDelayed(new Runnable() {
            public void run() {
                iRecentCorrections = recentCorrections;
                iDuringCorrectAllProcess = false;
                showUndoButton(true);
            }
        }, iTextContext.isEmailSamsungEditor() && numberOfCorrections > 5 ? 1250 : 250);

        trackBI_ApproveAllEvent(sentencesCount.size(), numberOfCorrections);
        // Learning statistics are sent only for signed-in users, and only when at least one
        // suggestion was applied.
        if (Pref.getPref().isUserSignedIn() && entries.size() > 0) {
            CorrectionEntry[] arrEntries = new CorrectionEntry[entries.size()];
            entries.toArray(arrEntries);
            LearnsinkWS ls = new LearnsinkWS();
            ls.updateApproveStats(arrEntries);
        }
        reportOnFeatureUsage();
        
        AppController.getInstance().getUserUsageData().onApprovalUse.append(entries.size());
    }

    /**
     * Reverses the last Correct All. It re-adds each saved button, swaps its correctText back to
     * mistakeText in the editor, and moves the cursor back. The ascending order matters: once the
     * earlier spans are restored, the text before each later span has its original length again,
     * so the later span's stored mistakeFrom is correct.
     */
    private void undo() {
        if (iRecentCorrections.isEmpty() == false) {
            // Clears the writing-checked label and the action buttons before the restored
            // corrections appear.
            lblWritingChecked.clearAnimation();
            lblWritingChecked.setVisibility(View.GONE);
            showCorrectAllButton(false, false);
            showNoCorrectionsFound(false);
            iGingerDispatcher.pauseMomently();
            List<CorrectionTag> corrections = new ArrayList<GingerCandidateViewLogic.CorrectionTag>();

            int cNum = 0;

            // Same cursor fallback as correctAll. With both -1, iLastUpdatePos is set to
            // Integer.MAX_VALUE instead.
            int lastPos = iTextContext.getSelectionStart();
            if (lastPos == -1)
                lastPos = iLastUpdatePos;

            for (View view : iRecentCorrections) {
                cNum++;
                // The view is appended without notifying listeners. onAddCorrection is called
                // after the text is restored, so listeners see the span over the restored mistake
                // text.
                addCorrectionView(view, false);
                CorrectionTag c = (CorrectionTag) view.getTag();
                corrections.add(c);
                int cursorPos = lastPos;
                if (c.hasSuggestion()) {
                    iGingerDispatcher.pauseMomently();
                    iTextContext.replace(c.mistakeFrom, c.mistakeFrom + c.correctText.length(),
                            c.mistakeText);
                }
                onAddCorrection(view);
                if (c.hasSuggestion()) {
                    if (cursorPos != -1) {
                        int newPos = GingerTextUtils.getNewCursorPos(cursorPos, c.mistakeFrom,
                                c.mistakeFrom + c.correctText.length(), c.mistakeFrom + c.mistakeText.length());
                        iTextContext.setSelection(newPos);
                        lastPos = newPos;
                    } else {
                        iLastUpdatePos = Integer.MAX_VALUE;
                    }
                    removeRephraseResults(c.mistakeFrom, c.mistakeFrom + c.correctText.length());
                }
            }

            // Posted so that the scroll runs after the re-added children are in the bar, bringing
            // the end of the bar into view.
            btnUndo.postDelayed(new Runnable() {

                @Override
                public void run() {
                    viewCorrectionsScroller.smoothScrollTo(Integer.MAX_VALUE, 0);

                }
            }, 1);

            trackBI_UndoEvent("UndoAll", corrections);
        }

        // Runs even when there was nothing to undo. It hides Undo, clears the saved list and,
        // through showUndoButton, restores Correct All according to the visible buttons.
        resetUndo();
        onCorrectionsCountUpdated();

    }

    @Override
    public void onGingerTheSentanceCanceled(Throwable aError, int aOffsetInText, int aOffsetInSentence,
            String iOrignText, Object iUserData) {
        // A canceled request no longer counts as pending for the timeout polling.
        iGingerTheTextPerformedAt = 0;
    }

    @Override
    public void onGingerTheSentanceFailure(Throwable aError, int aOffsetInEditor, int aOffsetInSentence,
            String aOriginalSentanceText, Object aUserData) {

        // Drops the sentence's buttons only if the original sentence text still starts at the same
        // editor offset. If the text has moved since the request, nothing is removed.
        String currentText = iTextContext.getEntireText();
        if (currentText != null && aOffsetInEditor < currentText.length()
                && currentText.substring(aOffsetInEditor).startsWith(aOriginalSentanceText)) {
            removeCorrectionsInRange(aOffsetInEditor, aOffsetInEditor + aOriginalSentanceText.length());
        }
    }

    @Override
    public void onGingerTheSentanceDone(GingerTheTextResult aResult, int aOffsetInEditor,
            int aOffsetInSentence, String aOriginalSentanceText, Object aUserData, boolean aFromCache) {
        if (aResult != null) {
            boolean correctionAppearnceChanged = false;

            // Only a fresh result shows that the server answered. It clears the pending time and
            // requests that the error icon be hidden. Cached results leave both alone.
            if (aFromCache == false) {
                iGingerTheTextPerformedAt = 0;
                showErrorIndication(false, false);
            }

            // Every caller in this class passes a GingerTheTextAppData whose userData is the
            // cursor position as an Integer, used below when the editor reports no selection.
            GingerTheTextAppData data = (GingerTheTextAppData) aUserData;

            // results are ignored while the bubble is showing
            if (iDiscaredPopup == null || !iDiscaredPopup.isShowing()) {

                String currentText = iTextContext.getEntireText();
                // Same staleness check as the failure path. If the sentence is no longer at its
                // offset, the result is ignored.
                if (currentText != null && aOffsetInEditor < currentText.length()
                        && currentText.substring(aOffsetInEditor).startsWith(aOriginalSentanceText)) {

                    // Buttons already in this sentence, keyed by range id. The id is computed
                    // relative to the sentence start, so a new correction with the same relative
                    // range maps to the same button.
                    Hashtable<Integer, View> existingViews = getCorrectionsInRangeWithHashtable(
                            aOffsetInEditor, aOffsetInEditor + aOriginalSentanceText.length());

                    // The cursor is made relative to the sentence. currSentence is true when the
                    // cursor lies inside the sentence or at its end. For example, a sentence at 40
                    // of length 12 with the cursor at 45 gives 5, which is inside.
                    int cursor = iTextContext.getSelectionStart();
                    if (cursor == -1)
                        cursor = (Integer) data.userData;
                    cursor -= aOffsetInEditor;
                    boolean currSentence = (cursor >= 0 && cursor <= aOriginalSentanceText.length());
                    boolean alreadyScrolledToCurrentWord = false;

                    ArrayList<Correction> corrections = new ArrayList<Correction>(
                            Arrays.asList(aResult.corrections));

                    // First pass: each correction whose range matches an existing button updates
                    // that button in place, but only if its text or suggestion differs. It is then
                    // removed from both collections, and i-- keeps the index on the element that
                    // moved into the freed slot.
                    for (int i = 0; i < corrections.size(); i++) {
                        Correction correction = corrections.get(i);

                        int rangeId = correction.getMistakeRangeId();
                        View existingView = existingViews.get(rangeId);

                        if (existingView != null) {
                            CorrectionTag tag = (CorrectionTag) existingView.getTag();

                            if (tag.isSame(correction, false) == false) {
                                correctionAppearnceChanged |= initCorrection((TextView) existingView,
                                        correction, aOffsetInEditor + aOffsetInSentence);
                            }
                            existingViews.remove(Integer.valueOf(rangeId));
                            corrections.remove(i--);
                        }
                    }

                    // Buttons left over had no matching range in the new result, so they no longer
                    // apply and are removed.
                    if (existingViews.isEmpty() == false) {
                        Enumeration<View> iter = existingViews.elements();

                        while (iter.hasMoreElements()) {
                            View v = iter.nextElement();
                            removeCorrection(v);
                        }
                    }

                    // Second pass: whatever is left is new. Words on the ignore list are skipped.
                    for (int i = 0; i < corrections.size(); i++) {
                        Correction correction = corrections.get(i);
                        if (sIgnoredWords.containsKey(correction.mistakeText) == false) {
                            boolean hasSuggestions = correction.hasSuggestions();

                            View v = null;
                            if (v == null) {
                                // On OutOfMemoryError a garbage collection is requested and the
                                // inflation is tried once more. A second failure propagates.
                                try {
                                    v = createCorrection(correction, aOffsetInEditor + aOffsetInSentence);
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                    v = createCorrection(correction, aOffsetInEditor + aOffsetInSentence);
                                }
                            }
                            // A new correction outside the cursor's sentence that starts before
                            // the cursor is added with the view kept where it is: the bar scrolls
                            // by the button's width so the buttons in view do not jump.
                            boolean keepCurrentLocation = !currSentence
                                    && correction.mistakeTextFromIndex < cursor;
                            // Scrolls, with animation, to each new suggested correction in the
                            // cursor's sentence until one that covers the cursor has been added.
                            // For example, with the cursor at relative 10 and new corrections at
                            // 2..4, 8..11 and 15..17, the first two scroll (10 lies in 8..12), and
                            // the third is added without scrolling.
                            addCorrection(v, hasSuggestions && currSentence
                                    && !alreadyScrolledToCurrentWord, hasSuggestions && currSentence
                                    && !alreadyScrolledToCurrentWord, hasSuggestions && keepCurrentLocation);
                            alreadyScrolledToCurrentWord |= (currSentence && cursor >= correction.mistakeTextFromIndex && cursor <= correction.mistakeTextToIndex + 1);
                        }
                    }
                }
            }

            // Set only when an in-place update flipped a button's visibility. addCorrection and
            // removeCorrection already update the buttons and the count for added or removed
            // views.
            if (correctionAppearnceChanged) {
                boolean correctionsExists = isCorrectionsParentHasVisiableChildren();
                showCorrectAllButton(correctionsExists, true);
                showUndoButton(false);
                onCorrectionsCountUpdated();
            }
            showProcessingIndication(getCorrectionsCount() == 0);
        }
    }

    /**
     * Builds one themed correction button. The listeners read the view's tag at event time, so
     * initCorrection's later tag replacements are seen by them.
     */
    private View createCorrection(Correction aCorrection, int aOffsetInEditor) {
        if (iInflater == null) {
            iInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        TextView btnCorrection = (TextView) iInflater.inflate(R.layout.ginger_sdk_cp_correction_button,
                null);

        KBThemeProps kbProps = getProps();
        ViewUtils.setBackgroundStates(btnCorrection, "correction_panel_button_normal",
                "correction_panel_button_pressed", kbProps);
        btnCorrection.setTextColor(kbProps.getColor("cpTextColor"));

        initCorrection(btnCorrection, aCorrection, aOffsetInEditor);

        btnCorrection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The same two gates as Correct All. Returning here skips the removal at the
                    // end, so the button stays.
                    if (!canPerformInputAction()
                            || !canUseCorrectionBarFeature(1, "CorrectionBar")) {
                        return;
                    }
                    setCorrectionClicked(true);
                    CorrectionTag correction = (CorrectionTag) v.getTag();
                    // Writes the fix into the editor before the button is removed, so the tag's
                    // offsets are still the ones the later statistics report.
                    commitCorrection(correction);
                    trackEvent("WordCorrectionApprove", null, null);
                    trackBI_ApproveEvent(correction);
                    String[] correctionsArray = { correction.mistakeText };
                    iParent.notifyWPOnCorrection(correctionsArray);
                    if (Pref.getPref().isUserSignedIn()) {
                        CorrectionEntry entry = new CorrectionEntry();
                        entry.correctWord = correction.correctText;
                        entry.incorrectWord = correction.mistakeText;
                        entry.from = correction.mistakeFrom;
                        entry.to = correction.mistakeTo;
                        LearnsinkWS ls = new LearnsinkWS();
                        ls.updateApproveStats(new CorrectionEntry[] { entry });
                    }
                    correctionMadeFlag = true;
                    AppController.getInstance().getUserUsageData().onApprovalUse.append(1.0f);
                } catch (Throwable ex) {
                    Log.e(TAG, "Need to be fixed!", ex);
                }
                // Reached after an approval and also after a logged failure, so the button goes
                // away even when an approval step threw.
                removeCorrection(btnCorrection);
            }
        });

        btnCorrection.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The billing check here uses an append count of 0. If it refuses, the long press
                // is still consumed.
                if (!canUseCorrectionBarFeature(0, "CorrectionBar")) {
                    return true;
                }

                iParent.wasCorrectionPressed = true;
                CorrectionTag correction = (CorrectionTag) v.getTag();
                // Selects the mistake in the editor. The bubble's dismiss listener later collapses
                // that selection through unmarkCorrection.
                markCorrection(correction);

                if (iEnableAddToDictionaryFunctionality && correction.canAddToDict) {
                    openAddToPersonalDictionaryPopup(iContext, btnCorrection, correction);
                }

                trackBI_LongTapEvent(correction);

                // Returning true consumes the long press, so no click is delivered afterwards.
                return true;
            }

        });

        btnCorrection.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            // Upward drag, in pixels, that turns a touch into ignoring the word: 6 dp converted
            // for this screen.
            private float minDistance = Utils.getPixelsFromDps(iContext, 6.0f);

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // While the buttons are wider than the scroller, the parent is asked not to
                // intercept, so horizontal drags reach the scroller. ACTION_UP releases this.
                if (viewCorrectionsParent.getWidth() > viewCorrectionsScroller.getWidth()) {
                    iParent.requestDisallowInterceptTouchEvent(true);
                }
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    startY = me.getY();
                } else if (me.getAction() == MotionEvent.ACTION_MOVE) {

                    // vertical distance of the upward swipe
                    float distanceY = startY - me.getY();

                    if (distanceY > minDistance) {
                        CorrectionTag c = (CorrectionTag) v.getTag();

                        if (canUseCorrectionBarFeature(0, "CorrectionBar")) {
                            addWordToIgnoreList(c.mistakeText);
                        }

                        // Consumes the move once the threshold is passed. The word is added to the
                        // ignore list and refreshCorrections re-runs the check.
                        return true;
                    }
                } else if (me.getAction() == MotionEvent.ACTION_UP) {
                    iParent.requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }
        });

        return btnCorrection;
    }

    /**
     * Replaces the view's tag with a fresh CorrectionTag and shows the suggestion text. A
     * correction without a suggestion stays in the bar as a GONE view, so it still takes part in
     * range lookups and reconciliation but is not shown. Returns true only when the visibility
     * flipped.
     */
    private boolean initCorrection(TextView btnCorrection, Correction aCorrection, int aOffsetInEditor) {
        boolean retVal = false;
        int currVisibility = btnCorrection.getVisibility();

        CorrectionTag correction = new CorrectionTag(aCorrection, aOffsetInEditor);
        btnCorrection.setTag(correction);

        if (correction.hasSuggestion()) {
            btnCorrection.setText(correction.correctText);
            btnCorrection.setVisibility(View.VISIBLE);
        } else {
            btnCorrection.setVisibility(View.GONE);
        }

        btnCorrection.refreshDrawableState();

        if (currVisibility != btnCorrection.getVisibility()) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Applies one correction. Later buttons are shifted first, because the change callbacks skip
     * shifting while the dispatcher is paused. For example, 'teh' at 10..12 replaced by 'then'
     * gives diffOffset +1, and every button overlapping 13 onward moves right by one. The button
     * being fixed ends at 12, so it is not shifted.
     */
    private void commitCorrection(CorrectionTag c) {
        // Integer.MAX_VALUE as the upper bound so that every later button is included in the
        // shift.
        int currTextLen = Integer.MAX_VALUE;

        String correctWord = c.correctText;
        int incorrectLen = c.mistakeTo - c.mistakeFrom + 1;
        int correctLen = correctWord.length();
        int diffOffset = correctLen - incorrectLen;

        if (diffOffset != 0) {
            offsetCorrections(c.mistakeTo + 1, currTextLen, diffOffset);
        }

        int cursorPos = iTextContext.getSelectionStart();
        if (cursorPos == -1)
            cursorPos = iLastUpdatePos;

        iGingerDispatcher.pauseMomently();
        boolean success = iTextContext.replace(c.mistakeFrom, c.mistakeTo + 1, correctWord);
        if (success) {
            // Briefly highlights the replaced word in the client, but only when the replacement
            // succeeded.
            iTextContext.flashRegion(c.mistakeFrom, correctWord);
            if (cursorPos != -1) {
                int newPos = GingerTextUtils.getNewCursorPos(cursorPos, c.mistakeFrom, c.mistakeTo + 1,
                        c.mistakeFrom + correctWord.length());
                iTextContext.setSelection(newPos);
            } else {
                iLastUpdatePos = c.mistakeFrom + correctWord.length();
            }
            removeRephraseResults(c.mistakeFrom, c.mistakeTo + 1);
            reportOnFeatureUsage();
        }
    }

    private void markCorrection(final CorrectionTag c) {
        if (iTextContext.isSelectionPossible()) {
            // mistakeTo is inclusive, so the selection end is one past it.
            final int start = c.mistakeFrom;
            final int end = c.mistakeTo + 1;
            try {
                // scroll to the word before selecting it
                iTextContext.scrollToPos(start);
                iTextContext.setSelection(start);
                iLastMarkedStart = start;

            } catch (Throwable ex) {
                Log.e(TAG, "Need to be fixed!", ex);
            }
            // Selects in two steps: the cursor is placed now, and the whole word is selected 250
            // ms later. Both steps log and swallow their own failures.
            viewCorrectionsParent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        iTextContext.setSelection(start, end);
                        iLastMarkedEnd = end;
                    } catch (Throwable ex) {
                        Log.e(TAG, "Need to be fixed!", ex);
                    }
                }
            }, 250);

        }
    }

    /**
     * Collapses a non-empty selection to its end. The bounds recorded by markCorrection stand in
     * when the editor reports -1. An empty or unknown selection is left alone.
     */
    private void unmarkCorrection() {
        if (iTextContext.isSelectionPossible()) {
            int currStart = iTextContext.getSelectionStart();
            int currEnd = iTextContext.getSelectionEnd();

            if (currStart == -1)
                currStart = iLastMarkedStart;
            if (currEnd == -1)
                currEnd = iLastMarkedEnd;

            if (currStart != -1 && currStart < currEnd) {
                try {
                    iTextContext.setSelection(currEnd, currEnd);
                } catch (Throwable ex) {
                    Log.e(TAG, "Error while trying to unmark correction!", ex);
                }
            }
        }
    }

    /**
     * Inserts the button before the first child with a larger mistakeFrom, keeping the bar ordered
     * by text position. It sums measured widths up to and including the new button to find where
     * it ends. For example, children 80 and 100 wide followed by a new 60-wide button give
     * newLocation 240, and with a scroller width of 200 the bar scrolls to x=40.
     */
    private void addCorrection(View aView, boolean aScrollToCorrection, boolean aWithAnimation,
            boolean aKeepCurrentLocation) {
        final CorrectionTag newCorrection = (CorrectionTag) aView.getTag();

        int childCount = viewCorrectionsParent.getChildCount();
        boolean added = false;
        int newLocation = 0;

        // The loop stops right after inserting. Children before the insertion point add their
        // widths, and the new button adds its own.
        for (int i = 0; i < childCount && !added; i++) {
            View v = viewCorrectionsParent.getChildAt(i);
            CorrectionTag c = (CorrectionTag) viewCorrectionsParent.getChildAt(i).getTag();

            if (newCorrection.mistakeFrom < c.mistakeFrom) {
                addCorrectionView(aView, i);
                aView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                newLocation += aView.getMeasuredWidth();
                added = true;
            } else {
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                newLocation += v.getMeasuredWidth();
            }
        }

        // No child starts later, so the button is appended and listeners are notified.
        if (!added) {
            addCorrectionView(aView, true);
            aView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            newLocation += aView.getMeasuredWidth();
        }

        if (aScrollToCorrection) {
            // The slide-in runs only while the panel is shown. Otherwise the button simply becomes
            // visible.
            if (aWithAnimation && canRunAnimations()) {
                aView.setVisibility(View.INVISIBLE);
                aView.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.slide_in_left));
                aView.setVisibility(View.VISIBLE);
            } else {
                aView.setVisibility(View.VISIBLE);
            }
            final int scrollToX = newLocation - viewCorrectionsScroller.width;
            // Posted so the scroll runs after the current UI work, when the new child is already
            // in the bar. A negative or zero target scrolls back to the start.
            viewCorrectionsScroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollToX > 0) {
                        if (aWithAnimation && canRunAnimations()) {
                            viewCorrectionsScroller.smoothScrollTo(scrollToX, 0);
                        } else {
                            viewCorrectionsScroller.scrollTo(scrollToX, 0);
                        }
                    } else {
                        viewCorrectionsScroller.scrollTo(0, 0);
                    }
                }
            }, 1);
        }

        else if (aKeepCurrentLocation) {
            // Scrolls right by the new button's width, so that a button inserted before the
            // current view does not push the visible ones aside.
            final int newWidth = aView.getMeasuredWidth();
            viewCorrectionsScroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewCorrectionsScroller.scrollBy(newWidth, 0);
                }
            }, 1);
        }

        // At least one visible button exists, so Correct All is enabled and the no-corrections
        // label is cancelled.
        if (isCorrectionsParentHasVisiableChildren()) {
            showCorrectAllButton(true, true);
            showNoCorrectionsFound(false);
        }
    }

    /**
     * Removes every button overlapping the range and returns them. Each removal notifies the
     * listeners and updates the count.
     */
    private Vector<View> removeCorrectionsInRange(int aFromPos, int aToPos) {
        Vector<View> removeViews = getCorrectionsInRange(aFromPos, aToPos);
        for (View v : removeViews) {
            removeCorrection(v);
        }

        return removeViews;
    }

    /**
     * Overlap test with inclusive ends on both sides. A button matches if it lies inside [from,
     * to], or if either bound falls within [mistakeFrom, mistakeTo]. For example, range 5..6
     * matches a mistake at 6..9 through the second bound, but not one at 7..9.
     */
    private Vector<View> getCorrectionsInRange(int aFromPos, int aToPos) {
        Vector<View> retVal = new Vector<View>();
        int childCount = viewCorrectionsParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewCorrectionsParent.getChildAt(i);
            CorrectionTag c = (CorrectionTag) v.getTag();

            if ((aFromPos <= c.mistakeFrom && aToPos >= c.mistakeTo)
                    || (aFromPos >= c.mistakeFrom && aFromPos <= c.mistakeTo)
                    || (aToPos >= c.mistakeFrom && aToPos <= c.mistakeTo)) {
                retVal.add(v);
            }
        }

        return retVal;
    }

    /**
     * Same overlap test as getCorrectionsInRange, keyed by range id. If two buttons share an id,
     * the later child replaces the earlier one.
     */
    private Hashtable<Integer, View> getCorrectionsInRangeWithHashtable(int aFromPos, int aToPos) {
        Hashtable<Integer, View> retVal = new Hashtable<Integer, View>();
        int childCount = viewCorrectionsParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewCorrectionsParent.getChildAt(i);
            CorrectionTag c = (CorrectionTag) v.getTag();

            if ((aFromPos <= c.mistakeFrom && aToPos >= c.mistakeTo)
                    || (aFromPos >= c.mistakeFrom && aFromPos <= c.mistakeTo)
                    || (aToPos >= c.mistakeFrom && aToPos <= c.mistakeTo)) {
                CorrectionTag tag = (CorrectionTag) v.getTag();
                retVal.put(tag.getMistakeRangeId(), v);
            }
        }

        return retVal;
    }

    /**
     * Decides from an insertion whether to start a check now. Multi-character insertions always
     * check, with full grammar. A typed space or tab checks, with full grammar only outside
     * intensive mode. A single end-of-sentence character checks with full grammar unless
     * checkForNotEOS matches first. Returns whether a check was started.
     */
    private boolean handleEntireTextV2(String aOldText, String aNewText, int aStart,
            String aAdditionalText, Object aUserData) {
        boolean triggerSpellChecker = false;
        boolean fullGrammar = !isInIntensiveMode();

        // An inline reply of more than one character stops both timers and triggers nothing.
        if (aAdditionalText.length() > 1 && GingerTextUtils.isInlineReply(aAdditionalText)) {
            // In case of Inline Reply Message, we don't want Ginger to perform any action.
            stopInactivityTimer(true);
            triggerSpellChecker = false;
        } 
        else {
            char addedChar = aAdditionalText.charAt(aAdditionalText.length() - 1);
            char firstChar = (aStart > 0) ? aNewText.charAt(aStart - 1) : 0;
            // The text up to the end of the insertion, which is what checkForNotEOS inspects.
            String addedText = aNewText.substring(0, aAdditionalText.length() + aStart);

            String gingeringTriggerFrom = "";
            boolean triggerFromUserCreatedSentence = false;

            // The trigger name depends on mode: "UserTypingGeneral" outside intensive mode,
            // "UserPastedText" inside it.
            if (aAdditionalText.length() > 1) {
                triggerSpellChecker = true;
                if (gingerTheTextAfterDelayOnly()) {
                    gingeringTriggerFrom = "UserTypingGeneral";
                } else {
                    gingeringTriggerFrom = "UserPastedText";
                }
                fullGrammar = true;

                // Scans the insertion backwards, skipping spaces and tabs. If the last other
                // character is '.', '!', '?' or a newline, the check counts as coming from a
                // finished sentence. For example, "Hi there. " sets the flag, and "Hi there" does
                // not.
                for (int i = aAdditionalText.length() - 1; i > -1; i--) {
                    char ch = aAdditionalText.charAt(i);

                    // if ch == any of the EOL characters
                    if (".!?\n".indexOf(ch) != -1) {
                        triggerFromUserCreatedSentence = true;
                        break;
                    } else if (" \t".indexOf(ch) == -1) {
                        // Stop looking since this is neither EOL nor Whitespace (which we ignore).
                        break;
                    }
                }
            }

            // Ginger The Text after composing a word, which ends with a white space character.
            else if (" \t".indexOf(addedChar) != -1) {
                triggerSpellChecker = true;
                gingeringTriggerFrom = "UserCreatedWord";
            }

            // Ginger the Text if End of Sentence characters were pressed
            // but not succeeded by another character
            else if (GingerTextUtils.checkForNotEOS(addedText) != null) {
                triggerSpellChecker = false;

            } else if (".!?\n".indexOf(addedChar) != -1) {
                triggerSpellChecker = true;
                gingeringTriggerFrom = "UserCreatedSentence";
                fullGrammar = true;
                triggerFromUserCreatedSentence = true;
            }

            if (triggerSpellChecker) {
                GingerTheTextAppData data = new GingerTheTextAppData(aUserData,
                        iTextContext.getCurrentApplicationPackage(), gingeringTriggerFrom, false);
                // The update range is the inserted span. iLastUpdatePos is start + after here, so
                // typing a space at 14 gives 14..15.
                performGingerTheText(iTextContext.getEntireText(), fullGrammar, this, data, iLastUpdatePos
                        - aAdditionalText.length(), iLastUpdatePos, triggerFromUserCreatedSentence);
            } else {
                // A character that triggers nothing invalidates the button touching the character
                // before it, and any rephrase result for the sentence containing the insertion.
                if (aStart > 0) {
                    removeCorrectionsInRange(aStart - 1, aStart);
                    SentenceInText sentence = GingerTextUtils.getSentenceAtPos(aNewText, aStart);
                    removeRephraseResults(sentence.start, sentence.end);
                }
            }
        }

        return triggerSpellChecker;
    }

    /**
     * Clears the bar and rephrase results, then re-checks the whole text with full grammar as
     * completed sentences. The cursor falls back to iLastUpdatePos, then to the end of the text.
     * For empty text, the no-corrections label is queued.
     */
    public void refreshCorrections() {
        cleanCandidateView();

        String text = iTextContext.getEntireText();
        if (text == null)
            text = "";

        int cursorPos = iTextContext.getSelectionStart();
        if (cursorPos == -1)
            cursorPos = iLastUpdatePos;
        if (cursorPos == -1)
            cursorPos = text.length();
        String gingeringTriggerFrom = "UserCreatedSentence"; // treat the whole text as completed sentences
        removeRephraseResults(0, Integer.MAX_VALUE);
        GingerTheTextAppData data = new GingerTheTextAppData(cursorPos,
                iTextContext.getCurrentApplicationPackage(), gingeringTriggerFrom, false);
        performGingerTheText(text, true, this, data, 0, text.length(), false);
        if (text.length() == 0)
            showNoCorrectionsFound(true);
    }

    /**
     * Removes every button without per-button callbacks. Listeners get one onRemoveAllCorrections,
     * Correct All stays visible but disabled, and the Undo state is cleared.
     */
    protected void cleanCandidateView() {
        viewCorrectionsParent.removeAllViews();
        onCorrectionsCountUpdated(); // important to trigger that perhaps we have no corrections

        if (iCorrectionsUpdateListener != null) {
            iCorrectionsUpdateListener.onRemoveAllCorrections();
        }

        if (sCorrectionsUpdateListener != null) {
            sCorrectionsUpdateListener.onRemoveAllCorrections();
        }

        showCorrectAllButton(true, false);
        resetUndo();
    }

    public GingerTheSentancesDispatcher getDispatcher() {
        return iGingerDispatcher;
    }

    /**
     * A new start cancels any queued stop message, so overlapping checks keep the loading
     * indicator on.
     */
    public void onSpellCheckingStarted() {
        iParent.onLoadingStarted();
        iMainHandler.removeMessages(MSG_STOP_LOADING_INDICATOR);
        iStopMsg = null;
    }

    /**
     * The indicator ends 1 second after the last check ends, unless another check starts first.
     */
    public void onSpellCheckingEnded() {
        if (iStopMsg == null) {
            iStopMsg = iMainHandler.obtainMessage(MSG_STOP_LOADING_INDICATOR);
            iMainHandler.sendMessageDelayed(iStopMsg, 1000);
        }
    }

    /**
     * Any error clears the pending time. Only errors that are not ServerException request the
     * offline icon, through the delayed path.
     */
    public void onSpellCheckingError(Throwable aThrowable) {
        iGingerTheTextPerformedAt = 0;
        boolean isServerError = (aThrowable instanceof ServerException);

        if (isServerError == false) {
            showErrorIndication(true, false);
        }

        showProcessingIndication(false);
    }

    private void openDiscaredPopup(Context aContext, final View aTheButton, final CorrectionTag aCorrection) {
        final int ALIGN_BUBBLE_INSIDE_WORD_PX = Utils.getPixelsFromDps(aContext, 18);

        if (iDiscaredPopup == null) {
            final Bubble pw = new Bubble(aContext.getApplicationContext());
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.setTouchable(true);
            pw.setFocusable(false);
            pw.setOutsideTouchable(true);
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        ret = true;
                    }
                    return ret;
                }
            });
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    iDiscaredPopup = null;
                    unmarkCorrection();
                }
            });

            pw.setWidth(LayoutParams.WRAP_CONTENT);
            pw.setHeight(LayoutParams.WRAP_CONTENT);

            Button btn = new Button(iContext);
            btn.setBackgroundResource(R.drawable.ginger_sdk_cp_btn_revert_bubble);
            btn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCorrection(aTheButton);
                    pw.dismiss();

                    trackEvent("WordCorrectionRevert", null, null);
                    trackBI_IgnoreCorrectionEvent(aCorrection);
                }
            });

            pw.setContentView(btn);

            int[] xy = new int[] { 0, 0 };
            aTheButton.getLocationInWindow(xy);
            int height = btn.getMeasuredHeight();
            int y = xy[1] - height;
            y += ALIGN_BUBBLE_INSIDE_WORD_PX;
            int width = btn.getMeasuredWidth();
            int x = xy[0] + aTheButton.getWidth() / 2 - width / 2;
            Utils.fixPopupsDefaultProperties(pw);
            pw.showAtLocation(aTheButton, Gravity.TOP | Gravity.LEFT, x, y);

            iDiscaredPopup = pw;
        }
    }

    /**
     * Opens the add-to-dictionary bubble over a correction button, unless a bubble is already
     * open. Touches outside dismiss it, and dismissing clears iDiscaredPopup and the selection.
     * The background differs on the user's first addition.
     */
    private void openAddToPersonalDictionaryPopup(Context aContext, final View aTheButton,
            final CorrectionTag aCorrection) {
        final int ALIGN_BUBBLE_INSIDE_WORD_PX = Utils.getPixelsFromDps(aContext, 18);

        if (iDiscaredPopup == null) {
            final Bubble pw = new Bubble(aContext.getApplicationContext());
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.setTouchable(true);
            pw.setFocusable(false);
            pw.setOutsideTouchable(true);
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        ret = true;
                    }
                    return ret;
                }
            });
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    iDiscaredPopup = null;
                    unmarkCorrection();
                }
            });

            pw.setWidth(LayoutParams.WRAP_CONTENT);
            pw.setHeight(LayoutParams.WRAP_CONTENT);

            Button btn = new Button(iContext);

            boolean firstTime = Pref.getPref().isUserAddingWordFirstTime();

            btn.setBackgroundResource(firstTime ? iTheme
                    .getResourceId(R.drawable.ginger_sdk_cp_btn_add_to_dic_first_time) : iTheme
                    .getResourceId(R.drawable.ginger_sdk_cp_btn_add_to_dic));
            btn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    addToPersonalDictionaryIfRegistered(aTheButton, aCorrection.mistakeText);
                }
            });

            pw.setContentView(btn);

            int[] xy = new int[] { 0, 0 };
            aTheButton.getLocationInWindow(xy);
            int height = btn.getMeasuredHeight();
            int y = xy[1] - height;
            y += ALIGN_BUBBLE_INSIDE_WORD_PX;
            int width = btn.getMeasuredWidth();
            // Centres the bubble over the button, and places its bottom 18 dp below the button's
            // top. For example, a button at x=100 that is 80 wide, with a 40-wide bubble, gives x
            // = 100 + 40 - 20 = 120.
            int x = xy[0] + aTheButton.getWidth() / 2 - width / 2;
            // If showing fails, the failure is logged and iDiscaredPopup stays null, so another
            // long press can try again.
            try {
                Utils.fixPopupsDefaultProperties(pw);
                pw.showAtLocation(aTheButton, Gravity.TOP | Gravity.LEFT, x, y);
                iDiscaredPopup = pw;
            } catch (Throwable ex) {
                Log.w(TAG, "Unable to show Add To Personal Dictionary Popup!", ex);
            }

        }
    }

    /**
     * A PopupWindow that remembers whether it was closed through cancel, which dismissPopups uses,
     * rather than through a plain dismiss.
     */
    public class Bubble extends PopupWindow {
        private boolean iCanceled = false;

        public Bubble(Context aContext) {
            super(aContext);
        }

        void cancel() {
            iCanceled = true;
            dismiss();
        }

        public boolean isCanceled() {
            return iCanceled;
        }

    }

    /**
     * True only while a bubble exists and is on screen.
     */
    public boolean isCorrectionPopupShown() {
        return iDiscaredPopup != null && iDiscaredPopup.isShowing();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Takes the before-snapshot and drops buttons overlapping the span [start, start + count]
     * about to be replaced. Both steps are skipped while the dispatcher is paused or paused
     * momently.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (iGingerDispatcher.isPaused() == false && iGingerDispatcher.isPauseMomently() == false) {
            iBefore = s.toString();
            removeCorrectionsInRange(start, start + count);
        }
    }

    /**
     * iLastUpdatePos and the change time are recorded even while paused. Everything else,
     * including shifting, runs only when the dispatcher is neither paused nor paused momently.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int after) {
        iLastUpdatePos = start + after;
        iTextChangedAt = System.currentTimeMillis();

        // Empty text queues the no-corrections label right away, whatever the pause state.
        if (s == null || s.length() == 0) {
            showProcessingIndication(false);
            showNoCorrectionsFound(true);
        }

        if (iGingerDispatcher.isPaused() == false && iGingerDispatcher.isPauseMomently() == false) {
            int offset = after - before;
            // Shifts buttons from the end of the new text by the length change. For example,
            // typing one character at 10 (before 0, after 1) moves every button overlapping 11
            // onward right by one.
            offsetCorrections(iLastUpdatePos, Integer.MAX_VALUE, offset);
            removeRephraseResults(start, start + Math.max(before, after));
            resetUndo();
            // In intensive mode every tracked edit restarts the inactivity timers.
            if (gingerTheTextAfterDelayOnly() == false) {
                setInactivityTimer(iLastUpdatePos);
            }
            String oldText = iBefore;
            String newText = s.toString();
            // When after equals before, the whole replacement counts as added text. Otherwise the
            // net change counts, so deletions (negative) do not reach handleEntireTextV2. For
            // example, replacing 4 characters with 4 passes those 4 characters.
            int additionLen = (after == before ? after : (after - before));
            if (newText.length() == 0)
                showProcessingIndication(false);

            if (additionLen > 0) {

                String additionText = newText.substring(start, start + after);
                handleEntireTextV2(oldText, newText, start, additionText, start);
            }
            showWritingChecked(false);
            wakeupConnection(newText);
        }
    }

    /**
     * Drops rephrase entries whose sentence overlaps the half-open range [start, end). For
     * example, a sentence at 0..20 is kept for a range of 20..25. A size change is reported to the
     * text context.
     */
    private void removeRephraseResults(int start, int end) {
        int sizeBefore = iCurrentSentencesWithRephrase.size();
        Set<Entry<Integer, SentenceInfo>> entries = iCurrentSentencesWithRephrase.entrySet();
        Iterator<Entry<Integer, SentenceInfo>> iter = entries.iterator();
        while (iter.hasNext()) {
            Entry<Integer, SentenceInfo> entry = iter.next();
            if (entry.getValue().getStart() < end && entry.getValue().getEnd() > start) {
                iter.remove();
            }
        }

        if (iCurrentSentencesWithRephrase.size() != sizeBefore) {
            iTextContext.onRephraseCountChanged(sizeBefore, iCurrentSentencesWithRephrase.size());
        }
    }

    /**
     * Starts at most one background request, and only when all of these hold: the dispatcher is
     * not paused, the device is not on Wi-Fi, intensive mode is on, more than 3 seconds have
     * passed since the web service's last connection, and the device is online.
     */
    private void wakeupConnection(String aText) {
        // on mobile data, a light request keeps the connection awake while the user types
        if (iGingerDispatcher.isPaused() == false) {
            if (iWakeupConnectionThread == null) {
                if (NetworkUtils.isConnectedToWiFi(iContext) == false) {

                    if(isInIntensiveMode()){
                        final GingerWS gingerWS = iGingerDispatcher.getGingerWS();

                        long recentConnTime = gingerWS.getRecentConnectionTime();

                        if ((System.currentTimeMillis() - recentConnTime) > 3000) {
                            if (NetworkUtils.isOnline(iContext)) {
                                iWakeupConnectionThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.setThreadName(this);
                                        try {
                                            // After 100 ms the connection time is checked again,
                                            // so a request made in the meantime cancels this one.
                                            // The request stores the weekly rephrase approvals
                                            // left, and any failure is swallowed.
                                            Thread.sleep(100);
                                            long recentConnTime = gingerWS.getRecentConnectionTime();
                                            if (recentConnTime + 3000 < System.currentTimeMillis()) {
                                                UserApprovedRephraseResult result = gingerWS
                                                        .getRephraseApprovalCount(Pref.getPref().getGingerUserID());
                                                Pref.getPref().setRephraseWeeklyApprovalsLeft(iContext,
                                                        result.getWeeklyApprovalsLeft());
                                                Pref.getPref().savePreferences(iContext);
                                            }
                                        } catch (Throwable ex) {
                                        }
                                        // Cleared on every path, so the next edit can start a new
                                        // request.
                                        iWakeupConnectionThread = null;

                                    }
                                });
                                iWakeupConnectionThread.start();
                            }
                        }
                    }
                }

            }
        }
    }

    public void onStartWriting() {

    }

    /**
     * Hides the icon's container only. isErrorIndicationShown needs both the icon and its
     * container visible.
     */
    public void enableErrorIndicationVisibility(boolean aVisible) {
        iconConnErrorParent.setVisibility(aVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * With aShowImmediately, any queued change is dropped and the state is applied now. Otherwise
     * a queued message just takes the new value. With nothing queued, a change from the current
     * state is queued: hiding is sent at once, and showing waits DelayBeforeErrorIndicationChange.
     * For example, going offline shows the icon 10 seconds later unless a later request sets the
     * message back to false.
     */
    private void showErrorIndication(boolean aShow, boolean aShowImmediately) {
        if (aShowImmediately) {
            iMsg = null;
            iMainHandler.removeMessages(MSG_SHOW_ERROR_INDICATION);
            showErrorIndication(aShow);
        } else {
            if (iMsg != null) {
                iMsg.obj = aShow;
            } else if (inOfflineState() != aShow) {
                iMsg = iMainHandler.obtainMessage(MSG_SHOW_ERROR_INDICATION);
                iMsg.obj = aShow;
                if (inOfflineState()) {
                    iMainHandler.sendMessage(iMsg);
                } else {
                    iMainHandler.sendMessageDelayed(iMsg, DelayBeforeErrorIndicationChange);
                }
            }
        }
    }

    /**
     * Applies the icon state. Showing hides the no-corrections label, notifies the text context
     * and tracks the event. Hiding is refused while the device is still offline.
     */
    private void showErrorIndication(boolean aShow) {
        int visible = aShow ? View.VISIBLE : View.GONE;

        if (iconConnError.getVisibility() != visible) {

            if (aShow) {
                iconConnError.setVisibility(visible);
                iTextContext.onInternentConnectivityStateChanged(false);
                trackEvent("IconNoConnection", null, null);
                showNoCorrectionsFound(false);
            } else {
                if (NetworkUtils.isOnline(iContext) == false) {
                    return;
                }
                iconConnError.setVisibility(visible);
                iTextContext.onInternentConnectivityStateChanged(true);
            }
        }

        // Whenever the icon is requested, the no-corrections label is queued if the bar is empty.
        // showNoCorrectionsFoundImpl still declines while the icon is visible.
        if (aShow) {
            showProcessingIndication(false);
        }
    }

    /**
     * Its only effect is to queue the no-corrections label when no button is visible. The label's
     * own checks decide whether it actually appears.
     */
    private void showProcessingIndication(boolean aShow) {
        if (getCorrectionsVisiableCount() == 0) {
            showNoCorrectionsFound(true);
        }
    }

    private int getCorrectionsCount() {
        return viewCorrectionsParent.getChildCount();
    }

    /**
     * Access to the client editor. All positions are absolute in the client's text, and
     * getSelectionStart and getSelectionEnd return -1 when the selection is unknown. replace
     * returns false when it could not write, which stops correctAll.
     */
    public interface TextContextInterface {
        String getEntireText();

        String getCurrentApplicationPackage();

        int getSelectionStart();

        int getSelectionEnd();

        boolean isSelectionPossible();

        boolean replace(int aFromAbsolute, int aToAbsolute, String aWord);

        boolean flashRegion(int aFromAbsolute, int aToAbsolute);

        boolean flashRegion(int aFromAbsolute, String aWord);

        void setSelection(int aPos);

        void setSelection(int aFromAbsolute, int aToAbsolute);

        void scrollToPos(int aPos);

        void onInternentConnectivityStateChanged(boolean aOnline);

        void onRephraseCountChanged(int aOldCount, int aNewCount);

        boolean isSelectingText();

        void openRegistrationScreen(String aSource, Runnable aOnRegistered);

        boolean isEmailSamsungEditor();
    }

    @Override
    public void trackEvent(String eventName, String eventLabel, Long eventValue) {
        if (iTrackerListener != null) {
            iTrackerListener.trackEvent(eventName, eventLabel, eventValue);
        }
    }
    
    /**
     * Sends the event while the keyboard state reads GingerKeyboardRephrase, then restores the
     * previous state.
     */
    public void trackRephraseEvent(String eventName, String eventLabel, Long eventValue) {
        if (iTrackerListener != null) {
            KeyboardState prevState  = Pref.getPref().getKeyboardState();
            Pref.getPref().setKeyboardState(KeyboardState.GingerKeyboardRephrase);
            iTrackerListener.trackEvent(eventName, eventLabel, eventValue);
            Pref.getPref().setKeyboardState(prevState);
        }
    }

    @Override
    public void trackTiming(long elapsedMillis, String eventName, String eventLabel) {
        if (iTrackerListener != null) {
            iTrackerListener.trackTiming(elapsedMillis, eventName, eventLabel);
        }
    }

    @Override
    public void trackBIEvent(String type, String version, HashMap<String, String> payload) {
        if (iTrackerListener != null) {
            iTrackerListener.trackBIEvent(type, version, payload);
        }
    }

    /**
     * User data attached to each check request and handed back in onGingerTheSentanceDone.
     * userData holds the cursor position as an Integer. isOnTheFly is true only for spelling-only
     * timer checks.
     */
    private class GingerTheTextAppData {
        public Object userData;
        public String application;
        public String gingeringTriggerFrom;
        public boolean isOnTheFly;

        public GingerTheTextAppData(Object userData, String application, String gingeringTriggerFrom,
                boolean isOnTheFly) {
            this.userData = userData;
            this.application = application;
            this.gingeringTriggerFrom = gingeringTriggerFrom;
            this.isOnTheFly = isOnTheFly;
        }
    }

    /**
     * Registers a receiver for connectivity broadcasts. It re-checks connectivity and logs any
     * failure instead of letting it propagate. The null check keeps a second registration from
     * happening.
     */
    private void registerToConnectionChanges() {
        if (iConnectionChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            iConnectionChangeReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        checkInternetConnectivity();
                    } catch (Throwable ex) {
                        Log.e(TAG, "unable to checkInternetConnectivity() on onReceive() ServicesChanges event", ex);

                    }
                }
            };
            iContext.registerReceiver(iConnectionChangeReceiver, intentFilter);
        }
    }

    private void unregisterToConnectionChanges() {
        if (iConnectionChangeReceiver != null) {
            iContext.unregisterReceiver(iConnectionChangeReceiver);
            iConnectionChangeReceiver = null;
        }
    }

    /**
     * Checks are paused while the candidate view is hidden and resumed when it is shown.
     */
    public void onCandidateViewShown(boolean shown) {
        iGingerDispatcher.setPause(!shown);
    }

    /**
     * Only a fresh input, not an orientation change or a restart, resets state. Outside intensive
     * mode the bar is just cleared and onUpdateSelection schedules the delayed check. In intensive
     * mode the whole text is re-checked immediately.
     */
    public void onStartInputView(boolean isOrientationChange, boolean restarting) {
        if (isOrientationChange == false && restarting == false) {
            checkInternetConnectivity();

            iBefore = null;
            if (gingerTheTextAfterDelayOnly()) {
                cleanCandidateView();
            } else {
                refreshCorrections();
            }

            onUpdateSelection();
        }

    }

    /**
     * Hides Undo, which re-shows Correct All, and forgets the last Correct All batch.
     */
    private void resetUndo() {
        showUndoButton(false);

        if (iRecentCorrections.isEmpty() == false) {
            iRecentCorrections.clear();
        }
    }

    /**
     * Undo and the writing-checked label are shown together, with Correct All hidden. Hiding them
     * shows Correct All again, enabled only if a visible button exists.
     */
    private void showUndoButton(boolean aShow) {
        boolean shown = (btnUndo.getVisibility() == View.VISIBLE);
        if (shown != aShow) {
            btnUndo.setVisibility(aShow ? View.VISIBLE : View.GONE);
            lblWritingChecked.setVisibility(aShow ? View.VISIBLE : View.GONE);
            if (aShow) {
                if (canRunAnimations()) {
                    lblWritingChecked.startAnimation(AnimationUtils.loadAnimation(iContext,
                            android.R.anim.fade_in));
                }
                showCorrectAllButton(false, false);
            } else {
                btnUndo.clearAnimation();
                btnUndo.setVisibility(View.GONE);
                showCorrectAllButton(true, isCorrectionsParentHasVisiableChildren());
            }
        }

        if (aShow) {
            showNoCorrectionsFound(false);
        }

    }

    /**
     * Any failure while building the payload is swallowed, so tracking never interrupts the
     * calling action. A null correction, as sent for a swiped word, omits the details.
     */
    private void trackBI_IgnoreCorrectionEvent(CorrectionTag aCorrection) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            if (aCorrection != null) {
                params.put("Correctiondetails", createCorrectionDetailsFromTag(aCorrection));
            }

            params.put("application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("IgnoreCorrectionEvent", "1.0", params);
        } catch (Throwable ex) {
        }
    }

    /**
     * The BI payload is built inside the try. The analytics event and the writing-stat counters
     * run regardless.
     */
    private void trackBI_ApproveAllEvent(int aNumberOfSentences, int aNumberOfCorrections) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("NumberOfSentences", String.valueOf(aNumberOfSentences));
            params.put("NumberOfCorrections", String.valueOf(aNumberOfCorrections));

            params.put("application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("ApproveAllEvent", "1.0", params);
        } catch (Throwable ex) {
        }

        GingerAnalytics.getInstance().sendEvent("Usage", "ApproveGrammarQuery",
                "ApproveGrammarQuery", null);
        BIEvents.userWritingStatsAddCorrectionApproved(aNumberOfCorrections);
        BIEvents.userWritingStatsAddClicksOnApprove();
    }

    private void trackBI_ApproveEvent(CorrectionTag aCorrection) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Correctiondetails", createCorrectionDetailsFromTag(aCorrection));
            params.put("application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("ApproveEvent", "1.0", params);
        } catch (Throwable ex) {
        }

        GingerAnalytics.getInstance().sendEvent("Usage", "ApproveGrammarQuery",
                "ApproveSingleGrammarQuery", null);
        BIEvents.userWritingStatsAddCorrectionApproved(1);
        BIEvents.userWritingStatsAddClicksOnApprove();
    }

    private void trackBI_LongTapEvent(CorrectionTag aCorrection) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("WordHighlighted", aCorrection.mistakeText);
            params.put("Correctiondetails", createCorrectionDetailsFromTag(aCorrection));
            params.put("application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("LongTapEvent", "1.0", params);
        } catch (Throwable ex) {
        }
    }

    private void trackBI_UndoEvent(String aOriginalEvent, List<CorrectionTag> aCorrections) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Originalevent", aOriginalEvent);
            params.put("correctionsDetails", createCorrectionsDetailsFromTags(aCorrections));
            params.put("application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("UndoEvent", "1.0", params);
        } catch (Throwable ex) {
        }
    }

    private String buildCorrectionsDetailsFromResult(GingerTheTextResult aResult) throws JSONException {
        JSONArray array = new JSONArray();

        Correction c;
        for (Correction item : aResult.corrections) {
            JSONObject correction = new JSONObject();
            c = item;
            correction.put("Original", c.mistakeText);
            correction.put("Suggestion", c.suggestions.length > 0 ? c.suggestions[0].text : "");
            correction.put("correctionType", typeToString(c.type));
            correction.put("learningCategory", c.suggestions.length > 0 ? c.suggestions[0].learningCategoryId
                    : 0);
            array.put(correction);
        }

        String retVal = Utils.getCleanedJsonString(array.toString());
        return retVal;
    }

    /**
     * The JSON is cleaned by Utils.getCleanedJsonString before it is sent.
     */
    private String createCorrectionDetailsFromTag(CorrectionTag aCorrection) throws JSONException {
        return Utils.getCleanedJsonString(createJsonFromCorrectionTag(aCorrection).toString());
    }

    /**
     * Suggestion is the empty string for corrections without a suggestion. learningCategory is
     * then 0, because the tag never set it.
     */
    private JSONObject createJsonFromCorrectionTag(CorrectionTag aCorrection) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("Original", aCorrection.mistakeText);
        object.put("Suggestion", aCorrection.hasSuggestion() ? aCorrection.correctText : "");
        object.put("correctionType", typeToString(aCorrection.type));
        object.put("learningCategory", aCorrection.learningCategoryId);

        return object;
    }

    private String createCorrectionsDetailsFromTags(List<CorrectionTag> aCorrections) throws JSONException {
        JSONArray array = new JSONArray();

        CorrectionTag c;
        for (CorrectionTag item : aCorrections) {
            c = item;
            array.put(createJsonFromCorrectionTag(c));
        }

        String retVal = Utils.getCleanedJsonString(array.toString());
        return retVal;
    }

    /**
     * Maps type codes 1 to 4 to their labels. Any other code gives the empty string.
     */
    private String typeToString(int type) {
        String s;
        switch (type) {
        case 1:
            s = "Spelling";
            break;
        case 2:
            s = "Misused";
            break;
        case 3:
            s = "Grammar";
            break;
        case 4:
            s = "Synonyms";
            break;
        default:
            s = "";
            break;
        }
        return s;
    }

    /**
     * A signed-in user's word is added at once. Otherwise the registration screen opens, and a
     * one-shot local receiver adds the word if the reply carries the same random request id and
     * reports a login. The first-time flag is cleared only when the word was added immediately.
     */
    public void addToPersonalDictionaryIfRegistered(final View aCorrectionView, final String aWord) {
        boolean wordAdded = true;
        boolean firstTime = Pref.getPref().isUserAddingWordFirstTime();

        if (Pref.getPref().isUserSignedIn()) {
            addToPersonalDictionary(aCorrectionView, aWord);
            trackAddToDictionaryEvent("AddtoDictioary");
        }

        else {
            trackBI_RegisterFromDICT();
            final int myRequestId = (new Random()).nextInt();
            BroadcastUtils.registerToRegistertionScreenResult(iContext, new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters on the first broadcast, whether or not it matches, so each
                    // receiver handles at most one result.
                    BroadcastUtils.unregisterLocal(context, this);
                    if (intent != null) {
                        int requestId = intent.getIntExtra("requestId", 0);

                        if (myRequestId == requestId) { // verify result delivered to correct instnace
                                                        // of the keyboard
                            boolean signedIn = intent.getBooleanExtra("isLoggedIn", false);

                            if (signedIn) {
                                addToPersonalDictionary(aCorrectionView, aWord);
                                trackAddToDictionaryEvent("Registration");
                            }
                        }
                    }
                }
            });
            AppUtils.openRegisterScreen(iContext, Definitions.REG_SOURCE_FAV, myRequestId);
            wordAdded = false;
        }

        if (firstTime && wordAdded) {
            Pref.getPref().setUserAddingWordFirstTime(false);
            Pref.getPref().savePreferences(iContext);
        }
    }

    /**
     * Sends the event while the keyboard state reads GingerKeyboardAddtoDictioary, then restores
     * the previous state.
     */
    private void trackAddToDictionaryEvent(String source) {
        KeyboardState prevState = Pref.getPref().getKeyboardState();
        Pref.getPref().setKeyboardState(KeyboardState.GingerKeyboardAddtoDictioary);
        trackEvent(source, null, null);
        Pref.getPref().setKeyboardState(prevState);
    }

    @Override
    public void onRephraseStarted() {
    }

    @Override
    public void onRephraseEnded() {
    }

    @Override
    public void onRephraseError(Throwable aThrowable) {
    }

    /**
     * Keeps a sentence's entry only if the result has at least one suggestion and the sentence at
     * that index in the current text still equals the original, after trimming. Otherwise any
     * entry for that index is removed. aUserData must be the SentenceInfo of that sentence.
     */
    @Override
    public void onRephraseDone(GingerTheTextResult aResult, int aSentenceIndex, String aOriginalSentence,
            Object aUserData, boolean aFromCache) {
        int sizeBefore = iCurrentSentencesWithRephrase.size();
        // Cached results are not tracked again.
        if (aFromCache == false) {
            RephraseWindow
                    .trackBI_RephraseTheTextRTEvent(this, iTextContext, aResult, aOriginalSentence, aFromCache);
            trackRephraseEvent("RephraseTheTextEvent", null, null);
        }

        boolean put = false;
        if (Utils.length(aResult.corrections) > 0 && Utils.length(aResult.corrections[0].suggestions) > 0) {
            String currentText = iTextContext.getEntireText();
            if (currentText == null)
                currentText = "";
            String[] currSentences = GingerTextUtils.splitToSentences(currentText);

            if (aSentenceIndex < currSentences.length) {
                String currSentence = currSentences[aSentenceIndex].trim();

                if (currSentence.equals(aOriginalSentence.trim())) {
                    put = true;
                }
            }
        }

        if (put) {
            iCurrentSentencesWithRephrase.put(aSentenceIndex, (SentenceInfo) aUserData);
        } else {
            iCurrentSentencesWithRephrase.remove(aSentenceIndex);
        }

        if (iCurrentSentencesWithRephrase.size() != sizeBefore) {
            iTextContext.onRephraseCountChanged(sizeBefore, iCurrentSentencesWithRephrase.size());
        }
    }

    public boolean hasSentencesWithRephrase() {
        return iCurrentSentencesWithRephrase.size() > 0;
    }

    /**
     * Without verify text, returns the stored entries in map order. With it, returns the current
     * text's sentences whose trimmed text equals any stored one, sorted by offset, so the offsets
     * come from the current text. A duplicated sentence appears once for each occurrence.
     */
    public SentenceInfo[] getSentencesWithRephrase(String aCurrTextVerify) {
        SentenceInfo[] retVal = new SentenceInfo[iCurrentSentencesWithRephrase.size()];
        iCurrentSentencesWithRephrase.values().toArray(retVal);

        if (aCurrTextVerify != null) {
            String[] currS = GingerTextUtils.splitToSentences(aCurrTextVerify);

            Vector<SentenceInfo> currSentences = GingerTextUtils.getTrimmedSentences(currS);
            Vector<SentenceInfo> existSentences = new Vector<SentenceInfo>();

            for (int i = 0; i < currSentences.size(); i++) {
                String currSentence = currSentences.get(i).trimmedSentence;
                for (SentenceInfo info : retVal) {
                    if (info.trimmedSentence.equals(currSentence)) {
                        existSentences.add(currSentences.get(i));
                        break;
                    }
                }

            }

            Collections.sort(existSentences, new Comparator<SentenceInfo>() {

                @Override
                public int compare(SentenceInfo lhs, SentenceInfo rhs) {
                    return lhs.offsetInText - rhs.offsetInText;
                }
            });
            retVal = new SentenceInfo[existSentences.size()];
            existSentences.toArray(retVal);
        }

        return retVal;
    }

    /**
     * Clears every rephrase entry, and reports only if there were any.
     */
    public void resetRephrase() {
        int sizeBefore = iCurrentSentencesWithRephrase.size();
        iCurrentSentencesWithRephrase.clear();
        if (iCurrentSentencesWithRephrase.size() != sizeBefore) {
            iTextContext.onRephraseCountChanged(sizeBefore, iCurrentSentencesWithRephrase.size());
        }
    }

    private void trackBI_PersonalDictionaryModification(String aWord) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("word", aWord);
            params.put("modification", "WordAddition");

            trackBIEvent("PersonalDictionaryModification", "1.0", params);
        } catch (Throwable ex) {
        }

        GingerAnalytics.getInstance().sendEvent("Usage",
                "AddedToDictionaryEvent", "", null);

    }

    private void trackBI_RegisterFromDICT() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Application", iTextContext.getCurrentApplicationPackage());

            trackBIEvent("RegisterFromDICT", "1.0", params);
        } catch (Throwable ex) {
        }

    }

    private void shiftCorrectionsOnDelete(int deleteStart, int deleteEnd) {
        int deleteLen = deleteEnd - deleteStart;
        if (deleteLen > 0) {
            Vector<View> corrections = getCorrectionsInRange(deleteEnd + 1, Integer.MAX_VALUE);

            for (View view : corrections) {
                CorrectionTag tag = (CorrectionTag) view.getTag();
                tag.mistakeFrom -= deleteLen;
                tag.mistakeTo -= deleteLen;
                tag.offsetOfSentance -= deleteLen;
            }
        }
    }

    /**
     * Stops the spelling timer, and the full-grammar timer too when aLastAlsoCompleted is true,
     * then asks the dispatcher for checks. If any calls were made while online, the timeout
     * starts: 12 s on Wi-Fi, otherwise 24 s. A request that starts while another is pending
     * neither resets the start time nor extends the timeout.
     */
    private void performGingerTheText(String aText, boolean aLastAlsoCompleted,
            GingerTheSentancesEvents aListener, Object aUserData, int aUpdateStart, int aUpdateEnd,
            boolean aFromTyping) {
        if (iDisableGingerTheText == false) {
            stopInactivityTimer(aLastAlsoCompleted);
            int callsCount = iGingerDispatcher.performGingerTheText(aText, aLastAlsoCompleted, aListener,
                    aUserData, aUpdateStart, aUpdateEnd, aFromTyping);
            if (callsCount != 0) {
                if (inOfflineState() == false) {
                    if (iGingerTheTextPerformedAt == 0) {
                        iGingerTheTextPerformedAt = System.currentTimeMillis();
                        iGingerTheTextTimeoutAfter = NetworkUtils.isConnectedToWiFi(iContext) ? 12000
                                : 24000;
                    }

                    if (iIsMeasuringGingerTheTextTimeout == false) {
                        // Polls every 500 ms and clears the pending time once the timeout has
                        // passed. For example, with a start at t=0 on Wi-Fi, the poll at 12500
                        // finds 0 + 12000 < 12500 and stops. A zero start time also ends the
                        // polling.
                        btnCorrectAll.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (iGingerTheTextPerformedAt != 0) {
                                    long currTime = System.currentTimeMillis();

                                    if (iGingerTheTextPerformedAt + iGingerTheTextTimeoutAfter < currTime) {
                                        iGingerTheTextPerformedAt = 0;
                                        iIsMeasuringGingerTheTextTimeout = false;
                                    } else {
                                        btnCorrectAll.postDelayed(this, 500);
                                    }
                                } else {
                                    iIsMeasuringGingerTheTextTimeout = false;
                                }
                            }
                        }, 500);

                        iIsMeasuringGingerTheTextTimeout = true;
                    }
                }
            }
        }
    }

    /**
     * Reads the icon's visibility, not the network, so it lags by the delay applied before the
     * icon is shown.
     */
    protected boolean inOfflineState() {
        return iconConnError.getVisibility() == View.VISIBLE;
    }

    public boolean isErrorIndicationShown() {
        return inOfflineState() && iconConnErrorParent.getVisibility() == View.VISIBLE;
    }

    public boolean isOnline() {
        return NetworkUtils.isOnline(iContext);
    }

    /**
     * The update range is the single position recorded when the timer was set. A CHECK_SPELLING
     * message gives a spelling-only check marked as on the fly, and a CHECK_FULL_GRAMMAR message
     * gives a full-grammar check.
     */
    private void onInactivityTimout(Message msg) {
        int checkingPos = msg.arg1;
        long recentChangeAt = (Long) msg.obj;
        boolean checkFullGrammar = msg.what == CHECK_FULL_GRAMMAR;

        long currTime = System.currentTimeMillis();

        String gingeringTriggerFrom = "InactivityTimeout";
        GingerTheTextAppData data = new GingerTheTextAppData(checkingPos,
                iTextContext.getCurrentApplicationPackage(), gingeringTriggerFrom, !checkFullGrammar);
        performGingerTheText(iTextContext.getEntireText(), checkFullGrammar, this, data, checkingPos,
                checkingPos, false);
    }

    /**
     * Restarts both timers from this edit. The spelling check is queued only in intensive mode,
     * and the grammar check always. Each edit cancels the previous pair, so the checks fire only
     * after typing pauses.
     */
    public void setInactivityTimer(int aInPos) {
        iMainHandler.removeMessages(CHECK_SPELLING);
        iMainHandler.removeMessages(CHECK_FULL_GRAMMAR);

        long currTime = System.currentTimeMillis();
        Message msgSpellingCheck = iMainHandler.obtainMessage(CHECK_SPELLING, aInPos, 0, currTime);
        Message msgFullGrammarCheck = iMainHandler.obtainMessage(CHECK_FULL_GRAMMAR, aInPos, 0, currTime);

        if (isInIntensiveMode()) {
            iMainHandler.sendMessageDelayed(msgSpellingCheck, InactivityAfter_SpellingCheck);
        }

        iMainHandler.sendMessageDelayed(msgFullGrammarCheck, InactivityAfter_FullGrammar);
    }

    /**
     * Outside intensive mode no spelling message is queued, so only a full stop has an effect.
     */
    void stopInactivityTimer(boolean aFullStop) {
        if (isInIntensiveMode()) {
            iMainHandler.removeMessages(CHECK_SPELLING);
        }
        if (aFullStop) {
            iMainHandler.removeMessages(CHECK_FULL_GRAMMAR);
        }
    }

    public void setTextContext(TextContextInterface aTextContext) {
        iTextContext = aTextContext;
    }

    /**
     * Appends at the end of the bar. undo passes false and calls onAddCorrection itself after
     * restoring the text.
     */
    private void addCorrectionView(View view, boolean triggerOnAdd) {
        viewCorrectionsParent.addView(view);
        if (triggerOnAdd) {
            onAddCorrection(view);
        }
        showNoCorrectionsFound(false);

    }

    /**
     * Inserts at a given index and always notifies the listeners.
     */
    private void addCorrectionView(View view, int index) {
        viewCorrectionsParent.addView(view, index);
        onAddCorrection(view);
        showNoCorrectionsFound(false);
    }

    /**
     * Listeners get an exclusive end (mistakeTo + 1). onCorrectionRemoved passes mistakeTo itself.
     */
    private void onAddCorrection(View aView) {
        CorrectionTag tag = (CorrectionTag) aView.getTag();
        if (iCorrectionsUpdateListener != null) {
            iCorrectionsUpdateListener.onCorrectionAdded(tag.mistakeFrom, tag.mistakeTo + 1, aView);
        }

        if (sCorrectionsUpdateListener != null) {
            sCorrectionsUpdateListener.onCorrectionAdded(tag.mistakeFrom, tag.mistakeTo + 1, aView);
        }
        onCorrectionsCountUpdated();
    }

    /**
     * The view is removed before the emptiness check, so removing the last visible button disables
     * Correct All and queues the no-corrections label.
     */
    private void removeCorrection(View aView) {
        viewCorrectionsParent.removeView(aView);
        if (isCorrectionsParentHasVisiableChildren() == false) {
            showCorrectAllButton(true, false);
            showNoCorrectionsFound(true);
        }

        CorrectionTag tag = (CorrectionTag) aView.getTag();
        if (iCorrectionsUpdateListener != null) {
            iCorrectionsUpdateListener.onCorrectionRemoved(tag.mistakeFrom, tag.mistakeTo, aView);
        }

        if (sCorrectionsUpdateListener != null) {
            sCorrectionsUpdateListener.onCorrectionRemoved(tag.mistakeFrom, tag.mistakeTo, aView);
        }
        onCorrectionsCountUpdated();
    }

    /**
     * The visible count goes to the parent and to the persisted total. At zero, the
     * writing-checked label appears only after a single approval. Otherwise the label choice is
     * left to the delayed no-corrections message.
     */
    private void onCorrectionsCountUpdated() {
        int count = getCorrectionsVisiableCount();
        iParent.onCorrectionsCountUpdated(count);
        sumCorrectionsCount(count);

        if (count == 0) {
            if (correctionMadeFlag == true) {
                showNoCorrectionsFound(false);
                showWritingChecked(true);
                correctionMadeFlag = false;
            }
        } else {
            showNoCorrectionsFound(false);
            showWritingChecked(false);
        }
    }

    public void setCorrectionsUpdateListener(CorrectionsUpdateEvents aCorrectionsUpdateListener) {
        iCorrectionsUpdateListener = aCorrectionsUpdateListener;
    }

    public static void setStaticCorrectionsUpdateListener(CorrectionsUpdateEvents aCorrectionsUpdateListener) {
        sCorrectionsUpdateListener = aCorrectionsUpdateListener;
    }

    public static interface CorrectionsUpdateEvents {
        public void onCorrectionAdded(int aStartPos, int aEndPos, View aView);

        public void onCorrectionRemoved(int aStartPos, int aEndPos, View aView);

        public void onRemoveAllCorrections();
    }

    public void setEnableAddToDictionaryFunctionality(boolean aEnableAddToDictionaryFunctionality) {
        iEnableAddToDictionaryFunctionality = aEnableAddToDictionaryFunctionality;

    }

    public void setEnableRephraseDuringGrammar(boolean aEnableRephrase) {
        iGingerDispatcher.setEnableRephrase(aEnableRephrase);
    }

    /**
     * The button is removed on a later pass of the UI thread. The word is sent asynchronously.
     * Response codes 1 and 2 clear the word from the dispatcher's cache, re-check and show the
     * success toast. Code 3 and any failure show the failure toast, and other codes change
     * nothing.
     */
    private void addToPersonalDictionary(final View aTheButton, final String aWord) {
        if (aTheButton != null) {
            btnCorrectAll.post(new Runnable() {
                @Override
                public void run() {
                    removeCorrection(aTheButton);
                }
            });
        }

        GingerWS gingerWS = iGingerDispatcher.getGingerWS();
        gingerWS.addToPersonalDictionaryAsync(aWord, Pref.getPref().getGingerUserID(),
                new GingerWSCallback() {

                    @Override
                    public void onSuccess(Object aResponse) {
                        AddToPersonalDictionaryResult result = (AddToPersonalDictionaryResult) aResponse;

                        if ((result.getResponseCode() == 2)
                                || (result.getResponseCode() == 1)) {
                            iGingerDispatcher.removeIncorrectWordFromCache(aWord);
                            refreshCorrections();
                            showSuccessToast();
                            trackBI_PersonalDictionaryModification(aWord);
                        } else if (result.getResponseCode() == 3) {
                            showFailureToast();
                        }
                    }

                    @Override
                    public void onLoad(boolean aLoading) {

                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        showFailureToast();
                    }

                    @Override
                    public void onCancelled() {
                    }

                    private void showSuccessToast() {
                        try {
                            ToastCentered.makeText(iContext,
                                    R.string.ginger_sdk_toast_added_to_dictionary, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Throwable ex) {
                        }
                    }

                    private void showFailureToast() {
                        try {

                            ToastCentered.makeText(iContext,
                                    R.string.ginger_sdk_toast_failed_to_add_to_dictionary,
                                    Toast.LENGTH_LONG).show();

                        } catch (Throwable ex) {
                        }
                    }
                });

    }

    /**
     * Unregisters the receiver, stops both timers and leaves the dispatcher unpaused.
     */
    public void onDestory() {
        unregisterToConnectionChanges();
        showProcessingIndication(false);
        stopInactivityTimer(true);
        iGingerDispatcher.setPause(false);
    }

    /**
     * Static teardown of both dispatchers.
     */
    public static void onDestoryService() {
        GingerTheSentancesDispatcher.onDestory();
        RephraseDispatcher.onDestory();
    }

    /**
     * A button's correction data. mistakeFrom and mistakeTo are absolute editor positions, with
     * mistakeTo inclusive, computed as the index within the sentence plus offsetOfSentance.
     * correctText is null when the server gave no suggestion, and hasSuggestion reads exactly
     * that.
     */
    public class CorrectionTag {
        public String mistakeText;
        public String correctText;
        public int mistakeFrom;
        public int mistakeTo;
        public int type;
        public int offsetOfSentance;
        public int learningCategoryId;
        public boolean canAddToDict;

        public CorrectionTag(Correction aCorrection, int aOffsetOfSentance) {

            // Only the first suggestion is used. Without suggestions, correctText stays null and
            // learningCategoryId stays 0.
            if (aCorrection.hasSuggestions()) {
                correctText = aCorrection.suggestions[0].text;
                learningCategoryId = aCorrection.suggestions[0].learningCategoryId;
            }

            mistakeText = aCorrection.mistakeText;
            mistakeFrom = aCorrection.mistakeTextFromIndex + aOffsetOfSentance;
            mistakeTo = aCorrection.mistakeTextToIndex + aOffsetOfSentance;
            type = aCorrection.type;
            offsetOfSentance = aOffsetOfSentance;
            canAddToDict = aCorrection.canAddToDict;
        }

        /**
         * Compares mistake text, whether a suggestion exists and the first suggestion's text. The
         * range is compared only when asked. onGingerTheSentanceDone has already matched ranges by
         * id, so it passes false.
         */
        public boolean isSame(Correction aCorrection, boolean aCompareAlsoRange) {
            boolean retVal = true;

            if (aCompareAlsoRange) {
                retVal = (getMistakeRangeId() == aCorrection.getMistakeRangeId());
            }

            if (retVal) {
                retVal = mistakeText.equals(aCorrection.mistakeText);
                if (retVal) {
                    retVal = (aCorrection.hasSuggestions() == hasSuggestion());
                    if (retVal && aCorrection.hasSuggestions()) {
                        retVal = correctText.equals(aCorrection.suggestions[0].text);
                    }
                }
            }

            return retVal;
        }

        /**
         * Hash of "from-to" relative to the sentence start. For example, a mistake at 43..45 in a
         * sentence at 40 hashes "3-5". offsetCorrections shifts mistakeFrom and mistakeTo but not
         * offsetOfSentance, so a shift changes this id.
         */
        public int getMistakeRangeId() {
            return (mistakeFrom - offsetOfSentance + "-" + (mistakeTo - offsetOfSentance)).hashCode();
        }

        public boolean hasSuggestion() {
            return correctText != null;
        }
    }

    /**
     * Re-checks the whole text so the word's new results are filtered out. The BI event is sent
     * without correction details.
     */
    public void addWordToIgnoreList(String aWord) {
        sIgnoredWords.put(aWord, "");
        refreshCorrections();
        trackBI_IgnoreCorrectionEvent(null);
    }

    /**
     * Clears the static table shared by every instance.
     */
    public void clearIgnoreList() {
        sIgnoredWords.clear();
    }

    /**
     * Hidden buttons, those without a suggestion, are not counted.
     */
    public int getCorrectionsVisiableCount() {
        int retVal = 0;
        int count = viewCorrectionsParent.getChildCount();
        for (int i = 0; i < count; i++) {
            if (viewCorrectionsParent.getChildAt(i).getVisibility() == View.VISIBLE) {
                retVal++;
            }
        }

        return retVal;
    }

	public ArrayList<View> getCorrectionsViews() {
		ArrayList<View> retVal = new ArrayList<View>();
		int count = viewCorrectionsParent.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = viewCorrectionsParent.getChildAt(i);
			if (viewCorrectionsParent.getChildAt(i).getVisibility() == View.VISIBLE) {
				retVal.add(view);
			}
		}

		return retVal;
	}
    
    
    /**
     * Indexes count only visible buttons, in bar order. The text is the suggestion shown on the
     * button.
     */
    public List<ViewRef> getCorrectionsViewsRef() {
        List<ViewRef> retVal = new ArrayList<ViewRef>();
        List<View> views = getCorrectionsViews();
        
        int i = 0;
        for (View view : views) {
            ViewRef viewRef = ViewRef.fromView(view , 1);
            viewRef.index = i++;
            viewRef.text = ((TextView) view).getText().toString();
            
            retVal.add(viewRef);
        }
        
        return retVal;
    }

    /**
     * Returns null when the button is not on screen.
     */
    public ViewRef getCorrectAllButtonViewRef(){
        return btnCorrectAll.isShown() ? ViewRef.fromView(btnCorrectAll, 2) : null;
    }
    
    public ViewRef getUndoButtonViewRef(){
           return btnUndo.isShown() ? ViewRef.fromView(btnUndo, 3) : null;
    }
    
    /**
     * True as soon as one child is visible. Buttons without a suggestion are GONE and do not
     * count.
     */
    private boolean isCorrectionsParentHasVisiableChildren() {
        boolean retVal = false;

        if (viewCorrectionsParent.getChildCount() > 0) {
            for (int i = 0; i < viewCorrectionsParent.getChildCount(); i++) {
                if (viewCorrectionsParent.getChildAt(i).getVisibility() == View.VISIBLE) {
                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Shifts both ends of every button overlapping [aFromPos, aToPos] by aOffset. offsetOfSentance
     * is left unchanged.
     */
    private void offsetCorrections(int aFromPos, int aToPos, int aOffset) {

        Vector<View> offsetViews = getCorrectionsInRange(aFromPos, aToPos);
        for (View v : offsetViews) {
            CorrectionTag correction = (CorrectionTag) v.getTag();
            correction.mistakeFrom += aOffset;
            correction.mistakeTo += aOffset;
        }
    }

    /**
     * Showing the label also fades it in when the panel is shown, and hides the no-corrections
     * label. Each change is applied only when the visibility differs.
     */
    private void showWritingChecked(boolean aVisible) {
        if (aVisible == false) {

            if (lblWritingChecked.getVisibility() == View.VISIBLE) {
                lblWritingChecked.setVisibility(View.GONE);
            }

        } else {
            if (lblWritingChecked.getVisibility() != View.VISIBLE) {
                lblWritingChecked.setVisibility(View.VISIBLE);
                if (canRunAnimations()) {
                    lblWritingChecked.startAnimation(AnimationUtils.loadAnimation(iContext,
                            android.R.anim.fade_in));
                }

                showNoCorrectionsFound(false);

            }
        }
    }

    /**
     * Showing goes through a message sent after 1000 ms, replacing any queued one, and does
     * nothing if the label is already visible. Hiding is immediate and cancels the queued message.
     */
    private void showNoCorrectionsFound(boolean aVisibile) {
        if (lblNoCorrectionsFound != null) {

            if (!aVisibile || lblNoCorrectionsFound.getVisibility() != View.VISIBLE) {
                if (aVisibile) {
                    iMainHandler.removeMessages(MSG_SHOW_NO_CORRECTIONS_FOUND);
                    Message msg = iMainHandler.obtainMessage(MSG_SHOW_NO_CORRECTIONS_FOUND);
                    iMainHandler.sendMessageDelayed(msg, InactivityAfter_NoMistakesFound);
                } else {
                    iMainHandler.removeMessages(MSG_SHOW_NO_CORRECTIONS_FOUND);
                    lblNoCorrectionsFound.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The label appears only when nothing else occupies the spot: no Undo, no Correct All in
     * progress, no processing icon, no offline icon and no visible button. It also hides the
     * writing-checked label.
     */
    protected void showNoCorrectionsFoundImpl() {
        if (lblNoCorrectionsFound.getVisibility() != View.VISIBLE && btnUndo.getVisibility() != View.VISIBLE
                && iDuringCorrectAllProcess == false && iconProcessing.getVisibility() != View.VISIBLE
                && inOfflineState() == false && isCorrectionsParentHasVisiableChildren() == false) {
            showWritingChecked(false);

            lblNoCorrectionsFound.setVisibility(View.VISIBLE);
            if (canRunAnimations()) {
                lblNoCorrectionsFound.startAnimation(AnimationUtils.loadAnimation(iContext,
                        android.R.anim.fade_in));
            }

        }
    }

    /**
     * Also reports paused during Correct All, not just when the dispatcher is paused.
     */
    protected boolean isPaused() {
        return iGingerDispatcher.isPaused() || iGingerDispatcher.isPauseMomently()
                || iDuringCorrectAllProcess;
    }

    public void setIntensiveMode(boolean aOn) {

        iIntensiveModeOn = aOn;

    }

    /**
     * The disable switch overrides the on switch.
     */
    private boolean isInIntensiveMode() {
        return (iDisableIntensiveMode ? false : iIntensiveModeOn);
    }

    /**
     * Feature usage is reported 250 ms after the fix.
     */
    private void reportOnFeatureUsage() {
        btnCorrectAll.postDelayed(new Runnable() {

            @Override
            public void run() {
                AppController.getInstance().onFeatureUsage();

            }
        }, 250);

    }

    /**
     * Debounces taps by 250 ms. Rejected taps do not extend the window. For example, taps at 0,
     * 100 and 300 ms are accepted, rejected and accepted.
     */
    private boolean canPerformInputAction() {
        boolean retVal = true;
        long currTime = System.currentTimeMillis();

        if (iLastInputActionWas + 250 > currTime) {
            retVal = false; // ignore action
        } else {
            iLastInputActionWas = currTime; // update
        }

        return retVal;
    }

    public void setCorrectionClicked(boolean aClicked) {
        wasCorrectionJustClicked = aClicked;
    }

    public boolean wasCorrectionClicked() {
        return wasCorrectionJustClicked;
    }

    public void setAvoidCapitalization(boolean aAvoidCapitalization) {
        iGingerDispatcher.setAvoidCapitalization(aAvoidCapitalization);
    }

    /**
     * In intensive mode the text is diffed right away. Otherwise, text provided locally first
     * drops buttons over changed spans, and then, unless the dispatcher is paused or text is being
     * selected, the diff is rescheduled 1200 ms out so repeated updates keep pushing it back.
     */
    public void onUpdateSelection() {
        if (gingerTheTextAfterDelayOnly() == false) {
            triggerGingerOnUpdatedText();

        } else {
            if (isTextProvidedLocally()) {
                removeCorrectionsUponTextChange();
            }
            if (iGingerDispatcher.isPaused() == false && iGingerDispatcher.isPauseMomently() == false
                    && iTextContext.isSelectingText() == false) {
                iMainHandler.removeMessages(UPDATE_SELECTION_INACTIVITY_TIMEOUT);
                iMainHandler.sendEmptyMessageDelayed(UPDATE_SELECTION_INACTIVITY_TIMEOUT,
                        InactivityAfter_FullGrammar);
            }
        }
    }

    private void onUpdateSelectionInactivityTimeout(Message msg) {
        triggerGingerOnUpdatedText();
    }

    /**
     * Passes iBefore and the current text to TextWatcherDispatcher.watchTextChange with this
     * object as the watcher, then makes the current text the new baseline. A null current text
     * leaves the baseline unchanged.
     */
    private void triggerGingerOnUpdatedText() {
        if (iGingerDispatcher.isPaused() == false && iGingerDispatcher.isPauseMomently() == false) {
            String newString = iTextContext.getEntireText();
            if (newString != null) {
                TextWatcherDispatcher.watchTextChange(iBefore, newString, this);
                iBefore = newString;
            }
        }
    }

    protected boolean gingerTheTextAfterDelayOnly() {
        return isInIntensiveMode() == false;
    }

    public void setCpFontSize(int aCpFontSize) {
        cpFontSize = aCpFontSize;
    }

    private KBThemeProps getProps() {
        return ThemeProvider
                .getSelectedKeyboardThemeProps(iContext, iParent.isSample() ? false : true);
    }

    public void disableIntensiveMode(boolean aDisable) {
        iDisableIntensiveMode = aDisable;
    }

    public void setIsTextProvidedLocally(boolean aProvidedLocally) {
        iIsTextProvidedLocally = aProvidedLocally;
    }

    private boolean isTextProvidedLocally() {
        return iIsTextProvidedLocally;
    }

    /**
     * Animations run only while the corrections panel is actually on screen.
     */
    private boolean canRunAnimations() {
        return iGingerCorrectionsView.isShown();
    }

    private void removeCorrectionsUponTextChange() {
        String newString = iTextContext.getEntireText();

        if (newString != null) {
            TextWatcherDispatcher.watchTextChange(iBefore, newString, iTextWatcherToRemoveCorrectionsOnly);
        }
    }

    /**
     * A watcher that only removes buttons overlapping each replaced span. It does no shifting and
     * triggers no checks.
     */
    private TextWatcher iTextWatcherToRemoveCorrectionsOnly = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            removeCorrectionsInRange(start, start + count);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns true when PurchasesManager.billCorrectionBar returns false. It passes the append
     * count, the persisted correction total, the window token and the keyboard height minus 6 dp.
     */
    protected boolean canUseCorrectionBarFeature(int aAppendCount, String aBITriggerLocation) {
        long correctionsCountSoFar = Pref.getPref().getSumOfCorrectionsCount();
        PurchasesManager pm = new PurchasesManager(getContext());
        int dialogOverlayHeight = Utils.getPixelsFromDps(iContext, 6);

        return !pm.billCorrectionBar(aAppendCount, correctionsCountSoFar, aBITriggerLocation,
                iParent.getWindowToken(), iParent.getKeyboardHeight() - dialogOverlayHeight);
    }

    /**
     * Adds only increases to the persisted total. For example, going from 3 to 5 adds 2. Dropping
     * to 2 adds nothing but moves the baseline, so climbing back to 4 adds 2 again.
     */
    private void sumCorrectionsCount(int aCount) {
        int newCount = aCount - iLastCorrectionsCount;
        iLastCorrectionsCount = aCount;
        if (newCount > 0) {
            BIEvents.userWritingStatsAddNumOfCorrections(newCount);

            long count = Pref.getPref().getSumOfCorrectionsCount();
            count += newCount;
            Pref.getPref().setSumOfCorrectionsCount(count);
        }

    }

    private Context getContext() {
        return iContext;

    }

    /**
     * Holds the instance weakly, so queued messages do not keep it alive. A message that arrives
     * after the instance is collected is ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<GingerCandidateViewLogic> myObjectWeakReference;

        public MainHandler(GingerCandidateViewLogic myClassInstance) {
            myObjectWeakReference = new WeakReference<GingerCandidateViewLogic>(myClassInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            GingerCandidateViewLogic obj = myObjectWeakReference.get();
            if (obj != null) {
                switch (msg.what) {
                case CHECK_SPELLING:
                case CHECK_FULL_GRAMMAR:
                    obj.onInactivityTimout(msg);
                    break;
                case UPDATE_SELECTION_INACTIVITY_TIMEOUT:
                    obj.onUpdateSelectionInactivityTimeout(msg);
                    break;
                case MSG_SHOW_ERROR_INDICATION:
                    // Clears the pending reference before applying it, so the next request queues
                    // a new message instead of editing this one.
                    obj.iMsg = null;
                    boolean show = (Boolean) msg.obj;
                    obj.showErrorIndication(show);
                    break;
                case MSG_SHOW_NO_CORRECTIONS_FOUND:
                    obj.showNoCorrectionsFoundImpl();
                    break;
                case MSG_STOP_LOADING_INDICATOR:
                    // Clears iStopMsg so that a later onSpellCheckingEnded can queue another stop
                    // message.
                    obj.iStopMsg = null;
                    obj.iParent.onLoadingEnded();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
