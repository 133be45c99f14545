/*
 * Shows a keyboard's row of word predictions. It asks a logic object for suggestions, pads the
 * result to three entries and applies the current shift state. It then moves the top pick into the
 * middle slot and draws the entries as tappable words that commit the chosen text. predict() keeps
 * the latest text, cursor, composing text and swipe info in static fields so recallPredict() and
 * onFinishLoadingLogic() can replay it. Its callback updates the last-word and composing state,
 * then setSuggestions() builds holders and posts displaySuggestions() to the UI thread. During a
 * swipe a single text line replaces the row, and while a dictionary downloads, a dotted message or
 * a retry button takes the row's place.
 */
package com.evvofen.android.internal.view.wp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.widget.GingerPopupMenu;
import com.evvofen.android.internal.wp.PredictResult;
import com.evvofen.android.internal.wp.WPConnector;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.List;

public class GingerWPCandidateView extends FrameLayout {

	public static final String TAG = GingerWPCandidateView.class.getName();
	/**
	 * Only gates debug logging; no behaviour depends on it.
	 */
	private static boolean DBG = false;
	/**
	 * Shift codes stored in iShiftState; the logic here acts only on SHIFT_OFF, SHIFT_ON and
	 * SHIFT_CAPS_LOCKED.
	 */
	public static final int SHIFT_OFF = 0;
	public static final int SHIFT_ON = 1;
	public static final int SHIFT_LOCKED = 2;
	public static final int SHIFT_CAPS = 3;
	public static final int SHIFT_CAPS_LOCKED = 4;

	private static final int SWIPE_PREDICT_TIME = 500;

	public static final int TEXT_ANIMATION_DELAY = 1000;

	/**
	 * Upper bound on the holders built per result, and the length that predict() and
	 * setEmptySugguestions() pad lists to with empty entries.
	 */
	private static final int MAX_SUGGESTIONS = 3;

	/**
	 * Type tag kept in each holder; on commit it selects which writing-stats event is sent.
	 */
	public static final String SUGGESTION_TYPE_NORMAL = "normal";
	public static final String SUGGESTION_TYPE_SWIPE = "swipe";

	/**
	 * True while the dots animation loop runs; clearing it stops the next step from rescheduling
	 * itself.
	 */
	private boolean downloadWPTextAnimationFlag = false;

	/**
	 * Set by setCurrentInputLanguage and read by isCurrentLanguageSupported.
	 */
	private boolean iLanguageSupported = true;

	//Settings flags
	private boolean iAutoReplaceOn = false;
	private boolean iQuickFix = false;
	private boolean iAutoSpacing = false;
	private boolean iEmojiPredicition = false;

	//State of the application
	private boolean iAutoReplaceRollback = false;
	/**
	 * Last shift state recorded by onShiftStateChanged; SHIFT_CAPS_LOCKED makes newly built
	 * suggestions fully upper case.
	 */
	private int iShiftState = SHIFT_OFF;
	/**
	 * Set when going from caps lock to shift-on, so that a later SHIFT_OFF lowercases the held
	 * texts; cleared whenever SHIFT_OFF arrives.
	 */
	private boolean iShiftFromFullCaps = false;
	/**
	 * Word being typed as of the last prediction: the composing text if any, otherwise the word at
	 * the end of the logic's input text.
	 */
	private String iLastWord = "";
	/**
	 * True when composing text was given, or when the input text ends with an end-of-word
	 * character.
	 */
	private boolean iComposingMode = true;

    /**
     * Carries only the dots animation steps, so removeCallbacksAndMessages(null) ends that loop
     * without touching runnables posted to the view itself.
     */
    private Handler mHandler = new Handler();

    /**
     * Static, so the last request is shared by all instances of this view; recallPredict and
     * onFinishLoadingLogic replay it.
     */
    private static String lastKnowTextToPredict = "";
    private static String lastKnowComposingTextToPredict = "";

	private static int lastKnowCursorPosToPredict = 0;
	private static KeyboardSwipeInfo lastSwipeInfo = null;

	private ViewGroup iViewPanel;

	private WordPredictionViewWithMore viewSuggestionsParent;

	/**
	 * While true, setSuggestions forces the more-suggestions indicator off and
	 * displayDuringSwipeResult may show previews.
	 */
	private boolean swipeStartedFlag = false;
	/**
	 * When true, displayDuringSwipeResult shows nothing; it is tested both before posting and
	 * inside the posted runnable.
	 */
	private boolean displayFinalSwipeResult = false;
	/**
	 * Set through setEmptySwipe; while true, predict keeps iDuringCapital. predict resets it on
	 * every result except the early return for an empty swipe.
	 */
	public boolean isEmptySwipe=false;

	private TextView swipeSuggestionsText;
	private ViewGroup viewDownloadWPParent;
	private TextView downloadWPText;
	private TextView downloadWPButton;

	private ViewGroup viewSwipeSuggestionsParent;

    /**
     * Last result from predict, or its rebuilt copy when the list was null; onSizeChanged redraws
     * it.
     */
    private PredictResult iLastPredictResult = null;

    private String iLastPredictText = null;

    private ArrayList<View> iViews = new ArrayList<>();

	private int wpFontSize = 0;

	/**
	 * Lets the host act on a chosen word; commitSuggestion calls it after the logic has recorded
	 * the choice, and ignores the boolean it returns.
	 */
	public interface OnSuggestionClick {

		boolean onWordPredictionSuggestionClick(int aSelectedIndex, String aPickSuggestionManual, String aToken,
				PredictionMode iPredictionMode, String aSuggestionTypeForBi, boolean aAutoReplaced, boolean aIsFromEmojyLastSuggestions);

		void onWordPredictionSuggestionCommitedWithSpace();
	}

	/**
	 * Pairs a suggestion with the text actually shown after case changes, plus its type tag.
	 * onShiftStateChanged rewrites text in place, while suggestion keeps the original object.
	 */
	public class SuggestionHolder {
		public ISuggestion suggestion;
		public CharSequence text;
		public String type;

		public SuggestionHolder(ISuggestion aSuggestion, CharSequence aText, String aType) {
			suggestion = aSuggestion;
			text = aText;
			type = aType;
		}
	}

