/*
 * Holds a name and its value, set once in the constructor and read back through the NameValuePair
 * getters.
 */
package com.evvofen.android.internal.utils.http;

public class BasicNameValuePair implements NameValuePair {

	private final String iName;
	private final String iValue;

	public BasicNameValuePair(String aName, String aValue) {
		iName = aName;
		iValue = aValue;
	}

	@Override
	public String getName() {
		return iName;
	}

	@Override
	public String getValue() {
		return iValue;
	}
}
