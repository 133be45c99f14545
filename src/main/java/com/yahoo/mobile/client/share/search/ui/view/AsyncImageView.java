/*
 * Loads an image into an ImageView through an IImageLoader, either at once or after a delay, and
 * shows a placeholder with an optional overlay layered on top until the image arrives. Every
 * loadImage overload passes its arguments to the five-argument version. That version cancels any
 * earlier delayed load and then calls startLoad directly or posts it. startLoad cancels the
 * previous Future, records currentUri and starts the request. The loader's callback applies a
 * result only if its Uri still equals currentUri, cross-fading it over whatever is shown. If the
 * Future is already done when the request returns, its result is used at once. reset clears the
 * state so the view can be reused.
 */
package com.yahoo.mobile.client.share.search.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yahoo.mobile.client.share.search.drawable.UnscaledTiledBitmapDrawable;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;
import com.yahoo.mobile.client.share.search.settings.SearchSettingsProvider;
import com.yahoo.mobile.client.share.search.ui.view.justifiedview.IRecyclableImageView;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An ImageView that loads the requested image through an IImageLoader.
 *
 * @see IImageLoader
 *
 */
public class AsyncImageView extends ImageView implements IRecyclableImageView {
    /**
     * Notified with each non-null drawable applied for the current Uri, from both the synchronous
     * path and the asynchronous callback.
     */
    protected IImageLoadListener loadListener;
    /**
     * Used when set; while null, startLoad asks SearchSettingsProvider for a loader for this
     * view's context.
     */
    protected IImageLoader imageLoader;
    /**
     * Future of the in-flight request; cancelled before each new request and on reset, and cleared
     * when the result was already available synchronously.
     */
    protected Future<Drawable> pendingLoad;
    /** Last drawable that was loaded into this ImageView */
    protected Drawable loadedDrawable;

    /**
     * Uri of the latest request; callbacks compare their own Uri against it so results for
     * superseded requests are dropped.
     */
    private Uri currentUri;
    /**
     * Kept so that a later loadImage or reset can remove the posted callback before it fires.
     */
    private Runnable delayedLoadRunnable;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The overlay resource id is resolved to a Drawable here; no delay and no size are passed on.
     */
    public void loadImage(final Drawable pDefault, final Uri uri, final int overlay) {
        loadImage(pDefault, uri, getResources().getDrawable(overlay), 0, null);
    }

    public void loadImage(final Drawable pDefault, final Uri uri) {
        loadImage(pDefault, uri, null, 0, null);
    }

    public void loadImage(final Uri uri) {
        loadImage(null, uri, null, 0, null);
    }

    @Override
    public void loadImage(final Drawable pDefault, final Uri uri, final Drawable overlay) {
        loadImage(pDefault, uri, overlay, 0, null);
    }

    public void loadImage(final Drawable pDefault, final Uri uri, final Drawable overlay, int delay) {
        loadImage(pDefault, uri, overlay, delay, null);
    }

    /**
     * Removing the earlier delayed runnable first means only the most recent call ends up starting
     * a load; delay is in milliseconds as used by postDelayed, and size is handed to the loader
     * unchanged.
     */
    public void loadImage(final Drawable pDefault, final Uri uri, final Drawable overlay, int delay, final int[] size) {
        if (delayedLoadRunnable != null) {
            removeCallbacks(delayedLoadRunnable);
            delayedLoadRunnable = null;
        }

        if (delay <= 0) {
            // load immediately
            startLoad(pDefault, uri, overlay, size);

        } else {
            // schedule it to load after the delay
            delayedLoadRunnable = new Runnable() {
                @Override
                public final void run() {
                    // The field is cleared only if it still refers to this runnable, so a newer
                    // scheduled load stays removable.
                    if (this == delayedLoadRunnable) {
                        delayedLoadRunnable = null;
                    }
                    startLoad(pDefault, uri, overlay, size);
                }
            };
            postDelayed(delayedLoadRunnable, delay);
        }
    }

