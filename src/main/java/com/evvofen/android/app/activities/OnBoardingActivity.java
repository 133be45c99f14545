/*
 * Shows a splash screen with a spinning image while AppController provisions an anonymous user,
 * then opens MainActivity. onCreate clears the start-from-onboarding preference and wires the
 * retry view. Each onResume restarts the spin and schedules checkIfAnonCreated after
 * MINIMUM_TIME_ON_SPLASH, and onPause cancels that pending check. The check reschedules itself
 * while a request is still running and opens the main screen once the user is provisioned. It
 * shows the retry view with a toast when the device is offline or the request stopped without
 * provisioning. Tapping retry asks AppController for a new anonymous user directly and reacts to
 * its callback.
 */
package com.evvofen.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.page.R;

public class OnBoardingActivity extends GingerBaseActivity{
	
	private static final String TAG = OnBoardingActivity.class.getSimpleName();		
	/**
	 * Milliseconds before the first provisioning check and between repeated checks, so the splash
	 * stays up at least this long.
	 */
	private final long MINIMUM_TIME_ON_SPLASH = 2500;
	/**
	 * Milliseconds for one full 360-degree turn of the splash image.
	 */
	private final long ROTATION_ANIM_TIME = 2500;
	private ImageView rotatingImage;	
	private TextView retryTv;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_layout);
		// The flag is reset and saved at once, so only the first creation of this screen sees it
		// set.
		if (Pref.getPref().shouldStartFromOnboarding()) {
			Pref.getPref().shouldStartFromOnboarding(false);
			Pref.getPref().savePreferences(this);
		}

		rotatingImage = (ImageView)findViewById(R.id.splashScreenGingerImage);
		retryTv = (TextView)findViewById(R.id.splashScreenRertyBtn);
		retryTv.setOnClickListener(onRetryClick);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		startRotationAnimation();
		// Posting through the retry view puts the check on this screen's UI queue, where onPause
		// can remove it again.
		retryTv.postDelayed(checkIfAnonCreated, MINIMUM_TIME_ON_SPLASH);
	}
	
	@Override
	protected void onPause() {
		
		// Removed before super.onPause so a pending check cannot show toasts or navigate while the
		// screen is paused.
		retryTv.removeCallbacks(checkIfAnonCreated);
		super.onPause();
	}
	
	Runnable checkIfAnonCreated = new Runnable() {
		
		@Override
		public void run() {
			if(NetworkUtils.isOnline(OnBoardingActivity.this)) {
				
				if(!AppController.getInstance().isUserProvisioned()) {
					// Still creating the anonymous user: check again later
					if(AppController.getInstance().getRequestingState())
					retryTv.postDelayed(checkIfAnonCreated, MINIMUM_TIME_ON_SPLASH);
					else {
						// Provisioning is neither finished nor in progress, so the attempt is
						// treated as failed and retry is offered.
						showErrorToast();
						showConnect();
					}
				}
				else gotoMainScreen();
			}
			else {
				// Offline at check time: stop the spin and show retry; no further check is
				// scheduled until the screen resumes or retry is tapped.
				showConnect();
				showNoConnectionToast();
			}				
				
		}
	};
	
	View.OnClickListener onRetryClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An offline tap only shows a toast and leaves the retry view visible.
			if(!NetworkUtils.isOnline(OnBoardingActivity.this))
				showNoConnectionToast();
			else {
				// Retry is hidden while the request runs; success leaves the screen and failure
				// brings the retry view back.
				retryTv.setVisibility(View.GONE);
				startRotationAnimation();
				AppController.getInstance().doCreateAnonymousUser(new GingerWSCallback() {
					
					@Override
					public void onSuccess(final Object aResponse) {
						gotoMainScreen();							
					}
					
					@Override
					public void onLoad(final boolean aLoading) {
						
					}
					
					@Override
					public void onFailure(final Throwable ex) {
						showErrorToast();
						showConnect();
					}
					
					@Override
					public void onCancelled() {
						Log.d(TAG, "onCancelled");
					}
				});
				
			}
		}
	};
	
	private void startRotationAnimation(){

		// Pivot 0.5 relative to the view's own size turns the image about its centre, and INFINITE
		// repeat keeps it spinning until showConnect clears it.
		Animation anim = new RotateAnimation(0.0f, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(ROTATION_ANIM_TIME);		
		anim.setRepeatCount(Animation.INFINITE);
		rotatingImage.startAnimation(anim);
	}	

	private void showErrorToast(){
		
		Toast toast = Toast.makeText(this, getResources().getString(R.string.splash_screen_failed_error), Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void showNoConnectionToast() {
		Toast toast = Toast.makeText(this, getResources().getString(R.string.splash_screen_no_connection_error), Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void showConnect() {
		
		// Does nothing unless both views were found in onCreate.
		if((retryTv != null) && (rotatingImage != null)) {
			rotatingImage.clearAnimation();
			retryTv.setVisibility(View.VISIBLE);
		}
	}
	
	private void gotoMainScreen(){ 
		
		Intent i = new Intent(OnBoardingActivity.this, MainActivity.class);		
		startActivity(i);
		// Finishing removes the splash from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}	
}
