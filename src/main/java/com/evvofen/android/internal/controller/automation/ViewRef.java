/*
 * Holds a reference to a UI element for automation: its on-screen rectangle plus an optional
 * index, text, id, resource ids and object, all public and mutable. The factory methods build one
 * from a live View. They measure its screen position and size, shift the rectangle by an optional
 * offset, and fill the rest with index -1, null text and object, and zero resource ids.
 */
package com.evvofen.android.internal.controller.automation;

import android.graphics.Rect;
import android.view.View;

/**
 * Proposal class to define different type of items (resource id, View object, index etc.)
 */
public class ViewRef {

    public Rect    rect;
    public int     index;
    public String  text;
    public int     id;
    public int     stringResId;
    public int     imageResId;
    public Object  viewObject;

    public ViewRef(Rect aRect) {
        this.rect = aRect;
    }

    public ViewRef(Rect aRect,
                   int aIndex,
                   String aText,
                   int aId,
                   int aStringResId,
                   int aImageResId,
                   Object aViewObject) {
        this.rect = aRect;
        this.index = aIndex;
        this.text = aText;
        this.id = aId;
        this.stringResId = aStringResId;
        this.imageResId = aImageResId;
        this.viewObject = aViewObject;
    }

    public static ViewRef fromView(View aView, int aId) {
        return fromViewWithOffset(aView, aId, 0, 0);
    }

    public static ViewRef fromViewWithOffset(View aView, int aId, int aX, int aY) {
        Rect rect = getLocationOnScreenFromView(aView);
        // Offset moves all four edges, so the size is kept; a view at (10,20)-(110,70) with offset
        // (5,-5) becomes (15,15)-(115,65).
        rect.offset(aX, aY);

        return new ViewRef(
                rect,   // view location
                -1,     // index
                null,   // text
                aId,    // id
                0, 0,   // resources
                null);  // object
    }

    public static Rect getLocationOnScreenFromView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom are the screen origin plus width and height, which stay 0 until the
        // view has been laid out.
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect;
    }
}
