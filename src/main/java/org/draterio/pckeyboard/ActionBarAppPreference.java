/*
 * Backs a settings row that shows an app icon, a title and a summary saying whether an app has
 * been set, with a restore icon that appears only in the set state. Each getView call inflates a
 * fresh row through init(), which looks up the child views and then calls updateAppState, so those
 * views exist before they are used. Clicks on the row are handed to the supplied
 * OnPreferenceClickListener only while iIsAppSet is true. The constructor only stores values; the
 * row is built later by the preference framework.
 */
package org.draterio.pckeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionBarAppPreference extends Preference implements View.OnClickListener{

	public static final String TAG = ActionBarAppPreference.class.getName();
	private static boolean DBG = false;

	/**
	 * Both icons are null until init() runs; updateAppState dereferences iRestoreSettingIcon
	 * without a check, so it must not be called before the row is inflated.
	 */
	ImageView iAppIcon, iRestoreSettingIcon;
	Context iContext = null;
	String iAppName = null;
	String iAppTitle = null;
	int iAppIconRes = 0;

	/**
	 * Mirrors the last state given to updateAppState and gates onClick; it starts with the
	 * constructor's value.
	 */
	boolean iIsAppSet = false;

	Preference.OnPreferenceClickListener iListener;
	
	TextView mSummary;
	TextView mTitle;

	
	public ActionBarAppPreference(Context context, Preference.OnPreferenceClickListener aListener,
			 int aAppIcon, boolean aIsAppSet, String aAppName, String aAppTitle) {
		super(context);

		iContext = context;
		iListener = aListener;
		iAppName = aAppName;
		iAppIconRes = aAppIcon;
		iIsAppSet = aIsAppSet;
		iAppTitle = aAppTitle;
		
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return init();
	}

	/**
	 * The row is inflated without a parent, and its state is re-applied from the stored fields
	 * each time, so the current title and set-state show on every rebuild.
	 */
	public View init()
	{
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View result = inflater.inflate(R.layout.actionbar_app_preference, null);

		iAppIcon = (ImageView)result.findViewById(R.id.actionbarSettingAppIcon);
		iAppIcon.setImageResource(iAppIconRes);

		iRestoreSettingIcon = (ImageView)result.findViewById(R.id.restoreSettingIcon);

		mTitle = (TextView) result.findViewById(R.id.title);
		mTitle.setText(iAppTitle);	
		
		mSummary = (TextView) result.findViewById(R.id.summary);
		// Called after mSummary and iRestoreSettingIcon are looked up, because updateAppState
		// writes to both without null checks.
		updateAppState(iIsAppSet, iAppName);
		result.setOnClickListener(this);
		
		return result;
	}

	/**
	 * In the set state the summary is two string resources with the app name between them, joined
	 * by single spaces; otherwise a fixed not-set string is shown and the restore icon is removed
	 * from layout with GONE.
	 */
	public void updateAppState(boolean aIsAppSet, String aAppName)
	{
		if(aIsAppSet)
		{
			iRestoreSettingIcon.setVisibility(View.VISIBLE);
			String summaryP1 = iContext.getString(R.string.actionbar_prefrence_summary_set1);
			String summaryP2 = iContext.getString(R.string.actionbar_prefrence_summary_set2);
			
			mSummary.setText(summaryP1+" "+aAppName+" "+summaryP2);
			 

		}
		else
		{
			iRestoreSettingIcon.setVisibility(View.GONE);
        	mSummary.setText(iContext.getString(R.string.actionbar_prefrence_summary_not_set));
		}
		
		iIsAppSet = aIsAppSet;
	}

	/**
	 * Does nothing before the row is inflated, and the text is not stored, so the next init()
	 * shows iAppTitle again.
	 */
	public void setTitle(String aTitle) {
		if (mTitle != null)
			mTitle.setText(aTitle);
	}
	
	/**
	 * convertView is not reused: a new row is inflated and passed to the superclass as the view to
	 * bind, and if the superclass returns null that inflated row is returned instead.
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View result = init();
		View returnView = super.getView(result, parent);
		if (returnView == null)
			returnView = result;
		return returnView;
	}	
	
	@Override
	public void onClick(View v) {
		if (DBG)
			Log.d("ActionBar", "action bar prefrence clicked: " + iAppTitle);
		
		// the click is forwarded only when an app is set
		if(iIsAppSet)
		{
			iListener.onPreferenceClick(this);
		}
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}



	@SuppressLint("NewApi")
	private void setIconOn(final ImageView aView)
	{
		if(aView==null)
		{
			if (DBG)
				Log.e("ActionBar", "setIconOn - null view");
		}
		else
		{
			if (DBG)
				Log.d("ActionBar", "setIconOn");
			if (DBG)
				Log.d("ActionBar", "isShown: " + aView.isShown());
		}
	}

	/**
	 * Hides the view with GONE, so it takes no layout space, and invalidates its current drawable;
	 * a null view is only logged when DBG is on.
	 */
	@SuppressLint("NewApi")
	private void setIconOff(final ImageView aView)
	{
		if (aView == null) {
			if (DBG)
				Log.e("ActionBar", "setIconOff - null view");
		} else {
			if (DBG)
				Log.d("ActionBar", "setIconOff");
			if (DBG)
				Log.d("ActionBar", "isShown: " + aView.isShown());
			aView.setVisibility(View.GONE);

			aView.invalidateDrawable(aView.getDrawable());
		}
	}


}
