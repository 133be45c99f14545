package com.evvofen.android.internal.theme;

/**
 * A keyboard theme that can't be used as it is.
 */
public class ThemeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ThemeException(String detailMessage) {
		super(detailMessage);
	}
}
