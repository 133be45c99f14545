/*
 * ThemeException subtype that only passes its message on, with a fixed serialVersionUID.
 */
package com.evvofen.android.internal.theme;

public class IllegalThemeException extends ThemeException {

	private static final long serialVersionUID = 386180315868292334L;

	public IllegalThemeException(String detailMessage) {
		super(detailMessage);
	}

}
