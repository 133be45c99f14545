/*
 * Robolectric tests for the keyboard view and its Keyboard model, each with a fresh plain activity
 * and the default theme selected. The first test shows the qwerty layout in that activity and
 * sends it synthetic touch events aimed at key centres. The view's reports reach a listener that
 * appends them to typed, so one string comparison checks every tap, popup pick and swipe in order.
 * The second test uses a Keyboard with no view to check nearest-key lookup and a rebuild at double
 * height.
 */
package org.draterio.pckeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.AssetsIndex;

import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the bitmap drawn at the end of the first test hold real pixels, which
 * getPixel then reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LatinKeyboardViewTest {

    private Activity activity;
    /**
     * One entry per report, in arrival order, because the first test compares its toString against
     * a fixed list.
     */
    private final List<String> typed = new ArrayList<String>();

    /**
     * onKey records the primary code as a character, so a shifted tap appears as a capital only if
     * the view itself sends the shifted code; a finished swipe is recorded as "swipe " plus its
     * path, such as "swipe hjk".
     */
    private final LatinKeyboardBaseView.OnKeyboardActionListener listener = new LatinKeyboardBaseView.OnKeyboardActionListener() {
        public void onPress(int primaryCode) {}
        public void onKey(int primaryCode, int[] keyCodes, int x, int y) { typed.add(String.valueOf((char) primaryCode)); }
        public void onText(CharSequence text) { typed.add(text.toString()); }
        public void onSwipeStarted() {}
        public void callDuringSwipePredict(String swipedText, KeyboardSwipeInfo swipeInfo, boolean isSwipeOverboard) {}
        public void onSwipeEnded(String swipedText, KeyboardSwipeInfo swipeInfo, long swipeStartTime, boolean swipeCanceled) { typed.add("swipe " + swipeInfo.path()); }
    };

    @Before
    public void selectDefaultTheme() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetsIndex.init(activity);
        Pref.init(activity);
        ThemeProvider.setSelectedKeyboardThemePropsImpl(ThemeProvider.GINGER_APP_THEME, activity, false);
    }

    /**
     * The keyboard view is taken out of the inflated layout, and its parent becomes the content
     * view at full width and wrap-content height (-1, -2). Idling the main looper runs the pending
     * layout, so the view has a real size before any touch.
     */
    private LatinKeyboardView showQwerty() {
        LatinKeyboardView view = (LatinKeyboardView) activity.getLayoutInflater().inflate(R.layout.kbd_input_view, null)
                .findViewById(R.id.LatinkeyboardBaseView);
        view.setKeyboard(new Keyboard(activity, 0, R.xml.kbd_qwerty, 0, 0, false));
        view.setOnKeyboardActionListener(listener);
        activity.setContentView((View) view.getParent(), new FrameLayout.LayoutParams(-1, -2));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * The label match ignores case, so "w" still finds the key while shift shows "W"; the first
     * match in getKeys() order wins.
     */
    private static Keyboard.Key key(Keyboard keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.label != null && key.label.toString().equalsIgnoreCase(label)) {
                return key;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * All events of one gesture share aDownTime, so the view treats them as one gesture; the event
     * time is the current uptime.
     */
    private static void touch(View view, int action, Keyboard.Key key, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                key.x + key.width / 2f, key.y + key.height / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up come with no looper time between them, so the view sees a plain press and no
     * long press.
     */
    private static void tap(View view, Keyboard.Key key) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, key, downTime);
        touch(view, MotionEvent.ACTION_UP, key, downTime);
    }

    @Test
    public void qwertyTypesTheTouchedKeyShiftsItsLettersAndOpensPopups() throws Exception {
        LatinKeyboardView view = showQwerty();
        Keyboard keyboard = view.getKeyboard();

        tap(view, key(keyboard, "q"));
        // Shift state 1 turns the letter labels to capitals, and the tap that follows must report
        // "W".
        keyboard.setShiftState(1);
        assertEquals("W", key(keyboard, "w").label.toString());
        tap(view, key(keyboard, "w"));
        keyboard.setShiftState(0);
        assertEquals("w", key(keyboard, "w").label.toString());

        Keyboard.Key e = key(keyboard, "e");
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, e, downTime);
        // Holding e for a second of looper time opens its popup of alternatives, and that popup's
        // content view is itself a keyboard view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LatinKeyboardBaseView popupView = (LatinKeyboardBaseView) popup.getContentView();
        // The main view's press is released first, then é is tapped inside the popup, which must
        // close once the pick is made.
        touch(view, MotionEvent.ACTION_UP, e, downTime);
        tap(popupView, key(popupView.getKeyboard(), "é"));
        assertTrue(!popup.isShowing());

        // Down on h, through j to k: a swipe, not a tap.
        downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, key(keyboard, "h"), downTime);
        touch(view, MotionEvent.ACTION_MOVE, key(keyboard, "j"), downTime);
        touch(view, MotionEvent.ACTION_MOVE, key(keyboard, "k"), downTime);
        touch(view, MotionEvent.ACTION_UP, key(keyboard, "k"), downTime);

        assertEquals("[q, W, é, swipe hjk]", typed.toString());

        // The input method service draws the theme's keyboard background behind the keys.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = keyboard.getProps().getDrawable("keyboard_background", activity);
        background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The background is drawn before the view so the keys appear on top of it, as they do in
        // the service's window.
        background.draw(canvas);
        view.draw(canvas);
        new File("target/screenshots").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screenshots/kbd_qwerty.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Keyboard.Key q = key(keyboard, "q");
        // The point sampled is inside the q key, four pixels below its top edge, at its horizontal
        // centre.
        assertEquals(Color.WHITE, bitmap.getPixel(q.x + q.width / 2, q.y + 4));
    }

    @Test
    public void nearestKeysAndAKeyboardRebuiltAtAnotherHeight() {
        Keyboard keyboard = new Keyboard(activity, 320, R.xml.kbd_qwerty, 0, 0, false);
        List<Keyboard.Key> keys = keyboard.getKeys();
        Keyboard.Key s = key(keyboard, "s");
        Keyboard.Key d = key(keyboard, "d");
        // A point on the border of s and d: both are near, s (closer) first.
        int[] nearest = keyboard.getNearestKeys(d.x - 1, d.y + d.height / 2);
        assertEquals(s, keys.get(nearest[0]));
        assertEquals(d, keys.get(nearest[1]));

        int height = keyboard.getHeight();
        // keys and d were fetched before the rebuild. The later checks therefore expect those same
        // Key objects to carry the new geometry: the last key's bottom edge sits at the doubled
        // height, and d's new centre maps back to d.
        keyboard.rebuildKeyboardWithNewHeight(height * 2);
        assertEquals(height * 2, keyboard.getHeight());
        Keyboard.Key last = keys.get(keys.size() - 1);
        assertEquals(height * 2, last.y + last.height);
        int[] atD = keyboard.getNearestKeys(d.x + d.width / 2, d.y + d.height / 2);
        assertEquals(d, keys.get(atD[0]));
        assertArrayEquals(new int[] { 'd' }, keys.get(atD[0]).codes);
    }
}
