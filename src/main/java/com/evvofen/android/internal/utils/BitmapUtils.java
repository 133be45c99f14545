package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A utility function to help create and manipulate bitmaps.
 */
public class BitmapUtils {

	
	private static final boolean DBG = false;
	private static final String TAG = BitmapUtils.class.getSimpleName();

	/**
	 * Decode a bitmap for the given dimensions.
	 * @param data - the bytes of the image we want to decode
	 * @param reqWidth - the desired decoded bitmap width in pixels
	 * @param reqHeight - the desired decoded bitmap height in pixels
	 * @param reqSmallerThenSize - if true, the size is not halved when calculating the sample size.
	 * @return a bitmap resized to the required dimensions
	 */
	public static Bitmap decodeBitmapForSize(byte[] data, int reqWidth, int reqHeight, boolean reqSmallerThenSize) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set this returns null and only fills outWidth and outHeight.
	    // data must not be null.
	    BitmapFactory.decodeByteArray(data, 0, data.length, options);

	    setInSampleSizeToOptions(options, reqWidth, reqHeight, reqSmallerThenSize);

	    // Decode bitmap with inSampleSize set
	    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}


	/**
	 * Decode a bitmap for the given dimensions.
	 * @param context - the context used to get the resources
	 * @param resId - a resource id from the resources folder
	 * @param reqWidth - the desired decoded bitmap width in pixels
	 * @param reqHeight - the desired decoded bitmap height in pixels
	 * @param reqSmallerThenSize - if true, the size is not halved when calculating the sample size.
	 * @return a bitmap resized to the required dimensions
	 */
	public static Bitmap decodeBitmapForSize(Context context, int resId, int reqWidth, int reqHeight, boolean reqSmallerThenSize) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);

		setInSampleSizeToOptions(options, reqWidth, reqHeight, reqSmallerThenSize);

		// Decode bitmap with inSampleSize set
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}


	/**
	 * Clearing inJustDecodeBounds is required; otherwise the second decode also returns null.
	 */
	private static void setInSampleSizeToOptions(BitmapFactory.Options options,
												 int reqWidth,
												 int reqHeight,
												 boolean reqSmallerThenSize) {
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, reqSmallerThenSize);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
	}


	/**
	 * Calculate a power of 2 inSampleSize value for the requested height and width.
	 * @param options - the options holding the bounds of the original bitmap
	 * @param reqWidth - the required width to reach.
	 * @param reqHeight - the required height to reach.
	 * @param reqSmallerThenSize - if true, the size is not halved when calculating the sample size.
	 * @return a power of 2 bitmap factor that can be used to decode the original bitmap with less resolution.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean reqSmallerThenSize) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;


	    // Example: a 4000x3000 image requested at 1000x750 gets 2 (2000x1500) normally, or 4
	    // (1000x750) when reqSmallerThenSize is true.
	    if (height > reqHeight || width > reqWidth) {

	        int halfHeight = height / 2;
	        int halfWidth = width / 2;

	        // With false, both decoded dimensions stay at least the requested size. With true, one
	        // dimension may fall below it: 3000 wide at 1000 requested gives 4, which is 750 wide.
	        if(reqSmallerThenSize) {
	        	halfHeight = height / 1; // if we allow to have a bitmap smaller then the original size, don't bother to half the size.
	        	halfWidth = width / 1;   // if we allow to have a bitmap smaller then the original size, don't bother to half the size.
	        }
	        // double inSampleSize while both dimensions stay larger than requested
	        while ( halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth ) {
	            inSampleSize *= 2;
	        }
	    }


	    return inSampleSize;
	}

}
