package com.evvofen.android.internal.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTMLUtilsTest {

	/** A phrase's description is decoded and unescaped; a percent sign of plain prose comes back as written. */
	@Test
	public void descriptionIsDecodedAndAPlainPercentSignKept() {
		assertEquals("Say \"hi\" & go", HTMLUtils.removeHtmlFromString("Say+%22hi%22+&amp;+go"));
		assertEquals("100% sure", HTMLUtils.removeHtmlFromString("100% sure"));
	}
}