    /**
     * Resolves the loader, replaces any pending request, shows the loaded image or a placeholder,
     * and puts the overlay on top as a two-layer LayerDrawable.
     */
    @SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
    private void startLoad(final Drawable pDefault, final Uri uri, final Drawable overlay, int[] size) {
        Drawable overlayAdj = overlay;
        if (overlay != null) {
            overlayAdj = wrapTiledBitmap(overlay);
        }

        IImageLoader loader;
        if (imageLoader != null) {
            loader = imageLoader;
        } else {
            Context context = getContext();
            loader = SearchSettingsProvider.getInstance().getImageLoader(context);
        }

        // cancel(false) does not interrupt a running task, so a late result can still arrive; the
        // Uri check in the callback filters it out.
        if (pendingLoad != null) {
            pendingLoad.cancel(false);
        }

        // Set before loadImageAsync so a callback made during that call already matches the new
        // Uri.
        currentUri = uri;
        pendingLoad = loader.loadImageAsync(uri, new IImageLoadListener() {
            /** Stores the Uri this callback was constructed for */
            private Uri requestedUri = uri;

            @Override
            public final void onImageReady(Drawable pDrawable) {
                // make sure the requested Uri has not changed since the request
                if (requestedUri.equals(currentUri)) {
                    // Recorded even when null, replacing the previous loaded drawable.
                    loadedDrawable = pDrawable;

                    // A null result leaves the placeholder currently on screen.
                    if (pDrawable != null) {
                        if (loadListener != null) {
                            loadListener.onImageReady(pDrawable);
                        }

                        Drawable wrappedDrawable = wrapTiledBitmap(pDrawable);

                        // fade in the new image over the previous image
                        Drawable prevDrawable = getDrawable();
                        // A two-layer LayerDrawable that is not a cross-fade TransitionDrawable
                        // is treated as base plus overlay, as built at
                        // the end of startLoad. Only the base cross-fades, and the overlay stays
                        // on top.
                        if (prevDrawable == null) {
                            // Nothing to fade from, so the new image is shown directly.
                            setImageDrawable(wrappedDrawable);
                        } else if (prevDrawable instanceof LayerDrawable &&
                                !(prevDrawable instanceof TransitionDrawable) &&
                                ((LayerDrawable)prevDrawable).getNumberOfLayers() == 2) {
                            LayerDrawable layersPrevDrawable = (LayerDrawable) prevDrawable;
                            Drawable baseImagePrevDrawable = layersPrevDrawable.getDrawable(0);
                            Drawable overlayPrevDrawable = layersPrevDrawable.getDrawable(1);
                            Drawable cfDrawable = crossFade(baseImagePrevDrawable, wrappedDrawable);
                            // The previous overlay layer is reused unchanged on top of the fading
                            // base.
                            LayerDrawable ldrawable = new LayerDrawable(new Drawable[] { cfDrawable, overlayPrevDrawable });
                            setImageDrawable(ldrawable);
                        } else {
                            // Any other previous drawable, including an earlier
                            // TransitionDrawable, becomes the fade's starting layer as a whole.
                            setImageDrawable(crossFade(prevDrawable, wrappedDrawable));
                        }
                    }
                }
            }

            // Only the single-argument callback is acted on.
            @Override
            public final void onImageReady(Drawable pDrawable, Uri pUri) {
            }
        }, size);

        // Local variable shadowing the field; the field is updated explicitly through this at the
        // assignment below.
        Drawable loadedDrawable = null;
        // When the loader has already completed, its result is used right away and the Future is
        // dropped.
        if (pendingLoad.isDone()) {
            try {
                loadedDrawable = pendingLoad.get();
            } catch (InterruptedException e) {
                // Failures are swallowed, leaving the local result null so the placeholder path is
                // taken.
                e.getMessage();
            } catch (ExecutionException e) {
                e.getMessage();
            }
            pendingLoad = null;
        }

        // first swap in the default image
        final Drawable drawable;
        if (loadedDrawable != null) {
            this.loadedDrawable = loadedDrawable;

            if (loadListener != null) {
                loadListener.onImageReady(loadedDrawable);
            }

            drawable = wrapTiledBitmap(loadedDrawable);
        } else {
            // use default/provided drawable or what was previously set
            Drawable newDrawable = pDefault;
            // Placeholder order: the given default, then whatever is currently shown, then a black
            // ColorDrawable with alpha 1 of 255.
            if (newDrawable == null) {
                newDrawable = getDrawable();
                if (newDrawable == null) {
                    newDrawable = new ColorDrawable(0x01000000); // almost transparent placeholder
                }
            }
            drawable = wrapTiledBitmap(newDrawable);
        }

        // This base-plus-overlay shape is what the callback recognises so that only the base
        // cross-fades.
        if (overlayAdj != null) {
            LayerDrawable ldrawable = new LayerDrawable(new Drawable[] {drawable, overlayAdj});
            setImageDrawable(ldrawable);
        } else {
            setImageDrawable(drawable);
        }
    }

    /**
     * Wraps a clamped BitmapDrawable with {@link UnscaledTiledBitmapDrawable}.
     *
     * @return the original drawable or a wrapped BitmapDrawable
     */
    protected final Drawable wrapTiledBitmap(Drawable drawable) {
        // Only BitmapDrawables in CLAMP tile mode are wrapped, and an UnscaledTiledBitmapDrawable
        // is returned as is so repeated calls do not wrap it again.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getTileModeX() == Shader.TileMode.CLAMP
                && !(drawable instanceof UnscaledTiledBitmapDrawable)) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            drawable = new UnscaledTiledBitmapDrawable(getResources(), bitmap);
        }

        return drawable;
    }

    protected static Drawable crossFade(Drawable oldImgDrawable, Drawable newImgDrawable) {
        // Cross-fade is enabled so the old layer fades out while the new one fades in; the 500 ms
        // transition starts immediately.
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { oldImgDrawable, newImgDrawable });
        transitionDrawable.setCrossFadeEnabled(true);
        transitionDrawable.startTransition(500);
        return transitionDrawable;
    }

    public IImageLoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(IImageLoadListener mLoadListener) {
        this.loadListener = mLoadListener;
    }

    public IImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(IImageLoader mImageLoader) {
        this.imageLoader = mImageLoader;
    }

    /**
     * Clearing currentUri makes any callback still in flight fail its Uri check, so nothing is
     * drawn after the reset.
     */
    @Override
    public void reset() {
        loadedDrawable = null;
        currentUri = null;
        setImageDrawable(null);

        if (delayedLoadRunnable != null) {
            removeCallbacks(delayedLoadRunnable);
            delayedLoadRunnable = null;
        }
        if (pendingLoad != null) {
            pendingLoad.cancel(false);
            pendingLoad = null;
        }
    }

}
