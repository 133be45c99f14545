/*
 * Reuses one centered Toast across calls. When the application context matches the one the cached
 * toast was made with, the toast's text and duration are updated in place. Otherwise a new toast
 * is built, its view's focus listener is cleared and it is centered. The static fields are shared
 * by all callers, so the returned object may be one already handed out earlier. Nothing is shown
 * here; the caller must call show.
 */
package com.evvofen.android.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastCentered {
    /**
     * The cached toast. It is package-visible, so other classes in this package can read it or
     * replace it.
     */
    static Toast sCurrentToast = null;
    /**
     * Weakly holds the context that built the cached toast, and is used only to decide whether
     * that toast can be reused.
     */
    private static WeakReference<Context> sContext;

    //////////////////////////////////////
    //Static Methods
    //////////////////////////////////////

    @SuppressLint("ShowToast")
    public static Toast makeText(Context context, CharSequence text, int duration){
        context = context.getApplicationContext(); //Avoid context leak by using app context.
        // Makes sure sContext is non-null before sContext.get() is reached below.
        initWeakRefContext(context);
        if(sCurrentToast == null){
            sContext = new WeakReference<>(context);
            sCurrentToast = Toast.makeText(context,text,duration);
        }else if(context.equals(sContext.get())){
            sCurrentToast.setText(text);
            sCurrentToast.setDuration(duration);
            return sCurrentToast;
        }else
        {
            sContext = new WeakReference<>(context);
            sCurrentToast = Toast.makeText(context,text,duration);
        }

        setUpToast();
        return sCurrentToast;
    }

    @SuppressLint("ShowToast")
    public static Toast makeText(Context context, int resId, int duration){
        context = context.getApplicationContext(); //Avoid context leak by using app context.
        initWeakRefContext(context);

        if(sCurrentToast == null){
            sContext = new WeakReference<>(context);
            sCurrentToast = Toast.makeText(context,resId,duration);
        }else if(context.equals(sContext.get())){
            sCurrentToast.setText(resId);
            sCurrentToast.setDuration(duration);
            return sCurrentToast;
        }else
        {
            sContext = new WeakReference<>(context);
            sCurrentToast = Toast.makeText(context,resId,duration);
        }

        setUpToast();
        return sCurrentToast;

    }

    private static void initWeakRefContext(Context aContext) {
        if(sContext == null){
            sContext = new WeakReference<>(aContext);
        }
    }

    /**
     * Clears any focus listener on the toast's current view, sets that same view back on the
     * toast, and centers the toast with zero offsets.
     */
    private static void setUpToast(){
        View tempView = sCurrentToast.getView();
        tempView.setOnFocusChangeListener(null);
        sCurrentToast.setView(tempView);
        setItCentered(sCurrentToast);
    }

    private static void setItCentered(Toast retVal){
        retVal.setGravity(Gravity.CENTER, 0, 0);
    }
}
