/*
 * Popup above a parent view that lists one app's actions as icon-and-title rows; a row click goes
 * to the owning candidate view's startAction. addActions builds the rows and records their app.
 * show then opens the popup, or closes it if it is already open for the same app, so a second load
 * of the same app toggles it. An outside touch schedules a delayed dismiss that is dropped if a
 * show came after the touch. While shown, a keyboard-hidden broadcast closes it without animation.
 * It also registers as component views provider "ActionBarPopup", reporting each row's screen
 * rectangle and title.
 */
package com.evvofen.android.internal.view.ab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.controller.KeyboardViewsProvider;
import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.ab.ActionBarApps.AppAction;

import java.util.ArrayList;
import java.util.List;

public class GingerActionsPopup extends PopupWindow implements View.OnClickListener,ComponentViewsProvider {
    public static final String TAG = GingerActionsPopup.class.getName();
    private static boolean DBG = false;
    private Context iContext;
    private ViewGroup popupView;
    private List<AppAction> iActionList;
    private ViewGroup actionsView;
    private GingerABCandidateView iGingerABCandidateView;
    private long lastDismissTime=0;
    /**
     * Starts at -1, so the delayed outside-touch dismiss is never blocked before the first show.
     */
    private long lastShowTime=-1;
    /**
     * Delay in ms before an outside touch actually dismisses the popup.
     */
    private final int POPUP_DISMISS_TIME=200;
    private String iLastApp = null;
    /**
     * Holds the getDimension result, which is in pixels. It is static, so each new instance
     * overwrites it.
     */
    public static int HEIGHT_IN_DP;
    /**
     * Set by addActions when the same app is loaded twice in a row; read and cleared by show.
     */
    private boolean iRemovePopupOnNextShow = false;
    
    @SuppressLint("NewApi")
    public GingerActionsPopup(Context aContext, GingerABCandidateView aGingerABCandidateView) {
        super(aContext);
        iContext = aContext;
        iGingerABCandidateView = aGingerABCandidateView;
        HEIGHT_IN_DP  = (int) aContext.getResources().getDimension(R.dimen.ab_actions_popup_height);
        LayoutInflater layoutInflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = (ViewGroup) layoutInflater.inflate(R.layout.ginger_sdk_actionbar_popup, null);
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(popupView);

        actionsView = (ViewGroup) popupView.findViewById(R.id.viewActionBarActions);
        setOutsideTouchable(true);
        setTouchable(true);
        
        actionsView = (ViewGroup) popupView.findViewById(R.id.viewActionBarActions);
        setTouchInterceptor(new View.OnTouchListener() {
            
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventConsumed = false;
                
                // Only touches outside the popup are consumed; touches inside reach the rows
                // normally.
                if (event.getAction()==MotionEvent.ACTION_OUTSIDE) {
                    iGingerABCandidateView.clickedOnApp=false;
                    if (DBG){
                        Log.d("ActionBar", "popup touch interception");
                    }
                    lastDismissTime=System.currentTimeMillis();
                    // The Handler binds to the current thread's looper, the one delivering this
                    // touch.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Example: an outside touch at t=1000 sets lastDismissTime=1000. If
                            // show runs at t=1100, before the run at 1200, then 1100 < 1000 is
                            // false and the popup stays. Without a newer show, icons are reset and
                            // the popup closes.
                            if (lastShowTime < lastDismissTime) {
                                iGingerABCandidateView.setAllIconsOffIfNotClickedOnApp();
                                dismiss();
                            }
                        }
                    }, POPUP_DISMISS_TIME);

                    eventConsumed = true;
                }
                
