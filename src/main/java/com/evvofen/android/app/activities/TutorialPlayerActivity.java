/*
 * Streams a tutorial video sized to the screen width and closes the screen when the video ends, on
 * a swipe, Skip or Back, or when there is no connection. setLayout builds the views and starts
 * loading the video. The prepared callback then closes the loading dialog, shows Replay and Skip,
 * and calls startPlayback. The lifecycle methods share restartFlag and iPausedAt: onPause saves
 * state and sets the flag, so a later onResume shows the resume panel instead of restarting.
 * onStop sends a BI event, and onDestroy releases the player and may reopen the main screen.
 */
package com.evvofen.android.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.app.ui.LoadingDialog;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.page.R;

import java.io.File;
import java.util.HashMap;

public class TutorialPlayerActivity extends GingerBaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener{
	
	/**
	 * Log tag used when a gesture or the BI event fails.
	 */
	private String TAG = TutorialPlayerActivity.class.getSimpleName();

	
	/**
	 * Selects which of the two video files to stream; setLayout picks RES_720 when the display is
	 * at least 720 pixels wide.
	 */
	private enum VideoType{
		RES_320,
		RES_720
	}
	
	private VideoView iPlayer;

	private GestureDetector iGestureDetector;
	//the player state
	private int iPausedAt;
	/**
	 * Set by onRestart and onPause and cleared only in onCreate; while true, onResume shows the
	 * resume panel and waits for the user instead of calling startPlayback.
	 */
	private boolean restartFlag = false;

	private Button btnReplay;
	private Button btnSkip;
	private Button btnResume;

	/**
	 * Non-null only while the loading dialog is up; showLoadingDialog creates it at most once and
	 * closeLoadingDialog dismisses it and clears it.
	 */
	protected Dialog iLoadingDialog;

