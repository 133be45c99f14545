/*
 * Runs one billing purchase for a caller. The starting intent supplies a requester id, an
 * operation type, a product id and type, and optionally a layout and an OK button. With a layout
 * the user confirms by tapping OK; without one the operation starts as soon as BillingManager's
 * service reports success. Purchase listener callbacks fill iFinishParmas, and both finish methods
 * end in finish(Reason), which sends the result. The service is started in onCreate and stopped in
 * onDestroy.
 */
package com.evvofen.android.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

/**
 * Activity for getting user confirmation for purchase/consume of billing product.
 * The result is broadcast locally with {@link #BILLING_ACTIVITY_CALLBACK}, carrying the
 * requester id and the {@link FinishParams}.
 */
public class BillingActivity extends AppCompatActivity {

    private static final String TAG = BillingActivity.class.getSimpleName();
    private static final boolean DBG = false;

    // Constants
    private static final float DIM_AMOUT = .85f;

    // Extras
    public static final String BILLING_ACTIVITY_CALLBACK = "com.evvofen.android.billing.BillingActivity.BILLING_ACTIVITY_CALLBACK";
    /**
     * Key under which the result broadcast carries the Serializable FinishParams.
     */
    public static final String ACTION_EXTRA_FINISH_PARAMS = "finish-params";

    /**
     * Also reused as the key for the requester id in the result broadcast, so a receiver can match
     * the result to its request.
     */
    public static final String EXTRA_REQUESTER_ID = "requester-id";
    public static final String EXTRA_OPERATION_TYPE = "operation-type";
    public static final String EXTRA_PRODUCT_ID = "product-id";
    public static final String EXTRA_PRODUCT_TYPE = "product-type";
    /**
     * A value of 0, the default, selects no-UI mode.
     */
    public static final String EXTRA_LAYOUT_ID = "layout-id";
    public static final String EXTRA_OK_BUTTON_ID = "ok-button-id";
    public static final String EXTRA_OPEN_WITH_ANIMATION = "open-with_animation";
    /**
     * Pivot of the opening scale animation, in pixels; used only when EXTRA_OPEN_WITH_ANIMATION is
     * true.
     */
    public static final String EXTRA_START_ANIM_X = "start-anim-x";
    public static final String EXTRA_START_ANIM_Y = "start-anim-y";

    // Operation Types
    public static final String OPERATION_TYPE_PURCHASE_PRODUCT = "purchase-product";

    // Animation
    private static final long ANIMATION_DURATION = 600;
    /**
     * The overshoot interpolator makes the opening scale pass full size briefly before it settles.
     */
    private static final int ANIMATION_INTERPOLATOR = android.R.interpolator.overshoot;

    // Private members
    private BillingManager iBillingManager;
    private long iRequesterId;
    private String iOperationType;
    private String iProductId;
    private String iProductType;
    private boolean iOpenWithAnimation;
    private int iStartAnimX;
    private int iStartAnimY;
    /**
     * Set in onCreate for no-UI mode, or by an OK tap that arrives before the service is up; read
     * when the service reports success.
     */
    private boolean iExecuteOperationWhenServiceStarted;
    /**
     * Collects the reason, product and error for the result broadcast. The reason starts as
     * Canceled, so finishing before any result reports a cancel.
     */
    private FinishParams iFinishParmas = new FinishParams();
    private int iLayoutId;
    private int iButtonId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever lies behind this window by the preset amount.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = DIM_AMOUT;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Intent intent = getIntent();
        // Extras must be read before the layout is set, because setLayoutIfProvided relies on the
        // layout and button ids.
        setIntentData(intent);
        setLayoutIfProvided();

        // On NO UI we start operation trigger when BillingService is started
        iExecuteOperationWhenServiceStarted = !hasLayout();

        // The service starts only after the mode flag is set, so onSuccess sees the correct mode.
        iBillingManager = new BillingManager();
        iBillingManager.startBillingService(this, iOnStartService);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Overriding animation here,
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If another package's task is on top when this activity stops, the activity finishes and
        // broadcasts the stored reason, which is Canceled unless a result has already arrived.
        String currentPackageName = getCurrentPackageName();
        if (currentPackageName != null
                && !TextUtils.equals(currentPackageName, getPackageName())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startBillingService in onCreate.
        iBillingManager.stopBillingService();
        iBillingManager = null;
    }

