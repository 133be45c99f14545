/*
 * Groups store products by product type. Each key under "applicationProductsByType" becomes a
 * table key, mapped to the StoreProductEx objects built from that key's "applicationProducts"
 * array. The JSON constructor fills productsHashtable once, and printProductHash only logs its
 * contents under TAG. The exception constructor leaves the table empty after StoreResult records
 * or rethrows the error.
 */
package com.evvofen.android.internal.lib.ws.response;

import android.util.Log;

import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetProductsResult extends StoreResult {

    private final String TAG = StoreGetProductsResult.class.getSimpleName();

    /**
     * A Hashtable keeps no order, so the type keys come back in no fixed order.
     */
    public Hashtable<String, List<StoreProductEx>> productsHashtable = new Hashtable<String, List<StoreProductEx>>();

    public StoreGetProductsResult(ServerHttpException aHttpException) throws ServerHttpException {
        super(aHttpException);
    }

    public StoreGetProductsResult(String json) throws Throwable {
        super(null);

        // keys() gives a raw Iterator, which is why each key is cast to String below.
        JSONObject jsonMain = new JSONObject(json).getJSONObject("applicationProductsByType");
        Iterator iterator = jsonMain.keys();

         while (iterator.hasNext()) {

            String key = (String) iterator.next();

            // getJSONArray throws JSONException when a type lacks "applicationProducts", which
            // aborts the whole parse.
            JSONArray jsonInnerProduct = jsonMain.getJSONObject(key).getJSONArray("applicationProducts");

            // Example: {"t1":{"applicationProducts":[]},"t2":{"applicationProducts":[p]}} stores
            // only "t2", with one product; a type with an empty array gets no entry.
            if (jsonInnerProduct != null && jsonInnerProduct.length() != 0) {
                List<StoreProductEx> products = new ArrayList();
                for (int i = 0; i < jsonInnerProduct.length(); i++) {

                    JSONObject object = jsonInnerProduct.getJSONObject(i);
                    // A failing StoreProductEx constructor throws out of the whole parse, and the
                    // products already collected are lost.
                    StoreProductEx tempStoreProduct = new StoreProductEx(object);
                    if (tempStoreProduct != null) {
                        products.add(tempStoreProduct);
                    }
                }
                productsHashtable.put(key, products);
            }
        }
    }

    /**
     * Logs each type's key, its product count and every productId at debug level.
     */
    private void printProductHash() {

        Log.d(TAG, "---------Received Product Hashtable:--------- ");
        Iterator<Map.Entry<String, List<StoreProductEx>>> it = productsHashtable.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry<String, List<StoreProductEx>> entry = it.next();
            Log.d(TAG, "- type: " + entry.getKey());
            Log.d(TAG, "- number of products inside: " + entry.getValue().size());
            for (int i = 0; i < entry.getValue().size(); i++) {
                Log.d(TAG, "    -products id: " + entry.getValue().get(i).productId);
            }
        }
    }

}
