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

    public StoreGetProductDataResult(String json) throws Throwable {
        super(null);

        JSONObject jsonMain = new JSONObject(json);
        productDataUrl = jsonMain.optString("productDataUrl");
        productDataString = jsonMain.optString("productDataString");
    }
}