    private void setIntentData(Intent aIntent) {
        // A missing requester id defaults to 0, and missing layout and button ids also default to
        // 0.
        iRequesterId = aIntent.getLongExtra(EXTRA_REQUESTER_ID, 0);
        iOperationType = aIntent.getStringExtra(EXTRA_OPERATION_TYPE);
        iProductId = aIntent.getStringExtra(EXTRA_PRODUCT_ID);
        iProductType = aIntent.getStringExtra(EXTRA_PRODUCT_TYPE);
        iLayoutId = aIntent.getIntExtra(EXTRA_LAYOUT_ID, 0);
        iButtonId = aIntent.getIntExtra(EXTRA_OK_BUTTON_ID, 0);
        iOpenWithAnimation = aIntent.getBooleanExtra(EXTRA_OPEN_WITH_ANIMATION,
                false);
        iStartAnimX = aIntent.getIntExtra(EXTRA_START_ANIM_X, 0);
        iStartAnimY = aIntent.getIntExtra(EXTRA_START_ANIM_Y, 0);
    }

    /**
     * Indicate whether activity has provided layout to show (if no - we are on
     * "no UI mode")
     */
    private boolean hasLayout() {
        return iLayoutId != 0;
    }

    /**
     * In case of "no UI mode": Do nothing, in case or received layout id
     * provided: set activity content view to provided layout, and wire up OK
     * button.
     */
    private void setLayoutIfProvided() {
        if (hasLayout()) {
            setContentView(iLayoutId);
            // The button id must exist in the given layout; otherwise findViewById returns null
            // and setOnClickListener throws.
            View button = findViewById(iButtonId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iBillingManager.isStarted() == false) {
                        // Service not started yet: run the operation once it is
                        iExecuteOperationWhenServiceStarted = true;
                    } else {
                        executeOperation();
                    }
                }
            });
            startOpenAnimationIfProvided();
        }
    }

    /**
     * Open with scale from click point animation (if initial param is been
     * initialized)
     */
    private void startOpenAnimationIfProvided() {
        if (iOpenWithAnimation) {
            // Scales both axes from 0 to 1 around the start point, so the content grows out of
            // that point.
            ScaleAnimation openAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f,
                    1.0f, iStartAnimX, iStartAnimY);
            openAnim.setDuration(ANIMATION_DURATION);
            openAnim.setInterpolator(this, ANIMATION_INTERPOLATOR);
            View decorView = getWindow().getDecorView();
            decorView.findViewById(android.R.id.content).startAnimation(
                    openAnim);
        }
    }

    /**
     * Delegating the execution of operation to correct handler.
     */
    private void executeOperation() {
        boolean operationHandled = false;
        // An unknown type finishes at once with an Error reason and message. A handled one hides
        // the content when a layout exists, so only the billing flow shows.
        switch (iOperationType) {
            case OPERATION_TYPE_PURCHASE_PRODUCT:
                executePurchase();
                operationHandled = true;
                break;
            default:
                iFinishParmas.error = "OperationType not supported! => " + iOperationType;
                finish(FinishParams.Reason.Error);
        }
        if (operationHandled && hasLayout()) {
            showContent(false);
        }
    }

    private void executePurchase() {
        boolean consumeAfterPurchase = false;
        iBillingManager.purchaseProduct(this, iProductId, iProductType,
                consumeAfterPurchase, iPurchaseListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager gets the first chance at results from the purchase flow it launched; any
        // result it does not handle goes to the default handling.
        if (iBillingManager.handleOnActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // A back press or any other plain finish() call lands here and reports the stored reason,
        // which is Canceled by default.
        finish(iFinishParmas.reason);
    }

    /**
     * Finish activity and broadcast the result to the requester. In case of
     * "no UI mode" this is the only result the requester gets.
     */
    public void finish(FinishParams.Reason aReason) {
        // super.finish() only marks the activity as finishing, so this instance still builds and
        // sends the broadcast afterwards.
        super.finish();
        iFinishParmas.reason = aReason;
        Intent intent = new Intent(BILLING_ACTIVITY_CALLBACK);
        intent.putExtra(EXTRA_REQUESTER_ID, iRequesterId);
        intent.putExtra(ACTION_EXTRA_FINISH_PARAMS, iFinishParmas);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Show hide activity (set visibility),
     */
    private void showContent(boolean aShow) {
        View decorView = getWindow().getDecorView();
        // INVISIBLE hides the content but keeps its layout space; the matching fade animation runs
        // on the same view.
        decorView.findViewById(android.R.id.content).setVisibility(
                aShow ? View.VISIBLE : View.INVISIBLE);
        decorView.findViewById(android.R.id.content).startAnimation(
                aShow ? AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in) : AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_out));
    }

    /**
     * get the activity stack and returns the current activity package name
     */
    public String getCurrentPackageName() {
        String packageName = null;
        // Reads the base activity of the top running task. It returns null when the service or the
        // task list is unavailable, and onStop then leaves the activity open.
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (mActivityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager
                    .getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                packageName = runningTasks.get(0).baseActivity.getPackageName();
            }
        }
        return packageName;
    }


    /*****************************************************************************************
     * Billing Service Listener
     *****************************************************************************************/

    StartBillingListener iOnStartService = new StartBillingListener() {
        @Override
        public void onSuccess() {
            // In UI mode with no OK tap yet, nothing runs here; the later tap calls
            // executeOperation itself.
            if (iExecuteOperationWhenServiceStarted) {
                executeOperation();
            }
        }

        @Override
        public void onFail() {
            Toast.makeText(getApplicationContext(),
                    "Unable to start the billing serivce. Please try again later", Toast.LENGTH_LONG).show();
            // With a layout, the activity stays open after the toast; without one there is nothing
            // to show, so it finishes with an Error.
            if (!hasLayout()) {
                iFinishParmas.error = "Unable to start the Billing Service.";
                finish(FinishParams.Reason.Error);
            }
        }
    };

    /*****************************************************************************************
     * Purchase Listener
     *****************************************************************************************/

    PurchaseListener iPurchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseSuccess(BillingProduct product) {
            // The purchased product is sent back with the Done reason.
            iFinishParmas.product = product;
            finish(FinishParams.Reason.Done);
        }

        @Override
        public void onPurchaseFailed(int error, Throwable ex) {
            handleBillingError(error, ex);
        }

        @Override
        public void onConsumeSuccess(BillingProduct product) {
            iFinishParmas.product = product;
            finish(FinishParams.Reason.Done);
        }

        @Override
        public void onConsumeFailed(int error, Throwable ex) {
            handleBillingError(error, ex);
        }

        private void handleBillingError(int error, Throwable ex) {
            // Example: error 1 gives Canceled, 7 gives AlreadyOwned, and 6 gives Error with the
            // message "Google Billing Error (code: 6)".
            switch (error) {
                case 1: // user canceled
                    iFinishParmas.reason = FinishParams.Reason.Canceled;
                    break;
                case 7: // item already owned
                    iFinishParmas.reason = FinishParams.Reason.AlreadyOwned;
                    break;
                default:
                    iFinishParmas.reason = FinishParams.Reason.Error;
                    break;
            }

            // On failure only the product id is known, so the requester still gets a product that
            // identifies the request.
            iFinishParmas.product = new BillingProduct(iProductId);
            if (iFinishParmas.reason == FinishParams.Reason.Error) {
                // A zero code falls back to the exception text, or to "none" when there is no
                // exception.
                iFinishParmas.error = error != 0 ? "Google Billing Error (code: " + error + ")" : (ex != null ? ex.toString() : "none");

                if (error == 3) { // billing unavailable
                    Toast.makeText(BillingActivity.this, "Billing Unavailable", Toast.LENGTH_SHORT).show();
                }
            }

            // In no-UI mode this ends through finish(), which broadcasts the reason set above.
            if (!hasLayout()) {
                finish();
            } else {
                showContent(true); // show content to enable user to fix its action
            }
        }
    };


    /**
     * Result sent back to the requester; it is Serializable so it can travel as an intent extra.
     */
    public static class FinishParams implements Serializable {

        public enum Reason {
            Canceled,
            AlreadyOwned,
            Done,
            Error
        }

        /**
         * Stays Canceled until a listener callback or an error sets another reason.
         */
        public Reason reason = Reason.Canceled;
        public BillingProduct product;
        public String error;

        @Override
        public String toString() {
            // Prints the product id, or "null" when no product is set.
            return "Reason=" + reason + ", product=" + (product != null ? product.id : "null") + ", error=" + error;
        }
    }

}
