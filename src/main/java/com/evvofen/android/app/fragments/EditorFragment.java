/*
 * Runs the app's main text-editor screen: it builds or reuses the editor layout, puts an in-app
 * corrections bar and contextual panels next to a custom edit text, and keeps the text in AppData
 * across pause and resume. onCreateView and setLayout wire the views and create the keyboard
 * settings and candidate view. onResume then picks where corrections come from: a static listener
 * when InputMethodUtils.isDefault reports this keyboard as default, or the fragment's own
 * candidate view otherwise. Toolbar, action-bar and popup menus all lead to onMenuButtonSelected,
 * which copies, shares, rephrases, saves favorites, clears, reads aloud or pastes. Keyboard
 * visibility and status callbacks re-run showOrHideCorrectionBarForMode, and the rephrase popup
 * shrinks the editor's scroll view until it is dismissed.
 */
package com.evvofen.android.app.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.app.AppData;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.ui.EnableKeyboardPopupWindow;
import com.evvofen.android.app.ui.GingerCandidateViewApp;
import com.evvofen.android.app.ui.GingerEditText;
import com.evvofen.android.app.ui.KeyboardVisibilityDetector;
import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ui.CorrectionPanelPopupWindow;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.settings.GingerSettings;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;
import com.evvofen.android.internal.view.rephrase.RephraseWindow;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.draterio.pckeyboard.ginger.CombinedInputMethodService;
import org.draterio.pckeyboard.ginger.GingerLatinIMEAdapter;

public class EditorFragment extends BaseFragment implements GingerCandidateView.ImeTextContext, View.OnClickListener, KeyboardVisibilityDetector.OnKeyboardVisibilityChanged, CombinedInputMethodService.OnKeyboardStatusChangedListener
{
	private static final String			TAG								= EditorFragment.class.getSimpleName();

	private static final boolean		DBG								= false;

	/**
	 * SDK theme type saved while the candidate view is built under a different theme, so
	 * recreateCandidateView can put it back.
	 */
	private int							iCurrentTheme;

	/**
	 * Selection captured in onPause. setTxtEditorTextFromFav and isSelectingText read it later, so
	 * it reflects the last pause, not the live editor.
	 */
	private int							iSelStart;
	private int							iSelEnd;

	/**
	 * Loaded once in onCreateView. The first colours sentences being read aloud; the second is
	 * offered by getPreferedSelectionColorBG while a rephrase window is visible.
	 */
	private int							colorHighlightSST;
	private int							colorHighlightRephrase;

	/**
	 * Non-null while a rephrase window is open. onRephraseClicked refuses to open a second one,
	 * onBackPressed cancels it, and the window's dismiss listener resets it to null.
	 */
	private RephraseWindow				iRephrasePopup;

	/**
	 * Last keyboard height in pixels, recorded only when the keyboard becomes visible. It is the
	 * base height of the rephrase popup and stays 0 until the keyboard is first shown.
	 */
	private int							iLastKeyboardHeight;

	private int							maxlines;
	/**
	 * Scroll view around the editor. The height and fill-viewport fields below hold its values
	 * from before the rephrase popup shrinks it, and the resized flag tells the dismiss listener
	 * to restore them.
	 */
	private ScrollView					txtEditorSV;
	private int							txtEditorSVHeight;
	private boolean						txtEditorSVResized;
	private boolean						txtEditorSVFillViewport;

	/**
	 * Set through setOpenInEditMode and used once in onResume to force the keyboard open even on
	 * tablets, then reset to false.
	 */
	private boolean						iOpenInEditMode					= false;
	/**
	 * Copied from AppData in onResume. While true, the keyboard is not opened automatically and
	 * setUpdatedEditorText does not move the cursor; TTS end or error clears it.
	 */
	private boolean						iReadOnStartup;

	/**
	 * Time in milliseconds when the enable-keyboard popup was last dismissed.
	 */
	protected long						iDismissPopupAt;

	/**
	 * Editor text as it was before the last clear done by onNewClicked.
	 */
	private String						iUndoText						= "";

	private enum						ePosition
	{
		UP,
		DOWN
	}

	private ePosition					actionBarPosition				= ePosition.DOWN;
	private int							actionBarHeight					= 0;
	private float 						oldTouchValue 					= 0;
	private boolean						isFading 						= false;

	private GingerEditText				txtEditor;
	private View						txtEditorContainer;
	private View						btnCorrectionBarMenu;

	private GingerCandidateViewApp		viewCandidate;
	private ViewGroup					viewContextualPanel;
	private ViewGroup					viewContextualPanelResults;

	private GingerKeyboardSettings		iKeyboardSettings;

	private ViewGroup					layoutContextualBarContainer;

	/**
	 * Popup created by showEnableKeyboard. hidePopupWindows dismisses it, and its own dismiss
	 * listener sets this back to null.
	 */
	private CorrectionPanelPopupWindow	iCorrectionPanelPopupWindow;

	private ViewGroup					layoutCorrectionsBar;

	/**
	 * Boxed so that null means not yet computed. isKeyboardEnabled fills it lazily and
	 * checkForKeyboardEnabled always refreshes it from InputMethodUtils.isDefault.
	 */
	private Boolean						iIsKeyboardEnabled;

	/**
	 * Last visibility reported by the keyboard detector. showOrHideCorrectionBarForMode reads it
	 * on phones.
	 */
	private boolean						iIsKeyboardVisibile;

	/**
	 * iStartingToWrite is armed in onViewCreated and each time the keyboard appears. The first
	 * user edit after arming sends the start-writing events and disarms it.
	 */
	private boolean						iStartToRead;
	private boolean						iStartingToWrite;
	/**
	 * Kept so onSaveInstanceStateForFragment can record whether the tip dialog is showing.
	 */
	private AlertDialog					iTipDialog;
	/**
	 * Set when reading aloud starts, which hides the keyboard. The next window-focus gain on a
	 * phone clears it and skips the showKeyboard call once.
	 */
	private boolean						ignoreFocusOnceSinceTTSWasUsed	= false;

	/**
	 * Looked up again in setLayoutsTransitions and setTabletLandscapeLayout; it may be null if the
	 * layout has no editor toolbar.
	 */
	private Toolbar toolbar;
	/**
	 * Enabled state last applied by setToolBarButtons, which lets it skip the menu updates while
	 * the text stays non-blank.
	 */
	private boolean lastEnableFlag = false;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public EditorFragment()
	{
		super();
	}

