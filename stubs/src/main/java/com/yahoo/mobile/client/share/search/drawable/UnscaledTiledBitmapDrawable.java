// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.drawable.UnscaledTiledBitmapDrawable (SDK not served): a bitmap drawn at its own size and repeated over the bounds.
package com.yahoo.mobile.client.share.search.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class UnscaledTiledBitmapDrawable extends BitmapDrawable {

    public UnscaledTiledBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
}
