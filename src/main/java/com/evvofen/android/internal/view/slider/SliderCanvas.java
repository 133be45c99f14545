/*
 * Draws slider images onto a full view canvas in step with page scrolling, fading and scaling each
 * image through SliderAnimationObject.drawAnimationByPercent. setSliderAnimations fills the left,
 * middle and right slots around a page, and setAnimationStage then sets the percent and direction
 * and redraws. Each onDraw takes one path, in priority order: a one-shot full draw of the middle
 * image, then a self-timed intro animation started by startManualAnimation, then the scroll-driven
 * drawAnimations.
 */
package com.evvofen.android.internal.view.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class SliderCanvas extends View {
    /**
     * Reference width for scaling the intro frame delay; it is also the screen width used when
     * setScreenWidth never gets a positive value.
     */
    private static final int BASIC_SCREEN_WIDTH = 1080;
    /**
     * Current animation percent, 0 to 100, shared by the scroll-driven draw and the intro
     * animation.
     */
    private int mAnimationStage = 100;
    private boolean mGoingRight = true;

    /**
     * One-shot flag set by drawCurrentState and cleared by the next onDraw.
     */
    private boolean mDrawMiddleAnimation = false;

    private SliderAnimationObject leftAnimation = null;
    private SliderAnimationObject middleAnimation = null;
    private SliderAnimationObject rightAnimation = null;

    private final int MANUAL_ANIMATION_RATE = 6;
    private boolean isManualAnimation = false;
    SliderAnimationObject manualAnimationObject = null;

    public int width;
    public int height;

    Context context;

    private int mScreenWidth = BASIC_SCREEN_WIDTH;
    /**
     * Delay in milliseconds between intro frames, recomputed on each startManualAnimation.
     */
    private int animationSpeed = MANUAL_ANIMATION_RATE;


    public SliderCanvas(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
    }

    public void setScreenWidth(int aWidth) {
        Log.d("ViewPagerSlider", "ViewPagerSlider: " + aWidth);
        // Zero or negative widths are ignored, so the previous width (1080 at first) stays in use.
        if (aWidth > 0) {
            mScreenWidth = aWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(0,0,0,0, clearPaint);

        // Only one branch draws per frame; the empty bodies mean the earlier helper already drew
        // this frame.
        if (drawMiddleAnimationManualy(canvas)) {

        } else if (drawManualAnimation(canvas)) {

        } else {
            drawAnimations(canvas);
        }
    }

    /**
     * Draw indication for left middle and right (if exists) pages
     * @param aCanvas
     */
    private void drawAnimations(Canvas aCanvas) {
        if (mGoingRight) {
            // On the last page there is no right image, so the middle image stays fully drawn
            // instead of fading.
            if ((middleAnimation != null) && rightAnimation == null) {
                middleAnimation.drawAnimationByPercent(aCanvas, 100);
            } else {
                if(middleAnimation != null) {
                    // Going right, the middle image shrinks as the stage rises while the right one
                    // grows, e.g. stage 30 draws middle at 70 and right at 30.
                    middleAnimation.drawAnimationByPercent(aCanvas,100 - mAnimationStage);
                    Log.d("ViewPagerSlider","draw middle: " + (100 - mAnimationStage));
                }
                if(rightAnimation!= null) {
                    rightAnimation.drawAnimationByPercent(aCanvas,mAnimationStage);
                    Log.d("ViewPagerSlider","draw right: " + mAnimationStage);
                }
            }
        } else {
            if (middleAnimation != null) {
                // Going left, the roles swap: the middle image is drawn at the stage itself and
                // the left image at its complement.
                middleAnimation.drawAnimationByPercent(aCanvas, mAnimationStage);
                Log.d("ViewPagerSlider", "draw middle: " + mAnimationStage);
            }
            if (leftAnimation != null) {
                leftAnimation.drawAnimationByPercent(aCanvas, 100 - mAnimationStage);
                Log.d("ViewPagerSlider","draw left: " + (100 - mAnimationStage));
            }

        }
    }

    /*
    Force canvas to be cleaned by invalidating it.
    it will only perfrom that if the view is on screen - (active)
     */
    public void clearCanvas() {
        invalidate();
    }


    public boolean isAnimationSet() {
        return leftAnimation != null
                || middleAnimation != null
                || rightAnimation != null;
    }

    public void setSliderAnimations(List<SliderAnimationObject> aAnimationObjects, int aPosition) {
        // Invalid input (null, empty or position out of range) leaves the three slots as they
        // were.
        if (aAnimationObjects != null
                && aAnimationObjects.size() > 0
                && aPosition >= 0
                && aPosition < aAnimationObjects.size()) {
            int lLeftIndex = aPosition - 1;
            int lMiddleIndex = aPosition;
            int lRightIndex = aPosition+ 1;

            // At position 0 of 3 this gives left null, middle 0 and right 1; at position 2 the
            // right slot becomes null.
            if (lLeftIndex >= 0) {
                leftAnimation = aAnimationObjects.get(lLeftIndex);
            } else {
                leftAnimation = null;
            }

            middleAnimation = aAnimationObjects.get(lMiddleIndex);

            if (lRightIndex < aAnimationObjects.size()) {
                rightAnimation = aAnimationObjects.get(lRightIndex);
            } else {
                rightAnimation = null;
            }
            Log.d("ViewPagerSlider", "setSliderAnimations: " + lLeftIndex + " , " + lMiddleIndex + " , " + lRightIndex);
        }
    }

    public void setAnimationStage(int aAnimationPercent, boolean aGoingRight) {
        // 99 is raised to 100 so a page that settles, or an offset such as 0.995 that truncates to
        // 99, ends fully drawn.
        mAnimationStage = aAnimationPercent == 99 ? 100 : aAnimationPercent;
        mGoingRight = aGoingRight;
        invalidate();
    }
    public void drawCurrentState() {
        mDrawMiddleAnimation = true;
        invalidate();
    }

    private boolean drawMiddleAnimationManualy(Canvas aCanvas) {
        boolean draw = false;
        // Relies on setSliderAnimations having already set the middle slot.
        if (mDrawMiddleAnimation) {
            mDrawMiddleAnimation = false;
            middleAnimation.drawAnimationByPercent(aCanvas,100);
            draw = true;
        }

        return draw;
    }

    public void startManualAnimation(SliderAnimationObject aSliderAnimationObject) {
        Log.e("ViewPagerSlider","startManualAnimation");
        if (aSliderAnimationObject != null) {
            manualAnimationObject = aSliderAnimationObject;
            isManualAnimation = true;
            mAnimationStage = 0;

            // Wider screens get shorter delays, capped at 6 ms: at 1440 px the ratio is 0.75, 6 *
            // 0.75 = 4.5 truncates to 4 ms; at 720 px the result of 9 is capped to 6.
            float widthRatio = (float)BASIC_SCREEN_WIDTH / (float)mScreenWidth;
            animationSpeed = Math.min(MANUAL_ANIMATION_RATE, (int)(MANUAL_ANIMATION_RATE * widthRatio));
            Log.e("ViewPagerSlider", "animationSpeed: " + animationSpeed);

            invalidate();
        }
    }

    private boolean drawManualAnimation(Canvas aCanvas) {
        int stageProgresSpeed = 3;
        boolean draw = false;
        Log.e("ViewPagerSlider", "animationSpeed: " + animationSpeed);
        if (isManualAnimation) {
            manualAnimationObject.drawAnimationByPercent(aCanvas,mAnimationStage);
            // Steps of 3 from 0 draw 34 frames at 0, 3, ... 99; after 99 the stage becomes 102 and
            // the loop stops, so no frame is drawn at exactly 100.
            mAnimationStage += stageProgresSpeed;
            if (mAnimationStage <= 100) {
                // Schedules the next frame; while isManualAnimation is true, onDraw keeps
                // returning to this method.
                postInvalidateDelayed(animationSpeed);
            } else {
                isManualAnimation = false;
                // The intro ends with its page at full size, as drawAnimations draws the middle at stage 0.
                mAnimationStage = 0;
            }

            draw = true;
        }
        return draw;
    }


}
