/*
 * Runs a snake game on a grid sized from the view. onSizeChanged derives the columns, rows and
 * centring offsets and restarts any snake that no longer fits, and initNewGame lays out a
 * three-cell snake and an apple. A direction key sent to touchKeyDown queues the next direction
 * and starts the tick, which setMode posts every MOVE_DELAY_MS while RUNNING. On each tick move()
 * advances the head, drops the tail unless an apple is eaten, and ends the game on the wall or the
 * body. saveState and restoreState carry the board and scores across, and the game comes back
 * paused.
 */
package com.example.android.snake;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvofen.android.internal.panel.GamePanel;

import java.util.ArrayList;
import java.util.Random;

/**
 * The snake board: square cells with a wall on the outer ring. The snake moves a cell each tick the
 * way the last direction key points, grows a cell and scores a point for each apple it eats, and
 * dies on the wall or on itself. A direction key starts a game that is ready or paused.
 */
public class SnakeView extends View {

    /**
     * Only RUNNING keeps the tick posted; PAUSE and READY differ only in the text that
     * showModeText shows.
     */
    public static final int PAUSE = 0;
    public static final int READY = 1;
    public static final int RUNNING = 2;

    private static final int MOVE_DELAY_MS = 150;
    private static final int START_LENGTH = 3;
    /**
     * Cell side in dp. The constructor rounds it to pixels, so density 2.0 gives 28 px cells.
     */
    private static final int CELL_DP = 14;
    /**
     * The fewest columns and rows initNewGame needs to place a snake. On a smaller board the snake
     * stays empty and touchKeyDown ignores every key.
     */
    private static final int MIN_CELLS = 6;

    /**
     * Bundle keys for saveState and restoreState. The snake is stored as two parallel int arrays
     * of x and y, head first.
     */
    private static final String KEY_X = "snake-x";
    private static final String KEY_Y = "snake-y";
    private static final String KEY_APPLE = "apple";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_SCORE = "score";
    private static final String KEY_HIGH_SCORE = "high-score";
    private static final String KEY_STARTED = "started";
    private static final String KEY_BROKE_RECORD = "broke-record";

    private int mMode = READY;
    private int mColumns;
    private int mRows;
    private int mCellSize;
    private int mLeft;
    private int mTop;

    /** Head first. */
    private final ArrayList<Point> mSnake = new ArrayList<Point>();
    private Point mApple;
    /**
     * mDirection is the way the last move went. mNextDirection is the key waiting for the next
     * tick, and move() copies it over at its start.
     */
    private int mDirection = KeyEvent.KEYCODE_DPAD_RIGHT;
    private int mNextDirection = KeyEvent.KEYCODE_DPAD_RIGHT;

    private int mUserScore;
    private int mHighScore;
    private boolean mGameStarted;
    /**
     * Set once the score passes the high score and kept until the next game starts; it is passed
     * to onGameOver.
     */
    private boolean mBrokeNewRecord;
    /** The last game was lost; its board stays until the next one starts. */
    private boolean mLost;

