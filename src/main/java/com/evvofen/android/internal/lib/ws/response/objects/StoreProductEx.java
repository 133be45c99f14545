/*
 * Extends the store item with purchase state and pricing. Both constructors set status to
 * STATUS_READY_FOR_PURCHASE, price to "Buy", and micro price and currency to empty strings. These
 * fields are not read from the JSON, so callers fill them in later.
 */
package com.evvofen.android.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProductEx extends StoreProduct {
    private final String TAG = StoreProductEx.class.getSimpleName();

    /**
     * Purchase flow states from 0 to 5; statusInStore holds one of these.
     */
    public static final int STATUS_READY_FOR_PURCHASE = 0;
    public static final int STATUS_PURCHASING = 1;
    public static final int STATUS_PAID = 2;
    public static final int STATUS_PURCHASED = 3;
    public static final int STATUS_DOWNLOAD_IN_PROGRESS = 4;
    public static final int STATUS_PURCHASED_AND_DOWNLOADED = 5;

    public int statusInStore;
    public String price;
    public String priceInMicro;
    public String currency;
    public boolean isAd = false;
    public StoreProductEx() {
        super();
        statusInStore = STATUS_READY_FOR_PURCHASE;
        price = "Buy";
        priceInMicro = "";
        currency = "";
    }

    public StoreProductEx(JSONObject jsonObj) throws JSONException {
        super(jsonObj);
        statusInStore = STATUS_READY_FOR_PURCHASE;
        price = "Buy";
        priceInMicro = "";
        currency = "";
    }

    /**
     * Logs the base fields first, then the purchase fields added here.
     */
    @Override
    public void PrintProduct() {
        super.PrintProduct();
        Log.d(TAG, "statusInStore:  " + statusInStore);
        Log.d(TAG, "price:  " + price);
        Log.d(TAG, "priceInMicro:  " + priceInMicro);
        Log.d(TAG, "currency:  " + currency);
    }
}
