/*
 * Shows a row of candidate characters in a panel and, on request, a grid of the same candidates
 * laid over the keyboard input view. setSuggestions rebuilds the row buttons through
 * createSuggestion and addSuggestion, and tapping a button passes its text to the listener via
 * commitSuggestion. The right-hand button calls the listener's onSwitchToEN when the row is empty;
 * otherwise it opens or closes the grid, which showSuggestionsAsMatrix builds from iSuggestions
 * and addToInputView attaches to the input view's parent. setInputView must be called before the
 * grid is opened, because its sizing and attachment read iInputView.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import org.draterio.pckeyboard.R;

/**
 * Serves as the click listener of the right-hand button and as the scroll callback of the grid's
 * scroller, so both events come back to this instance.
 */
public class ChineseCandidateView extends FrameLayout implements View.OnClickListener, ScrollViewEx.OnScrollChanged
{
	public final static String	TAG	= ChineseCandidateView.class.getName();
	/**
	 * Only gates the warning logged by addToInputView when the input view has no parent.
	 */
	private static boolean		DBG	= false;
	
	private Context				iContext;
	private ChineseCandidateViewListener	iListener;
	private ViewGroup					iViewPanel;
	private ViewGroup					viewSuggestionsParent;
	private View						btnRightButton;
	private View						viewRightPart;
	
	/**
	 * Last array given to setSuggestions; removeAllSuggestion resets it to null, and the
	 * right-hand button builds the grid from it.
	 */
	private String[]				iSuggestions;
	
	/**
	 * Pixels reserved at the right edge; subtracted from the grid width and used to size
	 * viewRightPart.
	 */
	private float					iRightSideMargin	= 0;
	
	private View					iInputView;
	/**
	 * The grid currently attached to the input view's parent, or null when closed; whether it is
	 * null selects the right-hand button's background and enables the scroll methods.
	 */
	private View					iSuggestionsView;
	private ScrollViewEx			iSuggestionsScroller;
	
	/**
	 * Gap applied on both sides of the grid, so each of these margins is subtracted twice from the
	 * grid's size.
	 */
	private int						iMatrixVerticalMargins;
	private int						iMatrixHorizontalMargins;
	
	private TextView				iComposingHintTextView;
	private PopupWindow				iComposingHintPopup;
	
	/**
	 * If true, a switch keyboard button will be shown on the right side of the
     * screen.
	 */
	private boolean					iShowSwitchKeyboardButton;
	
	/***
	 * Indicates if there is something out of the view's top borders
	 */
	private boolean					iHasPrev;
	/***
	 * Indicates if there is something out of the view's bottom borders
	 */
	private boolean					iHasNext;
	
	public ChineseCandidateView(Context aContext, ChineseCandidateViewListener aListener) {
		super(aContext);
		if (aContext == null)
			throw new IllegalArgumentException("aContext cannot be null !");
		
		iContext = aContext;
		iListener = aListener;
		
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LayoutInflater inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iViewPanel = (ViewGroup) inflater.inflate(R.layout.ginger_sdk_cp_chinese_panel, null);
		
		ThemeProvider.getSelectedKeyboardThemeProps(iContext);
		
		ViewUtils.setBackground(iViewPanel.findViewById(R.id.viewCandidate),
				"correction_panel_background");
		addView(iViewPanel);
		
		viewSuggestionsParent = (ViewGroup) iViewPanel.findViewById(R.id.viewSuggestionsParent);
		btnRightButton = iViewPanel.findViewById(R.id.btnRightButton);
		viewRightPart = iViewPanel.findViewById(R.id.viewRightPart);
		
		// Empties the placeholder so its child count equals the number of current candidates,
		// which addSuggestion, onClick and setRightButtonVisibilityState rely on.
		viewSuggestionsParent.removeAllViews();
		
		btnRightButton.setOnClickListener(this);
	}
	
	/**
     * @param aInputView the iInputView to set
     */
	public void setInputView(View aInputView) {
		this.iInputView = aInputView;
	}
	
