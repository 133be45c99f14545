/*
 * Callbacks from RephraseDispatcher: results with offset, original text, user data and a cache
 * flag, errors, and the start and end of running tasks.
 */
package com.evvofen.android.internal.view.rephrase;

import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;

public interface RephraseEvents {

	public void onRephraseDone(GingerTheTextResult aResult, int aOffsetInEditor, String aOriginalText, Object aUserData, boolean aIsFromCache);

	public void onRephraseError(Throwable aThrowable);

	public void onRephraseStarted();

	public void onRephraseEnded();
}
