// Stand-in for AndEngine (GLES1) org.anddev.andengine.audio.sound.SoundFactory: makes a Sound from a file under the assets.
package org.anddev.andengine.audio.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public final class SoundFactory {

	private static String sAssetBasePath = "";

	private SoundFactory() {
	}

	/**
	 * Accepts any path, unlike AndEngine, which throws IllegalStateException unless the path is
	 * empty or ends with a slash.
	 */
	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath;
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final AssetFileDescriptor fd = pContext.getAssets().openFd(sAssetBasePath + pAssetPath);
		try {
			return new Sound(pSoundManager, pSoundManager.load(fd));
		} finally {
			fd.close();
		}
	}
}
