package com.evvofen.android.chinese.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import net.zenlarel.scutgpen.lib.gPenLib;

/**
 * Collects touch strokes into a flat x,y list and draws a guide grid. It runs recognition after
 * every pen-up and publishes the results once the user stays idle for the timeout.
 */
public class ChineseCharacterDrawWidget extends View {

  WidgetConfiguration mConfiguration;

  Context mContext;

  private Paint mCharacterPaint;

  private Paint mGridPaint;

  private Paint mBackgroundPaint;

  private Path mCharacterPath;

  private Path mBackgroundPath;

  private Path mGridPath;

  float mPrevX;

  float mPrevY;

  private static final int WHAT_TIMEOUT = 1;

  private gPenLib mGenPenLib;

  private RectF mBackgroundRect = null;

  LinkedList<Integer> mPointData = new LinkedList<Integer>();

  private int iOverrideBackgroundColor = 0;

  private int iOverrideGridColor = 0;

  /**
   * The handler holds the widget only weakly, so pending delayed messages do not keep a detached
   * view alive.
   */
  MainHandler iMainHandler = new MainHandler(this);

  private static class MainHandler extends Handler {

    private final WeakReference<ChineseCharacterDrawWidget> myObjectWeakReference;

    public MainHandler(ChineseCharacterDrawWidget myClassInstance) {
      myObjectWeakReference = new WeakReference<ChineseCharacterDrawWidget>(myClassInstance);
    }

    @Override
    public void handleMessage(Message msg) {

      final ChineseCharacterDrawWidget theObject = myObjectWeakReference.get();
      if (theObject != null) {
        switch (msg.what) {
        case WHAT_TIMEOUT:
          theObject.handleTimeout(msg);
          break;
        }
      }

    }
  }

  MatcherTask mCurrentMatch = null;

  CharacterResultsListener mListener;

  Character[] mLastResults = null;

  public interface CharacterResultsListener {
    public void onCharacterResults(Character[] aResults);
    public void onDrawingStarted();
  }

  LinkedList<Integer> getPointData() {
    return mPointData;
  }

  public ChineseCharacterDrawWidget(Context context, CharacterResultsListener aListener) {
    super(context, null);

    mContext = context;

    mConfiguration = new WidgetConfiguration(context);

    mCharacterPath = new Path();
    mBackgroundPath = new Path();
    mGridPath = new Path();

    mListener = aListener;
    // The size is still 0 in the constructor. onDraw updates right and bottom on every frame.
    mBackgroundRect = new RectF(0, 0, getWidth(), getHeight());

    createPaints();

    // The version is picked only here. reloadConfiguration rebuilds paints but does not change it.
    mGenPenLib = new gPenLib();
    // Selects the recognition version from the configured scripts
    if (getUseSimplified() && getUseTraditional()) {
      mGenPenLib.iSetVersion(3);
    } else if (getUseSimplified()) {
      mGenPenLib.iSetVersion(2);
    } else {
      mGenPenLib.iSetVersion(1);
    }
  }

  private void createPaints() {

    // Inits the character path (the drawn character)
    mCharacterPaint = new Paint();
    mCharacterPaint.setAntiAlias(true);
    mCharacterPaint.setStrokeWidth(getPixelsFromDps(mConfiguration.getStrokeWidth()));
    mCharacterPaint.setColor(mConfiguration.getCharacterColor());
    mCharacterPaint.setStyle(Paint.Style.STROKE);
    mCharacterPaint.setStrokeJoin(Paint.Join.ROUND);

    // Inits the grid
    mGridPaint = new Paint();
    mGridPaint.setAlpha(255);
    mGridPaint.setStrokeWidth(getPixelsFromDps((float) 1.5));
    // An override of 0 means none, so the configured color is used instead.
    mGridPaint.setColor(iOverrideGridColor != 0 ? iOverrideGridColor : mConfiguration
        .getGridColor());
    mGridPaint.setStyle(Paint.Style.STROKE);
    mGridPaint.setPathEffect(new DashPathEffect(new float[] {
        getPixelsFromDps((float) 5),
        getPixelsFromDps((float) 2.5) }, 0));

    // Inits the background
    mBackgroundPaint = new Paint();
    mBackgroundPaint.setAlpha(255);
    mBackgroundPaint.setStrokeWidth(getPixelsFromDps((float) 1.5));
    if (iOverrideBackgroundColor != 0) {
      mBackgroundPaint.setColor(iOverrideBackgroundColor);
    } else {
      mBackgroundPaint.setColor(mConfiguration.getBackgroundColor());
    }
    mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
  }

  /**
   * Overrides the color of the background of the drawing area.
   */
  public void overrideBackgroundColor(int aColor) {

    // The stored override also survives reloadConfiguration, because createPaints reads it again.
    iOverrideBackgroundColor = aColor;

    if (mBackgroundPaint != null) {
      mBackgroundPaint.setColor(iOverrideBackgroundColor);
    }
  }

