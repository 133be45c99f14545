/*
 * Runs the translation screen: the user types text into an input field, picks source and target
 * languages from two spinners, and the translation service returns a result into a label. From the
 * label the result can be copied, shared, saved as a favorite or sent to the editor. While the
 * source spinner is in detection mode, text changes trigger language detection, and the detected
 * code is written both to the preferences and to the source spinner. The language lists need an
 * initialized service, so onResume either initializes it first and builds the spinners in its
 * callback, or continues at once. The iTranslating flag is shared by every action path and blocks
 * new requests and result actions until one of the listener callbacks arrives.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.app.AppData;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.TranslateService;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.ui.SendToWriterDialog;
import com.evvofen.android.bi.BI;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.billing.PurchasesManager;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.ads.AdsUtils;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;
import com.evvofen.android.translation.Language;
import com.evvofen.android.translation.TranslationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens both for clicks on its own buttons and for translation and detection results, so the
 * service calls back into this same instance.
 */
public class TranslateFragment extends BaseFragment implements OnClickListener, TranslationListener
{
	private static final String TAG = TranslateFragment.class.getSimpleName();
	/**
	 * Upper bound on input length; the input watcher truncates longer text and shows an alert.
	 */
	private static final int MAX_CHAR = 10000;
	
	private Spinner     fromLanguagesSpinner, toLanguagesSpinner; 
    private ImageButton btnCopy, btnFavorites, btnGoogleTranlate;
	private ImageButton btnShare;
	private ImageButton btnInjectToEditor;
	private View btnSwitchLang;
	private TextView    lblTranslation;
	private EditText    txtInput;
	private View layoutLoading;
    private ImageView imageLoading;
    /**
     * Text handed in through setTextToTranslate before the screen resumes; onResumeContrinue uses
     * it once and then resets it to an empty string.
     */
    private String iTextToTranslate;
    private LinearLayout linearLayoutSpinnersContainer;
    
    /**
     * Rebuilt by initLanguagesSpinners; index 0 holds the header item, and in the source list
     * index 1 holds the detection entry, whose code is empty.
     */
    private ArrayList<Item> iLanguagesFrom = new ArrayList<Item>();
    private ArrayList<Item> iLanguagesTo   = new ArrayList<Item>();
    
	/**
	 * True from the moment a request is sent until a success, error or unrecognized-language
	 * callback arrives; while it is set, new requests, language switches and result actions are
	 * refused.
	 */
	private boolean          iTranslating = false;
	/**
	 * Read when the view is built and updated by the service init listener; onResume uses it to
	 * decide whether to initialize the service before continuing.
	 */
	private boolean iTranslateServiceBeenInit;
	/**
	 * Package-private guard so that only one frame loop of the loading animation runs at a time.
	 */
	boolean iLoadingAnimationStarted = false;
	private View btnClearText;

	/**
	 * Cached input and result text taken from the saved-state bundle; onCreateView applies them
	 * when it builds the views.
	 */
	private String txtTypingContent;
	private String lblTranslationContent;
	/**
	 * Set after an end-of-word character is typed, so that a run such as two spaces triggers only
	 * one detection request.
	 */
	private boolean lastEOWFlag = false;
	/**
	 * While true, translate sends a null source code so that the service detects the language, and
	 * typing triggers detection; it turns off when the user picks a concrete source language.
	 */
	private boolean detectionModeFlag = true;
	/**
	 * Tells the source spinner listener to ignore the next selection callback; it starts true so
	 * that the spinner's initial selection is swallowed.
	 */
	private boolean autoDetectSpinnerChange = true;
	/**
	 * Declared false, so the target spinner listener never starts a translation when the language
	 * changes.
	 */
	protected static final boolean TRANSLATE_ON_LANG_CHANGE = false;
    
	private ImageButton btnTranslate;
	/**
	 * True when the device is in landscape and is not a large tablet; the language spinners then
	 * sit in the activity toolbar instead of the content layout.
	 */
	private boolean phabletLandscapeMode = false;
	
	public TranslateFragment(MainActivity aMainActivity)
	{
		super(aMainActivity);
		
		setFragmentName("Translate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
	
	    // An already built content view is returned as is, and only its ad placeholder is dropped
	    // when ads are off; all the wiring below runs only on the first build.
	    View contentView = reuseContentView();
	    if (contentView != null)
        {
            if (!Definitions.ENABLE_ADS)
                AdsUtils.removePlaceholder(contentView);
	    }
	    else
	    {
    	    // In portrait the inflated view is wrapped with a banner placeholder, and iContentView
    	    // then refers to that wrapper.
    	    iContentView = inflater.inflate(R.layout.fragment_translate, container, false);
    	    if (!Utils.isLandsacpeMode(getContext()))
    	        iContentView = AdsUtils.addBannerPlaceholder(iContentView); 
    	    
    	    // Must run before the spinner lookups below, because it chooses
    	    // linearLayoutSpinnersContainer, which is either the toolbar layout or the content
    	    // layout.
    	    setSpinnersOnToolbar();
        
            layoutLoading = findViewById(R.id.layoutLoading);
            imageLoading  = (ImageView) findViewById(R.id.imageLoading);
        
            btnTranslate = (ImageButton) findViewById(R.id.btnTranslate);
            
            if (btnTranslate!=null)
            {
                btnTranslate.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        translateButtonClick();
                    }
                });
            }
            
            txtInput = (EditText) findViewById(R.id.txtTyping);
            ViewUtils.setBackground(txtInput, (Drawable) null);
            // The fragment itself supplies the context menu for the input field.
            txtInput.setOnCreateContextMenuListener( this );
            
            btnClearText = findViewById(R.id.btnClearText);
            if (btnClearText !=null)
            {
                btnClearText.setOnClickListener(new OnClickListener()
                {                       
                    @Override
                    public void onClick(View v)
                    {
                        // Clearing a field that is already empty does nothing; otherwise the field
                        // is emptied and the keyboard is reopened on it.
                        if (txtInput.getText().length()>0)
                        {
                            txtInput.setText("");
                            Utils.showKeyboard(getContext(), txtInput, true);
                        }
                    }
                });
            }
            
