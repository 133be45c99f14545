/*
 * Shows a yes/no dialog naming another installed app, found by package name, with its icon and
 * label when the package exists. Yes runs the copy-and-replace handler and No runs the copy-only
 * handler; both are run without a null check, so both must be given. The dialog is built and shown
 * within a single showDialog call, and only the context and package name are kept as state.
 */
package com.evvofen.android.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.android.page.R;

public class CopyDialog {
    private Context iContext;
    private String  iPackageName;

    public CopyDialog(Context aContext, String aPackageName) {
        iContext = aContext;
        iPackageName = aPackageName;
    }

    @SuppressLint("NewApi")
    public void showDialog(final Runnable aCopyAndReplaceHandler, final Runnable aCopyHandler) {
        PackageManager packageManager = iContext.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        // An unknown package is not treated as an error: the dialog falls back to a generic string
        // and shows no icon.
        try {
            ai = packageManager.getApplicationInfo(iPackageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        Drawable applicationIcon = null;
        String applicationName = iContext.getString(R.string.copy_dialog_pervious_app_meassege);
        if (ai != null) {
            applicationIcon = packageManager.getApplicationIcon(ai);
            applicationName = packageManager.getApplicationLabel(ai).toString();
        }

        AlertDialog.Builder alertDialogBuilder;

        // From API 11 the light holo theme is used; older devices get the default theme, and the
        // labels are made white below to suit it.
        if (Build.VERSION.SDK_INT >= 11)
            alertDialogBuilder = new AlertDialog.Builder(iContext, AlertDialog.THEME_HOLO_LIGHT);
        else
            alertDialogBuilder = new AlertDialog.Builder(iContext);

        LayoutInflater inflater = LayoutInflater.from(iContext);
        View headerView = inflater.inflate(R.layout.copy_dialog_layout, null);

        TextView lblAppName = ((TextView) headerView.findViewById(R.id.lblAppName));
        TextView lblMessage = ((TextView) headerView.findViewById(R.id.lblMessage));
        // The app name, or the fallback text, is shown as a question by adding a question mark.
        lblAppName.setText(applicationName + "?");

        if (Build.VERSION.SDK_INT < 11) {
            lblAppName.setTextColor(iContext.getResources().getColor(R.color.white));
            lblMessage.setTextColor(iContext.getResources().getColor(R.color.white));
        }

        ImageView imageApp = ((ImageView) headerView.findViewById(R.id.imagePreviousApp));
        // The icon is set as the view background; when no app is found, the layout's own image
        // stays.
        if (applicationIcon != null)
            imageApp.setBackgroundDrawable(applicationIcon);

        alertDialogBuilder.setView(headerView);

        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                aCopyAndReplaceHandler.run();
            }
        });

        // set negative button: No message
        alertDialogBuilder.setNegativeButton(R.string.btn_no_just_copy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                aCopyHandler.run();
            }
        });

        // Closing the dialog without pressing a button runs neither handler.
        AlertDialog iDlg = alertDialogBuilder.create();

        iDlg.show();

        // The buttons can be fetched only after show, which is why the colour is applied here;
        // null is still checked.
        Button btnPositive = iDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPositive != null)
            btnPositive.setTextColor(iContext.getResources().getColor(R.color.lbl_yes_btn_color_copy_dialog));
    }
}
