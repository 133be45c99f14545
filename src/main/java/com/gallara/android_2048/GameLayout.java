package com.gallara.android_2048;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Random;

/**
 * The 4x4 board of 2048. Cells hold exponents (1 is a 2, 11 is 2048, 0 is empty). A move slides
 * every card as far as it goes towards one side; two equal cards that meet merge into one of the
 * next value, once per move, and the merged card's number is added to the score. The board is
 * drawn by 16 Cards, laid out square in the middle of the view; the padding tells where it starts.
 */
public class GameLayout extends ViewGroup {

	private static final int SIZE = 4;
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int UP = 2;
	private static final int DOWN = 3;
	private static final int VALUE_2048 = 11;

	/**
	 * A card's way in the last move, from row mI1, column mJ1 to row mI2, column mJ2, with its
	 * value: the value it moved with, or for a merge (both places the same) the value it became.
	 */
	public static class AnimatedObject {
		public int mI1;
		public int mJ1;
		public int mI2;
		public int mJ2;
		public int mValue;

		AnimatedObject(int aFrom, int aTo, int aValue) {
			mI1 = aFrom / SIZE;
			mJ1 = aFrom % SIZE;
			mI2 = aTo / SIZE;
			mJ2 = aTo % SIZE;
			mValue = aValue;
		}
	}

	/** Per direction (left, right, up, down): false after a move that way changed nothing. */
	public boolean[] canMove = { true, true, true, true };
	public boolean reached2048;

	private final int[] mCards = new int[SIZE * SIZE];
	private final Card[] mCardViews = new Card[SIZE * SIZE];
	private final int mBasePadding;
	private int mCardWidth;
	private int mScore;
	private final ArrayList<AnimatedObject> mAnimatedObjects = new ArrayList<AnimatedObject>();
	private final ArrayList<AnimatedObject> mAnimatedMergedObjects = new ArrayList<AnimatedObject>();
	private final Random mRandom = new Random();