	/**
	 * Set at the start of onDestroy so the delayed layout task posted by startPlayback does
	 * nothing once the activity is going away.
	 */
	protected boolean beenDestroied;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Any throwable while inflating or wiring the player shows a toast and finishes; the
		// return skips the flag reset below.
		try{
			setLayout();
		}catch (Throwable ex){
			ToastCentered.makeText(this, "Opess, there was a problem to start the tutorial screen.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		restartFlag = false;

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restartFlag = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		iGA.sendActivityStart(this);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// On a fresh start playback begins at once; after onPause or onRestart only the resume
		// panel is shown.
		if(!restartFlag){
			try{
				startPlayback();
			}catch (Throwable ex){
				ToastCentered.makeText(this, "There was a problem playing the tutorial video.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}else{
			findViewById(R.id.resumeBtnParent).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (iPlayer != null){
			iPlayer.pause();
		}
		// Makes the next onResume show the resume panel instead of restarting playback.
		restartFlag = true;
		// Errors while stopping are ignored because the activity is already leaving the
		// foreground.
		try{
			stopPlayback();
		}catch (Throwable ex){}
		
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, including after completion, Skip or a swipe, because each of these
		// finishes the activity.
		trackBI_SkipedTutorial();
		iGA.sendActivityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		beenDestroied = true;
		super.onDestroy();
		this.releasePlayer();    
		// Only when the caller set the open-main-on-finish extra to true; CLEAR_TOP removes any
		// activities above an existing MainActivity.
		if (getIntent().getBooleanExtra("open-main-on-finish", false)){
			final Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		} 
		
		// Reaches the editor text field through the MainActivity singleton to show the keyboard on
		// it; an exception anywhere along the chain is printed and ignored.
		try{
		    EditText txtEditor = MainActivity.getInstance().getMainFragment().getEditorFragment().getFragmentEditText();		    
	    	Utils.showKeyboard(getApplicationContext(), txtEditor, true);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * Stops the player, detaches the VideoView from its parent and nulls the field, so later calls
     * do nothing and the null checks elsewhere skip work.
     */
    private void releasePlayer()
    {
                
    	if (iPlayer != null){
    		iPlayer.stopPlayback();    		
    		iPlayer.destroyDrawingCache();
			((ViewGroup)iPlayer.getParent()).removeView(iPlayer);
    		iPlayer = null;                
    	}
    }
	
	
	//-- Member Functions ----------------------------------------------------------------------------
	void setLayout(){
		// Touching the video pauses it and shows the resume panel; the listener returns true so
		// the touch is consumed.
		setContentView(R.layout.v2_activity_tutorial_player);
		iPlayer = (VideoView)findViewById(R.id.videoView);
		btnReplay = (Button)findViewById(R.id.btnReplay);
		btnSkip = (Button)findViewById(R.id.btnSkip);
		btnResume = (Button)findViewById(R.id.btnResume);
		btnReplay.setOnClickListener(this);
		btnSkip.setOnClickListener(this);		
		btnResume.setOnClickListener(this);
		iPlayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View aView, MotionEvent aEvent) {
				if (iPlayer != null){
					if (iPlayer.isPlaying()) {
						iPlayer.pause();
						findViewById(R.id.resumeBtnParent).setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		});
		
		// Width in pixels decides the file: a 1080-pixel-wide screen gets the 720 video and a
		// 480-pixel one gets the 320 video.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		VideoType type = VideoType.RES_320;
		if (display.getWidth() >= 720){
			type = VideoType.RES_720;
		}
		playViaRemoteFile(type);
		
		// When the video ends, onCompletion closes the screen. The gesture detector receives the
		// touches that reach onTouchEvent.
		iPlayer.setOnCompletionListener(this);
		iGestureDetector = new GestureDetector(this, new SwipeGestureDetector());
	}
	
	/**
	 * Without a connection, shows a dialog that finishes the activity. Otherwise sets the stream,
	 * shows the cancelable loading dialog and hides Replay and Skip until the player is prepared.
	 */
	private void playViaRemoteFile(VideoType aVideoType){
		if (!NetworkUtils.isOnline(this)){
			showNoInternetDialogAndFinish();
		}else{
			String lUrlToPlay = aVideoType == VideoType.RES_720? "http://cdn.example/mobile/video/ftue_android_movie_720.mp4": "http://cdn.example/mobile/video/ftue_android_movie_320.mp4";
			
			iPlayer.setVideoURI( Uri.parse( lUrlToPlay ) );
			showLoadingDialog();
			btnReplay.setVisibility(View.INVISIBLE);
			btnSkip.setVisibility(View.INVISIBLE);
			iPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					closeLoadingDialog();
					btnReplay.setVisibility(View.VISIBLE);
					btnSkip.setVisibility(View.VISIBLE);
					startPlayback();
					
				}
			});
			// On an error only the loading dialog is closed; returning false leaves the error to
			// VideoView's default handling.
			iPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					closeLoadingDialog();
					return false;
				}
			});
		}
		
	}
	/**
	 * Builds an android.resource URI from the package name, the raw folder and the resource name
	 * for the chosen resolution.
	 */
	private void playViaLocalFile(VideoType aVideoType){
		
		
		String resNameToPlay = aVideoType == VideoType.RES_720? "ftue_android_movie_720" : "ftue_android_movie_320";
		Uri uri = Uri.parse("android.resource://" + getPackageName() + File.separator + "raw" + File.separator + resNameToPlay);
		iPlayer.setVideoURI(uri);
	}
	
	
	/**
	 * Keeps the screen on and starts the player; a position saved by stopPlayback is used once and
	 * then cleared.
	 */
	private void startPlayback() {
		iPlayer.setKeepScreenOn(true);
		iPlayer.start();
		if (iPausedAt != 0){
			iPlayer.seekTo(iPausedAt);
			iPausedAt = 0;
		}
		// Two seconds later the VideoView gets new MATCH_PARENT params centred both ways and is
		// redrawn, unless the activity was destroyed or the player released in the meantime.
		iPlayer.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	if (!beenDestroied){
			    	RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			    	videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			    	videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			    	if (iPlayer != null){
				    	iPlayer.setLayoutParams(videoviewlp);
				    	iPlayer.invalidate();
			    	}
		    	}
		    }
		}, 2000);

	}

	/**
	 * Saves the position only if the player is still playing; the keep-screen-on flag is cleared
	 * in either case.
	 */
	private void stopPlayback() {
		if (iPlayer != null){
			iPlayer.setKeepScreenOn(false);
			if (iPlayer.isPlaying()) {
				iPausedAt = iPlayer.getCurrentPosition();
				iPlayer.pause();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches on the activity go to the swipe detector first, and only the ones it leaves
		// unhandled reach the default handling.
		boolean lTouchHandledByGestureDetector = iGestureDetector.onTouchEvent(event);
		return lTouchHandledByGestureDetector ? true : super.onTouchEvent(event);
	}
	//-- Event Handlers ----------------------------------------------------------------------------
	private void onLeftSwipe(){
		// finish comes first because overridePendingTransition must follow finish to apply to the
		// closing transition.
		finish();
		setOutAnimation(false);
	}

	private void onRightSwipe(){
		finish();
		setOutAnimation(true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setOutAnimation(true);
	}
	
	private void setOutAnimation(boolean aRight){
		if (aRight){
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
		}else{
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
		}
	}
	
	@Override
    public void onCompletion(MediaPlayer mp) {
		// The end of the video closes the screen with the same right-slide animation as a right
		// swipe.
		onRightSwipe();
    }

	//-- SwipeGestureDetector ----------------------------------------------------------------------------
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * A fling counts as a swipe when it moves more than 50 pixels sideways, drifts at most 200
		 * pixels vertically and moves faster than 200 pixels per second horizontally.
		 */
		private static final int SWIPE_MIN_DISTANCE = 50;        
	    private static final int SWIPE_MAX_OFF_PATH = 200;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
        	try{
	        	// Example: x going from 300 to 200 gives diff 100, a left swipe; x going from 300
	        	// to 400 gives -diff 100, a right swipe; a vertical change of 250 rejects either.
	        	float diffAbs = Math.abs(e1.getY() - e2.getY());
	            float diff = e1.getX() - e2.getX();
	            if(diffAbs > SWIPE_MAX_OFF_PATH)
	                return false;
	            // Left swipe
	            if(diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                onLeftSwipe();        
	            // Right swipe
	            else if(-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                onRightSwipe();
			}catch (Exception ex){
				Log.e(TAG, "Error on gestures"); 				
			}
            // Reports the fling as unhandled even when it has closed the screen.
            return false;
        }
    }

	@Override
	public void onClick(View v) {
		// Once the player is released, no button does anything. Replay rewinds to 0 and Resume
		// calls start on the paused player, and both hide the resume panel.
		if (iPlayer != null){
			if (v == btnReplay){
				//replay
				iPlayer.seekTo(0);
				iPlayer.start();
				findViewById(R.id.resumeBtnParent).setVisibility(View.GONE);
				
			}else if (v == btnSkip){
				//skip
				iPlayer.stopPlayback();
				finish();
			}
			else if (v == btnResume){
				//resume
				iPlayer.start();
				findViewById(R.id.resumeBtnParent).setVisibility(View.GONE);
				
			}
		}
		
	}
	
	private void trackBI_SkipedTutorial(){		
		try{
			// Flags are sent as "true" or "false" strings; any failure is only logged, so onStop
			// still completes.
			HashMap<String, String> lData = new HashMap<String, String>();
			lData.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));
			lData.put("IsfirstlaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));
		 	BI.getInstance().sendEvent("SkipedTutorial", "1.0", lData);
    	}catch (Throwable ex){
    		Log.e(TAG, "Unable to generate BI event for SkipedTutorial !", ex);
    	}
	}
	
	

	
	
	
	
    public void showLoadingDialog(){
		// Cancelling the dialog, for example with Back, releases the player and closes the screen
		// while the video is still loading.
		if (iLoadingDialog == null){
			iLoadingDialog = new LoadingDialog(this, null, 0, true); 
			iLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					releasePlayer();
					finish();
				}
			});
			iLoadingDialog.setCancelable(true);
			iLoadingDialog.show();
		}
	}
	
	/**
	 * Does nothing when no dialog is showing, so both the prepared callback and the error callback
	 * can call it.
	 */
	public void closeLoadingDialog(){
		if (iLoadingDialog != null){
			iLoadingDialog.dismiss();
			iLoadingDialog = null;
		}
	}
	
	private void showNoInternetDialogAndFinish(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("No internet connection. Please try again later");
		builder.setPositiveButton("Ok", null);
		AlertDialog dlg = builder.create();
		// The OK button dismisses the dialog and Back cancels it; both listeners finish the
		// activity, so it closes whichever way the dialog goes.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
				
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
		dlg.show();		
	}
}
