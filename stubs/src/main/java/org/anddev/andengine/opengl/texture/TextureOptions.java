// Stand-in for AndEngine (GLES1) org.anddev.andengine.opengl.texture.TextureOptions.
package org.anddev.andengine.opengl.texture;

public enum TextureOptions {
	NEAREST_PREMULTIPLYALPHA,
	BILINEAR_PREMULTIPLYALPHA
}
