// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.settings.SearchSettingsProvider (SDK not served): the shared image loader (files, content and web images, decoded on a worker thread) and an instrument that logs durations.
package com.yahoo.mobile.client.share.search.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SearchSettingsProvider {

    private static final String TAG = "SearchSettingsProvider";
    private static SearchSettingsProvider instance;

    private final Instrument instrument = new Instrument();
    private ImageLoader imageLoader;

    private SearchSettingsProvider() {
    }

    public static synchronized SearchSettingsProvider getInstance() {
        if (instance == null) {
            instance = new SearchSettingsProvider();
        }
        return instance;
    }

    public synchronized IImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return imageLoader;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public static final class Instrument {
        Instrument() {
        }

        public void logDurationEvent(String name, long durationMs, Map<String, String> params) {
            Log.d(TAG, name + " " + durationMs + " ms " + params);
        }
    }

    private static final class ImageLoader implements IImageLoader {
        private final Context context;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        ImageLoader(Context context) {
            this.context = context;
        }

        @Override
        public Future<Drawable> loadImageAsync(final Uri uri, final IImageLoadListener listener, int[] size) {
            return executor.submit(new Callable<Drawable>() {
                @Override
                public Drawable call() throws Exception {
                    Drawable drawable = null;
                    try {
                        String scheme = uri.getScheme();
                        InputStream in = "http".equals(scheme) || "https".equals(scheme)
                                ? new URL(uri.toString()).openStream()
                                : context.getContentResolver().openInputStream(uri);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap != null) {
                                drawable = new BitmapDrawable(context.getResources(), bitmap);
                            }
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to load " + uri, e);
                    }
                    final Drawable result = drawable;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onImageReady(result);
                            }
                        }
                    });
                    return result;
                }
            });
        }
    }
}
