/*
 * Turns touches on a single d-pad image into four direction key events. When the view gets a
 * non-zero size, buildHotzone splits it into four triangles that meet at the center. onTouchEvent
 * reduces each touch to a point plus a pressed or released flag and passes it to checkRegion.
 * checkRegion finds the triangle under the point, swaps in that direction's pressed drawable and
 * notifies the listener. iKeyCode carries the held key between events, with -1 meaning none. Until
 * the first size change the region list is empty and touches do nothing.
 */
package com.example.android.snake;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class JoystickView extends ImageView {

    /**
     * One direction's hit area, the key code it reports and the drawable shown while it is
     * pressed.
     */
    private class ArrowRegion {
        Region region;
        Path path;
        int keyCode;
        int pressedImageResId;

        public ArrowRegion(Region region, Path path, int keyCode,
                int pressedImageResId) {
            this.region = region;
            this.path = path;
            this.keyCode = keyCode;
            this.pressedImageResId = pressedImageResId;
        }

    }

    public static interface OnJoystickKeyEvent {
        /**
         * This callback is invoked when a joystick direction is pressed. <br/>
         * The keyCodes are<br/>
         * KeyEvent.KEYCODE_DPAD_LEFT<br/>
         * KeyEvent.KEYCODE_DPAD_RIGHT<br/>
         * KeyEvent.KEYCODE_DPAD_UP<br/>
         * KeyEvent.KEYCODE_DPAD_DOWN
         * 
         * @param aKeyCode
         */
        public void onJoystickKeyDown(int aKeyCode);

        /**
         * This callback is invoked when a pressed joystick direction is released. <br/>
         * The keyCodes are <br/>
         * <br/>
         * KeyEvent.KEYCODE_DPAD_LEFT<br/>
         * KeyEvent.KEYCODE_DPAD_RIGHT<br/>
         * KeyEvent.KEYCODE_DPAD_UP<br/>
         * KeyEvent.KEYCODE_DPAD_DOWN
         * 
         * @param aKeyCode
         */
        public void onJoystickKeyUp(int aKeyCode);
    }

    private static final boolean DBG_PAINT_REGIONS = false;

    /**
     * Holds the current key in press
     */
    private int iKeyCode = -1;

    /**
     * Listener will receive events keyDown/keyUp
     */
    private OnJoystickKeyEvent iOnJoystickKeyEventListener = null;
    /**
     * buildHotzone fills this in the order left, up, right, down. checkRegion takes the first
     * region that contains a point, so this order decides points on shared edges such as the
     * center.
     */
    private ArrayList<ArrowRegion> iRegions = new ArrayList<JoystickView.ArrowRegion>(
            4);

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnJoystickKeyEvent getOnJoystickKeyEventListener() {
        return iOnJoystickKeyEventListener;
    }

    public void setOnJoystickKeyEventListener(
            OnJoystickKeyEvent aOnJoystickKeyEventListener) {
        this.iOnJoystickKeyEventListener = aOnJoystickKeyEventListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        int action = aEvent.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Extracts the pointer index packed into the action word for pointer-down and pointer-up
        // events; for ACTION_DOWN, ACTION_UP and ACTION_MOVE these bits are 0.
        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int id = aEvent.getPointerId(index);

        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only pointer ids 0 and 1 are handled; a third finger's down or up is ignored.
            if (id == 0) {
                float lX1 = aEvent.getX(index);
                float lY1 = aEvent.getY(index);
                checkRegion((int) lX1, (int) lY1, true);
            }
            if (id == 1) {
                float lX1 = aEvent.getX(index);
                float lY1 = aEvent.getY(index);
                checkRegion((int) lX1, (int) lY1, true);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            if (id == 0) {
                float lX1 = aEvent.getX(index);
                float lY1 = aEvent.getY(index);
                checkRegion((int) lX1, (int) lY1, false);
            }
            if (id == 1) {
                float lX1 = aEvent.getX(index);
                float lY1 = aEvent.getY(index);
                checkRegion((int) lX1, (int) lY1, false);
            }
            break;
        // Moves are tracked only while one finger is down, using the first pointer's position;
        // dragging into another triangle reports that triangle's key as pressed.
        case MotionEvent.ACTION_MOVE:
            if (aEvent.getPointerCount() == 1) {
                float lX1 = aEvent.getX(index);
                float lY1 = aEvent.getY(index);
                checkRegion((int) lX1, (int) lY1, true);
            }
            break;
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture even where
        // no region was hit.
        return true;
    }

    /**
     * Checks if a given point belongs to an arrowRegion (left, right, top,
     * bottom) which represents a key.<br/>
     * Triggers OnJoystickKeyEvent if necessary
     * 
     * @param aX
     * @param aY
     * @param aKeyDown
     */
    private void checkRegion(int aX, int aY, boolean aKeyDown) {
        ArrowRegion lRegion = null;
        for (ArrowRegion r : iRegions) {
            if (r.region.contains(aX, aY)) {
                lRegion = r;
                break;
            }
        }
        if (lRegion != null) {
            int lKeyCode = lRegion.keyCode;
            if (aKeyDown) {
                // A press on the key already held does nothing, so a stream of moves inside one
                // triangle yields one key-down. Sliding into another triangle fires key-down for
                // the new key without a key-up for the old one.
                if (lKeyCode != iKeyCode) {
                    setImageResource(lRegion.pressedImageResId);
                    if (iOnJoystickKeyEventListener != null) {
                        iOnJoystickKeyEventListener.onJoystickKeyDown(lKeyCode);
                    }
                    iKeyCode = lKeyCode;
                }
            } else {
                // A release inside a region reports that region's key, which can differ from the
                // held key if the finger ended in another triangle. It then resets to the idle
                // image and -1.
                setImageResource(R.drawable.snake_keys_up);
                if (iOnJoystickKeyEventListener != null) {
                    iOnJoystickKeyEventListener.onJoystickKeyUp(lKeyCode);
                }
                iKeyCode = -1;
            }
        } else if (!aKeyDown && iKeyCode != -1) {
            // Lifting a finger outside every triangle still reports key-up for the held key.
            setImageResource(R.drawable.snake_keys_up);
            if (iOnJoystickKeyEventListener != null) {
                iOnJoystickKeyEventListener.onJoystickKeyUp(iKeyCode);
            }
            iKeyCode = -1;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is skipped, and any previous regions are kept.
        if (w != 0 && h != 0) {
            buildHotzone(w, h);
        }
    }

    private void buildHotzone(int aWidth, int aHeight) {
        // Worked example: a 200x100 view gives center (100, 50). The left triangle is
        // (0,0)-(100,50)-(0,100), clipped to the left half, so a touch at (20, 50) maps to
        // KEYCODE_DPAD_LEFT. A touch at (100, 10) falls in the up triangle.
        int midX = aWidth / 2;
        int midY = aHeight / 2;

        // Clearing first means a resize replaces the four regions instead of appending another
        // set.
        iRegions.clear();

        Path lPath = new Path();
        Region lRegion = null;

        lPath.moveTo(0, 0);
        lPath.lineTo(midX, midY);
        lPath.lineTo(0, aHeight);
        lPath.close();

        lRegion = new Region();
        // setPath turns the triangle into a pixel region limited to the clip rectangle, here the
        // half of the view the triangle lies in.
        lRegion.setPath(lPath, new Region(0, 0, midX, aHeight));
        iRegions.add(new ArrowRegion(lRegion, lPath, KeyEvent.KEYCODE_DPAD_LEFT,
                R.drawable.snake_keys_left_press));

        lPath = new Path();
        lPath.moveTo(0, 0);
        lPath.lineTo(midX, midY);
        lPath.lineTo(aWidth, 0);
        lPath.close();

        lRegion = new Region();
        lRegion.setPath(lPath, new Region(0, 0, aWidth, midY));

        iRegions.add(new ArrowRegion(lRegion, lPath, KeyEvent.KEYCODE_DPAD_UP,
                R.drawable.snake_keys_up_press));

        lPath = new Path();
        lPath.moveTo(aWidth, 0);
        lPath.lineTo(midX, midY);
        lPath.lineTo(aWidth, aHeight);
        lPath.close();

        lRegion = new Region();
        lRegion.setPath(lPath, new Region(midX, 0, aWidth, aHeight));

        iRegions.add(new ArrowRegion(lRegion, lPath,
                KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.snake_keys_right_press));

        lPath = new Path();
        lPath.moveTo(0, aHeight);
        lPath.lineTo(midX, midY);
        lPath.lineTo(aWidth, aHeight);
        lPath.close();

        lRegion = new Region();
        lRegion.setPath(lPath, new Region(0, midY, aWidth, aHeight));

        iRegions.add(new ArrowRegion(lRegion, lPath,
                KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.snake_keys_down_press));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);
    }

}
