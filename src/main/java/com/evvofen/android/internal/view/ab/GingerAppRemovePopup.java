/*
 * Small popup centered above a parent view that offers removing an app. A tap on its content calls
 * the candidate view's onRemoveAppClick and closes the popup, and a touch outside just closes it.
 * Every close through hide also turns all icons off on the candidate view. The content is measured
 * once in the constructor, and show uses those sizes for height and centering.
 */
package com.evvofen.android.internal.view.ab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;

public class GingerAppRemovePopup extends PopupWindow implements View.OnClickListener {
    public static final String TAG = GingerAppRemovePopup.class.getName();
    private static boolean DBG = false;
    private Context iContext;
    private View contentView;
    private GingerABCandidateView iGingerABCandidateView;
    
    public GingerAppRemovePopup(Context aContext, GingerABCandidateView aGingerABCandidateView) {
        super(aContext);
        iContext = aContext;
        iGingerABCandidateView = aGingerABCandidateView;
        LayoutInflater inflater = LayoutInflater.from(aContext);
        View view = inflater.inflate(R.layout.remove_popup_layout, null);
        // A spec of 0 is MeasureSpec.UNSPECIFIED, so the view takes its natural size; show relies
        // on these measured values.
        view.measure(0, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GingerAppRemovePopup.this.iGingerABCandidateView.onRemoveAppClick();
                hide(false);
            }
        });
        setTouchInterceptor(new View.OnTouchListener() {
            
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventConsumed = false;
                
                if (event.getAction()==MotionEvent.ACTION_OUTSIDE) {
                    hide(false);
                    eventConsumed = true;
                }
                
                return eventConsumed;
            }
        });

        contentView = view;
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);
        setOutsideTouchable(true);
        setTouchable(true);
    }
    
    public void show(View aParentView) {
        // Already open: returns without moving the popup.
        if (isShowing()) {
            return;
        }
        
        int height = contentView.getMeasuredHeight();
        setAnimationStyle(R.style.PopupActionbarAnimation);
        int arr[]={0,0};
        aParentView.getLocationInWindow(arr);
        setHeight(height);
        setWidth(LayoutParams.WRAP_CONTENT);
        int width = contentView.getMeasuredWidth();
        // center the popup horizontally above the parent view
        int parentX = arr[0] + aParentView.getWidth()/2;
        // Example: a parent at window x=100 with width 200 has its center at 200; a popup 80 wide
        // gets x=160.
        int x = parentX - width/2;
        try {
            Utils.fixPopupsDefaultProperties(this);
            // Negative y puts the popup its own height above the top of the parent's window.
            showAtLocation(aParentView, Gravity.TOP|Gravity.LEFT, x, -height);
        } catch (Exception e) {}
    }
    
    /**
     * Acts only while showing, so setAllIconsOff runs once per close. With aNoAnimation the style
     * drops to 0 until the next show sets it again.
     */
    public void hide(boolean aNoAnimation) {
        if (isShowing()) {
            if (aNoAnimation) {
                setAnimationStyle(0);
            }
            dismiss();
            iGingerABCandidateView.setAllIconsOff();
        }
    } 
    
    @Override
    public void onClick(View view) {
        iGingerABCandidateView.onRemoveAppClick();
    }

}
