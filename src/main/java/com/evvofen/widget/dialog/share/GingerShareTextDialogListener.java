package com.evvofen.widget.dialog.share;

/**
 * Told which app the text was shared through and from which screen or tool, or that the user put
 * the share off for later.
 */
public interface GingerShareTextDialogListener {

	void TextSharedViaApp(String aAppName, String aPresentingTool);

	void TextSharedViaAppLater();
}
