package com.yourname.copterclassic.customs;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * The game's sprite: a Sprite the size of its texture region, placed at x, y.
 */
public class MySprite extends Sprite {

	public MySprite(float aX, float aY, TextureRegion aTextureRegion) {
		super(aX, aY, aTextureRegion);
	}
}
