package com.evvofen.android.billing;

/**
 * Purchase result listener. Error codes are billing result codes (1 = user canceled).
 */
public interface PurchaseListener
{
  public void onPurchaseSuccess(BillingProduct aProduct);
  public void onPurchaseFailed(int aErrorCode, Throwable aEx);
  public void onConsumeSuccess(BillingProduct aProduct);
  public void onConsumeFailed(int aErrorCode, Throwable aEx);
}
