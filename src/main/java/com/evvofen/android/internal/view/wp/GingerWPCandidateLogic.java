/*
 * Connects a candidate view to the shared WPConnector for word prediction. The constructor
 * initializes the connector and registers itself as its load listener. predict trims the text to
 * the cursor and asks for suggestions with an email or default prediction context. When a language
 * finishes loading, OnLoadWP pushes the view's auto-replace settings to the connector and tells
 * the view. The view is held weakly, so view-dependent work is skipped once it is gone.
 */
package com.evvofen.android.internal.view.wp;

import android.content.Context;

import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.android.internal.wp.WPConnectorInterface;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

import java.lang.ref.WeakReference;

public class GingerWPCandidateLogic implements WPConnector.OnLoadWPListener {
	private static final String TAG = GingerWPCandidateLogic.class.getSimpleName();
	private static final boolean DBG = false;
	
	/**
	 * Every use calls get() and checks for null.
	 */
	private WeakReference<GingerWPCandidateView> gingerWPCandidateView;
	private String iInputText = "";
	/**
	 * Static and set by each constructor, so all instances share it; the most recently built
	 * instance is the load listener.
	 */
	private static WPConnectorInterface sWPConnector;
	private PredictionContext iPredictionContextEmail;
	private Context iContext;
    public WPPersonalVocabilary mWpPersonalVocabilary;
	
	public GingerWPCandidateLogic(Context aContext, GingerWPCandidateView aView) {
		if (aContext == null) throw new NullPointerException("aContext can not be null!");
		iContext = aContext;
		gingerWPCandidateView = new WeakReference<GingerWPCandidateView>(aView);
		iPredictionContextEmail = new PredictionContext(FieldType.Email);
		
		// init must run before getInstance.
		WPConnector.init(iContext);
		sWPConnector = WPConnector.getInstance();
		sWPConnector.setOnLoadWPListener(this);
	}

	// input text window to use (Cursor is at the end)
	public void predict(String aText, int aCursorPos, KeyboardSwipeInfo aSwipeInfo, final WPConnector.OnGetSuggestionsListener aOnGetSuggestionsListener)
	{
		boolean isEmail = false;
		if (aText == null)
			aText = "";
		// Example: text "hello world" with cursor 5 becomes "hello"; a cursor past the end keeps
		// the whole text; a negative cursor becomes 0 and gives "".
		if (aCursorPos < 0)
			aCursorPos = 0;

		if (aCursorPos<aText.length()) {
			aText = aText.substring(0, aCursorPos);
		}

		// Stored even when the view is gone, so getInputText reflects the last request.
		iInputText = aText;

		GingerWPCandidateView localGinger = gingerWPCandidateView.get();
		if(localGinger != null)
		{
			if(KeyboardController.isCreated()) {
				// The field counts as email only when a KeyboardController exists; otherwise the
				// default context is used.
				isEmail = KeyboardController.getInstance().getEditorInfo().isEmailField();
			}
			PredictionContext context = isEmail ? iPredictionContextEmail : PredictionContext.Default; 						
			localGinger.getViewSuggestionsParent().setIsPredictEmail(isEmail);
			sWPConnector.getSuggestions(aText, aSwipeInfo, localGinger.getKeyboardLang(), context, 3, aOnGetSuggestionsListener);
		}

	}
	
	
	public String getInputText() {
		return iInputText;
	}
	
	/**
	 * Languages without a dictionary are skipped without notice.
	 */
	void loadWPLang(String aLang, String aLangPath, boolean aReloadFlag){
		if(WPSettings.doesLanguageHaveDictionary(aLang)) {
			sWPConnector.loadWPLang(aLang, aLangPath, aReloadFlag);
		}
	}
			
	public boolean isWPLoaded() {
		// A language counts as loaded when the connector reports a non-empty language name.
		return Utils.hasContent(getCurrentLanguage());
	}
	
	public String getCurrentLanguage() {
		return sWPConnector.getLoadedLang();
	}
	
	public String clearCurrentLanguage() {
		return sWPConnector.clearLoadedLang();
	}
	
	/**
	 * @return 
	 * true - if a WP language is loaded
	 * false - else
	 */
	public boolean beenInit() {
		return isWPLoaded();
	}

	public boolean isLanguageHasCaps() {
		// TODO need to check according to settings from WPConstants
		return true;
	}
	
	public static void getPersonalVocabularyInfoToBi(WPConnector.OnGetBIData aListener) {
		// Before any instance has been built the listener gets null at once.
		if(sWPConnector == null) {
			aListener.onGetBIData(null);
		} else {
			sWPConnector.getBIData(aListener);
		}
	}
	
	/**
	 * Called when the loading of WP is finished.
	 */
	@Override
	public void OnLoadWP(String aLang) {
		GingerWPCandidateView localView = gingerWPCandidateView.get();
		// An empty language name, or a view that is gone, leaves the settings untouched.
		if(!Utils.isEmpty(aLang) && localView!=null) {
			setAutoReplaceSettings(localView.isAutoReplaceOn(),
					localView.isQuickFixOn(),
					localView.isAutoSpacingOn(),
                    localView.isEmojiPredictionOn());
			localView.onFinishLoadingLogic();
		}
	}
	
	public void setEmptySuggestions() {
		GingerWPCandidateView localView = gingerWPCandidateView.get();
		if(localView!=null) {
			localView.setEmptySugguestions();
		}
	}

    public void savePersonalVocabilary() {

        sWPConnector.savePersonalVocabilary();
    }

	public void onCorrection(String[] aCorrections){
		sWPConnector.onCorrection(aCorrections);
	}
	
	public void setAutoReplaceSettings(boolean aAutoReplace, boolean aQuickFix, boolean aAutoSpacing, boolean aEmojiPrediction){
		sWPConnector.setAutoReplaceSettings(aAutoReplace, aQuickFix,aAutoSpacing, aEmojiPrediction);
	}
	
	public void userChoseSuggestion(Suggestion aSuggestion)
	{
		// finish current word activities
		sWPConnector.userChoseSuggestion(aSuggestion);
	}
}
