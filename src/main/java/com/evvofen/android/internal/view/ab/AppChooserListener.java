/*
 * Callbacks for an app chooser: an app is chosen with a remember flag, a choice is cancelled, or a
 * selected app title is reported.
 */
package com.evvofen.android.internal.view.ab;

public interface AppChooserListener {
    public void appChosen(String aFromApp, String aToApp, boolean aRememberChoice);
    public void onCancel(String aLastApp, String aExpectedToActivate);
    public void onGetAppChosen(String selectedActionAppTitle, String aLastApp);
}