	/**
	 * Clears the current suggestions and shows the new suggestions passed their
	 * string representation
	 * 
	 * @param aSuggestions
	 *            - the new suggestions
	 */
	public void setSuggestions(Character[] aSuggestions)
	{
		// A null array clears the row through the String overload instead of building an empty
		// array.
		if (aSuggestions == null) {
			setSuggestions((String[])null);
			return;
		}
		// Each Character becomes a one-character String; because String.valueOf(Object) is the
		// overload chosen for a Character argument, a null element becomes the text "null".
		String[] strings = new String[aSuggestions.length];
		for (int i = 0; i < aSuggestions.length; i++)
			strings[i] = String.valueOf(aSuggestions[i]);
		setSuggestions(strings);
	}
	
	/**
	 * Clears the current suggestions and shows the new ones
	 * 
	 * @param aSuggestions
	 *            - the new suggestions
	 */
	public void setSuggestions(String[] aSuggestions) {
		// removeAllSuggestion sets iSuggestions to null, so the new array must be stored after it;
		// an open grid is closed as well since it would still show the old candidates.
		removeAllSuggestion();
		removeSuggestionsView();
		iSuggestions = aSuggestions;
		
		if (aSuggestions != null) {
			for (int q = 0; q < aSuggestions.length; q++) {
				String suggestion = aSuggestions[q];
				View v = createSuggestion(suggestion);
				addSuggestion(v);
			}
		}
	}
	
	public String[] getCurrentSuggestions() {
		return iSuggestions;
	}
	
	/**
	 * Clears and removes any open suggestion view
	 */
	public void clearSuggestions() {
		removeAllSuggestion();
		removeSuggestionsView();
		removeComposingHintPopup();
	}
	
	/**
	 * Scrolls the opened suggestion view down a page
	 */
	public void onKeyScrollDown() {
		if (iSuggestionsView != null && iSuggestionsScroller != null) {
			// Scrolls by one page, the fixed grid height set when the grid was built; does nothing
			// while no grid is open.
			iSuggestionsScroller.smoothScrollBy(0, iSuggestionsView.getLayoutParams().height);
		}
	}
	
	/**
	 * Scrolls the opened suggestion view up a page
	 */
	public void onKeyScrollUp() {
		if (iSuggestionsView != null && iSuggestionsScroller != null) {
			iSuggestionsScroller.smoothScrollBy(0, -iSuggestionsView.getLayoutParams().height);
		}
	}
	
	/**
	 * Indicates whether using mechanisms like onKeyScrollUp method, the
     * extended suggestions view can scroll up
	 */
	public boolean canScrollUp() {
		// True only when the grid is open and scrolled away from its top.
		return iSuggestionsView != null &&
				iSuggestionsScroller != null &&
				iSuggestionsScroller.getScrollY() > 0;
	}
	
	/**
	 * Indicates whether using mechanisms like onKeyScrollDown method, the
     * extended suggestions view can scroll down
	 */
	public boolean canScrollDown() {
		boolean retVal = false;
		if (iSuggestionsView != null &&
				iSuggestionsScroller != null &&
				iSuggestionsScroller.getChildCount() != 0) {
			
			final View c = iSuggestionsScroller.getChildAt(0);
			
			// A content view not yet laid out is measured with unspecified size so its full
			// content height is known.
			if (c.getMeasuredHeight() == 0) {
				c.measure(0, 0);
			}
			
			int scrollY = iSuggestionsScroller.getScrollY();
			int contentH = c.getMeasuredHeight();
			int frameH = iSuggestionsView.getLayoutParams().height;
			
			// For content 600, frame 200: scrollY 350 gives 550 < 600, so true; scrollY 400 gives
			// 600 < 600, so false.
			retVal = contentH > frameH && (scrollY + frameH < contentH);
		}
		return retVal;
	}
	
