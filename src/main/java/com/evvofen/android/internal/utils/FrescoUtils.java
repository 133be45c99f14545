/*
 * Reference-counts Fresco initialization so that several users share one image pipeline. The first
 * initInstance initializes Fresco with an OkHttp-backed pipeline, and the last matching
 * releaseInstance shuts it down. Both run under the class lock, so the count stays in step with
 * initialization and shutdown. The two helpers prefetch an image into the disk cache or hand a URI
 * to a drawee view.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.squareup.okhttp.OkHttpClient;

public class FrescoUtils {
    private static final boolean DBG = false;

    private static final String TAG = FrescoUtils.class.getSimpleName();
    /**
     * Number of initInstance calls not yet matched by a releaseInstance call.
     */
    private static Integer usageCount = new Integer(0);

    /**
     * Example: two calls leave the count at 2 but initialize Fresco only once. The application
     * context is used so the library does not hold on to an Activity.
     */
    public static void initInstance(Context aContext) {
        synchronized (FrescoUtils.class) {
            if (usageCount.intValue() == 0) {

                initLib(aContext.getApplicationContext());
            }

            usageCount++;
        }
    }

    /**
     * Example: from 2, one call drops the count to 1 with no shutdown, and the next call shuts
     * Fresco down and reaches 0. Calls made at 0 do nothing, so the count never goes negative.
     */
    public static void releaseInstance() {
        synchronized (FrescoUtils.class) {
            if (usageCount.intValue() == 0) {
                return;
            }

            if (usageCount.intValue() == 1) {
                releaseLib();
            }
            usageCount--;
        }
    }

    private static void initLib(Context aContext) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // The pipeline's network fetches go through this OkHttp client.
        ImagePipelineConfig.Builder configBuilder = OkHttpImagePipelineConfigFactory.newBuilder(aContext, okHttpClient);
        ImagePipelineConfig sOkHttpImagePipelineConfig = configBuilder.build();
        Fresco.initialize(aContext, sOkHttpImagePipelineConfig);
    }


    private static void releaseLib() {
        Fresco.shutDown();
    }

    /**
     * True between the first initInstance call and the releaseInstance call that brings the count
     * back to 0.
     */
    public static boolean isInit() {
        return usageCount.intValue() > 0;
    }

    /**
     *
     * prefetchFrescoImageFromUrl
     *
     * @param aContext              context
     * @param aImageUrl             the image url to prefetch
     */
    public static void prefetchFrescoImageFromUrl(Context aContext, String aImageUrl) {
        // Relies on Fresco having been initialized, for example through initInstance.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(aImageUrl))
                .build();

        // Fetches the image into the disk cache only, without decoding it; the context is passed
        // as the request's caller context.
        imagePipeline.prefetchToDiskCache(request, aContext);
    }

    /**
     *
     * loadFrescoImageFromUrl
     *
     * @param imageUrl              the image url to download
     * @param draweeView            the imageView to which we want to load the image.
     */
    public static void loadFrescoImageFromUrl(String imageUrl, SimpleDraweeView draweeView) {
        Uri uri = Uri.parse(imageUrl);
        // setImageURI starts the load, and the view shows the image when it arrives.
        draweeView.setImageURI(uri);
    }

}
