package org.draterio.pckeyboard;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;

/**
 * Makes the input view and the keyboards it shows, and switches between them: the layout of each
 * editor mode, its symbols (the ?123 key) and shifted symbols, in the theme and languages the
 * keyboards are made with.
 */
public class KeyboardSwitcher {

    public static final int MODE_TEXT = 1;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    /** LatinKeyboard gives the alpha keyboard a "/" key in this mode and an "@" key in MODE_EMAIL. */
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_EMOJI_SEARCH = 6;
    public static final int MODE_FULL = 7;

    public interface OnInputViewKeyboardChanged {
        void onInputViewKeyboardChanged(LatinKeyboard aLatinKeyboard);
    }

    private final Context mContext;
    private final LanguageSwitcher mLanguageSwitcher;
    private LatinKeyboardView mInputView;
    private OnInputViewKeyboardChanged mOnKeyboardChanged;
    private final HashMap<Integer, LatinKeyboard> mKeyboards = new HashMap<Integer, LatinKeyboard>();
    private int mMode = MODE_TEXT;
    private int mImeOptions;
    private EditorInfo mEditorInfo;
    private int mLayoutResId;
    private final boolean mIsSample;

    public KeyboardSwitcher(Context context, LanguageSwitcher languageSwitcher) {
        this(context, languageSwitcher, false);
    }

    /** With aIsSample, the keyboards show ThemeProvider's sample theme, if one is set (the theme creator's). */
    public KeyboardSwitcher(Context context, LanguageSwitcher languageSwitcher, boolean aIsSample) {
        mContext = context;
        mLanguageSwitcher = languageSwitcher;
        mIsSample = aIsSample;
    }

    public LatinKeyboardBaseView getInputView() {
        if (mInputView == null) {
            mInputView = (LatinKeyboardView) LayoutInflater.from(mContext).inflate(R.layout.kbd_input_view, null)
                    .findViewById(R.id.LatinkeyboardBaseView);
        }
        return mInputView;
    }

    public void setOnInputViewKeyboardUpdated(OnInputViewKeyboardChanged aListener) {
        mOnKeyboardChanged = aListener;
    }

    /** 0 for the white theme, 1 for the dark; the keyboards are made again in it. */
    public void setCurrentThemeIndex(int aIndex) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("pref_keyboard_layout", String.valueOf(aIndex)).apply();
        reloadKeyboards();
    }

    /** Forgets the keyboards made so far (after a theme or language change) and shows the current layout again. */
    public void reloadKeyboards() {
        mKeyboards.clear();
        if (mLayoutResId != 0) {
            showLayout(mLayoutResId);
        }
    }

    /** Shows the main layout of an editor mode, with the enter key the editor's action asks for. */
    public void setKeyboardMode(int aMode, int aImeOptions, EditorInfo aEditorInfo) {
        if (aMode != mMode) {
            mKeyboards.clear();
        }
        mMode = aMode;
        mImeOptions = aImeOptions;
        mEditorInfo = aEditorInfo;
        showLayout(mainLayout());
    }

    /** The ?123 key: from a layout to its symbols and back. */
    public void toggleSymbols() {
        int main = mainLayout();
        int symbols = main == R.xml.kbd_phone ? R.xml.kbd_phone_symbols
                : main == R.xml.kbd_full ? R.xml.kbd_full_fn : R.xml.kbd_symbols;
        showLayout(mLayoutResId == main ? symbols : main);
    }

    /** The shift key of the symbols: to the other symbols. Returns false on a keyboard with letters. */
    public boolean toggleSymbolsShift() {
        if (mLayoutResId == R.xml.kbd_symbols) {
            showLayout(R.xml.kbd_symbols_shift);
        } else if (mLayoutResId == R.xml.kbd_symbols_shift) {
            showLayout(R.xml.kbd_symbols);
        } else {
            return false;
        }
        return true;
    }

    public LatinKeyboard getCurrentKeyboard() {
        return mLayoutResId == 0 ? null : mKeyboards.get(mLayoutResId);
    }

    private int mainLayout() {
        switch (mMode) {
        case MODE_SYMBOLS:
            return R.xml.kbd_symbols;
        case MODE_PHONE:
            return R.xml.kbd_phone;
        case MODE_EMOJI_SEARCH:
            return R.xml.kbd_qwerty_emoji;
        case MODE_FULL:
            return R.xml.kbd_full;
        default:
            return R.xml.kbd_qwerty;
        }
    }

    private void showLayout(int aLayoutResId) {
        LatinKeyboard keyboard = mKeyboards.get(aLayoutResId);
        if (keyboard == null) {
            keyboard = new LatinKeyboard(mContext, aLayoutResId, mMode, PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getFloat(LatinIME.PREF_KEYBOARD_HEIGHT, 0f), mIsSample);
            keyboard.setLanguageSwitcher(mLanguageSwitcher, false);
            if (keyboard.isAlphaKeyboard()) {
                keyboard.enableShiftLock();
            }
            mKeyboards.put(aLayoutResId, keyboard);
        }
        keyboard.setImeOptions(mContext.getResources(), mMode, mImeOptions, mEditorInfo);
        mLayoutResId = aLayoutResId;
        getInputView();
        mInputView.setKeyboard(keyboard);
        if (mOnKeyboardChanged != null) {
            mOnKeyboardChanged.onInputViewKeyboardChanged(keyboard);
        }
    }
}
