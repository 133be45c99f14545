package com.evvofen.android.internal.view.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Draws one slider image grown and faded in by a percent from 0 to 100. The same percent drives
 * size and alpha, so the image appears as it grows.
 */
public class SliderAnimationObject {

    public static final int ANIMATION_TYPE_TOP_LEFT_TO_BOTTOM_RIGHT = 0;
    public static final int ANIMATION_TYPE_TOP_RIGHT_TO_BOTTOM_LEFT = 1;
    public static final int ANIMATION_TYPE_CENTER = 2;
    public static final int ANIMATION_TYPE_TOP_TO_BOTTOM = 3; // full image width, only the height grows
    public static final int ANIMATION_TYPE_TOP_TO_BOTTOM_FROM_CENTER = 4; // stays horizontally centered

    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    //parameters received from constructor
    public Bitmap sliderImage;
    public Point startPoint;
    public int animationType = ANIMATION_TYPE_TOP_LEFT_TO_BOTTOM_RIGHT;
    public boolean isCancelable = false;
    public int alignment = 0;

    public int animationPercent = 0; //percent of animation from 0 to 100

    public SliderAnimationObject(Bitmap aSliderImage, Point aStartPoint, int aAnimationType, boolean aIsCancelable, int aAlignment) {
        sliderImage = aSliderImage;
        startPoint = aStartPoint;
        animationType = aAnimationType;
        isCancelable = aIsCancelable;
        alignment = aAlignment;
    }

    /*
    animate the bitmap image on the desired percent
    treats animation type, alignment and start point in getMatrixFromPercent
     */
    public void drawAnimationByPercent(Canvas aCanvas, int aPercent) {

        //alpha- this changes transparency level
        int lAlpha = getAlphaFromPercent(aPercent);
        Paint lPaint = new Paint();
        lPaint.setAlpha(lAlpha);

        //matrix size - this changes location and size
        Matrix lMatrix = getMatrixFromPercent(aCanvas, aPercent);

        //draw the bitmap according to changes
        aCanvas.drawBitmap(sliderImage, lMatrix, lPaint);
    }

    /*
    Draw the animation objects, this is the place to change
    how the animation will be perform.
    (Currently the animation alpha and matrix are controlled)
     */
    public void drawAnimation(Canvas aCanvas, Paint aPaint, Matrix aMatrix) {
        aCanvas.drawBitmap(sliderImage,aMatrix,aPaint);
    }

    /*
    Creates a specific Matrix that holds the image size and location.
    This method its self also moved the animation according to fixed terms
    e.g (alignment and animation type)
     */
    public Matrix getMatrixFromPercent(Canvas aCanvas, int aPercent) {
        Matrix lReturnMatrix = new Matrix();

        AnimationScale animationScale = getAnimationScale(aPercent);

        // Position uses the truncated pixel size, so it matches the width and height behind the
        // scale factors.
        Point matrixPosition = getStartLocation(aCanvas, animationScale.width, animationScale.height);

        // Scale first, then translate. postScale scales about the origin, so translating first
        // would scale the offset too and move the image.
        lReturnMatrix.postScale(animationScale.scaledWidth, animationScale.scaledHeight);
        lReturnMatrix.postTranslate(matrixPosition.x, matrixPosition.y);

        return lReturnMatrix;
    }