	/**
	 * Hands the owning activity to BaseFragment, which exposes it as iMainActivity and
	 * getMainActivity().
	 */
	public EditorFragment(final MainActivity aMainActivity)
	{
		super(aMainActivity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getMenuResId() {
		// Tablets in landscape get the done menu; every other case gets the full editor menu.
		return isOnTabletMode() && Utils.isLandsacpeMode(iContext)  ? R.menu.done_menu : R.menu.editor_menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Registered on every onCreateView, even when the view is reused, and removed in
		// onDestroyView, so each registration has a matching removal.
		CombinedInputMethodService.addOnKeyboardStatusChangedListener(this);
		// reuseContentView returns a view kept from earlier. In that case the whole setup block is
		// skipped and the listeners already attached to it stay in place.
		View toret = reuseContentView();
		if (toret == null)
		{
			iContentView = inflater.inflate(R.layout.fragment_editor, container, false);

			layoutContextualBarContainer = (ViewGroup) findViewById(R.id.layoutContextualBarContainer);

			txtEditor = (GingerEditText) findViewById(R.id.txtEditor);
			txtEditorContainer = findViewById(R.id.txtEditorContainer);

			txtEditorSV = (ScrollView) findViewById(R.id.txtEditorScrollView);
			txtEditorSV.setSmoothScrollingEnabled(true);

			LinearLayout txtEditorLL = (LinearLayout) findViewById(R.id.txtEditorLinearLayout);
			// Tapping the empty area of the container around the text opens the keyboard for the
			// editor.
			txtEditorLL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.showKeyboard(iContext, txtEditor, true);
				}
			});

			layoutCorrectionsBar = (ViewGroup) findViewById(R.id.layoutCorrectionsBar);

			btnCorrectionBarMenu = findViewById(R.id.btnCorrectionBarMenu);
			// setLayout must run after txtEditor, txtEditorContainer, layoutCorrectionsBar,
			// btnCorrectionBarMenu and layoutContextualBarContainer are found, because it passes
			// these views on or changes them.
			setLayout();

			final Resources res = getResources();
			colorHighlightSST = res.getColor(R.color.ginger_app_editor_tts_bg_color);
			colorHighlightRephrase = res.getColor(R.color.ginger_app_editor_rephrase_bg_color);


			txtEditor.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only user edits count here. Text set through setText, for example when saved
					// text is restored, does not fire the start-writing event.
					if (!txtEditor.isTextUpdatedViaSetText() && iStartingToWrite) {
						iStartingToWrite = false;

						trackBI_startWritingGingerPage();
					}

					// When the fragment's own toolbar is on screen, its items are updated.
					// Otherwise the main action-bar menu is updated as if the editor had focus.
					if(toolbar != null && toolbar.isShown()) {
						setToolBarButtons();
					} else {
						setButtonsVisibility(true);
					}

					// On Kindle devices the tip is shown once per install. The flag is saved
					// before the dialog is posted, so further edits do not queue it again.
					if (AppLogic.isKindleDevice()) {
						if(!AppData.isAlreadyShowenEditorTipDialog(iContext)) {
							AppData.saveIsAlreadyShowenEditorTipDialog(iContext, true);
							showTipDialog();
						}
					}
				}
			});

			// While the editor has focus, its text context is registered with GingerCandidateView;
			// losing focus clears it.
			txtEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					setButtonsVisibility(hasFocus);
					if (hasFocus)
						GingerCandidateView.setOtherTextContext(txtEditor.getTextContext());
					else
						GingerCandidateView.setOtherTextContext(null);
				}
			});

			txtEditor.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// A tap stops any reading in progress and shows the cursor again, which
					// startTextToSpeech had hidden.
					shutdownSpeakAPI();
					txtEditor.setCursorVisible(true);
				}
			});

			// Any change to the text shows the favorites icon as unselected, because the text no
			// longer matches what was saved.
			txtEditor.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					updateFavoritesButtonOnToolbar(false);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			// Kept in iLayoutTransition so shownContextualActionBar can restore it after switching
			// transitions off.
			iLayoutTransition = getMainActivity().getMainFragment().getAnimationLayoutTransition(false);
			setLayoutsTransitionsForMode(iLayoutTransition);
			toret = iContentView;
		}
		return toret;
	}

	/**
	 * Tablets get animated layout changes; phones get none.
	 */
	public void setLayoutsTransitionsForMode(LayoutTransition aLayoutsTransition) {
		if (isOnTabletMode()) {
			setLayoutsTransitions(aLayoutsTransition);
		} else {
			setLayoutsTransitions(null);
		}
	}

	/**
	 * Sets one transition on the top-level containers. The corrections bar, its container and
	 * every nested group of the candidate view get a fresh transition from the main fragment, or
	 * null when the argument is null.
	 */
	public void setLayoutsTransitions(LayoutTransition layoutsTransitions) {
		LinearLayout fragmentEditorLinearContainer = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);
		RelativeLayout layoutContentParent = (RelativeLayout) findViewById(R.id.layoutContentParent);

		toolbar = (Toolbar) findViewById(R.id.editorFragmentToolbar);
		if (toolbar != null)
			toolbar.setLayoutTransition(layoutsTransitions);

		fragmentEditorLinearContainer.setLayoutTransition(layoutsTransitions);
		layoutContentParent.setLayoutTransition(layoutsTransitions);

		layoutContextualBarContainer.setLayoutTransition(layoutsTransitions);

		RelativeLayout layoutCorrectionsBar;
		LayoutTransition animationLayoutTransition = null;
		if(layoutsTransitions != null)
			animationLayoutTransition = getMainActivity().getMainFragment().getAnimationLayoutTransition(false);

		layoutCorrectionsBar = (RelativeLayout) findViewById(R.id.layoutCorrectionsBar);
		layoutCorrectionsBar.setLayoutTransition(animationLayoutTransition);

		if (viewCandidate != null)
		{
			setLayoutTransitionRecursive(animationLayoutTransition, viewCandidate);
		}

		FrameLayout layoutCorrectionsBarContainer = (FrameLayout) findViewById(R.id.layoutCorrectionsBarContainer);
		layoutCorrectionsBarContainer.setLayoutTransition(animationLayoutTransition);
	}

	/**
	 * Depth-first: the group itself first, then each child that is also a ViewGroup.
	 */
	private void setLayoutTransitionRecursive(LayoutTransition layoutsTransitions, ViewGroup view) {
		Log.d(TAG, "setLayoutTransitionRecursive() called with: " + view);
		view.setLayoutTransition(layoutsTransitions);

		for (int i = 0; i < view.getChildCount(); i++) {
			final View child = view.getChildAt(i);
			if (child instanceof ViewGroup) {
				setLayoutTransitionRecursive(layoutsTransitions, (ViewGroup) child);
			}
		}
	}

	/**
	 * Both branches hide the editor toolbar. INVISIBLE in tablet landscape keeps its space in the
	 * layout, while GONE elsewhere removes it.
	 */
	private void setTabletLandscapeLayout () {
		toolbar = (Toolbar) findViewById(R.id.editorFragmentToolbar);
		if (toolbar != null) {
			if ( isOnTabletMode() && Utils.isLandsacpeMode(iContext)) {
				toolbar.setVisibility(View.INVISIBLE);
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True while the main fragment is in side-fragment mode. It picks which popup menu the
	 * corrections-bar button inflates.
	 */
	private boolean toolbarMenuCollapsed = true;
	/**
	 * Expand and collapse are ignored while the main fragment is animating. Every other item goes
	 * to onMenuButtonSelected. The method returns false for every item.
	 */
	public boolean handleMenuClick(MenuItem item) {

		if (item.getItemId() == R.id.action_expand) {
			if (!getMainActivity().getMainFragment().isAnimationRunning()) {
				toolbarMenuCollapsed = false;
				getMainActivity().getMainFragment().setSideFragmentMode(false, true, true);
				setTabletLandscapeLayout();
				toolbar.invalidate();
			}
		} else if (item.getItemId() == R.id.action_collapse) {
			if (!getMainActivity().getMainFragment().isAnimationRunning()) {
				toolbarMenuCollapsed = true;
				getMainActivity().getMainFragment().setSideFragmentMode(true, true, true);
				setTabletLandscapeLayout();
				toolbar.invalidate();
			}
		} else {
			onMenuButtonSelected(item);
		}
		return false;
	}

	/**
	 * Only acts on a real change, so calling it again with the same value does not touch the
	 * toolbar.
	 */
	public void setToolbarIsCollapsed(boolean collapsed) {
		if (toolbarMenuCollapsed != collapsed) {
			toolbarMenuCollapsed = collapsed;
			setTabletLandscapeLayout();
		}
	}

	/**
	 * Example: typing "hi" into an empty editor gives lastEnableFlag false and current true, so
	 * the items are enabled and the flag becomes true. Typing "hi!" returns early, which also
	 * leaves the paste item as it was. Clearing the text disables the items again.
	 */
	private void setToolBarButtons() {
		if(toolbar != null && toolbar.isShown()) {
			boolean current =  (txtEditor.getText().toString().trim().length() != 0);
			if (lastEnableFlag && current)
				return;

			lastEnableFlag = current;
			toolbar.getMenu().findItem(R.id.action_share).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_copy).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_favorite).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_rephrase).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_text_reader).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_clear).setEnabled(current);
			toolbar.getMenu().findItem(R.id.action_paste).setEnabled(getTextFromClipboard().length() > 0);
			toolbar.invalidate();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CombinedInputMethodService.removeOnKeyboardStatusChangedListener(this);
		// Undoes what onCreateView, onViewCreated and setLayout set up: the keyboard status
		// listener, the editor popup, the visibility detector and the activity's settings.
		txtEditor.dismissPopup();
		getMainActivity().removeKeyboardVisibilityDetector();
		iMainActivity.setGingerSettings(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Installs a keyboard visibility detector whose callbacks arrive in
		// onKeyboardVisibilityChanged.
		getMainActivity().putKeyboardVisibilityDetector(null, this);
		iStartingToWrite = true;
		// After 250 ms the editor is opened for typing, unless a side fragment is showing or the
		// text is to be read aloud on startup.
		iContentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!iMainActivity.getMainFragment().isSideFragmentShowing() && !iReadOnStartup)
					handleOpenInEditMode();
			}
		}, 250);

	}

	/**
	 * Focus is requested at once. The keyboard follows 200 ms later and only if the fragment is
	 * still attached.
	 */
	private void handleOpenInEditMode() {
		if (txtEditor != null)
		{
			txtEditor.requestFocus();
			txtEditor.setCursorVisible(true);
			txtEditor.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isAdded()) {
						Utils.showKeyboard(iContext, txtEditor, false);
					}
				}
			}, 200);
		}
	}

	/**
	 * Resets the favorites icon and flag first. Items are enabled when the trimmed text is
	 * non-empty and either the editor has focus or the device is a phone. Example: on a tablet
	 * with text "abc" and focus lost, all items are disabled.
	 */
	private void setButtonsVisibility(boolean aFocus)
	{
		updateFavoritesButtonOnToolbar(false);
		isTextBeenAddedToFavorites = false;
		MenuItem btnShare = null;
		MenuItem btnRephraseMenu = null;
		MenuItem btnFavoritesMenu = null;
		MenuItem btnTextToSpeech = null;
		MenuItem btnTextReader = null;
		MenuItem btnABCopy = null;
		MenuItem btnABClear = null;
		Menu menu = iMainActivity.getMainFragment().getMenu();
		if (menu != null)
		{
			btnShare = menu.findItem(R.id.action_share);
			btnRephraseMenu = menu.findItem(R.id.action_rephrase);
			btnFavoritesMenu = menu.findItem(R.id.action_favorite);
			btnTextToSpeech = menu.findItem(R.id.action_text_reader);
			btnTextReader = menu.findItem(R.id.action_text_reader);
			btnABCopy = menu.findItem(R.id.action_copy);
			btnABClear = menu.findItem(R.id.action_clear);

		}

		if (txtEditor.getText().toString().trim().length() != 0 && (aFocus || !isOnTabletMode()))
		{
			if (btnTextToSpeech != null)
				btnTextToSpeech.setEnabled(true);
			if (btnShare != null)
				btnShare.setEnabled(true);
			if (btnRephraseMenu != null)
				btnRephraseMenu.setEnabled(true);
			if (btnFavoritesMenu != null)
				btnFavoritesMenu.setEnabled(true);
			if (btnTextReader != null)
				btnTextReader.setEnabled(true);
			if (btnABCopy != null)
				btnABCopy.setEnabled(true);

			if (btnABClear != null)
				btnABClear.setEnabled(true);

		} else
		{
			if (btnShare != null)
				btnShare.setEnabled(false);
			if (btnRephraseMenu != null)
				btnRephraseMenu.setEnabled(false);
			if (btnFavoritesMenu != null)
				btnFavoritesMenu.setEnabled(false);
			if (btnTextReader != null) {
				btnTextReader.setEnabled(false);
			}

			if (btnABCopy != null)
				btnABCopy.setEnabled(false);

			if (btnABClear != null)
			{
				btnABClear.setEnabled(false);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Undoes onStart's broadcast registration and detaches the static corrections listener set
		// in onResume.
		BroadcastUtils.unregisterLocal(iContext, iBroadcastReceiver);
		GingerCandidateViewLogic.setStaticCorrectionsUpdateListener(null);
		if(isOnTabletMode()) {
			getMainActivity().getMainFragment().hideKeyboard();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		BroadcastUtils.registerToOpenRephraseDialog(iContext, iBroadcastReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Utils.forcePortraitOnMobileNotPhablet(this.getActivity(), true);

		setTabletLandscapeLayout();
		// Read before the keyboard decision below, which skips opening the keyboard while reading
		// on startup.
		iReadOnStartup = AppData.getInstance().getStartReadOn();
		checkForKeyboardEnabled();
		// Corrections reach the editor from one source at a time: the static listener when this
		// keyboard is default, otherwise the fragment's own candidate view.
		if (isKeyboardEnabled())
		{
			if (viewCandidate != null)
			{
				viewCandidate.getLogic().setCorrectionsUpdateListener(null);

			}
			GingerCandidateViewLogic.setStaticCorrectionsUpdateListener(txtEditor);
		}
		else
		{
			if (viewCandidate != null)
			{
				viewCandidate.getLogic().setCorrectionsUpdateListener(txtEditor);
			}
			GingerCandidateViewLogic.setStaticCorrectionsUpdateListener(null);
		}

		setTxtEditorTextFromFav();
		setButtonsVisibility(true);

		// Favorites state saved in onPause; the selected icon goes on the toolbar's first menu
		// item.
		isTextBeenAddedToFavorites = AppData.getInstance().getIsSavedToFavorites();
		if (isTextBeenAddedToFavorites && toolbar != null && toolbar.isShown()) {
			toolbar.getMenu().getItem(0).setIcon(iContext.getResources().getDrawable(R.drawable.favorite_btn_selected));
		}

		// A pending read-aloud request wins over opening the keyboard. It starts at offset 0, and
		// the flag is cleared so it happens once.
		if (AppData.getInstance().getStartReadOn())
		{
			startTextToSpeech(0);
			AppData.getInstance().setStartReadOn(false);
		}
		else
		{
			// If an intro screen was opened, the keyboard stays closed.
			boolean opened = iMainActivity.openNextFTUE();
			if (!iReadOnStartup && !opened)
			{
				showKeyboard(iOpenInEditMode);
			}
			iOpenInEditMode = false;
			if (toolbar != null)
				toolbar.invalidate();
		}

	}

	/**
	 * Empty input is ignored. When nothing is saved the new text replaces it right away; otherwise
	 * the discard dialog asks first, and No only saves the current data.
	 */
	public void setTxtEditorTextFromSmartBarOpen(final String newText)
	{
		if (!Utils.isEmpty(newText))
		{
			Runnable onYes = new Runnable()
			{
				@Override
				public void run()
				{
					AppData.getInstance().setCurrentText(newText);
					AppData.getInstance().save(iContext);
					setUpdatedEditorText(false);

					if (!iMainActivity.getMainFragment().isSideFragmentShowing())
						handleOpenInEditMode();
				}
			};

			Runnable onNo = new Runnable()
			{
				@Override
				public void run()
				{
					AppData.getInstance().save(iContext);
				}
			};

			if (Utils.isEmpty(AppData.getInstance().getCurrentText()))
				onYes.run();
			else
				runDoCleanDialog(onYes, onNo);
		}
	}

	/**
	 * Focus is requested at once. The keyboard opens 250 ms later only if the fragment is still
	 * attached and either showing is forced or the device is a phone.
	 */
	private void showKeyboard(final boolean aAlwaysShow)
	{
		txtEditor.requestFocus();

		txtEditor.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isAdded() && getMainActivity() != null && (aAlwaysShow || (!isOnTabletMode())))
				{
					Utils.showKeyboard(iContext, txtEditor, false);
				}
			}
		}, 250);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// On tablets the whole callback is ignored, including the super call.
		if (!isOnTabletMode())
		{
			super.onWindowFocusChanged(hasFocus);

			setButtonsVisibility(hasFocus);

			if (hasFocus)
			{
				if (txtEditor != null)
				{
					GingerCandidateView.setOtherTextContext(txtEditor.getTextContext());
					if (ignoreFocusOnceSinceTTSWasUsed)
					{
						ignoreFocusOnceSinceTTSWasUsed = false;
					}
					else
					{
						showKeyboard(true);
					}
				}
				// Re-reads whether this keyboard is default 250 ms after focus returns, then
				// updates the corrections bar and input type.
				if (isContentViewCreated())
					iContentView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							checkForKeyboardEnabled();
						}
					}, 250);
			}
			else
			{
				GingerCandidateView.setOtherTextContext(null);
				hidePopupWindows();
				if (iRephrasePopup != null)
				{
					iRephrasePopup.cancel();
				}
			}
		}
	}

	/**
	 * Lazy: computed on first use and then cached until checkForKeyboardEnabled refreshes it.
	 */
	public boolean isKeyboardEnabled()
	{
		if (iIsKeyboardEnabled == null)
		{
			iIsKeyboardEnabled = InputMethodUtils.isDefault(getMainActivity());
		}

		return iIsKeyboardEnabled;
	}

	private void checkForKeyboardEnabled()
	{

		// The cached value is refreshed first because the two calls below both read it through
		// isKeyboardEnabled.
		iIsKeyboardEnabled = InputMethodUtils.isDefault(getMainActivity());

		showOrHideCorrectionBarForMode();

		setKeyboardInputType();

	}

	/**
	 * When this keyboard is default, the editor also asks for no suggestions; otherwise it stays
	 * plain multi-line text with sentence capitals.
	 */
	private void setKeyboardInputType()
	{
		if (txtEditor != null) {
			final int defaultType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			if (isKeyboardEnabled()) {
				txtEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				txtEditor.setInputType(defaultType);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Text and favorites state are saved here so onResume and setTxtEditorTextFromFav can
		// restore them.
		AppData.getInstance().setCurrentText(getText());
		AppData.getInstance().save(iContext);
		AppData.getInstance().setIsSavedToFavorites(isTextBeenAddedToFavorites);

		iSelStart = txtEditor.getSelectionStart();
		iSelEnd = txtEditor.getSelectionEnd();
	}

	@Override
	public boolean onBackPressed()
	{
		boolean toret;
		// Back closes an open rephrase window and is consumed; otherwise BaseFragment decides.
		if (iRephrasePopup != null)
		{
			iRephrasePopup.cancel();
			toret = true;
		}
		else
			toret = super.onBackPressed();
		return toret;
	}

	private void setLayout()
	{

		final GingerSettings settings = iMainActivity.getGingerSettings();

		iKeyboardSettings = new GingerKeyboardSettings();
		// The keyboard settings copy the API key and language from the activity's settings and
		// then replace them in the activity; onDestroyView later sets them to null.
		iKeyboardSettings.setApiKey(iMainActivity.getGingerSettings().getApiKey());
		iKeyboardSettings.setLanguage(iMainActivity.getGingerSettings().getLanguage());
		iKeyboardSettings.setInputView(txtEditor);
		// With no input method service, the settings serve the in-app editor and not the system
		// keyboard.
		iKeyboardSettings.setInputMethodService(null);

		iKeyboardSettings.setImeTextContext(this);

		iMainActivity.setGingerSettings(iKeyboardSettings);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewContextualPanel = (ViewGroup) inflater.inflate(R.layout.panel_contextual_text_options, null);
		viewContextualPanelResults = (ViewGroup) inflater.inflate(R.layout.panel_contextual_results, null);

		recreateCandidateView();

		txtEditor.setContexualPanelResultsView(viewContextualPanelResults);
		txtEditor.setContexualPanelView(viewContextualPanel);
		txtEditor.setParentActivity(this);

		// The panels are inserted at indexes 1 and 2, so the container must already hold at least
		// one child from the layout, or ViewGroup.addView throws.
		layoutContextualBarContainer.addView(viewContextualPanel, 1);
		layoutContextualBarContainer.addView(viewContextualPanelResults, 2);

		viewContextualPanelResults.setVisibility(View.INVISIBLE);

		showOrHideCorrectionBarForMode();
	}

	/**
	 * Destroys any previous candidate view, builds a new one and adds it to the corrections bar
	 * container, hidden during voice search. On tablets it also moves the editor to the bottom,
	 * the bar to the top, and shows the bar's menu button.
	 */
	private void recreateCandidateView()
	{
		if (viewCandidate != null)
		{
			viewCandidate.onDestoryCandidatesView();
			viewCandidate = null;
		}

		// the candidate view is built with theme type 5, then the previous theme is restored
		iCurrentTheme = SdkThemes.getInstance().getCurrentTheme().getType();
		SdkThemes.getInstance().setCurrentTheme(5);

		viewCandidate = new GingerCandidateViewApp(iContext, iKeyboardSettings, getMainActivity(), txtEditor.getTextContext(), null);
		viewCandidate.setVisibility(InputMethodUtils.isOnVoiceSearch(iContext) ? View.GONE : View.VISIBLE);

		txtEditor.setGingerCandidateView(viewCandidate);

		((ViewGroup) layoutCorrectionsBar.findViewById(R.id.layoutCorrectionsBarContainer)).addView(viewCandidate);

		SdkThemes.getInstance().setCurrentTheme(iCurrentTheme);

		if (isOnTabletMode())
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtEditorContainer.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			txtEditorContainer.setLayoutParams(params);

			RelativeLayout.LayoutParams correctionsParams = (RelativeLayout.LayoutParams) layoutCorrectionsBar.getLayoutParams();
			correctionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			correctionsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			layoutCorrectionsBar.setLayoutParams(correctionsParams);

			btnCorrectionBarMenu.setVisibility(View.VISIBLE);
			btnCorrectionBarMenu.setOnClickListener(iOnCorrectionBarMenuClick);

		}
	}

	/**
	 * Hides the keyboard and shows a popup menu chosen by the collapsed state. Its items get the
	 * same enabled states as the options menu and go to handleMenuClick.
	 */
	View.OnClickListener iOnCorrectionBarMenuClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			getMainActivity().getMainFragment().hideKeyboard();
			PopupMenu popupMenu = new PopupMenu(iContext, v);
			popupMenu.setOnMenuItemClickListener(menuPopUp);
			popupMenu.inflate(toolbarMenuCollapsed ? R.menu.editor_fragment_inner_menu_correction_bar_collapsed : R.menu.editor_fragment_inner_menu_correction_bar_expanded);
			prepareMenuActions(popupMenu.getMenu());
			popupMenu.show();
		}
	};

	PopupMenu.OnMenuItemClickListener menuPopUp = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return handleMenuClick(item);
		}
	};

	@Override
	public String getInputLocale(InputMethodService aService)
	{
		// Null when the keyboard adapter has no instance.
		return GingerLatinIMEAdapter.getInstance() != null ? GingerLatinIMEAdapter.getInstance().getCurrentLanguage() : null;
	}

	/**
	 * The ImeTextContext callbacks with empty bodies or fixed results do nothing in this in-app
	 * editor.
	 */
	@Override
	public void setRephraseButtonState(boolean aEnable, boolean aDisableRephraseWithGrayButton)
	{
	}

	@Override
	public void openRegistrationScreen(String aRegistrationSource, Runnable aOnSuccess)
	{
	}

	@Override
	public void setCandidatesViewShownForGinger(boolean shown)
	{
	}

	@Override
	public String getComposingText()
	{
		return GingerLatinIMEAdapter.getInstance() != null ? GingerLatinIMEAdapter.getInstance().getComposingText():null;
	}

	@Override
	public void setComposingText(String aComposingContext, String aComposingText)
	{
		if (GingerLatinIMEAdapter.getInstance() != null)
			GingerLatinIMEAdapter.getInstance().setComposingText(aComposingContext, aComposingText);
	}

	@Override
	public void openRephrase()
	{
	}

	@Override
	public void openGingerZone()
	{
	}

	@Override
	public String getDefaultToken()
	{
		return null;
	}

	@Override
	public int getLastKeyPressed()
	{
		return -1;
	}

	@Override
	public String getEditorId()
	{
		return "";
	}

	/**
	 * Both report whether a candidate view exists, not whether a keyboard is actually on screen.
	 */
	@Override
	public boolean isKeyboardShown()
	{
		return viewCandidate != null;
	}

	@Override
	public boolean isCandidateShown()
	{
		return viewCandidate != null;
	}

	@Override
	public void refreshEmojiRecents()
	{

	}

	@Override
	public void onClick(View aButton)
	{

	}

	/**
	 * The state is stored first because showOrHideCorrectionBarForMode reads it. Showing records
	 * the height, re-arms the start-writing event and stops reading; hiding dismisses the popup.
	 */
	@Override
	public void onKeyboardVisibilityChanged(boolean aVisible, int aKeyboardHeight)
	{
		iIsKeyboardVisibile = aVisible;
		getMainActivity().onKeyboardShown(aVisible);

		showOrHideCorrectionBarForMode();

		if (aVisible)
		{
			iLastKeyboardHeight = aKeyboardHeight;

			iStartingToWrite = true;

			txtEditor.setCursorVisible(true);

			showFTUE();
			shutdownSpeakAPI();
		}
		else
		{
			hidePopupWindows();
		}
	}

	/**
	 * Clearing the favorite id makes the next save add a new favorite, and prepareMenuActions
	 * titles it "Add Favorite".
	 */
	private void onNewClicked()
	{
		AppData.getInstance().setCurrentFavoriteId("");
		isTextBeenAddedToFavorites = false;
		iUndoText = txtEditor.getText().toString();

		cleanText();
	}

	/**
	 * Yes reloads the AppData text into the editor, optionally clearing the ignore list, and saves
	 * it; No opens the favorites list.
	 */
	private void cleanTextWithPrompt(final boolean aClearIgnoreList)
	{
		Runnable onYes = new Runnable()
		{
			@Override
			public void run()
			{
				setUpdatedEditorText(aClearIgnoreList);
				AppData.getInstance().setCurrentText(getText());
				AppData.getInstance().save(iContext);

				if (!iMainActivity.getMainFragment().isSideFragmentShowing())
					handleOpenInEditMode();
			}
		};

		Runnable onNo = new Runnable()
		{
			@Override
			public void run()
			{
				iMainActivity.getMainFragment().openDictionaryFavorits(false);
			}
		};

		runDoCleanDialog(onYes, onNo);
	}

	/**
	 * No runs its action after 200 ms on the main looper; Yes runs it at once inside the click
	 * handler.
	 */
	private void runDoCleanDialog(final Runnable yes, final Runnable no)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
		builder.setMessage(R.string.discard_message_alert);
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Handler mainHandler = new Handler(iContext.getMainLooper());

				Runnable myRunnable = no;
				mainHandler.postDelayed(myRunnable, 200);
			}
		});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				yes.run();
			}
		});
		builder.create().show();
	}

	/**
	 * Because this uses setText, the watchers run but the start-writing event does not fire.
	 */
	private void cleanText()
	{

		txtEditor.setText("");
		AppData.getInstance().setCurrentText("");
		AppData.getInstance().save(iContext);
	}

	private boolean isTextBeenAddedToFavorites = false;

	/**
	 * Needs non-empty text, a favorite not already added, and a network connection. The current
	 * favorite id is passed along, so it is empty after a clear. On success the flag is set and
	 * the icon shows selected.
	 */
	private void onFavoritesClicked() {

		if (!isEmpty() && !isTextBeenAddedToFavorites) {
			if (!NetworkUtils.isConnected(iContext)) {
				ToastCentered.makeText(iContext, renlevik.games.pong.R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
				return;
			} else {

				String currentFavoriteID = AppData.getInstance().getCurrentFavoriteId();
				AppLogic.getInstance().addToFavorites(getMainActivity(),
						null,
						getText().trim(),
						"editor",
						"EditorRibbon",
						currentFavoriteID,
						new Runnable() {
							@Override
							public void run() {

								isTextBeenAddedToFavorites = true;
								EditorFragment.this.updateFavoritesButtonOnToolbar(true);
							}
						});
			}
		}
	}

	/**
	 * Does nothing when the favorite is not saved and no selection is asked for. Example: with the
	 * flag true, calling it with false clears the flag and shows the unselected icon on the
	 * toolbar's first item, or on the action bar's favorite item.
	 */
	private void updateFavoritesButtonOnToolbar(boolean isSelected) {
		if (isTextBeenAddedToFavorites || isSelected) {
			isTextBeenAddedToFavorites = isSelected;
			if (toolbar != null && toolbar.isShown()) {
				MenuItem favoritesItem = toolbar.getMenu().getItem(0);
				if (favoritesItem != null)
					favoritesItem.setIcon(iContext.getResources().getDrawable(isSelected ? R.drawable.favorite_btn_selected : R.drawable.editor_toolbar_btn_favorite));
			} else {
				Menu actionbarMenu = getMainActivity().getMainFragment().getMenu();
				if (actionbarMenu != null) {
					MenuItem favoritesItem = actionbarMenu.findItem(R.id.action_favorite);
					if (favoritesItem != null)
						favoritesItem.setIcon(isSelected ? R.drawable.fav_btn_light_pressed : R.drawable.btn_favorites_action_bar);
				}
			}
		}
	}

	private void onRephraseClicked()
	{
		// Checked in this order: network, empty text, then an already open window.
		if (!NetworkUtils.isConnected(iContext))
		{
			ToastCentered.makeText(iContext, renlevik.games.pong.R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		if (isEmpty())
			return;
		if (iRephrasePopup != null)
			return;
		int start = txtEditor.getTextContext().getSelectionStart();
		int end = txtEditor.getTextContext().getSelectionEnd();
		// Normalises a backward selection, for example 8..3 becomes 3..8, so substring gets the
		// lower bound first.
		if (start > end)
		{
			int temp = start;
			start = end;
			end = temp;
		}

		boolean textSelected = false;
		String currText = getText();
		if (start < end)
		{
			try
			{
				// If substring fails, the whole text is used and textSelected stays false.
				currText = currText.substring(start, end);
				textSelected = true;
			}
			catch (Throwable e)
			{
				// ignore
			}
		}

		if (currText == null || currText.length() == 0)
			return;

		// On phones with the bar tied to the keyboard, the bar is hidden while the rephrase window
		// is open.
		if (!isCorrectionBarShownAlways() && isCorrectionBarShownUponKeyboardShown())
			setCorrectionsBarVisible(false);
		String[] allSentences = GingerTextUtils.splitToSentencesForRephrase(currText);
		Vector<GingerTextUtils.SentenceInfo> vec = GingerTextUtils.getTrimmedSentences(allSentences);
		final GingerTextUtils.SentenceInfo[] sentences = new GingerTextUtils.SentenceInfo[vec.size()];
		vec.toArray(sentences);
		if (sentences == null || sentences.length == 0)
			return;

		// The window starts at the cursor; with no cursor (-1) it starts at offset 0.
		int currPos = txtEditor.getTextContext().getSelectionStart();
		if (currPos == -1)
			currPos = 0;

		final RephraseWindow.RephraseWindowInfo info = new RephraseWindow.RephraseWindowInfo(sentences, currPos);
		info.useCachedSentencesOnly = false;
		if (textSelected)
		{
			info.selectedText = textSelected;
			info.selectedTextStartingPosition = start;
		}

		iRephrasePopup = createRephraseWindow(iContext, findViewById(R.id.layoutContentParent), iMainActivity.getGingerSettings(), info);
		iRephrasePopup.start();
	}

	/**
	 * A start of -1 means the current cursor or selection. A cursor at the very end restarts from
	 * 0, so reading the whole text again works.
	 */
	private void startTextToSpeech(int aStartFrom)
	{
		if (!isEmpty())
		{
			ignoreFocusOnceSinceTTSWasUsed = true;
			txtEditor.setCursorVisible(false);

			getMainActivity().getMainFragment().hideKeyboard();

			int start = aStartFrom;
			if (start == -1)
			{
				start = Math.min(txtEditor.getSelectionStart(), txtEditor.getSelectionEnd());
				if (start == -1)
					start = 0;

				if (start == getText().length())
					start = 0;
			}

			// A start inside a word moves back to just after the previous end-of-word character,
			// so reading begins at a word's first character.
			if (!GingerTextUtils.isEOWChar(getText().charAt(start)))
			{
				while (start > 0 && !GingerTextUtils.isEOWChar(getText().charAt(start - 1)))
					start--;
			}

			String textToSpeech;
			if (txtEditor.hasSelection())
			{
				int end = Math.max(txtEditor.getSelectionStart(), txtEditor.getSelectionEnd());
				textToSpeech = getText().substring(start, end);
			}
			else
			{
				textToSpeech = getText().substring(start);
			}
			String trimmedText = textToSpeech.trim();
			// If the first non-blank character is above 0xFF, outside the Latin-1 range, an error
			// toast is shown instead of reading.
			if (trimmedText.length() > 0 && trimmedText.charAt(0) > 0xFF)
			{
				ToastCentered.makeText(iContext, R.string.error_message_tts_not_supported_language, Toast.LENGTH_LONG).show();
			}
			else
			{
				speakOut(textToSpeech, start);
			}
		}
	}

	/**
	 * Returns an empty string before the editor exists, so isEmpty is true then.
	 */
	private String getText()
	{
		return txtEditor != null ? txtEditor.getText().toString() : "";
	}

	private boolean isEmpty()
	{
		return Utils.isEmpty(getText());
	}

	/**
	 * Scrolls the sentence into view. Example: scrollY 100, content height 400 and sentence bottom
	 * 560 give offsetY 60, so it scrolls down by 60. If the sentence top is above the visible
	 * area, it scrolls to that top instead.
	 */
	@Override
	public void onTTSStartSentense(GingerTextUtils.SentenceInfo aSentence)
	{
		{

			final Layout layout = txtEditor.getLayout();
			if (layout != null)
			{
				final int lineTop = layout.getLineTop(layout.getLineForOffset(aSentence.getStart()));
				int lineBottom = layout.getLineBottom(layout.getLineForOffset(aSentence.getEnd()));

				int y = txtEditor.getScrollY();

				int contentHeight = txtEditor.getHeight() - (txtEditor.getPaddingTop() + txtEditor.getPaddingBottom());
				int offsetY = lineBottom - (y + contentHeight);

				if (offsetY > 0)
				{
					txtEditor.scrollBy(0, offsetY);
				}
				else if (lineTop < y)
				{
					txtEditor.scrollTo(0, lineTop);
				}
			}
		}

		txtEditor.postHighlight(aSentence.getStart(), aSentence.getEnd(), colorHighlightSST);
	}

	@Override
	public void onTTSEndSentense(GingerTextUtils.SentenceInfo aSentence)
	{
		txtEditor.postHighlightOff();
	}

	@Override
	public void onTTSErrorSentense(GingerTextUtils.SentenceInfo s)
	{
		txtEditor.postHighlightOff();

		// A failed or finished reading ends the read-on-startup state, so later resumes behave
		// normally.
		iReadOnStartup = false;
	}

	@Override
	public void onTTSEndText()
	{
		txtEditor.postHighlightOff();

		iReadOnStartup = false;
	}

	private RephraseWindow createRephraseWindow(final Context aContext, final View aAnchor, final GingerSettings aSettings, final RephraseWindow.RephraseWindowInfo info)
	{

		final KBThemeProps currTheme = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

		boolean kbPropsCreated = false;
		KBThemeProps kb;
		// The popup always uses the page theme. If another theme is selected, a temporary props
		// object is made and released on dismiss.
		if (!currTheme.getThemeID().equals("com.evvofen.keyboard.theme.ginger_page"))
		{
			kb = new KBThemeProps("com.evvofen.keyboard.theme.ginger_page", getContext(), "theme_root_folder", true);

			kbPropsCreated = true;
		}
		else
		{
			kb = currTheme;
		}

		final KBThemeProps props = kb;
		final boolean propsCreated = kbPropsCreated;

		// These callbacks let the window read the editor text and cursor and write accepted
		// replacements straight into the editor.
		final RephraseWindow pw = new RephraseWindow(aContext, aSettings, txtEditor.getTextContext(), info, getMainActivity(), new RephraseWindow.RephraseWindowInterface()
		{

			@Override
			public String getEntireText()
			{
				return txtEditor.getText().toString();
			}

			@Override
			public int inquireCursorPos()
			{
				return txtEditor.getSelectionStart();
			}

			@Override
			public void replace(int start, int end, String text)
			{
				txtEditor.getText().replace(start, end, text);
			}
		});

		pw.setSepcificTheme(props);
		pw.setBackgroundDrawable(new ColorDrawable(iContentView.getResources().getColor(R.color.rephrase_window_bottom_color)));
		pw.setTouchable(true);
		pw.setFocusable(false);
		pw.setOutsideTouchable(true);

		// A touch outside the window cancels it and is consumed.
		pw.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					pw.cancel();

					return true;
				}

				return false;
			}
		});

		pw.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss()
			{
				// Corrections are refreshed only when at least one rephrase was accepted. The
				// scroll view gets back the height and fill-viewport saved below.
				if (iRephrasePopup != null)
				{
					if (viewCandidate != null && iRephrasePopup.getRephraseSelectedCount() > 0)
						viewCandidate.getLogic().refreshCorrections();

					iRephrasePopup = null;
				}

				if (propsCreated)
					props.release();

				if (txtEditorSV != null && txtEditorSVResized)
				{

					txtEditorSV.setFillViewport(txtEditorSVFillViewport);
					txtEditorSV.getLayoutParams().height = txtEditorSVHeight;
					txtEditorSV.requestLayout();
				}
				txtEditorSVResized = false;
			}
		});

		int height = 0;
		pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);

		// Example: keyboard height 800, screen height 1920 and fragment bottom at 1800 give yDiff
		// 120, popup height 680 and y = 1120, so the popup's bottom lines up with the fragment's
		// bottom.
		int picHeight = 0;
		if (iLastKeyboardHeight > 0)
			picHeight = iLastKeyboardHeight;

		pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		pw.setHeight(picHeight + height);

		LayoutInflater inflate = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflate.inflate(renlevik.games.pong.R.layout.ginger_sdk_rephrase_popup, null);

		int editorFragmentWidth = getView().getWidth();
		pw.setWidth(editorFragmentWidth);

		int[] xy = new int[2];
		getView().getLocationInWindow(xy);
		int x = xy[0];
		int viewBottom = xy[1] + getView().getHeight();
		int yDiff = getScreenSize().y - viewBottom;

		pw.setHeight(picHeight - yDiff + height);

		int y;
		y = viewBottom - pw.getHeight();

		// The scroll view shrinks by the popup height plus 8 dp, so the text stays visible above
		// the popup until dismiss restores it.
		txtEditorSVHeight = txtEditorSV.getHeight();
		txtEditorSV.getLayoutParams().height = txtEditorSVHeight - pw.getHeight() - Utils.getPixelsFromDps(getContext(), 8.0F);
		txtEditorSVFillViewport = txtEditorSV.isFillViewport();
		txtEditorSV.setFillViewport(false);
		txtEditorSV.requestLayout();
		txtEditorSVResized = true;
		((TextView) contentView.findViewById(renlevik.games.pong.R.id.lblStatusMessage)).setTextColor(props.getColor("rephraseButtonsTextColorDisabled"));
		contentView.findViewById(renlevik.games.pong.R.id.layoutUpperButtonsPanel).setBackgroundColor(props.getColor("rephraseBackground"));
		contentView.findViewById(renlevik.games.pong.R.id.layoutCenteralView).setBackgroundColor(props.getColor("rephraseBackground"));
		contentView.findViewById(renlevik.games.pong.R.id.layoutLowerPanel).setBackgroundColor(props.getColor("rephraseBackground"));
		ViewUtils.setBackground(contentView.findViewById(renlevik.games.pong.R.id.imageFooter), ("rephrase_window_footer_panel"));

		contentView.findViewById(renlevik.games.pong.R.id.layoutContent).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		pw.setContentView(contentView);

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		Utils.fixPopupsDefaultProperties(pw);

		pw.showAtLocation(aAnchor, Gravity.TOP | Gravity.LEFT, x, y);

		return pw;
	}

	/**
	 * API 13 and above fill a Point through Display.getSize; older releases use the deprecated
	 * width and height getters.
	 */
	@SuppressLint("NewApi")
	private Point getScreenSize()
	{
		WindowManager wm = iMainActivity.getWindowManager();

		Point toret;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			toret = new Point();
			wm.getDefaultDisplay().getSize(toret);
		}
		else
		{
			Display display = wm.getDefaultDisplay();
			toret = new Point(display.getWidth(), display.getHeight());
		}
		return toret;
	}

	@Override
	public boolean onMenuButtonSelected(final MenuItem item) {


		boolean toret = true;

		// Share gets the trimmed text, while copy gets the untrimmed text.
		String text = txtEditor.getText().toString().trim();
		if (item.getItemId() == R.id.action_copy) {
			AppLogic.copyText(getMainActivity(), getText(), true, "contextMenu", "Editor");
		} else if (item.getItemId() == R.id.action_share) {
			AppLogic.shareText(iContext, text, "AppTextExport");
		} else if (item.getItemId() == R.id.action_rephrase) {
			// Rephrase waits 250 ms after hiding the keyboard before opening. Unknown ids return
			// false so callers can handle them.
			getMainActivity().getMainFragment().hideKeyboard();
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					onRephraseClicked();
				}
			}, 250);
		} else if (item.getItemId() == R.id.action_favorite) {
			onFavoritesClicked();
		} else if (item.getItemId() == R.id.action_clear) {
			onNewClicked();
		} else if (item.getItemId() == R.id.action_text_reader) {
			BIEvents.sendTextToSpeech("EditorRibbon");
			startTextToSpeech(-1);
		} else if (item.getItemId() == R.id.action_open_favorite) {
			iMainActivity.getMainFragment().openDictionaryFavorits(true);
		} else if (item.getItemId() == R.id.action_open_define) {
			iMainActivity.getMainFragment().openDictionaryFragment(null, true);
		} else if (item.getItemId() == R.id.action_open_synonyms) {
			iMainActivity.getMainFragment().openSynonymsFragment(null, true);
		} else if (item.getItemId() == R.id.action_open_translate) {
			iMainActivity.getMainFragment().openTranslateFragment("", true);
		} else if (item.getItemId() == R.id.action_paste) {
			pasteTextToEditor();
		} else {
			toret = false;
		}
		return toret;
	}

	public void setOpenInEditMode(boolean aOpenInEditMode)
	{
		iOpenInEditMode = aOpenInEditMode;
	}

	/**
	 * Insert mode is one-shot and merges the AppData text into the editor. Otherwise differing
	 * text replaces it, and the cursor goes to the end unless reading on startup. Example: "Hello"
	 * puts the cursor at 5.
	 */
	private void setUpdatedEditorText(boolean aClearIgnoreList)
	{
		if (aClearIgnoreList && viewCandidate != null)
			viewCandidate.clearIgnoreList();

		int newCursorPos = -1;

		String text = AppData.getInstance().getCurrentText();

		if (AppData.getInstance().isInsertMode())
		{
			AppData.getInstance().setInsertMode(false);
			updateEditorText(text);
		}
		else if (!getText().equals(text))
		{
			if (txtEditor != null)
			{
				txtEditor.setText(text);
			}
			newCursorPos = text.length();
			if (txtEditor != null)
			{
				txtEditor.requestFocus();
			}
		}

		if (!iReadOnStartup && newCursorPos != -1 && txtEditor != null)
		{
			txtEditor.setSelection(newCursorPos);
		}
	}

	/**
	 * Example: with no selection, "Hi" and "there" give "Hi there", and "Hi " gives the same, with
	 * no doubled space. The cursor position is ignored and the text is appended. A selection is
	 * replaced by the text.
	 */
	public void updateEditorText(String text)
	{
		String newText = null;
		int startSelectionIndex = txtEditor.getSelectionStart();
		int endSelectionIndex = txtEditor.getSelectionEnd();
		String editorText = txtEditor.getText().toString();

		if (startSelectionIndex == endSelectionIndex)
		{
			newText = editorText;
			if (newText.length() > 0 && newText.charAt(newText.length() - 1) != ' ')
			{
				newText += " ";
			}
			newText += text;
		}
		else
		{
			String prefix = editorText.substring(0, startSelectionIndex);
			String postfix = editorText.substring(endSelectionIndex, editorText.length());

			newText = prefix + text + postfix;
		}

		txtEditor.setText(newText);
	}

	public boolean isCorrectionsBarVisiable()
	{
		return layoutCorrectionsBar != null && layoutCorrectionsBar.getVisibility() == View.VISIBLE;
	}

	public boolean isRephrasePopupVisiable()
	{
		// Also true when any RephraseWindow instance reports itself shown, not only this
		// fragment's.
		return (iRephrasePopup != null && iRephrasePopup.isShowing()) || RephraseWindow.isInstanceShown();
	}

	public int getPreferedSelectionColorBG()
	{
		return isRephrasePopupVisiable() ? colorHighlightRephrase : 0;
	}

	public int getPreferedSelectionColorText()
	{
		return 0;
	}

	public void setTxtEditorTextFromFav()
	{

		// The transfer flag is one-shot and is cleared as soon as it is read.
		boolean isTransferredFromFavorites = AppData.getInstance().getIsTransferredFromFavorites();
		String textSavedInAppData = AppData.getInstance().getCurrentText();

		if (isTransferredFromFavorites)
		{
			AppData.getInstance().setIsTransferredFromFavorites(false);
		}

		// Prompts only when arriving from favorites while the editor holds different, non-empty
		// text, compared after trimming. Otherwise the saved text is applied directly.
		if (isTransferredFromFavorites && getText().length() > 0 && !textSavedInAppData.equals(getText().trim()))
		{
			cleanTextWithPrompt(isTransferredFromFavorites);

			// The cursor goes to the start of the selection saved in onPause, when that selection
			// was a real range.
			if (iSelStart != -1 && iSelStart < iSelEnd)
			{
				txtEditor.setSelection(iSelStart);
			}
		}
		else
		{
			setUpdatedEditorText(isTransferredFromFavorites);
		}
	}

	public void onKeyboardWillHide()
	{
		showOrHideCorrectionBarForMode();
	}

	/**
	 * Posted 500 ms late and stored in iTipDialog so its showing state can be saved and restored.
	 */
	private void showTipDialog()
	{
		// Create the dialog
		iContentView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iContext);

				// set title
				alertDialogBuilder.setTitle("Tip");

				// set dialog message

				String htmlFormattedText = "For an optimal experience, please turn off your default spell checker.\n" +
						"Go to your device <b>Settings > Language & Keyboard > Keyboard Settings.\nSet \"Check Spelling\" to Off</b>";
				Spanned message = Html.fromHtml(htmlFormattedText);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

				// create alert dialog
				iTipDialog = alertDialogBuilder.create();

				// show it
				iTipDialog.show();

			}
		}, 500);
	}

	@Override
	public EditText getFragmentEditText()
	{
		return txtEditor;
	}

	@Override
	public void onSaveInstanceStateForFragment(Bundle outState)
	{
		super.onSaveInstanceStateForFragment(outState);

		// restoreInstanceStateForFragment reads this key to show the tip again.
		outState.putBoolean("TipDialogShowing", iTipDialog != null && iTipDialog.isShowing());
	}

	@Override
	public void restoreInstanceStateForFragment(Bundle savedInstanceState)
	{
		boolean showTipDialog = savedInstanceState.getBoolean("TipDialogShowing", false);
		if (showTipDialog)
			showTipDialog();
	}

	public boolean shouldOpenInFullscreen()
	{
		return false;
	}

	@SuppressLint("NewApi")
	private void trackBI_startWritingGingerPage()
	{
		try
		{
			// The locale comes from this keyboard's adapter when it is default, otherwise from the
			// system IME subtype on API 11 and above. Any failure leaves "unknown".
			String kbLocale = "unknown";
			if (isKeyboardEnabled() && GingerLatinIMEAdapter.getInstance() != null)
			{
				String locale = GingerLatinIMEAdapter.getInstance().getInputLanguage();
				if (Utils.hasContent(locale))
					kbLocale = locale;
			}
			else if (android.os.Build.VERSION.SDK_INT >= 11)
			{
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
					String locale = ims.getLocale();
					if (Utils.hasContent(locale))
						kbLocale = locale;
				}
				catch (Throwable ex)
				{
				}
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("KeyboardPackageName", InputMethodUtils.getDefaultKeyboardPackageName(iContext));

			params.put("KeyboardType", "");

			params.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));

			params.put("IsfirstlaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));

			params.put("OriginalLanguage", kbLocale);

			params.put("IsGingerKeyboard", String.valueOf(isKeyboardEnabled()));

			// Failures while building or sending the BI event are only logged; the analytics event
			// below is sent either way.
			BI.getInstance().sendEvent("StartWritingGingerPage", "1.0", params);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "Unable to generate BI event for StartWritingGingerPage !", ex);
		}

		GingerAnalytics.getInstance().sendEvent("Usage", "StartWriting", "", null);
	}

	@SuppressWarnings("unused")
	private void showEnableKeyboard()
	{
		// The popup is anchored to the candidate view, and its dismissal time is recorded.
		EnableKeyboardPopupWindow popup = new EnableKeyboardPopupWindow(getMainActivity());

		popup.show(viewCandidate, getMainActivity(), new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				iCorrectionPanelPopupWindow = null;

				iDismissPopupAt = System.currentTimeMillis();
			}
		});
		iCorrectionPanelPopupWindow = popup;
	}

	CommandHandler	iSettingsCommandHandler	= new CommandHandler()
											{

												@Override
												public boolean onHandleCommand(int aCmd, String aText, ContextualElement aContextualElement)
												{
													boolean toret;
													// command 14 reads the current text aloud
													if (aCmd == 14)
													{
														toret = true;
														startTextToSpeech(-1);
													}
													else
													{
														// Every other command is handed to the main
														// fragment.
														toret = getMainActivity().getMainFragment().handleCommand(aCmd, aText, aContextualElement, false, null, null, true);
													}
													return toret;
												}
											};

	public CommandHandler getSettingsCommandHandler()
	{
		return iSettingsCommandHandler;
	}

	private void hidePopupWindows()
	{
		if (iCorrectionPanelPopupWindow != null)
			iCorrectionPanelPopupWindow.dismiss();
	}

	/**
	 * Registered in onStart for the open-rephrase broadcast and unregistered in onStop; any
	 * broadcast received hides the contextual bar.
	 */
	private BroadcastReceiver	iBroadcastReceiver	= new BroadcastReceiver()
													{
														@Override
														public void onReceive(Context context, Intent intent)
														{
															shownContextualActionBar(false);
														}
													};

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// On tablets with an editor toolbar, its menu is prepared instead of the one passed in.
		menu = isOnTabletMode() && toolbar != null ? toolbar.getMenu() : menu;
		prepareMenuActions(menu);
	}

	/**
	 * The favorite's title depends on whether a favorite id exists. Items need non-blank text, and
	 * paste needs clipboard text.
	 */
	private void prepareMenuActions(Menu menu) {
		MenuItem itemShare = menu.findItem(R.id.action_share);
		MenuItem itemRephrase = menu.findItem(R.id.action_rephrase);
		MenuItem itemFavorite = menu.findItem(R.id.action_favorite);

		final boolean favoriteUpdateAvailable = !Utils.isEmpty(AppData.getInstance().getCurrentFavoriteId());
		if (itemFavorite != null)
			itemFavorite.setTitle(favoriteUpdateAvailable ? "Update Favorite" : "Add Favorite");

		MenuItem itemTextReader = menu.findItem(R.id.action_text_reader);
		MenuItem itemCopy = menu.findItem(R.id.action_copy);
		MenuItem itemClear = menu.findItem(R.id.action_clear);
		MenuItem itemPaste = menu.findItem(R.id.action_paste);

		final boolean isEnabled = txtEditor != null && txtEditor.getText().toString().trim().length() > 0;

		if (itemShare != null)
			itemShare.setEnabled(isEnabled);
		if (itemRephrase != null)
			itemRephrase.setEnabled(isEnabled);
		if (itemFavorite != null)
			itemFavorite.setEnabled(isEnabled);
		if (itemTextReader != null)
		{
			itemTextReader.setEnabled(isEnabled);
		}
		if (itemCopy != null)
			itemCopy.setEnabled(isEnabled);
		if (itemClear != null)
			itemClear.setEnabled(isEnabled);
		if (itemPaste != null)
			itemPaste.setEnabled(getTextFromClipboard().length() > 0);

	}

	/**
	 * Uses the selection saved in onPause, not the live selection.
	 */
	public boolean isSelectingText()
	{
		return iSelStart != -1 && iSelStart < iSelEnd;
	}

	@Override
	public void onKeyboardStatusChanged()
	{
		// Ignored until setLayout has created the candidate view.
		if (viewCandidate != null)
		{
			checkForKeyboardEnabled();
			viewCandidate.setVisibility(InputMethodUtils.isOnVoiceSearch(iContext) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected int getFragmentStyle(boolean aTabletMode)
	{
		return 1;
	}

	public void shownContextualActionBar(boolean aShow)
	{
		if (layoutContextualBarContainer != null)
		{

			// Transitions are switched off while layout params change, then restored on the next
			// frame through post.
			setLayoutsTransitions(null);

			if (aShow)
			{
				// Tablets show the bar at the top with its bottom shadow and put the editor
				// container below it. Phones show it at the bottom with its top shadow.
				if (isOnTabletMode())
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0xFFFFFFFF);
					layoutContextualBarContainer.setLayoutParams(params);

					layoutContextualBarContainer.findViewById(R.id.contextual_menu_shadow_bottom).setVisibility(View.VISIBLE);
					layoutContextualBarContainer.findViewById(R.id.contextual_menu_shadow_top).setVisibility(View.GONE);

					LinearLayout fragmentEditorLinearContainer = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);

					RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					containerParams.addRule(RelativeLayout.BELOW, layoutContextualBarContainer.getId());
					fragmentEditorLinearContainer.setLayoutParams(containerParams);

				}
				else
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0xFFFFFFFF);
					layoutContextualBarContainer.setLayoutParams(params);

					layoutContextualBarContainer.findViewById(R.id.contextual_menu_shadow_bottom).setVisibility(View.GONE);
					layoutContextualBarContainer.findViewById(R.id.contextual_menu_shadow_top).setVisibility(View.VISIBLE);

				}
			}
			else
			{
				// Hiding the bar moves the editor container back to the top of the parent.
				LinearLayout fragmentEditorLinearContainer = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);
				if (fragmentEditorLinearContainer != null)
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0xFFFFFFFF);
					params.addRule(RelativeLayout.BELOW, 0);
					fragmentEditorLinearContainer.setLayoutParams(params);
				}

			}

			layoutContextualBarContainer.setVisibility(aShow ? View.VISIBLE : View.GONE);
			layoutContextualBarContainer.post(new Runnable() {
				@Override
				public void run() {
					setLayoutsTransitionsForMode(iLayoutTransition);
				}
			});
		}
	}

	@Override
	public int getSoftInputMode()
	{
		// Tablets pan the window for the keyboard, phones resize it, and both leave the keyboard
		// state unchanged.
		return isOnTabletMode() ? WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
	}

	/**
	 * Only the first clip item with text/plain or text/html is used. Anything else, or an empty
	 * clipboard, gives "".
	 */
	private String getTextFromClipboard() {

		String textInClipboard = "";

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		if (clipboard == null || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() == 0)
			return textInClipboard;

		if(clipboard.getPrimaryClipDescription() != null &&
				(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
						|| clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)))
		{
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			textInClipboard = item != null && item.getText() != null ? item.getText().toString() : "";
		}

		return textInClipboard;
	}

	private void pasteTextToEditor() {

		// Example: "abcd" with the cursor at 2 and clipboard "XY" becomes "abXYcd" with the cursor
		// at 4. With no cursor the text is appended.
		StringBuilder currentText = new StringBuilder(txtEditor.getText().toString());
		int positionToAddText = txtEditor.getSelectionStart();

		if (positionToAddText == -1) {
			positionToAddText = currentText.length();
		}
		currentText.insert(positionToAddText, getTextFromClipboard());
		
		txtEditor.setText(currentText.toString());

		int positionToSetCursor = getTextFromClipboard().length() + positionToAddText;
		txtEditor.setSelection(positionToSetCursor);
	}

	private void showFTUE()
	{
		// The one-time flag is cleared and saved before the checks, so it is used up even when the
		// keyboard is default or the device is a tablet.
		if (Pref.getPref().showEditorFTUEDialog())
		{
			Pref.getPref().setShowEditorFTUEDialog(false);
			Pref.getPref().savePreferences(iContext);

			if (isKeyboardEnabled() || isOnTabletMode())
				return;

			iContentView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showFTUEAsDialog();
				}
			}, 1000);
			
		}
	}

	/**
	 * Overlays copies of the rephrase button, the navigation icon and the correct-all button at
	 * their on-screen positions, moved up by the status bar height. A missing menu button or
	 * toolbar hides its copy.
	 */
	private void showFTUEAsDialog()
	{

		final Dialog dialog = new Dialog(iContext, R.style.ftue_dialog);
		Window window = dialog.getWindow();
		final WindowManager.LayoutParams lp = window.getAttributes();
		window.setBackgroundDrawable(new ColorDrawable(0xB2000000));
		lp.windowAnimations = renlevik.games.pong.R.style.editor_ftue_animation;
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.popup_window_ftue_content_layout);
		int statusbarHeight = Utils.getStatusbarHeight(getMainActivity());

		int[] imageLocationOnscreen = new int[2];
		View imageRephraseInMenu = getMainActivity().findViewById(R.id.action_rephrase);

		View imageRephraseInDialog = dialog.findViewById(R.id.rephraseParent);
		
		if (imageRephraseInMenu != null)
		{
			imageRephraseInMenu.getLocationOnScreen(imageLocationOnscreen);
			int imageWidth = imageRephraseInMenu.getWidth();
			int imageHeight = imageRephraseInMenu.getHeight();
			dialog.findViewById(R.id.rephraseImage).setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
			imageRephraseInDialog.setX(imageLocationOnscreen[0]);
			imageRephraseInDialog.setY(imageLocationOnscreen[1] - statusbarHeight);
		}
		else
		{
			imageRephraseInDialog.setVisibility(View.GONE);
		}

		Toolbar toolbar = (Toolbar) getMainActivity().findViewById(R.id.main_fragment_toolbar);
		if (toolbar != null)
		{
			View navigationView = getToolbarNavigationIcon(toolbar);
			
			navigationView.getLocationOnScreen(imageLocationOnscreen);
			int imageWidth = navigationView.getWidth();
			int imageHeight = navigationView.getHeight();
			
			View navigationViewImageParent = dialog.findViewById(R.id.navigationViewImageParent);
			ImageView navigationViewImage = (ImageView) dialog.findViewById(R.id.navigationViewImage);
			navigationViewImage.setImageDrawable(toolbar.getNavigationIcon());
			

			navigationViewImageParent.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
			View navigationViewImageContainer = dialog.findViewById(R.id.navigationViewImageContainer);
			navigationViewImageContainer.setX(imageLocationOnscreen[0]);
			navigationViewImageContainer.setY(imageLocationOnscreen[1] - statusbarHeight);
		}
		else
		{
			dialog.findViewById(R.id.navigationViewImageContainer).setVisibility(View.GONE);
		}
			
		ImageView imageCorrection = (ImageView) dialog.findViewById(R.id.imageCorrection);
		viewCandidate.getCorrectAllButton().getLocationOnScreen(imageLocationOnscreen);
		dialog.findViewById(R.id.correctParentContainer).setX(imageLocationOnscreen[0]);
		dialog.findViewById(R.id.correctParentContainer).setY(imageLocationOnscreen[1] - statusbarHeight);

		KBThemeProps kb = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
		imageCorrection.setImageDrawable(kb.getDrawable("correction_panel_btn_correct_all_normal", iContext));
		imageCorrection.setLayoutParams(new LinearLayout.LayoutParams(viewCandidate.getCorrectAllButton().getWidth(), viewCandidate.getCorrectAllButton().getHeight()));

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		};

		final Button btnGotIt = (Button) dialog.findViewById(renlevik.games.pong.R.id.btnGotIt);
		btnGotIt.setOnClickListener(onClickListener);

		dialog.show();
	}


	/**
	 * Sets a temporary content description so findViewsWithText can locate the navigation button,
	 * then removes it if none was set before. Returns null when nothing matches.
	 */
	private View getToolbarNavigationIcon(Toolbar toolbar) {
		boolean hadContentDescription = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
		String contentDescription = !hadContentDescription ? (String) toolbar.getNavigationContentDescription() : "navigationIcon";
		toolbar.setNavigationContentDescription(contentDescription);
		ArrayList<View> potentialViews = new ArrayList<View>();
		toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View navIcon = null;
		if(potentialViews.size() > 0){
			navIcon = potentialViews.get(0);
		}
		if (hadContentDescription)
			toolbar.setNavigationContentDescription(null);
		return navIcon;
	}

	/**
	 * Always-show cases show the bar. Otherwise, when this keyboard is default, it is hidden. On
	 * phones it follows keyboard visibility, inverted in phablet landscape. Example: phablet
	 * landscape with the keyboard up hides the bar.
	 */
	private void showOrHideCorrectionBarForMode()
	{
		if (layoutCorrectionsBar != null)
		{
			if (isCorrectionBarShownAlways())
			{
				setCorrectionsBarVisible(true);
			}
			else if (isKeyboardEnabled())
			{
				setCorrectionsBarVisible(false);
			}
			else if (isCorrectionBarShownUponKeyboardShown())
			{
				boolean show = iIsKeyboardVisibile;
				if (Utils.isLandsacpeMode(iContext) && Utils.isPhablet(iContext))
				{
					if (show)
					{
						show = false;
					}
					else
					{
						show = true;
					}
				}

				setCorrectionsBarVisible(show);
			}
			else
			{
				setCorrectionsBarVisible(true);
			}
		}
	}

	private boolean isCorrectionBarShownAlways()
	{
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN || isOnTabletMode();
	}

	private boolean isCorrectionBarShownUponKeyboardShown()
	{
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && !isOnTabletMode();
	}

	/**
	 * Acts only when the visibility actually changes, and the editor is told only when the bar
	 * becomes visible.
	 */
	private void setCorrectionsBarVisible(boolean aVisiable)
	{
		if (layoutCorrectionsBar != null)
		{
			int visibility = aVisiable ? View.VISIBLE : View.GONE;
			if (layoutCorrectionsBar.getVisibility() != visibility)
			{
				layoutCorrectionsBar.setVisibility(visibility);
				if (aVisiable)
					txtEditor.onCorrectionsBarVisiabilityChanged(aVisiable);
			}
		}
	}
}
