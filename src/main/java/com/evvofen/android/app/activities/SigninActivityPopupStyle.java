/*
 * Shows the sign-in screen in popup form, choosing the window style before the superclass onCreate
 * runs. Large tablets get a dialog theme, no title and a specific layout, while other devices get
 * a full-screen AppCompat theme without an action bar. It marks isPopup, returns an empty title,
 * and delays showing the keyboard until the field has been posted.
 */
package com.evvofen.android.app.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.facebook.R;
import com.evvofen.android.internal.utils.Utils;

public class SigninActivityPopupStyle extends SigninActivity
{
    private static final String TAG = SigninActivityPopupStyle.class.getSimpleName();
    private static final boolean DBG = false;


    /**
     * Theme and window feature calls take effect only before content is set, so they and the
     * contentViewToLoad and isPopup fields are all set before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (!Utils.isTabletLarge(this))
        {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        }
        else
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(com.evvofen.android.page.R.style.Theme_MyDialog);
            contentViewToLoad = com.evvofen.android.page.R.layout.activity_signin;
        }
        isPopup = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getScreenTitle() {
        return "";
    }



    @Override
    protected void showKeyboard(final EditText aEditText)
    {
        // Clears the flag that keeps this window from interacting with the input method. The base
        // showKeyboard is then posted to run after the field's pending work.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        aEditText.post(new Runnable()
        {
            @Override
            public void run()
            {
                SigninActivityPopupStyle.super.showKeyboard(aEditText);
            }
        });
    }

}
