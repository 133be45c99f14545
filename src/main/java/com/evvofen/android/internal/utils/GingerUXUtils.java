package com.evvofen.android.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evvofen.android.internal.R;

/**
 * The Class GingerUXUtils.
 */
public class GingerUXUtils {

    /** Logger tag. */
    private static final String TAG = GingerUXUtils.class.getSimpleName();

    /** The DB.g flag. */
    private static final boolean DBG = false;

    /** The Interface GingerDialogWithEditTextEvents. */
    public interface GingerDialogWithEditTextEvents {
        /**
         * Called with the edit-text dialog's text on OK, Enter or Done. It runs only if the text
         * passes Utils.hasContent, and while the dialog is still showing.
         */
        void onGingerDialogWithEditText(String input);
    }

    /**
     * Show ginger dialog.
     * 
     * @param aContext
     *            the context
     * @param aWindowToken
     *            the window token
     * @param aMessage
     *            the message
     * @param aOkButtonText
     *            the OK button
     * @param aShowLinkAddress
     *            the link
     */
    public static void showGingerDialog(final Context aContext, final IBinder aWindowToken, final String aMessage,
            final String aOkButtonText, final String aShowLinkAddress) {

        // Shorthand with no title and no OK callback, so the title row is hidden.
        showGingerDialog(aContext, aWindowToken, null, aMessage, aOkButtonText, aShowLinkAddress);
    }

    /**
     * Show ginger dialog.
     * 
     * @param aContext
     *            the context
     * @param aWindowToken
     *            the window token
     * @param aTitle
     *            the title
     * @param aMessage
     *            the message
     * @param aOkButtonText
     *            the OK button
     * @param aShowLinkAddress
     *            the link
     */
    public static void showGingerDialog(final Context aContext, final IBinder aWindowToken, final String aTitle,
            final String aMessage, final String aOkButtonText, final String aShowLinkAddress) {

        // Shorthand with no OK callback, so OK only dismisses.
        showGingerDialog(aContext, aWindowToken, aTitle, aMessage, aOkButtonText, aShowLinkAddress, null);
    }

    /**
     * Show ginger dialog.
     * 
     * @param aContext
     *            the context
     * @param aWindowToken
     *            the window token
     * @param aTitle
     *            the title
     * @param aMessage
     *            the message
     * @param aOkButtonText
     *            the OK button
     * @param aShowLinkAddress
     *            the link
     * @param aOnClick
     *            the function to call on ok button click
     */
    public static void showGingerDialog(final Context aContext, final IBinder aWindowToken, final String aTitle,
            final String aMessage, final String aOkButtonText, final String aShowLinkAddress, final Runnable aOnClick) {
        // The other overloads and the pre-Lollipop path of showDefaultDialog all end here.
        final Dialog dialog = new Dialog(aContext, R.style.Theme_CustomDialog);

        LayoutInflater inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.ginger_sdk_message_box, null);
        dialog.setContentView(contentView);

        // Neither the back key nor an outside touch closes it. Only OK or the link does, so
        // aOnClick can run only from OK.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ((TextView)contentView.findViewById(R.id.lblMessage)).setText(Html.fromHtml(aMessage));

