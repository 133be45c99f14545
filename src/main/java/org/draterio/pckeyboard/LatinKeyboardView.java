/*
 * Turns touches on letter keys into swipe words. ACTION_DOWN notes the letter key under the
 * finger, if the swipe_on preference allows. Moving onto a different letter key before the
 * long-press timeout cancels the base view's handling of the touch and starts a swipe. Each later
 * letter key entered is added to the path and sent for prediction, and ACTION_UP or ACTION_CANCEL
 * reports the path with its KeyboardSwipeInfo to the listener. startSwipe must run before
 * addSwipePoint and swipeInfo, which read the path, times and last key it sets. Static fields hold
 * state shared by all instances: the one-time Ginger zone panel and the last swipe for a testing
 * screen.
 */
package org.draterio.pckeyboard;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard view of the Latin keyboards. Besides taps it reads swipes: a finger that goes down
 * on a letter and moves on to another letter before a long press draws a word, reported to the
 * listener as the letters it crossed.
 */
public class LatinKeyboardView extends LatinKeyboardBaseView {

    /** The panels the Ginger zone can open with. */
    public enum GingerZonePanelType {
        Games, Links, Settings, Themes
    }

    /**
     * Static, so one value is shared by every instance until takeGingerZoneNextPanel clears it.
     */
    private static GingerZonePanelType sGingerZoneNextPanel;
    private static Activity sSwipeTestingActivity;
    private static KeyboardSwipeInfo sLastSwipeInfoForTesting;

    /**
     * Null when swiping is off or the touch went down off any letter key; a swipe can start only
     * while this is set.
     */
    private Keyboard.Key mSwipeStartKey;
    private boolean mDuringSwipe;
    private long mSwipeStartTime;
    private final StringBuilder mSwipePath = new StringBuilder();
    /**
     * Kept in step with mSwipePath: each appended letter adds the event time its key was entered.
     */
    private final List<Long> mSwipeLetterTimes = new ArrayList<Long>();
    private Keyboard.Key mLastSwipeKey;
    /**
     * Where inside the start key the finger went down, as percentages of the key's width and
     * height.
     */
    private double mFirstXPercent;
    private double mFirstYPercent;
    private int mDownX;
    private int mDownY;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setGingerZoneNextPanel(GingerZonePanelType aPanel) {
        sGingerZoneNextPanel = aPanel;
    }

    /** The panel the Ginger zone opens with, once: it is cleared as it is taken. */
    public static GingerZonePanelType takeGingerZoneNextPanel() {
        GingerZonePanelType panel = sGingerZoneNextPanel;
        sGingerZoneNextPanel = null;
        return panel;
    }

    /** While a swipe testing screen is set, the last swipe's info is kept for it. */
    public static void setSwipeTestingActivity(Activity aActivity) {
        sSwipeTestingActivity = aActivity;
        if (aActivity == null) {
            sLastSwipeInfoForTesting = null;
        }
    }

    public static KeyboardSwipeInfo getLastSwipeInfoForTesting() {
        return sLastSwipeInfoForTesting;
    }

    public boolean isDuringSwipe() {
        return mDuringSwipe;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        Keyboard keyboard = getKeyboard();
        // Without a keyboard or a listener there is nothing to find keys in or report swipes to,
        // so the base view handles the event.
        if (keyboard == null || getOnKeyboardActionListener() == null) {
            return super.onTouchEvent(me);
        }
        // Key rectangles are measured inside the padding, so the padding is taken off the touch
        // point.
        int x = (int) me.getX() - getPaddingLeft();
        int y = (int) me.getY() - getPaddingTop();
        switch (me.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Clearing this on each new touch keeps a new gesture from continuing an earlier
            // swipe.
            mDuringSwipe = false;
            // The preference is read on every down, so a changed setting takes effect on the next
            // touch.
            mSwipeStartKey = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("swipe_on",
                    getResources().getBoolean(R.bool.default_swipe_on)) ? letterKeyAt(x, y) : null;
            mDownX = x;
            mDownY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once a swipe is under way, every move is consumed here and the base view never sees
            // it.
            if (mDuringSwipe) {
                addSwipePoint(x, y, me.getEventTime());
                return true;
            }
            Keyboard.Key key = letterKeyAt(x, y);
            // For example, with a 500 ms timeout, a finger down on 'a' that reaches 's' after 200
            // ms starts a swipe; reaching it after 600 ms leaves the move to the base view.
            if (mSwipeStartKey != null && key != null && key != mSwipeStartKey
                    && me.getEventTime() - me.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                // A cancel copy of this event ends the touch the base view has tracked since
                // ACTION_DOWN, so it does not also end as a tap.
                MotionEvent cancel = MotionEvent.obtain(me);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                // The down time becomes the first letter's start, so that letter's duration runs
                // from touch-down until the second key is entered.
                startSwipe(me.getDownTime());
                addSwipePoint(x, y, me.getEventTime());
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDuringSwipe) {
                mDuringSwipe = false;
                KeyboardSwipeInfo info = swipeInfo(x, y, me.getEventTime());
                if (sSwipeTestingActivity != null) {
                    sLastSwipeInfoForTesting = info;
                }
                // The last argument tells the listener whether the gesture was cancelled rather
                // than lifted.
                getOnKeyboardActionListener().onSwipeEnded(mSwipePath.toString(), info, mSwipeStartTime,
                        me.getActionMasked() == MotionEvent.ACTION_CANCEL);
                return true;
            }
            break;
        }
        return super.onTouchEvent(me);
    }

