package com.evvofen.android.billing;

/**
 * Billing start result listener.
 */

public interface StartBillingListener
{
  /**
   * PaymentChoiceDialog waits for this before querying product data.
   */
  public void onSuccess();
  public void onFail();
}
