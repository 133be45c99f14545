/*
 * Displays one 2048 tile as a framed text label whose shade, font size and text all follow a
 * single exponent. The constructor loads the color list from resources and a fixed table of
 * sixteen font sizes, then init sets the empty state (exponent 0) and attaches the label. Callers
 * change the exponent with setValue or plus, which only store it; refresh then re-renders the
 * label from the current exponent.
 */
package com.gallara.android_2048;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Card extends FrameLayout {
    private static final boolean DBG = false;
    private static final String TAG = "Card";

    private static final int CARD_TEXT_SIZE = 20;

    private TextView label;

    /**
     * Exponent, not the shown number: 0 is an empty card and n shows 2^n; it also indexes textSize
     * and color.
     */
    private int value;
    private int[] color;
    private int[] textSize;

    public Card(Context context) {
        super(context);
        label = new TextView(getContext());

        // Both lookup arrays must be filled before init, because init indexes them with value 0.
        initSquareColorsArray();
        initSquareFontSizesArray();
        init();
    }

    public void initSquareColorsArray() {
        String squareColors[] = getContext().getResources().getStringArray(R.array.g2048_squareColors);
        color = new int[squareColors.length];

        for (int i = 0; i < squareColors.length; i++) {
            color[i] = Color.parseColor(squareColors[i]);
        }
    }

    public void initSquareFontSizesArray() {
        // Sixteen slots, so refresh only works for exponents 0 through 15 (empty up to 32768).
        textSize = new int[16];

        textSize[0] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_none);
        textSize[1] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_2);
        textSize[2] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_4);
        textSize[3] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_8);
        textSize[4] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_16);
        textSize[5] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_32);
        textSize[6] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_64);
        textSize[7] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_128);
        textSize[8] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_256);
        textSize[9] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_512);
        textSize[10] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_1024);
        textSize[11] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_2048);
        textSize[12] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_4096);
        textSize[13] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_8192);
        textSize[14] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_16384);
        textSize[15] = (int) getContext().getResources().getDimension(R.dimen.g2048_squaresFontSizeFor_32768);
    }

    public void init() {
        value = 0;

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize[value]); // in pixels

        // Exponents 0 to 2 (empty, 2 and 4) get the first text color; 3 and above get white.
        label.setTextColor(value <= 2 ? 0xff776e65 : 0xffffffff);
        label.setBackgroundColor(color[value]);
        label.setGravity(Gravity.CENTER);

        // height and width
        LayoutParams lp = new LayoutParams(-1, -1);

        // margin
        int margin = (int) getContext().getResources().getDimension(R.dimen.card_padding_size);

        lp.setMargins(margin, margin, margin, margin);

        addView(label, lp);
    }

    public boolean isEqual (Card c) {
        // Compares exponents, which match exactly when the shown numbers match.
        return value == c.getValue();
    }

    // plus by 1
    public void plus() {
        // Raising the exponent by one doubles the shown number, e.g. 3 (8) becomes 4 (16); the
        // label changes only on the next refresh.
        value++;
    }

    public void setValue(int v) {
        // Stores the exponent only; call refresh to update the label.
        value = v;
    }

    public void refresh() {
        if (value == 0)
            label.setText("");
        else {
            // For example, value 5 gives 2^5 = 32.
            int number = (int) Math.pow(2, value);
            label.setText("" + number);
        }

        // Size and colors are re-applied because the exponent may have changed since the last
        // refresh.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize[value]);
        label.setTextColor(value <= 2 ? 0xff776e65 : 0xffffffff);
        label.setBackgroundColor(color[value]);
    }

    public int getValue() {
        return value;
    }
}
