/*
 * Holds the download location and retry-related fields for one language's dictionary.
 * fromLanguage5Code asks WPSettings whether the code has a dictionary and which dictionary
 * language it maps to; when that language differs from the code, the code is kept as mSecondLang.
 * initDictionary then chooses between a per-language folder address, WPSettings' download URL, and
 * a fixed main.dict path.
 */
package org.draterio.pckeyboard;

import com.evvofen.android.internal.settings.WPSettings;

public class DictionaryDownloadRequest {

	String mUrlAddress;
	int mTryCount = 3;
	int mTryCountLongTerm = 6;
	long mTriedAt = 0;
	boolean stopDownload = false;
	String mLanguage5Code;
	String mSecondLang = null;
	
	public DictionaryDownloadRequest(String wpLang, String secondLang) {
		mSecondLang = secondLang;
		initDictionary(wpLang);
	}
	
	private DictionaryDownloadRequest(String lang)
	{
		initDictionary(lang);
	}
	
	private void initDictionary(String lang) {
		mLanguage5Code = lang;
		
		// Old Hebrew and "ka" use a folder address ending in "/" instead of a single file, and
		// they are checked before WPSettings is consulted.
		if(DictionaryDownloadManager.isOldHebrew(lang) || lang.equals("ka"))
			mUrlAddress = "http://downloads.keyboard-vendor.example/mobile/keyboard_dics/" + lang + "/";
		else {
			if (WPSettings.doesLanguageHaveDictionary(lang))
				mUrlAddress = WPSettings.getDownloadURL(lang);
			else
				mUrlAddress = "http://downloads.keyboard-vendor.example/mobile/keyboard_dics/" + lang + "/main.dict";
		}
	}
	
	public static DictionaryDownloadRequest fromLanguage5Code(String language5code) {
		DictionaryDownloadRequest download;
		if (WPSettings.doesLanguageHaveDictionary(language5code)) {
			String wpLang = WPSettings.getDictionaryForLang(language5code);
			// For a code that maps to itself, the private constructor is used, which leaves
			// mSecondLang null.
			if (wpLang.equals(language5code)) {
				download = new DictionaryDownloadRequest(wpLang);
			} else {
				download = new DictionaryDownloadRequest(wpLang, language5code);
			}
		} else {
			download = new DictionaryDownloadRequest(language5code);
        }
		return download;
	}


}
