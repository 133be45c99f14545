/*
 * Turns a list of name and value pairs into one form-encoded string. Each name and value is
 * encoded by URLEncoder in the given character set, or in UTF-8 when the encoding is null.
 */
package com.evvofen.android.internal.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds application/x-www-form-urlencoded strings: name=value pairs joined by '&'.
 */
public class URLEncodedUtils {

	public static String format(List<? extends NameValuePair> aParameters, String aEncoding) {
		StringBuilder result = new StringBuilder();
		for (NameValuePair parameter : aParameters) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(encode(parameter.getName(), aEncoding));
			// A null value leaves the bare name with no '=', so the pairs (a, 1) and (b, null)
			// give "a=1&b".
			if (parameter.getValue() != null) {
				result.append('=').append(encode(parameter.getValue(), aEncoding));
			}
		}
		return result.toString();
	}

	public static String encode(String aContent, String aEncoding) {
		try {
			return URLEncoder.encode(aContent, aEncoding == null ? "UTF-8" : aEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