	/**
	 * A callback function registered to the suggestion view, which invoked
     * whenever the view is scrolled
	 */
	@Override
	public void onScrollChanged(int aX, int aY, int aOldX, int aOldY) {
		boolean hasPrev = canScrollUp();
		boolean hasNext = canScrollDown();
		// The listener hears only when one of the two flags changes, not on every scrolled pixel.
		if (iHasPrev != hasPrev ||
				iHasNext != hasNext) {
			iHasPrev = hasPrev;
			iHasNext = hasNext;
			if (iListener != null)
				iListener.canScrollStateChanged();
		}
	}
	
	/**
	 * Add new suggestion view at the end of the suggestions places-holder
	 * 
	 * @param aView
	 *            - the view to add
	 */
	private void addSuggestion(View aView) {
		int count1 = viewSuggestionsParent.getChildCount();
		
		viewSuggestionsParent.addView(aView);
		
		int count2 = viewSuggestionsParent.getChildCount();
		
		// Only the move from zero to one child updates the button, so adding the rest of the
		// candidates does not restyle it each time.
		if (count1 == 0 && count2 == 1) {
			setRightButtonVisibilityState();
		}
	} // addSuggestion()
	
	/**
	 * Removes existing suggestion view from the suggestions places-holder
	 * 
	 * @param aView
	 *            - the view to remove
	 */
	private void removeSuggestion(View aView) {
		int count1 = viewSuggestionsParent.getChildCount();
		
		viewSuggestionsParent.removeView(aView);
		
		int count2 = viewSuggestionsParent.getChildCount();
		
		// Mirrors addSuggestion: only the move from one child to none updates the button.
		if (count1 == 1 && count2 == 0) {
			setRightButtonVisibilityState();
		}
	} // removeSuggestion()
	
	/**
	 * Removes all current existing suggestions from the suggestions
     * places-holder
	 */
	private void removeAllSuggestion() {
		viewSuggestionsParent.removeAllViews();
		
		// Refreshes the button for the now empty row before the stored array is dropped.
		setRightButtonVisibilityState();
		iSuggestions = null;
	} // removeAllSuggestion()
	
	/**
	 * Invokes a callback method, notifying that the user had selected one of
	 * the current suggestions
	 * 
	 * @param aText
	 *            - selected suggestion
	 */
	private void commitSuggestion(String aText)
	{
		if (iListener != null)
			iListener.onCandidateSelected(aText);
	}
	
	@Override
	public void onClick(View aView)
	{
		if (aView == btnRightButton)
		{
			// The row's child count decides the action: zero means switch language, anything else
			// toggles the grid.
			int candidateCount = viewSuggestionsParent.getChildCount();
			if (candidateCount == 0)
			{
				if (iListener != null)
					iListener.onSwitchToEN();
			}
			else
			{
				/* Is there an open suggestion view? */
				if (iSuggestionsView == null)
					showSuggestionsAsMatrix(iSuggestions);
				else
					removeSuggestionsView();
				// Runs after the toggle so the background reflects whether the grid is now open.
				setRightButtonVisibilityState();
			}
		}
		
	} // onClick()
	