  /**
   * Overrides the color of the grid temp lines.
   */
  public void overrideGridColor(int aColor) {

    iOverrideGridColor = aColor;

    if (mGridPaint != null) {
      mGridPaint.setColor(iOverrideGridColor);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Draws the background
    mBackgroundPath.reset();
    mBackgroundPath.moveTo(0, 0);
    mBackgroundRect.bottom = this.getHeight();
    mBackgroundRect.right = this.getWidth();
    mBackgroundPath.addRect(mBackgroundRect, Path.Direction.CW);
    canvas.drawPath(mBackgroundPath, mBackgroundPaint);

    // Draws the grid temp lines

    // First diagonal "\"
    mGridPath.reset();
    mGridPath.moveTo(0, 0);
    mGridPath.lineTo(getWidth(), getHeight());
    canvas.drawPath(mGridPath, mGridPaint);

    // Second diagonal "/"
    mGridPath.reset();
    mGridPath.moveTo(0, getHeight());
    mGridPath.lineTo(getWidth(), 0);
    canvas.drawPath(mGridPath, mGridPaint);

    // Vertical line
    mGridPath.reset();
    mGridPath.moveTo(getWidth() / 2, 0);
    mGridPath.lineTo(getWidth() / 2, getHeight());
    canvas.drawPath(mGridPath, mGridPaint);

    // Horizontal line
    mGridPath.reset();
    mGridPath.moveTo(0, getHeight() / 2);
    mGridPath.lineTo(getWidth(), getHeight() / 2);
    canvas.drawPath(mGridPath, mGridPaint);

    // Draws the character
    canvas.drawPath(mCharacterPath, mCharacterPaint);
  }

  /**
   * If results have not arrived yet, this polls again every 100 ms. Otherwise it trims them to the
   * configured count, clears the drawing, and drops them so they are sent only once.
   */
  private void handleTimeout(Message msg) {
    if (mLastResults != null) {
      // Publish the characters
      Character[] results = new Character[Math.min(this.getNumberOfResults(), mLastResults.length)];
      for (int i = 0; i < results.length; i++) {
        results[i] = mLastResults[i];
      }
      mListener.onCharacterResults(results);
      this.clear();

      // Reset the match results
      mLastResults = null;

    } else {
      iMainHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, 100);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float eventX = event.getX();
    float eventY = event.getY();

    // remove any timeout message
    iMainHandler.removeMessages(WHAT_TIMEOUT);

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:

      // The first touch on an empty drawing starts a new character and a fresh point list.
      if (mCharacterPath.isEmpty()) {
        mListener.onDrawingStarted();
        mPointData = new LinkedList<Integer>();
      }

      // start the path
      mCharacterPath.moveTo(eventX, eventY);
      // remember the spot
      mPrevX = eventX;
      mPrevY = eventY;
      pushPoint((int) eventX - 2, (int) eventY - 2);

      return true;
    case MotionEvent.ACTION_MOVE:

      // add a point to the path
      mCharacterPath.quadTo(mPrevX, mPrevY, (mPrevX + eventX) / 2, (mPrevY + eventY) / 2);

      pushPoint((int) eventX, (int) eventY);

      // remember new spot
      mPrevX = eventX;
      mPrevY = eventY;

      break;
    case MotionEvent.ACTION_UP:

      // we know the character is completed for sure once user waits for a timeout so we post a
      // timeout messages
      iMainHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, mConfiguration.getTimeout());

      pushPoint((int) eventX, (int) eventY);
      // (-1,0) marks the end of a stroke in the point list.
      pushPoint(-1, 0);
      // Each lookup covers all strokes drawn so far for this character.
      runLookup();
      break;
    default:
      return false;
    }

    // update the display
    invalidate();
    return true;
  }

  private void pushPoint(int aX, int aY) {

    mPointData.add(aX);
    mPointData.add(aY);
  }

  @SuppressLint("NewApi")
  void runLookup() {
    // we are starting a new lookup so wipe the last results (if any exist)
    mLastResults = null;

    if (mCurrentMatch != null) {
      // cancel() only sets a flag. The old task keeps running, but its results are not published.
      mCurrentMatch.cancel();
    }

    mCurrentMatch = new MatcherTask(this);

    // executeOnExecutor needs API 11. The thread pool lets a new lookup start while an older one
    // is still running.
    if (Build.VERSION.SDK_INT >= 11) {
      mCurrentMatch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    } else {
      mCurrentMatch.execute(null, null, null);
    }
  }

  public void reloadConfiguration() {
    mConfiguration = new WidgetConfiguration(mContext);
    createPaints();

    invalidate();
  }

  public void publishResults(Character[] aResults) {

    // Called from onPostExecute on the UI thread. handleTimeout picks these results up on its next
    // check.
    this.mLastResults = aResults;

    // Release the current matcher
    mCurrentMatch = null;
  }

  /**
   * Convenience user config get method the calls the config method.
   */
  public boolean getUseTraditional() {
    return mConfiguration.getUseTraditional();
  }

  /**
   * Convenience user config get method the calls the config method.
   */
  public boolean getUseSimplified() {
    return mConfiguration.getUseSimplified();
  }

  /**
   * Convenience user config get method the calls the config method.
   */
  public int getNumberOfResults() {
    return mConfiguration.getNumberOfResults();
  }

  /**
   * Completely clears the drawing area.
   */
  public void clear() {
    mCharacterPath.reset();
    invalidate();
  }

  /**
   * Converts dip units to pixels, based on density scale.
   * 
   * @param aDpUnites
   *          Unit in dip
   * @return The result height in pixels
   */
  private float getPixelsFromDps(float aDpUnites) {

    float retVal = 0;

    // 0 dp stays 0 px. Any other value is at least 1 px. For example, 1.5 dp at density 2 gives 3
    // px.
    if (aDpUnites != 0) {

      final float scale = getContext().getResources().getDisplayMetrics().density;
      retVal = aDpUnites * scale;

      if (retVal < 1.0) {
        retVal = 1;
      }
    }

    return retVal;
  }

  public void stop() {
  }

  public gPenLib getGpenLibrary() {
    return mGenPenLib;
  }

  public boolean getUseTimeout() {
    return mConfiguration.useTimeout();
  }

}
