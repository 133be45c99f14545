package com.evvofen.android.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.controller.keyboard.KeyboardEventHandlers;

/**
 * This class will call aClosePopupListener's run() method in the next cases:
 * 1. When keyboard hides (then will also call release() method unregistering OnKeyboardHiddenListener
 * 2. When onBackPressed (back button) is called (if parent is non-focusable, otherwise onBackPressed is handled 
 * 	  by popup window dismiss listener)
 * 3a. Then user must call release() method to unregister OnBackPressedHandler 
 * 3b. Alternatively user can call release() first, the other handlers are unregister on the release().
 */
public class DismissPopupHelper {
	
	private static final boolean DBG = false;
	private static final String TAG = DismissPopupHelper.class.getSimpleName();
	
	private final Context iContext;
	private final BroadcastReceiver onKeyboardHide;
	private final Runnable iClosePopupListener;
	private final KeyboardEventHandlers.OnBackPressedHandler onBackPressed;

	/**
	 * Makes release() idempotent. It may run from a trigger and again from the owner.
	 */
	private boolean iReleased;

	/**
	 * aNonfocusableDialog should be true is Dialog useing DismissPopupHelper is nonfocusable - so {@code aClosePopupListener} should be called by us.<br>
	 * If false, then it will be called by Dialog.
	 */
	public DismissPopupHelper(Context aContext, boolean aNonfocusableDialog, Runnable aClosePopupListener) {
		iContext = aContext;
		iClosePopupListener = aClosePopupListener;
		
		onKeyboardHide = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				release();
				iClosePopupListener.run();
			}
		};
		
		// Only a non-focusable popup needs this handler. Otherwise the dialog itself handles back.
		onBackPressed = aNonfocusableDialog ? new KeyboardEventHandlers.OnBackPressedHandler() {
            @Override
            public boolean handleBackPressed() {
            	release();
            	iClosePopupListener.run();
            	// Returning true consumes the back press, so no other handler acts on it.
            	return true;
            }
        } : null;
		
		BroadcastUtils.registerToOnKeyboardHidden(iContext, onKeyboardHide);
        if ( onBackPressed != null ) {
        	KeyboardController.getInstance().getKeyboardEventHandlers().addOnBackPressedHandler(onBackPressed);
        }
	}
	
	/**
	 * Removes all registered broadcast receivers and key handlers
	 */
	public void release() {
		if ( !iReleased ) {
			BroadcastUtils.unregisterLocal(iContext, onKeyboardHide);
	        if ( onBackPressed != null )
	        	KeyboardController.getInstance().getKeyboardEventHandlers().removeOnBackPressedHandler(onBackPressed);
	        iReleased = true;
		}
	}
			
}
