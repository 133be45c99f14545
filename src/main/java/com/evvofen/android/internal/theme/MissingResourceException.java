package com.evvofen.android.internal.theme;

/**
 * A theme lacks a resource it must have: aType names its kind (Drawable, String, Json...) and
 * aKey the missing entry.
 */
public class MissingResourceException extends ThemeException {

	private static final long serialVersionUID = 1L;

	public MissingResourceException(String detailMessage, String aType, String aKey) {
		super(detailMessage + " [" + aType + ": " + aKey + "]");
	}
}