    private TextView mTextView;
    private GamePanel.GamePanelEvents mListener;
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mAppleDrawable;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mMode == RUNNING) {
                move();
                // move() may have ended the game and switched to READY, so the mode is checked
                // again before the tick reposts itself.
                if (mMode == RUNNING) {
                    postDelayed(this, MOVE_DELAY_MS);
                }
            }
        }
    };

    public SnakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppleDrawable = context.getResources().getDrawable(R.drawable.snake_food);
        mCellSize = Math.round(CELL_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setTextView(TextView aTextView) {
        mTextView = aTextView;
        showModeText();
    }

    public void setGameEventsListener(GamePanel.GamePanelEvents aListener) {
        mListener = aListener;
    }

    public int getUserScore() {
        return mUserScore;
    }

    public void setUserScore(int aScore) {
        mUserScore = aScore;
        invalidate();
    }

    public int getHighScore() {
        return mHighScore;
    }

    public void setHighScore(int aScore) {
        mHighScore = aScore;
        invalidate();
    }

    public boolean isGameStarted() {
        return mGameStarted;
    }

    /** A new snake in the middle of the board heading right, a new apple, no score. */
    public void initNewGame() {
        mSnake.clear();
        mApple = null;
        mUserScore = 0;
        mGameStarted = false;
        mBrokeNewRecord = false;
        mLost = false;
        mDirection = mNextDirection = KeyEvent.KEYCODE_DPAD_RIGHT;
        if (mColumns >= MIN_CELLS && mRows >= MIN_CELLS) {
            int y = mRows / 2;
            // The head is at the middle column and the two body cells are to its left. A 20 x 15
            // board gives (10,7), (9,7) and (8,7), and since x is at least 3 the tail at x - 2
            // never reaches the wall at column 0.
            int x = Math.max(START_LENGTH, mColumns / 2);
            for (int i = 0; i < START_LENGTH; i++) {
                mSnake.add(new Point(x - i, y));
            }
            placeApple();
        }
        invalidate();
    }

    public void setMode(int aMode) {
        mMode = aMode;
        // Any pending tick is dropped first, so switching to RUNNING twice never leaves two tick
        // loops posted.
        removeCallbacks(mTick);
        if (aMode == RUNNING) {
            postDelayed(mTick, MOVE_DELAY_MS);
        }
        showModeText();
    }

    /**
     * A direction key turns the snake, though not straight back into itself, and starts it if it
     * waits (a new game after a lost one).
     */
    public void touchKeyDown(int aKeyCode) {
        // After a loss, the first direction key clears the old board and starts a fresh snake
        // heading right.
        if (mLost && isDirection(aKeyCode)) {
            initNewGame();
        }
        // The key is compared with the direction of the last move, not the queued one. Heading
        // right and pressing up then left within one tick therefore still can't reverse the snake
        // onto its body. Right after a reset, LEFT is refused this way, and the game waits for
        // another key.
        if (!isDirection(aKeyCode) || aKeyCode == opposite(mDirection) || mSnake.isEmpty()) {
            return;
        }
        mNextDirection = aKeyCode;
        if (mMode != RUNNING) {
            mGameStarted = true;
            setMode(RUNNING);
        }
    }

    /** The snake keeps its course when the key is let go. */
    public void touchKeyUp(int aKeyCode) {
    }

    public Bundle saveState() {
        Bundle map = new Bundle();
        int[] xs = new int[mSnake.size()];
        int[] ys = new int[mSnake.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = mSnake.get(i).x;
            ys[i] = mSnake.get(i).y;
        }
        map.putIntArray(KEY_X, xs);
        map.putIntArray(KEY_Y, ys);
        if (mApple != null) {
            map.putIntArray(KEY_APPLE, new int[] { mApple.x, mApple.y });
        }
        // The queued direction is saved, so a turn pressed just before saving isn't lost.
        map.putInt(KEY_DIRECTION, mNextDirection);
        map.putInt(KEY_SCORE, mUserScore);
        map.putInt(KEY_HIGH_SCORE, mHighScore);
        map.putBoolean(KEY_STARTED, mGameStarted);
        map.putBoolean(KEY_BROKE_RECORD, mBrokeNewRecord);
        return map;
    }

    /** The saved game comes back paused. */
    public void restoreState(Bundle aMap) {
        int[] xs = aMap.getIntArray(KEY_X);
        int[] ys = aMap.getIntArray(KEY_Y);
        mSnake.clear();
        if (xs != null && ys != null) {
            // The arrays are paired up to the shorter length; a missing array leaves no snake.
            for (int i = 0; i < Math.min(xs.length, ys.length); i++) {
                mSnake.add(new Point(xs[i], ys[i]));
            }
        }
        int[] apple = aMap.getIntArray(KEY_APPLE);
        mApple = apple != null ? new Point(apple[0], apple[1]) : null;
        mDirection = mNextDirection = aMap.getInt(KEY_DIRECTION, KeyEvent.KEYCODE_DPAD_RIGHT);
        mUserScore = aMap.getInt(KEY_SCORE);
        mHighScore = aMap.getInt(KEY_HIGH_SCORE);
        mGameStarted = aMap.getBoolean(KEY_STARTED);
        mBrokeNewRecord = aMap.getBoolean(KEY_BROKE_RECORD);
        setMode(PAUSE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only whole cells count. With 28 px cells a 600 px width gives 21 columns and mLeft =
        // (600 - 588) / 2 = 6.
        mColumns = w / mCellSize;
        mRows = h / mCellSize;
        mLeft = (w - mColumns * mCellSize) / 2;
        mTop = (h - mRows * mCellSize) / 2;
        // A snake that no longer fits the board (or none yet) starts over.
        boolean fits = !mSnake.isEmpty();
        for (Point p : mSnake) {
            fits &= !isWall(p);
        }
        if (!fits) {
            initNewGame();
        }
    }

    private void move() {
        mDirection = mNextDirection;
        Point head = mSnake.get(0);
        Point next = new Point(head.x + dx(mDirection), head.y + dy(mDirection));
        // With no apple, Point.equals gets null and returns false, so the snake can't grow.
        boolean eats = next.equals(mApple);
        // The tail moves on unless the snake grows, so the head may take its cell.
        int body = eats ? mSnake.size() : mSnake.size() - 1;
        // Take a four-cell snake coiled so that its head meets its tail. Without eating, only the
        // first three cells are checked, so the head may take the cell the tail leaves on this
        // tick.
        boolean bitesItself = mSnake.subList(0, body).contains(next);
        if (isWall(next) || bitesItself) {
            gameOver();
            return;
        }
        mSnake.add(0, next);
        if (eats) {
            mUserScore++;
            if (mUserScore > mHighScore) {
                mHighScore = mUserScore;
                mBrokeNewRecord = true;
            }
            // The apple is placed after the new head is added, so it never lands on the head.
            placeApple();
        } else {
            mSnake.remove(mSnake.size() - 1);
        }
        invalidate();
    }

    private void gameOver() {
        mGameStarted = false;
        mLost = true;
        // READY also removes the pending tick. The lost board stays drawn until the next direction
        // key calls initNewGame.
        setMode(READY);
        invalidate();
        if (mListener != null) {
            mListener.onGameOver(mBrokeNewRecord);
        }
    }

    /** On a free cell inside the wall. */
    private void placeApple() {
        ArrayList<Point> free = new ArrayList<Point>();
        for (int x = 1; x < mColumns - 1; x++) {
            for (int y = 1; y < mRows - 1; y++) {
                Point p = new Point(x, y);
                if (!mSnake.contains(p)) {
                    free.add(p);
                }
            }
        }
        // Null when the snake fills every interior cell.
        mApple = free.isEmpty() ? null : free.get(mRandom.nextInt(free.size()));
    }

    private boolean isWall(Point aCell) {
        // The outer ring is wall: column 0, row 0, the last column and the last row.
        return aCell.x <= 0 || aCell.y <= 0 || aCell.x >= mColumns - 1 || aCell.y >= mRows - 1;
    }

    private void showModeText() {
        if (mTextView == null) {
            return;
        }
        if (mMode == RUNNING) {
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            mTextView.setText(mMode == PAUSE ? R.string.snake_mode_pause : R.string.snake_mode_ready);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isDirection(int aKeyCode) {
        return aKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || aKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || aKeyCode == KeyEvent.KEYCODE_DPAD_UP || aKeyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    private static int opposite(int aKeyCode) {
        switch (aKeyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return KeyEvent.KEYCODE_DPAD_LEFT;
        case KeyEvent.KEYCODE_DPAD_UP:
            return KeyEvent.KEYCODE_DPAD_DOWN;
        default:
            return KeyEvent.KEYCODE_DPAD_UP;
        }
    }

    private static int dx(int aDirection) {
        return aDirection == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : aDirection == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
    }

    /**
     * Screen y grows downwards, so UP is -1.
     */
    private static int dy(int aDirection) {
        return aDirection == KeyEvent.KEYCODE_DPAD_UP ? -1 : aDirection == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);
        mPaint.setColor(0xFF5D4037);
        for (int x = 0; x < mColumns; x++) {
            for (int y = 0; y < mRows; y++) {
                if (isWall(new Point(x, y))) {
                    drawCell(aCanvas, x, y);
                }
            }
        }
        // The snake is drawn from tail to head, so the darker head is painted last and stays on
        // top.
        for (int i = mSnake.size() - 1; i >= 0; i--) {
            mPaint.setColor(i == 0 ? 0xFF1B5E20 : 0xFF66BB6A);
            drawCell(aCanvas, mSnake.get(i).x, mSnake.get(i).y);
        }
        if (mApple != null) {
            int left = mLeft + mApple.x * mCellSize;
            int top = mTop + mApple.y * mCellSize;
            mAppleDrawable.setBounds(left, top, left + mCellSize, top + mCellSize);
            mAppleDrawable.draw(aCanvas);
        }
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTextSize(mCellSize * 0.8f);
        // The score sits in the top-left interior cell, one and a half cells in, with its baseline
        // just under two cells down.
        aCanvas.drawText(String.valueOf(mUserScore), mLeft + mCellSize * 1.5f, mTop + mCellSize * 1.9f, mPaint);
    }

    private void drawCell(Canvas aCanvas, int aX, int aY) {
        float left = mLeft + aX * mCellSize;
        float top = mTop + aY * mCellSize;
        // Each cell is inset one pixel on every side, so neighbouring cells show a gap.
        aCanvas.drawRect(left + 1, top + 1, left + mCellSize - 1, top + mCellSize - 1, mPaint);
    }
}