	private void showSuggestionsAsMatrix(String[] aSuggestions) {
		// Does nothing if a grid is already open or there are no stored candidates.
		if (iSuggestionsView == null &&
				aSuggestions != null) {
			
			LatinThemes themes = LatinThemes.getInstance();
			int letter_row_bg = themes.getCurrentTheme().getColor(R.color.ginger_kb_letter_row_bg);
			int letter_row_empty_bg = themes.getCurrentTheme().getColor(R.color.ginger_kb_letter_row_empty_bg);
			int chinese_matrix_bg = themes.getCurrentTheme().getColor(R.color.ginger_kb_chinese_matrix_bg);
			int rawHeight;
			int rawLeftSpace;
			
			// Example: keyboard 1080, right margin 120, horizontal margins 10 gives 1080 - 120 -
			// 20 = 940 pixels.
			int width = (int) (getKeyboardWidth() - iRightSideMargin - (iMatrixHorizontalMargins * 2));
			// Uses the input view height without this panel, less the vertical margins on both
			// sides.
			int height = getKeyboardHeight(false) - (iMatrixVerticalMargins * 2);
			// Portrait lays out 4 rows of at most 5 candidates; landscape uses 3 rows of at most
			// 8.
			int rawsCount = 4, colsCount = 5;
			
			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rawsCount = 3;
				colsCount = 8;
			}
			rawHeight = height/rawsCount;
			
			int seperatorHeight = Utils.getPixelsFromDps(getContext(), 2.0F);
			
			// With width 940 and 5 columns each candidate is at least 188 pixels wide, so short
			// candidates spread to fill a row.
			int minSuggestionWidth = width/colsCount;
			
			// prepare the matrix
			LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View matrix = inflater.inflate(R.layout.ginger_sdk_candidates_matrix, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.leftMargin = iMatrixHorizontalMargins;
			params.topMargin = iMatrixVerticalMargins;
			matrix.setLayoutParams(params);
			matrix.setBackgroundColor(chinese_matrix_bg);
			
			LinearLayout table = (LinearLayout) matrix.findViewById(R.id.layoutSuggestionsTable);
			table.removeAllViews();
			LinearLayout raw = null;
			rawLeftSpace = 0;
			View lastView = null;
			View newView = null;
			
			// add the candidates
			for (int i = 0; i < aSuggestions.length; i++) {
				// create the candidate view
				if (newView == null) {
					newView = createSuggestion(aSuggestions[i]);
					newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rawHeight));
					// Unspecified measurement gives the candidate's natural width.
					newView.measure(0, 0);
					// so suggestioin'll be able to grow in order to fill the matri
					if (newView.getMeasuredWidth() < minSuggestionWidth) {
						newView.getLayoutParams().width = minSuggestionWidth;
					}
				}
				// create a new raw if full
				if (raw == null ||
						raw.getChildCount() == colsCount ||
						rawLeftSpace < 1) {
					raw = new LinearLayout(getContext());
					raw.setOrientation(LinearLayout.HORIZONTAL);
					raw.setBackgroundColor(letter_row_bg);
					// Each row is its height less the separator, and the separator becomes its
					// bottom margin, so a row and its gap take rawHeight.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, rawHeight - seperatorHeight);
					raw.setLayoutParams(lp);
					lp.bottomMargin =seperatorHeight;
					raw.setPadding(0, 0, 0, 0);
					table.addView(raw);
					rawLeftSpace = width;
				}
				// check we have enough space on the matrix'
				rawLeftSpace -= (newView.getLayoutParams().width > 0) ? newView.getLayoutParams().width : newView.getMeasuredWidth();
				// An empty row always takes the candidate even if it is wider than the row.
				if (raw.getChildCount() == 0 ||
						rawLeftSpace >= 0) {
					raw.addView(newView);
					lastView = newView;
					newView = null;
				} else {
					// Retries this candidate: the last view of the full row is stretched over the
					// leftover space, and the negative rawLeftSpace forces a new row next pass.
					// Example: five 188-wide views fill 940; a sixth starts a new row.
					i--;
					if (lastView != null) {
						lastView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
					}
				}
			}// candidates
			 // maximized last in the raw
			if (lastView != null) {
				// The last view of the final row is stretched the same way.
				lastView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			// create placeholders for the empty raws
			for (int i = table.getChildCount(); i < rawsCount; i++) {
				raw = new LinearLayout(getContext());
				raw.setOrientation(LinearLayout.HORIZONTAL);
				raw.setBackgroundColor(letter_row_empty_bg);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, rawHeight - seperatorHeight);
				raw.setLayoutParams(lp);
				lp.bottomMargin =seperatorHeight;
				raw.setPadding(0, 0, 0, 0);
				table.addView(raw);
			}
			addToInputView(matrix);
		}
		
	} // showSuggestionsAsMatrix()
	
	private void addToInputView(View aView) {
		// The grid is added to the input view's parent so it overlays the keyboard; without a
		// parent it is not shown and iSuggestionsView stays null, so a later click tries again.
		if (iInputView.getParent() != null)
		{
			ViewGroup parent = (ViewGroup) iInputView.getParent();
			parent.addView(aView);
			iSuggestionsView = aView;
			iSuggestionsScroller =
					(ScrollViewEx) iSuggestionsView.findViewById(R.id.scroller);
			// Registers this view for scroll events so onScrollChanged can report scroll state
			// changes.
			iSuggestionsScroller.setOnScrollChanged(this);
			iSuggestionsView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.ginger_sdk_slide_up_in));
			iListener.onExtendedCandidateOpened();
		}
		else
		{
			if (DBG)
				Log.w(TAG, "Enable to add suggestions view due to missing parent !");
		}

	} // addToInputView()
	
	/**
	 * Removes the opened suggestions view, if there are any. Notify the listener
	 * if there was a view to remove
	 */
	private void removeSuggestionsView() {
		// The listener is told only when a grid was actually attached; the field is reset either
		// way.
		if (iSuggestionsView != null &&
				iSuggestionsView.getParent() != null)
		{
			iSuggestionsView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.ginger_sdk_slide_up_out));
			((ViewGroup) iSuggestionsView.getParent()).removeView(iSuggestionsView);
			iListener.onExtendedCandidateClosed();
		}
		iSuggestionsView = null;
		
	} // removeSuggestionsView()
	
	/**
	 * Creates a new suggestion view for the given text
	 * 
	 * @param aSuggestion
	 *            - the text to present as suggestion
     * @return a new View to be added to the suggestions place-holder
	 */
	private View createSuggestion(String aSuggestion) {
        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One button per candidate; the text is kept in the tag and read back on click, so the
        // listener gets the candidate string.
        TextView btnSuggestion = (TextView) inflater.inflate(R.layout.ginger_sdk_cp_correction_button, null);

        ViewUtils.setBackgroundStates(btnSuggestion, "correction_panel_button_normal",
                                      "correction_panel_button_pressed", null);

        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
        btnSuggestion.setTextColor(kbProps.getColor("cpTextColor"));
        btnSuggestion.setTag(aSuggestion);
        btnSuggestion.setText(aSuggestion);
        btnSuggestion.setSoundEffectsEnabled(false);
        btnSuggestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the listener is logged instead of leaving the click handler.
                try {
                    commitSuggestion((String) v.getTag());
                } catch (Throwable ex) {
                    Log.e(TAG, "Need to be fixed!", ex);
                }
            }
        });

        return btnSuggestion;
    } // createSuggestion()
	
	/**
	 * Sums this panel's height when asked and the input view's height, falling back to the
	 * measured height and then to an unspecified measurement when the view is not laid out.
	 */
	private int getKeyboardHeight(boolean aWithPanel)
	{
		int retVal = 0;
		if (aWithPanel)
			retVal += getHeight();
		int height = iInputView.getHeight();
		if (height <= 0) height = iInputView.getMeasuredHeight();
		if (height <= 0) {
			iInputView.measure(0, 0);
			height = iInputView.getMeasuredHeight();
		}
		retVal += height;
		return retVal;
	}
	
	/**
	 * Same fallback chain as getKeyboardHeight: laid-out width, then measured width, then a fresh
	 * unspecified measurement.
	 */
	private int getKeyboardWidth() {
		int width = iInputView.getWidth();
		if (width <= 0) {
			width = iInputView.getMeasuredWidth();
		}
		if (width <= 0) {
			iInputView.measure(0, 0);
			width = iInputView.getMeasuredWidth();
		}
		return width;
	}

    /**
     * Three states: no candidates with the switch flag shows the keyboard icon; no candidates
     * without it hides the button but keeps its space; candidates show the menu icon, in its
     * selected form while the grid is open.
     */
    private void setRightButtonVisibilityState() {
        LatinThemes.LatinTheme theme = LatinThemes.getInstance().getCurrentTheme();

        int suggestionsCount = viewSuggestionsParent.getChildCount();

        if (suggestionsCount == 0) {
            if (iShowSwitchKeyboardButton) {
                btnRightButton.setVisibility(View.VISIBLE);
                btnRightButton.setBackgroundResource(theme.getDrawableResId(R.drawable.ginger_kb_keyboard_btn));
            } else {
                btnRightButton.setVisibility(View.INVISIBLE);
            }
        } else {
            btnRightButton.setVisibility(View.VISIBLE);
            if (iSuggestionsView == null) {
                btnRightButton.setBackgroundResource(theme.getDrawableResId(R.drawable.ginger_kb_menu_btn));
            } else {
                btnRightButton.setBackgroundResource(theme.getDrawableResId(R.drawable.ginger_kb_menu_btn_selected));
            }
        }
    } // setRightButtonVisibilityState()
	
	public void setRightSideMargin(float aRightMargin) {
		iRightSideMargin = aRightMargin;
		if (viewRightPart != null) {
			// Both setters recompute this width so their call order does not matter. Example:
			// margin 120.4 and horizontal margins 10 give 120 - 20 = 100.
			viewRightPart.getLayoutParams().width =
					Math.round(iRightSideMargin) - iMatrixHorizontalMargins * 2;
		}

	}
	
	public void setMatrixVerticalMargins(int aVerticalMargins) {
		// Read only when a grid is built, so a change applies to the next grid opened.
		iMatrixVerticalMargins = aVerticalMargins;
	}
	
	public void setMatrixHorizontalMargins(int aHorizontalMargins) {
		iMatrixHorizontalMargins = aHorizontalMargins;
		if (viewRightPart != null) {
			viewRightPart.getLayoutParams().width =
					Math.round(iRightSideMargin) - iMatrixHorizontalMargins * 2;
		}
	}

    /**
	 * Shows the given composing text in a hint popup above the panel
	 * 
	 * @param aComposingString
	 *            the text to show
	 */
    public void setComposingHint(String aComposingString) {
        // The text view is inflated once and reused for every hint.
        if (iComposingHintTextView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iComposingHintTextView =
                    (TextView) inflater.inflate(R.layout.ginger_sdk_cp_composing_hint_text, null);
        }
        iComposingHintTextView.setText(aComposingString);
        // Measured so its height is known for placing the popup above this view.
        iComposingHintTextView.measure(0, 0);

        // The popup is created and shown once, shifted up by the text height; later calls change
        // only the text and refresh it with update().
        if (iComposingHintPopup == null) {
            iComposingHintPopup = createComposingHintPopup(iComposingHintTextView);
            Utils.fixPopupsDefaultProperties(iComposingHintPopup);
            iComposingHintPopup.showAtLocation(this,
                                               Gravity.NO_GRAVITY,
                                               0,
                                               -iComposingHintTextView.getMeasuredHeight());

        } else {
            iComposingHintPopup.update();
        }
    }

	private PopupWindow createComposingHintPopup(View contentView) {
		PopupWindow retVal = new PopupWindow(getContext().getApplicationContext());
		retVal.setBackgroundDrawable(new BitmapDrawable());
		// Neither touchable nor focusable, so the hint does not take touches or input focus away
		// from the keyboard.
		retVal.setTouchable(false);
		retVal.setFocusable(false);
		retVal.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		retVal.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		retVal.setContentView(contentView);
		return retVal;
	}

	private void removeComposingHintPopup()
	{
		if (iComposingHintPopup != null)
		{
			// Dismiss failures are ignored, and clearing the reference makes the next
			// setComposingHint create and show a new popup.
			try { iComposingHintPopup.dismiss(); } catch (Throwable ex) {}
			iComposingHintPopup = null;
		}
	}

	/**
     * @param aOn the iShowSwitchKeyboardButton to set
     */
	public void showSwitchKeyboardButton(boolean aOn) {
		iShowSwitchKeyboardButton = aOn;
        // Applies the flag right away so an empty row shows or hides the button at once.
        setRightButtonVisibilityState();
	}
	
}
