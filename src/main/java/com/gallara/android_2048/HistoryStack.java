package com.gallara.android_2048;

import java.util.ArrayList;

/**
 * The boards of the moves made, newest on top (for undo).
 */
public class HistoryStack {

	private final ArrayList<int[]> mBoards = new ArrayList<int[]>();

	public void push(int[] aCardMapValue) {
		mBoards.add(aCardMapValue);
	}

	/** The newest board, taken off; null when there is none. */
	public int[] pop() {
		return mBoards.isEmpty() ? null : mBoards.remove(mBoards.size() - 1);
	}

	/** The newest board, left on; null when there is none. */
	public int[] peek() {
		return mBoards.isEmpty() ? null : mBoards.get(mBoards.size() - 1);
	}

	public boolean empty() {
		return mBoards.isEmpty();
	}

	public void clearStack() {
		mBoards.clear();
	}
}
