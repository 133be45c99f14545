package com.evvofen.android.internal.interests;

import com.evvofen.android.internal.lib.ws.InterestWS;

/**
 * Web service of the interests service: it talks to the interests server, so its server follows
 * the same setting as InterestWS's.
 */
public class InterestsServiceWS {

    public static void setBaseUrlFromPref() {
        InterestWS.setBaseUrlFromPref();
    }
}
