/*
 * Checked exception that carries a reason message for settings failures.
 */
package com.evvofen.android.internal.settings;

public class GingerSettingsException extends Exception {

	public GingerSettingsException(String aReason) {
		super(aReason);
	}
}
