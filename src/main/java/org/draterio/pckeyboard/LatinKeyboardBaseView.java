/*
 * Draws a Keyboard's keys with the theme's drawables, alpha values and label colour, and turns the
 * touches it receives into calls on its listener. onTouchEvent keeps one current key index;
 * delayed runnables on a main-looper Handler fire a repeat or a long press for that key, and
 * sendKey builds the codes passed to the listener. A long press can open a second instance of this
 * class in a PopupWindow, flagged as a popup; while the opening finger stays down, its events are
 * shifted into the popup's coordinates and handled there, and the popup's typed keys come back
 * through PopupListener. A separate PopupWindow holding a TextView shows the preview of the
 * current key.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.theme.KBThemeProps;

import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;

import java.util.List;

/**
 * Shows a Keyboard with the drawables and colours of its keyboard theme, and turns touches into
 * key codes for its listener: a tap types the key under the finger, a repeatable key repeats while
 * held, a long press types the key's long-press code or opens its popup keyboard, and a key that
 * goes down shows its preview above it.
 */
public class LatinKeyboardBaseView extends View {

    public interface OnKeyboardActionListener {
        /** A key went down. */
        void onPress(int primaryCode);
        /** A key was typed: its code, then the codes of the other keys near the touch. */
        void onKey(int primaryCode, int[] keyCodes, int x, int y);
        /** A key with an output text was typed. */
        void onText(CharSequence text);
        void onSwipeStarted();
        void callDuringSwipePredict(String swipedText, KeyboardSwipeInfo swipeInfo, boolean isSwipeOverboard);
        void onSwipeEnded(String swipedText, KeyboardSwipeInfo swipeInfo, long swipeStartTime, boolean swipeCanceled);
    }

    /** Height of the key previews; the space bar's language preview is drawn at it too. */
    public static int sSpacebarPopupHeight;

    /**
     * Marks "no key" in mCurrentKey and in getKeyIndex results; real values are indices into
     * mKeyboard.getKeys().
     */
    private static final int NOT_A_KEY = -1;
    /**
     * Milliseconds from the first typing of a repeatable key to its second; later repeats follow
     * every REPEAT_INTERVAL milliseconds, so a held key types about 20 times a second after the
     * first 400 ms.
     */
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;

    /**
     * Null until setKeyboard; onDraw, onMeasure and onTouchEvent all check for it, but key-index
     * helpers assume it is set.
     */
    private Keyboard mKeyboard;
    private OnKeyboardActionListener mListener;

    /**
     * One StateListDrawable reused for every key: onDraw sets its state, alpha and bounds per key
     * before drawing it.
     */
    private Drawable mKeyBackground;
    private int mKeyAlpha = 255;
    private int mKeyPressedAlpha = 255;
    private int mLabelColor;
    private final Paint mPaint = new Paint();
    /**
     * Zero means "recompute from the key heights at the next onDraw"; setKeyboard and
     * resetFontSize reset it.
     */
    private float mLabelTextSize;

    /**
     * Index of the key shown as pressed; only setCurrentKey should change it, so the pressed
     * flags, redraws and preview stay in step.
     */
    private int mCurrentKey = NOT_A_KEY;
    /** A repeat or a long press already typed for the finger that is down. */
    private boolean mGestureHandled;
    /**
     * Both runnables are posted here, so they run on the UI thread together with the touch events
     * that cancel them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** A popup keyboard only takes a key that is under the finger and shows no previews. */
    private boolean mIsPopup;
    /**
     * Created once on the first openPopup and reused; mPopupX and mPopupY hold the popup's
     * top-left corner in this view's coordinates and are used to shift forwarded touches.
     */
    private PopupWindow mPopup;
    private LatinKeyboardBaseView mPopupView;
    private int mPopupX;
    private int mPopupY;
    /** The popup was opened by the finger that is still down, and follows it. */
    private boolean mPopupTracking;