	/**
	 * Held in display order: after setSuggestions, the top candidate sits in the middle slot.
	 */
	private ArrayList<SuggestionHolder> iSuggestionHolders = new ArrayList<>();

	/**
	 * Copy of the first raw candidate, with case applied, rebuilt by each setSuggestions.
	 * removeAllSuggestions copies it to iLastDefaultSuggestion before setting it to null.
	 */
	private Suggestion iDefaultSuggestion;
	private Suggestion iLastDefaultSuggestion;

	private GingerWPCandidateLogic iLogic;
	private Context iContext;
	private OnSuggestionClick iOnSuggestionClick;
	private LayoutInflater iInflater;

	GingerCandidateView gingerCandidateView;
	/**
	 * When true, built suggestions get an upper-case first letter. Shift-on sets it. Caps lock,
	 * leaving caps lock, onStartSwipeShift, or a prediction with no composing text and no swipe
	 * clear it.
	 */
	private boolean iDuringCapital;

	/**
	 * Fills at most min(3, word count) slots with preview words; with two word views, only "I" and
	 * "Love" appear.
	 */
	private void setSampleSuggestions() {
		for (int i = 0; i < iPreviewModeText.length && i < viewSuggestionsParent.getWordsCount(); i++) {
			WordPredictionView.WordView word = viewSuggestionsParent.getWord(i);
			word.setText(iPreviewModeText[i]);
		}
	}

