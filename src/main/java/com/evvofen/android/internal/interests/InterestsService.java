package com.evvofen.android.internal.interests;

import android.content.Context;

import com.evvofen.android.internal.view.cp.GingerTheSentancesDispatcher;

/**
 * Finds interests in the sentences the user writes. The interests panel is switched off in this
 * build (Definitions.ENABLE_GINGER_INTERSTS_PANEL is false), so the service follows the editor and
 * sends nothing.
 */
public class InterestsService implements InterestsServiceInterface {

	public InterestsService(Context aContext, GingerTheSentancesDispatcher aDispatcher) {
	}

	@Override
	public void onStartInputView(boolean aRestarting) {
	}

	@Override
	public void onFinishInputView() {
	}

	@Override
	public void onUpdateSelection() {
	}
}
