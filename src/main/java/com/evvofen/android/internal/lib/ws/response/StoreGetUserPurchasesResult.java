/*
 * Reads the reply's "purchasedProductIds" array, which holds plain ID values rather than objects,
 * into a list of strings in order and keeping duplicates. With an exception, the list stays empty
 * and StoreResult records or rethrows the error.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetUserPurchasesResult extends StoreResult {

    public List<String> productsIds = new ArrayList<String>();

    public StoreGetUserPurchasesResult(ServerHttpException aHttpException) throws ServerHttpException {
        super(aHttpException);
    }

    public StoreGetUserPurchasesResult(String json) throws Throwable{
        super(null);

        // A missing "purchasedProductIds" key throws JSONException here, before any ID is read.
        JSONArray array = new JSONObject(json).getJSONArray("purchasedProductIds");

        for (int i = 0; i < array.length(); i++){

            String tempString = array.getString(i);
            productsIds.add(tempString);

        }


    }
}