        // aMessage was rendered as HTML above, so a literal '<' or '&' in it must be escaped. The
        // title below is set as plain text.
        if (Utils.hasContent(aTitle)) {
            ((TextView)contentView.findViewById(R.id.lblTitle)).setText(aTitle);// todo: find nice html for title, title is not nessesary anyway
            ((TextView)contentView.findViewById(R.id.lblTitle)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)contentView.findViewById(R.id.lblTitle)).setVisibility(View.GONE);
        }

        final TextView textView = (TextView)contentView.findViewById(R.id.lblLink);

        // Any text here becomes a tappable, underlined label. With none, the label is removed from
        // the layout.
        if (Utils.hasContent(aShowLinkAddress)) {
            textView.setText(aShowLinkAddress);
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // make link underlined. from API 16
            // and above you can just add android:autoLink="web" to the TextView xml
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closed before launching, so the dialog is gone whatever the target app does.
                    dialog.dismiss();

                    Intent browserIntent;

                    String link = textView.getText().toString();

                    // Text containing '@' is treated as an email address and gets a mailto:
                    // scheme. Anything else is parsed as given, so it must carry its own scheme
                    // such as https:.
                    if (link.contains("@")) {
                        browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("mailto:" + link));
                    } else {
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    }

                    // Needed because aContext need not be an Activity, and starting an activity
                    // from another context without a new task throws.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A failure, for instance no app able to handle the URI, is ignored. The
                    // dialog is already closed.
                    try {
                        aContext.startActivity(browserIntent);
                    } catch (Throwable t) {
                        // not that important if not-feasable
                    }

                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }

        Button btnOk = (Button)contentView.findViewById(R.id.btnOK);
        // Null keeps the button text from the layout.
        if (aOkButtonText != null) {
            btnOk.setText(aOkButtonText);
        }
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the callback can open another dialog.
                dialog.dismiss();

                if (aOnClick != null) {
                    aOnClick.run();
                }
            }
        });

        Window window = dialog.getWindow();

        // everything behind this window will be dimmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutParams params = window.getAttributes();

        // TODO: move consts to styles.xml
        // Dim the behind
        params.dimAmount = 0.5f;
        // Apply animation
        params.windowAnimations = R.style.PopupDialogAnimation;

        // With a token the dialog is attached to that window and keeps the theme's width. Without
        // one it is 75% of the default display width, truncated: 1080 px gives 810, and 1081 also
        // gives 810.
        if (aWindowToken != null) {
            params.token = aWindowToken;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            WindowManager wm = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // noinspection deprecation
            params.width = (int)(display.getWidth() * .75);
        }

        // getAttributes hands back the window's parameters. The changes above take effect only
        // through this call, which runs before show.
        window.setAttributes(params);

        // A show failure, such as an invalid window token, is logged and not rethrown, so the
        // caller gets no signal.
        try {
            dialog.show();
        } catch (Throwable t) {
            Log.e("GingerUXUtils", "GingerUXUtils Dialog Fail:", t);
        }
    }

    /**
     * Show default dialog.
     * 
     * @param aContext
     *            the context
     * @param aMessage
     *            the message
     */
    public static void showDefaultDialog(final Context aContext, final String aMessage) {

        // From Lollipop on, the support AlertDialog is used. It closes itself on the positive
        // button, so the empty listener only makes that button appear. Older versions go through
        // showGingerDialog without a token, which sizes it to 75% of the display and reads
        // aMessage as HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(aContext, R.style.AlertDialogCustom)
                    .setMessage(aMessage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface arg0, final int arg1) {
                        }
                    });

            try {
                alertDialogBuilder.show();
            } catch (Throwable t) {
                Log.e("GingerUXUtils", "GingerUXUtils Dialog Fail:", t);
            }
        } else {
            // Default OK text and no link.
            showGingerDialog(aContext, null, aMessage, null, null);
        }
    }

    /**
     * Show default dialog.
     * 
     * @param aContext
     *            the context
     * @param aTitle
     *            the title
     * @param aMessage
     *            the message
     */
    public static void showDefaultDialog(final Context aContext, final String aTitle, final String aMessage) {

        // Same version split as the single-message overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(aContext, R.style.AlertDialogCustom)
                    .setTitle(aTitle).setMessage(aMessage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface arg0, final int arg1) {
                        }
                    });

            try {
                alertDialogBuilder.show();
            } catch (Throwable t) {
                Log.e("GingerUXUtils", "GingerUXUtils Dialog Fail:", t);
            }
        } else {
            showGingerDialog(aContext, null, aTitle, aMessage, null, null);
        }
    }

    /**
     * Show ginger dialog with input edit text.
     * 
     * @param aContext
     *            the context
     * @param aWindowToken
     *            the window token
     * @param aTitle
     *            the title
     * @param aMessage
     *            the message
     * @param aDefaultValue
     *            the default value
     * @param aOkButtonText
     *            the OK button
     * @param aEvents
     *            the callback
     * @return the dialog
     */
    public static Dialog showGingerDialogWithEditText(final Context aContext, final IBinder aWindowToken, final String aTitle,
            final String aMessage, final String aDefaultValue, final String aOkButtonText,
            final GingerDialogWithEditTextEvents aEvents) {

        // aDefaultValue and aEvents must be non-null. The caret placement reads the default's
        // length, and every confirm path calls aEvents.
        final Dialog dialog = new Dialog(aContext, R.style.Theme_CustomDialog);

        LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.ginger_sdk_message_box_with_edit_text, null);
        dialog.setContentView(contentView);

        // Back and an outside touch close the dialog without calling aEvents.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        ((TextView)contentView.findViewById(R.id.lblTitle)).setText(Html.fromHtml(aTitle));
        ((TextView)contentView.findViewById(R.id.lblMessage)).setText(Html.fromHtml(aMessage));

        final EditText editText = (EditText)contentView.findViewById(R.id.txtInput);
        editText.setText(aDefaultValue);
        // this will set focus on the end of the string in the edit text.
        editText.setSelection(aDefaultValue.length());

        editText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for IME actions, so Enter arrives as a key event and Done as
                // actionId. Both confirm the same way OK does.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String input = v.getText().toString();
                    // Input failing Utils.hasContent leaves the dialog open and does not call
                    // aEvents.
                    if (Utils.hasContent(input)) {

                        aEvents.onGingerDialogWithEditText(input);
                        dialog.dismiss();
                    }
                }

                // Returning false lets the editor's own handling of the action run as well.
                return false;
            }
        });

        Button btnOk = (Button)contentView.findViewById(R.id.btnOK);
        if (aOkButtonText != null) {
            btnOk.setText(aOkButtonText);
        }
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String input = editText.getText().toString();
                if (Utils.hasContent(input)) {
                    aEvents.onGingerDialogWithEditText(input);
                    dialog.dismiss();
                }
            }
        });

        Window window = dialog.getWindow();

        // everything behind this window will be dimmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutParams params = window.getAttributes();
        // Dim the behind
        params.dimAmount = 0.5f;
        // Apply animation
        params.windowAnimations = R.style.PopupDialogAnimation;

        // Without a token no width is set here, unlike the other two dialogs.
        if (aWindowToken != null) {
            params.token = aWindowToken;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }

        window.setAttributes(params);

        // The keyboard is requested only once the dialog is showing, when the edit text is
        // attached and can take focus.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dlg) {
                Utils.showKeyboard(editText.getContext(), editText, true);
            }
        });

        // Not wrapped in a catch, so a show failure reaches the caller. The dialog is returned so
        // the caller can close it.
        dialog.show();
        return dialog;

    }

    /**
     * Show ginger dialog query.
     * 
     * @param aContext
     *            the context
     * @param aWindowToken
     *            the window token
     * @param aTitle
     *            the title
     * @param aMessage
     *            the message
     * @param aOkButtonText
     *            the OK button
     * @param aNoButtonText
     *            the No button
     * @param aShowLinkAddress
     *            the link address
     * @param aOnYesClick
     *            the on yes click
     * @param aOnNoClick
     *            the on no click
     */
    public static void showGingerDialogQuery(final Context aContext, final IBinder aWindowToken, final String aTitle,
            final String aMessage, final String aOkButtonText, final String aNoButtonText, final String aShowLinkAddress,
            final Runnable aOnYesClick, final Runnable aOnNoClick) {
        // Two-button query: OK runs aOnYesClick and No runs aOnNoClick, each after dismissing.
        // Back closes it without running either, and an outside touch does nothing.
        final Dialog dialog = new Dialog(aContext, R.style.Theme_CustomDialog);

        LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.ginger_sdk_message_box_query, null);
        dialog.setContentView(contentView);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        ((TextView)contentView.findViewById(R.id.lblMessage)).setText(Html.fromHtml(aMessage));

        if (Utils.hasContent(aTitle)) {
            ((TextView)contentView.findViewById(R.id.lblTitle)).setText(aTitle);
            ((TextView)contentView.findViewById(R.id.lblTitle)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)contentView.findViewById(R.id.lblTitle)).setVisibility(View.GONE);
        }

        final TextView textView = (TextView)contentView.findViewById(R.id.lblLink);
        if (Utils.hasContent(aShowLinkAddress)) {
            textView.setText(aShowLinkAddress);
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // make link underlined. from API 16
            // and above you can just add android:autoLink="web" to the TextView xml
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent browserIntent;

                    String link = textView.getText().toString();

                    if (link.contains("@")) {
                        browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("mailto:" + link));
                    } else {
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    }

                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        aContext.startActivity(browserIntent);
                    } catch (Throwable t) {
                        // not that important if not-feasable
                    }
                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }

        Button btnOk = (Button)contentView.findViewById(R.id.btnOK);
        if (aOkButtonText != null) {
            btnOk.setText(aOkButtonText);
        }
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (aOnYesClick != null) {
                    aOnYesClick.run();
                }
            }
        });

        Button btnNo = (Button)contentView.findViewById(R.id.btnNo);
        if (aNoButtonText != null) {
            btnNo.setText(aNoButtonText);
        }
        btnNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (aOnNoClick != null) {
                    aOnNoClick.run();
                }
            }
        });

        Window window = dialog.getWindow();

        // The dialog has no text field, so it is marked as not needing the input method and may be
        // placed above it.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // everything behind this window will be dimmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutParams params = window.getAttributes();

        // TODO: move consts to styles.xml
        // Dim the behind
        params.dimAmount = 0.5f;
        // Apply animation
        params.windowAnimations = R.style.PopupDialogAnimation;

        if (aWindowToken != null) {
            params.token = aWindowToken;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            WindowManager wm = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // noinspection deprecation
            params.width = (int)(display.getWidth() * .75);
        }

        window.setAttributes(params);

        // Not wrapped in a catch, unlike showGingerDialog.
        dialog.show();
    }


}
