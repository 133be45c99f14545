/*
 * Extends the base keyboard with bottom-row keys that change at runtime. As the base class builds
 * keys from XML, createKeyFromXml wraps each one in LatinKey and records the enter, space, comma,
 * period, 123, F1, menu and p/l/o keys; updateDynamicKeys later restyles them with themed icons or
 * with bitmaps drawn to each key's size. setImeOptions reshapes the enter key for the editor's
 * action, and setLanguageSwitcher with updateSpaceBarForLocale redraws the spacebar with the
 * language name, arrows and an autocompletion bar. Hit testing goes from LatinKey.isInside back
 * into this class, which skews shift, delete and space targets, tracks spacebar drags for language
 * switching (previewed by SlidingLocaleDrawable), and pulls ambiguous touches toward letters given
 * by setPreferredLetters; keyReleased clears that per-touch state.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.evvofen.android.internal.settings.GingerLocale;
import com.evvofen.android.internal.theme.GingerNinePatchDrawable;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.utils.Utils;

import java.util.List;
import java.util.Locale;

public class LatinKeyboard extends Keyboard {

    /**
     * layoutSpaceBar compares the fitted text size with the original size; below this ratio it
     * switches to the shortened label.
     */
    private static final float MINIMUM_SCALE_OF_LANGUAGE_NAME = 0.8f;
    /**
     * Fraction of the key height, from the top, used as the language-text baseline on both the
     * spacebar and the sliding preview.
     */
    private static final float SPACEBAR_LANGUAGE_BASELINE = 0.6f;
    /**
     * Width of the autocompletion bar drawn on the spacebar, as a percentage of the key width.
     */
    private static final int SPACE_LED_LENGTH_PERCENT = 80;
    // Minimum width of space key preview (proportional to keyboard width)
    private static final float SPACEBAR_POPUP_MIN_RATIO = 0.4f;
    // Maximum width of space key preview (proportional to screen height)
    private static final float SPACEBAR_POPUP_MAX_RATIO = 0.4f;
    /**
     * Used in isInside: a nearby preferred key can override the touched preferred key only if its
     * center is within this fraction of its width horizontally from the touch.
     */
    private static final float OVERLAP_PERCENTAGE_LOW_PROB = 0.70f;
    /**
     * Used in isInside when the touched key is not preferred: a preferred key qualifies if its
     * center is within this fraction of its width horizontally from the touch.
     */
    private static final float OVERLAP_PERCENTAGE_HIGH_PROB = 0.85f;

    private static final int OPACITY_FULLY_OPAQUE = 255;
    
    private static final String TAG = "PCKeyboardLK";
    
    /**
     * Assigned in createKeyFromXml, either to the key with code 10 or to a key labelled ":-)", and
     * then restyled by setImeOptions.
     */
    protected Keyboard.Key mEnterKey;
    private Keyboard.Key mSpaceKey;
    private Keyboard.Key m123Key;
    private CharSequence m123Label;
    private Keyboard.Key mCommaKey;
    private Keyboard.Key mPeriodKey;
    private Keyboard.Key mF1Key;
    private Keyboard.Key mGMenuKey;
    private Keyboard.Key mSmileykey;
    private Keyboard.Key mPKey;
    private Keyboard.Key mShiftKey;

    private boolean mHasVoiceButton;
    private boolean mVoiceEnabled;
    /**
     * The enter key's codes as parsed from XML; setImeOptions restores them first because some
     * action cases replace the codes.
     */
    private int[] mEnterCodes;
    private boolean mEnterKeyAsEmoji;
    
    private Keyboard.Key mLKey;

    private Keyboard.Key mOKey;
    private LatinKeyboard mExtensionKeyboard;
    private int mExtensionResId;

    private LanguageSwitcher mLanguageSwitcher;

    private Locale mKeyboardLocale = null;
    private GingerLocale mLocale;
    private Bitmap mSpaceIconLocalCopy = null;
    private SlidingLocaleDrawable mSlidingLocaleIcon;
    /**
     * Frequencies indexed by character code; a positive entry marks a preferred letter (see
     * inPrefList).
     */
    private int[] mPrefLetterFrequencies;
    /**
     * Code of the letter chosen for the touch point (mPrefLetterX, mPrefLetterY); 0 means none is
     * chosen yet.
     */
    private int mPrefLetter;
    private int mPrefLetterX;
    private int mPrefLetterY;
    /**
     * Horizontal distance of the current best preferred key; Integer.MAX_VALUE means none has been
     * found.
     */
    private int mPrefDistance;
    private boolean mExtendedCandidateOpened = false;

    private static final boolean DEBUG_PREFERRED_LETTER = true;
    /**
     * True from the first touch inside the spacebar until keyReleased; while set, getNearestKeys
     * returns only the space key and every other key rejects the touch.
     */
    private boolean mCurrentlyInSpace;
    private int mSpaceDragStartX;
    private int mSpaceDragLastDiff;

    /**
     * Set once a spacebar drag moves more than 30 pixels from where it started.
     */
    public boolean mCurrentlyDraggingInSpace = false;
    
    private final Resources mRes;
    /**
     * Holds the index of the first key with code 32, or -1 if there is none; returned by
     * getNearestKeys during a spacebar drag.
     */
    private final int[] mSpaceKeyIndexArray;
    private final boolean mIsAlphaKeyboard;
    private final boolean mIsNumbers;

    private final boolean mIsSymbols;
    private final boolean mIsFnFullKeyboard;
    private final boolean mIsEmojiKeyboard;
    private final boolean mIsAlphaFullKeyboard;
    
	// The drawables are themed, so they must be loaded by LatinKeyboard per instance. 
	private Drawable mShiftLockIcon;
	private Drawable mSpaceIcon;
	private Drawable mSpacePreviewIcon;
	private Drawable mMicIcon;
	private Drawable mShiftLockPreviewIcon;
	private Drawable mSettingsIcon;
	private Drawable mEmojiIconPreview;
	private Drawable mEmojiIcon;
	private Drawable mSettingsPreviewIcon;
	private final Drawable mButtonArrowLeftIcon;
	private final Drawable mButtonArrowRightIcon;
	private final Drawable mHintIcon;
	private Drawable mEnterHintIcon;
	private Drawable mOldShiftIcon;
	private Drawable mSpaceAutoCompletionIndicator;
	private Drawable mArrowwUpIcon;
	private Drawable mGMenuIcon;

	private static final boolean SPACEBAR_HINT_DYNAMIC_SIZE_FIX = true;
	
	private DisplayMetrics sDisplayMetrics;
	/**
	 * Fraction of the space preview width that a drag must reach before getLanguageChangeDirection
	 * reports a direction.
	 */
	private static final float SPACEBAR_DRAG_THRESHOLD = 0.51f;
	private final int mVerticalGap;
	/**
	 * Static, so the value loaded by the most recently built keyboard is shared by all instances.
	 */
	private static int sSpacebarVerticalCorrection;
    protected int mMode;

    /**
     * Shift states accepted by setShiftState; 3 is not among them.
     */
    private static final int SHIFT_OFF = 0;
	private static final int SHIFT_ON_ONE_CHAR = 1;
	private static final int SHIFT_ON_MORE_CHARS = 2;
	private static final int SHIFT_CAPS_LOCKED = 4;

	private int mBottomRawTextColor;
	
	/**
	 * The dynamic keys hold bitmaps sized to the old key dimensions, so they are redrawn after the
	 * base class rebuilds the rows.
	 */
	@Override
	public void rebuildKeyboardWithNewHeight(int aHeight)
	{
		super.rebuildKeyboardWithNewHeight(aHeight);
		updateDynamicKeys();
	}
	
    /**
     * Loads themed icons per instance, classifies the layout by its XML resource id, and gives the
     * bottom-row keys the theme's bottom-row text color.
     */
    public LatinKeyboard(Context context, int xmlLayoutResId, int mode, float kbHeightPercent, boolean aIsSample) {
        super(context, 0, xmlLayoutResId, mode, kbHeightPercent, aIsSample);
        final Resources res = context.getResources();
        final KBThemeProps kbProps = getProps();
        mMode = mode;
		mRes = res;
		mShiftLockIcon = kbProps.getDrawable("keyboard_shift_locked", context);
		mSpaceIcon = kbProps.getDrawable("keyboard_space", context);
		mSpacePreviewIcon = kbProps.getDrawable("keyboard_space_feedback", context);
		mMicIcon = kbProps.getDrawable("compact_icon_mic", context);
		mShiftLockPreviewIcon = kbProps.getDrawable("keyboard_shift", context);
		mSettingsIcon = kbProps.getDrawable("compact_icon_settings", context);
		mGMenuIcon = kbProps.getDrawable("keyboard_emoji_primary", context); 
		mEmojiIcon = kbProps.getDrawable("keyboard_emoji_primary", context);
		mEmojiIconPreview = kbProps.getDrawable("keyboard_emoji_primary", context);
		mSettingsPreviewIcon = kbProps.getDrawable("keyboard_settings_feedback", context);
		mButtonArrowLeftIcon = kbProps.getDrawable("keyboard_language_arrows_left", context);
		mButtonArrowRightIcon = kbProps.getDrawable("keyboard_language_arrows_right", context);
		mEnterHintIcon = kbProps.getDrawable("keyboard_enter_secondary", context);
		mOldShiftIcon = kbProps.getDrawable("keyboard_shift", context);
		// The autocompletion bar and the page-up arrow come from fixed resources, not from the
		// theme.
		mSpaceAutoCompletionIndicator = mRes.getDrawable(R.drawable.sym_keyboard_space_led);
		mArrowwUpIcon = mRes.getDrawable(R.drawable.ginger_kb_page_up_up);
		
		
		// Preview icons get bounds equal to their intrinsic size so they can be drawn without
		// further setup.
		setDefaultBounds(mShiftLockPreviewIcon);
		setDefaultBounds(mSettingsPreviewIcon);
		setDefaultBounds(mEmojiIconPreview);
		mHintIcon = mRes.getDrawable(R.drawable.hint_popup);

        // Pixel value added to the touch y in isInside on the spacebar, if it is larger than an
        // eighth of the key height.
        sSpacebarVerticalCorrection = mRes.getDimensionPixelOffset(R.dimen.spacebar_vertical_correction);

        mIsAlphaKeyboard = xmlLayoutResId == R.xml.kbd_qwerty;
        mIsNumbers = 
    		xmlLayoutResId == R.xml.kbd_phone || xmlLayoutResId == R.xml.kbd_phone_symbols;
        mIsSymbols =
        		xmlLayoutResId == R.xml.kbd_symbols || xmlLayoutResId == R.xml.kbd_symbols_shift;
        mIsEmojiKeyboard =
            xmlLayoutResId == R.xml.kbd_qwerty_emoji;
        mIsAlphaFullKeyboard =
            xmlLayoutResId == R.xml.kbd_full;
        mIsFnFullKeyboard =
            xmlLayoutResId == R.xml.kbd_full_fn;
        mSpaceKeyIndexArray = new int[]{indexOf(32)};
        mVerticalGap = super.getVerticalGap();
        mBottomRawTextColor = kbProps.getColor("keyBottomRowTextColor");
        // These fields have no initializer, so values stored by createKeyFromXml while the
        // superclass constructor runs remain set here; a layout lacking some of these keys leaves
        // nulls, which are skipped.
        Key[] kA = new Key[]{mEnterKey, mSpaceKey, m123Key, mCommaKey, mPeriodKey, mF1Key};
        for (Key k : kA)
        {
        	if (k != null)
        		k.labelColor = mBottomRawTextColor; 
        }
    }

    /**
     * Wraps every parsed key in LatinKey so hit testing comes back to this keyboard, and records
     * special keys by their first code; when several keys share a code, the last one parsed wins.
     */
    @Override
    protected Key createKeyFromXml(Context context, Resources res, 
    		Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new LatinKey(context, res, parent, x, y, parser);
        if (key.codes != null)
        {
	        switch (key.codes[0]) {
	        case -103:
	            mF1Key = key;
	            break;
	        case -106:
	        	mGMenuKey  = key;
	        	break;
	        case 10:
	            mEnterKey = key;
	            mEnterCodes = mEnterKey.codes;
	            break;
	        case ' ':
	            mSpaceKey = key;
	            break;
	        case ',':
	        	mCommaKey = key;
				break;
	        case '.':
	        	mPeriodKey = key;
	        	// The period key never shows a press preview.
	        	mPeriodKey.showPreviewForKey=false;
	        	break;
	        case -2:
	        	m123Key = key;
	        	m123Label = key.label;
	        	break;
			case 112: // p
				mPKey = key;
				break;
			case 108: // l
				mLKey = key;
				break;
			case 111: // o
				mOKey = key;
				break;
				
	        default:
				break;
			}
	        // An Arabic comma key also takes the comma slot, and a key labelled ":-)" becomes the
	        // enter key with code -203, replacing any key with code 10 parsed before it.
	        if (key.codes[0] == LatinIME.ASCII_COMMA_ARABIC)
	        	mCommaKey = key;
	        else if (key.label != null && key.label.equals(":-)"))
	        {
	        	mEnterKey = key;
	        	mEnterCodes = new int[]{-203};
	        }
	            
        }
        return key;
    }

    
    /**
     * Restyles the enter key for the editor's action and then sets preview bounds. The action
     * comes from the IME's preferred action if it is non-zero, otherwise from the editor options.
     */
    void setImeOptions(Resources res, int mode, int options, EditorInfo editorInfo) {
    	
    	KBThemeProps kbProps = getProps();
    	
        mMode = mode;

        // Every branch below starts from the reset state, so calling this again for a new editor
        // leaves no leftovers from the previous action.
        if (mEnterKey != null) {
            // Reset some of the rarely used attributes.
            mEnterKeyAsEmoji = false;
            mEnterKey.popupCharacters = null;
            mEnterKey.popupResId = 0;
            mEnterKey.text = null;
            mEnterKey.label = null;
            mEnterKey.codes = mEnterCodes;
            
            int preferredImo = 0;
            if (LatinIME.getInstance() != null) {
            	preferredImo = LatinIME.getInstance().getPreferredImeAction();
            }
            
            // use preferred app action if set by app
            int imoValue = preferredImo != 0 ? preferredImo : 
            	options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            
            // Action keys try a themed icon first and fall back to a text label when the theme
            // provides none. Next and Done also replace the codes, with -204 and -205.
            switch (imoValue) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = kbProps.getDrawable("keyboard_next", mContext);
                if (mEnterKey.icon == null) { //still null?
                	mEnterKey.label = res.getText(R.string.label_go_key);
                }
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = kbProps.getDrawable("keyboard_next", mContext);
                if (mEnterKey.icon == null) { //still null?
                	mEnterKey.label = res.getText(R.string.label_next_key);
                }
                mEnterKey.codes = new int[]{-204};
            	break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.iconPreview = kbProps.getDrawable("keyboard_search_feedback", mContext);
                mEnterKey.icon = kbProps.getDrawable("keyboard_search", mContext);
                mEnterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = null;
                mEnterKey.label = res.getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = kbProps.getDrawable("keyboard_done", mContext);
                if (mEnterKey.icon == null) { //still null?
                	mEnterKey.label = res.getText(R.string.label_done_key);
                }
                mEnterKey.codes = new int[]{-205};
                break;
            default:
			    // With no recognised action, the key turns into an emoji key (code -201) if
			    // LatinIME asks for it and this is not the emoji layout; otherwise it stays a
			    // plain return key.
			    if (!mIsEmojiKeyboard && LatinIME.shouldSetEnterAsEmoji(editorInfo)) {
			        Log.d(TAG, "enter as emoji");
			        mEnterKeyAsEmoji = true;
			        mEnterKey.iconPreview = mEmojiIconPreview;
			        mEnterKey.icon = mEmojiIcon;
			        mEnterKey.label = null;
			        mEnterKey.codes = new int[]{-201};
			    } else {
			        // Keep Return in other action fields.
			        mEnterKey.iconPreview = kbProps.getDrawable("keyboard_enter_feedback", mContext);
	                mEnterKey.icon = kbProps.getDrawable("keyboard_enter", mContext);
	                mEnterKey.label = null;
			    }
                break;
            }
            if (mEnterKey.iconPreview != null)
            {
            	setDefaultBounds(mEnterKey.iconPreview);
            }
        } 
    }

    /**
     * Caches the shift key found by the base class; until this runs, setShiftState cannot restyle
     * it and passes true to the base class instead.
     */
    void enableShiftLock() {
        int index = getShiftKeyIndex();
        if (index >= 0) {
            mShiftKey = getKeys().get(index);
            
        }
    }

    /**
     * Maps the state to the key flags: on for states 1 and 2, locked for 2 and 4. The locked icon
     * appears only for state 4, because states 0, 1 and 2 use the normal shift icon.
     */
    @Override
    public boolean setShiftState(int aShiftState) {
    	
        if (mShiftKey != null) 
        {
            mShiftKey.on = (aShiftState == SHIFT_ON_ONE_CHAR) || (aShiftState == SHIFT_ON_MORE_CHARS);
            mShiftKey.locked = (aShiftState == SHIFT_ON_MORE_CHARS) || (aShiftState == SHIFT_CAPS_LOCKED);
            mShiftKey.icon = 
            	(aShiftState == SHIFT_OFF) || (aShiftState == SHIFT_ON_ONE_CHAR)|| (aShiftState == SHIFT_ON_MORE_CHARS) ? 
            		mOldShiftIcon 
            		: mShiftLockIcon;
            return super.setShiftState(aShiftState, false);
        } 
        else 
        {
            return super.setShiftState(aShiftState, true);
        }
    }

    boolean isAlphaKeyboard() {
        return mIsAlphaKeyboard;
    }

    public boolean isSymbolsKeyboard() {
        return mIsSymbols;
    }
    
    public void setExtension(LatinKeyboard extKeyboard) {
        mExtensionKeyboard = extKeyboard;
    }
    
    public LatinKeyboard getExtension() {
        return mExtensionKeyboard;
    }
    
    /**
     * Redraws the dynamic keys and then the spacebar; setLanguageSwitcher calls it once the locale
     * is known.
     */
    public void updateSymbolIcons(boolean isAutoCompletion) {
        updateDynamicKeys();
        updateSpaceBarForLocale(isAutoCompletion);
    }
    
    /**
     * Null is ignored, so callers may pass icons the theme did not supply.
     */
    protected void setDefaultBounds(Drawable drawable)
    {
    	if (drawable != null)
    		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
    
    public void setVoiceMode(boolean hasVoiceButton, boolean hasVoice) {
        mHasVoiceButton = hasVoiceButton;
        mVoiceEnabled = hasVoice;
        updateDynamicKeys();
    }

    /**
     * Each updater below returns at once when its key is absent from this layout.
     */
    private void updateDynamicKeys() {
    	update123Key();
        updateF1Key();
        updateRephraseKey();
        updatePeriodKey();
        updateCommaKey();
        updateEnterKey();
        updateSmileyKey();
    }


    /**
     * Turns the smiley key, when it is set, into an emoji key (code -201) with a popup offering
     * send and enter.
     */
    private void updateSmileyKey() {
    	if (mSmileykey != null)
    	{
    		mSmileykey.iconPreview = mEmojiIconPreview;
    		mSmileykey.icon = mEmojiIcon;
    		mSmileykey.label = null;
    		mSmileykey.text = null;
    		mSmileykey.codes = new int[]{-201};
	        mSmileykey.popupResId = R.xml.popup_send_enter;
    	}
	}

	/**
	 * Clears any icon and restores the label saved at parse time, then adds the settings popup and
	 * a settings hint image; the key therefore ends with both a label and an icon.
	 */
	private void update123Key() {
    	if (m123Key != null)
    	{
    		m123Key.icon = null;
    		m123Key.iconPreview = null;
    		m123Key.label = m123Label;
    		if (m123Key != null)
    		{
    			m123Key.popupResId = R.xml.popup_ginger_settings;
    			addHintUpperIcon(m123Key, "compact_icon_settings", null);
    		}
    	}
		
	}
    
    /**
     * The layout decides the F1 role. On the plain qwerty layout, mode 4 makes it "/" and mode 5
     * makes it "@", and other modes leave it unchanged. The full layout uses the mic if voice is
     * on and available, otherwise settings; the fn layout always uses the mic. Any other layout
     * uses the mic or falls back to ",".
     */
    private void updateF1Key() {
        if (mF1Key == null) return;

    	if (mIsAlphaKeyboard)
    	{
    		if (mMode == 4)
    		{
        		setNonMicF1Key(mF1Key, "/", R.xml.popup_slash);
    		}
    		else if (mMode == 5)
    		{
        		setNonMicF1Key(mF1Key, "@", R.xml.popup_at);
    		}
            return;
    	}
    	if (mIsAlphaFullKeyboard)
    	{
    		if (mVoiceEnabled && mHasVoiceButton)
    			setMicF1Key(mF1Key);
    		else
    			setSettingsF1Key(mF1Key);
            return;
    	}
    	if (mIsFnFullKeyboard)
    	{
    		setMicF1Key(mF1Key);
            return;
    	}
    	
    	if (mVoiceEnabled && mHasVoiceButton) {
        	setMicF1Key(mF1Key);
        } 
        else {
    		setNonMicF1Key(mF1Key, ",", R.xml.popup_comma);	
        }
    }

    private void updateRephraseKey() 
	{
		if (mGMenuKey != null)
		{
			setGMenuKey(mGMenuKey);
		}
	}
    
    private void updatePeriodKey() {
    	if (mPeriodKey != null)
    	{
        	addHintUpperIcon(mPeriodKey, "keyboard_compact_icon_symbols", null);
    	}
	}


    /**
     * Long press sends -102, the same code the mic F1 key sends, and the key shows a mic hint in
     * its top corner.
     */
    private void updateCommaKey() 
    {
    	if (mCommaKey != null) 
    	{
    		
    		mCommaKey.popupResId = R.xml.popup_ginger_mic;
    		mCommaKey.longPressCode = -102;
            addHintUpperIcon(mCommaKey, "compact_icon_mic", null);
		}
	}

    /**
     * Emoji and number layouts drop the enter key's popup.
     */
    void updateEnterKey() {
        if (mIsEmojiKeyboard || mIsNumbers) {
            if (mEnterKey != null) {
                mEnterKey.popupResId = 0;
            }
        }
    }
    
    /**
     * If the key had no popup it gets the mic popup. If it had one, it becomes a modifier and its
     * label is put in front of its popup characters, so label "," with popups "!?" gives ",!?".
     * The bitmap is null when the mic or hint icon is missing.
     */
    private void setMicF1Key(Key key) {
        Drawable micWithSettingsHintDrawable = new BitmapDrawable(mRes,
                drawSynthesizedSettingsHintImage(key.width, key.height, mMicIcon, mHintIcon));
        if (key.popupResId == 0) {
            key.popupResId = R.xml.popup_mic; 
        } else {
            key.modifier = true;
            if (key.label != null) {
            	key.popupCharacters = (key.popupCharacters == null) ? key.label
            			: key.label + key.popupCharacters.toString();
            }
        }
        key.label = null;
        key.codes = new int[] { -102 };
        key.icon = micWithSettingsHintDrawable;
    }
    
    /**
     * A key with both a label and a shift label just types the first character of its label;
     * otherwise it becomes a settings key (code -100) showing a settings icon with a hint overlay.
     */
    private void setSettingsF1Key(Key key) {
        if (key.shiftLabel != null && key.label != null) {
            key.codes = new int [] { key.label.charAt(0) };
        } else {
        	Drawable settingsHintDrawable = new BitmapDrawable(mRes,
        			drawSynthesizedSettingsHintImage(key.width, key.height, mSettingsIcon, mHintIcon));
            key.label = null;
            key.icon = settingsHintDrawable; 
            key.codes = new int [] { -100 };
            key.popupResId = R.xml.popup_mic;
            key.iconPreview = mSettingsPreviewIcon;
        }
    }
    
    /**
     * Follows the same label rule as setSettingsF1Key; otherwise the key becomes the menu key
     * (code -106) with no popup and no press preview.
     */
    private void setGMenuKey(Key key)
	{
    	if (key.shiftLabel != null && key.label != null) {
            key.codes = new int [] { key.label.charAt(0) };
        } else {
            key.label = null;
            key.icon = mGMenuIcon; 
            key.codes = new int [] { -106 };
            key.popupResId = 0;
            key.iconPreview = mGMenuIcon;
            key.showPreviewForKey = false;
        }
	}
    
    
    
    /**
     * Replaces the key icon with a key-sized bitmap holding the theme's hint image in the
     * top-right corner. The hint must be a BitmapDrawable or the theme's nine-patch type; any
     * other Drawable fails the cast. Every call here passes a null main drawable, so only the hint
     * is drawn.
     */
    private void addHintUpperIcon(Key aCurKey, String hintDrawableName,
			Drawable mainDrawable) {
    	KBThemeProps kbProps = getProps();
		Drawable hintDrawable = kbProps.getDrawable(hintDrawableName,mContext);
		Bitmap hintBitmap;
		if (hintDrawable instanceof GingerNinePatchDrawable)
    	{
    		hintBitmap = ((GingerNinePatchDrawable) hintDrawable).getBitmap();
    	}
		else
		{
			hintBitmap = ((BitmapDrawable) hintDrawable).getBitmap();
		}
		
		aCurKey.icon = null;
    	Drawable iconKey = new BitmapDrawable(
    				mRes,
			    	drawUpperHintImageIcon(aCurKey.width, aCurKey.height, hintBitmap, mainDrawable));
    	aCurKey.icon = iconKey;
	}

	/**
	 * If the key has a shift label, its codes become the first character of its label; otherwise
	 * it becomes a plain key that types popupCharacter. The popupResId argument is not used.
	 */
	private void setNonMicF1Key(Key aCurKey, String popupCharacter, int popupResId) {
        if (aCurKey.shiftLabel != null) {
            aCurKey.codes = new int [] { aCurKey.label.charAt(0) };
        } else {
            aCurKey.label = popupCharacter;
            aCurKey.codes = new int [] { popupCharacter.charAt(0) };
            aCurKey.popupResId = 0;
            aCurKey.icon = null;
            aCurKey.iconPreview = null;            
        }
    }
    
    public boolean isF1Key(Keyboard.Key key) {
        return key == mF1Key;
    }
    

	/**
	 * Decides from the popup resource alone whether a key gets the hint marker.
	 */
	public static boolean shouldDrawHintIcon(Keyboard.Key key)
	{
		return ((key.popupResId == R.xml.popup_punctuation) || 
				(key.popupResId == R.xml.popup_punctuation_es) || 
				(key.popupResId == R.xml.popup_ginger_mic) ||
				(key.popupResId == R.xml.popup_ginger_settings) || 
				(key.popupResId == R.xml.popup_smileys));
	}
    
	
    /**
     * Returns the space key, possibly null, so the caller can redraw it after the icon changes.
     */
    public Key onAutoCompletionStateChanged(boolean isAutoCompletion) {
    	updateSpaceBarForLocale(isAutoCompletion);
    	return mSpaceKey;
    }

    /**
     * mLocale is null when the switcher has no locales, which turns off both switching and drawing
     * the language on the spacebar.
     */
    public boolean isLanguageSwitchEnabled() {
    	return mLocale != null;
    }
    
    /**
     * While extended candidates are open, the spacebar becomes a page-up key with code -109.
     * Otherwise it types 32, and it shows a drawn bitmap when a language name or the
     * autocompletion bar is needed, or the plain theme icon when neither is.
     */
    private void updateSpaceBarForLocale(boolean isAutoCompletion) 
    {
    	final KBThemeProps kbProps = getProps();
        if (mSpaceKey != null) 
        {
    		if (mExtendedCandidateOpened) 
    		{
	    		mSpaceKey.codes = 
	    			new int[] { -109 };
	    		mSpaceKey.icon = mArrowwUpIcon;
	    		mSpaceKey.iconPreview = mArrowwUpIcon;
    		} else {
	    		mSpaceKey.codes = new int[] { 32 };
	    		mSpaceKey.iconPreview = mSpacePreviewIcon;
	            
	            // The previously drawn bitmap is recycled before it is replaced; every branch
	            // below gives the key a new icon, so the recycled bitmap is not left on it.
	            if (mSpaceIconLocalCopy != null) {
	            	mSpaceIconLocalCopy.recycle();
	            	mSpaceIconLocalCopy = null;
	            }
	            
				if (mLocale != null && shouldSwitchLocaleViaSpacebar()) {
	            	mSpaceIconLocalCopy = drawSpaceBar(OPACITY_FULLY_OPAQUE, isAutoCompletion);
	            	mSpaceKey.icon = new BitmapDrawable(mRes, mSpaceIconLocalCopy);
	            } else if (isAutoCompletion) {
	            	mSpaceIconLocalCopy = drawSpaceBar(OPACITY_FULLY_OPAQUE, isAutoCompletion);
	            	mSpaceKey.icon = new BitmapDrawable(mRes, mSpaceIconLocalCopy);
	            } else {
	            	mSpaceKey.icon = kbProps.getDrawable("keyboard_space", mContext);
	            }
    		}
        }
    }

    /**
     * Sets the paint to the given size as a side effect, and returns the width of the tight text
     * bounds in pixels.
     */
    private static int getTextWidth(Paint paint, String text, float textSize, Rect bounds) {
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        return textWidth;
    }
    
    /**
     * Builds a key-sized transparent bitmap with the main icon centered inside the hint's padding
     * and the hint stretched over the whole key. For a 100x80 key, hint padding left 10 and bottom
     * 20, and a 40x30 icon: x = (10+100-0-40)/2 = 35 and y = (0+80-20-30)/2 = 15.
     */
    private Bitmap drawSynthesizedSettingsHintImage(
            int width, int height, Drawable mainIcon, Drawable hintIcon) {
        if (mainIcon == null || hintIcon == null) {
            return null;
        }
        Rect hintIconPadding = new Rect(0, 0, 0, 0);
        hintIcon.getPadding(hintIconPadding);

        Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(mRes.getColor(R.color.latinkeyboard_transparent), PorterDuff.Mode.CLEAR);

        // Draw main icon at the center of the key top (but not the center of the key)
        // horizontally and vertically.
        final int drawableX = (hintIconPadding.left + width - hintIconPadding.right
                - mainIcon.getIntrinsicWidth()) / 2;
        final int drawableY = (hintIconPadding.top + height - hintIconPadding.bottom
                - mainIcon.getIntrinsicHeight()) / 2;
        setDefaultBounds(mainIcon);
        canvas.translate(drawableX, drawableY);
        mainIcon.draw(canvas);
        // Translating back restores the origin, so the hint below is laid out against the full
        // key.
        canvas.translate(-drawableX, -drawableY);
        
        // Draw hint icon fit to the key top.
        hintIcon.setBounds(0, 0, width, height);
        hintIcon.draw(canvas);
        return buffer;
    }
    
    /**
     * Returns null for a zero-sized key or a missing hint. The padding is 4 dp, or 2 dp on
     * low-density screens, or 6 dp on large tablets (the compound assignment truncates 4*1.5 to
     * 6). The hint sits top-right, inset by the padding, and a main drawable is centered and then
     * moved left by the same padding.
     */
    private Bitmap drawUpperHintImageIcon(
			int width, int height, Bitmap aHintDrawable, Drawable aMainDrawable) {
    	// Draw hint icon fit to the key top.
    	Bitmap buffer = null;
    	
    	
    	if ((aHintDrawable == null) || (width == 0) || (height == 0))
			return buffer;

    	if (sDisplayMetrics == null)
    	{
    		sDisplayMetrics = new DisplayMetrics();
    		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
    				.getMetrics(sDisplayMetrics);
    	}
    	int paddingDps = 4;
        if (sDisplayMetrics != null && sDisplayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            paddingDps = 2;
        } else if (Utils.isTabletLarge(mContext)) {
        	paddingDps *= 1.5f;
        }
    	int padding = Utils.getPixelsFromDps(mContext, paddingDps);
        // If the bitmap allocation throws OutOfMemoryError, buffer is still null and null is
        // returned.
        try
    	{
    		buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(buffer);
	    	canvas.drawColor(mRes.getColor(R.color.latinkeyboard_transparent), PorterDuff.Mode.CLEAR);
	    	if (aMainDrawable != null)
	    	{
	    		int drawableX = (width  - aMainDrawable.getIntrinsicWidth()) / 2;
	            final int drawableY = (height - aMainDrawable.getIntrinsicHeight()) / 2;
	            // shift to the left
	            drawableX -= padding;
	            setDefaultBounds(aMainDrawable);
	            canvas.translate(drawableX, drawableY);
	            aMainDrawable.draw(canvas);
	            canvas.translate(-drawableX, -drawableY);
	    	}
	    	canvas.drawBitmap(aHintDrawable, width - aHintDrawable.getWidth() - padding, padding, null);
    	} 
        catch (OutOfMemoryError e)
    	{
    		new OutOfMemoryError("Robin's info -> falied to alloc image width="+width + ", height="+height + ". Device density="+sDisplayMetrics.densityDpi);
    	}
    	return buffer;
    }


    /**
     * Fits the language name between two arrows, shrinks the text so it takes at most the width
     * left over by the arrows, and sets the arrow bounds next to the text. Width 300 with 30-pixel
     * arrows leaves 240; a name 300 pixels wide at size 20 is scaled to size 16.
     */
    private static String layoutSpaceBar(Paint paint, Locale locale,
            Drawable lArrow, Drawable rArrow, int width, int height,
            float origTextSize, boolean allowVariableTextSize) {
        // degrees of freedom: arrow size, distance to arrow, text size,
        // text position, text size (again)
        // objective: minimize unused space. layout (mostly) at constant
        // distance from top.

        // step 1: determine text size.
        Rect bounds = new Rect();
        float arrowWidth = lArrow.getIntrinsicWidth();
        float arrowHeight = lArrow.getIntrinsicHeight();
        float maxTextWidth = width - (arrowWidth + arrowWidth);

        float textSize;

        String language = InputLanguageSelection.getLocaleNameShortened(new GingerLocale(locale));
        int textWidth = getTextWidth(paint, language, origTextSize, bounds);
        // This is float division, so an empty name (width 0) gives infinity, which the min clamps
        // to scale 1.
        textSize = origTextSize * Math.min(maxTextWidth / textWidth, 1.0f);

        boolean useShortenedLabel = false;
        if (allowVariableTextSize) {
	        textWidth = getTextWidth(paint, language, textSize, bounds);
	
	        // step 2: if text size is too small, use shortened text.
	        if ((textSize / origTextSize) < MINIMUM_SCALE_OF_LANGUAGE_NAME || textWidth > maxTextWidth) {
	            useShortenedLabel = true;
	        }
        } else {
	        if (textWidth > maxTextWidth) {
	            useShortenedLabel = true;
	        }
	        // Without variable sizing, the text keeps its original size even when it is too wide.
	        textSize = origTextSize;
        }
        if (useShortenedLabel) {
            language = InputLanguageSelection.getLocaleNameShortened(new GingerLocale(locale));
            textWidth = getTextWidth(paint, language, origTextSize, bounds);
            textSize = origTextSize * Math.min(maxTextWidth / textWidth, 1.0f);
        }

        paint.setTextSize(textSize);

        // step 3: get numbers
        float baseline = height * SPACEBAR_LANGUAGE_BASELINE;
        int top = (int) (baseline - arrowHeight);
        float remains = (width - textWidth) / 2;
        
        lArrow.setBounds((int) (remains - arrowWidth), top,  (int) remains, (int) baseline);
        rArrow.setBounds((int) (textWidth + remains), top, (int) (textWidth + remains + arrowWidth), (int) baseline);
        return language;
    }

	/**
	 * Draws the spacebar face into a new key-sized transparent bitmap, which the caller owns and
	 * later recycles. It draws the language name and arrows when a locale is set, then either the
	 * autocompletion bar or the space icon along the bottom edge.
	 */
	private Bitmap drawSpaceBar(int opacity, boolean isAutoCompletion) {
        final KBThemeProps kbProps = getProps();
        final int width = mSpaceKey.width;
		final int height = mSpaceKey.height;
		Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(mRes.getColor(R.color.latinkeyboard_transparent), PorterDuff.Mode.CLEAR);
        if (mLocale != null) {
            // Draw language text with shadow
            final Paint paint = new Paint();
            paint.setAlpha(opacity);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            
            // mLanguageSwitcher must already be set here; mLocale is only non-null after
            // setLanguageSwitcher.
            Locale locale = mLanguageSwitcher.getInputLocale().getAndroidLocale();
            String language = layoutSpaceBar(paint, locale, mButtonArrowLeftIcon, mButtonArrowRightIcon, width, height, 
            		getTextSizeFromTheme(android.R.style.TextAppearance_Small, 14, true), true);

            final int shadowColor = mRes.getColor(R.color.latinkeyboard_bar_language_shadow_white);
            final float baseline = height * SPACEBAR_LANGUAGE_BASELINE;

            // The shadow is drawn one pixel above the main text. A stored bottom-row color of 0
            // falls back to the theme lookup.
            final float descent = paint.descent();
            paint.setColor(shadowColor);
            canvas.drawText(language, width / 2, baseline - descent - 1, paint);
            paint.setColor(mBottomRawTextColor != 0 ? mBottomRawTextColor : kbProps.getColor("keyBottomRowTextColor"));
            canvas.drawText(language, width / 2, baseline - descent, paint);
            
            // The arrow bounds were set by layoutSpaceBar above; with a single locale there is
            // nothing to switch to, so no arrows are drawn.
            if (mLanguageSwitcher.getLocaleCount() > 1) {
	            // Put arrows that head to the adjacent language
	                mButtonArrowLeftIcon.draw(canvas);
	                mButtonArrowRightIcon.draw(canvas);
            }
        }
        
		if (isAutoCompletion) {
			// The bar is centered and bottom-aligned: width 300 gives a 240-pixel bar starting at
			// x = 30.
			final int ledWidth = (width * SPACE_LED_LENGTH_PERCENT) / 100;
            final int ledHeight = mSpaceAutoCompletionIndicator.getIntrinsicHeight();
            final int ledX = (width - ledWidth) / 2;
            final int ledY = height  - ledHeight;
            mSpaceAutoCompletionIndicator.setBounds(ledX, ledY, ledX + ledWidth, ledY + ledHeight);
            mSpaceAutoCompletionIndicator.draw(canvas);
            
		}
		else
		{
			final int iconWidth = mSpaceIcon.getIntrinsicWidth();
            final int iconHeight = mSpaceIcon.getIntrinsicHeight();
            final int iconX = (width - iconWidth) / 2;
            final int iconY = height  - iconHeight;
            mSpaceIcon.setBounds(iconX, iconY, iconX + iconWidth, iconY + iconHeight);
            mSpaceIcon.draw(canvas);
        }
        return buffer;
    }


	/**
	 * Takes the larger of the space key width and 40% of the keyboard width, capped at 40% of the
	 * screen height. Space 300, keyboard 1080 and screen height 1920 give min(max(300, 432), 768)
	 * = 432.
	 */
	private int getSpacePreviewWidth() {
		return Math.min(
				Math.max((int)mSpaceKey.width, (int)(getMinWidth() * SPACEBAR_POPUP_MIN_RATIO)), (int)(getScreenHeight() * SPACEBAR_POPUP_MAX_RATIO));
	}
    
	/**
	 * Creates the sliding preview on first use and sizes it to the popup height known to the view,
	 * or to the preview icon's height. Integer.MAX_VALUE is the end-of-drag marker: it resets the
	 * drawable and puts back the plain space preview.
	 */
	private void updateLocaleDrag(int diff) {
		if (mSlidingLocaleIcon == null) {
        	int width = getSpacePreviewWidth();
            
            int aFeedbackHeight = LatinKeyboardView.sSpacebarPopupHeight;
            final int height;
            if (aFeedbackHeight != 0) {
            	height = aFeedbackHeight;
            } else {
            	height = mSpacePreviewIcon.getIntrinsicHeight();
            }
            
            mSlidingLocaleIcon = new SlidingLocaleDrawable(mSpacePreviewIcon, width, height);
            mSlidingLocaleIcon.setBounds(0, 0, width, height);
            mSpaceKey.iconPreview = mSlidingLocaleIcon;
        }
        mSlidingLocaleIcon.setDiff(diff);
        // Wakeup drawableStateChanged
        if (Math.abs(diff) == Integer.MAX_VALUE) {
            mSpaceKey.iconPreview = mSpacePreviewIcon;
        } else {
            mSpaceKey.iconPreview = mSlidingLocaleIcon;
        }
        mSpaceKey.iconPreview.invalidateSelf();
	}

    /**
     * A drag counts as switching once it moves more than 3 pixels with at least two locales.
     */
    public boolean isSwitchingLanguage() {
        return mSpaceKey != null &&
        		mLanguageSwitcher.getLocaleCount() >= 2 &&
        		Math.abs(mSpaceDragLastDiff) > 3;
    }

    /**
     * Returns 1 or -1 by the drag's sign once its size reaches 51% of the preview width, otherwise
     * 0. With a preview of 432 the threshold is 220.32, so a drag of 250 gives 1, -250 gives -1
     * and 200 gives 0.
     */
    public int getLanguageChangeDirection() {
        return mSpaceKey == null || mLanguageSwitcher.getLocaleCount() < 2
        		|| Math.abs(mSpaceDragLastDiff) < getSpacePreviewWidth() * SPACEBAR_DRAG_THRESHOLD
            ? 0 : (mSpaceDragLastDiff > 0 ? 1 : -1);
    }
    
    /**
     * Must run before any spacebar hit test or drawing that reads mLanguageSwitcher; it also
     * redraws the dynamic keys and the spacebar.
     */
    public void setLanguageSwitcher(LanguageSwitcher switcher, boolean isAutoCompletion) {
        mLanguageSwitcher = switcher;
        
        int localCount = mLanguageSwitcher.getLocaleCount(); 
        mLocale = localCount > 0 ?  mLanguageSwitcher.getInputLocale() : null;
        
        updateSymbolIcons(isAutoCompletion);

    }
    
    boolean isCurrentlyInSpace() {
        return mCurrentlyInSpace;
    }

    /**
     * Resetting mPrefLetter makes the next hit test choose again with the new frequencies.
     */
    void setPreferredLetters(int[] frequencies) {
        mPrefLetterFrequencies = frequencies;
        mPrefLetter = 0;
    }

    /**
     * Clears the drag and preferred-letter state at the end of each touch and puts back the plain
     * spacebar preview.
     */
    void keyReleased() {
    	mCurrentlyInSpace = false;
    	mCurrentlyDraggingInSpace = false;
        mSpaceDragLastDiff = 0;
    	mPrefLetter = 0;
        mPrefLetterX = 0;
        mPrefLetterY = 0;
        mPrefDistance = Integer.MAX_VALUE;
        if (mSpaceKey != null) {
            updateLocaleDrag(Integer.MAX_VALUE);
        }
    }

    /**
     * Adjusted hit test for each key. Shift and delete treat the touch as a tenth of the key
     * height higher, so touches just below the key still count. Shift also moves the touch toward
     * the keyboard edge it sits on: a 60-wide shift at x = 0 treats a touch at 55 as 65, which is
     * outside.
     */
    boolean isInside(LatinKey key, int x, int y) {
        int code = key.codes[0];
        if (code == KEYCODE_SHIFT || code == KEYCODE_DELETE) {
            y -= key.height / 10;
            // Shift the touch point of SHIFT towards the keyboard edge it sits on
            if (code == KEYCODE_SHIFT) {
                if (key.x == 0) {
                    x += key.width / 6;
                } else {
                    x -= key.width / 6;
                }
            }
        } else if (code == 32) {
        	if (shouldSwitchLocaleViaSpacebar()) {
	            y += Math.max(key.height / 8, sSpacebarVerticalCorrection);
	        	if (mLanguageSwitcher.getLocaleCount() > 1) {
		        	if (mCurrentlyInSpace) {
		                int diff = x - mSpaceDragStartX;
		                if (Math.abs(diff - mSpaceDragLastDiff) > 0) {
		                    updateLocaleDrag(diff);
		                    if (!(Math.abs(mSpaceDragStartX - x) <= 30)) {
		                    	mCurrentlyDraggingInSpace = true;
		                    }
		                }
		                mSpaceDragLastDiff = diff;
		                return true;
		            }
		            boolean insideSpace = key.isInsideSuper(x, y);
		            if (insideSpace) {
		                mCurrentlyInSpace = true;
		                mSpaceDragStartX = x;
		                updateLocaleDrag(0);
		            }
		            return insideSpace;
		        }
        	}
        } else if (mPrefLetterFrequencies != null) {
            // Mark a prefered key
            if (mPrefLetterX != x || mPrefLetterY != y) {
                mPrefLetter = 0;
                mPrefDistance = Integer.MAX_VALUE;
            }
            int[] pref = mPrefLetterFrequencies;
            if (mPrefLetter > 0) {
                if (DEBUG_PREFERRED_LETTER) {
                    if (mPrefLetter == code && !key.isInsideSuper(x, y)) {
                        Log.d(TAG, "CORRECTED !!!!!!");
                    }
                }
                return mPrefLetter == code;
            }

            final boolean inside = key.isInsideSuper(x, y);
            final int[] nearby = getNearestKeys(x, y);
            final List<Key> nearbyKeys = getKeys();

            // A touched preferred key gives way to a nearby preferred key that is more than three
            // times as frequent and close enough. With pref['e'] = 10 and pref['r'] = 40, 40 > 30,
            // so 'r' wins when its center is within 70% of its width.
            if (inside) {
                // If it's a preferred letter
                if (inPrefList(code, pref)) {
                    // And we're not yet marked, then mark it now
                    mPrefLetter = code;
                    mPrefLetterX = x;
                    mPrefLetterY = y;
                    // Prefer a nearby key that is much more likely
                    for (int i = 0; i < nearby.length; i++) {
                        Key k = nearbyKeys.get(nearby[i]);
                        if (k != key && inPrefList(k.codes[0], pref)) {
                            final int dist = distanceFrom(k, x, y);
                            if (dist < (int)(k.width * OVERLAP_PERCENTAGE_LOW_PROB) &&
                                    (pref[k.codes[0]] > pref[mPrefLetter] * 3)) {
                                mPrefLetter = k.codes[0];
                                mPrefDistance = dist;
                                if (DEBUG_PREFERRED_LETTER)
                                    Log.d(TAG, "CORRECTED ALTHOUGH PREFERRED !!!!!!");
                                break;
                            }
                        }
                    }
                    return mPrefLetter == code;
                }
            }

            // Not a preferred letter (or there aren't any preferred letters), check nearest keys that
            // have preferences
            for (int i = 0; i < nearby.length; i++) {
                Key k = nearbyKeys.get(nearby[i]);
                if (inPrefList(k.codes[0], pref)) {
                    final int dist = distanceFrom(k, x, y);
                    if (dist < (int)(k.width * OVERLAP_PERCENTAGE_HIGH_PROB)
                            && dist < mPrefDistance) {
                        mPrefLetter = k.codes[0];
                        mPrefLetterX = x;
                        mPrefLetterY = y;
                        mPrefDistance = dist;
                    }
                }
            }

            // Didn't find any
            if (mPrefLetter == 0) {
                return inside;
            } else {
                return mPrefLetter == code;
            }

        }

        // While a spacebar drag is active, every other key rejects the touch.
        boolean insideSpace = mCurrentlyInSpace ? false : key.isInsideSuper(x, y);
        return insideSpace;
    }

    /**
     * Codes outside the array, including negative function codes, are never preferred.
     */
    private boolean inPrefList(int code, int[] pref) {
        if (code < pref.length && code >= 0) return pref[code] > 0;
        return false;
    }

    /**
     * Measures horizontal distance to the key center only when y lies strictly inside the key's
     * row; otherwise it returns Integer.MAX_VALUE so the key is never chosen.
     */
    private int distanceFrom(Key k, int x, int y) {
        if (y > k.y && y < k.y + k.height) {
            return Math.abs(k.x + k.width / 2 - x);
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * During a spacebar drag only the space key is a candidate. Otherwise the point is clamped
     * onto the keyboard area before the base lookup.
     */
    @Override
    public int[] getNearestKeys(int x, int y) {
        if (mCurrentlyInSpace) {
            return mSpaceKeyIndexArray;
        } else {
            x = Math.max(0, Math.min(x, getMinWidth() - 1));
            y = Math.max(0, Math.min(y, getHeight() - 1));
            return super.getNearestKeys(x, y);
        }
    }

    /**
     * Returns the index of the first key whose primary code matches, or -1.
     */
    private int indexOf(int code) {
    	List<Key> keys = getKeys();
        int count = keys.size();
        for (int i = 0; i < count; i++) {
            if (keys.get(i).codes[0] == code) return i;
        }
        return -1;
    }
    
	/**
	 * The resource id read at index 0 is then used as the index into the same array. If it is not
	 * below the array length, defValue comes back without the tablet increase. Otherwise the pixel
	 * size read there gets 8 added on extra-large tablets or 4 on large ones when dynamicSizing is
	 * set.
	 */
	private int getTextSizeFromTheme(int style, int defValue, boolean dynamicSizing) {
		TypedArray array = mContext.getTheme().obtainStyledAttributes(
                style,
                new int [] { 
                	android.R.attr.textSize
                });
		int resId = array.getResourceId(0, 0);
		if (resId >= array.length())
		{
			Log.i(TAG, "getTextSizeFromTheme error: resId " + resId + " > " + array.length());
			array.recycle();
			return defValue;
		}
		else
		{
			int textSize = array.getDimensionPixelSize(resId, defValue);
			array.recycle();
			if (dynamicSizing)
			{
				if (Utils.isTabletXLarge(mContext))
				{
					textSize += 8;
				}
				else if(Utils.isTabletLarge(mContext))
				{
					textSize += 4;
				}
			}
			return textSize;
		}
	}

	public Keyboard.Key getRephraseKey() {
		return mGMenuKey;
	}
	
	/**
	 * The spacebar shows and switches languages except on the emoji layout, or when a Chinese
	 * locale is paired with a drawing-pad placeholder.
	 */
	private boolean shouldSwitchLocaleViaSpacebar() {
		boolean b = 
			((!isChineseKeyboard() || !hasPlaceholderForDrawingPad())
		 &&  !mIsEmojiKeyboard);
		
		return b;
	}
    
    public boolean isChineseKeyboard() {
    	if (mLocale == null)
    		return false;
    	return LatinIME.isChineseLocale(mLocale.getLanguage());
    }
    
    /**
     * With a drawing-pad placeholder, the main and secondary actions map to space and 123;
     * otherwise they map to the p and l keys.
     */
    public Keyboard.Key getMainActionKey()
    {
    	return hasPlaceholderForDrawingPad() ? mSpaceKey : mPKey;
    }
    
    public Keyboard.Key getSeconderyActionKey()
    {
    	return hasPlaceholderForDrawingPad() ? m123Key : mLKey;
    }

    public Keyboard.Key getEnterKey()
    {
    	return mEnterKey;
    }

    public Keyboard.Key getOKey()
    {
    	return mOKey;
    }
    
	public Keyboard.Key getShiftkey() {
		return mShiftKey;
	}

	public Keyboard.Key getGMenuKey() {
		return mGMenuKey;
	}
	
	/**
	 * Preview drawn above the spacebar during a drag. It shows the current language moved by the
	 * drag, the next language entering from the left and the previous one from the right, with the
	 * preview icon at the bottom center.
	 */
	class SlidingLocaleDrawable extends Drawable 
	{
        
        private final Drawable mBackground;
        private final TextPaint mTextPaint;
        private final Drawable mLeftDrawable;
        private final Drawable mRightDrawable;
        private final int mWidth;
        private final int mHeight;
        private final int mMiddleX;
        /**
         * The platform touch slop; the languages are drawn only after the drag passes it.
         */
        private final int mThreshold;
        private int mDiff;
        private String mCurrentLanguage;
        private String mNextLanguage;
        private String mPrevLanguage;
        private boolean mHitThreshold;
        
        public SlidingLocaleDrawable(Drawable background, int width, int height) 
        {
            final KBThemeProps kbProps = getProps();
            mBackground = background;
            setDefaultBounds(mBackground);
            mWidth = width;
            mHeight = height;
            mTextPaint = new TextPaint();
            mTextPaint.setTextSize(getTextSizeFromTheme(android.R.style.TextAppearance_Medium, 18, true));
            mTextPaint.setColor(mRes.getColor(R.color.latinkeyboard_transparent));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setAlpha(OPACITY_FULLY_OPAQUE);
            mTextPaint.setAntiAlias(true);
            mMiddleX = mWidth/2;
            mLeftDrawable = kbProps.getDrawable("keyboard_language_arrows_left_feedback", mContext);
            mRightDrawable = kbProps.getDrawable("keyboard_language_arrows_right_feedback", mContext);
            ViewConfiguration vc = ViewConfiguration.get(mContext);
            mThreshold = vc.getScaledTouchSlop();
        }
        
        /**
         * Clamps the drag to plus or minus the width. Once the threshold is crossed, it stays
         * crossed until Integer.MAX_VALUE resets it, which also clears the cached names so the
         * next drag reads the languages again.
         */
        private void setDiff(int diff) {
            if (diff == Integer.MAX_VALUE) {
                mHitThreshold = false;
                mCurrentLanguage = null;
                return;
            }
            mDiff = diff;
            if (mDiff > mWidth) mDiff = mWidth;
            if (mDiff < -mWidth) mDiff = -mWidth;
            if (Math.abs(mDiff) > mThreshold) mHitThreshold = true;
            invalidateSelf();
        }
        
        @Override
        public void draw(Canvas canvas) {
        	final KBThemeProps kbProps = getProps();
            canvas.save();
            final Paint paint = mTextPaint;
            final int width = mWidth;
            final int height = mHeight;
            final int diff = mDiff;
            final Drawable lArrow = mLeftDrawable;
            final Drawable rArrow =  mRightDrawable;
            
            if (mHitThreshold) {
                canvas.clipRect(0, 0, width, height);

                // The three language names are looked up once per drag and then reused on later
                // frames.
                if (mCurrentLanguage == null) {
                    LanguageSwitcher languageSwitcher = mLanguageSwitcher;
                    mCurrentLanguage = InputLanguageSelection.getLocaleNameShortened(languageSwitcher.getInputLocale());
                    mNextLanguage = InputLanguageSelection.getLocaleNameShortened(languageSwitcher.getNextInputLocale());
                    mPrevLanguage = InputLanguageSelection.getLocaleNameShortened(languageSwitcher.getPrevInputLocale());
                }

                final float baseline = mHeight * SPACEBAR_LANGUAGE_BASELINE;
                paint.setColor(kbProps.getColor("keyMainFeedbackTextColor"));
                // With width 400, a drag of 400 puts the current name at 600 (outside the clip)
                // and the next name at 200, the center; a drag of -400 brings the previous name to
                // 200 the same way.
                canvas.drawText(mCurrentLanguage, width / 2 + diff, baseline, paint);
                canvas.drawText(mNextLanguage, diff - width / 2, baseline, paint);
                canvas.drawText(mPrevLanguage, diff + width + width / 2, baseline, paint);
                
                lArrow.setBounds(0, height/2 - lArrow.getIntrinsicHeight()/2, 
                        0 + rArrow.getIntrinsicWidth(), height/2 + lArrow.getIntrinsicHeight()/2);
                rArrow.setBounds(width - rArrow.getIntrinsicWidth(), height/2 - rArrow.getIntrinsicHeight()/2, 
                        width, height/2 + rArrow.getIntrinsicHeight()/2);
                lArrow.draw(canvas);
                rArrow.draw(canvas);
            }
            if (mBackground != null) {
                // The background is anchored at the bottom center at its intrinsic size and drawn
                // over the text and arrows.
                mBackground.setBounds(mWidth/2 - mBackground.getIntrinsicWidth()/2, mHeight - mBackground.getIntrinsicHeight(), 
                        mWidth/2 + mBackground.getIntrinsicWidth()/2, mHeight);
                mBackground.draw(canvas);
            }
            canvas.restore();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
        @Override
        public void setAlpha(int alpha) {
            // No op
        }
        @Override
        public void setColorFilter(ColorFilter cf) {
            // No op
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }
    }

	
	class LatinKey extends Keyboard.Key
	{
       
		public LatinKey(Context context, Resources res, Row parent, int x, int y,
		        XmlResourceParser parser) {
		    super(context, res, parent, x, y, parser, mIsSample);
		}
	
	       /**
	         * Hit testing is delegated to the keyboard, which applies per-key adjustments.
	         */
		    @Override
		    public boolean isInside(int x, int y) {
		    	return LatinKeyboard.this.isInside(this, x, y);
		    }
	
		    /**
		     * Plain rectangle test from the base class, used by the keyboard's own adjustments so
		     * they do not call back into themselves.
		     */
		    boolean isInsideSuper(int x, int y) {
		        return super.isInside(x, y);
		    }
	
		    /**
		     * Modifier keys that are not sticky use the functional drawable states.
		     */
		    private boolean isFunctionalKey()
		    {
		    	return (!sticky && modifier);
		    }
		    
		    @Override
		    public int[] getCurrentDrawableState() {
		        if (isFunctionalKey())
		        {
		        	return pressed ? KEY_STATE_FUNCTIONAL_PRESSED : KEY_STATE_FUNCTIONAL_NORMAL;
		        }
		        return super.getCurrentDrawableState();
		    }
	
	      /**
	         * Squared distance to the key center, with the vertical gap included in the key height.
	         */
		    @Override
		    public int squaredDistanceFrom(int x, int y) {
		        // Measures to a center that includes half the vertical gap below the key: y = 100,
		        // height 50 and gap 10 give a center y of 130.
		        int verticalGap = mVerticalGap;
		        int xDist = this.x + width / 2 - x;
		        int yDist = this.y + (height + verticalGap) / 2 - y;
		        return xDist * xDist + yDist * yDist;
		    }

		    
		    
	    }

}
