/*
 * Collects feedback text and a sender address and sends them as URL-encoded JSON in the query
 * string of one HTTP GET. The send action lives in an extra toolbar when the layout has one, or
 * else in the options menu. In both cases its icon starts disabled, and a text watcher switches it
 * on once the body is non-empty. The address comes from a spinner of accounts from ContactsManager
 * plus "Anonymous", or from a text field that replaces the spinner when there are no accounts.
 * sendRequest builds the payload on a worker thread, reports the outcome by toast on the UI thread
 * and closes the screen on HTTP 200.
 */
package com.evvofen.android.app.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.wp.ContactsManager;
import com.evvofen.android.page.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SendFeedbackActivity extends AppCompatActivity {

    private EditText mailBody;
    private Spinner email;
    private ArrayList<String> deviceEmailAccounts;
    /**
     * Shown as a spinner choice and also checked in sendRequest, where it is replaced by a fixed
     * placeholder address.
     */
    private static final String ANONYMOUS = "Anonymous";
    /**
     * Added as a second spinner item only when there are no accounts; choosing it swaps the
     * spinner for a text field.
     */
    private static final String ENTER_YOUR_EMAIL = "Enter your e-mail";
    private MenuItem sendItem;
    private Toolbar additionalToolbar;
    /**
     * The encoded JSON is appended directly after the query parameter name.
     */
    private static final String URL = "https://www.feedback.example/contact/contactus.php?json=";
    /**
     * Rating from the intent extra "rate", default 0, written into the first line of the comments
     * field.
     */
    private int rate = 0;
    /**
     * Milliseconds; sendRequest uses this value for both the connect and read timeouts.
     */
    private static final int TIMEOUT_CONNECTION = 8000;
    private static final int TIMEOUT_SOCKET = 8000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(renlevik.games.pong.R.color.primary_color)));
        actionBar.setHomeAsUpIndicator(R.drawable.clear_btn_dark_primary);
        actionBar.setDisplayShowTitleEnabled(false);
        additionalToolbar = (Toolbar)findViewById(R.id.additional_toolbar);
        // With the extra toolbar, the send item is created here and the title stays hidden.
        // Without it, the title is shown in white and the send item is created in
        // onCreateOptionsMenu.
        if(additionalToolbar!=null) {
            additionalToolbar.inflateMenu(R.menu.feedback_menu);
            sendItem = additionalToolbar.getMenu().findItem(R.id.action_send);
            sendItem.setIcon(R.drawable.send_btn_light_disabled);

            additionalToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    boolean handled = false;
                    switch (item.getItemId()) {


                        case R.id.action_send:
                            // The item is disabled before sending so repeated taps do not start
                            // several threads. Only afterTextChanged enables it again, so after a
                            // failed send it stays off until the body is edited.
                            item.setEnabled(false);
                            sendRequest();
                            handled = true;
                            break;


                    }
                    return handled;
                }
            });
            actionBar.setDisplayShowTitleEnabled(false);
        }
        else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.feedback) + "</font>"));
        }
        deviceEmailAccounts = ContactsManager.getDeviceEmailGoogleAccounts(this);
        deviceEmailAccounts.add(ANONYMOUS);
        email = (Spinner) findViewById(R.id.user_email);
        // A size of 1 after adding Anonymous means ContactsManager returned no accounts; the list
        // then becomes ["Anonymous", "Enter your e-mail"].
        if(deviceEmailAccounts.size() == 1) {
            // No device accounts: offer a manual e-mail entry
            deviceEmailAccounts.add(ENTER_YOUR_EMAIL);
            email.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Position 1 is the manual-entry item. INVISIBLE hides the spinner and icon
                    // but keeps their space, and the text field takes their place with focus.
                    if (position == 1) {
                        EditText e = (EditText) findViewById(R.id.user_email_editext);
                        if (e != null) {
                            email.setVisibility(View.INVISIBLE);
                            View iv = findViewById(R.id.user_email_image);
                            if (iv != null) {
                                iv.setVisibility(View.INVISIBLE);
                            }
                            e.setVisibility(View.VISIBLE);
                            e.requestFocus();
                        }
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.email_pick_spinner_item, deviceEmailAccounts);
        email.setAdapter(dataAdapter);
        mailBody = (EditText) findViewById(R.id.mailBody);
        mailBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon set follows where the item lives: light icons on the extra toolbar,
                // dark ones in the action bar.
                sendItem.setEnabled(s.length()!=0);
                if(additionalToolbar!=null)
                    sendItem.setIcon(s.length()!=0?R.drawable.send_btn_light_primary:R.drawable.send_btn_light_disabled);
                else
                    sendItem.setIcon(s.length()!=0?R.drawable.send_btn_dark_primary:R.drawable.send_btn_dark_disabled);
            }
        });
        rate = getIntent().getIntExtra("rate",0);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        if(additionalToolbar==null) {
            getMenuInflater().inflate(R.menu.feedback_menu, menu);
            sendItem = menu.findItem(R.id.action_send);
            sendItem.setIcon(R.drawable.send_btn_dark_disabled);
            sendItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home and send count as handled here; any other item is passed to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_send:
                item.setEnabled(false);
                sendRequest();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    private void sendRequest() {
        // An empty body is rejected on the UI thread before any worker thread starts.
        if ((mailBody.getText() == null) || (mailBody.getText().length() == 0)) {
            Toast.makeText(this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
        }
        else {
            // The request runs on its own thread because Android forbids network access on the
            // main thread.
            new Thread() {
                @Override
                public void run() {
                    Utils.setThreadName(this);
                    JSONObject json = new JSONObject();
                    int timeout = TIMEOUT_CONNECTION;
                    HttpURLConnection urlConnection = null;
                    try {
                        json.put("f_name", "Android");
                        json.put("l_name", "User");
                        json.put("country", "country");
                        json.put("state", "state");
                        // The spinner value is used by default. If the text field is visible, its
                        // text is used instead, and empty text becomes Anonymous. Anonymous then
                        // maps to the placeholder address, so with no accounts and nothing typed
                        // the placeholder is sent.
                        String mailAddress = String.valueOf(email.getSelectedItem());
                        EditText e = (EditText) findViewById(R.id.user_email_editext);
                        if(e!=null && e.getVisibility()==View.VISIBLE){
                            mailAddress = e.getText().toString();
                            if(Utils.isEmpty(mailAddress)){
                                mailAddress = ANONYMOUS;
                            }
                        }
                        if(mailAddress.equals(ANONYMOUS)){
                            mailAddress = "anonymous@feedback.example";
                        }
                        json.put("email", mailAddress);
                        json.put("tel", "tel");
                        json.put("subject", "subject");
                        String appVersion = Pref.getPref().getAppVersion();
                        String deviceInfo = Build.MODEL;
                        String locale = Locale.getDefault().toString();
                        String androidVersion = String.valueOf(Build.VERSION.RELEASE);
                        // A header line comes first, followed by the user's text. For example,
                        // rate 4 gives "Rating: [4], Device Info: [model], Device Locale: [en_US],
                        // Android Version: [release], App Version: [version]".
                        String mailText = "Rating: [" + rate +
                                "], Device Info: [" + deviceInfo + "]" +
                                ", Device Locale: [" + locale + "]" +
                                ", Android Version: [" + androidVersion + "]" +
                                ", App Version: [" + appVersion + "]" + '\n' +
                                mailBody.getText();
                        json.put("comments", mailText);
                        // The whole JSON string is form-encoded, so braces, quotes and spaces are
                        // escaped and spaces become '+'.
                        String jsonString = convertURL(json.toString());
                        String aUrl = URL + jsonString;
                        URL url = new URL(aUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(timeout);
                        urlConnection.setReadTimeout(timeout);
                        urlConnection.connect();
                        // Only status 200 counts as success; any other code shows the status and
                        // message and leaves the screen open.
                        int statusCode = urlConnection.getResponseCode();
                        if (statusCode == 200) {
                            toastOnUIThread("Your feedback has been sent");
                            finish();
                        } else {
                            toastOnUIThread("Response status: " + statusCode + ": " + urlConnection.getResponseMessage());
                        }
                    } catch (Throwable e) {
                        toastOnUIThread("Error occured: " + e.getMessage());
                        Log.e(SendFeedbackActivity.class.getSimpleName(), "Error sending feedback", e);
                    } finally {
                        // The connection is released whether the request succeeded, got a non-200
                        // status or threw.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * Applies UTF-8 form encoding; if encoding throws, the stack trace is printed and null is
     * returned.
     */
    public static String convertURL(final String value) {

        String encoded = null;

        try {
            encoded = URLEncoder.encode(value,"UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Toasts must be made on the UI thread, so the worker thread routes every message through this
     * method.
     */
    private void toastOnUIThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendFeedbackActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
