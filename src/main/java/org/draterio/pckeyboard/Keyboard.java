/*
 * Builds the key geometry of a keyboard in one of two ways: by walking a layout XML resource, or,
 * for popups, by placing one key per character in centred rows. It also keeps the shift state that
 * relabels its keys. Parsing reads keyboard defaults first, then rows that inherit them, then keys
 * that inherit their row's values, so each level falls back to the one above. Horizontal positions
 * build up in floats and are rounded at each key edge. The total height can later be rescaled to a
 * target, which moves and resizes every row's keys. Keys are looked up by distance to a point, and
 * each key reports a drawable state from its pressed, sticky and on flags.
 */
package org.draterio.pckeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A keyboard layout read from an XML resource (res/xml/kbd_*, popup_*): a Keyboard element holding
 * Row elements holding Key elements, with the attributes of R.styleable.KeyboardLayout and
 * KeyboardLayout_Key. Widths and gaps are dimensions or fractions of the keyboard width ("10%p"),
 * heights are dimensions. Key icons name drawables of the keyboard theme.
 */
public class Keyboard {

    /**
     * The first key in the layout whose first code is this one becomes the shift key, which
     * setShiftState marks as on or locked.
     */
    public static final int KEYCODE_SHIFT = -1;
    public static final int KEYCODE_DELETE = -5;

    /**
     * These element names start a row and a key; every other start tag is read as keyboard-wide
     * attributes.
     */
    private static final String TAG_ROW = "Row";
    private static final String TAG_KEY = "Key";

    protected final Context mContext;
    protected final boolean mIsSample;
    /**
     * Both constructors raise this count each time they add a row, so it matches the size of
     * mRows.
     */
    public int mRowCount;

    /**
     * Fractional ("%p") widths, gaps and heights resolve against this width; for a popup it is the
     * column count times the key width.
     */
    private final int mDisplayWidth;
    private final int mScreenHeight;
    /**
     * Rows copy these defaults when they are built, so only a keyboard element that comes before a
     * row affects that row.
     */
    private int mDefaultWidth;
    private int mDefaultHeight;
    private int mDefaultHorizontalGap;
    private int mDefaultVerticalGap;
    private boolean mHasDrawingPadPlaceholder;
    /**
     * Holds the widest rounded right key edge seen while parsing.
     */
    private int mTotalWidth;
    /**
     * Holds the pixel height after any scaling; scaleToHeight sets it to its target.
     */
    private int mTotalHeight;
    /** Height of the rows and gaps as the layout gives them; the keyboard is scaled from it. */
    private int mLayoutHeight;
    /**
     * 0 is unshifted, 1 is shifted and any value above 1 is locked, as setShiftState treats it.
     */
    private int mShiftState;
    /**
     * Index into mKeys of the shift key, or -1 while the layout has none.
     */
    private int mShiftKeyIndex = -1;
    private final List<Key> mKeys = new ArrayList<Key>();
    private final List<Row> mRows = new ArrayList<Row>();

    /**
     * @param width the width the "%p" sizes refer to; 0 for the display width
     * @param kbHeightPercent the keyboard's height in percent of the screen height; 0 or less keeps
     * the heights of the layout
     * @param isSample a keyboard that shows the sample theme of ThemeProvider, if one is set
     */
    public Keyboard(Context context, int width, int xmlLayoutResId, int mode, float kbHeightPercent, boolean isSample) {
        mContext = context;
        mIsSample = isSample;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A width of 0 or less falls back to the display width; the default key width starts at a
        // tenth of it until the layout sets its own.
        mDisplayWidth = width > 0 ? width : dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mDefaultWidth = mDisplayWidth / 10;
        // Parsing must come before scaling, because scaleToHeight needs the rows and
        // mLayoutHeight.
        loadKeyboard(context, context.getResources().getXml(xmlLayoutResId));
        if (kbHeightPercent > 0) {
            // On a screen 2000 pixels high with 35 percent, the target height is 700 pixels.
            scaleToHeight(Math.round(mScreenHeight * kbHeightPercent / 100f));
        }
    }

