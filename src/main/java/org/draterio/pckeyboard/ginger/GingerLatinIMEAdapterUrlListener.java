/*
 * Handles the result of a remote web dialog request for the adapter: success does nothing, and
 * failure opens the stored address in a browser with the adapter's context as a fallback.
 */
package org.draterio.pckeyboard.ginger;

import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.webdialog.WebDialogServiceConnector;

class GingerLatinIMEAdapterUrlListener implements WebDialogServiceConnector.RemoteServiceResultListener {

    final GingerLatinIMEAdapter adapter;
    final String aUrl;

    GingerLatinIMEAdapterUrlListener(GingerLatinIMEAdapter aAdapter, String aUrlValue) {
        this.adapter = aAdapter;
        aUrl = aUrlValue;
    }

    @Override
    public void onSuccess(Object aReturnedData) {
    }

    @Override
    public void onFailure(String aMessage) {
        Utils.openWebUrl(adapter.getContext(), aUrl);
    }
} // class GingerLatinIMEAdapterUrlListener
