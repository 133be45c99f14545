package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.BannerType;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONObject;

public class StoreGetBannerResult extends StoreResult{

    private final String TAG = StoreGetBannerResult.class.getSimpleName();

    public BannerType banner = new BannerType();

    /**
     * Passing a null exception to this constructor gives a banner with default fields and hasError
     * false.
     */
    public StoreGetBannerResult(ServerHttpException aHttpException) throws ServerHttpException
    {
        super(aHttpException);
    }

    /**
     * Parses one banner object. Each key read here but "bannerText" must be present; getBoolean
     * throws if "isDisabled" is absent or not a boolean.
     */
    public StoreGetBannerResult(String json) throws Throwable
    {
        super(null);

        JSONObject jsonMain = new JSONObject(json);

        banner.bannerText = jsonMain.optString("bannerText");

        banner.foregroundImageUrl = jsonMain.getString("foregroundImageUrl");

        banner.backgroundImageUrl = jsonMain.getString("backgroundImageUrl");

        banner.isDisabled = jsonMain.getBoolean("isDisabled");

    }
}
