/*
 * A plain mutable record of the last auto-replace: the suggestion and its type, the token and text
 * before and after the replacement, the cursor end positions before and after, and flags for
 * trailing space, double space, enter and personal-vocabulary origin. It has no logic; callers
 * read and write the public fields directly. One constructor copies another instance field by
 * field, and the other takes every field in declaration order.
 */
package com.evvofen.android.internal.view.wp;

/**
 * 
 * An auxiliary structure to keep track on auto-replace.
 *
 */
public class GingerAutoReplaceObject {
	public String mLastAutoReplaceSuggestion = null;
	public String mLastAutoReplaceTokenBefore = null;
	public String mLastAutoReplaceTextBeforeReplace = null;
	public String mLastAutoReplaceTextAfterReplace = null;
	/**
	 * Both cursor ends start at -1 until a replacement is recorded.
	 */
	public int mLastAutoReplaceBeforeCursorEnd = -1;
	public int mLastAutoReplaceAfterCursorEnd = -1;

	public boolean mAutoReplaceJustAdded = false;

	/**
	 * These two start as empty strings, while the text fields above start as null.
	 */
	public String mCurrentToken = "";
	public String mLastAutoReplaceSuggestionType = "";
	public boolean mLastAutoReplaceHasSpaceAtEnd = false;
	public boolean mLastAutoReplaceDoubleSpace = false;
	public boolean mLastAutoReplaceEnter = false;
    public boolean mLastAutoReplaceFromPersonalVoc = false;

	/**
	 * The copy needs a non-null source, or it throws NullPointerException; strings are shared, but
	 * they cannot be changed, so the copy's fields change independently of the source.
	 */
	public GingerAutoReplaceObject(GingerAutoReplaceObject aGingerAutoReplaceObject){
		mLastAutoReplaceSuggestion = aGingerAutoReplaceObject.mLastAutoReplaceSuggestion;
		mLastAutoReplaceTokenBefore = aGingerAutoReplaceObject.mLastAutoReplaceTokenBefore;
		mLastAutoReplaceTextBeforeReplace = aGingerAutoReplaceObject.mLastAutoReplaceTextBeforeReplace;
		mLastAutoReplaceTextAfterReplace = aGingerAutoReplaceObject.mLastAutoReplaceTextAfterReplace;
		mLastAutoReplaceBeforeCursorEnd = aGingerAutoReplaceObject.mLastAutoReplaceBeforeCursorEnd;
		mLastAutoReplaceAfterCursorEnd = aGingerAutoReplaceObject.mLastAutoReplaceAfterCursorEnd;
		mAutoReplaceJustAdded = aGingerAutoReplaceObject.mAutoReplaceJustAdded;
		mCurrentToken = aGingerAutoReplaceObject.mCurrentToken;
		mLastAutoReplaceSuggestionType = aGingerAutoReplaceObject.mLastAutoReplaceSuggestionType;
		mLastAutoReplaceHasSpaceAtEnd = aGingerAutoReplaceObject.mLastAutoReplaceHasSpaceAtEnd;
		mLastAutoReplaceDoubleSpace =  aGingerAutoReplaceObject.mLastAutoReplaceDoubleSpace;
		mLastAutoReplaceEnter = aGingerAutoReplaceObject.mLastAutoReplaceEnter;
        mLastAutoReplaceFromPersonalVoc = aGingerAutoReplaceObject.mLastAutoReplaceFromPersonalVoc;
	}
	
	/**
	 * Values are stored without checks, so mCurrentToken and mLastAutoReplaceSuggestionType can
	 * become null here even though they default to empty strings.
	 */
	public GingerAutoReplaceObject(String aLastAutoReplaceSuggestion,
				String aLastAutoReplaceTokenBefore,
				String aLastAutoReplaceTextBeforeReplace, 
				String aLastAutoReplaceTextAfterReplace,
				int aLastAutoReplaceBeforeCursorEnd,
				int aLastAutoReplaceAfterCursorEnd,
				boolean aAutoReplaceJustAdded,
				String aCurrentToken,
				String aLastAutoReplaceSuggestionType,
				boolean aLastAutoReplaceHasSpaceAtEnd,
				boolean aLastAutoReplaceDoubleSpace,
				boolean aLastAutoReplaceEnter,
				boolean aLastAutoReplaceFromPersonalVoc
		 ){
		mLastAutoReplaceSuggestion = aLastAutoReplaceSuggestion;
	    mLastAutoReplaceTokenBefore = aLastAutoReplaceTokenBefore;
		mLastAutoReplaceTextBeforeReplace = aLastAutoReplaceTextBeforeReplace;
		mLastAutoReplaceTextAfterReplace = aLastAutoReplaceTextAfterReplace;			
		mLastAutoReplaceBeforeCursorEnd = aLastAutoReplaceBeforeCursorEnd;
		mLastAutoReplaceAfterCursorEnd =  aLastAutoReplaceAfterCursorEnd;
		mAutoReplaceJustAdded = aAutoReplaceJustAdded;
		mCurrentToken = aCurrentToken;
		mLastAutoReplaceSuggestionType = aLastAutoReplaceSuggestionType;
		mLastAutoReplaceHasSpaceAtEnd = aLastAutoReplaceHasSpaceAtEnd;
		mLastAutoReplaceDoubleSpace =  aLastAutoReplaceDoubleSpace;
		mLastAutoReplaceEnter = aLastAutoReplaceEnter;
        mLastAutoReplaceFromPersonalVoc = aLastAutoReplaceFromPersonalVoc;
	}
}
