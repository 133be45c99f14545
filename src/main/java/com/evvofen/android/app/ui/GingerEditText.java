/*
 * An EditText that marks mistakes reported by a candidate view as colored, clickable WordSpan
 * ranges, and offers a bubble or a small options dialog when one is tapped. While a selection
 * contains words it shows a contextual panel with translate, synonyms and define buttons. The
 * correction callbacks add and remove WordSpans. Taps are mapped to a text offset in
 * handleTouchEvent, which calls the span's onClick, which posts onWordSpanClicked. Selection
 * changes go through handleSelectionChanged, which drives setContextualPanelMode. Synonym lookups
 * run as an async task whose callback fills the results panel. TextContext gives the candidate
 * view logic the buffer and a selection that prefers the highlight span.
 */
package com.evvofen.android.app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.EditorFragment;
import com.evvofen.android.app.object.Syns;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.android.app.ws.result.GetSynonymsResult;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.lib.ws.GingerWS;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;
import com.evvofen.android.page.R;

import java.util.HashMap;
import java.util.Vector;

import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

/**
 * an Editor replacement that adds functionality to the standard Editor.
 */
public class GingerEditText extends EditText implements GingerCandidateViewLogic.CorrectionsUpdateEvents, View.OnCreateContextMenuListener, View.OnClickListener
{
	private static final boolean	DBG						= false;
	protected static final String	TAG						= GingerEditText.class.getSimpleName();

	/**
	 * Built with the field initializers, wrapping this editor; getTextContext hands it to the
	 * candidate view logic.
	 */
	private TextContext				iTextContext			= new TextContext(this);

	/**
	 * Non-null while the add-to-dictionary bubble is showing; openAddToDicationaryBubble does
	 * nothing while it is set, and the bubble's dismiss listener clears it.
	 */
	private Bubble					iDiscaredPopup;

	/**
	 * Both stay null until the panel setters run; handleSelectionChanged skips all panel work
	 * while viewContextualPanel is null.
	 */
	private ViewGroup				viewContextualPanel, viewContextualResultsPanel;
	private EditorFragment			iParentFragment;

	/**
	 * Modes for setContextualOptionsVisibility: several words show only translate, a single word
	 * shows all three buttons.
	 */
	private static final int		SHOW_OPTIONS_FOR_MULTI_WORDS		= 0x0;
	private static final int		SHOW_OPTIONS_FOR_SINGLE_WORD		= 0x1;

	/**
	 * Weight sum of the buttons' LinearLayout, read once when the panel is set; when it is not
	 * positive, setContextualOptionsVisibility leaves the layout's weight sum untouched.
	 */
	private float					iContextualPanelWeightSum;
	
	/**
	 * Element of the last synonym lookup that returned words; the results panel's search button
	 * opens the synonyms screen for it.
	 */
	private ContextualElement		iResultsForContextualElement;

	private View	btnTranslate, btnSynonyms, btnDefine, btnSearchResults;
	/**
	 * The lookup in flight; cancelRunningSynonymsTask cancels and forgets it before a new lookup
	 * and when the panel returns to normal or hidden.
	 */
	private GingerWS.GingerWSTask	iSynonymsTask;
	private ViewGroup				viewResultsContainer;
	private ImageView				iconProcessing;

	/**
	 * Read from resources in the constructor and used by WordSpan drawing and default
	 * highlighting.
	 */
	private int colorMistakesFocusedBG, colorMistakesBG, colorText;
	private final int ColorIncorrectLine = 0x88FF0000;
	private int colorDefaultTextSelected;
	private int					 	colorDefaultHighlightColor;
	private final int				ColorFocusedTextBG		= 0x44FF0000;
	/**
	 * Divider and label colors used only by the suggestions dialog and its OptionAdapter.
	 */
	private final int ColorDivider = 0xFFD6D3D6;
	private final int ColorSuggestionText = 0xFF1079BD;
	private final int ColorOptionText = 0xFF313031;
	/**
	 * The most recently built bubble; dismissPopup closes it if it is still showing.
	 */
	private Bubble	popupWindow;
	/**
	 * Last selection that contained words, passed to the candidate view as the previous selection
	 * on each text change.
	 */
	private int		oldSelStart, oldSelEnd;
	private GingerCandidateViewApp			viewGingerCandidate;
	private String					iTranslateButtonText;
	private Dialog			iSuggestionsDialog;
	
