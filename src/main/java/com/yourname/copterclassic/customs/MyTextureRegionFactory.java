/*
 * Builds AndEngine texture regions for image assets, each sized to the image's own pixel width and
 * height and placed at a given x, y in an atlas. Both factory methods get that size from
 * imageSize, which opens the asset under the shared static base path and reads only the image
 * header, so no pixels are decoded. The base path is put in front of every later asset path, so
 * set it before the first factory call.
 */
package com.yourname.copterclassic.customs;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Texture regions for images under the assets, the size of the image, at a place in their atlas.
 */
public class MyTextureRegionFactory {

	/**
	 * Joined straight onto each asset path with no separator added, so any slash between the two
	 * must be part of this value.
	 */
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(String aAssetBasePath) {
		sAssetBasePath = aAssetBasePath;
	}

	public static TextureRegion createFromAsset(BitmapTextureAtlas aAtlas, Context aContext, String aAssetPath, int aX, int aY) {
		int[] size = imageSize(aContext, aAssetPath);
		return new TextureRegion(aAtlas, aX, aY, size[0], size[1]);
	}

	/** The image holds aColumns by aRows equal frames. */
	public static TiledTextureRegion createTiledFromAsset(BitmapTextureAtlas aAtlas, Context aContext, String aAssetPath, int aX, int aY,
			int aColumns, int aRows) {
		int[] size = imageSize(aContext, aAssetPath);
		return new TiledTextureRegion(aAtlas, aX, aY, size[0], size[1], aColumns, aRows);
	}

	private static int[] imageSize(Context aContext, String aAssetPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag set, decodeStream fills only outWidth and outHeight and returns no
		// bitmap.
		options.inJustDecodeBounds = true;
		try {
			InputStream in = aContext.getAssets().open(sAssetBasePath + aAssetPath);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset becomes an unchecked exception naming the full path
			// tried, with the IOException kept as its cause.
			throw new IllegalArgumentException("No image " + sAssetBasePath + aAssetPath, e);
		}
		return new int[] { options.outWidth, options.outHeight };
	}
}
