/*
 * Constructing an instance turns caching off by default for URLConnections created afterwards,
 * because setDefaultUseCaches sets a default shared by every URLConnection.
 * disableURLConnectionCacheToAvoidMemoryLeak does exactly that with a null URL and discards the
 * instance.
 */
package com.evvofen.android.internal.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionNoCache extends URLConnection {

    protected URLConnectionNoCache(URL url) {
        super(url);
        setDefaultUseCaches(false);
    }

    @Override
    public void connect() throws IOException {

    }

    public static void disableURLConnectionCacheToAvoidMemoryLeak(){
        new URLConnectionNoCache(null);
    }
}
