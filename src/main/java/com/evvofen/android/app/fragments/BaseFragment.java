/*
 * Base class for the app's fragments. It keeps a context and a MainActivity reference and caches a
 * content view that subclasses can reuse. It owns one loading dialog at a time and manages a
 * text-to-speech engine. Each speak request builds a new TextToSpeechAPI, runs the request once
 * init succeeds, and shuts the engine down on failure, error, end of text or pause. Engine events
 * are forwarded to no-op hooks that subclasses override, along with other empty hooks for state,
 * menus, back press and sign-in. A nested adapter shows a fixed four-entry spinner list of
 * sections.
 */
package com.evvofen.android.app.fragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import renlevik.games.pong.R;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.tts.TextToSpeechAPI;
import com.evvofen.android.app.ui.LoadingDialog;
import com.evvofen.android.internal.utils.GingerTextUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
	private final static String TAG = BaseFragment.class.getSimpleName();

	/**
	 * When true the fragment is shown beside other content rather than full screen. That skips
	 * window soft-input changes, the delayed keyboard and showing the loading dialog.
	 */
	protected boolean 			iIsSideFragment 	= false;
	protected Context 			iContext;
	protected View 				iContentView;
	/**
	 * Null until reuseContentView first runs. It then records the side mode of that call so a
	 * later mode change can drop the cached view.
	 */
	private Boolean 			iWasInDialogMode;
	private int					iOpenningCommand;
	/**
	 * Only one dialog is kept. A non-null value makes showLoadingDialog do nothing until
	 * hideLoadingDialog clears it.
	 */
	protected Dialog 			iLoadingDialog;
	protected MainActivity 		iMainActivity;
	protected LayoutTransition 	iLayoutTransition;
	/**
	 * Non-null only while an engine exists. shutdownSpeakAPI nulls it, so every speak request
	 * starts a fresh engine.
	 */
	protected TextToSpeechAPI 	iSpeakAPI;
	
	
	private String 				iFragmentTitle = "";	
	private float 				iActionBarElevation;
	private boolean 			iIsAvailableForSignedInUsersOnly;
	private int 				iFragmentIndexInSpinner;

	protected ArrayList<SpinnerFragment> iSpinnerFragmentList;
	private Spinner spinnerFragments;	
	
	public BaseFragment() {
		setMainActivity(MainActivity.getInstance());
	}

	/**
	 * Restores fragment state from the bundle MainActivity hands back, passing null as its
	 * argument. Any Throwable during restore is logged and the fragment's data is cleared instead.
	 */
	public BaseFragment(MainActivity aMainActivity) {
		setMainActivity(aMainActivity);
		Bundle savedInstanceState = getSavedInstanceState(null);
		if (savedInstanceState != null){
			try {
			  restoreInstanceStateForFragment(savedInstanceState);
			} catch (Throwable ex){
				Log.w(TAG, "Unable to restoreInstanceState for the fragment = " + this.getClass().getSimpleName() + " !" , ex);
				clearFragmentData();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Full-screen fragments set the window's soft input mode on each start.
		if(!isSideFragmentMode())
			setActivityAdjustment();
		
		// Action bar elevation is 0 on tablets and the dimension resource otherwise.
		if(getActivity()!=null && ((AppCompatActivity)getActivity()).getSupportActionBar()!=null)		
			((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(isOnTabletMode()?0:getResources().getDimension(R.dimen.action_bar_elevation));
	}

	public void onDestroy(){
		super.onDestroy();
	};
	
	
	public void setMainActivity(MainActivity aMainActivity){
		iContext =  aMainActivity;
		iMainActivity = aMainActivity;
	}
	
	public void setContext(Context aContext){
		iContext =  aContext;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retVal = super.onCreateView(inflater, container, savedInstanceState);
		// Falls back to the attached activity only when no context was set by a constructor or
		// setContext.
		if (iContext == null)
		  iContext = getActivity();
		return retVal;
	}
	
	protected View findViewById(int id){
		return iContentView != null ? iContentView.findViewById(id) : null; 
	}
	
	protected Object getSystemService(String name) {
		return iContext.getSystemService(name);
	}
	
	/**
	 * Returns the cached view detached from its old parent, or null when there is none. It also
	 * returns null when side mode has changed since the last call. Example: the first call in side
	 * mode records true; a later call in full mode drops the cached view and returns null, so the
	 * subclass inflates anew.
	 */
	protected View reuseContentView(){
		View view = null;
		boolean dialogMode = isSideFragmentMode();
		if (iWasInDialogMode != null && dialogMode != iWasInDialogMode){
		   iContentView = null;
		}
		iWasInDialogMode = dialogMode;
		
		if (iContentView != null){
			// The view must leave its previous parent before it can be added to a new container.
			if (iContentView.getParent() != null && iContentView.getParent() instanceof ViewGroup)
			 ((ViewGroup)iContentView.getParent()).removeView(iContentView);
			view = iContentView;
		}
		return view;
	}
	
	public void onFavoritesListUpdated(){	
	}

	public MainActivity getMainActivity(){
		return iMainActivity;
	}
	
	public int getMenuResId() {
		return com.evvofen.android.page.R.menu.done_menu;
	}

	public boolean onMenuButtonSelected(MenuItem item) {
		boolean retVal = false;
		if (item.getItemId() == com.evvofen.android.page.R.id.action_done) {
        	
		}
		return retVal;
	}
	
	public void showLoadingDialog(boolean aSetFocus) {
    	if (iLoadingDialog == null) {
	    	// Prefers the attached activity and uses iContext when the fragment is detached.
	    	Context context = getActivity();
	    	if (context == null)
	    		context = iContext;
	    	// getFragmentStyle maps tablet to 0 and otherwise 1, and that value is passed to the
	    	// dialog.
	    	final int dialogMode = getFragmentStyle(isOnTabletMode());
	    	iLoadingDialog = new LoadingDialog(context, null, dialogMode, aSetFocus);
	    	try {
	    		// In side mode the dialog is created and kept but not shown. Show failures are
	    		// swallowed so a dialog that cannot be shown does not crash the fragment.
	    		if (!iIsSideFragment)
	    			iLoadingDialog.show();
	    	}catch (Throwable ex){}
    	}
    }
	
	public void showLoadingDialog() {
		showLoadingDialog(true);
	}
	
	public void showLoadingDialogNoFocus() {
		showLoadingDialog(false);
	}
	
	public void showLoadingDialog(DialogInterface.OnCancelListener cancelListener, boolean isCancelable) {
		// If a dialog already exists, the cancelable flag and listener are applied to that
		// existing one.
		showLoadingDialog();
		if (iLoadingDialog != null){
			iLoadingDialog.setCancelable(isCancelable);
			if (cancelListener != null)
				iLoadingDialog.setOnCancelListener(cancelListener);
		}
	}
	
    public void hideLoadingDialog() {
    	if (iLoadingDialog != null) {
    		try {iLoadingDialog.dismiss();}catch (Throwable ex){}
    		// Cleared even if dismiss threw, so the next show request creates a new dialog.
    		iLoadingDialog = null;
    	}
    }
	
    protected void initSpinnerFragmentList() {
    	// Must run before FragmentsAdapter is used, since the adapter reads its count and items
    	// from this list.
    	iSpinnerFragmentList = new ArrayList<BaseFragment.SpinnerFragment>();
    	SpinnerFragment sf1 = new SpinnerFragment();
    	sf1.iFragmentName = "Translate";
    	sf1.iImageId = com.evvofen.android.page.R.drawable.translate_selected;
    	SpinnerFragment sf2 = new SpinnerFragment();
    	sf2.iFragmentName = "Define";
    	sf2.iImageId = com.evvofen.android.page.R.drawable.dictionary_menu;
    	SpinnerFragment sf3 = new SpinnerFragment();
    	sf3.iFragmentName = "Synonyms";
    	sf3.iImageId = com.evvofen.android.page.R.drawable.synonyms_menu;
    	SpinnerFragment s4 = new SpinnerFragment();
    	s4.iFragmentName = "Favorites";
    	s4.iImageId = com.evvofen.android.page.R.drawable.favorite_btn_selected;
    	iSpinnerFragmentList.add(sf1);  
    	iSpinnerFragmentList.add(sf2);  
    	iSpinnerFragmentList.add(sf3);  
    	iSpinnerFragmentList.add(s4);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
		// Subclasses get the side mode and the new view here to set their colours.
		onInitViewColors(isSideFragmentMode(), view, getResources());
	}
    
    private void setActivityAdjustment(){
		getActivity().getWindow().setSoftInputMode(getSoftInputMode());
	}
    
    @Override
	public void onResume() {
		super.onResume();
	}
    
    protected void clearFragmentData(){
    	
    }
    
    /**
	 * If a fragment class can retrieve a EditText, it will indicate here.
	 */
    public EditText getFragmentEditText(){
    	return null; 
    }
    
    private Bundle getSavedInstanceState(Bundle savedInstanceState){
    	return getMainActivity() != null ? getMainActivity().getSavedInstanceState(savedInstanceState) : null;
    }
    
    public void onSaveInstanceStateForFragment(Bundle outState){
    	
    }
    
    public void restoreInstanceStateForFragment(Bundle savedInstanceState){
    	
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Any ongoing speech is stopped whenever the fragment pauses.
		shutdownSpeakAPI();
	}
    
    protected void showKeyboardOnFullScreen(final EditText aEditText){
    	if(aEditText!= null){
    		// Waits 250 ms before showing the keyboard. Side mode is checked when the delay ends,
    		// not when the call is made.
    		aEditText.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					if(!isSideFragmentMode())
						Utils.showKeyboard(iContext, aEditText, true);					
				}
			}, 250);
    	}
    }
    
    public void setAsSideFragment(boolean aIsSideFragment) {
		this.iIsSideFragment = aIsSideFragment;
	}

    protected boolean isSideFragmentMode(){
        return iIsSideFragment;
    }
    
    /**
     * Initiate view background colors based on the skin & dialog mode.
     * @param aDialogMode 
     * @param aView
     * @param aRes
     */
    protected void onInitViewColors(boolean aDialogMode, View aView, Resources aRes){
    	
    }
    
    public int getOpenningCommand() {
		return iOpenningCommand;
	}

	public void setOpenningCommand(int aOpenningCommand) {
		this.iOpenningCommand = aOpenningCommand;
	}
	
	public boolean isContentViewCreated(){
		return iContentView != null;
	}  
	
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	public boolean isFragmentAvailableForSignedInUsersOnly() {
		return iIsAvailableForSignedInUsersOnly;
	}

	public void setFragmentAvailableForSignedInUsersOnly(boolean aIsAvailableForSignedInUsersOnly) {
		this.iIsAvailableForSignedInUsersOnly = aIsAvailableForSignedInUsersOnly;
	}

	public void onSignin() {
		
	}

	protected int getFragmentStyle(boolean aTabletMode){
		return aTabletMode ? 0 : 1;
	}
	
	protected boolean isOnTabletMode(){
		return AppLogic.isOnTabletMode(iContext);
	}

	public void setFragmentName(String fragmentName) {
		this.iFragmentTitle = fragmentName;
	}
	
	public String getFragmentName() {
		return iFragmentTitle;
	}
	
	public void setLayoutTransitions(LayoutTransition layoutTransition){
		iLayoutTransition = layoutTransition;
	}

	public int getSoftInputMode() {
		// By default the window neither resizes for the keyboard nor changes its visibility.
		// Subclasses may override this value.
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
	}
	
	protected void speakOut(final String aText) {
		prepareToSpeak(new Runnable() {

			@Override
			public void run() {
				iSpeakAPI.speakOut(aText);
			}
		});
	}
	
	protected void speakOut(final String aText, final int aOffsetInText) {
		prepareToSpeak(new Runnable() {

			@Override
			public void run() {
				iSpeakAPI.speakOut(aText, aOffsetInText);
			}
		});
	}
	
	/**
	 * Needs the fragment attached, since it reads the application context from the activity. Any
	 * previous engine is shut down first.
	 */
	private void prepareToSpeak(final Runnable aReady) {
		shutdownSpeakAPI();
		iSpeakAPI = new TextToSpeechAPI(getActivity().getApplicationContext(), new TextToSpeechAPI.OnAppTTSEvents() {
			
			@Override
			public void onTTSInit(TextToSpeechAPI aAPI, boolean aSuccess, String aError) {
				// On failure the queued request is never run. A toast appears only while attached,
				// and the hook is still called with the result either way.
				if (!aSuccess){
					if(getActivity() != null)
						Toast.makeText(getActivity(), "Failed to initiate text to speech service", Toast.LENGTH_LONG).show();
					shutdownSpeakAPI();
				} else {
					aReady.run();
				}
				BaseFragment.this.onTTSInit(aSuccess, aError);
			}
			
			@Override
			public void onTTSStartText(TextToSpeechAPI aAPI) {
				BaseFragment.this.onTTSStartText();
			}
			
			@Override
			public void onTTSStartSentense(TextToSpeechAPI aAPI,
					GingerTextUtils.SentenceInfo aSentence) {
				BaseFragment.this.onTTSStartSentense(aSentence);
			}
			
			@Override
			public void onTTSEndSentense(TextToSpeechAPI aAPI,
					GingerTextUtils.SentenceInfo aSentence) {
				BaseFragment.this.onTTSEndSentense(aSentence);
			}
			
			@Override
			public void onTTSErrorSentense(TextToSpeechAPI aAPI,
					GingerTextUtils.SentenceInfo aSentence) {
				// The engine is released before the hook runs, so iSpeakAPI is already null inside
				// onTTSErrorSentense and onTTSEndText.
				shutdownSpeakAPI();
				BaseFragment.this.onTTSErrorSentense(aSentence);
			}
			
			@Override
			public void onTTSEndText(TextToSpeechAPI aAPI) {
				shutdownSpeakAPI();
				BaseFragment.this.onTTSEndText();
			}
		});			
		// init is called after the field is assigned, so the init callback can reach the engine
		// through the field.
		iSpeakAPI.init();
	}
	
	protected void shutdownSpeakAPI() {
		if (iSpeakAPI != null){
			iSpeakAPI.shutdown();
			iSpeakAPI = null;
		}
	}
	
	public void onTTSInit(boolean aSuccess, String aError){
		
	}
	
	public void onTTSStartText(){
		
	}
	
	public void onTTSStartSentense(GingerTextUtils.SentenceInfo aSentence){
		
	}
	
	public void onTTSEndSentense(GingerTextUtils.SentenceInfo aSentence){
		
	}
	
	public void onTTSErrorSentense(GingerTextUtils.SentenceInfo aSentence){
		
	}
	
	public void onTTSEndText(){
		
	}
	
	public class FragmentsAdapter extends ArrayAdapter<SpinnerFragment>{
		
		public FragmentsAdapter(Context context, int resource) {
			super(context, resource);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView. The row shows the
			// entry's image and name.
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view =layoutInflater.inflate(com.evvofen.android.page.R.layout.spinner_fragments_item,parent, false);
			SpinnerFragment data =  iSpinnerFragmentList.get(position);			
			ImageView imageFragment = (ImageView)view.findViewById(com.evvofen.android.page.R.id.imageFragment);
			imageFragment.setBackgroundResource(data.iImageId);		
			 TextView lblFragmentName = (TextView) view.findViewById(com.evvofen.android.page.R.id.lblFragmentName);
			 lblFragmentName.setText(data.iFragmentName);			
			return view;
		}
		
		@Override
		public int getCount() {
			// The count comes from iSpinnerFragmentList, not from the adapter's own storage, which
			// stays empty.
			return iSpinnerFragmentList.size();
		}
		
		@Override
		public View getDropDownView(int position, View convertView,  ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view =layoutInflater.inflate(com.evvofen.android.page.R.layout.spinner_fragments_item,parent, false);
			SpinnerFragment data =  iSpinnerFragmentList.get(position);			
			ImageView imageSpinnerIcon = (ImageView)view.findViewById(com.evvofen.android.page.R.id.imageSpinnerIcon);
			// Drop-down rows hide the spinner icon and use a fixed background colour, unlike the
			// closed spinner view.
			imageSpinnerIcon.setVisibility(View.GONE);		
			View parentItemFragment = view.findViewById(com.evvofen.android.page.R.id.parentItemFragment);
			parentItemFragment.setBackgroundColor(getResources().getColor(com.evvofen.android.page.R.color.spinner_fragment_item_color));
			ImageView imageFragment = (ImageView)view.findViewById(com.evvofen.android.page.R.id.imageFragment);
			imageFragment.setBackgroundResource(data.iImageId);		
			 TextView lblFragmentName = (TextView) view.findViewById(com.evvofen.android.page.R.id.lblFragmentName);
			 lblFragmentName.setText(data.iFragmentName);			
			return view;
		}
	}
	/**
	 * An inner, non-static class whose private fields are set directly by the enclosing class in
	 * initSpinnerFragmentList.
	 */
	public class SpinnerFragment{
		private String iFragmentName;
		private int iImageId ;
	}
}