            lblTranslation = (TextView)   findViewById(R.id.lblTranslation);
            
            btnCopy = (ImageButton) findViewById(R.id.btnCopy);
            btnShare = (ImageButton) findViewById(R.id.btnShare);
            btnFavorites = (ImageButton) findViewById(R.id.btnFavorite);
            btnInjectToEditor = (ImageButton) findViewById(R.id.btnInjectToEditor);
            btnGoogleTranlate = (ImageButton) findViewById(R.id.btnGoogleTranlate);

            btnSwitchLang = linearLayoutSpinnersContainer.findViewById(R.id.btnSwitchLang);
			fromLanguagesSpinner = (Spinner) linearLayoutSpinnersContainer.findViewById(R.id.leftLanguagesSpinner);
			toLanguagesSpinner = (Spinner) linearLayoutSpinnersContainer.findViewById(R.id.rightLanguagesSpinner);
            
            // The spinners are filled here only if the service is already initialized; otherwise
            // the init listener started in onResume fills them later.
            iTranslateServiceBeenInit = TranslateService.beenInit();
            if (iTranslateServiceBeenInit)
                initLanguagesSpinners();
            
            btnCopy.setOnClickListener(this);
            btnShare.setOnClickListener(this);
            btnFavorites.setOnClickListener(this);
            btnInjectToEditor.setOnClickListener(this);
            btnSwitchLang.setOnClickListener(this);
            btnGoogleTranlate.setOnClickListener(this);
            
            // On versions before Honeycomb the input gets a touch listener that forces the soft
            // keyboard open.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                txtInput.setOnTouchListener(txtOnTouchListener);
            
            txtInput.addTextChangedListener(new TextWatcher()
            {
                // Decides when to ask for detection. The parameter named after holds the count of
                // inserted characters, so additionLen is inserted minus replaced characters.
                // Typing "hi" and then a space gives 1 and, if the space counts as end-of-word,
                // one detection; a second space finds lastEOWFlag set and skips detection. Pasting
                // "hello world" gives 11 and always detects. Replacing one character with one
                // gives 0 and leaves the flag as it was, and any deletion clears the flag.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int after)
                {
                    final String newText = s.toString();
                    int additionLen = after - before;
                    if (additionLen > 0)
                    {
                        if (additionLen == 1)
                        {
                            // The first character of the inserted range decides whether this
                            // keystroke ends a word.
                            char []addedChar = newText.substring(start, start + after).toCharArray();
                            if (GingerTextUtils.isEOWChar(addedChar[0]))
                            {
                                if (!lastEOWFlag)
                                {
                                    detectLang();
                                }
                                
                                lastEOWFlag = true;
                            }
                            else
                                lastEOWFlag = false;
                        }
                        else
                        {
                            detectLang();
                            lastEOWFlag = false;
                        }
                    }
                    else if (additionLen < 0)
                    {
                        lastEOWFlag = false;
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Text over the limit triggers an alert and is cut to its first MAX_CHAR - 1
                    // characters, so 10001 characters become 9999; the setText call re-enters this
                    // watcher with a length inside the limit.
                    if (txtInput.length()>MAX_CHAR)
                    {
                        Utils.showAlert(iContext, getMainActivity().getString(R.string.max_length_error_title), getMainActivity().getString(R.string.length_translation_error));
                        txtInput.setText(txtInput.getText().subSequence(0, MAX_CHAR - 1));
                    }
    				
                    // Runs on every edit, so the translate button, the menu item and the clear
                    // button follow whether the input is empty.
                    setButtonsVisibilityUponText();
                }
            });
            
            lblTranslation.addTextChangedListener(new TextWatcher()
    		{
    			
                @Override
    			public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
    			
                @Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
    			
                // Result actions are enabled only when the label holds text and no request is
                // pending; the result callbacks clear iTranslating before they set the label, so
                // this check sees the final state.
                @Override
                public void afterTextChanged(Editable s)
                {
    				final String text = s.toString();
    				
                    if (!Utils.isEmpty(text) && !iTranslating)
                    {
                        enableButtons(true);
                    }
                    else
                    {
                        enableButtons(false);
                    }
                }
    		});
    		
            // The buttons start disabled until a translation appears in the label.
            enableButtons(false);
    				
			toLanguagesSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                	if (txtInput.getText().length()>0)
                	{
                		if (TRANSLATE_ON_LANG_CHANGE)
                			translate(lblTranslation.getText().toString());
                	}
                }
                
				@Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            fromLanguagesSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                	// The spinner reports its first selection on its own, and setFromLangByCode
                	// raises this flag when it selects another, detected language. Either way the next
                	// callback is consumed here, so detection mode stays on. Only a later change
                	// is treated as the user's choice.
                	if (autoDetectSpinnerChange)
                	{
                		autoDetectSpinnerChange = false;
                	}
                	else
                	{
                        // After the skipped callback, the selected entry decides the mode: the
                        // detection entry, whose code is empty, turns detection on, and any
                        // concrete language turns it off.
                        Item fromLang = (Item) fromLanguagesSpinner.getSelectedItem();
                        
                        //save manual selection = turn off detection mode
                        if (fromLang.getLanguageCode().equals(""))
                        {
                            detectionModeFlag = true;
                        }
                        else
                        {
                            detectionModeFlag = false;
                        }
                   } 
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            
            // Button state is applied once before the saved text is restored; the setText calls
            // below then fire the input watcher again, which may also request detection.
            setButtonsVisibilityUponText();
            
            // These cached values come from restoreInstanceStateForFragment and are null when
            // nothing was restored.
            txtInput.setText(txtTypingContent); 
            lblTranslation.setText(lblTranslationContent); 
            
            // A fresh view starts with the label shown and the loading layout hidden.
            setLoadingState(false);   
            