	public GameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBasePadding = getPaddingLeft();
		for (int i = 0; i < mCardViews.length; i++) {
			mCardViews[i] = new Card(context);
			addView(mCardViews[i]);
		}
	}

	/** The panel takes the swipes on the board. */
	public void setGamePanel(G2048GamePanel aPanel) {
		setOnTouchListener(aPanel);
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int aScore) {
		mScore = aScore;
	}

	public int[] getCardMapValue() {
		return mCards.clone();
	}

	public void setCardMapValue(int[] aCards) {
		System.arraycopy(aCards, 0, mCards, 0, mCards.length);
	}

	public boolean[] getCanMove() {
		return canMove.clone();
	}

	public void setCanMove(boolean[] aCanMove) {
		canMove = aCanMove.clone();
	}

	public void clearCardMap() {
		for (int i = 0; i < mCards.length; i++) {
			mCards[i] = 0;
		}
	}

	/** A 2 (or, one time in ten, a 4) on a random empty cell; null when the board is full. */
	public AnimatedObject randomCard() {
		ArrayList<Integer> empty = new ArrayList<Integer>();
		for (int i = 0; i < mCards.length; i++) {
			if (mCards[i] == 0) {
				empty.add(i);
			}
		}
		if (empty.isEmpty()) {
			return null;
		}
		int cell = empty.get(mRandom.nextInt(empty.size()));
		mCards[cell] = mRandom.nextInt(10) == 0 ? 2 : 1;
		return new AnimatedObject(cell, cell, mCards[cell]);
	}

	/** Shows the cards' values; the board is shown from its first refresh on. */
	public void refreshView() {
		for (int i = 0; i < mCards.length; i++) {
			mCardViews[i].setValue(mCards[i]);
			mCardViews[i].refresh();
		}
		setVisibility(View.VISIBLE);
	}

	public ArrayList<AnimatedObject> getAnimatedObjects() {
		return mAnimatedObjects;
	}

	public ArrayList<AnimatedObject> getAnimatedMergedObjects() {
		return mAnimatedMergedObjects;
	}

	public int getCardWidth() {
		return mCardWidth;
	}

	public boolean gameLeft() {
		return game(LEFT);
	}

	public boolean gameRight() {
		return game(RIGHT);
	}

	public boolean gameUp() {
		return game(UP);
	}

	public boolean gameDown() {
		return game(DOWN);
	}

	public boolean canGameLeft() {
		return slide(mCards.clone(), LEFT, null, null) >= 0;
	}

	public boolean canGameRight() {
		return slide(mCards.clone(), RIGHT, null, null) >= 0;
	}

	public boolean canGameUp() {
		return slide(mCards.clone(), UP, null, null) >= 0;
	}

	public boolean canGameDown() {
		return slide(mCards.clone(), DOWN, null, null) >= 0;
	}

	/**
	 * Makes the move. Returns false once no direction has moved anything since the last move that
	 * did, which is the end of the game.
	 */
	private boolean game(int aDirection) {
		mAnimatedObjects.clear();
		mAnimatedMergedObjects.clear();
		int points = slide(mCards, aDirection, mAnimatedObjects, mAnimatedMergedObjects);
		if (points >= 0) {
			mScore += points;
			for (int i = 0; i < canMove.length; i++) {
				canMove[i] = true;
			}
			for (AnimatedObject merged : mAnimatedMergedObjects) {
				reached2048 |= merged.mValue >= VALUE_2048;
			}
		} else {
			canMove[aDirection] = false;
		}
		return canMove[LEFT] || canMove[RIGHT] || canMove[UP] || canMove[DOWN];
	}

	/**
	 * Slides aCards towards aDirection; the moves and merges go to the lists when given. Returns the
	 * points the merges make, or -1 when no card moved.
	 */
	private static int slide(int[] aCards, int aDirection, ArrayList<AnimatedObject> aMoves, ArrayList<AnimatedObject> aMerges) {
		boolean moved = false;
		int points = 0;
		for (int line = 0; line < SIZE; line++) {
			// The line's cells, starting at the side the cards go to.
			int[] cells = new int[SIZE];
			for (int k = 0; k < SIZE; k++) {
				int along = (aDirection == LEFT || aDirection == UP) ? k : SIZE - 1 - k;
				cells[k] = (aDirection == LEFT || aDirection == RIGHT) ? line * SIZE + along : along * SIZE + line;
			}
			int next = 0;
			boolean lastCanMerge = false;
			for (int k = 0; k < SIZE; k++) {
				int from = cells[k];
				int value = aCards[from];
				if (value == 0) {
					continue;
				}
				if (lastCanMerge && aCards[cells[next - 1]] == value) {
					int to = cells[next - 1];
					aCards[to] = value + 1;
					aCards[from] = 0;
					points += 1 << (value + 1);
					lastCanMerge = false;
					moved = true;
					if (aMoves != null) {
						aMoves.add(new AnimatedObject(from, to, value));
						aMerges.add(new AnimatedObject(to, to, value + 1));
					}
				} else {
					int to = cells[next++];
					lastCanMerge = true;
					if (to != from) {
						aCards[to] = value;
						aCards[from] = 0;
						moved = true;
						if (aMoves != null) {
							aMoves.add(new AnimatedObject(from, to, value));
						}
					}
				}
			}
		}
		return moved ? points : -1;
	}

	/** The board is the largest square inside the padding set in the layout, in the middle. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCardWidth = Math.max(0, Math.min(w, h) - 2 * mBasePadding) / SIZE;
		final int left = (w - SIZE * mCardWidth) / 2;
		final int top = (h - SIZE * mCardWidth) / 2;
		post(new Runnable() {
			@Override
			public void run() {
				setPadding(left, top, left, top);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int card = Math.max(0, Math.min(width, height) - 2 * mBasePadding) / SIZE;
		int spec = MeasureSpec.makeMeasureSpec(card, MeasureSpec.EXACTLY);
		for (Card c : mCardViews) {
			c.measure(spec, spec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int card = Math.max(0, Math.min(r - l, b - t) - 2 * mBasePadding) / SIZE;
		int left = (r - l - SIZE * card) / 2;
		int top = (b - t - SIZE * card) / 2;
		for (int i = 0; i < mCardViews.length; i++) {
			int x = left + (i % SIZE) * card;
			int y = top + (i / SIZE) * card;
			mCardViews[i].layout(x, y, x + card, y + card);
		}
	}
}