	/**
	 * Only the context is checked; candidateView is used at once for theme lookup and the sample
	 * flag, so it must be non-null too.
	 */
	public GingerWPCandidateView(Context aContext, GingerCandidateView candidateView) {

		super(aContext);

		if (aContext == null)
			throw new IllegalArgumentException("aContext cannot be null !");

		this.gingerCandidateView = candidateView;

		iContext = aContext;
		iInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		KBThemeProps props = getProps();

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Inflated without a parent and then added, so the panel's own root layout parameters from
		// XML are not applied.
		iViewPanel = (ViewGroup) iInflater.inflate(R.layout.ginger_sdk_cp_word_prodiction_panel_v2, null);
		addView(iViewPanel);


		viewSuggestionsParent = (WordPredictionViewWithMore) iViewPanel.findViewById(R.id.viewSuggestionsParent);
		// The row starts empty; words are filled when a result is displayed.
		viewSuggestionsParent.removeAllViews();
		viewSuggestionsParent.setBackgroundColor(Color.TRANSPARENT);
		viewSuggestionsParent.setWPCandidateView(this);
		setWordsStyle();
		viewSuggestionsParent.setTextMaxSize(getResources().getDimension(R.dimen.text_wp_candidate_word));
        // Themes with gaps between keys get a 2dp inset around each word; other themes get none.
        boolean hasSpacesBetweenKeys = ThemeProvider.getSelectedKeyboardThemeProps(getContext()).hasSpacesBetweenKeys();
        int pedding = 0;
		if(hasSpacesBetweenKeys) {
            pedding = Utils.getPixelsFromDps(getContext(), 2);
		}

		viewSuggestionsParent.setWordsPaddings(pedding);

        // The bottom inset also reserves room for the progress line and its margin. With a 4px
        // inset, a 3px line and a 2px margin, top is 8 and bottom is 4 + 5 = 9.
        int extraPadding = (int)getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_height);
        extraPadding +=(int)getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_bottom_margin);


        viewSuggestionsParent.setVerticalExtraPaddings(pedding*2, pedding + extraPadding);


        viewSwipeSuggestionsParent = (ViewGroup)iViewPanel.findViewById(R.id.viewSwipeSuggestionsParent);
		swipeSuggestionsText = (TextView)iViewPanel.findViewById(R.id.swipeSuggestionsText);
		swipeSuggestionsText.setTextColor(props.getColor("wpPrimaryTextColor"));
		swipeSuggestionsText.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

		viewDownloadWPParent = (ViewGroup)iViewPanel.findViewById(R.id.viewDownloadWPParent);
		downloadWPText = (TextView)iViewPanel.findViewById(R.id.downloadWPText);
		downloadWPText.setTextColor(props.getColor("keyMainHintColor"));
		downloadWPText.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

		downloadWPButton = (TextView)iViewPanel.findViewById(R.id.downloadWPButton);

        View viewBackground = iViewPanel.findViewById(R.id.viewBackground);
        viewBackground.setVisibility(View.GONE);

		iLogic = new GingerWPCandidateLogic(aContext, this);

        // In sample mode the preview words are shown straight away, before any prediction.
        if(gingerCandidateView.isSample()) {
            viewSuggestionsParent.setIsSample(true);
            setSampleSuggestions();
        }
        else {
            viewSuggestionsParent.setIsSample(false);
        }
    }


    /**
     * Preview words for sample mode, indexed by word slot; used by setSampleSuggestions and
     * setWord.
     */
    String[] iPreviewModeText = {"I", "Love", "Ginger"};


	/**
	 * Primary word style: primary text colour, medium typeface, centred and anti-aliased. The
	 * alphas fall back to 255 when the theme lacks the keys.
	 */
	private WordPredictionView.WordStyle getWordStylePrimery(KBThemeProps aProps) {
		WordPredictionView.WordStyle wordStyle = new WordPredictionView.WordStyle();

		wordStyle.paint = new TextPaint();
		wordStyle.paint.setColor(aProps.getColor("wpPrimaryTextColor"));
		wordStyle.paint.setStyle(Paint.Style.FILL);
		wordStyle.paint.setTextAlign(Paint.Align.CENTER);
		wordStyle.paint.setAntiAlias(true);
		wordStyle.paint.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

		getContext().getResources();

		wordStyle.backgroundNormal = aProps.getDrawable("word_prediction_primary_normal", getContext());
		wordStyle.backgroundPressed = aProps.getDrawable("word_prediction_primary_pressed", getContext());
		wordStyle.alphaNormal = aProps.optInt("keyAlpha", 255);
		wordStyle.alphaPressed = aProps.optInt("keyPressedAlpha", 255);
		return wordStyle;
	}

	/**
	 * Same as the primary style but with the secondary colour and the regular typeface.
	 */
	private WordPredictionView.WordStyle getWordStyleSecondary(KBThemeProps aProps) {
		WordPredictionView.WordStyle wordStyle = new WordPredictionView.WordStyle();

		wordStyle.paint = new TextPaint();
		wordStyle.paint.setColor(aProps.getColor("wpSecondaryTextColor"));
		wordStyle.paint.setStyle(Paint.Style.FILL);
		wordStyle.paint.setTextAlign(Paint.Align.CENTER);
		wordStyle.paint.setAntiAlias(true);
		wordStyle.paint.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));

		getContext().getResources();

		wordStyle.backgroundNormal = aProps.getDrawable("word_prediction_secondary_normal", getContext());
		wordStyle.backgroundPressed = aProps.getDrawable("word_prediction_secondary_pressed", getContext());
		wordStyle.alphaNormal = aProps.optInt("keyAlpha", 255);
		wordStyle.alphaPressed = aProps.optInt("keyPressedAlpha", 255);
		return wordStyle;
	}

	public void setOnSuggestionClick(OnSuggestionClick aOnSuggestionClick) {
		iOnSuggestionClick = aOnSuggestionClick;
	}

	/**
	 * Replays the stored request with no listener, reusing the stored swipe info.
	 */
	public void recallPredict() {
		predict(lastKnowTextToPredict, lastKnowCursorPosToPredict, lastKnowComposingTextToPredict, lastSwipeInfo, null);
	}

	/**
	 * The request is stored before the logic is called, so a replay still has it if the callback
	 * never comes.
	 */
	public void predict(final String aText, int aCursorPos, final String aComposingText, final KeyboardSwipeInfo aSwipeInfo, final WPConnector.OnGetSuggestionsListener aListener) {

		lastKnowComposingTextToPredict = aComposingText;
		lastKnowTextToPredict = aText;
		lastKnowCursorPosToPredict = aCursorPos;
		lastSwipeInfo = aSwipeInfo;

		iLogic.predict(aText, aCursorPos, aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {

			@Override
			public void onGetSuggestions(final PredictResult aPredictResult) {

                // Stored before any padding, so an empty non-null list stored here is later filled
                // in place by the same callback.
                iLastPredictResult = aPredictResult;

                iLastPredictText = aText;

				ArrayList<ISuggestion> aSuggestion;


				// A swipe giving an empty list is counted as unidentified and passed on as-is.
				// This skips the last-word, capital and empty-swipe updates, and the empty list
				// makes setSuggestions clear the row.
				if( aSwipeInfo != null ) {
					aSuggestion = aPredictResult.suggestions();
					if (aSuggestion != null && aSuggestion.size() == 0) {

						BIEvents.addSwipeUnidentified(iLogic.getCurrentLanguage());
						postPredictResult(aText, aPredictResult, aListener, false);
						return;
					}
				}

				aSuggestion = aPredictResult.suggestions() ;
				// With composing text, that text is the last word and composing mode is on.
				// Otherwise composing mode holds only if the input ends with an end-of-word
				// character.
				if (aComposingText != null)
				{
					iLastWord = aComposingText.toString();
					iComposingMode = true;
				}
				else
				{
					iComposingMode = false;
					String lText = iLogic.getInputText();

					if (lText != null && lText.length() > 0)
						iComposingMode = GingerTextUtils.isEOWChar(lText.charAt(lText.length() - 1) );

					iLastWord = lText == null ? "" : GingerTextUtils.getWordAtPos(lText, lText.length()).sentence;
				}

				// Capitalization is dropped only with no composing text, no swipe and no pending
				// empty swipe, e.g. right after a word was committed.
				if ((aComposingText == null || aComposingText.length() == 0) && (aSwipeInfo == null && !isEmptySwipe))
				{
					iDuringCapital = false;
				}

				setEmptySwipe(false);

                // No suggestions becomes [typed word, empty, empty], so the typed word still
                // shows; setSuggestions then moves it to the middle slot. A null list is replaced
                // by a new result that copies the other fields.
                if (aSuggestion == null || aSuggestion.isEmpty()) {
                    PredictResult lResult = aPredictResult;
                    if (aSuggestion == null) {
                        aSuggestion = new ArrayList<>();
                        lResult = new PredictResult(aSuggestion, aPredictResult.lastToken(), aPredictResult.predictionMode(), aPredictResult.shouldAddSpaceAfterText(), aPredictResult.shouldRemoveSpaceBeforeLastToken());
                        iLastPredictResult = lResult;
                    }
                    if (aComposingText != null) {
                        aSuggestion.add(new Suggestion(aComposingText, false, false, false, "", false));
                    }
                    else {
                        aSuggestion.add(new Suggestion(iLastWord, false, false, false , "", false));
                    }
                    aSuggestion.add(Suggestion.empty());
                    aSuggestion.add(Suggestion.empty());
                    postPredictResult(aText, lResult, aListener, true);
                } else {
                    // Short lists are padded to three, e.g. [a] becomes [a, empty, empty], so
                    // every slot gets a holder.
                    while (aSuggestion.size() < MAX_SUGGESTIONS) {
                        aSuggestion.add(Suggestion.empty());
                    }
                    postPredictResult(aText, aPredictResult, aListener, true);
                }
			}

		});
	}

	/**
	 * Holders are built synchronously and display is posted, so the listener runs after the
	 * holders exist but possibly before the row is redrawn.
	 */
	protected void postPredictResult(final String aText, final PredictResult aPredictResult, final WPConnector.OnGetSuggestionsListener aListener, final boolean aShowMoreSuggestions) {
		setSuggestions(aText, aPredictResult, SUGGESTION_TYPE_NORMAL, aShowMoreSuggestions);

		if (aListener != null)
			aListener.onGetSuggestions(aPredictResult);
	}

	/**
	 * A single space makes the swipe line visible with blank text.
	 */
	public void predictDuringSwipeEmptySuggestions(){

		displayDuringSwipeResult(" ");

	}

	/**
	 * Stores text, cursor and composing text but not the swipe info, so a later recallPredict uses
	 * the swipe info from the last predict call.
	 */
	public void predictDuringSwipe(String aText, int aCursorPos, String aComposingText, final KeyboardSwipeInfo aSwipeInfo, final Runnable aPredictDone) {

		lastKnowComposingTextToPredict = aComposingText;
		lastKnowTextToPredict = aText;
		lastKnowCursorPosToPredict = aCursorPos;

		iLogic.predict(aText, aCursorPos, aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {

			@Override
			public void onGetSuggestions(final PredictResult aPredictResult) {

				// Only the first suggestion is previewed, cased by capSuggestion; aPredictDone
				// runs on the UI thread after the preview is requested.
				final ArrayList<ISuggestion> aSuggestion = aPredictResult.suggestions() ;
				post(new Runnable() {

					@Override public void run () {

						if( aSuggestion.size() > 0 ){

							String displayResult = capSuggestion(aSuggestion.get(0).text());

							displayDuringSwipeResult(displayResult);
						}
						else
						{
							displayDuringSwipeResult(" ");
						}

						if (aPredictDone != null)
							aPredictDone.run();
					}

				});

			}
		});

	}

	/**
	 * Caps lock gives all upper case; otherwise iDuringCapital upper-cases the first letter only.
	 * For "hello" that is "HELLO" or "Hello", and the text is unchanged for languages without
	 * caps.
	 */
	public String capSuggestion(CharSequence aText)
    {
        if (aText == null)
            return null;
    	else if (iShiftState == SHIFT_CAPS_LOCKED)
    	{
    		aText = toUpper(aText);
    	}
    	else if (iDuringCapital)
    	{
    		aText = toCapital(aText);
    	}

    	return aText.toString();
    }

    /**
     * Synchronized with removeAllSuggestions and onShiftStateChanged because all three change
     * iSuggestionHolders and the default suggestion.
     */
    private synchronized void setSuggestions(String aText, PredictResult aPredictResult,String aType,boolean aShowMoreSuggestions) {

        if(DBG) {
            Log.d(TAG, "setSuggestions");
            Log.d(TAG, "iShiftState: " + iShiftState);
            Log.d(TAG, "iDuringCapital: " + iDuringCapital);
        }


		// While a swipe is in progress the more-suggestions indicator is always off.
		if (swipeStartedFlag)
		{
			aShowMoreSuggestions = false;
		}

        ArrayList<ISuggestion> aSuggestionCandidates = aPredictResult.suggestions();
        // An empty result clears both the holders and the shown word views.
        if (aSuggestionCandidates == null || aSuggestionCandidates.size() == 0) {
			removeAllSuggestions();
			removeAllSuggestionsViews();
            return;
		}

        removeAllSuggestions();

		// l = min(size, 3) and the middle index is l / 2: three or two candidates give index 1,
		// one candidate gives 0.
		int l = Math.min(aSuggestionCandidates.size(), MAX_SUGGESTIONS);

		int mainSuggestionIndex = l / 2;

        CharSequence suggestion;
        for (int i = 0; i < l; i++) {
            suggestion = (CharSequence)aSuggestionCandidates.get(i).text();

            if(DBG)
                Log.d(TAG, "suggestion: " + suggestion);

        	 // Case is applied only to the held text; the suggestion object keeps its original
        	 // text.
        	 if (iShiftState == SHIFT_CAPS_LOCKED) {
        		 suggestion = toUpper(suggestion);
                 if(DBG)
                    Log.d(TAG, "toUpper: " + suggestion);
             } else if (iDuringCapital) {
        		 suggestion = toCapital(suggestion);
                 if(DBG)
                    Log.d(TAG, "toCapital: " + suggestion);
             }

			iSuggestionHolders.add(new SuggestionHolder(aSuggestionCandidates.get(i), suggestion, aType));
        }

        // Taken before reordering, so the default stays the first candidate; its flags come from
        // that candidate and its text is the cased one.
        final String defaultText = iSuggestionHolders.get(0).text.toString();
        iDefaultSuggestion = new Suggestion( defaultText, aSuggestionCandidates.get(0).fromPersonalVocab(),
        		aSuggestionCandidates.get(0).autoReplace(), aSuggestionCandidates.get(0).isUserTextFallback(), aSuggestionCandidates.get(0).suggestionTypeForBi(), aSuggestionCandidates.get(0).isEmoji());


		// With more than one slot, the first holder moves to the middle: [a, b, c] becomes [b, a,
		// c]. With one holder, index 0 puts it back where it was.
		if (viewSuggestionsParent.getWordsCount() > 1) {
			if (mainSuggestionIndex < iSuggestionHolders.size()) {
				SuggestionHolder l1 = iSuggestionHolders.remove(0);
				iSuggestionHolders.add(mainSuggestionIndex, l1);
			}
		}


		// In case there is an Emoji as first suggestion, switch it with the third one.
		if(iSuggestionHolders.size() >= 3){
			// After the move, slot 0 holds the second candidate, e.g. [b(emoji), a, c] becomes [c,
			// a, b].
			if(iSuggestionHolders.get(0).suggestion.isEmoji()){
				SuggestionHolder l1 = iSuggestionHolders.get(0);
				SuggestionHolder l2 = iSuggestionHolders.get(2);
				iSuggestionHolders.set(0,l2);
				iSuggestionHolders.set(2, l1);

			}

		}

        final boolean showMoreFinal = aShowMoreSuggestions;

		// The runnable reads the holders when it runs, so a later setSuggestions before then
		// changes what is shown.
		post(new Runnable() {

			@Override public void run () {

				displaySuggestions(aText, aPredictResult, showMoreFinal, aType);
			}

		});


	}

    /**
     * Once the view has a non-zero size, the last result is redrawn from the current holders with
     * the indicator on.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (DBG) Log.e(TAG, "displaySuggestions, onSizeChanged");

        if (w > 0 && h > 0) {
            if (iLastPredictResult != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        displaySuggestions(iLastPredictText, iLastPredictResult, true, GingerWPCandidateView.SUGGESTION_TYPE_NORMAL);
                    }
                });
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the live holder list itself, so callers see later changes and their changes affect
     * display.
     */
    public List<SuggestionHolder> getSuggestions() {
		return iSuggestionHolders;
	}

	public void clear() {
		removeAllSuggestions();
        removeAllSuggestionsViews();
	}

	public void removeAllSuggestionsViews() {
		viewSuggestionsParent.removeAllViews();
	}


	/**
	 * If no default exists, iLastDefaultSuggestion keeps its previous value rather than becoming
	 * null.
	 */
	public synchronized void removeAllSuggestions() {
        iSuggestionHolders.clear();

		if(iDefaultSuggestion!=null){
			iLastDefaultSuggestion = new Suggestion(iDefaultSuggestion.text() ,iDefaultSuggestion.fromPersonalVocab() ,
					iDefaultSuggestion.autoReplace() , iDefaultSuggestion.isUserTextFallback() ,
					iDefaultSuggestion.suggestionTypeForBi() , iDefaultSuggestion.isEmoji());
		}

		iDefaultSuggestion = null;
	}

	/**
	 * The logic records the choice before the host is told, so it already knows the word when the
	 * host inserts it.
	 */
	private void commitSuggestion(int aSelectedIndex, String aPickSuggestionManual, String aToken, PredictionMode iPredictionMode, String aSuggestionTypeForBi, boolean aAutoReplaced , boolean aFallback , boolean aFromPersonalVocab , boolean aIsEmoji) {

        if(DBG)
            Log.d("temp tag" , "pickSuggestionManually: " + aPickSuggestionManual);

		iLogic.userChoseSuggestion(new Suggestion(aPickSuggestionManual, aFromPersonalVocab, aAutoReplaced, aFallback , aSuggestionTypeForBi , aIsEmoji));

		if (iOnSuggestionClick != null)
			iOnSuggestionClick.onWordPredictionSuggestionClick(aSelectedIndex, aPickSuggestionManual, aToken, iPredictionMode, aSuggestionTypeForBi, aAutoReplaced , aIsEmoji);
	}

	public void setWordPredicationVisibility(int aVisibility) {
        if(DBG)
		    Log.d("ActionBar" , "setWordPredicationVisibility: " + aVisibility);

		viewSuggestionsParent.setVisibility(aVisibility);
	}

	public boolean beenInit() {
		return iLogic.beenInit();
	}

	public boolean isCurrentLanguageSupported() {
		return iLanguageSupported;
	}

	public static void onDestoryService() {
	}

	public ISuggestion getDefaultSuggestion() {
		return iDefaultSuggestion;
	}

	public PredictResult getLastPredictResult() {
		return iLastPredictResult;
	}

	public ISuggestion getLastDefaultSuggestion() {
		return iLastDefaultSuggestion;
	}

	/**
	 * A locale counts as supported if it has a dictionary or is English.
	 */
	public void setCurrentInputLanguage(String aLocale) {

		iLanguageSupported = WPSettings.doesLanguageHaveDictionary(aLocale)
				|| isEnglishLocale(aLocale);

		if (DBG)
			Log.i(TAG, "setCurrentInputLanguage to '" + aLocale
					+ "'. Is supported = " + iLanguageSupported);
	}

	/**
	 * Trims and lowercases, so " EN_us" matches as "en_us"; a null locale counts as English.
	 */
	private boolean isEnglishLocale(String aLocal) {
		if (aLocal != null) {
			aLocal = aLocal.trim().toLowerCase();

			return aLocal.equals("en") || aLocal.startsWith("en_");
		}
		return true;
	}

	public boolean isAutoReplaceOn() {
		return iAutoReplaceOn;
	}

	public boolean isQuickFixOn() {
		return iQuickFix;
	}

	public boolean isAutoSpacingOn() {
		return iAutoSpacing;
	}

	public boolean isEmojiPredictionOn() {
		return iEmojiPredicition;
	}

	/**
	 * Cached here for the getters and forwarded to the logic.
	 */
	public void setAutoReplaceSettings(boolean aAutoReplace, boolean aQuickFix,
									   boolean aAutoSpacing, boolean aEmojiPredicition) {
		iAutoReplaceOn = aAutoReplace;
		iQuickFix = aQuickFix;
		iAutoSpacing = aAutoSpacing;
		iEmojiPredicition = aEmojiPredicition;

		iLogic.setAutoReplaceSettings(aAutoReplace, aQuickFix, aAutoSpacing, aEmojiPredicition);
	}

	public String getLastWord() {
		return iLastWord;
	}

	public boolean getComposingMode() {
		return iComposingMode;
	}

	/**
	 * No-op for languages without caps; otherwise returns an upper-cased String.
	 */
	private CharSequence toUpper(CharSequence aString) {
		if (aString == null)
		{
			return null;
		}

		if (iLogic.isLanguageHasCaps())
			aString = aString.toString().toUpperCase();

		return aString;
	}

	private CharSequence toLower(CharSequence aString) {
		if (aString == null)
		{
			return null;
		}

		if (iLogic.isLanguageHasCaps())
			aString = aString.toString().toLowerCase();

		return aString;
	}


	/**
	 * "hello" becomes "Hello", "h" becomes "H"; an empty text or a language without caps is
	 * returned unchanged.
	 */
	private CharSequence toCapital(CharSequence aString) {
		if (aString == null)
		{
			return null;
		}

		if (iLogic.isLanguageHasCaps() && aString.length()!=0)
		{
			CharSequence lChar;

			if (aString.length() == 1)
				lChar = toUpper(aString);
			else {
				lChar = toUpper(aString.subSequence(0, 1));
				lChar = lChar.toString() + aString.subSequence(1, aString.length()).toString();
			}

			aString = lChar;
		}

		return aString;
	}

	/**
	 * Rewrites the held texts in place and pushes them into the first word views without
	 * rebuilding or reordering.
	 */
	public synchronized void onShiftStateChanged(int aOldShiftState, int aNewShiftState) {

        if(DBG) {
            Log.d(TAG, "onShiftStateChanged, old: " + aOldShiftState + ", new: " + aNewShiftState);
            Log.d(TAG, "iShiftState, : " + iShiftState);
        }

		// With no caps in the language, or nothing held, only the new state is recorded.
		if (!iLogic.isLanguageHasCaps()) {
			iShiftState = aNewShiftState;
			return;
		}

		if (iSuggestionHolders == null || iSuggestionHolders.size() == 0) {
			iShiftState = aNewShiftState;
			return;
        }

		// Caps lock to shift-on is flagged so that a later SHIFT_OFF lowercases.
		if (iShiftState == SHIFT_CAPS_LOCKED && aNewShiftState == SHIFT_ON) {


            if(DBG)
			    Log.d(TAG, "iShiftFromFullCaps, : " + iShiftFromFullCaps);

            iShiftFromFullCaps = true;
		}

		// i counts word views written; holders past the view count are updated but not shown.
		int i = 0;
		for (SuggestionHolder l1 : iSuggestionHolders) {

			// Empty placeholders are skipped, so iDuringCapital changes only when at least one
			// holder has text.
			if (l1.text.length() > 0)
			{
				//Capital letters
				if (aNewShiftState == SHIFT_ON) {
					l1.text = toCapital(l1.text);
					iDuringCapital = true;
				}
				//Caps lock
				else if (aNewShiftState == SHIFT_CAPS_LOCKED) {
					l1.text = toUpper(l1.text);
					iDuringCapital = false;
				}
				//Leaving caps lock
				else if (aNewShiftState == SHIFT_OFF && iShiftFromFullCaps) {
					// A plain shift-on then off leaves "Hello" unchanged. Going caps lock, then
					// on, then off turns "HELLO" into "HELLO" (the first letter is already upper)
					// and then into "hello".
					l1.text = toLower(l1.text);
					iDuringCapital = false;
				}
			}

			if (i < viewSuggestionsParent.getWordsCount()) {
				WordPredictionView.WordView word = viewSuggestionsParent.getWord(i);
                if(DBG)
                    Log.d(TAG, "onShiftStateChanged set: " + l1);
				word.setText(l1.text.toString());
				word.setSuggestion(l1.suggestion);
				i++;
			}
		}


		if (aNewShiftState == SHIFT_OFF) {
			iShiftFromFullCaps = false;
		}
		iShiftState = aNewShiftState;
		viewSuggestionsParent.postInvalidate();
	}

	public void onStartSwipeShift() {
		iDuringCapital = false;
	}


	/**
	 * Setting true plays the shake animation, posted to the row's own queue.
	 */
	public void setEmptySwipe(boolean aFlag){

		isEmptySwipe=aFlag;

		if (isEmptySwipe) {
			viewSuggestionsParent.post(new Runnable() {
				@Override
				public void run() {
					viewSuggestionsParent.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_animation));
				}
			});
		}

	}

	public boolean isEmptySwipe(){
		return isEmptySwipe;
	}


	/**
	 * On the UI thread it hides any swipe or download panel and shows the row again. It then
	 * replays the stored request without swipe info or listener.
	 */
	public void onFinishLoadingLogic() {

		post(new Runnable() {

			@Override
			public void run() {

				if ( viewSwipeSuggestionsParent.getVisibility() == View.VISIBLE
						|| viewDownloadWPParent.getVisibility() == View.VISIBLE ) {

					viewSwipeSuggestionsParent.setVisibility(View.GONE);
					viewDownloadWPParent.setVisibility(View.GONE);
					showDownloadWPStartAnimation(false);

					setWordPredicationVisibility(View.VISIBLE);
				}

				predict(lastKnowTextToPredict, lastKnowCursorPosToPredict,
						lastKnowComposingTextToPredict, null, null);

			}

		});

	}

	/**
	 * Shows three blank slots with no indicator, after switching any swipe or download panel back
	 * to the row.
	 */
	public void setEmptySugguestions() {
		if (viewSwipeSuggestionsParent.getVisibility() == View.VISIBLE || viewDownloadWPParent.getVisibility() == View.VISIBLE) {
			viewSwipeSuggestionsParent.setVisibility(View.GONE);
			viewDownloadWPParent.setVisibility(View.GONE);
			showDownloadWPStartAnimation(false);
			setWordPredicationVisibility(View.VISIBLE);
		}

		ArrayList<ISuggestion> array = new ArrayList<>();
		for (int i = 0; i < MAX_SUGGESTIONS; i++)
			array.add(Suggestion.empty());

		setSuggestions("", new PredictResult(array), GingerWPCandidateView.SUGGESTION_TYPE_NORMAL, false);
	}

	public void showWPLoading(final boolean aShow) {
		post(new Runnable() {
			@Override
			public void run() {
				gingerCandidateView.showWPLoading(aShow);
			}
		});

	}


	/**
	 * Clears the row first so suggestions from the previous language are not shown while the new
	 * one loads.
	 */
	public void loadWPLang(String lang, String langPath) {
		removeAllSuggestions();
		removeAllSuggestionsViews();
		iLogic.loadWPLang(lang,langPath,false);
	}

	/**
	 * Hides the swipe line and the download panel and shows the row. It builds holders tagged as
	 * swipe with no indicator, against the last predicted text.
	 */
	public void displaySwipeResult(PredictResult aPredictResult) {
        if(DBG)
		    Log.d(TAG,"displaySwipeResult() called with: aPredictResult = [" + aPredictResult + "]");
		displayFinalSwipeResult = true;
		viewSwipeSuggestionsParent.setVisibility(View.GONE);
		displayFinalSwipeResult = false;
		swipeSuggestionsText.setText("");
		setWordPredicationVisibility(View.VISIBLE);
		viewDownloadWPParent.setVisibility(View.GONE);
		showDownloadWPStartAnimation(false);
		setSuggestions(iLastPredictText,aPredictResult,SUGGESTION_TYPE_SWIPE,false);
	}

	/**
	 * Checked again inside the runnable because a final result or the end of the swipe may come
	 * before it runs.
	 */
	public void displayDuringSwipeResult(final String resultToDisplay){
        if(DBG)
			Log.d(TAG, "displayDuringSwipeResult() called with: resultToDisplay = [" + resultToDisplay + "]");

		if (!displayFinalSwipeResult && swipeStartedFlag) {

			post(new Runnable() {
				@Override
				public void run() {
					if (!displayFinalSwipeResult && swipeStartedFlag) {

                        if(DBG)
                            Log.d(TAG, "displayDuringSwipeResult() Thread called with: resultToDisplay = [" + resultToDisplay + "]");

						setWordPredicationVisibility(View.GONE);
						viewDownloadWPParent.setVisibility(View.GONE);
						showDownloadWPStartAnimation(false);
						swipeSuggestionsText.setText(resultToDisplay);
						viewSwipeSuggestionsParent.setVisibility(View.VISIBLE);
					}
				}
			});

		}


	}

	public boolean isWPLoaded() {
		return iLogic.isWPLoaded();
	}

	/**
	 * Turns the indicator off at once, as well as in later setSuggestions calls while the flag is
	 * true.
	 */
	public void setSwipeStarted(boolean flag){
		swipeStartedFlag=flag;
		viewSuggestionsParent.setShowMoreSuggestionsIndicator(false);
	}

	public void savePersonalVocabilary(){
		iLogic.savePersonalVocabilary();
	}

	public String getCurrentLanguage(){
		return iLogic.getCurrentLanguage();
	}

	public String clearCurrentLanguage(){
		return iLogic.clearCurrentLanguage();
	}


	public String getKeyboardLang() {
		return gingerCandidateView.getKeyboardLang();
	}


	/**
	 * Sizes the message to the central view's width and this view's height, then starts the dots
	 * loop.
	 */
	public void showDownloadWPStart() {
		post(new Runnable() {
			@Override
			public void run() {

				setWordPredicationVisibility(View.GONE);
				downloadWPButton.setVisibility(View.GONE);
				downloadWPText.setVisibility(View.VISIBLE);


				int width = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();
				int height = getMeasuredHeight();
				downloadWPText.setWidth(width);
				downloadWPText.setHeight(height);
				int pedding = Utils.getPixelsFromDps(getContext(), 2);
				downloadWPText.setPadding(pedding, pedding, pedding, pedding);

				downloadWPText.setText(R.string.download_wp_dictionary);
				viewDownloadWPParent.setVisibility(View.VISIBLE);
				showDownloadWPStartAnimation(true);
			}
		});
	}

	public WordPredictionViewWithMore getViewSuggestionsParent() {
		return viewSuggestionsParent;
	}

    /**
     * A second start while running does not start a second loop; stop removes every pending
     * message on mHandler.
     */
    private void showDownloadWPStartAnimation(boolean aShow) {
        if (aShow) {
            if (!downloadWPTextAnimationFlag) {
                downloadWPTextAnimationFlag = true;
                updateDownloadWPAnimation();
            }
        } else {
            downloadWPTextAnimationFlag = false;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

	/**
	 * Steps the dots once a second: "..." becomes ".  ", then ".. ", then "..." again. Text with
	 * none of these forms is left as it is while the loop goes on.
	 */
	private synchronized void updateDownloadWPAnimation() {
		if (downloadWPText == null) {
			showDownloadWPStartAnimation(false);
			return;
		}

		String getCurrentText = downloadWPText.getText().toString();
		if (getCurrentText.contains("...")) {
			getCurrentText = getCurrentText.replace("...", ".  ");
		} else if (getCurrentText.contains(".. ")) {
			getCurrentText = getCurrentText.replace(".. ", "...");
		} else if (getCurrentText.contains(".  ")) {
			getCurrentText = getCurrentText.replace(".  ", ".. ");
		}

		downloadWPText.setText(getCurrentText);
		// Reschedules only while the flag is set, so a stop ends the loop after the current step.
		if (downloadWPTextAnimationFlag) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateDownloadWPAnimation();
				}
			}, 1000);
		}
	}


	public void removeWPDownload() {

		post(new Runnable() {
			@Override
			public void run() {

				setWordPredicationVisibility(View.VISIBLE);
				downloadWPText.setText("");
				viewDownloadWPParent.setVisibility(View.GONE);
				showDownloadWPStartAnimation(false);
			}
		});

	}

	/**
	 * Swaps the message for a retry button whose text has two theme colours. A tap reports a retry
	 * and, if there is a network connection, requests the download for aLang and shows the
	 * download message again.
	 */
	public void showWPDownloadStop(final String aLang) {
		post(new Runnable() {
			@Override
			public void run() {

				setWordPredicationVisibility(View.GONE);
				downloadWPText.setVisibility(View.GONE);
				showDownloadWPStartAnimation(false);

				KBThemeProps props = getProps();
				ViewUtils.setBackgroundStates(downloadWPButton,"word_prediction_primary_normal", "word_prediction_primary_pressed" , props);

				downloadWPButton.setTextColor(props.getColor("keyMainTextColor"));
				downloadWPButton.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

				String text1 = iContext.getString(R.string.download_wp_retry_p1);
				String text2 = iContext.getString(R.string.download_wp_retry_p2);

				int color1 = props.getColor("keyMainHintColor");
				// Masking drops alpha, e.g. 0xFF112233 becomes "#112233".
				String hexColor1 = String.format("#%06X", (0xFFFFFF & color1));

				int color2 = props.getColor("keyMainTextColor");
				String hexColor2 = String.format("#%06X", (0xFFFFFF & color2));

				// Font tags give the two text parts different colours in one button text.
				String downloadText = "<font color=" + hexColor1 + ">" + text1 +  "</font> <font color=" + hexColor2 + ">" + text2 +  "</font>" ;

                if(DBG)
                    Log.d(TAG, downloadText);

				downloadWPButton.setText(Html.fromHtml(downloadText));

				int width = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();
				int height = getMeasuredHeight();
				downloadWPButton.setWidth(width);
				downloadWPButton.setHeight(height);
				int pedding = Utils.getPixelsFromDps(getContext(), 2);
				downloadWPButton.setPadding(pedding, pedding, pedding, pedding);
				downloadWPButton.setVisibility(View.VISIBLE);
				viewDownloadWPParent.setVisibility(View.VISIBLE);

				downloadWPButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
                        if(DBG)
						    Log.d(TAG,"downloadWPButton");

						GingerAnalytics.getInstance().sendEvent(
								GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY,
                                "Download Retry by User",
                                "Langauge: " + getKeyboardLang(), 0L);

							boolean isConnected = NetworkUtils.isConnected(getContext());

							if (!isConnected) {

								ToastCentered.makeText(getContext() , R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
							} else {

                                // The download request goes out as a broadcast with the language
                                // as an extra.
                                Intent intentSelection = new Intent("org.draterio.pckeyboard.download_language");
                                intentSelection.putExtra("language", aLang);
                                iContext.sendBroadcast(intentSelection);
								showDownloadWPStart();
							}

					}



				});

			}
		});
	}


	public void notifyWPOnCorrection(String[] aCorrections) {

		iLogic.onCorrection(aCorrections);
	}

	public void setAutoReplaceRollback(boolean aAutoReplaceRollback) {
		iAutoReplaceRollback = aAutoReplaceRollback;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Releases the held views when the view leaves its window.
		iViews.clear();
	}

	public void setWpFontSize(int aWpFontSize){
		wpFontSize=aWpFontSize;
	}


    /**
     * Clears the row, then fills one word view per holder up to the slot count. The rollback flag
     * is reset afterwards, so a rollback affects one display only.
     */
    private synchronized void displaySuggestions(String aText, PredictResult aPredictResult, boolean aShowMoreSuggestions, String aType) {
        if (DBG)
            Log.d(TAG, "displaySuggestions");

        viewSuggestionsParent.removeAllViews();
        viewSuggestionsParent.setPredictedText(aText);
        viewSuggestionsParent.setShowMoreSuggestionsIndicator(aShowMoreSuggestions);

        if (iSuggestionHolders == null || iSuggestionHolders.size() == 0)
            return;


        for (int i = 0; i < iSuggestionHolders.size() && i < viewSuggestionsParent.getWordsCount(); i++)
        {
            SuggestionHolder l1 = iSuggestionHolders.get(i);
            setWord(i, l1.text.toString(), l1.suggestion, aPredictResult.lastToken(), aPredictResult.predictionMode(), aType);
        }


        iAutoReplaceRollback = false;

        viewSuggestionsParent.postInvalidate();
    }

    private void setWord(final int aIndex,
                         final String aText, final ISuggestion aSuggestion,
                         final String aToken, final PredictionMode aPredictionMode, final String aType) {
        WordPredictionView.WordView word = viewSuggestionsParent.getWord(aIndex);

        if (gingerCandidateView.isSample()) {
            word.setText(iPreviewModeText[aIndex]);
        }

        word.setHighlight(false);

        // An auto-replace suggestion is highlighted, unless a rollback is pending; then the
        // default suggestion's auto-replace flag is turned off instead.
        if (aSuggestion.autoReplace()) {
			if (iAutoReplaceRollback) {
				iDefaultSuggestion.setAutoReplace(false);
                if(DBG)
                    Log.d(TAG, "AutoReplaceRollback");
            } else {
                if(DBG)
                    Log.d(TAG, "AutoReplaceRollback: false");
				word.setHighlight(true);
			}
		}

		word.setText(aText);
        word.setSuggestion(aSuggestion);
		// A tap commits with autoReplaced false; any throwable from the commit is caught and
		// logged so the tap cannot crash the keyboard.
		word.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

                try {
                    if (DBG)
                        Log.d(TAG, "btnSuggestion - OnClickListener, IsEmoji:" + aSuggestion.isEmoji());
					commitSuggestionWithLogic(aIndex, aText, aToken, aPredictionMode, aSuggestion.suggestionTypeForBi(), false, aSuggestion.isUserTextFallback(), aSuggestion.fromPersonalVocab(), aSuggestion.isEmoji(), aType);
				} catch (Throwable e) {
                    Log.e(TAG, "Need to be fixed!", e);
                }
            }
		});
    }

	/**
	 * Nothing happens for a pick with no content. Otherwise it commits and records a stats event
	 * by type; an emoji is also added to recents, the recents are refreshed, a selection event is
	 * sent and emoji use is counted.
	 */
	public void commitSuggestionWithLogic(int aSelectedIndex, String aPickSuggestionManual, String aToken, PredictionMode iPredictionMode, String aSuggestionTypeForBi
			, boolean aAutoReplaced, boolean aFallback, boolean aFromPersonalVocab,boolean aIsEmoji, String aType) {
		if (Utils.hasContent(aPickSuggestionManual)) {
			commitSuggestion(aSelectedIndex, aPickSuggestionManual, aToken, iPredictionMode, aSuggestionTypeForBi, aAutoReplaced, aFallback, aFromPersonalVocab, aIsEmoji);
			if (aType.equals(SUGGESTION_TYPE_NORMAL)) {
				BIEvents.userWritingStatsAddNormalPrediction();
			} else if (aType.equals(SUGGESTION_TYPE_SWIPE)) {
				BIEvents.userWritingStatsAddSwipePrediction();
			}
			if (aIsEmoji){
                // For these hosts the recent entry is stored as "fileName,emoji" under its own
                // type, and skipped when no file name is found for the emoji.
                if(GingerCandidateView.iPackageName.contains("whatsapp"))
                {
                    String resName = EmojisUtils.getWhatsappFileNameByUnicode(iContext , aPickSuggestionManual);
                    if(resName!=null)
                    {
                        RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V3, iContext, resName + "," + aPickSuggestionManual);
                    }
                }
                else {
                    RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_V2, getContext(), aPickSuggestionManual);
                }

				gingerCandidateView.iSettings.getImeTextContext().refreshEmojiRecents();

				BIEvents.sendEmojiSelected(KeyboardController.getInstance().getEditorInfo().getInfo().packageName, "PREDICTION_BAR");

				AppController.getInstance().getUserUsageData().onEmojiUse.append(1f);
			}
		}
	}

	/**
	 * A full update rebuilds both word styles; otherwise only the normal and pressed alphas of the
	 * existing styles change.
	 */
	public void updateThemeProps(boolean aAll) {
	    if(aAll) {
            setWordsStyle();
        } else {
            KBThemeProps props = ThemeProvider.getSelectedKeyboardThemeProps(getContext());
            final int alphaNormal = props.optInt("keyAlpha", 255);
            final int alphaPressed = props.optInt("keyPressedAlpha", 255);

            viewSuggestionsParent.getWordStylePrimary().alphaNormal = alphaNormal;
            viewSuggestionsParent.getWordStylePrimary().alphaPressed = alphaPressed;

            viewSuggestionsParent.getWordStyleSecondary().alphaNormal = alphaNormal;
            viewSuggestionsParent.getWordStyleSecondary().alphaPressed = alphaPressed;
        }
	}

	public GingerPopupMenu getGingerPopupMenu() {
        return viewSuggestionsParent.getGingerPopupMenu();
	}


    private void setWordsStyle() {
        KBThemeProps props = getProps();

        viewSuggestionsParent.setWordStylePrimary(getWordStylePrimery(props));
        viewSuggestionsParent.setWordStyleSecondary(getWordStyleSecondary(props));
    }

    /**
     * Theme lookup gets the inverse of the sample flag.
     */
    private KBThemeProps getProps() {
        boolean notSample = !gingerCandidateView.isSample();
        KBThemeProps props = ThemeProvider.getSelectedKeyboardThemeProps(getContext(), notSample);
        return props;
    }
}