	/**
	 * The listener is registered on itself in the constructor, and this forwards to the inherited
	 * one-argument onCreateContextMenu so the menu still gets the editor's own items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		super.onCreateContextMenu(aMenu);
	}	

	/**
	 * Loads the mistake, text and selection colors before anything draws, and registers itself as
	 * its own context menu listener.
	 */
	public GingerEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Resources res = context.getResources();
		colorMistakesBG = res.getColor(R.color.ginger_app_editor_mistakes_bg_color);
		colorMistakesFocusedBG = res.getColor(R.color.ginger_app_editor_mistakes_focused_bg_color);
		colorText = res.getColor(R.color.ginger_app_editor_text_color);
		colorDefaultTextSelected	= res.getColor(R.color.ginger_app_editor_text_selected_color);
		colorDefaultHighlightColor = res.getColor(R.color.ginger_app_editor_default_selection_color);
		setOnCreateContextMenuListener(this);
		setTextColor(colorText);
	}

	public TextContext getTextContext()
	{
		return iTextContext;
	}

	/**
	 * Turns off add-to-dictionary and rephrase-during-grammar in the candidate view's logic; until
	 * this is called, onTextChanged skips notifying a candidate view.
	 */
	public void setGingerCandidateView(GingerCandidateViewApp aGingerKeyboardInterface)
	{
		viewGingerCandidate	=	aGingerKeyboardInterface;
		viewGingerCandidate.getLogic().setEnableAddToDictionaryFunctionality(false);
		viewGingerCandidate.getLogic().setEnableRephraseDuringGrammar(false);
	}

	/**
	 * Finds the three buttons, records the parent's weight sum and routes their clicks to onClick.
	 * The closing hide goes through setContextualPanelMode, which also touches the results panel,
	 * its search button and processing icon, so setContexualPanelResultsView must have been called
	 * first.
	 */
	public void setContexualPanelView(ViewGroup aViewContextualPanel)
	{
		viewContextualPanel	= aViewContextualPanel;
		btnTranslate		= viewContextualPanel.findViewById(renlevik.games.pong.R.id.btnTranslate);
		btnSynonyms			= viewContextualPanel.findViewById(R.id.btnSynonyms);
		btnDefine			= viewContextualPanel.findViewById(R.id.btnDefine);
		if (btnTranslate.getParent() instanceof LinearLayout)
		{
			iContextualPanelWeightSum	= ((LinearLayout)btnTranslate.getParent()).getWeightSum();
		}
		
		if (btnTranslate != null) btnTranslate.setOnClickListener(this);		
		if (btnSynonyms != null) btnSynonyms.setOnClickListener(this);
		if (btnDefine != null) btnDefine.setOnClickListener(this);
		hideContextualOptions(false);
	}
	
	/**
	 * The search button opens the synonyms screen for iResultsForContextualElement, so it is
	 * useful only after a lookup returned words; it starts hidden along with the processing icon.
	 */
	public void setContexualPanelResultsView(ViewGroup aViewContextualResultsPanel)
	{
		viewContextualResultsPanel	= aViewContextualResultsPanel;
		viewResultsContainer		= (ViewGroup)viewContextualResultsPanel.findViewById(R.id.layoutResultsContainer);
		iconProcessing				= (ImageView)viewContextualResultsPanel.findViewById(renlevik.games.pong.R.id.iconProcessing);
		btnSearchResults			= viewContextualResultsPanel.findViewById(R.id.btnSearch);
		btnSearchResults.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				iParentFragment.getMainActivity().getMainFragment().openSynonymsFragment(iResultsForContextualElement, AppLogic.isOnTabletMode(getContext()));	
			}
		});
		iconProcessing.setVisibility(View.GONE);
		btnSearchResults.setVisibility(View.GONE);
	}

	public void setParentActivity(EditorFragment editorFragment) {
		this.iParentFragment = editorFragment;
	}

	/**
	 * will replace the selection with the specified aText. If nothing is selected, then nothing will happen.
	 * @param aText
	 */
	protected void replaceSelectedText(String aText)
	{
		// Selection offsets are -1 without a selection, and an empty caret has start equal to end;
		// both leave the text unchanged.
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start != -1 && start < end)
		{
			this.getText().replace(start, end, aText);
		}
	}

	/**
	 * return an empty string if no selection
	 * @return selected text
	 */
	protected String getSelectedText()
	{
		// Example: in "hello world" with selection 6 to 11 this returns "world"; a bare caret at 6
		// returns "".
		int start	= getSelectionStart();
		int end		= getSelectionEnd();
		String retVal;
		if (start != -1 && start < end)
		{
			retVal = getText().toString().substring(start, end);
		}
		else
		{
			retVal = "";
		}
		return retVal;
	}

	/**
	 * Tells the candidate view about the last recorded word selection and the current one (-1, -1
	 * for the composing range). It then re-runs the panel logic, since an edit can empty or change
	 * the selection without a separate selection event.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (viewGingerCandidate != null)
		{
			viewGingerCandidate.onUpdateSelection(this.oldSelStart, this.oldSelEnd, getSelectionStart(), getSelectionEnd(), -1, -1, false, false);
		}		
		handleSelectionChanged(getSelectionStart(), getSelectionEnd());
	}

	/**
	 * Arrow keys are always reported as consumed, even when the superclass did not handle them, so
	 * they are not passed further up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal	= super.onKeyDown(keyCode, event);
		retVal	= retVal || isArrowKey(keyCode);
		return retVal;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retVal	= super.onKeyUp(keyCode, event);
		retVal	= retVal || isArrowKey(keyCode);		
		return retVal;
	}

	/**
	 * True only for the four D-pad directions; the center key is not included.
	 */
	private boolean isArrowKey(int keyCode)
	{
		boolean retVal;
		retVal	=   keyCode == KeyEvent.KEYCODE_DPAD_UP || 
					keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
					keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
					keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
		return retVal;
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		super.onSelectionChanged(selStart, selEnd);
		handleSelectionChanged(selStart, selEnd);
	}
	
	/**
	 * Skipped entirely while the parent fragment shows its rephrase popup. Otherwise it clears any
	 * highlight, then decides from the selection's words. A blank or whitespace-only selection
	 * yields no words and hides whichever panel is up. A selection with words shows the panel on
	 * first entry, then updates its buttons on every change.
	 */
	private void handleSelectionChanged(int selStart, int selEnd)
	{
		if (iParentFragment == null || !iParentFragment.isRephrasePopupVisiable())
		{
			setHighlightOff();
			if (viewContextualPanel != null) {
				String[] words			= null;
				// Compared directly rather than against -1: start less than end already rules out
				// both no selection and a caret.
				boolean isSelectingText	= selStart < selEnd;
				if (isSelectingText) {
					String selectedText	= getSelectedText();
					if (selectedText != null && Utils.hasContent(selectedText.trim())) {
						words	= GingerTextUtils.getWordsFromSentence(selectedText);
					}
				}
				if (words == null) {
					if (isContextualPanelShowing() || isContextualRsultsPanelShowing()) {
						hideContextualOptions(true);
					}
				} else {
					if (!isContextualPanelShowing()) {
						onSelectionStarted(selStart, selEnd);
					}
					onSelectedRegionChanged(selStart, selEnd);
					
					// Recorded only for selections with words, so onTextChanged's
					// previous-selection arguments never hold a blank range.
					oldSelStart	= selStart;
					oldSelEnd	= selEnd;
				}
			}
		}
	}
	
	private boolean isContextualPanelShowing()
	{
		return viewContextualPanel != null && viewContextualPanel.getVisibility() == View.VISIBLE;
	}
	
	private boolean isContextualRsultsPanelShowing()
	{
		return viewContextualResultsPanel != null && viewContextualResultsPanel.getVisibility() == View.VISIBLE;
	}

	private void onSelectionStarted(int selStart, int selEnd)
	{
		showContextualOptions();
	}
	
	/**
	 * Example: "big dog" splits into two words and shows only translate; "dog" shows all three
	 * buttons. A selection with zero words leaves the buttons as they were.
	 */
	private void onSelectedRegionChanged(int selStart, int selEnd)
	{
		String selectedText	= getSelectedText();
		if (!Utils.isEmpty(selectedText))
		{
			String[] words	= GingerTextUtils.getWordsFromSentence(selectedText);
			if (words.length > 1)
			{
				setContextualOptionsVisibility(SHOW_OPTIONS_FOR_MULTI_WORDS);
			}
			else if (words.length == 1)
			{
				setContextualOptionsVisibility(SHOW_OPTIONS_FOR_SINGLE_WORD);
			}
		}
	}

	private void onSelectionEnded(int pos)
	{
		hideContextualOptions(true);
	}

	/**
	 * Normal mode already makes the panel visible and hides results; the extra setVisibility keeps
	 * the panel shown regardless.
	 */
	private void showContextualOptions()
	{
		setContextualPanelMode(CONTEXTUAL_PANEL_MODE_NORMAL);
		viewContextualPanel.setVisibility(View.VISIBLE);
	}

	private void hideContextualOptions(boolean aAnimated)
	{
		setContextualPanelMode(CONTEXTUAL_PANEL_MODE_HIDE);
		viewContextualPanel.setVisibility(View.GONE);
	}

	/**
	 * In multi-word mode the weight sum is dropped to 1 while translate is the only visible
	 * button. In single-word mode the sum captured in setContexualPanelView is restored.
	 */
	private void setContextualOptionsVisibility(int aVisibilityMode)
	{
		if (aVisibilityMode == SHOW_OPTIONS_FOR_MULTI_WORDS)
		{
			btnTranslate.setVisibility(View.VISIBLE);
			btnSynonyms.setVisibility(View.GONE);
			btnDefine.setVisibility(View.GONE);
			if (iContextualPanelWeightSum > 0)
			{
				((LinearLayout)btnTranslate.getParent()).setWeightSum(1);
			}
		}
		else if (aVisibilityMode == SHOW_OPTIONS_FOR_SINGLE_WORD)
		{
			btnTranslate.setVisibility(View.VISIBLE);
			btnSynonyms.setVisibility(View.VISIBLE);
			btnDefine.setVisibility(View.VISIBLE);
			if (iContextualPanelWeightSum > 0)
			{
				((LinearLayout)btnTranslate.getParent()).setWeightSum(iContextualPanelWeightSum);
			}
		}
	}

	/**
	 * Exclusive at both ends, so text typed right before or after the mistake is not pulled into
	 * the span.
	 */
	@Override
	public void onCorrectionAdded(int mistakeFrom, int mistakeTo, View aCorrectionView)
	{
		WordSpan span = new WordSpan(aCorrectionView);
		this.setSpan(span, mistakeFrom, mistakeTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public Editable getEditable() { return getText(); }

	/**
	 * Removes every WordSpan that getSpans reports for the range, not just the one tied to
	 * aCorrectionView.
	 */
	@Override
	public void onCorrectionRemoved(int mistakeFrom, int mistakeTo, View aCorrectionView)
	{
		WordSpan[] spans = getText().getSpans(mistakeFrom, mistakeTo, WordSpan.class);
		if (spans != null)
		{
			for (WordSpan span : spans)
				getText().removeSpan(span);
		}
	}

	@Override
	public void onRemoveAllCorrections()
	{
		// Queries the whole buffer, so every WordSpan goes, while highlight spans stay.
		WordSpan[] spans = getText().getSpans(0, getText().toString().length(), WordSpan.class);
		if (spans != null)
		{
			for (WordSpan span : spans)
			{
				getText().removeSpan(span);
			}
		}
	}

	/**
	 * Set on ACTION_DOWN and cleared by any scroll, so a drag that scrolls the text does not fire
	 * a span click on ACTION_UP.
	 */
	private boolean		iHandleActionUp						= false;			

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		iHandleActionUp		= false;
	}

	/**
	 * The superclass runs first, so cursor placement happens before spans are checked; either side
	 * reporting handled makes the event handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retVal		= super.onTouchEvent(event);		
		retVal	|= handleTouchEvent(getText(), event);
		return retVal;
	}

	/**
	 * On an unscrolled tap release with a bare caret, the touch point is converted into layout
	 * space and the first ClickableSpan at that offset is clicked. Example: x 120 with 16 px left
	 * padding and scrollX 0 gives layout x 104, which picks the offset on the touched line. When a
	 * selection exists, the release is consumed with no span lookup.
	 */
	private boolean handleTouchEvent(Spannable aBuffer, MotionEvent aEvent)
	{
		int action = aEvent.getAction();
		boolean retVal	= false;
		if (action == MotionEvent.ACTION_DOWN) {
			iHandleActionUp = true;
		} else if (action == MotionEvent.ACTION_UP && iHandleActionUp) {
			// this is not a selection
			if (getSelectionStart() == getSelectionEnd())
			{
				int x	= (int) aEvent.getX();
				int y	= (int) aEvent.getY();

				x	 	-= getTotalPaddingLeft();
				y	 	-= getTotalPaddingTop();

				x		+= getScrollX();
				y		+= getScrollY();

				Layout layout = getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] link = aBuffer.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0) {
					link[0].onClick(this);
					retVal	= true;
				}
			} else {
				retVal	= true;
			}
		}
		return retVal;
	}

	/**
	 * Anchors the popup at the left edge of the span's start and the top of the line holding its
	 * end. It converts from layout space back to view space by adding padding and subtracting
	 * scroll, the reverse of handleTouchEvent. The popup opens 100 ms later through postDelayed.
	 * The ids "suggestion" and "add" are what the dialog's click listener matches.
	 */
	protected void onWordSpanClicked(final WordSpan aWordSpan) {
		final GingerCandidateViewLogic.CorrectionTag	correction	= aWordSpan.getCorrectionTag();
		final int spanStart	= getText().getSpanStart(aWordSpan);
		final int spanEnd	= getText().getSpanEnd(aWordSpan);

		Layout layout = getLayout();
		int line = layout.getLineForOffset(spanEnd);
		Rect rect=new Rect();
		layout.getLineBounds(line,rect);
		rect.left	= (int)layout.getPrimaryHorizontal(spanStart);
		rect.right	= (int)layout.getPrimaryHorizontal(spanEnd);
		final Point point = new Point(rect.left, rect.top);
		point.x	+= getTotalPaddingLeft();
		point.y	+= getTotalPaddingTop();

		point.x	-= getScrollX();
		point.y	-= getScrollY();

		final Vector<String> suggestedWords	= new Vector<String>();
		final Vector<String> options = new Vector<String>();

		Runnable	runnable	= new Runnable() {
			@Override
			public void run() {
				// A mistake with a suggestion offers it (and adding the word, where the check allows
				// it) in the options dialog; one without a suggestion gets the add / ignore bubble.
				if (correction.hasSuggestion()) {
					suggestedWords.add(correction.correctText);
					options.add("suggestion");
					if (correction.canAddToDict) {
						suggestedWords.add(getContext().getString(R.string.ginger_sdk_option_add_to_dictionary));
						options.add("add");
					}
					openSuggestionsDialog(aWordSpan, correction.mistakeText, correction, GingerEditText.this, point, suggestedWords.toArray(new String[0]), options.toArray(new String[0]));
				} else {
					openAddToDicationaryBubble(aWordSpan, correction.mistakeText, correction, GingerEditText.this, point);
				}
			}
		};
		postDelayed(runnable, 100);
	}

	// point is relative to 'this' context (used for positiong
	protected void openAddToDicationaryBubble(final WordSpan aWordSpan, final String aWord, final GingerCandidateViewLogic.CorrectionTag aCorrection, final GingerEditText aEditText, Point aAtPoint)
	{
		Context aContext = getContext();
		if (iDiscaredPopup == null)
		{
			popupWindow = new Bubble(aContext.getApplicationContext());
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(false);
			
			popupWindow.setOutsideTouchable(true);
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			// Touches outside the bubble are consumed here and dismiss it; touches inside fall
			// through to its buttons.
			popupWindow.setTouchInterceptor(new OnTouchListener()
			{
				// hide msg for clicks out of the window
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean retVal	= false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						popupWindow.dismiss();
						retVal	= true;
					}
					return retVal;
				}
			});
			// Clearing iDiscaredPopup here lets the next tap open a new bubble, and unfocusing
			// returns the word to its normal background.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				public void onDismiss()
				{
					iDiscaredPopup	= null;
					aWordSpan.setFocused(false);
				}
			});
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			FrameLayout layout = new FrameLayout(getContext());
			View view = inflate(getContext(), R.layout.bubble_add_to_dictionary_with_ignor, layout );
			// Measuring with zero specs (unspecified) gives the content's natural size, which the
			// placement math below needs before the bubble is shown.
			view.measure(0, 0);
			View btnAddToPersonalDictionary	= view.findViewById(R.id.btnAddToPersonalDictionary);
			btnAddToPersonalDictionary.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					(getCurrentGingerCandidateView()).getLogic().addToPersonalDictionaryIfRegistered(aWordSpan.getCorrectionView(), aWordSpan.getCorrectionTag().mistakeText);
				}
			});

			if (!aCorrection.canAddToDict)
			{
				btnAddToPersonalDictionary.setVisibility(View.GONE);
			}
			

			View btnIgnore	= view.findViewById(R.id.btnIgnore);
			btnIgnore.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popupWindow.dismiss();
					(getCurrentGingerCandidateView()).addWordToIgnoreList(aWord);							
				}
			});

			popupWindow.setContentView(layout);

			int[] xy =  {0,0};
			this.getLocationInWindow(xy);
			xy[0]	+= aAtPoint.x;
			xy[1]	+= aAtPoint.y;

			// place the bubble above the word
			xy[1]	-= view.getMeasuredHeight();
			// The add button visibility is checked after it may have been hidden, so only the
			// wider two-button bubble is moved left.
			if (btnAddToPersonalDictionary.getVisibility() == View.VISIBLE)
				xy[0] -= view.getMeasuredWidth()/5;
			Utils.fixPopupsDefaultProperties(popupWindow);
			popupWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, xy[0], xy[1]);

			// Set only after showAtLocation, and the span is focused so the word is drawn with the
			// focused background while the bubble is up.
			iDiscaredPopup	= popupWindow;
			aWordSpan.setFocused(true);
		}
	}

	public void dismissPopup()
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Uses the keyboard adapter's candidate view when the parent fragment reports the keyboard
	 * enabled and the adapter has one. Otherwise it uses the view from setGingerCandidateView.
	 * iParentFragment must be set before this is called.
	 */
	protected GingerCandidateView getCurrentGingerCandidateView()
	{
		GingerCandidateView retVal;
		if (iParentFragment.isKeyboardEnabled() && GingerLatinIMEAdapter.getInstance() != null)
		{
			retVal	= GingerLatinIMEAdapter.getInstance().getGingerCandidateView();
			if (retVal == null)
			{
				retVal	= viewGingerCandidate;
			}
		}
		else
		{
			retVal	= viewGingerCandidate;
		}
		return retVal;
	}

	/**
	 * Closes any earlier dialog first, so one is open at a time. The window is placed at the
	 * editor's screen location plus aAtPoint. It is then centered horizontally on that point using
	 * the widest row and moved down 2 dp. Its flags replace the defaults, and dim is off. The word
	 * span is focused while the dialog shows and unfocused on cancel or dismiss.
	 */
	private void openSuggestionsDialog(final WordSpan aWordSpan, final String aWord, final GingerCandidateViewLogic.CorrectionTag aCorrection, final GingerEditText aEditText, Point aAtPoint, String[] aNames, final String[] aIds)
	{
		Context context	= getContext();
		closeSuggestionsDialog();
		iSuggestionsDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);		
		iSuggestionsDialog.setContentView(renlevik.games.pong.R.layout.ginger_sdk_dialog_options);
		WindowManager.LayoutParams dlgParams = iSuggestionsDialog.getWindow().getAttributes();
		dlgParams.gravity		= Gravity.LEFT | Gravity.TOP;
		
		int[] xy =  {0,0};
		aEditText.getLocationOnScreen(xy);
		dlgParams.x	= xy[0] + aAtPoint.x;
		dlgParams.y	= xy[1] + aAtPoint.y;
		dlgParams.width			= WindowManager.LayoutParams.WRAP_CONTENT;
		dlgParams.height		= WindowManager.LayoutParams.WRAP_CONTENT;
		dlgParams.dimAmount		= 0;
		// FLAG_ALT_FOCUSABLE_IM lets the dialog sit without taking the input method away from the
		// editor; FLAG_LAYOUT_IN_SCREEN places the position relative to the whole screen.
		dlgParams.flags			= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		iSuggestionsDialog.setCanceledOnTouchOutside(true);
		iSuggestionsDialog.getWindow().getAttributes().windowAnimations		= renlevik.games.pong.R.style.PopupDialogAnimation;
		iSuggestionsDialog.setCancelable(true);
		ListView optionsList	= (ListView) iSuggestionsDialog.findViewById(renlevik.games.pong.R.id.lstOptions);
		OptionAdapter adapter = new OptionAdapter(context, renlevik.games.pong.R.layout.ginger_sdk_option_list, renlevik.games.pong.R.id.lblOption, aNames, aIds);
		optionsList.setAdapter(adapter);
		optionsList.setDivider(new ColorDrawable(ColorDivider));
		optionsList.setDividerHeight(1);

		// Each row is built through the adapter with no parent and measured unspecified. The list
		// is sized to the widest label, since the dialog wraps its content.
		int maxWidth	= 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
		    View v	= adapter.getView(i, null, null);
		    v.measure(0, 0);
		    int itemWidth	= v.getMeasuredWidth();
		    if (itemWidth > maxWidth)
		    {
		    	maxWidth	= itemWidth;
		    }
		}
		
		ViewGroup.LayoutParams listParams	= optionsList.getLayoutParams();
		
		listParams.width	= maxWidth;
		optionsList.setLayoutParams(listParams);

		dlgParams.x	-= listParams.width /2;
		dlgParams.y	+= Utils.getPixelsFromDps(context, 2);

		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Editable text		= GingerEditText.this.getText();
				boolean closeMenu	= true;
				// "suggestion" clicks the candidate view's correction view, so the replacement is
				// applied by that view's own click handling; "add" sends the mistake text to the
				// personal dictionary.
				if (aIds[position].equals("suggestion")) {
					aWordSpan.getCorrectionView().performClick();
				} else if (aIds[position].equals("add")) {
					(getCurrentGingerCandidateView()).getLogic().addToPersonalDictionaryIfRegistered(aWordSpan.getCorrectionView(), aWordSpan.getCorrectionTag().mistakeText);
				}
				if (closeMenu) {
					closeSuggestionsDialog();
				}
			}
		});
		iSuggestionsDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				aWordSpan.setFocused(true);
			}
		});
		// Both cancel and dismiss clear the field, so closeSuggestionsDialog and onWordSpanClicked
		// never act on a closed dialog.
		iSuggestionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				aWordSpan.setFocused(false);
				iSuggestionsDialog	= null;
			}
		});
		iSuggestionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				aWordSpan.setFocused(false);
				iSuggestionsDialog	= null;
			}
		});
		iSuggestionsDialog.show();
	}

	/**
	 * dismiss also runs the dismiss listener, which nulls the field too; clearing it here as well
	 * makes the state immediate.
	 */
	private void closeSuggestionsDialog()
	{
		if (iSuggestionsDialog != null) {
			iSuggestionsDialog.dismiss();
			iSuggestionsDialog	= null;
		}
	}

	/**
	 * aIds runs parallel to aNames, and each row's id picks its styling. Labels default to
	 * ColorOptionText with the icon hidden; "suggestion" gets ColorSuggestionText and "synonyms"
	 * shows the icon.
	 */
	private class OptionAdapter extends ArrayAdapter<String>
	{
		private String[] iIds;

		public OptionAdapter(Context context, int resource, int textViewResourceId, String[] aNames, String[] aIds)
		{
			super(context, resource, textViewResourceId, aNames);
			iIds	= aIds;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View retVal	= super.getView(position, convertView, parent);
			TextView label	= (TextView)retVal.findViewById(renlevik.games.pong.R.id.lblOption);
			ImageView icon	= (ImageView)retVal.findViewById(renlevik.games.pong.R.id.imageIcon);
			label.setTextColor(ColorOptionText);
			icon.setVisibility(View.GONE);
			if (iIds[position].equals("suggestion"))
			{
				label.setTextColor(ColorSuggestionText);
			}
			else if (iIds[position].equals("synonyms"))
			{
				icon.setVisibility(View.VISIBLE);
				icon.setBackgroundResource(renlevik.games.pong.R.drawable.ginger_sdk_icon_delete);
			}
			return retVal;
		}
	}

	/**
	 * cancel sets iCanceled before dismissing, so a dismiss listener can check isCanceled to tell
	 * cancellation from an ordinary dismissal.
	 */
	public class Bubble extends PopupWindow
	{
		private boolean iCanceled;

		public Bubble(Context aContext) {
			super(aContext);
		}

		void cancel()
		{
			iCanceled = true;
			dismiss();
		}

		public boolean isCanceled()
		{
			return iCanceled;
		}
	}

	/**
	 * Draws a mistake range. The text color is forced to colorText and, because the link styling
	 * of ClickableSpan is not applied, there is no underline. The background is 0 when hidden, the
	 * focused color with the selected text color when focused, and the mistake color otherwise.
	 */
	private class WordSpan extends ClickableSpan
	{
		/**
		 * Colors are captured when the span is created, so later changes to the color fields do
		 * not affect existing spans.
		 */
		BackgroundColorSpan bgSpan				= new BackgroundColorSpan(colorMistakesBG);
		BackgroundColorSpan bgSpanFocused		= new BackgroundColorSpan(colorMistakesFocusedBG);
		BackgroundColorSpan bgSpanInvisiable	= new BackgroundColorSpan(0);

		private View iCorrectionView;
		private boolean iFocused;

		/**
		 * False while the corrections bar is hidden: the background is drawn with color 0 and taps
		 * are ignored.
		 */
		private boolean iVisiable	= true;

		public WordSpan(View aCorrectionView)
		{
			iCorrectionView = aCorrectionView;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setColor(colorText);
			if (!iVisiable)
			{
				bgSpanInvisiable.updateDrawState(ds);
			}
			else if (iFocused)
			{
				bgSpanFocused.updateDrawState(ds);
				ds.setColor(colorDefaultTextSelected);
			}
			else
			{
				bgSpan.updateDrawState(ds);
			}
		}

		@Override
		public void onClick(View widget)
		{
			if (iVisiable)
			{
				GingerEditText.this.onWordSpanClicked(this);
			}
		}

		public View getCorrectionView()
		{
			return iCorrectionView;
		}

		/**
		 * Relies on the candidate view having tagged the correction view with a CorrectionTag; any
		 * other tag fails the cast.
		 */
		public GingerCandidateViewLogic.CorrectionTag getCorrectionTag()
		{
			return (GingerCandidateViewLogic.CorrectionTag) iCorrectionView.getTag();
		}

		/**
		 * Redraws only when the state really changes, so repeated calls from show and dismiss
		 * listeners cost nothing.
		 */
		public void setFocused(boolean aFocused)
		{
			if (iFocused != aFocused)
			{
				iFocused = aFocused;
				selfRender();
			}
		}

		/**
		 * Setting the span again at its own range and flags makes the Editable report a span
		 * change, which redraws the word with the new state. start is -1 once the span has been
		 * removed, and then nothing is done.
		 */
		private void selfRender()
		{
			int start	= GingerEditText.this.getText().getSpanStart(this);
			int end		= GingerEditText.this.getText().getSpanEnd(this);
			int flags	= GingerEditText.this.getText().getSpanFlags(this);
			if (start != -1)
			{
				setSpan(this, start, end, flags);
			}
		}

		/**
		 * Only stores the flag; the span is not redrawn here.
		 */
		public void setVisiable(boolean aVisiable)
		{
			iVisiable = aVisiable;
		}
	}

	class Region
	{
		int start, end;
		public Region(int start, int end) {
			this.start	= start;
			this.end	= end;
		}
	}

	/**
	 * The candidate view logic's handle on this editor. While a highlight span exists, its range
	 * is reported as the selection, even though the real cursor has not moved. That lets
	 * setSelection(start, end) mark a region without changing the actual selection.
	 */
	public class TextContext implements GingerCandidateViewLogic.TextContextInterface
	{
		private GingerEditText iEditText;

		public TextContext(GingerEditText aEditText)
		{
			iEditText = aEditText;
		}

		@Override
		public boolean isSelectionPossible()
		{
			return true;
		}

		@Override
		public void scrollToPos(int pos)
		{
		}

		@Override
		public String getEntireText()
		{
			return GingerEditText.this.getText().toString();
		}

		@Override
		public boolean replace(int start, int end, String text)
		{
			boolean retVal = false;
			try
			{
				iEditText.getText().replace(start, end, text);
				retVal = true;
			}
			catch (Throwable e) {}
			return retVal;
		}

		@Override
		public String getCurrentApplicationPackage()
		{
			return getContext().getApplicationInfo().packageName;
		}
		
		@Override
		public void onRephraseCountChanged(int aPrevCount, int aNewCount)
		{
		}
		
		@Override
		public void openRegistrationScreen(String aRegistrationSource, Runnable aOnSuccess) {
			AppUtils.openRegisterScreen(getContext(), aRegistrationSource);
		}
		
		@Override
		public boolean isEmailSamsungEditor()
		{
			return false;
		}
		
		/**
		 * Shows a short toast only when going offline while the activity is running, and mirrors
		 * the state on the candidate view's no-connection image. Any exception is swallowed, for
		 * instance when the parent fragment or candidate view is not set yet.
		 */
		@Override
		public void onInternentConnectivityStateChanged(boolean aOnline)
		{
			try
			{
				if (iParentFragment.getMainActivity().isRunning() && !aOnline)
				{
					ToastCentered.makeText(getContext(), renlevik.games.pong.R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
				}
				viewGingerCandidate.setImageNoConnectionVisibility(!aOnline);
			}
			catch (Throwable ex)
			{	// There is nothing to do here...
			}
		}
		
		/**
		 * The highlight's start wins while one exists; otherwise this falls back to the editor's
		 * real selection start.
		 */
		@Override
		public int getSelectionStart() {
			int retVal;
			Region region	= getHighlightRegion();
			if (region != null && region.start != -1) {
				retVal	= region.start;
			} else {
				retVal	= iEditText.getSelectionStart();
			}
			return retVal;
		}

		@Override
		public int getSelectionEnd() {
			int retVal;
			Region region	= getHighlightRegion();
			if (region != null && region.end != -1) {
				retVal	= region.end;
			} else {
				retVal	= iEditText.getSelectionEnd();
			}
			return retVal;
		}

		/**
		 * Any highlight is removed, and positions past the end are clamped: pos 50 in a
		 * 20-character text places the caret at 20.
		 */
		@Override
		public void setSelection(int pos) {
			setHighlightOff();
			int i	= pos;
			if (pos > iEditText.length()) {
				i	= iEditText.length();
			}
			iEditText.setSelection(i);
		}

		/**
		 * Highlights the range instead of selecting it. The fragment's preferred colors are used
		 * when its background color is non-zero; otherwise the editor defaults apply.
		 */
		@Override
		public void setSelection(int start, int end) {
			int colorBG	= iParentFragment.getPreferedSelectionColorBG();
			int colorText	= iParentFragment.getPreferedSelectionColorText();
			if (colorBG != 0) {
				setHighlight(start, end, colorBG, colorText);
			} else {
				setHighlight(start, end, colorDefaultHighlightColor, colorDefaultTextSelected);
			}
			
		}

		@Override
		public boolean flashRegion(int aStart, int aEnd) {
			return false;
		}

		@Override
		public boolean flashRegion(int aStart, String aLenOfText) {
			return false;
		}

		/**
		 * Uses this class's own selection methods, so an active highlight counts as selecting
		 * text.
		 */
		@Override
		public boolean isSelectingText() {
			int start	= getSelectionStart();
			int end		= getSelectionEnd();
			boolean		retVal	= (start != -1 && start < end);
			return retVal;
		}
	}

	/**
	 * A background span that can also recolor text; a textColor of 0 leaves the paint's existing
	 * color.
	 */
	class HighlightColorSpan extends BackgroundColorSpan {
			int textColor;
			public HighlightColorSpan(int color, int textColor) {
				super(color);
				this.textColor	= textColor;
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				if (textColor != 0) {
					ds.setColor(textColor);
				}
			}
			
	}

	
	/**
	 * Queued on the view's message queue, so the highlight is applied on the UI thread after
	 * pending work. Text color 0 keeps the current text color.
	 */
	public void postHighlight(final int start, final int end, final int color)
	{
		
		this.post(new Runnable()
		{
			public void run()
			{
				GingerEditText.this.setHighlight(start, end, color, 0);
			}
			
		});
	}

	public void postHighlightOff()
	{
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				GingerEditText.this.setHighlightOff();
			}
		});
	}

	
	/**
	 * Removing earlier highlights first keeps at most one HighlightColorSpan in the text, which
	 * getHighlightRegion depends on.
	 */
	public void setHighlight(int start, int end, int color, int textColor) {
		setHighlightOff();
		HighlightColorSpan span	= new HighlightColorSpan(color, textColor);
		this.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	protected void setHighlightOff() {
		Editable edit		= this.getEditable();
		HighlightColorSpan spans[]	= edit.getSpans(0, edit.length(), HighlightColorSpan.class);
		if (spans != null) {
			for (HighlightColorSpan span : spans) {
				edit.removeSpan(span);
			}
		}
	}
	
	/**
	 * Takes the first HighlightColorSpan found. Because setHighlight keeps only one, that is the
	 * active highlight; null means none.
	 */
	private Region getHighlightRegion() {
		Editable edit		= this.getEditable();
		Region region;
		HighlightColorSpan spans[]	= edit.getSpans(0, edit.length(), HighlightColorSpan.class);
		if (spans != null && spans.length != 0) {
			region	= new Region(edit.getSpanStart(spans[0]), edit.getSpanEnd(spans[0]));
		} else {
			region	= null;
		}
		return region;
	}

	/**
	 * Only flips each WordSpan's flag; the new look shows when the text is next drawn.
	 */
	public void onCorrectionsBarVisiabilityChanged(boolean aVisiable)
	{
		Editable edit	= this.getEditable();
		WordSpan[] spans = edit.getSpans(0,edit.length(), WordSpan.class);
		if (spans != null && spans.length != 0)
		{
			for(WordSpan span : spans)
			{
				span.setVisiable(aVisiable);
			}
		}
	}
	
	private void cancelRunningSynonymsTask()
	{
		if (iSynonymsTask != null)
		{
			iSynonymsTask.cancel(false);
			iSynonymsTask	= null;
		}
	}
	
	/**
	 * One listener serves all three panel buttons, told apart by identity.
	 */
	@Override
	public void onClick(View aView)
	{
		if (aView == btnTranslate)
		{
			onTranslateClicked();
		}
		else if (aView == btnSynonyms)
		{
			onSynonymsClicked();
		}
		else if (aView == btnDefine)
		{
			onDefineClicked();
		}
	}
	
	void onTranslateClicked()
	{
		// Trimmed, so a selection of spaces does not open the translate screen.
		String text	= getSelectedText().trim();
		if (!Utils.isEmpty(text))
		{
			iParentFragment.getMainActivity().getMainFragment().openTranslateFragment(text, AppLogic.isOnTabletMode(getContext()));
		}
	}
	
	/**
	 * Packs the selected word, the whole text and the selection start as its index for the lookup.
	 */
	private ContextualElement getSelectedTextContextualElement()
	{
		String selectedWord			= getSelectedText();
		String wholeText			= getText().toString();
		int indexInText				= getSelectionStart();
		ContextualElement retVal	= ContextualElement.createSelectedTextContextualElement(selectedWord, wholeText, indexInText);
		return retVal;
	}

	/**
	 * Tablets open the synonyms screen directly. Phones cancel any earlier lookup, clear old
	 * results and start an async one. Loading switches to the spinner. A success with words in the
	 * first group fills the results panel. An empty result shows a toast and returns to normal. A
	 * failure is reported by the superclass and also returns to normal.
	 */
	private void onSynonymsClicked()
	{
		String word	= getSelectedText();
		if (word == null || !Utils.isEmpty(word.trim()))
		{			
			final ContextualElement contextualElement	= getSelectedTextContextualElement();
			if (AppLogic.isOnTabletMode(getContext()))
			{
				iParentFragment.getMainActivity().getMainFragment().openSynonymsFragment(contextualElement, true);
			}
			else
			{
				cancelRunningSynonymsTask();
				viewResultsContainer.removeAllViews();
				
				FavoritesWS ws				= new FavoritesWS(getContext(), iParentFragment.getMainActivity().getGingerSettings());
				iSynonymsTask				= ws.getContextualSynonymsAsync(contextualElement.word, contextualElement.sentence, contextualElement.wordIndex, new GingerWSCallbackWithErrorNotifications(getContext())
				{
					@Override
					public void onSuccess(Object aResponse)
					{
						GetSynonymsResult results	= (GetSynonymsResult)aResponse;
						String word = results.origWord;
						trackBI_AppToolsUsageSynonyms(word);
						if (results.synsByPos != null && results.synsByPos.length != 0 && results.synsByPos[0].syns != null && results.synsByPos[0].syns.length != 0)
						{
							// Stored before the words are added, so the search button refers to
							// this lookup.
							iResultsForContextualElement	= contextualElement;
							setContextualPanelMode(CONTEXTUAL_PANEL_MODE_RESULTS);
							Syns syns[] = results.synsByPos[0].syns;
							// Stops after the third child: with five synonyms, only the first
							// three appear.
							for (Syns s : syns)
							{
								View view	= createWord(s.word);
								viewResultsContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								if (viewResultsContainer.getChildCount() == 3)
									return;
							}
						}
						else
						{
							ToastCentered.makeText(getContext(), getContext().getString(R.string.no_synonyms_found), Toast.LENGTH_LONG).show();
							setContextualPanelMode(CONTEXTUAL_PANEL_MODE_NORMAL);
						}
					}
					@Override
					public void onLoad(boolean aLoading)
					{
						if (aLoading)
						{
							setContextualPanelMode(CONTEXTUAL_PANEL_MODE_LOADING);
						}
					}
					
					@Override
					public void onFailure(Throwable ex)
					{
						super.onFailure(ex);
						setContextualPanelMode(CONTEXTUAL_PANEL_MODE_NORMAL);
					}
					
					@Override
					public void onCancelled() {}
				});
			}
		}
	}

	/**
	 * Each result row carries its word as its tag. A tap replaces the selection with that word, or
	 * hides the panel when the selection is gone.
	 */
	protected View createWord(String word)
	{
		LayoutInflater inflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View view			= inflater.inflate(R.layout.page_contextual_synonyms_suggestions, null);
		TextView tv		= (TextView)view.findViewById(renlevik.games.pong.R.id.btnCorrection);
		tv.setText(word);
		view.setTag(word);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String word	= (String)v.getTag();
				if (Utils.isEmpty(getSelectedText()))
				{
					setContextualPanelMode(CONTEXTUAL_PANEL_MODE_HIDE);
				}
				else
				{
					replaceSelectedText(word);
				}
			}
		});
		return view;
	}

	/**
	 * Panel modes: hidden, buttons, spinner while a lookup runs, and lookup results.
	 */
	final int			CONTEXTUAL_PANEL_MODE_HIDE						= 0;
	final int			CONTEXTUAL_PANEL_MODE_NORMAL					= 1;
	final int			CONTEXTUAL_PANEL_MODE_LOADING					= 2;
	final int			CONTEXTUAL_PANEL_MODE_RESULTS					= 3;

	
	/**
	 * The contextual action bar is turned off first, then back on for every mode but hide. Normal
	 * and hide cancel any running synonym task; loading and results leave it running, since they
	 * are set from that task's own callbacks.
	 */
	protected void setContextualPanelMode(int mode)
	{
		showContextualActionBar(false);
		if (mode == CONTEXTUAL_PANEL_MODE_NORMAL)
		{
			showContextualActionBar(true);
			viewContextualPanel.setVisibility(View.VISIBLE);
			viewContextualResultsPanel.setVisibility(View.GONE);
			btnSearchResults.setVisibility(View.GONE);
			showProcessingIndication(false);
			cancelRunningSynonymsTask();
		}
		else if (mode == CONTEXTUAL_PANEL_MODE_LOADING)
		{
			showContextualActionBar(true);
			viewContextualPanel.setVisibility(View.GONE);
			viewContextualResultsPanel.setVisibility(View.VISIBLE);
			btnSearchResults.setVisibility(View.GONE);
			showProcessingIndication(true);
		}
		else if (mode == CONTEXTUAL_PANEL_MODE_RESULTS)
		{
			showContextualActionBar(true);
			viewContextualPanel.setVisibility(View.GONE);
			viewContextualResultsPanel.setVisibility(View.VISIBLE);
			btnSearchResults.setVisibility(View.VISIBLE);
			showProcessingIndication(false);
		}
		else if (mode == CONTEXTUAL_PANEL_MODE_HIDE)
		{
			viewContextualPanel.setVisibility(View.GONE);
			viewContextualResultsPanel.setVisibility(View.GONE);
			btnSearchResults.setVisibility(View.GONE);
			showProcessingIndication(false);
			cancelRunningSynonymsTask();
		}
	}

	private void onDefineClicked()
	{
		// Built before the emptiness check; only a non-blank trimmed selection opens the
		// dictionary screen.
		ContextualElement contextualElement	= getSelectedTextContextualElement();
		String word							= getSelectedText().trim();
		if (!Utils.isEmpty(word))
		{
			iParentFragment.getMainActivity().getMainFragment().openDictionaryFragment(contextualElement, AppLogic.isOnTabletMode(getContext()));
		}
	}
	
	/**
	 * Acts only when visibility actually changes, so repeated calls do not start a second
	 * animation loop. Showing starts a runnable that reposts itself every 375 ms, cycling through
	 * the three theme frames. Example: frame 2 at 375 ms, frame 3 at 750, frame 1 at 1125. It
	 * stops as soon as the icon is no longer visible.
	 */
	private void showProcessingIndication(boolean aShow)
	{
		int visible	= (aShow) ? View.VISIBLE : View.GONE;
		if (iconProcessing.getVisibility() != visible)
		{
			if (aShow)
			{
				iconProcessing.setVisibility(visible);
				// Frames are resolved through the current theme, so the spinner follows the active
				// theme's drawables.
				SdkThemes.SdkTheme theme	= SdkThemes.getInstance().getCurrentTheme();
				int frame1	= theme.getResourceId(renlevik.games.pong.R.drawable.ginger_sdk_cp_process_indicator_1);
				int frame2	= theme.getResourceId(renlevik.games.pong.R.drawable.ginger_sdk_cp_process_indicator_2);
				int frame3	= theme.getResourceId(renlevik.games.pong.R.drawable.ginger_sdk_cp_process_indicator_3);
				final int frames[]	= new int[] {frame1, frame2, frame3};
				final int delay	= 375;
				Runnable runnable	= new Runnable()
				{
					int frameIdx	= 1;
					public void run()
					{
						if (iconProcessing.getVisibility() == View.VISIBLE)
						{
							try
							{
								iconProcessing.setImageResource(frames[frameIdx]);
								iconProcessing.postDelayed(this, delay);
								frameIdx++;
								if (frameIdx == frames.length)
								{
									frameIdx	= 0;
								}
							}
							catch (Throwable ex)
							{
								Log.w(TAG, "Enable to load processing indicator.", ex);
							}
						}
					}
				};
				iconProcessing.postDelayed(runnable, delay);
			}
			else
			{
				iconProcessing.setVisibility(visible);
			}
		}
	}
	
	
	/**
	 * Removes the temporary highlight before the superclass saves state, so it is not carried into
	 * the saved state.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		setHighlightOff();
		return super.onSaveInstanceState();
	}
	
    /**
     * Reads the keyboard locale from the current input method subtype on Honeycomb and later,
     * keeping "unknown" if that fails or is empty. It then sends an AppToolsUsage event with the
     * tool, location, locale and word. Any failure is only logged.
     */
    @SuppressLint("NewApi")
	private void trackBI_AppToolsUsageSynonyms(String aReplacedWord) {
        try {
            String kbLocale = "unknown";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
				try 
				{
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					InputMethodSubtype ims = imm.getCurrentInputMethodSubtype ();
					String locale = ims.getLocale();
					if (Utils.hasContent(locale))
						kbLocale	= locale; 
				} catch (Throwable t) {}
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("tool", "Synonyms");
            params.put("location", "contextMenu");
            params.put("OriginalLanguage", kbLocale);
            params.put("TextReplaced", aReplacedWord);
            BI.getInstance().sendEvent("AppToolsUsage", "1.0", params);
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to generate BI event for AppToolsUsage Editor !", ex);
        }
	}
    
    
    // true only while the text is being set via setText
    private boolean	iTextUpdatedViaSetText	= false;
    /**
     * The flag is raised only for the span of super.setText. Callbacks that run synchronously
     * inside it, such as onTextChanged or text watchers, can use isTextUpdatedViaSetText to tell a
     * programmatic change from typing.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
    	iTextUpdatedViaSetText	= true;
    	super.setText(text, type);
    	iTextUpdatedViaSetText	= false;
    }
    
    public boolean isTextUpdatedViaSetText() {
		return iTextUpdatedViaSetText;
	}
    
    
	/**
	 * Wraps Editable.setSpan so a bad range, such as stale offsets after an edit, is logged
	 * instead of thrown. onCorrectionAdded, setHighlight and selfRender all rely on this.
	 */
	public void setSpan(Object what, int start, int end, int flags) {
		try {
			getText().setSpan(what, start, end, flags);
		} catch (Throwable ex) {
			Log.w(TAG, "unable to set span in the editor !", ex);
		}
	}
	
	/**
	 * Does nothing until setParentActivity has supplied the fragment.
	 */
	private void showContextualActionBar(boolean aShow) {
		if (iParentFragment != null) {
			iParentFragment.shownContextualActionBar(aShow);
		}
	}
	
	// clamps the selection to the text length
	@Override
	public void setSelection(int index) {
		// Example: index 30 in a 12-character text puts the caret at 12.
		super.setSelection(Math.min(index, this.length()));
	}
	
	// clamps the selection end to the text length
	@Override
	public void setSelection(int start, int stop) {
		// Only the end is clamped: (3, 99) in a 10-character text selects 3 to 10.
		super.setSelection(start, Math.min(stop, this.length()));
	}
}
