package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONObject;

public class StoreGetProductDataResult extends StoreResult {

    /** Where a single product (a theme) is downloaded from. */
    public String productDataUrl = "";

    /** For a pack: a JSON object mapping each child product id to its download url. */
    public String productDataString = "";

    public StoreGetProductDataResult(ServerHttpException aHttpException) throws ServerHttpException {
        super(aHttpException);
    }

    /**
     * "productData" holds either the url of the product or an object of child id to url.
     */
    public StoreGetProductDataResult(String json) throws Throwable {
        super(null);

        Object productData = new JSONObject(json).get("productData");
        if (productData instanceof JSONObject) {
            productDataString = productData.toString();
        } else {
            productDataUrl = productData.toString();
        }
    }
}
