// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.scene.background.SpriteBackground: a sprite filling the scene behind everything else.
package org.anddev.andengine.entity.scene.background;

import android.graphics.Canvas;

import org.anddev.andengine.entity.sprite.Sprite;

public class SpriteBackground {

	private final Sprite mSprite;

	public SpriteBackground(final Sprite pSprite) {
		this.mSprite = pSprite;
	}

	public void onDraw(final Canvas pCanvas) {
		this.mSprite.drawAsBackground(pCanvas);
	}
}