            contentView = iContentView;
	    }
        
        return contentView;
	}

    /**
     * Shared by the translate button and the action menu item. It hides the keyboard and, unless a
     * request is pending, translates non-empty input and hides the external translator button
     * until a new result shows it again.
     */
    private void translateButtonClick()
    {
        Utils.hideKeyboard(getActivity(), txtInput);
        if (!isTranslatingWithToast())
        {
            if (txtInput.getText().length()>0)
            {
                translate(txtInput.getText().toString());
            }
            
            showGoogleTranslateButton(false);
        }
    }
    
    /**
     * Builds both language lists, attaches the adapters and restores the last saved selections;
     * when a saved code is not in a list, that spinner's selection is left unchanged.
     */
    private void initLanguagesSpinners()
    {
        iLanguagesFrom = getLanguagesList(true);
        iLanguagesTo   = getLanguagesList(false);
        
        LanguageAdapter languageAdapter = new LanguageAdapter(iMainActivity, R.layout.spinner_title, iLanguagesFrom, true);
        fromLanguagesSpinner.setAdapter(languageAdapter);
        
        LanguageAdapter languageAdapter2 = new LanguageAdapter(iMainActivity , R.layout.spinner_title, iLanguagesTo, false);
        toLanguagesSpinner.setAdapter(languageAdapter2);
        
        // On API 16 to 20 both drop-down lists are moved up by the panel height through a negative
        // vertical offset.
        if (android.os.Build.VERSION.SDK_INT < 21 && android.os.Build.VERSION.SDK_INT>=16)
        {
            fromLanguagesSpinner.setDropDownVerticalOffset( (int)getResources().getDimension(R.dimen.panel_translate_height)*-1);
            toLanguagesSpinner.setDropDownVerticalOffset(   (int)getResources().getDimension(R.dimen.panel_translate_height)*-1);
        }
        
        setLanguageToSpinner(fromLanguagesSpinner, loadFromLanguage());
        setLanguageToSpinner(toLanguagesSpinner, loadToLanguage());
    }
	    
    /**
     * Places the ad in the content view once the view exists; onDestroyView removes it again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        AdsUtils.putAd(iContentView , "YOUR_PLACEMENT_ID", "TranslationPage", 1,null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        AdsUtils.removeAd(iContentView);
    }

	/**
	 * If the service is not yet initialized, a loading dialog covers the screen and the init
	 * listener finishes the resume work later; otherwise that work runs immediately. The input
	 * type, the toolbar spinners and the ad placeholder are refreshed on every resume.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();
	    if (!iTranslateServiceBeenInit)
	    {
	        showLoadingDialog();
	        TranslateService.init(iTranslateServiceInitListener);
	    }
	    else
	    {
	        onResumeContrinue();
	    }
	    
	    
	    setKeyboardInputType();
	    
	    setSpinnersOnToolbarVisiblity(true);
	    
	    if (!Definitions.ENABLE_ADS)
            AdsUtils.removePlaceholder(getView());
	}
	
    /**
     * Places the language spinners: in phablet landscape the toolbar copy is shown and the content
     * copy hidden, otherwise the reverse. If the toolbar or either layout cannot be found and no
     * container has been set yet, the content layout is used.
     */
    private void setSpinnersOnToolbar()
	{
	    if (Utils.isLandsacpeMode(iContext) && !Utils.isTabletLarge(iContext))
               phabletLandscapeMode  = true;
        else
            phabletLandscapeMode  =false;
	    
	    Toolbar toolbar = (Toolbar) iMainActivity.findViewById(R.id.main_fragment_toolbar);
	    if (toolbar!=null)
	    {
            LinearLayout toolbarSpinnersLayout= (LinearLayout) toolbar.findViewById(R.id.LangaugeLayoutToolbar);
            LinearLayout contentViewSpinnersLayout = (LinearLayout) iContentView.findViewById(R.id.LangaugeLayout);
            
            if (toolbarSpinnersLayout!=null && contentViewSpinnersLayout!=null)
            {
                if (phabletLandscapeMode)
                    linearLayoutSpinnersContainer = toolbarSpinnersLayout; 
                else
                    linearLayoutSpinnersContainer = contentViewSpinnersLayout; 
                
                toolbarSpinnersLayout.setVisibility(phabletLandscapeMode ? View.VISIBLE : View.GONE);
                contentViewSpinnersLayout.setVisibility(!phabletLandscapeMode ? View.VISIBLE : View.GONE);
            }
        }
	    
	    if (linearLayoutSpinnersContainer==null)
	    {
	        linearLayoutSpinnersContainer = (LinearLayout) iContentView.findViewById(R.id.LangaugeLayout);
	    }
	}
	
    /**
     * Acts only in phablet landscape and only on the toolbar copy; the toolbar belongs to the
     * activity, so onStop hides the spinners there and onResume shows them again.
     */
    private void setSpinnersOnToolbarVisiblity(boolean aShow)
    {
        if (phabletLandscapeMode)
        {
            Toolbar toolbar = (Toolbar) iMainActivity.findViewById(R.id.main_fragment_toolbar);
            if (toolbar!=null)
            {
                LinearLayout toolbarSpinnersLayout= (LinearLayout) toolbar.findViewById(R.id.LangaugeLayoutToolbar);
                if (toolbarSpinnersLayout!=null)
                {
                    toolbarSpinnersLayout.setVisibility(aShow ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
    
    /**
     * Pending text from setTextToTranslate is shown with the cursor at its end, translated, and
     * then cleared so that it is translated only once. Without pending text, and only when ads are
     * off, the keyboard is opened.
     */
    public void onResumeContrinue()
	{
	    if (Utils.hasContent(iTextToTranslate))
        {
            txtInput.setText(iTextToTranslate);
            txtInput.setSelection(iTextToTranslate.length());
            translate(iTextToTranslate);
            iTextToTranslate = "";
        }
	    else if(!Definitions.ENABLE_ADS)
	    {
	        showKeyboardOnFullScreen(txtInput);
	    }
	}
	
    /**
     * The default keyboard may change while the window is away, so the input type is applied again
     * when focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            setKeyboardInputType();
        }
    }
    
    /**
     * Saves both selected language codes so that initLanguagesSpinners can restore them next time.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
        saveFromSpinnerLanguage();
        saveToSpinnerLanguage();
    }
    
    /**
     * Only stores the text; onResumeContrinue applies it when the screen resumes.
     */
    public void setTextToTranslate(String aText)
    {
        iTextToTranslate=aText;
    }
    
	/**
	 * Routes every button click. The external translator and switch buttons work whatever the
	 * result holds, while copy, share, favorite and send-to-editor require that no request is
	 * pending and that the trimmed label text is not empty.
	 */
	@Override
	public void onClick(View aView)
	{
	    if (aView == btnGoogleTranlate)
        {
	        Utils.openWebUrl(iContext, getString(R.string.google_translate_url));
	    }
        else if (aView == btnSwitchLang)
        {
            if (!isTranslatingWithToast())
            {
                onSwitchLang();
            }
        }
        else
        {
            if (iTranslating)
                return;
            
            final String text = lblTranslation.getText().toString().trim();
            
            if (Utils.isEmpty(text))
                return;
    
            if (aView == btnCopy)
            {
                // Copy takes only the selected part of the result when there is a selection, while
                // share below always uses the whole trimmed text.
                final String translatedText = getSelectedTranslatedText();
                
                AppLogic.copyText(getMainActivity(), translatedText, true, "TranslationMenu", "Translation");
                
            } else if (aView == btnShare)
            {
                AppLogic.shareText(iContext, text, "AppTextExport");
            } else if(aView == btnFavorites)
            {
                // The callback runs after the favorite is stored and switches the icon to its
                // pressed image.
                final String currentFavoriteID = AppData.getInstance().getCurrentFavoriteId();
                AppLogic.getInstance().addToFavorites(getActivity(), null,text, "translator", "TranslationMenu", currentFavoriteID, new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        //switch to pressed icon
                        btnFavorites.setImageDrawable(iContext.getResources().getDrawable(R.drawable.fav_btn_light_pressed));
                    }
                    
                });
            }
            else if (aView == btnInjectToEditor)
            {
                // Captured before the dialog is shown, so the text sent is the one selected at the
                // moment of the click.
                final String translatedText = getSelectedTranslatedText();
                
                // Sends the text to the editor: in tablet mode the editor fragment is updated
                // directly, otherwise the text goes through the main fragment's command handler.
                Runnable sendTextBack = new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        ToastCentered.makeText(iContext, iContext.getString(R.string.toast_text_pasted), Toast.LENGTH_LONG).show();
                        BIEvents.setAppToolUsageLocation("TranslationMenu");
                        if (isOnTabletMode())
                        {
                            iMainActivity.getMainFragment().getEditorFragment().updateEditorText(translatedText);
                        }
                        else
                        {
                            iMainActivity.getMainFragment().handleCommand(0, translatedText, null, true, null, null, false);
                        }
                    }
                };
                
                // When the confirmation dialog is enabled, the runnable runs from the dialog,
                // whose message depends on whether the editor has a selection to replace;
                // otherwise the text is sent right away.
                SendToWriterDialog dialog = new SendToWriterDialog(iContext, sendTextBack);
                if (dialog.isDialogEnabled())
                {
                    if(getMainActivity().getMainFragment().getEditorFragment().isSelectingText())
                    {
                        dialog.showDialog(Html.fromHtml(getString(R.string.message_send_to_writer_replace)));
                    }
                    else
                    {
                        dialog.showDialog(Html.fromHtml(getString(R.string.message_send_to_writer_added)));
                    }
                }
                else
                {
                    sendTextBack.run();
                }
                
            }
        }
	}

	/**
	 * Enables or disables the four result actions together; before Honeycomb the label stays
	 * disabled in every case.
	 */
	private void enableButtons(boolean aEnable)
	{
		btnCopy.setEnabled(aEnable);
		btnShare.setEnabled(aEnable);
		btnFavorites.setEnabled(aEnable);
		btnInjectToEditor.setEnabled(aEnable);
		
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	    lblTranslation.setEnabled(aEnable);
        else 
            lblTranslation.setEnabled(false);
	}
	
	/**
	 * Builds a spinner list with a header item at index 0, then the detection entry with an empty
	 * code for the source list only, then one item per service language. If the service is not
	 * initialized, a no-connection toast is shown and only those first entries are returned.
	 * Example: with 40 service languages the source list holds 42 items and the target list 41.
	 */
	public ArrayList<Item> getLanguagesList(boolean aFromList)
	{
		ArrayList<Item> languagesArray = new ArrayList<Item>();
		
		Item title = new Item((aFromList?iContext.getString(R.string.translate_from):iContext.getString(R.string.translate_to)),"title");
		title.isTitle = true;
		languagesArray.add(title);

		if (aFromList)
			languagesArray.add(new Item("Detect language",""));
		
		if (TranslateService.beenInit())
	    {
	        final List<Language> langs = TranslateService.getLanguagesForTranslation();
	        Item item;
	        for (Language lang: langs)
	        {
	            item = new Item(lang.languageName, lang.languageCode);
	            languagesArray.add(item);
	            Log.i(TAG, lang.languageCode);
	        }
	        
	        Log.i(TAG, "Array size: " + langs.size());
	        Log.i(TAG, "languagesArray size: " + languagesArray.size());
	    }
	    else
	    {
	        ToastCentered.makeText(iContext, getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG).show();
	    }
		
		return languagesArray;
	}
	
	/**
	 * Swaps the two selections. A source in detection mode cannot be swapped and shows a toast,
	 * and a target without a code leaves both spinners unchanged.
	 */
	private void onSwitchLang()
	{
	    Item fromLang = (Item) fromLanguagesSpinner.getSelectedItem();
	    if (fromLang == null || Utils.isEmpty(fromLang.getLanguageCode()) || fromLang.getLanguageCode().equals(""))
	    {
	        ToastCentered.makeText(iContext, R.string.auto_language_can_not_be_switched, Toast.LENGTH_SHORT).show();
	        return;
	    }
	    
	    Item toLang = (Item) toLanguagesSpinner.getSelectedItem();
	    if (toLang == null || Utils.isEmpty(toLang.getLanguageCode()))
	    {
	        return;
	    }
	    
		setLanguageToSpinner(fromLanguagesSpinner, toLang.getLanguageCode());
		setLanguageToSpinner(toLanguagesSpinner, fromLang.getLanguageCode());
	}
	
	/**
	 * Selects the first position whose item id equals the code's hash code, which matches
	 * LanguageAdapter.getItemId; when nothing matches, the selection stays as it was. Example: the
	 * code "en" selects the item whose code is "en".
	 */
	private void setLanguageToSpinner(Spinner aSpinner, String aLocaleCode)
	{
    	for (int i = 0; i < aSpinner.getAdapter().getCount(); i++)
        {
    	    //items are matched by the hash code of their language code
            if (aLocaleCode.hashCode() == aSpinner.getAdapter().getItemId(i))
            {
            	aSpinner.setSelection(i);
            	break;
            }
        }
	}

	/**
	 * Both outcomes fill the spinners and resume. After a failure the flag stays false, so
	 * getLanguagesList shows the no-connection toast and the next onResume tries to initialize
	 * again.
	 */
	TranslateService.OnInit iTranslateServiceInitListener = new TranslateService.OnInit()
    {
        @Override
        public void onInitSuccess()
        {
            iTranslateServiceBeenInit = true;
            initSpinnersAndContinue();
        }
        
        @Override
        public void onInitFailure(Throwable ex)
        {
            iTranslateServiceBeenInit = false;
            initSpinnersAndContinue();
        }
        
        private void initSpinnersAndContinue()
        {
            // The work is skipped once the fragment is detached, and it is posted through a view
            // so that it runs on the UI thread.
            if (isAdded())
            {
                btnSwitchLang.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        hideLoadingDialog();
                        initLanguagesSpinners();
                        onResumeContrinue();
                    }
                });
            }
        }
    };

	/**
	 * Sends a request unless one is pending or the device is offline. Without the
	 * unlimited-translation purchase, 100 or more counted translations open the purchase screen
	 * instead. Otherwise iTranslating and the loading state are set, the source code is null in
	 * detection mode, and the keyboard is hidden 200 ms later. Example: with 99 translations
	 * counted the request goes out, its success raises the count to 100, and the next attempt
	 * opens the purchase screen.
	 */
	private void translate(final String wordToTranslate)
	{
	    if (isTranslatingWithToast())
            return;
	    if (!NetworkUtils.isOnline(iContext))
	    {
	        ToastCentered.makeText(iContext, getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG).show();
	    }
	    else
    	{
	        final Item from = (Item) fromLanguagesSpinner.getSelectedItem();
    	    final Item to = (Item) toLanguagesSpinner.getSelectedItem();
    	    
    	    // The analytics event receives the item names from toString, not the language codes.
    	    trackBI_TranslationRequest(wordToTranslate, from.toString(), to.toString());
    	    
    	    if (!PurchasesManager.checkIfPurchased(this.getContext(), "com.evvofen.keyboard.unlimited_translation.")
				&& Pref.getPref().getTranslationsCount() >= 100)
			{
				payOnTranslations();
			}
			else
			{
				iTranslating = true;
				setLoadingState(true);

				final String fromLanguageCode = detectionModeFlag ? null : from.getLanguageCode();
				TranslateService.getInstance().doTranslationFromToLanguage(fromLanguageCode, to.getLanguageCode(), this, wordToTranslate);

				getView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						getMainActivity().getMainFragment().hideKeyboard();
					}
				}, 200);
			}
	    }
	}
	
	/**
	 * Clears the pending state; an error text that mentions the auto-detect failure gets its own
	 * toast, and any other error gets the generic one. Emptying the label then disables the result
	 * actions.
	 */
	@Override
	public void onTranslationError(String error)
	{
		iTranslating = false;
		if (error != null
				&&
				(error.contains("AutoDetectLanguageFailedException")))
		{
			ToastCentered.makeText(iContext, getMainActivity().getString(R.string.translate_error_no_autodetect), Toast.LENGTH_SHORT).show();
		}
		else
		{
			ToastCentered.makeText(iContext, getMainActivity().getString(R.string.translate_error), Toast.LENGTH_SHORT).show();
		}
		setLoadingState(false);
		
		lblTranslation.setText("");
		
	}

	/**
	 * Clears the pending state first, even when the fragment is detached, so later requests are
	 * not blocked.
	 */
	@Override
	public void onTranslationSuccess(String translation, String detectedLangCode, String providerName)
	{
		setLoadingState(false);
		iTranslating = false;
		
		if (isAdded() && getContext()!=null)
    	{
    		//strip a leading dot from the translation
    		if (translation!=null)
    		{
    			// Trimming happens both before and after the dot check, so " .Hola " becomes
    			// "Hola".
    			translation = translation.trim();
    			if (translation.length()>0 && translation.charAt(0)=='.')
    				translation = translation.substring(1);
    			translation = translation.trim();
    		}
    		
    		if (Utils.hasContent(translation))
    		{
                Item to = (Item) toLanguagesSpinner.getSelectedItem();
                
                // For an English target a one-word result is lowercased, so "House" becomes
                // "house"; longer results keep their case.
                if (to!=null && to.iLangCode!=null && to.iLangCode.equalsIgnoreCase(Locale.ENGLISH.getLanguage()))
        		{
                    final String[] words = GingerTextUtils.getWordsFromSentence(translation);
        			if (words!=null && words.length==1)
        			{
        				translation = translation.toLowerCase(Locale.ENGLISH);
        			}
        		}
    		}
    	
    		lblTranslation.setText(translation);
    		// The counter that translate checks is raised and saved only here, so failed requests
    		// do not count toward the limit.
    		AppController.getInstance().onFeatureUsage();
    		Pref.getPref().setTranslationsCount(Pref.getPref().getTranslationsCount() + 1);
    		Pref.getPref().savePreferences(this.getContext());

            // A detected source code is saved and selected in the source spinner.
            if (detectedLangCode!=null)
            {
                setFromLangByCode(detectedLangCode);
            }
            
            // The external translator button appears only when the provider name contains the text
            // checked here.
            if (providerName!=null && providerName.contains("Google"))
                showGoogleTranslateButton(true);
    	}
	}

	/**
	 * Resets the same way an error does: the loading state is hidden, the flag is cleared and the
	 * label is emptied.
	 */
	@Override
    public void onUnrecognizedLanguage()
    {
		setLoadingState(false);
        iTranslating = false;
        lblTranslation.setText("");
        ToastCentered.makeText(iContext, R.string.unable_to_translate_unrecognized_language, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Adapter for both spinners. Item ids are the hash codes of language codes, which
	 * setLanguageToSpinner relies on; position 0 is the header, which is disabled and drawn with
	 * its own layout in the drop-down.
	 */
	public class LanguageAdapter extends ArrayAdapter<Item>
	{
		ArrayList<Item> iItems = null;
		final int ITEM_TITLE_ID = 0;
		final int ITEM_LANG_ID = 1;
		final int ITEMS_TYPES_COUNT = 2;
		private boolean iIsFromSpinner;

		public LanguageAdapter(Activity context, int resource, ArrayList<Item> aItems, boolean aFromSpinner)
		{
			super(context, resource, aItems);
			iItems = aItems;
			iIsFromSpinner = aFromSpinner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The closed spinner shows the standard row built from Item.toString, that is, the
			// language name.
			View row = super.getView(position, convertView, parent);
			return row;
		}

		@Override
		public int getCount()
		{
			return iItems.size();
		}

		@Override
		public long getItemId(int position)
		{
			return iItems.get(position).getLanguageCode().hashCode();
		}

		// Disable the first item from Spinner
		// First item will be use for hint
		@Override
		public boolean isEnabled(int position)
		{
			return position != 0;
		}

		@Override
		public int getItemViewType(int position)
		{
			return position == 0?ITEM_TITLE_ID:ITEM_LANG_ID;
		}

		@Override
		public int getViewTypeCount()
		{
			// The view type count is delegated to Utils with the two types used here.
			return Utils.getViewTypeCountForSpinner(ITEMS_TYPES_COUNT);
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView. The row of the
		 * spinner's current language gets the check image and the primary color, except the
		 * detection entry, which never shows the check.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			LayoutInflater inflater = (LayoutInflater) TranslateFragment.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final Item item = iItems.get(position);

			if (getItemViewType(position) == ITEM_TITLE_ID)
			{
			    row = inflater.inflate(R.layout.spinner_sub_title, parent, false);
				
    			TextView spinnerSubTitle = (TextView) row.findViewById(R.id.spinnerSubTitle);
				spinnerSubTitle.setText(item.getLanguageName());
			}
			else if (getItemViewType(position) == ITEM_LANG_ID)
			{
			    // The current selection is read from the matching spinner, chosen by
			    // iIsFromSpinner.
			    String selectedItem;
			    if (iIsFromSpinner)
			        selectedItem = ((Item) fromLanguagesSpinner.getSelectedItem()).getLanguageCode();
			    else
			        selectedItem = ((Item) toLanguagesSpinner.getSelectedItem()).getLanguageCode();

    			row = inflater.inflate(R.layout.spinner_item, parent, false);
    			
				if (item != null)
				{
					TextView lblLanguage = (TextView) row.findViewById(R.id.lblTranslationLanguage);
					ImageView imageSelectedLang = (ImageView) row.findViewById(R.id.imageSelectedLang);
					RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.spinnerItemLayout);
					
					if (lblLanguage != null)
						lblLanguage.setText(item.getLanguageName());
					
					if (selectedItem.equals(item.getLanguageCode()))
					{
						imageSelectedLang.setVisibility(View.VISIBLE);
						lblLanguage.setTextColor(getResources().getColor(R.color.primary_color));
					}
					
					if (item.iLangName.equals("Detect language"))
					{
						imageSelectedLang.setVisibility(View.GONE);
					}
				}
			}
			return row;
		}
	}
	
	/**
	 * Spinner entry that pairs a display name with a language code; the header uses the code
	 * "title" and the detection entry an empty code.
	 */
	private class Item
	{
		boolean isTitle = false;
		private String iLangName, iLangCode;
		
		public Item(String aLangName, String aLangCode)
		{
			iLangName = aLangName;
			iLangCode = aLangCode;
		}

		public String getLanguageName()
		{
			return iLangName;
		}

		@Override
		public String toString()
		{
			return iLangName;
		}

		public String getLanguageCode()
		{
			return iLangCode;
		}
	}
	
	/**
	 * Stores the target code under "translate-lang-to"; nothing is written when the spinner or its
	 * selection is missing.
	 */
	public void saveToSpinnerLanguage()
	{
		if(toLanguagesSpinner == null || toLanguagesSpinner.getSelectedItem() == null)
			return;
		
		String savedSelectedItem = ((Item) toLanguagesSpinner.getSelectedItem()).getLanguageCode();
	    SharedPreferences pref = iContext.getSharedPreferences("app-pref", 0); // 0 - for private mode
	    SharedPreferences.Editor editor = pref.edit();
	    
	    editor.putString("translate-lang-to", savedSelectedItem);
	    editor.commit();
	}
	
	/**
	 * Defaults to "en" when nothing is stored.
	 */
	public String loadToLanguage()
	{
	    SharedPreferences pref = iContext.getSharedPreferences("app-pref", 0); // 0 - for private mode
	    return pref.getString("translate-lang-to", "en");
	}
	
    /**
     * Stores the source code under "translate-lang-from"; after detection has filled the spinner,
     * the detected code is what gets stored.
     */
    public void saveFromSpinnerLanguage()
    {
        if (fromLanguagesSpinner == null || fromLanguagesSpinner.getSelectedItem() == null)
            return;

        String savedSelectedItem = ((Item) fromLanguagesSpinner.getSelectedItem()).getLanguageCode();
        SharedPreferences pref = iContext.getSharedPreferences("app-pref", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("translate-lang-from", savedSelectedItem);
        editor.commit();
    }

    /**
     * An empty result stands for detection and is the default when nothing is stored; a stored
     * "AUTO" is mapped to the same empty code.
     */
    public String loadFromLanguage()
    {
        SharedPreferences pref = iContext.getSharedPreferences("app-pref", 0); // 0 - for private mode
        String retVal =  pref.getString("translate-lang-from", "");
        
        if (retVal!=null && retVal.equals("AUTO"))
            retVal = "";
        
        return retVal ;
    }
	
    /**
     * Cycles three frames, one every 375 ms, for a full cycle of 1125 ms, while the loading layout
     * is visible. Once the layout is hidden the loop ends and clears the guard, so a later call
     * starts a fresh loop at frame 0.
     */
    private void startLoadingAnimation()
    {
        if (!iLoadingAnimationStarted)
        {
            iLoadingAnimationStarted = true;
            final int frames[] = new int[]{R.drawable.ginger_sdk_cp_process_indicator_translate_1_app,R.drawable.ginger_sdk_cp_process_indicator_translate_2_app, R.drawable.ginger_sdk_cp_process_indicator_translate_3_app};
            layoutLoading.post(new Runnable()
            {
                int frameIdx = 0;
                
                @Override
                public void run()
                {
                    if (layoutLoading.getVisibility() == View.VISIBLE)
                    {
                        imageLoading.setBackgroundResource(frames[frameIdx]);
                        layoutLoading.postDelayed(this,375);
                        
                        frameIdx++;
                        if (frameIdx == frames.length)
                            frameIdx = 0;
                    }
                    else
                    {
                        iLoadingAnimationStarted = false;
                    }
                }
            });
        }
    }
    
    /**
     * Hiding the loading layout lets a running animation loop stop at its next tick.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        setLoadingState(false);
    }
    
    /**
     * On Lollipop in portrait, the action bar loses its elevation and the language bar receives
     * it, so the shadow falls below the language bar.
     */
    @SuppressLint({ "NewApi", "NewApi" })
    @Override
    public void onStart()
    {
        super.onStart();
        if (!Utils.isLandsacpeMode(iContext) && iMainActivity!=null && iMainActivity.getSupportActionBar()!=null && Utils.isOnLollipop())
        {
            iMainActivity.getSupportActionBar().setElevation(0);
            iContentView.findViewById(R.id.LangaugeLayout).setElevation(getResources().getDimension(R.dimen.action_bar_elevation));
            
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        setSpinnersOnToolbarVisiblity(false);
    }
    
    /**
     * The translate button and the menu item are enabled only when the input is non-empty, and the
     * clear button is dimmed to 0.4 opacity when the input is empty.
     */
    private void setButtonsVisibilityUponText()
    {
        boolean isEnabled = (txtInput.length()==0?false:true);
        if (btnTranslate!=null)
        {
            btnTranslate.setEnabled(isEnabled);
        }
        Menu menu = iMainActivity.getMainFragment().getMenu();
        if (menu!=null)
        {
            MenuItem itemTranslateGo = menu.findItem(R.id.action_translate_go);
            if (itemTranslateGo!=null)
                itemTranslateGo.setEnabled(isEnabled);
        }
        
        if (btnClearText!=null)
        {
            btnClearText.setAlpha(isEnabled? 1 : (float) 0.4);
        }
        
    }
    
    
    /**
     * Loading shows the animated indicator in place of the label, which is made INVISIBLE so that
     * it keeps its space; ending the loading state shows the label again.
     */
    private void setLoadingState(boolean aLoading)
    {
        if (aLoading)
        {
            layoutLoading.setVisibility(View.VISIBLE);
            lblTranslation.setVisibility(View.INVISIBLE);
            startLoadingAnimation();
        }
        else
        {
            layoutLoading.setVisibility(View.GONE);
            lblTranslation.setVisibility(View.VISIBLE);
       
        }
    }

    /**
     * Checks for a pending request before it touches the input, so the text of a running
     * translation is not replaced.
     */
    public void doTranslate(String aWordToTranslate)
    {
        if (isTranslatingWithToast())
            return;
        txtInput.setText(aWordToTranslate);
        translate(aWordToTranslate);
    }

    /**
     * Clears both the cached texts and the views, so a later onCreateView restores nothing.
     */
    @Override
    protected void clearFragmentData()
    {
        this.txtTypingContent = null;
        if (txtInput!=null)
        {
            txtInput.setText("");
        }
        this.lblTranslationContent = null;
        if (lblTranslation!=null)
        {
            lblTranslation.setText("");
        }
    }

    @Override
    public EditText getFragmentEditText()
    {
        return txtInput;
    }
    
    /**
     * Returns iTranslating and, when it is true, tells the user that a translation is in progress.
     */
    private boolean isTranslatingWithToast()
    {
        if (iTranslating)
        {
            ToastCentered.makeText(iContext, R.string.translating_in_progress, Toast.LENGTH_SHORT).show();
        }
        return iTranslating;
    }
    
    /**
     * Dialog mode removes the side margins; otherwise the tablet margin dimension is applied to
     * both sides.
     */
    @Override
    protected void onInitViewColors(boolean aDialogMode, View aView, Resources aRes)
    {
        View parent = iContentView.findViewById(R.id.parent);
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();

        if (aDialogMode)
        {
            params.leftMargin = 0;
            params.rightMargin = 0;
        }
        else
        {
            float margins = getResources().getDimension(R.dimen.right_left_margins_for_tablets);
            params.leftMargin = (int) margins;
            params.rightMargin = (int) margins;
        }
    }
    
    /**
     * Used only before Honeycomb. Each touch-down forces the soft keyboard through
     * toggleSoftInput, and returning false lets the field handle the touch as usual.
     */
    final OnTouchListener txtOnTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    break;
            }
            return false;
        }
    };

    /**
     * Counts characters and whitespace-separated tokens, so "good morning" gives 12 characters and
     * 2 tokens. A failure while building or sending the event is logged and not rethrown, and the
     * second analytics event is sent regardless.
     */
    private void trackBI_TranslationRequest(String aText, String fromLng, String toLng)
    {
		try
	    {
			String tokens[] = aText.split("\\s");
			
			HashMap<String, String> params = new HashMap<>();
			params.put("type", "TranslationRequest");
			params.put("ServiceProvider", "bing");
			params.put("CharsNum", Integer.toString(aText.length()));
			params.put("TokenNum", Integer.toString(tokens.length));
			params.put("OriginalLanguage", fromLng);
			params.put("DestinationLanguage", toLng);
			
			BI.getInstance().sendEvent("TranslationRequest", "1.0", params);
	    }
	    catch (Throwable ex)
	    {
	    	Log.e(TAG, "Unable to generate BI event for TranslationRequest !", ex);
	    }
		
		GingerAnalytics.getInstance().sendEvent("Usage", "TranslateText", "", null);
    }
    
	/**
	 * The boolean marker tells restoreInstanceStateForFragment that the bundle holds this screen's
	 * state. Text from the live views is preferred, and the cached strings are saved when the
	 * views are gone.
	 */
	@Override
	public void onSaveInstanceStateForFragment(Bundle aOutState)
	{
	    super.onSaveInstanceStateForFragment(aOutState);
	    
	    aOutState.putBoolean("TranslateFragment", true);
	    aOutState.putString("TranslateFragment.txtTyping.text", this.txtInput!=null?this.txtInput.getText().toString():this.txtTypingContent);
        aOutState.putString("TranslateFragment.lblTranslation.text", this.lblTranslation!=null?this.lblTranslation.getText().toString():this.lblTranslationContent);
	}

	/**
	 * The cached texts are always updated; if the content view already exists they go straight
	 * into the views, otherwise onCreateView applies them.
	 */
	@Override
	public void restoreInstanceStateForFragment(Bundle aSavedInstanceState)
	{
	    boolean saved = aSavedInstanceState.getBoolean("TranslateFragment", false);
	    if (saved)
	    {
	        this.txtTypingContent      =  aSavedInstanceState.getString("TranslateFragment.txtTyping.text");
	        this.lblTranslationContent =  aSavedInstanceState.getString("TranslateFragment.lblTranslation.text");
	        
	        if (this.isContentViewCreated())
	        {
	            this.txtInput.setText(this.txtTypingContent); 
	            this.lblTranslation.setText(this.lblTranslationContent);
	        }
	    }
	}
	
	/**
	 * Uses multi-line text with sentence capitalization, and also turns suggestions off when
	 * InputMethodUtils.isDefault holds.
	 */
	private void setKeyboardInputType()
	{
	    if (txtInput!=null)
        {
	        int defaultType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	        
            if (InputMethodUtils.isDefault(getMainActivity()))
            {
                txtInput.setInputType(defaultType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else
            {
                txtInput.setInputType(defaultType);
            }
        }
    }
    
    /**
     * Returns the selected range when there is a selection, otherwise the whole label text.
     */
    private String getSelectedTranslatedText()
    {
        final String translatedText;
        if (isSelectingText())
        {
            translatedText = lblTranslation.getText().toString().substring(lblTranslation.getSelectionStart(), lblTranslation.getSelectionEnd());
        }
        else
        {
            translatedText = lblTranslation.getText().toString();
        }
        return translatedText;
    }
    
    /**
     * A bare cursor, where start equals end, does not count as a selection.
     */
    private boolean isSelectingText()
    {
        return lblTranslation.getSelectionStart()!=-1 && lblTranslation.getSelectionStart()<lblTranslation.getSelectionEnd();
    }
    
    /**
     * Requests detection only in detection mode and with non-empty input; the answer arrives in
     * onDetectionSuccess, and detection errors are ignored.
     */
    private void detectLang()
	{
		if (txtInput!=null && detectionModeFlag && txtInput.getText().length()>0)
		{
			TranslateService.getInstance().detectLanguage(txtInput.getText().toString(), this);
		}
		
	}
    
    @Override
    public void onDetectionError(String error)
    {
    }

    @Override
    public void onDetectionSuccess(String langCode)
    {
        setFromLangByCode(langCode);
    }
    
    /**
     * The code is written to the preferences first because the spinner is then set from
     * loadFromLanguage, which maps "AUTO" to the detection entry.
     */
    public void setFromLangByCode(String aLangCode)
    {
        SharedPreferences pref = iContext.getSharedPreferences("app-pref", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("translate-lang-from", aLangCode);
        editor.commit();
        
        if (fromLanguagesSpinner.getAdapter()!=null)
        {
            // A selection that stays the same reports no callback, so the flag is raised only
            // when the selection changes.
            int lPreviousPosition = fromLanguagesSpinner.getSelectedItemPosition();
        	setLanguageToSpinner(fromLanguagesSpinner, loadFromLanguage());
            if (fromLanguagesSpinner.getSelectedItemPosition() != lPreviousPosition)
                autoDetectSpinnerChange = true;
        }
    }
    
    private void showGoogleTranslateButton(boolean showFlag)
    {
        if (btnGoogleTranlate!=null)
        {
            btnGoogleTranlate.setVisibility(showFlag?View.VISIBLE : View.GONE);
        }
    }


	@Override
	protected int getFragmentStyle(boolean aTabletMode)
	{
		return aTabletMode? super.getFragmentStyle(aTabletMode) : 1;
	}
	
	/**
	 * Tablets in landscape get the done menu, and every other case uses the translate menu.
	 */
	@Override
	public int getMenuResId()
	{
		return isOnTabletMode() && Utils.isLandsacpeMode(iContext)?R.menu.done_menu: R.menu.translate_menu;
	}
    
	/**
	 * Only the translate action is handled here; every other item returns false.
	 */
	@Override
	public boolean onMenuButtonSelected(MenuItem item)
	{
		boolean handled = false;
		if (item.getItemId() == R.id.action_translate_go)
		{
			translateButtonClick();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Keeps the translate action in step with the input: it is disabled while the input is empty
	 * or not yet created.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem itemTranslateGo = menu.findItem(R.id.action_translate_go);
		if (itemTranslateGo != null)
			itemTranslateGo.setEnabled(txtInput != null && txtInput.length() != 0);
	}

	/**
	 * Opens the in-app purchase screen for the translation feature through a VIEW intent on an app
	 * URI.
	 */
	private void payOnTranslations()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("gingerpage://purchase-feature?feature_name=translation&location=TranslateScreen"));
		startActivity(intent);
	}
}
