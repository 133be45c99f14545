/*
 * Shows a panel that fills its parent with one solid colour, gray until `setColor` is called.
 * `setColor` stores the colour and repaints the existing view when `iView` is non-null.
 * `onSaveState` writes the colour to the bundle under "color", and `onLoadState` reads it back
 * through `setColor`, so a restored colour reaches a live view too.
 */
package com.evvofen.android.internal.panel.samples;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvofen.android.internal.panel.Panel;

public class ColorPanelSample extends Panel {

    private int iColor = Color.GRAY;

    public ColorPanelSample(Context aContext) {
        super(aContext);
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {
        View view = new View(iContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setBackgroundColor(iColor);

        return view;
    }

    public void setColor(int aColor) {
        iColor = aColor;

        // Before a view exists only the field changes, and `onCreate` later paints the new view
        // with it.
        if (null != iView) {
            iView.setBackgroundColor(iColor);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        iView = null;
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putInt("color", iColor);
    }

    @Override
    public void onLoadState(Bundle savedInstanceState) {
        // If the bundle has no "color" entry, `getInt` returns 0, which is a fully transparent
        // colour.
        int color = savedInstanceState.getInt("color");
        setColor(color);
    }
}
