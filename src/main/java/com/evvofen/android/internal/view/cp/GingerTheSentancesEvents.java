/*
 * Callbacks from the dispatcher: per-sentence done (cached or fetched), cancelled or failed, each
 * carrying offsets, original text and the caller's user data, plus start, error and end signals
 * across all in-flight requests.
 */
package com.evvofen.android.internal.view.cp;

import com.evvofen.android.internal.lib.ws.response.GingerTheTextResult;

public interface GingerTheSentancesEvents {

	public void onGingerTheSentanceDone(GingerTheTextResult aResult, int aOffsetInText, int aOffsetInSentence, String aOrignText,  Object aUserData, boolean aFromCache);
	
	public void onGingerTheSentanceCanceled(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrignText, Object aUserData);
	
	public void onGingerTheSentanceFailure(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrignText, Object aUserData);
	
	public void onSpellCheckingStarted();

	public void onSpellCheckingError(Throwable aError);

	public void onSpellCheckingEnded();

}
