package com.evvofen.android.internal.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvofen.android.internal.panel.ginger.objects.CustomViewProgressBar;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

/**
 * Base for a panel with four lifecycle states: init, created, started and resumed. The do* methods
 * move one step at a time. They call the matching on* hook only when that step is taken.
 */
public abstract class Panel {
    private static final String TAG = "PanelView";

    private static final boolean DBG = false;

    private Drawable iIcon;
    private Drawable[] iIconSet;
    private int iIconSetIndex = -1;
    private String iName;
    private String iId;
    private Panel iParent;
    private LayoutInflater iLayoutInflater;

    /**
     * setPanelState and the is* checks rely on these values being consecutive and ascending.
     */
    protected int STATE_INIT = 0;
    protected int STATE_CREATED = 1;
    protected int STATE_STARTED = 2;
    protected int STATE_RESUMED = 3;
    int iPanelState = STATE_INIT;
    private int iCreationCount;
    protected View iView;
    protected Context iContext;

    public Panel(Context aContext) {
        if (aContext == null) {
            throw new IllegalArgumentException("Unable to create Panel object if aContext is null!");
        }
        iContext = aContext;
    }

    public void onScrolledByClickOnParentPanelGroup(int indexInPanelGroup) {

    }

    /**
     * Moves the panel to STATE_CREATED and creates its view.
     * The saved state, if given, is loaded after the view is created.
     * 
     * @param savedInstanceState
     */
    public void doCreate(Bundle savedInstanceState) {
        if (setPanelState(STATE_CREATED, true)) {
            // The view is stored before onLoadState runs, so loading saved state can already use
            // getView().
            iView = onCreate(savedInstanceState);
            iCreationCount++;
            if (savedInstanceState != null) {
                onLoadState(savedInstanceState);
            }
        }
    }

    /**
     * Start the panel which moves it to STATE_STARTED
     */
    public void doStart() {
        if (setPanelState(STATE_STARTED, true)) {
            onStart();
        }
    }

    /**
     * Moves the panel to STATE_RESUMED and calls onResume().
     */
    public void doResume() {
        if (setPanelState(STATE_RESUMED, true)) {
            onResume();
        }
    }

    /**
     * Moves the panel back to STATE_STARTED and calls onPause().
     */
    public void doPause() {
        if (setPanelState(STATE_STARTED, false)) {
            onPause();
        }
    }

    /**
     * Moves the panel back to STATE_CREATED and calls onStop().
     */
    public void doStop() {
        if (setPanelState(STATE_CREATED, false)) {
            onStop();
        }
    }

    /**
     * Moves the panel back to STATE_INIT, calls onDestroy() and drops the view.
     */
    public void doDestroy() {
        if (setPanelState(STATE_INIT, false)) {
            onDestroy();
            iView = null;
        }
    }

    /**
     * Get current state
     * 
     * @return current state
     */
    protected int getPanelState() {
        return iPanelState;
    }

    /**
     * Get the number of times the panel has been created.
     * The count remains when the panel returns to STATE_INIT.
     * 
     * @return
     */
    protected int getCreationCount() {
        return iCreationCount;
    }

    public Panel getParent() {
        return iParent;
    }

    protected void setParent(Panel aParent) {
        this.iParent = aParent;
    }

    /**
     * @return true if resumed, and false if not
     */
    public boolean isResumed() {
        return iPanelState >= STATE_RESUMED;
    }

    /**
     * @return true if at least started, and false if not
     */
    public boolean isStarted() {
        return iPanelState >= STATE_STARTED;
    }

    public boolean isCreated() {
        return iPanelState >= STATE_CREATED;
    }

    public boolean isDestroied() {
        return iPanelState == STATE_INIT;
    }

    public String getName() {
        return iName != null ? iName : getClass().getSimpleName();
    }

    public String getId() {
        return iId != null ? iId : getClass().getName();
    }

    public void setName(String aName) {
        iName = aName;
    }

    public void setId(String aId) {
        iId = aId;
    }

    public void setIcon(Drawable aDrawable) {
        iIcon = aDrawable;
    }

    public void setIconSet(Drawable[] aDrawables) {
        iIconSet = aDrawables;
    }

    public void setIconSetIndex(int aIndex) {
        iIconSetIndex = aIndex;
    }

