package com.evvofen.android.internal.utils.http;

/**
 * A name and its value, as sent in a query string or form body.
 */
public interface NameValuePair {

	String getName();

	String getValue();
}
