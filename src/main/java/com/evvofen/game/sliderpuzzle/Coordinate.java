/*
 * Stores a fixed row and column and compares two positions: whether they share a row or a column,
 * and whether one lies left of, right of, above or below the other.
 */
package com.evvofen.game.sliderpuzzle;

/**
 * A place on the puzzle board: row and column, counted from the top left.
 */
public class Coordinate {

    public final int row;
    public final int column;

    public Coordinate(int aRow, int aColumn) {
        row = aRow;
        column = aColumn;
    }

    public boolean sharesAxisWith(Coordinate aOther) {
        return row == aOther.row || column == aOther.column;
    }

    public boolean isToRightOf(Coordinate aOther) {
        return column > aOther.column;
    }

    public boolean isToLeftOf(Coordinate aOther) {
        return column < aOther.column;
    }

    /**
     * Rows are counted downwards, so a smaller row is higher on the board.
     */
    public boolean isAbove(Coordinate aOther) {
        return row < aOther.row;
    }

    public boolean isBelow(Coordinate aOther) {
        return row > aOther.row;
    }
}
