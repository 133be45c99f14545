// Stand-in for AndEngine (GLES1) org.anddev.andengine.opengl.texture.TextureManager: the textures loaded for drawing.
package org.anddev.andengine.opengl.texture;

import java.util.HashSet;

import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class TextureManager {

	private final HashSet<BitmapTextureAtlas> mTexturesLoaded = new HashSet<BitmapTextureAtlas>();

	/**
	 * The atlases are only recorded in a set. Unlike AndEngine, nothing is sent to the GPU.
	 */
	public synchronized void loadTextures(final BitmapTextureAtlas ... pTextures) {
		for(final BitmapTextureAtlas texture : pTextures) {
			this.mTexturesLoaded.add(texture);
		}
	}
}
