/*
 * Pairs a language code with a display name; the empty AUTO_DETECT code fills any code left
 * unchosen.
 */
package com.evvofen.android.translation;

public class Language{
	public static final String AUTO_DETECT = "";
	public String languageCode = "";
	public String languageName = "";
	
	public Language(String lc,String ln)
	{
		languageCode = lc;
		languageName = ln;
	}
}
