/*
 * Shows an in-app message popup with a title, a subtitle, a reward image and up to two action
 * buttons. onCreate fills the title fields and the iButtons list, from a JSON "payload" extra or,
 * when that is absent, from the query parameters of a "dataUri" extra. setLayout then binds text
 * and listeners, and loadImage fetches the image asynchronously. A button click opens a share
 * sheet or a URL, reports usage events and closes through finish(String). onDestroy reports a
 * "Cancel" outcome only when no close path has reported one already.
 */
package com.evvofen.android.app.activities;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import renlevik.games.pong.R;

import com.crashlytics.android.Crashlytics;
import com.evvofen.android.app.ui.GingerBaseActivity;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.UriFromFileProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchBeamIAMActivity extends GingerBaseActivity implements View.OnClickListener {
    private final String TAG = TouchBeamIAMActivity.class.getSimpleName();
    /**
     * Set once a button whose label contains "share" is bound; with openStoreOnShareClick it
     * decides whether onDestroy shows the free-theme toast.
     */
    private boolean freeThemeWaiting = false;
    /**
     * Starts true and is changed only by initStoreGetOpenFlag, using the first button's
     * "open_store" value.
     */
    private boolean openStoreOnShareClick = true;
    private TextView lblTitle;
    private TextView lblSubTitle;
    private ImageView imageReward;
    private Button btnPrimary;
    private Button btnSecondary;
    /**
     * Kept so that onDestroy can recycle the loaded bitmap and getUri can attach it to a share.
     */
    private BitmapDrawable imageBitmap;
    /**
     * Set in onDestroy so that an image callback arriving later recycles its bitmap instead of
     * touching the released imageReward.
     */
    private boolean isFinished;
    private String iCampName;
    /**
     * True once this popup's outcome has been sent to BIEvents; it stops onDestroy from adding a
     * second report.
     */
    private boolean sendOpenInAppMessage;

    String title;
    String subTitle;
    String imageUrl;
    String campaignId;
    /**
     * Holds zero, one or two entries in order: the first is bound to btnPrimary, and a second,
     * bound to btnSecondary, is added only when a first exists.
     */
    List<ActionButton> iButtons = new ArrayList<ActionButton>();

    /**
     * Pairs a label and an action string with the view that shows them; the action becomes the
     * view's tag, which onClick reads back.
     */
    class ActionButton {
        public String text;
        public String link;
        public Button button;

        public ActionButton(String text, String link, Button button) {
            this.text = text;
            this.link = link;
            this.button = button;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-down entry animation; onPause sets the matching slide-up exit.
        overridePendingTransition(R.anim.ginger_sdk_slide_down_in, com.evvofen.android.page.R.anim.no_animation);
        setContentView(com.evvofen.android.page.R.layout.touch_beam_popup_layout);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblSubTitle = (TextView) findViewById(com.evvofen.android.page.R.id.lblSubTitle);
        imageReward = (ImageView) findViewById(com.evvofen.android.page.R.id.imageReward);
        btnPrimary = (Button) findViewById(com.evvofen.android.page.R.id.btnPrimary);
        btnSecondary = (Button) findViewById(com.evvofen.android.page.R.id.btnSecondary);


        // Both buttons start hidden and setButtonTextAndData reveals only those that have parsed
        // data, so a message without buttons shows only the close control.
        btnPrimary.setVisibility(View.GONE);
        btnSecondary.setVisibility(View.GONE);

        // get Intent data
        iCampName = getIntent().getStringExtra("campaign_name");
        // A missing campaign name becomes empty, so the BI reports receive "" rather than null.
        if (iCampName == null)
            iCampName = "";
        // The JSON payload takes priority and the URL is parsed only when there is no payload
        // extra; a payload that is not valid JSON throws instead of falling back.
        if (!getDataFromPayload()) {
            getDataFromUrl();
        }

        // Must run after the data is loaded, because setLayout binds the title, the subtitle and
        // the iButtons filled above.
        setLayout();
        loadImage();

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(com.evvofen.android.page.R.anim.no_animation, R.anim.ginger_sdk_slide_up_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The toast appears only when a share button was shown and the store-on-share flag is
        // still on.
        if (freeThemeWaiting && openStoreOnShareClick) {
            ToastCentered.makeText(TouchBeamIAMActivity.this, "Get your free theme in the store", Toast.LENGTH_SHORT).show();
        }
        isFinished = true;
        // The drawable is detached before its bitmap is recycled, so the view is not left holding
        // a recycled bitmap.
        imageReward.setImageDrawable(null);
        imageReward = null;

        if (imageBitmap != null && !imageBitmap.getBitmap().isRecycled())
            imageBitmap.getBitmap().recycle();

        // A close by system back, or by any route other than finish(String), arrives here
        // unreported and is logged as a cancel.
        if (!sendOpenInAppMessage) {
            BIEvents.sendOpenInAppMessage(title, "Cancel", null, iCampName);
            sendOpenInAppMessage = true;
        }
    }

    /**
     * Both buttons share this activity as their listener; onClick tells them apart by their tag.
     */
    private void setLayout() {
        setImageviewSize();
        lblTitle.setText(title);
        lblSubTitle.setText(subTitle);

        btnPrimary.setOnClickListener(this);
        btnSecondary.setOnClickListener(this);
        findViewById(com.evvofen.android.page.R.id.button_close_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish("Cancel");
            }
        });

        for (ActionButton button : iButtons) {
            setButtonTextAndData(button);
        }
    }

    private void setImageviewSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams l = imageReward.getLayoutParams();
        l.width = width;
        // The image fills the screen width, with height at 0.606 of it: a width of 1080 px gives
        // (int) 654.48 = 654 px.
        l.height = (int) (l.width * .606); // constant scale
        imageReward.setLayoutParams(l);
    }

    private void setButtonTextAndData(ActionButton aActionButton) {
        String text = aActionButton.text;
        String action = aActionButton.link;
        Button aButton = aActionButton.button;
        aButton.setText(text);
        aButton.setTag(action);
        aButton.setVisibility(View.VISIBLE);
        // A label containing "share" in any case gets the share background and marks
        // freeThemeWaiting; the widening below then does not apply.
        if (text.toLowerCase().contains("share")) {
            ViewUtils.setBackground(aButton, getResources().getDrawable(com.evvofen.android.page.R.drawable.touch_beam_btn_share));
            freeThemeWaiting = true;
        } else if (iButtons.size() == 1) {
            if ((text.length() >= 8) || (text.split(" ").length > 1)) {
                ViewGroup.LayoutParams layoutParams = aButton.getLayoutParams();
                layoutParams.width = (int) (layoutParams.width * 1.6);
                aButton.requestLayout();
            }
        }
    }

    /**
     * Returns true whenever a payload extra exists, even if its keys are missing; optString yields
     * "" for absent keys, so the fields become empty rather than null.
     */
    private boolean getDataFromPayload() {
        String payload = getIntent().getStringExtra("payload");
        if (payload != null) {
            try {
                JSONObject iPayloadJson = new JSONObject(payload);
                title = iPayloadJson.optString("title");
                subTitle = iPayloadJson.optString("sub_title");
                imageUrl = iPayloadJson.optString("image_url");
                campaignId = iPayloadJson.optString("campaign_id","");
                String button0Text = iPayloadJson.optString("button0text");
                String button0Action = iPayloadJson.optString("button0action");
                String button1Text = iPayloadJson.optString("button1text");
                String button1Action = iPayloadJson.optString("button1action");
                if (Utils.hasContent(button0Text) && Utils.hasContent(button0Action)) {
                    iButtons.add(new ActionButton(button0Text, button0Action, btnPrimary));
                }
                // The second button is accepted only after the first, so btnSecondary is never
                // shown without btnPrimary.
                if (!iButtons.isEmpty() && Utils.hasContent(button1Text) && Utils.hasContent(button1Action)) {
                    iButtons.add(new ActionButton(button1Text, button1Action, btnSecondary));
                }
                // Only the first button's action is checked for the open_store flag.
                if (iButtons.size() > 0) {
                    initStoreGetOpenFlag(iButtons.get(0));
                }
                return true;
            } catch (JSONException e) {
                throw new RuntimeException("Unable to parse IAM payload", e);
            }
        }
        return false;
    }

    /**
     * Requires the "dataUri" extra; query parameters that are missing leave the matching fields
     * null.
     */
    private void getDataFromUrl() {
        // Every "%" is escaped as "%25" so that getQueryParameter's decoding returns percent signs
        // literally: "Save%2050" comes back as "Save%2050", not "Save 50".
        Uri uri = Uri.parse(getIntent().getStringExtra("dataUri").replace("%", "%25"));
        title = decodeAmp(uri.getQueryParameter("title"));
        subTitle = decodeAmp(uri.getQueryParameter("sub_title"));
        imageUrl = decodeAmp(uri.getQueryParameter("image_url"));
        campaignId = decodeAmp(uri.getQueryParameter("campaign_id"));
        String button0Text = decodeAmp(uri.getQueryParameter("button0text"));
        String button0Action = decodeAmp(uri.getQueryParameter("button0action"));
        String button1Text = decodeAmp(uri.getQueryParameter("button1text"));
        String button1Action = decodeAmp(uri.getQueryParameter("button1action"));

        if (Utils.hasContent(button0Text) && Utils.hasContent(button0Action)) {
            iButtons.add(new ActionButton(button0Text, button0Action, btnPrimary));
        }
        if (!iButtons.isEmpty() && Utils.hasContent(button1Text) && Utils.hasContent(button1Action)) {
            iButtons.add(new ActionButton(button1Text, button1Action, btnSecondary));
        }
        if (iButtons.size() > 0) {
            initStoreGetOpenFlag(iButtons.get(0));
        }
    }

    /**
     * Turns the "QUERY_AMP" placeholder that encodeAmp inserts back into "&", since a raw "&"
     * would split the query; null passes through.
     */
    private static String decodeAmp(String param) {
        return param != null ? param.replaceAll("QUERY_AMP", "&") : null;
    }

    private void initStoreGetOpenFlag(ActionButton actionButton) {
        /*
          Example value for action: "text": "Headed to the beach?\nTap {br} here",
                                    "subject": "Enjoy a FREE beach theme on Ginger!",
                                    "open_store": "true"
         */
        if (Utils.hasContent(actionButton.link) && actionButton.link.contains("\"text\"")) {
            try {
                JSONObject actionJson = new JSONObject("{" + actionButton.link + "}");
                String open_store = actionJson.optString("open_store", "");
                if (Utils.isEmpty(open_store)) {
                    openStoreOnShareClick = true;
                } else {
                    openStoreOnShareClick = Boolean.parseBoolean(open_store);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadImage() {

        // Nothing is fetched for a null or empty URL.
        if (!Utils.isEmpty(imageUrl)) {
            DataLoader dllib = new DataLoader(this);
            dllib.load(imageUrl, new DataLoader.ImageLoaderListener() {

                @Override
                public void onImageLoaded(String aUrl, BitmapDrawable aDrawable) {
                    // The callback may come after the popup has closed; the bitmap is then
                    // recycled because no view will hold it.
                    if (!isFinishing() && !isFinished) {
                        imageReward.setImageDrawable(aDrawable);
                        imageReward.setVisibility(View.VISIBLE);
                        imageBitmap = aDrawable;
                    } else if (!aDrawable.getBitmap().isRecycled())
                        aDrawable.getBitmap().recycle();
                }

                @Override
                public void onDataLoadFailure(String aUrl, Throwable aException) {
                }
            });
        }
    }

    private void setBtnShareVisible(Button aButton, String action) {
        ViewUtils.setBackground(aButton, getResources().getDrawable(com.evvofen.android.page.R.drawable.touch_beam_btn_share));
        aButton.setTextColor(Color.WHITE);
        aButton.setText("SHARE");
        aButton.setTag(action);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home (up) action closes the popup as a reported "Cancel"; other items go to the
            // superclass.
            case android.R.id.home:
                finish("Cancel");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Reports the given outcome before finishing and sets the flag, so onDestroy adds no second
     * "Cancel".
     */
    private void finish(String aAction) {
        BIEvents.sendOpenInAppMessage(title, aAction, null, iCampName);
        sendOpenInAppMessage = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        // Disabling the clicked view keeps a second tap from repeating the action while the popup
        // closes.
        v.setClickable(false);
        String uriAction = (String) v.getTag();

        if (Utils.hasContent(uriAction)) {
            // A share spec such as "text": "Hi", "subject": "S" becomes
            // {"text":"Hi","subject":"S"}. getString needs both keys, and if either is missing the
            // share and its events are skipped.
            if (uriAction.contains("\"text\"")) {
                try {
                    JSONObject json = new JSONObject("{" + uriAction + "}");
                    shareAppWithImage(json.getString("text"), json.getString("subject"));

                    BIEvents.sendShareRequest("Campaign", "", campaignId, "CampaignPopup", "");
                    AppController.getInstance().getUserUsageData().onShareCampaign.addAttribute("campaign_id", campaignId);
                    AppController.getInstance().getUserUsageData().onShareCampaign.setEventLabel("CampaignId=" + campaignId);
                    AppController.getInstance().getUserUsageData().onShareCampaign.dispatchEvent();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other action is opened as a URL; if no app handles it, the user sees a
                // toast, the error is logged, and the popup still closes.
                try {
                    Utils.openWebUrl(this, uriAction);
                } catch (android.content.ActivityNotFoundException ex) {
                    // show failure message
                    Log.e(TAG, "Unable to perform the uriAction: " + uriAction);
                    Toast.makeText(this, "Unable to perform the action", Toast.LENGTH_SHORT).show();
                    Crashlytics.logException(ex);
                }
            }
        }

        // Update GA
        String text = ((Button) v).getText().toString();

        AppController.getInstance().getUserUsageData().onPopupBottonClick.addAttribute("campaign_id", campaignId);
        AppController.getInstance().getUserUsageData().onPopupBottonClick.setEventLabel(text + ",CampaignId=" + campaignId);
        AppController.getInstance().getUserUsageData().onPopupBottonClick.dispatchEvent();

        // Update BI
        finish(text);
    }


    private void openStore() {
    }

    /**
     * Shows a text-only share sheet in app-share mode, with the site link added on a new line.
     */
    private void shareApp(String aText, String aSubject) {
        String text = aText + "\n" + "http://www.app-site.example";

        ShareUsingBottomSheet share = new ShareUsingBottomSheet.Builder(TouchBeamIAMActivity.this)
                .setGingerShareTextDialogListener(null)
                .setText(text)
                .setSubject(aSubject)
                .setInShareAppMode(true)
                .setOnCancelListener(
                        new ShareUsingBottomSheet.DismissListener() {
                            @Override
                            public void dismissed(boolean isCancelled) {
                            }
                        })
                .create();

        share.show();
    }

    private void shareAppWithImage(String aText, String aSubject) {
        // Null until the image has loaded, in which case the share carries only the text and the
        // image URL.
        Uri imageUri = getUri();
        String GPlink = "http://www.app-site.example";
        String text = aText + "\n" + GPlink;

        ShareUsingBottomSheet share = new ShareUsingBottomSheet.Builder(TouchBeamIAMActivity.this)
                .setGingerShareTextDialogListener(null)
                .setText(text)
                .setTextMail(text)
                .setSubject(aSubject)
                .setImageUri(imageUri)
                .setImageUrl(imageUrl)
                .setThemeUrl(GPlink)
                .setPresentingTool("TouchBeamIAM")
                .setShareJustLinkToFacebook(true)
                .create();

        share.show();
    }


    /**
     * Returns null until a bitmap has loaded; otherwise it asks UriFromFileProvider for a URI for
     * that bitmap.
     */
    private Uri getUri() {
        if (imageBitmap == null || imageBitmap.getBitmap() == null) {
            return null;
        } else {
            return UriFromFileProvider.getInstance().getImageUriFromBitmap(this, imageBitmap.getBitmap(), "gif", false);
        }

    }

    private void notifyTB() {
    }

    /**
     * Builds a sample message URL through createStringOutOfObjects, using four button entries in
     * text, action, text, action order.
     */
    private String getDemoIAM() {
        ArrayList<String> buttons = new ArrayList<String>();
        buttons.add("Use coupon!");
        buttons.add("http://www.google.com");
        buttons.add("Send Reminder");
        buttons.add("mailto:?subject=Claim%20Your%20Coupon!&body=Get%20your%20coupon%20when%20purchasing%20a%20desktop%20Premium%20Yearly%20plan!%20Discount%20code%20is%20GINGER25.");
        return createStringOutOfObjects("http://cdn.app-site.example/tbimages/kb_subscription_post_block_promptt.png",
                "My & Title", "My & Message", buttons, "888");
    }

    /**
     * Builds the URL form that getDataFromUrl reads back. buttons must hold at least four entries
     * in the order text0, action0, text1, action1. Each value has "&" replaced by "QUERY_AMP" and
     * is not URL-encoded in any other way, and a null value is concatenated as the text "null".
     */
    protected static String createStringOutOfObjects(String imageUrl,
                                                     String title, String subTitle, ArrayList<String> buttons, String aCampaignId) {

        String retVal = "gingerpage://touchbeam/iap/?";
        retVal += "image_url=" + encodeAmp(imageUrl);
        retVal += "&title=" + encodeAmp(title);
        retVal += "&sub_title=" + encodeAmp(subTitle);
        retVal += "&button0text=" + encodeAmp(buttons.get(0));
        retVal += "&button0action=" + encodeAmp(buttons.get(1));
        retVal += "&button1text=" + encodeAmp(buttons.get(2));
        retVal += "&button1action=" + encodeAmp(buttons.get(3));
        retVal += "&campaign_id=" + encodeAmp(aCampaignId);

        return retVal;
    }

    private static String encodeAmp(String param) {
        // Counterpart of decodeAmp; replaceAll treats "&" as a plain character, so every ampersand
        // is replaced.
        return param != null ? param.replaceAll("&", "QUERY_AMP") : null;
    }

}