    /**
     * A popup keyboard with one key of the given size for each character, in rows of at most
     * columns keys; the last row is centred.
     */
    public Keyboard(Context context, CharSequence characters, int columns, int keyWidth, int keyHeight, boolean isSample) {
        mContext = context;
        mIsSample = isSample;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScreenHeight = dm.heightPixels;
        mDefaultWidth = keyWidth;
        mDefaultHeight = keyHeight;
        int count = characters.length();
        // Clamped to between one and the character count, so a short string leaves no empty
        // columns; for example, 7 characters in 5 columns give rows of 5 and 2.
        columns = Math.max(1, Math.min(columns, count));
        mDisplayWidth = columns * keyWidth;
        int y = 0;
        for (int start = 0; start < count; start += columns) {
            Row row = new Row(this);
            int inRow = Math.min(columns, count - start);
            // Centres a short last row: with 5 columns and 2 keys the row starts at 3 * keyWidth /
            // 2 in integer pixels, which is 1.5 key widths rounded down.
            int x = (columns - inRow) * keyWidth / 2;
            for (int i = start; i < start + inRow; i++) {
                Key key = new Key(row);
                char c = characters.charAt(i);
                // The key sends the character itself and shows it as its label.
                key.codes = new int[] { c };
                key.label = String.valueOf(c);
                key.x = x;
                key.realX = x;
                key.y = y;
                // Saves the label as the unshifted one and decides how shifting will change it.
                key.initCase();
                mKeys.add(key);
                row.keys.add(key);
                x += keyWidth;
            }
            row.y = y;
            mRows.add(row);
            mRowCount++;
            y += keyHeight;
        }
        // An empty string makes no row, so the height stays 0.
        mTotalWidth = mDisplayWidth;
        mTotalHeight = y;
        mLayoutHeight = y;
    }

    /**
     * Walks the XML events once, building rows and keys in document order; y is the top of the
     * current row and x is the unrounded right edge of the last key in that row.
     */
    private void loadKeyboard(Context context, XmlResourceParser parser) {
        Resources res = context.getResources();
        Row row = null;
        Key key = null;
        float x = 0;
        int y = 0;
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_ROW.equals(tag)) {
                        // The row takes its defaults from the keyboard values read so far, and x
                        // goes back to the left edge.
                        row = new Row(res, this, parser);
                        x = 0;
                    } else if (TAG_KEY.equals(tag)) {
                        key = createKeyFromXml(context, res, row, Math.round(x), y, parser);
                        // The key's gap is added to the unrounded right edge of the previous key,
                        // and its width is the difference of its two rounded edges, so
                        // neighbouring keys meet exactly and rounding never builds up. With widths
                        // of 108.5, the first key spans 0 to 109 (width 109), and the second
                        // starts at 109 with width round(217) - 109 = 108.
                        key.realX = x + key.realGap;
                        key.x = Math.round(key.realX);
                        key.width = Math.round(key.realX + key.realWidth) - key.x;
                        x = key.realX + key.realWidth;
                        // Only the first shift key counts, because the check on mShiftKeyIndex
                        // stops later ones from replacing it.
                        if (key.codes != null && key.codes.length > 0 && key.codes[0] == KEYCODE_SHIFT && mShiftKeyIndex < 0) {
                            mShiftKeyIndex = mKeys.size();
                        }
                        mKeys.add(key);
                        row.keys.add(key);
                    } else {
                        // Any other element, the root included, resets every keyboard default from
                        // its attributes; an attribute it lacks goes back to its base value, not
                        // to an earlier one.
                        parseKeyboardAttributes(res, parser);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (TAG_KEY.equals(parser.getName())) {
                        // The total width grows to the rounded right edge of the widest row.
                        mTotalWidth = Math.max(mTotalWidth, Math.round(x));
                    } else if (TAG_ROW.equals(parser.getName())) {
                        row.y = y;
                        mRows.add(row);
                        mRowCount++;
                        // The next row starts below this row's height plus its vertical gap.
                        y += row.defaultHeight + row.verticalGap;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML and read errors both surface as IllegalArgumentException carrying the
            // cause, and the parser is closed in every case.
            throw new IllegalArgumentException("Bad keyboard layout", e);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Bad keyboard layout", e);
        } finally {
            parser.close();
        }
        // The gap after the last row is not part of the keyboard.
        mTotalHeight = mRows.isEmpty() ? 0 : y - mRows.get(mRows.size() - 1).verticalGap;
        // Kept as the unscaled reference, so every rescale starts from the layout's own heights.
        mLayoutHeight = mTotalHeight;
    }