    private void startSwipe(long downTime) {
        mDuringSwipe = true;
        mSwipeStartTime = System.currentTimeMillis();
        mSwipePath.setLength(0);
        mSwipeLetterTimes.clear();
        // Starting from the start key means staying on it adds no repeat of its letter.
        mLastSwipeKey = mSwipeStartKey;
        mSwipePath.append(letterOf(mSwipeStartKey));
        mSwipeLetterTimes.add(downTime);
        // For example, a key at x 100 and 50 wide, touched at x 110, gives 20.0.
        mFirstXPercent = percent(mDownX - mSwipeStartKey.x, mSwipeStartKey.width);
        mFirstYPercent = percent(mDownY - mSwipeStartKey.y, mSwipeStartKey.height);
        getOnKeyboardActionListener().onSwipeStarted();
    }

    /** A new letter joins the path when the finger enters its key; a point above the keyboard is over board. */
    private void addSwipePoint(int x, int y, long time) {
        Keyboard.Key key = letterKeyAt(x, y);
        // Leaving a key for a gap and coming back adds nothing, but going from 'a' to 's' and back
        // to 'a' gives "asa".
        if (key != null && key != mLastSwipeKey) {
            mLastSwipeKey = key;
            mSwipePath.append(letterOf(key));
            mSwipeLetterTimes.add(time);
            getOnKeyboardActionListener().callDuringSwipePredict(mSwipePath.toString(), swipeInfo(x, y, time), y < 0);
        } else if (key == null && y < 0) {
            getOnKeyboardActionListener().callDuringSwipePredict(mSwipePath.toString(), swipeInfo(x, y, time), true);
        }
    }

    /** Each letter's time runs until the next letter's key is entered, the last one's until now. */
    private KeyboardSwipeInfo swipeInfo(int x, int y, long now) {
        // For example, letter times 1000, 1120 and 1300 with now at 1450 give durations 120, 180
        // and 150.
        int count = mSwipeLetterTimes.size();
        double[] timing = new double[count];
        for (int i = 0; i < count; i++) {
            long end = i + 1 < count ? mSwipeLetterTimes.get(i + 1) : now;
            timing[i] = end - mSwipeLetterTimes.get(i);
        }
        // The end percentages are taken against the last key entered, so they fall outside 0 to
        // 100 once the finger has left that key.
        return new KeyboardSwipeInfo(mSwipePath.toString(), timing, mFirstXPercent, mFirstYPercent,
                percent(x - mLastSwipeKey.x, mLastSwipeKey.width), percent(y - mLastSwipeKey.y, mLastSwipeKey.height));
    }

    private static double percent(int offset, int size) {
        // A zero size gives 0 instead of dividing by zero; an offset of 25 in a size of 50 gives
        // 50.0.
        return size == 0 ? 0 : 100.0 * offset / size;
    }

    private static char letterOf(Keyboard.Key key) {
        // Lower-casing makes shifted and unshifted keys give the same path letter.
        return Character.toLowerCase((char) key.codes[0]);
    }

    /** The letter key whose rectangle holds the point, if any. */
    private Keyboard.Key letterKeyAt(int x, int y) {
        // Keys are checked in list order, and the first one holding the point wins.
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            if (key.codes != null && key.codes.length > 0 && Character.isLetter(key.codes[0])
                    && x >= key.x && x < key.x + key.width && y >= key.y && y < key.y + key.height) {
                return key;
            }
        }
        return null;
    }
}
