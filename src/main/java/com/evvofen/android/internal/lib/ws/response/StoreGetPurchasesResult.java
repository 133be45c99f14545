/*
 * Reads the reply's "purchases" array into a list of product ID strings, one per entry, in array
 * order and keeping duplicates. The error constructor hands the exception to StoreResult and
 * leaves the list empty.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetPurchasesResult extends StoreResult {

    public List<String> productsIds = new ArrayList<String>();

    public StoreGetPurchasesResult(ServerHttpException aHttpException) throws ServerHttpException {
        super(aHttpException);
    }

    public StoreGetPurchasesResult(String json) throws Throwable{
        super(null);

        JSONArray array = new JSONObject(json).getJSONArray("purchases");

        for (int i = 0; i < array.length(); i++){

            // Each entry must be an object with a "productId", otherwise JSONException ends the
            // parse.
            String tempString = array.getJSONObject(i).getString("productId");
            productsIds.add(tempString);

        }


    }
}
