// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.util.IconTypefaceLoader (SDK not served): no icon font ships here, so icons are plain characters in the default typeface.
package com.yahoo.mobile.client.share.search.util;

import android.content.Context;
import android.graphics.Typeface;

public final class IconTypefaceLoader {

    private IconTypefaceLoader() {
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
