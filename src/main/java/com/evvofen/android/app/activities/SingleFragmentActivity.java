/*
 * Base activity that hosts one fragment, supplied by the getFragment hook, in a FrameLayout built
 * in code. Its action bar title comes from getTitleText. Subclasses override getFragment,
 * getTitleText and overrideHomeButton. Back presses, activity results and saved state are passed
 * to the fragment, and activity results also go to a shared Facebook CallbackManager that is
 * created lazily.
 */
package com.evvofen.android.app.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import renlevik.games.pong.R;

import com.facebook.CallbackManager;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.internal.utils.Utils;

public class SingleFragmentActivity extends GingerBaseActivity
{
	/**
	 * Id given to the frame built in code, so the fragment transaction can target it.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;
	/**
	 * Shared by all instances and created on first use by getFacebookCallback.
	 */
	private static CallbackManager facebookCallback;
	protected BaseFragment iFragment;

    /**
     * Subclass hook; the default null means no fragment is added and the frame stays empty.
     */
    protected BaseFragment getFragment() {
        return null;
    }
	
	public static CallbackManager getFacebookCallback() {
		if (facebookCallback == null)
			facebookCallback = CallbackManager.Factory.create();
		return facebookCallback;
	}

    protected String getTitleText() {
        return "Title";
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Utils.forcePortraitOnMobileAndPhablet(this);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        addActionBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        iFragment = getFragment();
        if (iFragment != null) {
			// The if has no braces, so only setContext depends on the getMainActivity check, and
			// the restore call runs whenever savedInstanceState is non-null.
			if (iFragment.getMainActivity() == null)
				iFragment.setContext(this);
				if (savedInstanceState != null) {
					iFragment.restoreInstanceStateForFragment(savedInstanceState);
				}
            // Committed without adding to the back stack, so a back press goes to the fragment and
            // then to the activity.
            fragmentTransaction.replace(CONTENT_VIEW_ID, iFragment);
			fragmentTransaction.commit();
		}
	}

		@Override
		public void onBackPressed() {
			// The fragment consumes the back press by returning true; otherwise default handling,
			// usually finishing, applies.
			if (iFragment != null && (iFragment.onBackPressed() == true)) {
			} else
			super.onBackPressed();
		}

		public BaseFragment getActiveFragment() {
			return this.iFragment;
		}
		
		/**
		 * Wraps the title in a white font tag parsed as HTML, so the title text is placed inside
		 * the HTML markup.
		 */
		private void addActionBar() {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
	        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));
	        overrideHomeButton(actionBar);
	        actionBar.setDisplayUseLogoEnabled(false);
	        actionBar.setDisplayShowCustomEnabled(false);
	        actionBar.setDisplayShowTitleEnabled(true);
			String title = getTitleText();
	        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
			actionBar.show();
		}
		
		/**
		 * Empty hook that subclasses can override to change the home button.
		 */
		public void overrideHomeButton(ActionBar actionBar) {}
		
       	/**
       	 * Same white HTML title as addActionBar, but it also enables the custom view and sets a
       	 * transparent icon.
       	 */
       	private void showTitleText(ActionBar aActionBar, String aTitle) {
    		aActionBar.setDisplayShowTitleEnabled(true);
            aActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + aTitle + "</font>"));
    		aActionBar.setDisplayShowCustomEnabled(true);
    		aActionBar.setIcon(android.R.color.transparent);
    		aActionBar.show();
       	}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            // The home or up arrow finishes the activity instead of navigating to a parent.
	            case android.R.id.home: {
					finish();
	            	return true;
	        	}
	        }
		    return super.onOptionsItemSelected(item);
		}

    /**
     * Sends the result first to the hosted fragment, then to the Facebook callback, which
     * getFacebookCallback creates if needed.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
            if (iFragment != null) {
                iFragment.onActivityResult(requestCode, resultCode, data);
            }
		    getFacebookCallback().onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState){
        // The fragment writes into the same bundle that onCreate later passes to
        // restoreInstanceStateForFragment.
        super.onSaveInstanceState(outState);
            if (iFragment != null) {
               iFragment.onSaveInstanceStateForFragment(outState);
            }
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
