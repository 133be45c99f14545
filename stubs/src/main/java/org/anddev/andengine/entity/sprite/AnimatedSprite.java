// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.sprite.AnimatedSprite: a sprite that steps through the tiles of its tiled region at a frame rate.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class AnimatedSprite extends Sprite {

	public interface IAnimationListener {
		void onAnimationEnd(AnimatedSprite pAnimatedSprite);
	}

	private final int mTileCount;
	/**
	 * The index only moves through the tiles here. In AndEngine, AnimatedSprite sets it on its
	 * TiledTextureRegion and the sprite shows that tile, but nothing draws it in this stub, whose
	 * Sprite draws a plain box.
	 */
	private int mCurrentTileIndex;
	private boolean mAnimationRunning;
	private float mFrameDuration;
	private float mFrameTime;
	private boolean mLoop;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion.getTileWidth(), pTiledTextureRegion.getTileHeight(), pTiledTextureRegion);
		this.mTileCount = pTiledTextureRegion.getTileCount();
	}

	public AnimatedSprite animate(final long pFrameDurationEach) {
		return this.animate(pFrameDurationEach, true, null);
	}

	public AnimatedSprite animate(final long pFrameDurationEach, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.mFrameDuration = pFrameDurationEach / 1000f;
		this.mLoop = pLoop;
		this.mAnimationListener = pAnimationListener;
		this.mCurrentTileIndex = 0;
		this.mFrameTime = 0;
		this.mAnimationRunning = true;
		return this;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		this.mCurrentTileIndex = pTileIndex;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(this.mAnimationRunning && this.mFrameDuration > 0) {
			this.mFrameTime += pSecondsElapsed;
			while(this.mAnimationRunning && this.mFrameTime >= this.mFrameDuration) {
				this.mFrameTime -= this.mFrameDuration;
				if(this.mCurrentTileIndex + 1 < this.mTileCount) {
					this.mCurrentTileIndex++;
				} else if(this.mLoop) {
					this.mCurrentTileIndex = 0;
				} else {
					this.mAnimationRunning = false;
					if(this.mAnimationListener != null) {
						this.mAnimationListener.onAnimationEnd(this);
					}
				}
			}
		}
	}
}