                return eventConsumed;
            }
        });
        KeyboardViewsProvider.getInstance().setComponentViewsProvider("ActionBarPopup", this);
    }
    
    public void addActions(String aAppActionTitle, List<AppAction> aActionsList) {
        if (aActionsList == null ||
            aActionsList.size() == 0) {

            // No actions
            return;
        }
        
        // After a dismiss iLastApp is null, so the flag is set only when this app matches the last
        // load since that dismiss. For example, loading "A" twice while shown makes the next show
        // close the popup.
        iRemovePopupOnNextShow = ((iLastApp != null) && iLastApp.equals(aAppActionTitle));
        iLastApp = aAppActionTitle;
        
        // Keeps the caller's list, not a copy, and rebuilds all rows from scratch.
        iActionList = aActionsList;
        actionsView.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i=0; i< iActionList.size(); i++) {
            AppAction appAction = iActionList.get(i);
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.ginger_sdk_actionbar_action, null);
            ImageView iconIV = (ImageView) linearLayout.findViewById(R.id.actionImage);
            Drawable icon = iContext.getResources().getDrawable(appAction.iconId);
            iconIV.setImageDrawable(icon);
            TextView titleTV = (TextView) linearLayout.findViewById(R.id.actionText);
            titleTV.setText(appAction.title);
            // The tag carries the row's AppAction so onClick can recover it.
            linearLayout.setTag(appAction);
            linearLayout.setOnClickListener(this);
            actionsView.addView(linearLayout);
        }
    }

    public void show(boolean aShow, View aParentView, int aWidth, int aHeight) {
        if (DBG) Log.d("ActionBar", "show popup: " +aShow);

        // This toggle branch comes before aShow, so an open, flagged popup closes even when aShow
        // is true.
        if (   isShowing() &&
               iRemovePopupOnNextShow ) {
            iRemovePopupOnNextShow = false;
            dismiss();
        
        } else if (!aShow) { 
            dismiss();
        } else {
            lastShowTime=System.currentTimeMillis();
            int height = HEIGHT_IN_DP;
            setHeight(height);
            setWidth(aWidth);
            setOutsideTouchable(true);
            setAnimationStyle(R.style.PopupActionbarAnimation);
            
            try {
                Utils.fixPopupsDefaultProperties(this);
                // Negative y moves the popup its own height above the top of the parent's window,
                // at x 0.
                showAtLocation(aParentView, Gravity.TOP|Gravity.LEFT, 0, -height);
            } catch (Exception e) {
                // On failure the receiver is not registered, since this return skips that step.
                return;
            }
            
            // Paired with the unregister in dismiss.
            BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);
        }
    }
    
    BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            removeWithoutAnimation();
        }
    };
    
    /**
     * Clears the toggle flag and sets style 0 for an instant close. The style stays 0 until the
     * next show sets the animation again.
     */
    public void removeWithoutAnimation() {
        if (DBG) Log.e("ActionBar", "removeWithoutAnimation");
        iRemovePopupOnNextShow = false;
        setAnimationStyle(0);
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View aView) {
        // Only views with an AppAction tag, set in addActions, start an action.
        AppAction appAction = (AppAction) aView.getTag();
        if (appAction != null) {
            iGingerABCandidateView.startAction(appAction);
        }
    }
    
    /*
     * remove our listener BroadcastReceiver
     */
    @Override
    public void dismiss() {
        // Clearing iLastApp here means the load after any dismiss never sets the toggle flag. The
        // receiver is unregistered even when the popup is not showing.
        iLastApp = null;
        BroadcastUtils.unregisterLocal(iContext, onBackBroadcastReceiver);
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public List<ViewRef> getComponentViews() {
        // One ViewRef per row in display order, with the row index as its position.
        List<ViewRef> componentsViews = new ArrayList<>();
        // Here popup in action bar extract action views
        for (int i=0; i<actionsView.getChildCount(); i++) {
            componentsViews.add(getViewRefFromAction(actionsView.getChildAt(i), i));
        }
        return componentsViews;
    }

    @Override
    public boolean isActive() {
        return isShowing();
    }

    private ViewRef getViewRefFromAction(View action, int gStateListPosition) {
        int[] xyLocation = new int[2];
        action.getLocationOnScreen(xyLocation);
        // Screen coordinates: a 120x80 row at (40,900) gives Rect(40,900,160,980).
        Rect rect = new Rect(xyLocation[0], xyLocation[1], xyLocation[0] + action.getWidth(), xyLocation[1] + action.getHeight());
        TextView titleTV = (TextView) action.findViewById(R.id.actionText);
        String title = titleTV.getText().toString();
        int idx = -1;
        return new ViewRef(rect, gStateListPosition, title, idx, -1, -1, null);
    }
}
