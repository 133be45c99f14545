/*
 * Drives a language-dictionary settings row that switches between two modes: a checkbox with a
 * summary, and a cancel button with a progress bar while a download runs. State kept in fields
 * (checked, cancel mode, canceled, and bar and summary visibility) is re-applied every time
 * getView rebuilds the row through init(), because each call inflates new views. Clicks on the
 * checkbox, the cancel icon or the row itself all go to the one OnPreferenceClickListener, which
 * reads isChecked() and the canceled flag to decide what to do. Download code is then expected to
 * call setProgress repeatedly and finishDownload at the end.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CheckBoxPreferenceWithProgressBar extends Preference{

	public static final String TAG = CheckBoxPreferenceWithProgressBar.class.getName();
	private static boolean DBG = false;

	CheckBox mCheckBox;
	ImageView mCancelBox;
	ProgressBar mProgressBar;
	boolean mChecked = false;
	boolean mCancelMode = false;
	/**
	 * Set by the cancel icon and cleared by a checkbox click; while true, setProgress only hides
	 * the bar and finishDownload leaves the checked state unchanged.
	 */
	boolean mCanceled = false;
	/**
	 * Package-private flag: the next init() applies it by showing the cancel mode, and then resets
	 * it.
	 */
	boolean startDownloadOnStartup = false;
	Preference.OnPreferenceClickListener mListener;
	TextView mSummary;
	TextView mTitle;
	
	/**
	 * Stored separately from the views so that the setters work before inflation and init() can
	 * restore the last values.
	 */
	private boolean mBarVisibility=false;
	private boolean mSummaryVisibility=true;
	
	public static int maximum = 100;
	public static int interval = 5;
	private int mLanguageIndex;

	public int getLanguageIndex() {
		return mLanguageIndex;
	}

	public CheckBoxPreferenceWithProgressBar(Context context, Preference.OnPreferenceClickListener aListener, int languageIndex) {
		super(context);

		mListener = aListener;
		mLanguageIndex = languageIndex;
		
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return init();
	}

	public View init()
	{
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View result = inflater.inflate(R.layout.raw_language_preference, null);

		mCheckBox = (CheckBox)result.findViewById(R.id.checkBox);
		mCancelBox = (ImageView)result.findViewById(R.id.cancelBox);
		mCheckBox.setChecked(mChecked);
		
		mTitle = (TextView) result.findViewById(R.id.title);
		mProgressBar =  (ProgressBar) result.findViewById(R.id.progressBar);
		mProgressBar.setProgress(0);
		mTitle.setText(getTitle());
		
		mSummary = (TextView) result.findViewById(R.id.summary);
		mSummary.setText(getSummary());
		mCheckBox.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// if mCancelMode then it is invisible and therefore cannot be clicked!
				if(!mCancelMode)
				{
					mChecked = ((CheckBox)arg0).isChecked();
					if (DBG)
						Log.d(TAG, "mCheckBox Click, checked state: " + mChecked);
					mCanceled = false;
					mListener.onPreferenceClick(CheckBoxPreferenceWithProgressBar.this);
				}
			}
		});
		
		mCancelBox.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				mCanceled = true;
				if (DBG)
					Log.d(TAG, "mCancelBox Click, checked state: " + mCanceled);
				mListener.onPreferenceClick(CheckBoxPreferenceWithProgressBar.this);
			}
		});
	
		setBarVisibility(mBarVisibility);
		setSummaryVisibility(mSummaryVisibility);
		
		result.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// A click anywhere on the row is routed through the checkbox, so it toggles the
				// box and reaches the same listener; in cancel mode that listener does nothing
				// because of its mCancelMode guard.
				mCheckBox.performClick();
			}
		});

		// if start download on startup - make sure to display cancel and not add/remove button...
	    if (startDownloadOnStartup || mCancelMode) {
	    	showCancel(true);
	    	startDownloadOnStartup = false;
	    }
		
		return result;
	}


	public void setChecked(boolean aChecked)
	{
		if (DBG)
			Log.d(TAG, "setChecked: " + aChecked);
		mChecked = aChecked;
		if (mCheckBox != null)
			mCheckBox.setChecked(aChecked);
	}

	/** 
	 * Show only the checkbox if <aShow> is false otherwise show cancel button for ongoing
	 * download/update progress
	 */
	public void showCancel(boolean aShow) {
		// Before init() has run both views are null, so the call does nothing, including leaving
		// mCancelMode unchanged.
		if((mCancelBox!=null) && (mCheckBox!=null))
		{
			if (DBG)
				Log.d(TAG, "showCancel: " + aShow);
			if (aShow)
			{
				mCheckBox.setVisibility(View.INVISIBLE);
				mCheckBox.setClickable(false);
				mCheckBox.setEnabled(false);
				// Entering cancel mode hides both the bar and the summary; setProgress shows the
				// bar again on its next update.
				setBarVisibility(false);
				setSummaryVisibility(false);
				mCancelBox.setVisibility(View.VISIBLE);
				mCancelMode = true;
			}
			else {
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setClickable(true);
				mCheckBox.setEnabled(true);
				mCancelBox.setVisibility(View.INVISIBLE);
				setBarVisibility(false);
				mCancelMode = false;
			}
		
		}
	}
	
	public void setBarVisibility(boolean aVisible)
	{
		mBarVisibility = aVisible;
		if(mProgressBar!=null)
			mProgressBar.setVisibility(aVisible?View.VISIBLE:View.INVISIBLE);
			
	}
	
	public void setSummaryVisibility(boolean aVisible)
	{
		mSummaryVisibility = aVisible;
		if(mSummary!=null)
			mSummary.setVisibility(aVisible?View.VISIBLE:View.INVISIBLE);
			
	}

	public boolean isChecked()
	{
		return mChecked;
	}
	
	public boolean isCancelable() {
		return mCancelMode;
	}

	/**
	 * After a cancel, progress updates only keep the bar hidden; otherwise the first update swaps
	 * the summary for the bar, and the value is applied only once the bar exists.
	 */
	public void setProgress(int i) {
		if (mCanceled)
		{
			if (DBG) {
			}
			setBarVisibility(false);
		}
		else
		{
			if (DBG) {
			}
			setSummaryVisibility(false);
			setBarVisibility(true);
			if(mProgressBar!=null)
				mProgressBar.setProgress(i);
		}
	}
	
	public void finishDownload()
	{
		if (DBG)
			Log.d(TAG, "finishDownload ");
		setBarVisibility(false);
		setSummaryVisibility(true);
		// The order matters: the visibility flags are reset first, then cancel mode is left, and
		// the box is checked only if the download was not canceled, before the summary shows the
		// has-dictionary text.
		showCancel(false);
		if (!mCanceled) {
			setChecked(true);
		}
		
		if(mSummary!=null)
			mSummary.setText(R.string.has_dictionary);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		if (DBG)
			Log.d(TAG, "getView: " + mLanguageIndex);
		// A new row is inflated on every call and given to the superclass in place of convertView,
		// so any previously returned views are no longer updated by the setters.
		View result = init();
		View returnView = super.getView(result, parent);
		return returnView;
	}
}