    private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
        TypedArray a = res.obtainAttributes(parser, R.styleable.KeyboardLayout);
        // A missing key width falls back to a tenth of the display width; a missing height or gap
        // falls back to 0.
        mDefaultWidth = getDimensionOrFraction(a, R.styleable.KeyboardLayout_keyWidth, mDisplayWidth, mDisplayWidth / 10);
        mDefaultHeight = getDimensionOrFraction(a, R.styleable.KeyboardLayout_keyHeight, mDisplayWidth, 0);
        mDefaultHorizontalGap = getDimensionOrFraction(a, R.styleable.KeyboardLayout_horizontalGap, mDisplayWidth, 0);
        mDefaultVerticalGap = getDimensionOrFraction(a, R.styleable.KeyboardLayout_verticalGap, mDisplayWidth, 0);
        mHasDrawingPadPlaceholder = a.getBoolean(R.styleable.KeyboardLayout_drawingPadPlaceholder, false);
        a.recycle();
    }

    /**
     * Rounds the float result to whole pixels, so "10%p" of 1085 gives 108.5 and then 109.
     */
    static int getDimensionOrFraction(TypedArray a, int index, int base, int defValue) {
        return Math.round(getDimensionOrFraction(a, index, base, (float) defValue));
    }

    /**
     * Returns the attribute in pixels: a dimension is converted by the resources, and a fraction
     * is taken of base, which serves for both plain and "p" fractions. A missing attribute, or one
     * of any other type, gives defValue.
     */
    static float getDimensionOrFraction(TypedArray a, int index, int base, float defValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return a.getDimension(index, defValue);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            return a.getFraction(index, base, base, defValue);
        }
        return defValue;
    }

    /**
     * A subclass can override this to make its own Key type; loadKeyboard still sets realX, x and
     * width afterwards from the float position.
     */
    protected Key createKeyFromXml(Context context, Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        return new Key(context, res, parent, x, y, parser, mIsSample);
    }

    /**
     * Scales every row, gap and key vertically so the keyboard is aHeight pixels high.
     */
    public void rebuildKeyboardWithNewHeight(int aHeight) {
        scaleToHeight(aHeight);
    }

    /**
     * Scales rows and gaps by the ratio of the target to mLayoutHeight, keeping the running top as
     * a float and rounding each row's top and bottom so rows never drift apart. Two rows of 90
     * with a 20 gap (layout 200) scaled to 300 give a scale of 1.5, a first row from 0 to 135 and
     * a second from 165 to 300. Every key in a row takes the row's new top and height.
     */
    private void scaleToHeight(int aHeight) {
        // Without a layout height or a positive target the keyboard stays as it is, which also
        // avoids dividing by zero.
        if (mLayoutHeight <= 0 || aHeight <= 0) {
            return;
        }
        float scale = (float) aHeight / mLayoutHeight;
        float y = 0;
        for (Row row : mRows) {
            int top = Math.round(y);
            float bottom = y + row.defaultHeight * scale;
            for (Key key : row.keys) {
                key.y = top;
                key.height = Math.round(bottom) - top;
            }
            y = bottom + row.verticalGap * scale;
        }
        mTotalHeight = aHeight;
    }

    public List<Key> getKeys() {
        return mKeys;
    }

    public int getHeight() {
        return mTotalHeight;
    }

    public int getMinWidth() {
        return mTotalWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    /** The layout's vertical gap between rows, at the keyboard's current height. */
    public int getVerticalGap() {
        // The gap is scaled by the same ratio as the rows: a gap of 10 in a layout 200 high, shown
        // 300 high, becomes 15.
        return mLayoutHeight <= 0 ? mDefaultVerticalGap : Math.round(mDefaultVerticalGap * (float) mTotalHeight / mLayoutHeight);
    }

    public int getShiftKeyIndex() {
        return mShiftKeyIndex;
    }

    public boolean hasPlaceholderForDrawingPad() {
        return mHasDrawingPadPlaceholder;
    }

    public KBThemeProps getProps() {
        // Passes the inverted sample flag, as each key does when it loads its icons, so the
        // keyboard and its keys read the same theme.
        return ThemeProvider.getSelectedKeyboardThemeProps(mContext, !mIsSample);
    }

    public boolean isShifted() {
        return mShiftState != 0;
    }

    public boolean setShiftState(int aShiftState) {
        return setShiftState(aShiftState, true);
    }

    /**
     * Shift state 0 is off; any other state shifts the letters: a letter key shows its upper case
     * and a key with a shift label shows that label. With aUpdateShiftKey the shift key is on for
     * every other state and locked for states above 1. Returns whether the state changed.
     */
    public boolean setShiftState(int aShiftState, boolean aUpdateShiftKey) {
        // The shift key is updated even when the state has not changed, so it shows on and locked
        // for whatever state the caller passes.
        if (aUpdateShiftKey && mShiftKeyIndex >= 0) {
            Key shiftKey = mKeys.get(mShiftKeyIndex);
            shiftKey.on = aShiftState != 0;
            shiftKey.locked = aShiftState > 1;
        }
        // When the state is unchanged, keys are not relabelled and false is returned.
        if (aShiftState == mShiftState) {
            return false;
        }
        mShiftState = aShiftState;
        for (Key key : mKeys) {
            setCase(key);
        }
        return true;
    }

    /**
     * Relabels one key: a simple letter is re-cased in the configuration's locale, and a key with
     * a shift label swaps between that label and its saved unshifted one. Other keys keep their
     * label.
     */
    private void setCase(Key key) {
        boolean shifted = mShiftState != 0;
        if (key.isSimpleUppercase && key.label != null) {
            Locale locale = mContext.getResources().getConfiguration().locale;
            String label = key.label.toString();
            key.label = shifted ? label.toUpperCase(locale) : label.toLowerCase(locale);
        } else if (key.isDistinctUppercase) {
            key.label = shifted ? key.shiftLabel : key.iUnshiftedLabel;
        }
    }

    /**
     * The finger that touched the keyboard was lifted. The keys here keep nothing of a touch; a
     * keyboard whose keys follow a whole gesture forgets it here.
     */
    void keyReleased() {
    }

    /**
     * The indexes of the keys that lie within a key width of the point, the closest first. A
     * point inside a key has that key among them.
     */
    public int[] getNearestKeys(int x, int y) {
        // Squared distances are compared, so no square root is needed; the limit is one default
        // key width, so a default width of 0 finds nothing.
        final int limit = mDefaultWidth * mDefaultWidth;
        List<Integer> near = new ArrayList<Integer>();
        for (int i = 0; i < mKeys.size(); i++) {
            Key key = mKeys.get(i);
            // Distance along each axis from the point to the key's rectangle, 0 when the point
            // lies within that span. A key from x 0 to 100 and y 0 to 50, against the point (150,
            // 25), gives dx 50 and dy 0, within a limit of 100 squared.
            int dx = Math.max(0, Math.max(key.x - x, x - (key.x + key.width)));
            int dy = Math.max(0, Math.max(key.y - y, y - (key.y + key.height)));
            if (dx * dx + dy * dy < limit) {
                near.add(i);
            }
        }
        // Indexed by key index so the comparator can look distances up; only the entries of near
        // keys are filled.
        final int[] distances = new int[mKeys.size()];
        for (int i : near) {
            // The sort uses distance to the key's centre, not to its edge; in the example above
            // that is 100 squared.
            distances[i] = mKeys.get(i).squaredDistanceFrom(x, y);
        }
        Integer[] sorted = near.toArray(new Integer[near.size()]);
        // Arrays.sort on objects is stable, so keys at equal distance keep their index order.
        Arrays.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return distances[a] < distances[b] ? -1 : (distances[a] == distances[b] ? 0 : 1);
            }
        });
        int[] result = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            result[i] = sorted[i];
        }
        return result;
    }

    /**
     * A row of keys and the sizes its keys take when they give none.
     */
    public static class Row {
        public int defaultWidth;
        public int defaultHeight;
        public int defaultHorizontalGap;
        public int verticalGap;
        final Keyboard parent;
        final List<Key> keys = new ArrayList<Key>();
        int y;

        /**
         * A popup row takes only width and height from the keyboard; its gaps stay 0.
         */
        Row(Keyboard parent) {
            this.parent = parent;
            defaultWidth = parent.mDefaultWidth;
            defaultHeight = parent.mDefaultHeight;
        }

        /**
         * Each attribute the row element lacks falls back to the keyboard's current default, and
         * fractions, even of heights and vertical gaps, are taken of the display width.
         */
        public Row(Resources res, Keyboard parent, XmlResourceParser parser) {
            this.parent = parent;
            TypedArray a = res.obtainAttributes(parser, R.styleable.KeyboardLayout);
            defaultWidth = getDimensionOrFraction(a, R.styleable.KeyboardLayout_keyWidth, parent.mDisplayWidth, parent.mDefaultWidth);
            defaultHeight = getDimensionOrFraction(a, R.styleable.KeyboardLayout_keyHeight, parent.mDisplayWidth, parent.mDefaultHeight);
            defaultHorizontalGap = getDimensionOrFraction(a, R.styleable.KeyboardLayout_horizontalGap, parent.mDisplayWidth, parent.mDefaultHorizontalGap);
            verticalGap = getDimensionOrFraction(a, R.styleable.KeyboardLayout_verticalGap, parent.mDisplayWidth, parent.mDefaultVerticalGap);
            a.recycle();
        }
    }

    /**
     * A key: what it sends (codes, or text), what it shows (label or a theme icon), its popup
     * keyboard (popupResId, or one key per popup character), its place and size, and its state.
     */
    public static class Key {
        /**
         * getCurrentDrawableState returns these state sets; sticky keys add checkable, and checked
         * as well when on.
         */
        public static final int[] KEY_STATE_NORMAL = {};
        public static final int[] KEY_STATE_PRESSED = { android.R.attr.state_pressed };
        public static final int[] KEY_STATE_NORMAL_OFF = { android.R.attr.state_checkable };
        public static final int[] KEY_STATE_PRESSED_OFF = { android.R.attr.state_pressed, android.R.attr.state_checkable };
        public static final int[] KEY_STATE_NORMAL_ON = { android.R.attr.state_checkable, android.R.attr.state_checked };
        public static final int[] KEY_STATE_PRESSED_ON = { android.R.attr.state_pressed, android.R.attr.state_checkable, android.R.attr.state_checked };
        public static final int[] KEY_STATE_FUNCTIONAL_NORMAL = { android.R.attr.state_single };
        public static final int[] KEY_STATE_FUNCTIONAL_PRESSED = { android.R.attr.state_single, android.R.attr.state_pressed };

        public int[] codes;
        public CharSequence label;
        public CharSequence shiftLabel;
        public CharSequence text;
        public CharSequence popupCharacters;
        public int popupResId;
        public int longPressCode;
        public Drawable icon;
        public Drawable iconPreview;
        public boolean keepIconSize;
        public boolean showPreviewForKey = true;
        public int labelColor;
        public int width;
        /**
         * realWidth, realGap and realX keep the unrounded values that parsing uses to place the
         * next key; width, gap and x are their pixel forms.
         */
        public float realWidth;
        public int height;
        public int gap;
        public float realGap;
        public int x;
        public float realX;
        public int y;
        public boolean modifier;
        public boolean sticky;
        public boolean repeatable;
        public boolean on;
        public boolean locked;
        public boolean pressed;
        /** A one-letter key whose shifted form is its upper case. */
        public boolean isSimpleUppercase;
        /** A key that shows its shift label when shifted. */
        public boolean isDistinctUppercase;
        /**
         * The label put back when shift turns off; initCase sets it.
         */
        private CharSequence iUnshiftedLabel;

        /**
         * A popup key takes its row's default size and leaves position, codes and label to the
         * caller.
         */
        Key(Row parent) {
            width = parent.defaultWidth;
            realWidth = width;
            height = parent.defaultHeight;
        }

        public Key(Context context, Resources res, Row parent, int x, int y, XmlResourceParser parser, boolean isSample) {
            this(parent);
            TypedArray a = res.obtainAttributes(parser, R.styleable.KeyboardLayout);
            // Width and gap come from the general layout attributes, falling back to the row's
            // defaults.
            realWidth = getDimensionOrFraction(a, R.styleable.KeyboardLayout_keyWidth, parent.parent.mDisplayWidth, (float) parent.defaultWidth);
            realGap = getDimensionOrFraction(a, R.styleable.KeyboardLayout_horizontalGap, parent.parent.mDisplayWidth, (float) parent.defaultHorizontalGap);
            a.recycle();
            width = Math.round(realWidth);
            gap = Math.round(realGap);
            // Placed from the rounded x the parser passes in; loadKeyboard then replaces this with
            // the float position.
            this.realX = x + realGap;
            this.x = Math.round(realX);
            this.y = y;

            // Key-specific attributes; a missing boolean defaults to false, except showPreview,
            // which defaults to true.
            a = res.obtainAttributes(parser, R.styleable.KeyboardLayout_Key);
            label = a.getText(R.styleable.KeyboardLayout_Key_keyLabel);
            shiftLabel = a.getText(R.styleable.KeyboardLayout_Key_shiftLabel);
            text = a.getText(R.styleable.KeyboardLayout_Key_keyOutputText);
            popupCharacters = a.getText(R.styleable.KeyboardLayout_Key_popupCharacters);
            popupResId = a.getResourceId(R.styleable.KeyboardLayout_Key_popupKeyboard, 0);
            longPressCode = a.getInt(R.styleable.KeyboardLayout_Key_longPressCode, 0);
            modifier = a.getBoolean(R.styleable.KeyboardLayout_Key_isModifier, false);
            sticky = a.getBoolean(R.styleable.KeyboardLayout_Key_isSticky, false);
            repeatable = a.getBoolean(R.styleable.KeyboardLayout_Key_isRepeatable, false);
            keepIconSize = a.getBoolean(R.styleable.KeyboardLayout_Key_keepIconSize, false);
            showPreviewForKey = a.getBoolean(R.styleable.KeyboardLayout_Key_showPreview, true);
            String codesText = a.getString(R.styleable.KeyboardLayout_Key_codes);
            String iconName = a.getString(R.styleable.KeyboardLayout_Key_keyIcon);
            String iconPreviewName = a.getString(R.styleable.KeyboardLayout_Key_keyIconPreview);
            a.recycle();

            if (codesText != null) {
                // "-1" gives the shift code and "97, 65" gives two codes; an entry that is not an
                // integer throws NumberFormatException.
                String[] parts = codesText.split(",");
                codes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    codes[i] = Integer.parseInt(parts[i].trim());
                }
            } else if (label != null && label.length() > 0) {
                codes = new int[] { label.charAt(0) };
            }
            if (iconName != null || iconPreviewName != null) {
                // Theme props are fetched only when an icon is named, and once for both drawables.
                KBThemeProps props = ThemeProvider.getSelectedKeyboardThemeProps(context, !isSample);
                if (iconName != null) {
                    icon = props.getDrawable(iconName, context);
                }
                if (iconPreviewName != null) {
                    iconPreview = props.getDrawable(iconPreviewName, context);
                }
            }
            // Runs after the label and shift label are read, so the case flags and the saved label
            // use them.
            initCase();
        }

        void initCase() {
            // A one-character label with no shift label is a simple letter when its upper and
            // lower case differ: "a" qualifies, "1" does not. Labels of any other length leave the
            // flag as it was.
            if (label != null && label.length() == 1) {
                String l = label.toString();
                isSimpleUppercase = shiftLabel == null && !l.toUpperCase().equals(l.toLowerCase());
            }
            isDistinctUppercase = label != null && shiftLabel != null;
            iUnshiftedLabel = label;
        }

        public boolean isSpaceKey() {
            return codes != null && codes.length > 0 && codes[0] == ' ';
        }

        public boolean isInside(int x, int y) {
            // The test is half-open: the left and top edges belong to the key, the right and
            // bottom edges do not.
            return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
        }

        /** Squared distance from the point to the key's centre. */
        public int squaredDistanceFrom(int x, int y) {
            // Half sizes use integer division, so an odd width puts the centre half a pixel left
            // of true.
            int xDist = this.x + width / 2 - x;
            int yDist = this.y + height / 2 - y;
            return xDist * xDist + yDist * yDist;
        }

        /** The drawable state of the key's background: pressed, and checked for a sticky key that is on. */
        public int[] getCurrentDrawableState() {
            if (sticky) {
                if (on) {
                    return pressed ? KEY_STATE_PRESSED_ON : KEY_STATE_NORMAL_ON;
                }
                return pressed ? KEY_STATE_PRESSED_OFF : KEY_STATE_NORMAL_OFF;
            }
            return pressed ? KEY_STATE_PRESSED : KEY_STATE_NORMAL;
        }
    }
}
