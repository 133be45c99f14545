/*
 * Runs handwriting recognition for a ChineseCharacterDrawWidget as an AsyncTask. onPreExecute
 * copies the widget's flat point list into a fixed int array on the UI thread. doInBackground
 * passes that array to the widget's gPenLib and decodes the candidates. onPostExecute hands them
 * to publishResults unless cancel() was called first.
 */
package com.evvofen.android.chinese.widget;

import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedList;

public class MatcherTask extends AsyncTask<Object, Object, Object> {

  private static final int MAX_POINT_LIB_CAN_HANDLE = 2048;

  private static final String TAG = "MatcherTask";

  ChineseCharacterDrawWidget mCcdw;

  boolean mCancelled = false;

  Character[] mResults;

  int mCountPoints;

  int[] mPoints;

  public MatcherTask(ChineseCharacterDrawWidget ccdw) {
    mCcdw = ccdw;
  }

  @Override
  protected void onPostExecute(Object result) {

    // If the process is cancelled, do nothing. Otherwise publish the results
    if (!mCancelled) {
      mCcdw.publishResults(mResults);
    }

    super.onPostExecute(result);
  }

  @Override
  protected void onPreExecute() {

    LinkedList<Integer> list = mCcdw.getPointData();

    // Convert the point return value to an array
    mCountPoints = list.size();

    Log.i("Robin", "mCountPoints=" + mCountPoints);
    // Room for MAX_POINT_LIB_CAN_HANDLE x,y pairs; mCountPoints counts ints, not pairs, because
    // the list stores x and y as separate entries.
    mPoints = new int[MAX_POINT_LIB_CAN_HANDLE * 2];
    for (int i = 0; i < mCountPoints; i++) {

      mPoints[i] = list.get(i);
    }

    // Appends a -1,-1 pair after the copied data; a list of 6 ints fills indices 0-5, so the pair
    // lands at 6 and 7.
    mPoints[mCountPoints] = -1;
    mPoints[mCountPoints + 1] = -1;

    super.onPreExecute();

  }

  @Override
  protected Object doInBackground(Object... params) {

    Thread.currentThread().setName(this.getClass().getName());

    float[] score = new float[50];
    int codePage = 0;

    char[] candidate = mCcdw.getGpenLibrary().iRecognize(mPoints, mCountPoints, 1450, codePage, score);

    if (codePage == 0) {

      mResults = decodeUnicode(candidate);

    } else if (codePage == 1) {

      mResults = decodeGbk(candidate);
    }

    return null;
  }

  private Character[] decodeGbk(char[] candidate) {
    // GBK decoding is not supported
    return null;
  }

  private Character[] decodeUnicode(char[] candidate) {

    // Translate the result to valid characters
    int numOfResult = mCcdw.getGpenLibrary().iGetCandidateCount();
    // Each candidate takes two chars holding its high and low byte, so 3 candidates read indices
    // 0-5 into results[0..2].
    numOfResult <<= 1;
    Character[] results = new Character[numOfResult / 2];
    StringBuilder sb = new StringBuilder();
    for (int j = 0; j < numOfResult; j += 2) {

      // Extract a character from the returned buffer
      int c = ((candidate[j] & 0xff) << 8) | (candidate[j + 1] & 0xff);

      // Zero entries are skipped
      if (c != 0) {
        // A zero code leaves its slot in results null.
        results[j / 2] = (new Character((char) c));
        sb.append((char) c);
      }
    }

    Log.i("AAA", sb.toString());
    return results;
  }

  /**
   * Only sets a flag: recognition still runs, and onPostExecute then drops its results.
   */
  public void cancel() {
    mCancelled = true;
  }
}