    public Drawable getIcon() {
        // The set entry is used only when the index falls inside the set. For example, index 2
        // with a set of two drawables falls back to iIcon.
        return iIconSetIndex > -1 && iIconSet != null && iIconSetIndex < iIconSet.length ? iIconSet[iIconSetIndex]
                : iIcon;
    }

    public View getView() {
        return iView;
    }

    protected String getString(int resId) {
        return iContext.getString(resId);
    }

    protected Object getSystemService(String name) {
        return iContext.getSystemService(name);
    }

    protected LayoutInflater getLayoutInflater() {
        // Looked up once and then cached for the life of the panel.
        if (iLayoutInflater == null) {
            iLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return iLayoutInflater;
    }

    public abstract void onStart();

    public void onStop() {
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract View onCreate(Bundle savedInstanceState);

    public abstract void onDestroy();

    public abstract void onSaveState(Bundle outState);

    public abstract void onLoadState(Bundle savedInstanceState);

    //** help functions

    /**
     * Set new PanelState, one step up or down from the current one.
     * - This is where panel State is changed and this method is called
     * only from doCreate, doStart, doResume, doPause, doStop and doDestoy
     */
    private boolean setPanelState(int aNewState, boolean aUp) {
        boolean res = false;
        // Accepts only a single step in the given direction. For example, doResume from
        // STATE_CREATED returns false and skips onResume, and a second doStart call does nothing.
        if (aUp && iPanelState + 1 == aNewState || !aUp && iPanelState - 1 == aNewState) {
            iPanelState = aNewState;
            res = true;
        }
        return res;
    }

    /**
     * @return the name of the current state
     */
    protected String getPanelStateAsString() {
        return getPanelStateAsString(iPanelState);
    }

    /**
     * @param aState panel state
     * @return the name of the given state
     */
    private String getPanelStateAsString(int aState) {
        // Any value other than the four states gives "InvalidState!".
        return aState == STATE_INIT ? "Init" : aState == STATE_CREATED ? "Create" : aState == STATE_STARTED ? "Start"
                : aState == STATE_RESUMED ? "Resume" : "InvalidState!";
    }

    protected View addLoaderToView(View aAboveView) {
        // create container
        int indexInParent = ViewUtils.getChildIndex(aAboveView);
        ViewGroup parent = null;
        if (indexInParent != -1) {
            // A view can have only one parent, so it is detached before the frame wraps it.
            parent = (ViewGroup) aAboveView.getParent();
            // remove a view from original parent so it can be added to new one
            parent.removeView(aAboveView);
        }
        // create new frame and wrap a view
        FrameLayout frame = ViewUtils.wrapWithParent(aAboveView, false);

        // create loader
        CustomViewProgressBar loader = new CustomViewProgressBar(iContext);
        // The loader is 50 dp, scaled by 1.5 on large tablets. At a density of 2 that is 100 px,
        // then 150 px. The compound assignment truncates back to int.
        int size = Utils.getPixelsFromDps(iContext, 50.0F);
        if (Utils.isTabletLarge(iContext)) {
            size *= 1.5;
        }

        // set loader size
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // and gravity
        params.gravity = Gravity.CENTER;
        // The loader starts hidden, and the caller decides when to show the returned loader.
        loader.setLayoutParams(params);

        // add loader to frame
        loader.setVisibility(View.INVISIBLE);
        frame.addView(loader);

        if (parent != null) {
            // The frame takes the wrapped view's old slot, keeping its place among its siblings.
            // When the view had no parent, the frame is left unattached.
            parent.addView(frame, indexInParent);
        }
        return loader;
    }

    protected SharedPreferences getPanelSharedPreferences() {
        // The file name is "<id>-<name>". These default to the class name and simple name, so
        // setId or setName changes which file is read.
        String tableName = String.format("%s-%s", getId(), getName());
        return iContext.getSharedPreferences(tableName, Context.MODE_PRIVATE);
    }

    protected void post(Runnable action) {
        // Without a view, the action goes to Utils.post instead of the view's own queue.
        if (iView == null) {
            Utils.post(action);
        } else {
            iView.post(action);
        }
    }

    protected void postDelayed(Runnable action, int delayMillis) {
        if (iView == null) {
            Utils.postDelayed(action, delayMillis);
        } else {
            iView.postDelayed(action, delayMillis);
        }
    }
}
