/*
 * Gives its subclasses the service methods they need by forwarding each call to the
 * InputMethodService held in mService. The one exception is getCurrentInputConnection, which takes
 * the connection from the KeyboardController singleton instead of from the service. mService must
 * hold a service before any method runs, because each forwarding method dereferences it without a
 * check and would throw a NullPointerException.
 */
package com.evvofen.combinedime;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.evvofen.android.internal.controller.keyboard.KeyboardController;

public class CombinedInputMethodWrapper {
	/**
	 * Target of every forwarding call except getCurrentInputConnection. Nothing in this class
	 * assigns it, so a subclass or caller must set it first.
	 */
	protected InputMethodService mService;

	protected Object getSystemService(String name) {
		return mService.getSystemService(name);
	}

	protected void registerReceiver(BroadcastReceiver broadcastReceiver,
			IntentFilter inputFilter) {
		mService.registerReceiver(broadcastReceiver, inputFilter);		
	}

	protected Context getApplicationContext() {
		return mService.getApplicationContext();
	}

	protected void unregisterReceiver(BroadcastReceiver shutdownListener) {
		mService.unregisterReceiver(shutdownListener);
	}

	/**
	 * Reads the connection from the KeyboardController singleton rather than from mService, so
	 * text is committed to whatever connection that controller currently holds.
	 */
	protected InputConnection getCurrentInputConnection() {
		return KeyboardController.getInstance().getCurrentInputConnection();
	}

	protected LayoutInflater getLayoutInflater() {
		return mService.getLayoutInflater();
	}

	protected boolean isFullscreenMode() {
		return mService.isFullscreenMode();
	}

	protected boolean onEvaluateInputViewShown() {
		return mService.onEvaluateInputViewShown();
	}

	protected void sendDownUpKeyEvents(int keyEventCode) {
		mService.sendDownUpKeyEvents(keyEventCode);
	}

	protected void sendKeyChar(char keyChar) {
		mService.sendKeyChar(keyChar);
	}

	/**
	 * The int is passed unchanged as the flags argument of InputMethodService.requestHideSelf.
	 */
	protected void requestHideSelf(int flagsHideImplicitOnly) {
		mService.requestHideSelf(flagsHideImplicitOnly);
	}

	protected void updateInputViewShown() {
		mService.updateInputViewShown();		
	}

	/**
	 * The argument is a string resource id that is resolved through the service's resources.
	 */
	protected String getString(int ime_became_software_keyboard) {
		return mService.getString(ime_became_software_keyboard);
	}

	protected ContentResolver getContentResolver() {
		return mService.getContentResolver();
	}

	protected void startActivity(Intent intent) {
		mService.startActivity(intent);
	}

	protected Resources getResources() {
		return mService.getResources();
	}

	protected void setInputView(View inputView) {
		mService.setInputView(inputView);
	}

	protected Dialog getWindow() {
		return mService.getWindow();
	}

	protected boolean isInputViewShown() {
		return mService.isInputViewShown();
	}

	/**
	 * The int is the drawable resource id that the service shows as its status icon.
	 */
	protected void showStatusIcon(int irons_gk) {
		mService.showStatusIcon(irons_gk);
		
	}

	protected void hideStatusIcon() {
		mService.hideStatusIcon();
		
	}

	protected void setCandidatesView(View mCandidatesView) {
		mService.setCandidatesView(mCandidatesView);
	}

	/**
	 * Returns the service's answer, which is true only when a default editor action was actually
	 * sent.
	 */
	protected boolean sendDefaultEditorAction(boolean panelChange) {
		return mService.sendDefaultEditorAction(panelChange);
	}
}
