/*
 * Extends the shared `GingerSettings` with two keyboard-specific references, an
 * `InputMethodService` and the candidate view's `ImeTextContext`. Each is held through a plain
 * setter and getter with no checks, so both stay null until set.
 */
package com.evvofen.android.internal.settings;

import android.inputmethodservice.InputMethodService;

import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateView.ImeTextContext;

public class GingerKeyboardSettings extends GingerSettings {
	
	private InputMethodService inputMethodService;
	
	private ImeTextContext imeTextContext;

	/**
	 * @param aInputMethodService the inputMethodService to set
	 */
	public void setInputMethodService(InputMethodService aInputMethodService) {
		this.inputMethodService = aInputMethodService;
	}
	
	/**
	 * @return the inputMethodService
	 */
	public InputMethodService getInputMethodService() {
		return inputMethodService;
	}
	
	public void setImeTextContext(GingerCandidateView.ImeTextContext aImeTextContext) {
		imeTextContext = aImeTextContext;
	}
	
	public GingerCandidateView.ImeTextContext getImeTextContext() {
		return imeTextContext;
	}

}
