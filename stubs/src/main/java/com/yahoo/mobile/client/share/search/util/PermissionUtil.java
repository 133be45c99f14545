// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.util.PermissionUtil (SDK not served).
package com.yahoo.mobile.client.share.search.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
