// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.interfaces.IImageLoader (SDK not served).
package com.yahoo.mobile.client.share.search.interfaces;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.concurrent.Future;

public interface IImageLoader {
    Future<Drawable> loadImageAsync(Uri uri, IImageLoadListener listener, int[] size);
}
