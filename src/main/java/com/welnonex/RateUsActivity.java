/*
 * Shows the rating dialog only when the launching intent has the boolean extra
 * "open-rate-us-dialog" set to true; otherwise the activity opens without setting any content.
 */
package com.welnonex;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvofen.android.internal.view.GingerRateDialog;

public class RateUsActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean lOpenDlg=getIntent().getBooleanExtra("open-rate-us-dialog",false);
        if (lOpenDlg) {
            showRateUsDialog();
        }
    }

    public void showRateUsDialog() {
        GingerRateDialog lDlg=new GingerRateDialog(this);
        // However the dialog is dismissed, the activity finishes with it.
        lDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              finish();
            }
        });
        lDlg.show();

    }
}