    private Point getStartLocation(Canvas aCanvas, int aCurrentWidth, int aCurrentHeight) {


        // Works on a copy so startPoint keeps its value; every frame starts again from the
        // configured point.
        Point returnPoint = new Point(startPoint);
        int x = startPoint.x;
        int y = startPoint.y;

        int canvasWidth = aCanvas.getWidth();
        int canvasHeight = aCanvas.getHeight();

        //modify the x location by alignment
        switch (alignment) {
            case ALIGN_RIGHT:
                // Net effect is x = canvasWidth - image width, so startPoint.x is ignored; e.g.
                // canvas 1080, image 200 gives 880.
                returnPoint.x += canvasWidth - returnPoint.x - sliderImage.getWidth();
                x=returnPoint.x;
                break;
            case ALIGN_CENTER:
                // Centres the full-size image, e.g. (1080 - 200) / 2 = 440; startPoint.x is
                // ignored.
                returnPoint.x = (canvasWidth-sliderImage.getWidth())/2;
                x = returnPoint.x;
                break;
            case 0:
            default:
                break;
        }

        //modify x,y location by animation type
        switch (animationType) {
            case ANIMATION_TYPE_TOP_RIGHT_TO_BOTTOM_LEFT:
                //move to the end.....
                x = (sliderImage.getWidth() + x) - aCurrentWidth;
                returnPoint.x = x;
                break;
            case ANIMATION_TYPE_CENTER:
                // Keeps the scaled image centred on the full image's centre; e.g. image 200,
                // current width 100 moves x by 50.
                x = ((sliderImage.getWidth() / 2) + x) - (aCurrentWidth / 2);
                y = ((sliderImage.getHeight() / 2) + y) - (aCurrentHeight / 2);
                returnPoint.x = x;
                returnPoint.y = y;
                break;
            case ANIMATION_TYPE_TOP_TO_BOTTOM_FROM_CENTER:
                // Same horizontal centring as ANIMATION_TYPE_CENTER, but y stays at the top so the
                // image grows downward.
                x = (sliderImage.getWidth() / 2 + x) - (aCurrentWidth / 2);
                returnPoint.x = x;
                break;
            case ANIMATION_TYPE_TOP_LEFT_TO_BOTTOM_RIGHT:
            case ANIMATION_TYPE_TOP_TO_BOTTOM:
            default:
                break;
        }

        return returnPoint;
    }

    /*
    return an AnimationScale object according to the percent
    and to the animation type.
     */
    public AnimationScale getAnimationScale(int aPercent) {
        float lPercentInFloat = (float) aPercent / 100;


        //get matrix width
        int lCurrentWidth = (int)(lPercentInFloat * sliderImage.getWidth());

        //get matrix width factor
        float lWidthFactor = (float) lCurrentWidth / (float) sliderImage.getWidth();

        int lCurrentHeight = (int)(lPercentInFloat * sliderImage.getHeight());

        float lHeightFactor = (float) lCurrentHeight /(float) sliderImage.getHeight();

        switch (animationType) {
            //this is how we can modify the animation type.....
        case ANIMATION_TYPE_TOP_TO_BOTTOM:
            // Falls through to break on purpose. Width stays at the full image and only the height
            // follows the percent.
            lCurrentWidth = sliderImage.getWidth();
            lWidthFactor = 1;
        case ANIMATION_TYPE_TOP_LEFT_TO_BOTTOM_RIGHT:
        case ANIMATION_TYPE_TOP_RIGHT_TO_BOTTOM_LEFT:
        case ANIMATION_TYPE_CENTER:
        case ANIMATION_TYPE_TOP_TO_BOTTOM_FROM_CENTER:
        default:
            break;
        }

        AnimationScale animationScale = new AnimationScale(lCurrentWidth, lWidthFactor, lCurrentHeight, lHeightFactor);
        return animationScale;
    }

    /*
    AnimationScale class helper for all scale action
     */
    private class AnimationScale  {
        public int width;
        public int height;
        public float scaledWidth;
        public float scaledHeight;

        public AnimationScale(int aWidth, float aScaledWidth, int aHeight, float aScaledHeight) {
            width = aWidth;
            scaledWidth = aScaledWidth;

            height = aHeight;
            scaledHeight = aScaledHeight;
        }
    }

    public static int getAlphaFromPercent(int aPercent) {
        float lPercentInFloat = (float) aPercent / 100;
        // 0 gives 0, 50 gives 127, 100 gives 255; the cast truncates.
        float alpha = (lPercentInFloat * 255);
        return (int) alpha;
    }
}
