package com.evvofen.combinedime;

/**
 * The service that hosts the Latin and the Japanese keyboards: a keyboard asks it to hand the
 * input over to the other one.
 */
public interface InputMethodParentInterface {

	void setJapanese();

	void setLatin();
}
