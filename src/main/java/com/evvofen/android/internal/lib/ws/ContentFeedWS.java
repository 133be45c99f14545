/*
 * Builds GET requests for the feed's sections and articles, runs each on AsyncTask's thread pool
 * as a GingerWSTask, and turns the reply into a SectionsResult or ArticlesResult. open only
 * configures a connection with 15-second timeouts, and the first getResponseCode call is what
 * connects. Each task disconnects in a finally block whatever the outcome, and read drains the
 * body and closes its stream.
 */
package com.evvofen.android.internal.lib.ws;

import android.net.Uri;
import android.os.AsyncTask;

import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.lib.ws.response.ArticlesResult;
import com.evvofen.android.internal.lib.ws.response.SectionsResult;
import com.evvofen.android.internal.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the content feed server (Definitions.CONTENT_FEED_SERVER): the sections of a country
 * and language, and the articles of a section. An HTTP error answers a result that is not a
 * success; a failed connection or an unreadable reply goes to onFailure.
 */
public class ContentFeedWS extends GingerWS {

    public ContentFeedWS() {
        super(null, null);
    }

    public GingerWSTask sectionsAsync(final String aCountry, final String aLang, ContentFeedWSCallback aCallback) {
        GingerWSTask task = new GingerWSTask(aCallback, "sections") {
            @Override
            public Object executeTask() throws Throwable {
                // Uri.Builder encodes the query values; for "us" and "en" the url is
                // CONTENT_FEED_SERVER/sections?country=us&lang=en.
                HttpURLConnection conn = open(Uri.parse(Definitions.CONTENT_FEED_SERVER + "/sections").buildUpon()
                        .appendQueryParameter("country", aCountry).appendQueryParameter("lang", aLang).build());
                try {
                    // A non-200 status is returned as a result with success false carrying the
                    // code and message, not thrown.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return new SectionsResult(conn.getResponseCode(), conn.getResponseMessage());
                    }
                    return new SectionsResult(read(conn));
                } finally {
                    conn.disconnect();
                }
            }
        };
        // The thread pool lets this call run alongside other AsyncTasks instead of waiting in the
        // default serial queue, and the returned task lets the caller cancel it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public GingerWSTask articlesAsync(final String aCountry, final String aLang, final int aSectionId,
                                      ContentFeedWSCallback aCallback) {
        GingerWSTask task = new GingerWSTask(aCallback, "articles") {
            @Override
            public Object executeTask() throws Throwable {
                // The section id is added as text, so section 3 gives ...&section=3 after country
                // and lang.
                HttpURLConnection conn = open(Uri.parse(Definitions.CONTENT_FEED_SERVER + "/articles").buildUpon()
                        .appendQueryParameter("country", aCountry).appendQueryParameter("lang", aLang)
                        .appendQueryParameter("section", String.valueOf(aSectionId)).build());
                try {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return new ArticlesResult(conn.getResponseCode(), conn.getResponseMessage());
                    }
                    return new ArticlesResult(read(conn), Definitions.CONTENT_FEED_SERVER);
                } finally {
                    conn.disconnect();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static HttpURLConnection open(Uri aUri) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(aUri.toString()).openConnection();
        // Without these limits a stalled server could hold a pool thread indefinitely, since
        // HttpURLConnection's default timeout is zero, meaning none.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn;
    }

    private static String read(HttpURLConnection aConn) throws Exception {
        InputStream in = aConn.getInputStream();
        try {
            // Closing in finally also covers a read that throws partway.
            return Utils.getStringFromInputStream(in);
        } finally {
            Utils.closeStream(in);
        }
    }
}
