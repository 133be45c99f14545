package com.evvofen.android.internal.view.rephrase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.android.internal.lib.ws.response.UserApprovedRephraseResult;
import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Main window for the rephrasing process.
 */
public class RephraseWindow extends android.widget.PopupWindow implements RephraseEvents, PopupWindow.OnDismissListener, GeneralTrackerListener {

	private static final String TAG = RephraseWindow.class.getSimpleName();
	private static final boolean DBG = false;
	private static final boolean HandleCursorMoved = false;

	// Interface between the big data-structure of the complete text doc to this helper window class
	public static interface RephraseWindowInterface {
		public int inquireCursorPos();

		public String getEntireText();

		public void replace(int aStart, int aEnd, String aText);
	}

	private StringBuffer iEditorText;

	/**
	 * Context of calling application / IME
	 */
	private Context iContext;

	/**
	 * Settings holder, kept during the rephrase process
	 */
	private GingerSettings iSettings;

	/**
	 * The service's text context interface
	 */
	private GingerCandidateViewLogic.TextContextInterface iTextContext;

	/**
	 * Window related information
	 */
	private RephraseWindowInfo iInfo;

	/**
	 * Index of displayed image
	 */
	private int iProcessingImageIdx = -1;

	/**
	 * The content view of the popup window
	 */
	private View iContentView;

	/**
	 * Rephrase dispatcher in charge of performing a rephrase request
	 */
	private RephraseDispatcher iRephraseDispatcher;

	/**
	 * Is the window canceled / aborted?
	 */
	private boolean iCanceled;

	/**
	 * Has window been dismissed yet?
	 */
	private boolean iDismissed;

	/**
	 * User hits for this rephrase session
	 */
	private int iRephraseSelectedCount = 0;

	/**
	 * How many suggestion where offered to the user
	 */
	private int iVisibleSuggstionOffered = 0;
	/**
	 * An interface to inform when the dialog is dismissed
	 */
	private OnDismissListener iDismissListener;

	/**
	 * Used to follow how many times each sentence was called to rephrase
	 */
	private Hashtable<Integer, Integer> iRephraseCalledIndex;
	/**
	 * Used to follow how many times each sentence was responded from the server with rephrase suggestions
	 */
	private Hashtable<Integer, Integer> iRephraseResponeIndex;

	private KBThemeProps iTheme;
	/**
	 * Usage counters of the current session
	 */
	private static TrackingInfo sTrackingInfo = new TrackingInfo();

	private final RephraseWindowInterface iRephraseWindowInterface;

	// UI elements
	private CustomRephraseScrollView iScrollView;
	private View layoutUpperButtonsPanel;
	private View layoutLowerPanel;

	public static class RephraseWindowInfo {
		/** the sentences */
		public GingerTextUtils.SentenceInfo[] sentences;
		/** last position of the cursor (<code>-1</code> when undefined) */
		public int lastCursorPos = -1;
		/**
		 * Index of the sentence currently being worked on. Make sure that <code>currIndex</code> belongs to a valid index only (i.e 0 &le; currIndex && currIndex &lt; sentences.length)
		 */
		public int currIndex = -1;
		/** if not selected, then rephrase only sentences which already have cached rephrase */
		public boolean useCachedSentencesOnly = true;
		/** was specific text selected to work on? (or the cursor event was found over a sentence)*/
		public boolean selectedText = false;
		/**
		 * If selectedText == true, then this number is the cursor starting point in
		 * currently edited text document.
		 * This way, any calculation should be accepted with constant number (no matter if
		 * the text was scrolled, or manipulated).
		 */
		public int selectedTextStartingPosition = 0;

		/**
		 * Construct a RephraseWindowInfo object starting at the first sentence
		 * @param sentences list of sentences to work on
		 * @param aCurrCursorPos where the cursor is located right now
		 */
		public RephraseWindowInfo(GingerTextUtils.SentenceInfo[] sentences, int aCurrCursorPos) {
			this.sentences = sentences;
			this.lastCursorPos = aCurrCursorPos;
			// currIndex starts at 0, so sentences must not be empty; getCurrentSentence() indexes
			// it directly.
			this.currIndex = 0;
		}
	}