    private PopupWindow mPreview;
    private TextView mPreviewText;
    /**
     * Gap in pixels between the top of a key and the bottom of its preview.
     */
    private final int mPreviewOffset;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            // The finger may have left every key, or the gesture been cancelled, after this was
            // posted.
            if (mCurrentKey == NOT_A_KEY) {
                return;
            }
            Keyboard.Key key = mKeyboard.getKeys().get(mCurrentKey);
            if (key.longPressCode != 0) {
                mGestureHandled = true;
                // Clearing the current key drops the pressed look and the preview; with
                // mGestureHandled set, the later ACTION_UP types nothing more.
                setCurrentKey(NOT_A_KEY);
                if (mListener != null) {
                    mListener.onKey(key.longPressCode, new int[] { key.longPressCode }, key.x, key.y);
                }
            } else if (openPopup(key)) {
                mGestureHandled = true;
                // From now on onTouchEvent forwards the still-down finger to the popup instead of
                // handling it here.
                mPopupTracking = true;
                setCurrentKey(NOT_A_KEY);
            }
        }
    };

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // The loop ends once setCurrentKey(NOT_A_KEY) runs (finger moved off, up or cancel),
            // since then this runnable stops reposting itself.
            if (mCurrentKey != NOT_A_KEY) {
                Keyboard.Key key = mKeyboard.getKeys().get(mCurrentKey);
                // Repeats are sent at the key's centre rather than the touch point, so the
                // nearby-key codes stay the same for every repeat.
                sendKey(key, key.x + key.width / 2, key.y + key.height / 2);
                mHandler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    public LatinKeyboardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Static, so every construction, popup views included, rewrites the shared value from the
        // same dimension resource.
        sSpacebarPopupHeight = getResources().getDimensionPixelSize(R.dimen.key_preview_height);
        mPreviewOffset = getResources().getDimensionPixelSize(R.dimen.key_preview_offset);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    public OnKeyboardActionListener getOnKeyboardActionListener() {
        return mListener;
    }

    /**
     * Shows the keyboard with its theme; also called again after the keyboard changed its size.
     */
    public void setKeyboard(Keyboard keyboard) {
        dismissPopups();
        // The current index belongs to the old keyboard's key list, so pending callbacks are
        // cancelled before the list is replaced.
        mHandler.removeCallbacks(mLongPress);
        mHandler.removeCallbacks(mRepeat);
        mCurrentKey = NOT_A_KEY;
        mKeyboard = keyboard;
        // Forces onDraw to size labels from the new keyboard's key heights.
        mLabelTextSize = 0;
        updateThemeProps(true);
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Reads the keyboard theme again: everything, or only the keys' alpha values (the theme
     * builder changes them while the keyboard shows).
     */
    public void updateThemeProps(boolean aAll) {
        if (mKeyboard == null) {
            return;
        }
        // With aAll false only the two alpha values are read again; drawables and label colour
        // stay as last built.
        KBThemeProps props = mKeyboard.getProps();
        if (aAll) {
            Context context = getContext();
            // A StateListDrawable uses the first added state set that matches, so the
            // functional-key states are added before the general pressed and normal ones;
            // reordering would give functional keys the primary drawables.
            StateListDrawable background = new StateListDrawable();
            background.addState(Keyboard.Key.KEY_STATE_FUNCTIONAL_PRESSED, props.getDrawable("keyboard_key_secondary_pressed", context));
            background.addState(Keyboard.Key.KEY_STATE_FUNCTIONAL_NORMAL, props.getDrawable("keyboard_key_secondary_normal", context));
            background.addState(Keyboard.Key.KEY_STATE_PRESSED, props.getDrawable("keyboard_key_primary_pressed", context));
            // A checked key (for example a toggled one) is drawn with the same drawable as a
            // pressed primary key.
            background.addState(new int[] { android.R.attr.state_checked }, props.getDrawable("keyboard_key_primary_pressed", context));
            background.addState(Keyboard.Key.KEY_STATE_NORMAL, props.getDrawable("keyboard_key_primary_normal", context));
            mKeyBackground = background;
            mLabelColor = props.getColor("keyMainTextColor");
        }
        mKeyAlpha = props.optInt("keyAlpha", 255);
        mKeyPressedAlpha = props.optInt("keyPressedAlpha", 255);
        invalidate();
    }

    /** The label sizes follow the key height again at the next draw. */
    public void resetFontSize() {
        mLabelTextSize = 0;
        invalidate();
    }

    public void invalidateAllKeys() {
        invalidate();
    }

    private void invalidateKey(int index) {
        if (index != NOT_A_KEY) {
            Keyboard.Key key = mKeyboard.getKeys().get(index);
            // Key coordinates are relative to the padded area, so padding is added to get view
            // coordinates for the dirty rectangle.
            invalidate(key.x + getPaddingLeft(), key.y + getPaddingTop(),
                    key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the keyboard's minimum width and height plus padding; resolveSize
        // then fits it to the parent's constraints.
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mKeyboard != null) {
            width += mKeyboard.getMinWidth();
            height += mKeyboard.getHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeyboard == null) {
            return;
        }
        List<Keyboard.Key> keys = mKeyboard.getKeys();
        if (mLabelTextSize == 0) {
            // Labels are sized from the smallest key height: with a 100 px smallest key,
            // single-character labels are 45 px; with no keys the size stays 0.
            int keyHeight = Integer.MAX_VALUE;
            for (Keyboard.Key key : keys) {
                keyHeight = Math.min(keyHeight, key.height);
            }
            mLabelTextSize = keys.isEmpty() ? 0 : keyHeight * 0.45f;
        }
        for (Keyboard.Key key : keys) {
            canvas.save();
            // Each key is drawn in its own translated frame, so drawIcon and drawLabel work from
            // 0,0 at the key's top-left corner.
            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            if (mKeyBackground != null) {
                mKeyBackground.setState(key.getCurrentDrawableState());
                // Alpha follows the pressed flag that setCurrentKey keeps, so the theme can fade
                // pressed and idle keys differently.
                mKeyBackground.setAlpha(key.pressed ? mKeyPressedAlpha : mKeyAlpha);
                mKeyBackground.setBounds(0, 0, key.width, key.height);
                mKeyBackground.draw(canvas);
            }
            // A key can have both: LatinKeyboard gives some labelled keys an icon of a hint.
            if (key.icon != null) {
                drawIcon(canvas, key);
            }
            if (key.label != null) {
                drawLabel(canvas, key);
            }
            canvas.restore();
        }
    }

    /** At its own size, made smaller to fit the key unless the key keeps its icon size, centred. */
    private void drawIcon(Canvas canvas, Keyboard.Key key) {
        Drawable icon = key.icon;
        // An icon without an intrinsic size fills the key in that direction.
        int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : key.width;
        int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : key.height;
        if (!key.keepIconSize && (w > key.width || h > key.height)) {
            // Scales uniformly by the tighter ratio: a 120x60 icon in an 80x100 key gets scale
            // min(0.667, 1.667) and becomes 80x40, drawn at left 0, top 30.
            float scale = Math.min((float) key.width / w, (float) key.height / h);
            w = Math.round(w * scale);
            h = Math.round(h * scale);
        }
        int left = (key.width - w) / 2;
        int top = (key.height - h) / 2;
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
    }

    /** One character large and bold, longer labels smaller and shrunk to the key's width. */
    private void drawLabel(Canvas canvas, Keyboard.Key key) {
        String label = key.label.toString();
        if (label.length() > 1) {
            // Longer labels start at 70% of the base size; if wider than 90% of the key, the size
            // is scaled to fit: 31.5 px text measuring 80 px on a 60 px key becomes 31.5 × 54 / 80
            // ≈ 21.3 px.
            mPaint.setTextSize(mLabelTextSize * 0.7f);
            mPaint.setTypeface(Typeface.DEFAULT);
            float width = mPaint.measureText(label);
            if (width > key.width * 0.9f) {
                mPaint.setTextSize(mPaint.getTextSize() * key.width * 0.9f / width);
            }
        } else {
            mPaint.setTextSize(mLabelTextSize);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // A per-key label colour of 0 means "use the theme's main text colour".
        mPaint.setColor(key.labelColor != 0 ? key.labelColor : mLabelColor);
        // Ascent is negative, so this centres the glyphs vertically: height 100, ascent -40,
        // descent 10 gives a baseline at 65.
        float baseline = (key.height - mPaint.ascent() - mPaint.descent()) / 2;
        canvas.drawText(label, key.width / 2f, baseline, mPaint);
    }

    /**
     * The key whose area takes the point, asked of the keys near it closest first; else, outside a
     * popup keyboard, the closest of them.
     */
    protected int getKeyIndex(int x, int y) {
        // The first key, in the order getNearestKeys returns, whose area contains the point wins.
        int[] nearest = mKeyboard.getNearestKeys(x, y);
        List<Keyboard.Key> keys = mKeyboard.getKeys();
        for (int index : nearest) {
            if (keys.get(index).isInside(x, y)) {
                return index;
            }
        }
        // A popup keyboard takes only a key actually under the finger, so sliding off its keys
        // selects nothing; a main keyboard falls back to the first nearby key.
        return nearest.length > 0 && !mIsPopup ? nearest[0] : NOT_A_KEY;
    }

    private void setCurrentKey(int index) {
        // Returning early avoids redrawing the key and re-showing its preview on every move within
        // the same key.
        if (index == mCurrentKey) {
            return;
        }
        List<Keyboard.Key> keys = mKeyboard.getKeys();
        if (mCurrentKey != NOT_A_KEY) {
            keys.get(mCurrentKey).pressed = false;
            invalidateKey(mCurrentKey);
        }
        mCurrentKey = index;
        if (index != NOT_A_KEY) {
            keys.get(index).pressed = true;
            invalidateKey(index);
            showPreview(keys.get(index));
        } else {
            hidePreview();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mKeyboard == null) {
            return false;
        }
        // Converts to the padded area's coordinates, the same frame the keys use.
        int x = (int) me.getX() - getPaddingLeft();
        int y = (int) me.getY() - getPaddingTop();
        int action = me.getActionMasked();
        if (mPopupTracking) {
            // A copy is shifted by the popup's offset so the popup sees coordinates relative to
            // its own top-left; the original event is left unchanged.
            MotionEvent inPopup = MotionEvent.obtain(me);
            inPopup.offsetLocation(-mPopupX, -mPopupY);
            mPopupView.onTouchEvent(inPopup);
            inPopup.recycle();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mPopupTracking = false;
                // The gesture ends here, not in the popup's keyboard, so this keyboard's release
                // logic still runs.
                mKeyboard.keyReleased();
            }
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A new touch closes any popup or preview from the previous gesture.
            dismissPopups();
            mGestureHandled = false;
            setCurrentKey(getKeyIndex(x, y));
            if (mCurrentKey != NOT_A_KEY) {
                Keyboard.Key key = mKeyboard.getKeys().get(mCurrentKey);
                if (mListener != null && key.codes != null) {
                    mListener.onPress(key.codes[0]);
                }
                if (key.repeatable) {
                    // A repeatable key types at once on down; mGestureHandled stops the up from
                    // typing it a second time.
                    sendKey(key, x, y);
                    mGestureHandled = true;
                    mHandler.postDelayed(mRepeat, REPEAT_START_DELAY);
                } else {
                    // Only non-repeatable keys get a long-press timer, so a repeatable key never
                    // opens a popup or types a long-press code.
                    mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int index = getKeyIndex(x, y);
            if (index != mCurrentKey) {
                // Any timer belongs to the key just left; moving to a new key restarts the
                // long-press wait from zero.
                mHandler.removeCallbacks(mLongPress);
                mHandler.removeCallbacks(mRepeat);
                if (mGestureHandled) {
                    // After a repeat or long press, sliding off releases the key and selects
                    // nothing more until the next down.
                    setCurrentKey(NOT_A_KEY);
                } else {
                    setCurrentKey(index);
                    if (index != NOT_A_KEY) {
                        mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            mHandler.removeCallbacks(mLongPress);
            mHandler.removeCallbacks(mRepeat);
            if (!mGestureHandled) {
                // The key under the lift point is typed, not the one touched first, so sliding
                // from one key to another and lifting types the second.
                int upIndex = getKeyIndex(x, y);
                if (upIndex != NOT_A_KEY) {
                    sendKey(mKeyboard.getKeys().get(upIndex), x, y);
                }
            }
            setCurrentKey(NOT_A_KEY);
            mKeyboard.keyReleased();
            break;
        case MotionEvent.ACTION_CANCEL:
            mHandler.removeCallbacks(mLongPress);
            mHandler.removeCallbacks(mRepeat);
            // Marked handled so that nothing is typed for a cancelled gesture.
            mGestureHandled = true;
            setCurrentKey(NOT_A_KEY);
            mKeyboard.keyReleased();
            break;
        }
        return true;
    }

    /**
     * Types the key: its output text, or its code. A shifted letter or a key showing its shift
     * label types the character it shows.
     */
    private void sendKey(Keyboard.Key key, int x, int y) {
        if (mListener == null) {
            return;
        }
        // Output text takes priority over codes.
        if (key.text != null) {
            mListener.onText(key.text);
            return;
        }
        if (key.codes == null) {
            return;
        }
        int code = key.codes[0];
        // Negative codes are sent with the key's own code list and no nearby keys or shift
        // mapping.
        if (code < 0) {
            mListener.onKey(code, key.codes, x, y);
            return;
        }
        // When shifted, the single-character label is typed in place of the first code, so the
        // listener gets the character the key shows.
        if (mKeyboard.isShifted() && (key.isSimpleUppercase || key.isDistinctUppercase)
                && key.label != null && key.label.length() == 1) {
            code = key.label.charAt(0);
        }
        int[] nearest = mKeyboard.getNearestKeys(x, y);
        int[] keyCodes = new int[nearest.length + 1];
        keyCodes[0] = code;
        int count = 1;
        List<Keyboard.Key> keys = mKeyboard.getKeys();
        // Adds the first code of each nearby key other than this one, skipping negative codes;
        // with three nearby keys where one is this key and one is functional, the array has two
        // entries.
        for (int index : nearest) {
            Keyboard.Key near = keys.get(index);
            if (near != key && near.codes != null && near.codes[0] >= 0) {
                keyCodes[count++] = near.codes[0];
            }
        }
        int[] codes = new int[count];
        // Trims the array to the codes actually collected.
        System.arraycopy(keyCodes, 0, codes, 0, count);
        mListener.onKey(code, codes, x, y);
    }

    /**
     * Opens the key's popup keyboard above it: one key per popup character, else the layout of
     * popupResId. Needs the view to be in a window.
     */
    private boolean openPopup(Keyboard.Key key) {
        Keyboard popupKeyboard;
        if (key.popupCharacters != null && key.popupCharacters.length() > 0) {
            // Columns fill the keyboard's width with keys as wide as the pressed one: 1000 px wide
            // and 90 px keys give 11 columns; both divisions are kept at least 1.
            int columns = Math.max(1, mKeyboard.getMinWidth() / Math.max(1, key.width));
            popupKeyboard = new Keyboard(getContext(), key.popupCharacters, columns, key.width, key.height, mKeyboard.mIsSample);
        } else if (key.popupResId != 0) {
            popupKeyboard = new Keyboard(getContext(), mKeyboard.getMinWidth(), key.popupResId, 0, 0, mKeyboard.mIsSample);
        } else {
            return false;
        }
        // Showing a PopupWindow needs a window token, so nothing opens while the view is detached.
        if (getWindowToken() == null) {
            return false;
        }
        // The popup keys follow the main keyboard's shift, so shifted popups show the matching
        // case.
        popupKeyboard.setShiftState(mKeyboard.isShifted() ? 1 : 0, false);
        if (mPopupView == null) {
            mPopupView = new LatinKeyboardBaseView(getContext(), null);
            // The popup flag turns off previews and the nearest-key fallback in that instance.
            mPopupView.mIsPopup = true;
            mPopupView.setOnKeyboardActionListener(new PopupListener());
            mPopup = new PopupWindow(mPopupView);
            mPopup.setOutsideTouchable(true);
        }
        mPopupView.setKeyboard(popupKeyboard);
        mPopupView.setBackgroundDrawable(mKeyboard.getProps().getDrawable("keyboard_background", getContext()));
        // Measured unconstrained, so the popup gets its keyboard's own size.
        mPopupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = mPopupView.getMeasuredWidth();
        int height = mPopupView.getMeasuredHeight();
        // Centred over the key, then clamped so its left edge stays between 0 and the view width
        // minus the popup width; a popup wider than the view starts at 0.
        mPopupX = Math.max(0, Math.min(key.x + getPaddingLeft() + (key.width - width) / 2, getWidth() - width));
        // The popup's bottom edge sits on the key's top edge; the value is in this view's
        // coordinates and is turned into window coordinates when shown.
        mPopupY = key.y + getPaddingTop() - height;
        int[] location = new int[2];
        getLocationInWindow(location);
        mPopup.setWidth(width);
        mPopup.setHeight(height);
        mPopup.setBackgroundDrawable(null);
        mPopup.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + mPopupX, location[1] + mPopupY);
        // The popup starts a gesture of its own where the finger is.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0);
        mPopupView.onTouchEvent(down);
        down.recycle();
        return true;
    }

    /** Passes the popup's keys on to this view's listener and closes the popup. */
    private class PopupListener implements OnKeyboardActionListener {
        @Override
        public void onPress(int primaryCode) {
            if (mListener != null) mListener.onPress(primaryCode);
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
            if (mListener != null) mListener.onKey(primaryCode, keyCodes, x, y);
            // The popup closes after one typed key.
            dismissPopups();
        }

        @Override
        public void onText(CharSequence text) {
            if (mListener != null) mListener.onText(text);
            dismissPopups();
        }

        @Override
        public void onSwipeStarted() {
        }

        @Override
        public void callDuringSwipePredict(String swipedText, KeyboardSwipeInfo swipeInfo, boolean isSwipeOverboard) {
        }

        @Override
        public void onSwipeEnded(String swipedText, KeyboardSwipeInfo swipeInfo, long swipeStartTime, boolean swipeCanceled) {
        }
    }

    private void showPreview(Keyboard.Key key) {
        // Previews need a window, a non-popup view, a key that allows one and is not a modifier,
        // something to show, and the user preference, read afresh for every key.
        boolean enabled = !mIsPopup && getWindowToken() != null && key.showPreviewForKey && !key.modifier
                && (key.iconPreview != null || key.label != null)
                && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("enable_keyboard_popups",
                        getResources().getBoolean(R.bool.default_enable_keyboard_popups));
        if (!enabled) {
            hidePreview();
            return;
        }
        KBThemeProps props = mKeyboard.getProps();
        if (mPreview == null) {
            mPreviewText = new TextView(getContext());
            mPreviewText.setGravity(Gravity.CENTER);
            mPreview = new PopupWindow(mPreviewText);
            mPreview.setTouchable(false);
            mPreview.setBackgroundDrawable(null);
        }
        // Drawable, colour and size are set every time so theme changes show without recreating
        // the preview.
        mPreviewText.setBackgroundDrawable(props.getDrawable("keyboard_key_feedback", getContext()));
        mPreviewText.setTextColor(props.getColor("keyMainFeedbackTextColor"));
        mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLabelTextSize * 1.5f);
        if (key.iconPreview != null) {
            // The icon is bounded at its own size, as TextView compound drawables are drawn with
            // the bounds they are given.
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
            mPreviewText.setText(null);
            mPreviewText.setCompoundDrawables(null, key.iconPreview, null, null);
        } else {
            mPreviewText.setCompoundDrawables(null, null, null, null);
            mPreviewText.setText(key.label);
        }
        mPreviewText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The preview is at least as wide as the key and as tall as sSpacebarPopupHeight: a 60 px
        // key with a 40 px wide text becomes a 60 px preview.
        int width = Math.max(key.width, mPreviewText.getMeasuredWidth());
        int height = Math.max(sSpacebarPopupHeight, mPreviewText.getMeasuredHeight());
        int[] location = new int[2];
        getLocationInWindow(location);
        int x = location[0] + key.x + getPaddingLeft() + (key.width - width) / 2;
        // Placed above the key by its height plus mPreviewOffset, in window coordinates; with the
        // key's top at window y 500, a 120 px preview and a 10 px offset, its top is at 370.
        int y = location[1] + key.y + getPaddingTop() - height - mPreviewOffset;
        if (mPreview.isShowing()) {
            // An open preview is moved and resized in place rather than dismissed and shown again.
            mPreview.update(x, y, width, height);
        } else {
            mPreview.setWidth(width);
            mPreview.setHeight(height);
            mPreview.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void hidePreview() {
        if (mPreview != null && mPreview.isShowing()) {
            mPreview.dismiss();
        }
    }

    private void dismissPopups() {
        // Clearing this first means later events are handled by this view again, even if the popup
        // was already gone.
        mPopupTracking = false;
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        hidePreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending repeat or long-press runnables would otherwise fire after the view leaves its
        // window.
        mHandler.removeCallbacks(mLongPress);
        mHandler.removeCallbacks(mRepeat);
        dismissPopups();
        super.onDetachedFromWindow();
    }
}
