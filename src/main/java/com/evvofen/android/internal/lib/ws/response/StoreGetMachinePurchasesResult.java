/*
 * Collects the "productId" of each entry in the reply's "purchases" array, in array order and
 * keeping duplicates. An exception passed to the other constructor goes to StoreResult, which
 * records or rethrows it, and the list stays empty.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetMachinePurchasesResult extends StoreResult {

    public List<String> productsIds = new ArrayList<String>();

    public StoreGetMachinePurchasesResult(ServerHttpException aHttpException) throws ServerHttpException {
        super(aHttpException);
    }

    public StoreGetMachinePurchasesResult(String json) throws Throwable{
        super(null);

        JSONArray array = new JSONObject(json).getJSONArray("purchases");

        for (int i = 0; i < array.length(); i++){

            // An entry without "productId" throws and aborts the whole parse.
            String tempString = array.getJSONObject(i).getString("productId");
            productsIds.add(tempString);

        }


    }
}
