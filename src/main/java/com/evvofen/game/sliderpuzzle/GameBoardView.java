package com.evvofen.game.sliderpuzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.LinkedList;
import java.util.Random;

/**
 * The sliding puzzle's board: gridSize x gridSize tiles of the picture with one place empty. A tap
 * on a tile in the empty place's row or column slides it, and the tiles between, one place towards
 * the empty one. The puzzle is done when every tile is back in its place.
 *
 * The tile order lists, for each place taken column by column (place i is row i % n, column
 * i / n), the tile there, numbered row by row as on the solved board; the last tile is the empty
 * one.
 */
public class GameBoardView extends RelativeLayout {

    public interface GameBoardViewEvents {
        void onTileMoved();

        void onPuzzleCompleted();
    }

    private static final int SLIDE_DURATION_MS = 120;
    private static final int SHUFFLE_MOVES_PER_TILE = 20;

    private GameBoardViewEvents mListener;
    private int mGridSize = 3;
    private LinkedList<Integer> mTileOrder;
    private int mPictureResId;
    private boolean mShowHints;
    private int mTileSize;
    private int mLeft;
    private int mTop;
    private TileView[] mPlaces = new TileView[0];
    private int mRunningAnimations;
    private final Random mRandom = new Random();

    private final Runnable mRefill = new Runnable() {
        @Override
        public void run() {
            determineGameboardSizes();
            fillTiles();
        }
    };

    public GameBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(GameBoardViewEvents aListener) {
        mListener = aListener;
    }

    public int getGridSize() {
        return mGridSize;
    }

    public void setGridSize(int aGridSize) {
        mGridSize = aGridSize;
        refillLater();
    }

    /** The order to lay the tiles in at the next fill; null for a new shuffle. */
    public void setTileOrder(LinkedList<Integer> aTileOrder) {
        mTileOrder = aTileOrder;
        refillLater();
    }

    /** The tiles as they lie (or will lie at the next fill); null before a shuffle. */
    public LinkedList<Integer> getTileOrder() {
        return mTileOrder == null ? null : new LinkedList<Integer>(mTileOrder);
    }

    /**
     * The picture to cut the tiles from (0: none, plain numbered tiles), taken at the next fill or
     * now with aFillNow. Returns whether it is another picture than before.
     */
    public boolean setPuzzleImage(int aResId, boolean aFillNow) {
        boolean changed = aResId != mPictureResId;
        mPictureResId = aResId;
        if (aFillNow) {
            fillTiles();
        }
        return changed;
    }

    public void setShowHints(boolean aShowHints) {
        mShowHints = aShowHints;
        for (TileView tile : mPlaces) {
            tile.showHints(showsHints());
        }
    }

    public boolean isRunningAnimation() {
        return mRunningAnimations > 0;
    }

