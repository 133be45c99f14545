/*
 * Callbacks for billing queries: product data and purchased products each get a success method
 * with a list and a failure method with a code.
 */
package com.evvofen.android.billing;

import java.util.List;

/**
 * Custom listener for products requests.
 */
public interface ProductListener
{
  public void onRecievedProductData(List<BillingProduct> aProducts);
  public void onRecievedProductDataFailed(int aResultCode, Throwable aCtx);
  public void onRecievedPurchasedProducts(List<BillingProduct> aList);
  public void onRecievedPurchasedProductsFailed(int aResultCode, Throwable aCtx);
}
