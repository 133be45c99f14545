/*
 * Callback that runs a custom action from its title, a Context and an Intent.
 */
package com.evvofen.android.internal.view.ab;

import android.content.Context;
import android.content.Intent;

public interface AppCustomAction {
    public void startCustomAction(String aTitle, Context aContext, Intent aIntent);
}