    /** The tiles' size and the board's place: the largest square in the middle of the view. */
    public void determineGameboardSizes() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mTileSize = Math.max(0, Math.min(width, height)) / mGridSize;
        mLeft = getPaddingLeft() + (width - mTileSize * mGridSize) / 2;
        mTop = getPaddingTop() + (height - mTileSize * mGridSize) / 2;
    }

    /** Lays the tiles out in the tile order (a new shuffle when there is none or it doesn't fit). */
    public void fillTiles() {
        removeCallbacks(mRefill);
        if (mTileSize <= 0) {
            return;
        }
        int count = mGridSize * mGridSize;
        if (mTileOrder == null || mTileOrder.size() != count) {
            mTileOrder = shuffledOrder();
        }
        Bitmap picture = mPictureResId != 0 ? BitmapFactory.decodeResource(getResources(), mPictureResId) : null;
        TileSlicer slicer = new TileSlicer(picture, mGridSize, mTileSize);
        removeAllViews();
        mPlaces = new TileView[count];
        for (int place = 0; place < count; place++) {
            final TileView tile = new TileView(getContext(), mTileOrder.get(place));
            if (tile.originalIndex == count - 1) {
                tile.setEmpty(true);
            } else {
                tile.setSliceBitmap(slicer.getSlice(tile.originalIndex));
                tile.showHints(showsHints());
            }
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    slide(tile);
                }
            });
            addView(tile, new RelativeLayout.LayoutParams(mTileSize, mTileSize));
            put(tile, place);
        }
    }

    /** Without a picture the numbers tell the tiles apart. */
    private boolean showsHints() {
        return mShowHints || mPictureResId == 0;
    }

    private void put(TileView aTile, int aPlace) {
        mPlaces[aPlace] = aTile;
        aTile.index = aPlace;
        aTile.coordinate = new Coordinate(aPlace % mGridSize, aPlace / mGridSize);
        aTile.setXY(mLeft + aTile.coordinate.column * mTileSize, mTop + aTile.coordinate.row * mTileSize);
    }

    private int placeOf(int aRow, int aColumn) {
        return aColumn * mGridSize + aRow;
    }

    private TileView emptyTile() {
        for (TileView tile : mPlaces) {
            if (tile.isEmpty()) {
                return tile;
            }
        }
        return null;
    }

    private void slide(TileView aTile) {
        final TileView empty = emptyTile();
        if (isRunningAnimation() || aTile == empty || empty == null || !aTile.isInRowOrColumnOf(empty)) {
            return;
        }
        // From the empty place back to the tapped one, each tile takes the place before it.
        int stepRow = aTile.isBelow(empty) ? 1 : aTile.isAbove(empty) ? -1 : 0;
        int stepColumn = aTile.isToRightOf(empty) ? 1 : aTile.isToLeftOf(empty) ? -1 : 0;
        int row = empty.coordinate.row;
        int column = empty.coordinate.column;
        int emptyPlace = empty.index;
        int moved = 0;
        Coordinate tapped = aTile.coordinate;
        while (row != tapped.row || column != tapped.column) {
            row += stepRow;
            column += stepColumn;
            TileView tile = mPlaces[placeOf(row, column)];
            int tilePlace = tile.index;
            float fromX = tile.getXPos();
            float fromY = tile.getYPos();
            put(tile, emptyPlace);
            slideFrom(tile, fromX, fromY);
            emptyPlace = tilePlace;
            moved++;
        }
        put(empty, emptyPlace);
        mTileOrder.clear();
        for (TileView tile : mPlaces) {
            mTileOrder.add(tile.originalIndex);
        }
        for (int i = 0; i < moved && mListener != null; i++) {
            mListener.onTileMoved();
        }
    }

    /** put() has placed the tile; it slides there from where it was. */
    private void slideFrom(TileView aTile, float aFromX, float aFromY) {
        float toX = aTile.getXPos();
        float toY = aTile.getYPos();
        aTile.setXY(aFromX, aFromY);
        mRunningAnimations++;
        aTile.animate().x(toX).y(toY).setDuration(SLIDE_DURATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator aAnimation) {
                onSlideEnd();
            }
        });
    }

    private void onSlideEnd() {
        mRunningAnimations--;
        if (mRunningAnimations == 0 && isCompleted() && mListener != null) {
            mListener.onPuzzleCompleted();
        }
    }

    private boolean isCompleted() {
        int[] tileAt = new int[mPlaces.length];
        for (int place = 0; place < tileAt.length; place++) {
            tileAt[place] = mPlaces[place].originalIndex;
        }
        return tileAt.length > 0 && isSolved(tileAt);
    }

    /** The solved board moved about by random slides of the empty place, so it can be solved. */
    private LinkedList<Integer> shuffledOrder() {
        int n = mGridSize;
        int[] tileAt = new int[n * n];
        for (int place = 0; place < tileAt.length; place++) {
            tileAt[place] = (place % n) * n + place / n;
        }
        int emptyRow = n - 1;
        int emptyColumn = n - 1;
        int lastPlace = -1;
        int[][] steps = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
        int moves = 0;
        while (moves < n * n * SHUFFLE_MOVES_PER_TILE || isSolved(tileAt)) {
            int[] step = steps[mRandom.nextInt(steps.length)];
            int row = emptyRow + step[0];
            int column = emptyColumn + step[1];
            // Inside the board, and not straight back.
            if (row < 0 || column < 0 || row >= n || column >= n || placeOf(row, column) == lastPlace) {
                continue;
            }
            lastPlace = placeOf(emptyRow, emptyColumn);
            tileAt[lastPlace] = tileAt[placeOf(row, column)];
            tileAt[placeOf(row, column)] = n * n - 1;
            emptyRow = row;
            emptyColumn = column;
            moves++;
        }
        LinkedList<Integer> order = new LinkedList<Integer>();
        for (int tile : tileAt) {
            order.add(tile);
        }
        return order;
    }

    private boolean isSolved(int[] aTileAt) {
        for (int place = 0; place < aTileAt.length; place++) {
            if (aTileAt[place] != (place % mGridSize) * mGridSize + place / mGridSize) {
                return false;
            }
        }
        return true;
    }

    /** A board already laid out is laid out again, once, after the settings change. */
    private void refillLater() {
        removeCallbacks(mRefill);
        if (getWidth() > 0) {
            post(mRefill);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        removeCallbacks(mRefill);
        post(mRefill);
    }
}
