package org.draterio.pckeyboard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * ImeHost's part of the system's window focus: a screen of the app that comes to the front takes the
 * focus from the field, and the system hides the keyboard; once that screen is stopped or destroyed
 * with no other come to the front after it, the field has the focus again: the input starts on it
 * again and the keyboard shows.
 */
final class FieldFocus implements Application.ActivityLifecycleCallbacks {

    private final ImeHost iHost;
    /** The app's screen in front of the field, or null. */
    private Activity iFront;

    FieldFocus(ImeHost aHost) {
        iHost = aHost;
    }

    @Override
    public void onActivityResumed(Activity aActivity) {
        if (aActivity != iHost.activity) {
            if (iFront == null) {
                iHost.hide();
            }
            iFront = aActivity;
        }
    }

    @Override
    public void onActivityStopped(Activity aActivity) {
        back(aActivity);
    }

    @Override
    public void onActivityDestroyed(Activity aActivity) {
        back(aActivity);
    }

    private void back(Activity aActivity) {
        if (aActivity == iFront) {
            iFront = null;
            iHost.startInput();
        }
    }

    @Override
    public void onActivityCreated(Activity aActivity, Bundle aState) {
    }

    @Override
    public void onActivityStarted(Activity aActivity) {
    }

    @Override
    public void onActivityPaused(Activity aActivity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity aActivity, Bundle aState) {
    }
}
