/*
 * Splits one combined store reply into three parsed parts: the product catalogue, the purchases
 * and the first banner. Each part is handed as a JSON substring to its own StoreResult subclass.
 * The JSON constructor passes null to StoreResult so that it starts with no error, then parses the
 * parts in a fixed order. A missing key or a failing sub-parser throws out of the constructor, so
 * no partly built object reaches the caller. The exception constructor leaves all three parts
 * null.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONObject;

public class StoreDataResult extends StoreResult
{

    private final String TAG = StoreDataResult.class.getSimpleName();

    private StoreGetProductsResult getProductResult;
    private StoreGetPurchasesResult getPurchasesResult;
    private StoreGetBannerResult getBannerResult;

    /**
     * StoreResult maps a known exception to an errorCode and rethrows any other.
     */
    public StoreDataResult(ServerHttpException aHttpException) throws ServerHttpException
    {
        super(aHttpException);
    }

    /**
     * The input text is parsed again by each helper, three times in all.
     */
    public StoreDataResult(String json) throws Throwable
    {
        super(null);

        String tempJson = getGetProductsResultJson(json);
        getProductResult = new StoreGetProductsResult(tempJson);

        tempJson = getGetPurchasesJson(json);
        getPurchasesResult = new StoreGetPurchasesResult(tempJson);

        tempJson = getGetBannerJson(json);
        getBannerResult = new StoreGetBannerResult(tempJson);



    }


    public String getGetProductsResultJson(String json) throws Throwable{

        // Extracts "userProductInformation.productInformation" and turns it back into text for
        // StoreGetProductsResult to parse.
        JSONObject productInfoJson = new JSONObject(json).getJSONObject("userProductInformation").getJSONObject("productInformation");

        return productInfoJson.toString();
    }

    public String getGetPurchasesJson(String json) throws Throwable {

        // Same path as above, but it takes the "purchaseInformation" object.
        JSONObject productInfoJson = new JSONObject(json).getJSONObject("userProductInformation").getJSONObject("purchaseInformation");

        return productInfoJson.toString();
    }

    public String getGetBannerJson (String json) throws Throwable {

        // Only the first banner is kept. An empty "banners" array makes getJSONObject(0) throw
        // JSONException.
        JSONObject bannerJSON = new JSONObject(json).getJSONObject("bannerInformation").getJSONArray("banners").getJSONObject(0);

        return bannerJSON.toString();
    }


    public StoreGetProductsResult getGetProductResult() {
        return getProductResult;
    }



    public StoreGetPurchasesResult getGetPurchasesResult() {
        return getPurchasesResult;
    }

    public StoreGetBannerResult getGetBannerResult() {
        return getBannerResult;
    }
}
