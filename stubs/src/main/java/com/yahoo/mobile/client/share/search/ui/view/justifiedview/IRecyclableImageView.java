// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.ui.view.justifiedview.IRecyclableImageView (SDK not served).
package com.yahoo.mobile.client.share.search.ui.view.justifiedview;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public interface IRecyclableImageView {
    void loadImage(Drawable defaultDrawable, Uri uri, Drawable overlay);

    void reset();
}