	@Override
	public void setContentView(View aContentView) {
		this.iContentView = aContentView;
		KBThemeProps theme = getTheme();
		ViewGroup parent = (ViewGroup) iContentView.findViewById(R.id.viewCorrectionsParent);
		// Stale suggestion views from an earlier use are removed.
		parent.removeAllViews();

		iContentView.findViewById(R.id.lblPrevButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sTrackingInfo.numOfPrevClicked++;

				trackEvent("RephraseSuggestionPrev", null, null);
				moveCurrentSentence(-1);
			}
		});

		iContentView.findViewById(R.id.lblNextButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sTrackingInfo.numOfNextClicked++;

				trackEvent("RephraseSuggestionNext", null, null);
				moveCurrentSentence(+1);
			}
		});

		iContentView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sTrackingInfo.numOfCloseRephClicked++;
				dismiss();

				AppController.getInstance().onFeatureUsage();
			}
		});

		// Consume clicks on the content background
		iContentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// set background of buttons
		SdkThemes.getInstance().getCurrentTheme();
		ViewUtils.setBackgroundStates(iContentView.findViewById(R.id.btnDone), "rephrase_btn_normal", "rephrase_btn_pressed", theme);

		ViewUtils.setBackgroundStates(iContentView.findViewById(R.id.lblNextButton), "rephrase_btn_normal", "rephrase_btn_pressed", theme);
		ViewUtils.setBackgroundStates(iContentView.findViewById(R.id.lblPrevButton), "rephrase_btn_normal", "rephrase_btn_pressed", theme);

		((TextView) iContentView.findViewById(R.id.lblStatusMessage)).setTextColor(theme.getColor("rephraseButtonsTextColorDisabled"));
		iContentView.findViewById(R.id.layoutStatusPanel).setBackgroundColor(theme.getColor("rephraseBackground"));
		((Button) iContentView.findViewById(R.id.btnDone)).setTextColor(theme.getColor("rephraseButtonsTextColorEnabled"));

		layoutUpperButtonsPanel = iContentView.findViewById(R.id.layoutUpperButtonsPanel);
		layoutLowerPanel = iContentView.findViewById(R.id.layoutLowerPanel);

		Button btnDone = (Button) iContentView.findViewById(R.id.btnDone);
		// A null transformation shows the button text as written, without all-caps.
		btnDone.setTransformationMethod(null);
		super.setContentView(aContentView);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// The open broadcast is sent only after the popup is actually shown.
		BroadcastUtils.sendOpenRephraseDialog(iContext);
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		BroadcastUtils.sendOpenRephraseDialog(iContext);
	}

	/**
	 * Constructor
	 * @param aContext parent context
	 * @param aTextContext text context interface
	 * @param aInfo synchronized information between all windows
	 * @param aRephraseWindowInterface a specific interface constraint to manipulating the rephrased window text
	 */
	public RephraseWindow(Context aContext, GingerSettings aSettings, GingerCandidateViewLogic.TextContextInterface aTextContext, RephraseWindowInfo aInfo, GeneralTrackerListener aTracker,
			final RephraseWindowInterface aRephraseWindowInterface) {
		// The popup is built on the application context, while iContext keeps the caller's context
		// for resources, strings and services.
		super(aContext.getApplicationContext());
		// The window always listens to itself. setOnDismissListener() is overridden to only store
		// the external listener, which onDismiss() then calls.
		super.setOnDismissListener(this);

		this.iContext = aContext;
		this.iSettings = aSettings;
		this.iTextContext = aTextContext;
		this.iInfo = aInfo;
		this.iTracker = aTracker;

		iRephraseDispatcher = new RephraseDispatcher(iContext, aSettings, null);

		iRephraseCalledIndex = new Hashtable<Integer, Integer>();
		iRephraseResponeIndex = new Hashtable<Integer, Integer>();

		iRephraseWindowInterface = aRephraseWindowInterface;
		// The most recently constructed window is the one isInstanceShown() reports on, until it
		// is dismissed.
		sInstance = this;
	}

	private static RephraseWindow sInstance;

	/**
	 * Start the process. (Start from the currently selected sentence / from the start sentence, if none is selected)
	 */
	public void start() {
		sTrackingInfo.numOfRephraseClicked++;

		trackEvent("Start rephrasing suggestions", null, null);

		// Find first index with cached sentences
		if (iInfo.useCachedSentencesOnly) {
			iInfo.currIndex = 0;
			// If no sentence has cached suggestions, currIndex stays 0.
			for (int i = 0; i < iInfo.sentences.length; i++) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					iInfo.currIndex = i;
					break;
				}
			}
		}

		// The editor text is copied once when the session starts.
		iEditorText = new StringBuffer(iRephraseWindowInterface.getEntireText());
		setRephraseIndex();
		updateButtonsEnableState();
		doRephrase();
	}

	public void setOnDismissListener(OnDismissListener aDismissListener) {
		this.iDismissListener = aDismissListener;
	};

	private void doRephrase() {
		// Count sentence
		Integer currIndex = iInfo.currIndex;
		// Keys and values are both the sentence index, so contains(), which searches values, gives
		// the same answer as containsKey(). Each sentence adds to numOfSenteces only once per
		// window, however often it is revisited.
		if (!iRephraseCalledIndex.contains(currIndex)) {
			iRephraseCalledIndex.put(currIndex, currIndex);
			sTrackingInfo.numOfSenteces++;
		}

		markCurrentSentence();
		showStatusPanel();
		setStatusPanelMessage("");
		// The answer comes back through onRephraseDone() with this index. Responses for other
		// indexes are ignored there.
		iRephraseDispatcher.performRephrase(this.getCurrentSentence().trimmedSentence, iInfo.currIndex, this, null);
	}

	/*-------------------------
	 * RephraseEvents Methods
	 -------------------------*/

	public void onRephraseCountChanged(int aPrevCount, int aNewCount) {
		// Callbacks arriving after dismissal must not touch the views.
		if (!isDismissed()) {
			updateButtonsEnableState();
		}
	}

	private void setRephraseIndex() {
		int newCursorPos = iRephraseWindowInterface.inquireCursorPos();

		// The cursor must lie strictly inside a sentence. A cursor at 0, on a boundary, or with
		// selected text leaves currIndex unchanged.
		if (!iInfo.selectedText && newCursorPos > 0) {
			for (int i = 0; i < iInfo.sentences.length; i++) {
				if (newCursorPos > iInfo.sentences[i].getStart() && newCursorPos < iInfo.sentences[i].getEnd()) {
					iInfo.currIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * Go over settings and current state to see what button should be enabled
	 * and what button is disabled
	 */
	private void updateButtonsEnableState() {
		View prevButton = iContentView.findViewById(R.id.lblPrevButton);
		View nextButton = iContentView.findViewById(R.id.lblNextButton);
		boolean next = false;
		boolean prev = false;

		if (iInfo.useCachedSentencesOnly) {
			int i;

			// When only cached sentences are used, Next and Prev are enabled only if some later or
			// earlier sentence has cached suggestions.
			for (i = iInfo.currIndex + 1; i < iInfo.sentences.length && !next; i++) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					next = true;
					break;
				}
			}
			for (i = iInfo.currIndex - 1; i >= 0 && !prev; i--) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					prev = true;
					break;
				}
			}
		} else {
			// Otherwise the buttons are enabled whenever a neighbouring sentence exists.
			prev = iInfo.currIndex > 0;
			next = iInfo.currIndex + 1 < iInfo.sentences.length;
		}

		prevButton.setEnabled(prev);
		nextButton.setEnabled(next);

		if (prevButton.isEnabled()) {
			setTextViewAppearance(R.id.lblPrevButton, "rephraseButtonsTextColorEnabled", "rephrase_btn_arrow_enabled_left", true);
		} else {
			setTextViewAppearance(R.id.lblPrevButton, "rephraseButtonsTextColorDisabled", "rephrase_btn_arrow_disabled_left", true);
		}
		if (nextButton.isEnabled()) {
			setTextViewAppearance(R.id.lblNextButton, "rephraseButtonsTextColorEnabled", "rephrase_btn_arrow_enabled_right", false);
		} else {
			setTextViewAppearance(R.id.lblNextButton, "rephraseButtonsTextColorDisabled", "rephrase_btn_arrow_disabled_right", false);
		}
	}

	/**
	 * Adjust the given resource buttons, considering selected theme
	 * @param aTextViewId text view id holding the button
	 * @param aTextColorName to use the {@link KBThemeProps#getColor(String)} color name for text color
	 * @param aDrawableName to use the {@link KBThemeProps#getDrawable(String, Context)} drawable name (defines compound of {@link TextView#setCompoundDrawablesWithIntrinsicBounds(int, int, int, int)}
	 * @param aLeftSide place the drawable on the left side (otherwise on the right side)
	 */
	private void setTextViewAppearance(int aTextViewId, String aTextColorName, String aDrawableName, boolean aLeftSide) {
		KBThemeProps theme = getTheme();

		Drawable drawable = theme.getDrawable(aDrawableName, iContext);
		TextView text = (TextView) iContentView.findViewById(aTextViewId);
		text.setTextColor(theme.getColor(aTextColorName));
		text.setCompoundDrawablesWithIntrinsicBounds(aLeftSide ? drawable : null, null, aLeftSide ? null : drawable, null);
	}

	/**
	 * Move the current sentence index (<code>currIndex</code>), force this move to keep the limitations set by {@link RephraseWindow.RephraseWindowInfo#useCachedSentencesOnly}, and fetch the next sentence
	 * @param aOffset how to offset the current index (can be positive or negative)
	 */
	private void moveCurrentSentence(int aOffset) {
		// A move past either end is ignored: no index change and no request.
		int newIndex = iInfo.currIndex + aOffset;
		// In valid index values only
		if (newIndex >= 0 && newIndex < iInfo.sentences.length) {
			iInfo.currIndex = newIndex;

			if (iInfo.useCachedSentencesOnly) {
				// The scan steps in the direction of the move, starting at the new index. With
				// currIndex 2 and offset +1, if sentences 3 and 4 have no cached suggestions but 5
				// has, currIndex becomes 5. If none is found, currIndex stays on the plain
				// neighbour.
				for (int i = iInfo.currIndex; i >= 0 && i < iInfo.sentences.length; i += aOffset) {
					if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
						iInfo.currIndex = i;
						break;
					}
				}
			}
			updateButtonsEnableState();
			doRephrase();
		}
	}

	private void showStatusPanel() {
		iContentView.findViewById(R.id.layoutStatusPanel).setVisibility(View.VISIBLE);
		iContentView.findViewById(R.id.viewCorrectionsScroller).setVisibility(View.GONE);
	}

	private void hideStatusPanel() {
		iContentView.findViewById(R.id.layoutStatusPanel).setVisibility(View.GONE);
		iContentView.findViewById(R.id.viewCorrectionsScroller).setVisibility(View.VISIBLE);
	}

	/**
	 * Set the message in the status panel
	 * @param aResid string resource id of the message
	 */
	private void setStatusPanelMessage(int aResid) {
		setStatusPanelMessage(iContext.getString(aResid));
	}

	/**
	 * Set the message in the status panel
	 * @param aMessage payload message
	 */
	private void setStatusPanelMessage(String aMessage) {
		((TextView) iContentView.findViewById(R.id.lblStatusMessage)).setText(aMessage);
	}

	/**
	 * Return the status panel message
	 * @return displayed message
	 */
	private String getStatusPanelMessage() {
		return ((TextView) iContentView.findViewById(R.id.lblStatusMessage)).getText().toString();
	}

	/**
	 * Mark a selection from the starting position of the sentence
	 */
	private void markCurrentSentence() {
		if (iTextContext.isSelectionPossible()) {
			// Sentence offsets are relative to the selected text. A sentence at 5..20 inside a
			// selection starting at 100 is marked at 105..120.
			final int start = getCurrentSentence().getStart() + iInfo.selectedTextStartingPosition;
			final int end = getCurrentSentence().getEnd() + iInfo.selectedTextStartingPosition;

			try {
				final int currPos = iTextContext.getSelectionStart();

				// The scroll goes to the sentence edge on the side away from the cursor. A cursor
				// before the sentence scrolls to its end, otherwise to its start.
				if (currPos < start) {
					iTextContext.scrollToPos(end);
					iTextContext.setSelection(end);
				} else {
					iTextContext.scrollToPos(start);
					iTextContext.setSelection(start);
				}
			} catch (Throwable ex) {
				// just in case we fail
				Log.e(TAG, "Need to be fixed!", ex);
			}

			final Runnable setSelection = new Runnable() {
				@Override
				public void run() {
					iTextContext.setSelection(start, end);
				}
			};

			// Apply the sentence selection after a short delay
			if (iContentView != null)
				iContentView.postDelayed(setSelection, 250);
			else
				setSelection.run();
		}
	}

	/**
	 * Take away the marking taken by {@link #markCurrentSentence()}
	 * @param aSetLastCursorPos if selected, then use {@link RephraseWindowInfo#lastCursorPos}, else use the current selection
	 * @param aRunnable runnable to execute 250ms after the selection is set
	 */
	public void unmarkCurrentSentence(boolean aSetLastCursorPos, Runnable aRunnable) {
		if (iTextContext.isSelectionPossible()) {
			int lastCursorPos;

			if (aSetLastCursorPos) {
				lastCursorPos = iInfo.lastCursorPos;
			} else {
				lastCursorPos = -1;
			}

			// The fallback order is the saved cursor, then the selection end, then the selection
			// start, then 0. Any other negative value is clamped to 0.
			if (lastCursorPos == -1) {
				lastCursorPos = iTextContext.getSelectionEnd();
				if (lastCursorPos == -1) {
					lastCursorPos = iTextContext.getSelectionStart();
					if (lastCursorPos == -1) {
						lastCursorPos = 0;
					}
				}
			}

			if (lastCursorPos < 0) {
				lastCursorPos = 0;
			}

			iTextContext.setSelection(lastCursorPos, lastCursorPos);
		}

		// The runnable is posted on the content view, so setContentView() must have been called.
		if (aRunnable != null)
			iContentView.postDelayed(aRunnable, 250);
	}

	public void cancel() {
		iCanceled = true;
		dismiss();
	}

	@Override
	public void dismiss() {
		// The real dismiss runs 250 ms after the selection is collapsed. Until then isShowing()
		// stays true, isDismissed() stays false, and callbacks still update the window.
		unmarkCurrentSentence(true, new Runnable() {

			@Override
			public void run() {
				RephraseWindow.super.dismiss();
			}
		});
	}

	@Override
	public void onDismiss() {
		iDismissed = true;
		// Only this window's own registration is cleared, so a newer window stays registered.
		if (sInstance == this)
			sInstance = null;
		trackEvent("End rephrasing suggestions", null, null);
		if (iDismissListener != null)
			iDismissListener.onDismiss();
	}

	/**
	 * Has the process been canceled?
	 */
	public boolean isCanceled() {
		return iCanceled;
	}

	/**
	 * Has the process completed, or dismissed?
	 */
	public boolean isDismissed() {
		return iDismissed;
	}

	@Override
	public void onRephraseStarted() {
		// A request finishing after dismissal does not restart the animation.
		if (!isDismissed()) {
			startRephraseProcessingAnimation();
		}
	}

	@Override
	public void onRephraseEnded() {
		endRephraseProcessingAnimation();
	}

	private void startRephraseProcessingAnimation() {
		// The animation starts only when none is running, so a second start does not post a second
		// loop. endRephraseProcessingAnimation() sets the index to -1, and the loop stops without
		// reposting.
		if (iProcessingImageIdx == -1) {
			final ImageView iconProcessing = (ImageView) iContentView.findViewById(R.id.iconProcessing);
			iconProcessing.setVisibility(View.VISIBLE);

			KBThemeProps theme = getTheme();
			iProcessingImageIdx = 0;

			final Drawable frame1 = theme.getDrawable("rephrase_process_indicator_1", iContext);
			final Drawable frame2 = theme.getDrawable("rephrase_process_indicator_2", iContext);
			final Drawable frame3 = theme.getDrawable("rephrase_process_indicator_3", iContext);

			final Drawable[] resIds = new Drawable[] { frame1, frame2, frame3 };
			ViewUtils.setBackground(iconProcessing, resIds[iProcessingImageIdx]);

			iconProcessing.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (iProcessingImageIdx != -1) {
							// The frames cycle 0, 1, 2, 0 … every 750 ms.
							iProcessingImageIdx = (iProcessingImageIdx + 1) % resIds.length;
							ViewUtils.setBackground(iconProcessing, resIds[iProcessingImageIdx]);

							// show image only if there is no status message
							iconProcessing.setVisibility(Utils.isEmpty(getStatusPanelMessage()) ? View.VISIBLE : View.INVISIBLE);
							// View.INVISIBLE will keep the image in place so the message won't "dance" when it is set

							iconProcessing.postDelayed(this, 750);
						}
					} catch (Throwable e) {
						// the window may already be gone
					}
				}
			}, 750);
		}
	}

	private void endRephraseProcessingAnimation() {
		iProcessingImageIdx = -1;
		iContentView.findViewById(R.id.iconProcessing).setVisibility(View.GONE);
	}

	// Usage counters tracked during the session
	public static class TrackingInfo {
		public int numOfRephraseClicked;
		public int numOfLongTapsClicked;
		public int numOfCloseRephClicked;
		public int numOfPrevClicked;
		public int numOfNextClicked;
		public int numOfRephrasesSelected;
		public int numOfSenteces;
		public int numOfNoSuggstion;
		public int numOfSuggstionOffered;
	}

	@Override
	public void onRephraseError(Throwable aThrowable) {
		if (!isDismissed()) {
			// The network error is turned into a readable message shown in the status panel.
			String message = NetworkUtils.internetExceptionToReadableMessage(iContext, aThrowable, false);
			setStatusPanelMessage(message);
		}
	}

	@Override
	public void onRephraseDone(GingerTheTextResult aResult, int aSentenceIndex, String aOriginalSentanceText, Object aUserData, boolean aFromCache) {
		if (!isDismissed()) {
			trackBI_RephraseTheTextRTEvent(this, iTextContext, aResult, aOriginalSentanceText, aFromCache);

			// Results for a sentence the user has already left are only tracked, not shown.
			if (iInfo.currIndex == aSentenceIndex) {
				iVisibleSuggstionOffered = setResults(aResult);

				Integer currIndex = aSentenceIndex;
				// Offered and no-suggestion counts are added once per sentence index, not per
				// response.
				if (!iRephraseResponeIndex.contains(currIndex)) {
					iRephraseResponeIndex.put(currIndex, currIndex);

					sTrackingInfo.numOfSuggstionOffered += iVisibleSuggstionOffered;

					if (iVisibleSuggstionOffered == 0) {
						sTrackingInfo.numOfNoSuggstion++;
					}
				}
				if (iVisibleSuggstionOffered > 0) {
					hideStatusPanel();
				} else {
					setStatusPanelMessage(R.string.ginger_sdk_no_suggestions_found);
				}
			}
		}
	}

	/**
	 * Parse the results and prepare visible option buttons
	 * @param aResult collection of suggested rephrases
	 * @return number of suggestions in this parse
	 */
	private int setResults(GingerTheTextResult aResult) {
		// setContentView() must be called before any results arrive.
		if (iContentView == null) {
			// Means we forgot to call 'setContentView()' before start using the window
			throw new NullPointerException("Did you forget to call setContentView() before start using the window ?");
		}

		ViewGroup aCorrectionsParent = (ViewGroup) iContentView.findViewById(R.id.viewCorrectionsParent);

		aCorrectionsParent.removeAllViews();

		Correction[] corrections = aResult.corrections;

		// last preparatons for scroller
		layoutUpperButtonsPanel.measure(0, 0);
		layoutLowerPanel.measure(0, 0);

		int upperButtonsPanel = layoutUpperButtonsPanel.getMeasuredHeight();
		int bottomPanelHeight = layoutLowerPanel.getMeasuredHeight();
		int windowHeight = getHeight();

		// The scroller gets whatever height remains. A window of 600 with panels of 60 and 80
		// leaves 460.
		int maxHeightForScroller = windowHeight - bottomPanelHeight - upperButtonsPanel;

		iScrollView = (CustomRephraseScrollView) iContentView.findViewById(R.id.viewCorrectionsScroller);
		iScrollView.setMaxHeightForScroller(maxHeightForScroller);

		if (corrections != null && corrections.length > 0) {
			// Only the first correction's suggestions are shown.
			final Correction correction = corrections[0]; // only the first correction is shown
			SuggestionInfo[] suggestions = correction.suggestions;
			if (suggestions != null) {
				int rawsCount = suggestions.length;
				for (int i = 0; i < rawsCount; i++) {
					if (suggestions[i] != null && Utils.hasContent(suggestions[i].text)) {
						View view = createSuggestion(correction, suggestions[i], 0, aCorrectionsParent.getChildCount());
						aCorrectionsParent.addView(view);
					}
				}

				// Hidden option holding the original text, clicked by undo
				if (aCorrectionsParent.getChildCount() > 0) {
					SuggestionInfo s = new SuggestionInfo();
					s.text = aResult.corrections[0].mistakeText;
					View view = createSuggestion(correction, s, 0, aCorrectionsParent.getChildCount());
					aCorrectionsParent.addView(view);
					view.setVisibility(View.GONE);
				}
			}
		}

		// The result is 0 when there are no corrections or no suggestions with text.
		return aCorrectionsParent.getChildCount();
	}

	private boolean iUndoModeEnabeld = false;

	/**
	 * Add an option to the viewed rephrase combination of words
	 * @param aSuggestion the suggestion itself
	 * @param aOffsetInEditor offset of text edit window (may have meaning when having a selection in the edit window)
	 * @param aIndexAtParent where this object is located on the parent view
	 */
	@SuppressLint("NewApi")
	private View createSuggestion(final Correction aCorrection, final SuggestionInfo aSuggestion, int aOffsetInEditor, final int aIndexAtParent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SdkThemes.getInstance().getCurrentTheme();

		KBThemeProps theme = getTheme();
		final View btnParent = inflater.inflate(R.layout.ginger_sdk_cp_rephrase_with_undo, null);
		TextView lblSuggestion = (TextView) btnParent.findViewById(R.id.lblRephraseSuggestion);

		final SuggestionTag suggestion = new SuggestionTag(aCorrection, aSuggestion, aOffsetInEditor);
		btnParent.setTag(suggestion);

		ViewUtils.setBackgroundStates(btnParent, "rephrase_panel_normal_bg", "rephrase_panel_pressed_bg", "rephrase_panel_selected_bg", theme);

		lblSuggestion.setText(suggestion.correctText.trim());

		setUndoState(false, btnParent);

		View btnRephraseUndo = btnParent.findViewById(R.id.btnRephraseUndo);

		ViewUtils.setBackgroundStates(btnRephraseUndo, "rephrase_undo_btn_normal", "rephrase_undo_btn_pressed", theme);
		btnRephraseUndo.setVisibility(View.GONE);
		btnRephraseUndo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Undo is ignored for 1000 ms after the undo button appears; setUndoState()
				// records that time. This keeps the same tap sequence from applying and undoing at
				// once.
				if (System.currentTimeMillis() - iUndoStateBecomeAt < 1000) {
					// Fast click occurred while expecting undo
					return;
				} else {
					// This flag marks the replacement triggered through the hidden option as an
					// undo, so approval tracking is skipped. It is reset after the replacement
					// completes.
					iUndoModeEnabeld = true;
					{
						setUndoState(false, btnParent);
						currentUndoParent = null;
						ViewGroup parent = (ViewGroup) btnParent.getParent();
						if (parent.getChildCount() > 0) {
							View undoOption = parent.getChildAt(parent.getChildCount() - 1);
							undoOption.performClick();
						}
					}
				}
			}
		});

		btnParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Suggestion clicks closer than 1000 ms apart are dropped.
				if (System.currentTimeMillis() - iSuggestionClickedAt < 1000) {
					// Fast click occurred while expecting undo
					return;
				}
				final SuggestionTag tag = (SuggestionTag) v.getTag();

				final GingerTextUtils.SentenceInfo sentence = getCurrentSentence();
				final String originalText = sentence.trimmedSentence; // Keep as string (will be passed to async code)
				final String approvedText = tag.correctText;
				final String replacement = approvedText.trim();

				// A suggestion equal to the current sentence replaces nothing. This
				// also covers clicking the option that is already applied.
				if (originalText.equals(replacement)) {
					// Avoid replacing existing portion
					return;
				}

				// reset the previously selected suggestion
				if (currentUndoParent != null) {
					setUndoState(false, currentUndoParent);
					currentUndoParent = null;
				}
				setUndoState(true, btnParent);

				currentUndoParent = btnParent;
				iSuggestionClickedAt = System.currentTimeMillis();
				// Three steps run in order. First the selection is collapsed. 250 ms later the
				// sentence is replaced. Another 250 ms after that, the cursor, offsets and marking
				// are updated.
				unmarkCurrentSentence(false, new Runnable() {

					@Override
					public void run() {
						try {
							// The selection start is read before the replace so the cursor can be
							// put back afterwards.
							final int sel = iTextContext.getSelectionStart();
							final int selStartPos = iInfo.selectedTextStartingPosition;

							iRephraseWindowInterface.replace(sentence.getStart() + selStartPos, sentence.getEnd() + selStartPos, replacement);

							// Short pause before the remaining updates, after the text was replaced
							iContentView.postDelayed(new Runnable() {

								@Override
								public void run() {
									try {
										iTextContext.setSelection(sel);
										iInfo.lastCursorPos = GingerTextUtils.getNewCursorPos(iInfo.lastCursorPos, sentence.getStart() + selStartPos, sentence.getEnd()
												+ selStartPos, sentence.getStart() + selStartPos + replacement.length());
										int diffOffset = replacement.length() - originalText.length();

										// Calc the offset for all other sentences
										for (int i = iInfo.currIndex + 1; i < iInfo.sentences.length; i++) {
											iInfo.sentences[i].offsetInText = iInfo.sentences[i].offsetInText + diffOffset;
										}

										// Later comparisons and rephrase requests now use the
										// replacement text.
										sentence.trimmedSentence = replacement;

										markCurrentSentence();

										iRephraseSelectedCount++;

										sTrackingInfo.numOfRephrasesSelected++;

										// Each approval is reported on its own background thread.
										// The weekly approvals left is stored from the reply, and
										// any failure is dropped.
										decreaseApprovalCount(1);

										if (!iUndoModeEnabeld) {
											int numOfRephrases;

											numOfRephrases = iVisibleSuggstionOffered;
											trackBI_SubmitRephrase(approvedText, originalText, tag.hasSynonym, iVisibleSuggstionOffered, numOfRephrases, aIndexAtParent);
											trackEvent("RephraseSuggestionApproved", null, null);
										}
										iUndoModeEnabeld = false;
									} catch (Throwable ex) {
										// just in case we fail
										Log.e(TAG, "Need to be fixed!", ex);
									}
								}
							}, 250);

						} catch (Throwable ex) {
							// just in case we fail
							Log.e(TAG, "Need to be fixed!", ex);
						}
					}
				});
			}
		});
		btnParent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				sTrackingInfo.numOfLongTapsClicked++;
				// Returning false leaves the long press unconsumed, so the view still handles the
				// touch as a click on release.
				return false;
			}
		});

		return btnParent;
	}

	View currentUndoParent = null;

	protected void setUndoState(boolean aShow, View aParentItem) {
		SdkThemes.getInstance().getCurrentTheme();

		KBThemeProps theme = getTheme();
		aParentItem.findViewById(R.id.btnRephraseUndo).setVisibility(aShow ? View.VISIBLE : View.GONE);
		if (aShow) {
			aParentItem.findViewById(R.id.btnRephraseUndo).startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
		}
		// The chosen item is disabled while its undo button is shown, so it cannot be applied
		// twice.
		aParentItem.setEnabled(!aShow);

		TextView lblSuggestion = (TextView) aParentItem.findViewById(R.id.lblRephraseSuggestion);

		if (aShow) {
			lblSuggestion.setTextColor(theme.getColor("rephraseSuggestionTextColorDisabled"));
		} else {
			lblSuggestion.setTextColor(theme.getColor("rephraseSuggestionTextColorEnabled"));
		}

		iUndoStateBecomeAt = aShow ? System.currentTimeMillis() : 0;
		// iScrollView is assigned in setResults() before any suggestion is created, so this always
		// has a scroll view to recalculate.
		iScrollView.calcHeightNow();
	}

	private long iUndoStateBecomeAt = 0;
	private long iSuggestionClickedAt = 0;

	/**
	 * Return the current sentance being rephrased
	 */
	private GingerTextUtils.SentenceInfo getCurrentSentence() {
		// This throws if currIndex is outside the sentences array.
		return iInfo.sentences[iInfo.currIndex];
	}

	/**
	 * Number of successful rephrases in the current window session
	 */
	public int getRephraseSelectedCount() {
		return iRephraseSelectedCount;
	}

	/**
	 * Reset the stats being tacked during the session
	 */
	public static void resetTrackingInfo() {
		sTrackingInfo = new TrackingInfo();
	}

	/**
	 * Return the stats being tacked during the session
	 */
	public static TrackingInfo getTrackingInfo() {
		return sTrackingInfo;
	}

	/**
	 * Tracker for calling events in Rephrase window
	 */
	private GeneralTrackerListener iTracker = null;

	@Override
	public void trackEvent(String eventName, String eventLabel, Long eventValue) {
		if (iTracker != null) {
			// The keyboard state is switched to rephrase only for the duration of the call, so the
			// event is attributed to rephrasing. The previous state is then restored.
			Pref.KeyboardState prevState = Pref.getPref().getKeyboardState();
			Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardRephrase);
			iTracker.trackEvent(eventName, eventLabel, eventValue);
			Pref.getPref().setKeyboardState(prevState);
		}
	}

	@Override
	public void trackTiming(long aElapsedMillis, String eventName, String eventLabel) {
		if (iTracker != null) {
			Pref.KeyboardState prevState = Pref.getPref().getKeyboardState();
			Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardRephrase);
			iTracker.trackTiming(aElapsedMillis, eventName, eventLabel);
			Pref.getPref().setKeyboardState(prevState);
		}
	}

	@Override
	public void trackBIEvent(String aEventName, String aVerison, HashMap<String, String> aEventData) {
		if (iTracker != null)
			iTracker.trackBIEvent(aEventName, aVerison, aEventData);
	}

	/**
	 * Track BI event describing a result returned from rephrase web service response
	 * @param aTracker
	 * @param aTextContext
	 * @param aResult
	 * @param aOriginalSentence
	 * @param aFromCache did the data arrive from local cache (True) or from web service response (False)?
	 */
	public static void trackBI_RephraseTheTextRTEvent(GeneralTrackerListener aTracker, GingerCandidateViewLogic.TextContextInterface aTextContext, GingerTheTextResult aResult, String aOriginalSentence,
			boolean aFromCache) {
		try {

			HashMap<String, String> aEventData = new HashMap<String, String>();
			aEventData.put("application", aTextContext.getCurrentApplicationPackage());
			aEventData.put("fromCache", String.valueOf(aFromCache));
			aEventData.put("originalSentence", aOriginalSentence);
			// Request duration is reported only for network responses, not cached ones.
			if (!aFromCache)
				aEventData.put("RT", String.valueOf(aResult.getRequestDurationMs()));
			aEventData.put("numOfCorrections", String.valueOf(aResult.numOfCorrections));
			if (aResult.corrections != null && aResult.corrections.length > 0) {
				aEventData.put("numOfRephrases", String.valueOf(Utils.length(aResult.corrections[0].suggestions)));
			} else {
				aEventData.put("numOfRephrases", String.valueOf(0));
			}

			aEventData.put("hasSynonym", String.valueOf(aResult.hasSynonym));

			aTracker.trackBIEvent("RephraseTheTextRTEvent", "1.0", aEventData);
		} catch (Throwable e) {
			// tracking failures are ignored
		}

		// The analytics event is sent even when the BI event failed.
		GingerAnalytics.getInstance().sendEvent("Usage", "SentRephraseQuery", "", null);
	}

	private void trackBI_SubmitRephrase(String aApprovedSentence, String aOrginalSentence, boolean aHasSynonym, int aNumOfCorrections, int aNumOfRephrases, int aSelectionIndex) {
		try {

			HashMap<String, String> aEventData = new HashMap<String, String>();
			aEventData.put("application", iTextContext.getCurrentApplicationPackage());
			aEventData.put("approvedSentence", aApprovedSentence);
			aEventData.put("originalSentence", aOrginalSentence);
			aEventData.put("numOfCorrections", String.valueOf(aNumOfCorrections));
			aEventData.put("numOfRephrases", String.valueOf(aNumOfRephrases));
			aEventData.put("selectionIndex", String.valueOf(aSelectionIndex));
			aEventData.put("sentenceHasSynonym", String.valueOf(aHasSynonym));
			aEventData.put("synonymSelected", String.valueOf(aHasSynonym));

			trackBIEvent("SubmitRephrase", "1.0", aEventData);
		} catch (Throwable e) {
			// tracking failures are ignored
		}

		// The analytics event is sent even when the BI event failed.
		GingerAnalytics.getInstance().sendEvent("Usage", "ApproveRephraseQuery", "", null);
	}

	private void decreaseApprovalCount(final int aNumberOfApprovals) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Utils.setThreadName(this);

				try {
					GingerWS gingerWS = new GingerWS(iContext, iSettings);
					UserApprovedRephraseResult result = gingerWS.userApprovedRephrase(Pref.getPref().getGingerUserID(), aNumberOfApprovals);

					Pref.getPref().setRephraseWeeklyApprovalsLeft(iContext, result.getWeeklyApprovalsLeft());
					Pref.getPref().savePreferences(iContext);

				} catch (Throwable e) {
					// failures are ignored
				}
			}
		});
		thread.start();

	}

	public static boolean isInstanceShown() {
		// The window must exist and still be showing.
		return sInstance != null && sInstance.isShowing();
	}

	/**
	 * Set a different theme to be used, or <code>null</code> to use the system selected theme
	 * @param aTheme the new theme to be used
	 */
	public void setSepcificTheme(KBThemeProps aTheme) {
		iTheme = aTheme;
	}

	private KBThemeProps getTheme() {
		// A theme set here takes precedence; null falls back to the selected keyboard theme.
		return (iTheme != null) ? iTheme : ThemeProvider.getSelectedKeyboardThemeProps(iContext);
	}

	/**
	 * Tag attached to each suggestion view
	 */
	private class SuggestionTag {
		public String correctText;
		public boolean hasSynonym;

		public SuggestionTag(Correction aCorrection, SuggestionInfo aSuggestion, int aOffsetOfSentance) {
			// Only the trimmed part of mistakeText is replaced, so its surrounding whitespace is
			// kept. For example, mistakeText " goes " with suggestion "went" gives " went ".
			correctText = aCorrection.mistakeText.replace(aCorrection.mistakeText.trim(), aSuggestion.text.trim());
			hasSynonym = aSuggestion.hasSynonym;
		}
	}
}
