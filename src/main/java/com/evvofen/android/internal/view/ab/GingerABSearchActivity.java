/*
 * Title-less activity showing a search field. Enter, Done or Search with non-empty text sends a
 * usage event, starts a web search with the text as "query", and finishes the activity. A touch on
 * the candidate area or a keyboard-hidden broadcast also finishes it. Static fields let other
 * classes reach the live instance and its state: iActivity lives from onCreate to onDestroy,
 * isSearchActivityOn follows resume and pause, and iLastDestroyTime feeds
 * hasEnoughTimePassedAfterClosed. While resumed, the shared candidate view's search icon is on.
 */
package com.evvofen.android.internal.view.ab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;

public class GingerABSearchActivity extends Activity {
	public static final String TAG = GingerABSearchActivity.class.getName();
	private static boolean DBG = false;
	EditText searchEditText;
	ImageView removeTextBtn;
	/**
	 * Static so closeApp and isHomePressed work without a reference to the instance; null again
	 * after onDestroy.
	 */
	public static Activity iActivity = null;
	/**
	 * Assigned from outside this class. It is cleared in onDestroy, so onResume and onPause stop
	 * toggling its icon.
	 */
	public static GingerABCandidateView iAbCandidateView = null;
    public static String iHostingApplication = "Unkown";
    public static boolean isSearchActivityOn = false;
    public static boolean iDontStopKeyboard = false;
    /**
     * Milliseconds, written in both onPause and onDestroy.
     */
    public static long iLastDestroyTime = 0;
    public static final int MIN_DESTROY_TIME = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (DBG) Log.d("ActionBar", "Search - OnCreate");
		iActivity = this;
		
		setContentView(R.layout.ginger_sdk_actionbar_search_popup);
		final ViewGroup view = (ViewGroup) findViewById(R.id.viewCandidate);
		RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.searchContainer);

		searchEditText = (EditText) findViewById(R.id.actionBarSearchTextView);
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (removeTextBtn != null) {
					// 0 is View.VISIBLE, so the clear button shows only while the field holds
					// text.
					removeTextBtn.setVisibility(Utils.hasContent(s) ? 0 : View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean keepOpen = true;
			    
				if (DBG) Log.i("ActionBar", "onEditorAction");
				// A hardware Enter key, IME Done or IME Search all count as submit. Any other
				// action leaves keepOpen true, so the event is consumed and the activity stays.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					    || actionId == EditorInfo.IME_ACTION_DONE
					    || actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (DBG) Log.i("ActionBar", "Enter pressed");

					String currentText = v.getText().toString();
					// Empty text does nothing and keeps the activity open.
					if (Utils.hasContent(currentText)) {
						BIEvents.sendSmartBarUsage("Search", "Search", iHostingApplication);
						Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.putExtra("query", currentText);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						    // With no web-search handler, a toast is shown and the activity still
						    // closes below.
						    ToastCentered.makeText(getApplicationContext(), "Search is not installed on device", Toast.LENGTH_LONG).show();
						}
						if (DBG) Log.e("ActionBar", "Search - Finish");
						closeApp();
						keepOpen = false;
					}
				}
				
				return keepOpen;
			}
		});

		removeTextBtn = (ImageView) findViewById(R.id.searchbarDeleteIcon);
		removeTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DBG) Log.d("ActionBar", "Delete Text");
				if (searchEditText != null) {
					searchEditText.setText("");
				}
			}
		});

		// Any touch on the candidate area closes the activity. It returns false, so the touch is
		// not consumed.
		view.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
				if (DBG) Log.e("ActionBar", "Search - Finish");
				closeApp();
				return false;
			}
		});
		
		// Unregistered in onDestroy; each keyboard-hidden broadcast finishes the activity.
		BroadcastUtils.registerToOnKeyboardHidden(this, onBackBroadcastReceiver);
		
		isSearchActivityOn = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (DBG) Log.d("ActionBar", "Search - onResume");
		isSearchActivityOn = true;
		
		if (DBG) Log.d("ActionBar", "Search - try to turn icon ON");
		if (iAbCandidateView != null) {
		    iAbCandidateView.turnOnSearchIcon(true);
		}
	}
	
	BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DBG) Log.e("ActionBar", "Search - Finish");
            closeApp();
        }
    };
	
	@Override
	protected void onPause() {
		if (DBG) Log.d("ActionBar", "Search - onPause");
		
		isSearchActivityOn = false;
        // Also stamped here, so the closed-time window starts when the activity leaves the
        // foreground, not only on destroy.
        iLastDestroyTime = System.currentTimeMillis();

		if (DBG) Log.d("ActionBar", "Search - try to turn icon OFF");
		if (iAbCandidateView != null) {
		    iAbCandidateView.turnOnSearchIcon(false);
		}

		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
        if (DBG) Log.d("ActionBar", "Search - onStop");
	}

	@Override
    protected void onDestroy() {
        if (DBG) Log.d("ActionBar", "Search - onDestroy");
        // Static references are cleared so they do not outlive this activity.
        BroadcastUtils.unregisterLocal(this, onBackBroadcastReceiver);
        iAbCandidateView = null;
        isSearchActivityOn = false;
        iLastDestroyTime = System.currentTimeMillis();
        iActivity = null;
        super.onDestroy();
    }
 	
	/**
	 * True when more than MIN_DESTROY_TIME ms passed since the last pause or destroy. A stamp of
	 * 10000 gives false at 10400 (400 ms) and true at 10600 (600 ms). The field starts at 0, so
	 * before any close this is true.
	 */
	public static boolean hasEnoughTimePassedAfterClosed() {
	    long now = System.currentTimeMillis();
	    
	    return (now - iLastDestroyTime) > MIN_DESTROY_TIME;
	}
	
    /**
     * True only while an instance exists, is not finishing and is not resumed, that is, paused or
     * stopped but still alive.
     */
    public static boolean isHomePressed() {
        return ((isSearchActivityOn == false) &&
                (iActivity != null)           &&
                (iActivity.isFinishing() == false) );
    }
    
    /**
     * The pending transition is set to none before finish, so the activity closes with no
     * animation. Nothing happens when no instance exists.
     */
    public static void closeApp() {
        if (iActivity != null) {
            iActivity.overridePendingTransition(0, 0);
            iActivity.finish();
        }
    }
}
