package com.evvofen.android.bi;

/**
 * Swipe-typing counts of one keyboard language, gathered between two BI reports.
 */
public class SwipeDetails {

    public int swipeCount;
    public int charCount;
    public int numOfCancellations;
    public int numOfUnidentified;

    public SwipeDetails(int aSwipeCount, int aCharCount, int aNumOfCancellations, int aNumOfUnidentified) {
        swipeCount = aSwipeCount;
        charCount = aCharCount;
        numOfCancellations = aNumOfCancellations;
        numOfUnidentified = aNumOfUnidentified;
    }
}
