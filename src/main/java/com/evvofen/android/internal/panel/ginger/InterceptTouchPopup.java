/*
 * A transparent popup window covers the screen from the top down to the keyboard with a full-width
 * FrameLayout, so taps above the keyboard land on it. A tap goes to the listener given to
 * setOnClickListener, or dismisses the popup when none is set. The height is the display height
 * minus the keyboard height from KeyboardWindowProps. It is set at construction and again whenever
 * the content view changes size. show places the window at the top left, and when the window token
 * is not ready it tries once more after a delay.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class InterceptTouchPopup extends PopupWindow{

    private static final String TAG = InterceptTouchPopup.class.getSimpleName();
    private static final boolean DBG = true;

    private Context iContext;

    private View.OnClickListener iOnClickListener;

    private InterceptTouchView iOutsideView;

    /**
     * Source of the keyboard height; it must be assigned before initWindowParams runs, since the
     * height calculation reads it.
     */
    private GameHostPanel.KeyboardWindowProps iKeyboardWindowProps;


    public InterceptTouchPopup(Context context ,GameHostPanel.KeyboardWindowProps aGameWindowProps)
    {
        super();

        iContext = context;
        iKeyboardWindowProps = aGameWindowProps;

        iOutsideView = new InterceptTouchView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iOutsideView.setLayoutParams(params);
        iOutsideView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View aView) {

                if (iOnClickListener != null)
                {
                    iOnClickListener.onClick(aView);
                }
                else{
                    dismiss();
                }
            }
        });

        initWindowParams();

        setContentView(iOutsideView);
    }


    /**
     * Narrows the return type to FrameLayout, so callers get the covering view as a ViewGroup
     * without casting.
     */
    @Override
    public FrameLayout getContentView()
    {
        return iOutsideView;
    }


    public void setOnClickListener(View.OnClickListener aListener)
    {
        iOnClickListener = aListener;
    }

    public void setBackgroundColor(int aColor)
    {
        iOutsideView.setBackgroundColor(aColor);
    }

    public void show(final View aViewWithToken)
    {
        show(aViewWithToken, 0);
    }

    public void show(final View aViewWithToken, final int animStyle)
    {
        if (aViewWithToken == null)
        {
            return;
        }
        // Zero keeps the current animation style; any other value replaces it before showing.
        if (animStyle != 0)
        {
            setAnimationStyle(animStyle);
        }
        try
        {
            // The y offset is the negative of the popup height, for example -1220 for a 1220 px
            // popup. initWindowParams disables clipping, which lets the window extend beyond the
            // screen bounds.
            showAtLocation(aViewWithToken, Gravity.TOP | Gravity.LEFT, 0, -getHeight());
        }
        catch (WindowManager.BadTokenException bte)
        {
            // window token not ready yet, try again after 250 millis
            iOutsideView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        showAtLocation(aViewWithToken, Gravity.TOP | Gravity.LEFT, 0, -getHeight());
                    }
                    catch (WindowManager.BadTokenException ignored)
                    {
                        // token still not ready, the popup is not shown
                    }
                }
            }, 250);
        }
    }


    private void initWindowParams()
    {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable, so key input and focus stay with the window behind; touchable, so the
        // covering view still receives taps.
        setFocusable(false);
        setTouchable(true);
        setClippingEnabled(false);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setWindowHeight();
    }

    private void setWindowHeight()
    {
        // Example: a 1920 px display with a 700 px keyboard gives a 1220 px popup, which ends
        // where the keyboard begins.
        setHeight(getWindowHeight() - iKeyboardWindowProps.getKeyboardHeight());
    }


    private int getWindowHeight()
    {
        final WindowManager windowManager = (WindowManager)iContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }


    /**
     * Recomputes the popup height on each size change, so a new display or keyboard height is
     * picked up once the view is laid out at a different size.
     */
    class InterceptTouchView extends FrameLayout
    {
        public InterceptTouchView(final Context context)
        {
            super(context);
        }

        @Override
        protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

            setWindowHeight();
        }
    }

}
