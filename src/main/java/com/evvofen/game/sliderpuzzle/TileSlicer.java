package com.evvofen.game.sliderpuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Cuts the puzzle's picture into the grid's square tiles: the picture is cropped to a square in its
 * middle and scaled to the board. Without a picture the tiles are plain.
 */
public class TileSlicer {

    /** A tile's part of the picture; index counts the tiles from 1, row by row. */
    public static class SliceBitmap {
        public Bitmap bitmap;
        public int index;
    }

    private final Bitmap mBoard;
    private final int mGridSize;
    private final int mTileSize;

    public TileSlicer(Bitmap aPicture, int aGridSize, int aTileSize) {
        mGridSize = aGridSize;
        mTileSize = Math.max(1, aTileSize);
        int side = mGridSize * mTileSize;
        mBoard = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBoard);
        if (aPicture == null) {
            canvas.drawColor(Color.LTGRAY);
        } else {
            int square = Math.min(aPicture.getWidth(), aPicture.getHeight());
            int left = (aPicture.getWidth() - square) / 2;
            int top = (aPicture.getHeight() - square) / 2;
            canvas.drawBitmap(aPicture, new Rect(left, top, left + square, top + square), new Rect(0, 0, side, side), null);
        }
    }

    /** The tile that belongs at aOriginalIndex (row by row from 0) of the solved board. */
    public SliceBitmap getSlice(int aOriginalIndex) {
        SliceBitmap slice = new SliceBitmap();
        int row = aOriginalIndex / mGridSize;
        int column = aOriginalIndex % mGridSize;
        slice.bitmap = Bitmap.createBitmap(mBoard, column * mTileSize, row * mTileSize, mTileSize, mTileSize);
        slice.index = aOriginalIndex + 1;
        return slice;
    }
}
