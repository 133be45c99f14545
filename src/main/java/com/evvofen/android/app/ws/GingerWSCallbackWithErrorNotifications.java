/*
 * Base callback that answers any request failure with a long, centered toast reporting no internet
 * connection, whatever the exception. Subclasses supply the other callback methods.
 */
package com.evvofen.android.app.ws;

import android.content.Context;
import android.widget.Toast;

import renlevik.games.pong.R;

import com.evvofen.android.internal.lib.ws.GingerWSCallback;
import com.evvofen.android.internal.utils.ToastCentered;

public abstract class GingerWSCallbackWithErrorNotifications implements GingerWSCallback {

  // -----------
  // Members
  // -----------
  private Context iContext;


  // -----------
  // Functions
  // -----------
  public GingerWSCallbackWithErrorNotifications(Context aContext) {
    // Only the application context is kept. If the context is null, no toast is ever shown.
    if (aContext != null) iContext = aContext.getApplicationContext();
  }


  @Override
  public void onFailure(Throwable ex) {
    if (iContext != null) {
      ToastCentered.makeText(
        iContext,
        iContext.getString(R.string.toast_no_internet_connection),
        Toast.LENGTH_LONG)
        .show();
    }
  }



}
