/*
 * Saves the personal vocabulary at most about once a minute, driven by keyboard usage callbacks.
 */
package org.draterio.pckeyboard.ginger;

public class WPPDataHandler implements CombinedInputMethodService.OnKeyboardUsageListener {

	public static final String	TAG					= WPPDataHandler.class.getSimpleName();
	
	private static boolean		DBG					= false;

	public static final String	MAIN_DIR			= "wp_personalization";
	private static final int	SAVE_DATA_INTERVAL	= 60000;	// 1 minute

	private long				lastSaveTime		= 0;
	

	@Override
	public void onKeyboardUsage(long aCurrTime) {
		// Saves only when more than 60000 ms have passed since the last save; with lastSaveTime at
		// 0, a call at 60001 saves and one at 60000 does not.
		if (lastSaveTime + SAVE_DATA_INTERVAL < aCurrTime) {
			lastSaveTime = aCurrTime;
			saveToDisk();
		}

	}

	public void saveToDisk() {
		if (GingerLatinIMEAdapter.getInstance() != null && 
			GingerLatinIMEAdapter.getInstance().iGingerCandidateView != null && 
			GingerLatinIMEAdapter.getInstance().iGingerCandidateView.getiWP() != null) { 
			// A direct call that saves also resets the timer, so the next usage-triggered save
			// waits another minute.
			lastSaveTime = System.currentTimeMillis();
			GingerLatinIMEAdapter.getInstance().iGingerCandidateView.getiWP().savePersonalVocabilary();

		}

	}

}
