/*
 * A FrameLayout that shows one puzzle slice as its background, with a small number label in its
 * top-left corner for hints. The location methods read the public coordinate field, so it must be
 * assigned before they are called. The placement methods store and read the tile's position
 * through the view's X/Y from API 11, and through RelativeLayout margins on older platforms.
 */
package com.evvofen.game.sliderpuzzle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

/**
 * Represents a single tile in the puzzle.
 */
public class TileView extends FrameLayout {
    /**
     * Grid position used by every location method. It is read without a null check, so it must be
     * set before any of those methods run.
     */
    public Coordinate coordinate;
    public int index;
    /**
     * Set once from the constructor argument.
     */
    public int originalIndex;
    public int numberOfDrags;

    /**
     * Marks the tile as the blank slot. It is set through setEmpty, which also hides the tile.
     */
    private boolean empty;
    /**
     * Hint label showing the slice's index. It stays hidden until showHints(true) is called.
     */
    private TextView lblHintNumber;
    /**
     * Slice currently shown. Its bitmap is the background and its index is the hint text.
     */
    private TileSlicer.SliceBitmap sliceBitmap;

    @SuppressWarnings("deprecation")
    public TileView(Context context, int aIndex) {
        super(context);
        originalIndex = aIndex;

        lblHintNumber = new TextView(context);
        lblHintNumber.setGravity(Gravity.CENTER);
        lblHintNumber.setTextColor(Color.WHITE);
        lblHintNumber.setBackgroundDrawable(context.getResources(). getDrawable(R.drawable.puzzle_hint_background));
        lblHintNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
        // Keeps the label 2dp from the tile's top and left edges. Padding is 8dp at the sides and
        // 2dp above and below, all converted to pixels for the device density.
        int marginLeftAndUp = Utils.getPixelsFromDps(context, 2);
        int paddingHeight = Utils.getPixelsFromDps(context,2);
        int paddingSides = Utils.getPixelsFromDps(context, 8);
        lblHintNumber.setPadding(paddingSides, paddingHeight, paddingSides, paddingHeight);

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.leftMargin = marginLeftAndUp;
        params.topMargin = marginLeftAndUp;
        this.addView(lblHintNumber, params);

        // Hints start hidden. GONE, not INVISIBLE, so the label takes no layout space.
        showHints(false);
    }

    //region Accessors Methods

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
        // Only true hides the tile: the background is dropped and alpha becomes fully transparent.
        // Passing false only clears the flag and leaves the background and alpha as they were.
        if (empty == true) {
            this.setBackgroundDrawable(null);
            setAlpha(0f);
        }
    }

    //endregion

    //region Tile Location Methods

    public boolean isInRowOrColumnOf(TileView otherTile) {
        // True when the two tiles share a row or a column, as Coordinate decides.
        return this.coordinate.sharesAxisWith(otherTile.coordinate);
    }

    public boolean isToRightOf(TileView tile) {
        return this.coordinate.isToRightOf(tile.coordinate);
    }

    public boolean isToLeftOf(TileView tile) {
        return this.coordinate.isToLeftOf(tile.coordinate);
    }

    public boolean isAbove(TileView tile) {
        return this.coordinate.isAbove(tile.coordinate);
    }

    public boolean isBelow(TileView tile) {
        return this.coordinate.isBelow(tile.coordinate);
    }

    //endregion

    //region Tile Placement Methods
    public void setXY(float x, float y) {
        // From API 11 the position is set directly. Before that the parent must be a
        // RelativeLayout, because the layout params are cast to RelativeLayout.LayoutParams and
        // the position is truncated into margins (x = 12.7 gives a left margin of 12).
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            setX(x);
            setY(y);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.leftMargin = (int) (x);
            params.topMargin = (int) (y);
            setLayoutParams(params);
        }
    }

    public float getXPos() {
        float x;
        // Reads the position the same way setXY stores it, so the two agree on either API level.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            x = getX();
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            x = params.leftMargin;
        }
        return x;
    }

    public float getYPos() {
        float y;
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            y = getY();
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            y = params.topMargin;
        }
        return y;
    }

    //endregion

    //region Drawable Methods
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    public void setSliceBitmap(TileSlicer.SliceBitmap sliceBitmap) {
        this.sliceBitmap = sliceBitmap;
        // A non-null slice becomes the background and its index the hint text. Null clears both.
        if (sliceBitmap != null) {
            ViewUtils.setBackground(this, sliceBitmap.bitmap);
            lblHintNumber.setText(String.valueOf(sliceBitmap.index));
        } else {
            ViewUtils.setBackground(this, (Drawable)null);
            lblHintNumber.setText("");
        }
    }

    //just reset tile to have no drawable, but do not free tile image bitmap
    public void clearSliceBitmap() {
        // Sets the slice's own bitmap field to null but keeps the sliceBitmap field, then clears
        // the background and hint text.
        if (sliceBitmap != null) {
            sliceBitmap.bitmap = null;
        }
        ViewUtils.setBackground(this,(Drawable)null);
        lblHintNumber.setText("");
    }

    public void showHints(boolean aShow) {
        lblHintNumber.setVisibility(aShow ? View.VISIBLE : View.GONE);
    }

    public TileSlicer.SliceBitmap getSliceBitmap() {
        return sliceBitmap;
    }

    //endregion
}
