// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.emitter.PointParticleEmitter: spawns particles at one point.
package org.anddev.andengine.entity.particle.emitter;

public class PointParticleEmitter {

	private float mCenterX;
	private float mCenterY;

	public PointParticleEmitter(final float pCenterX, final float pCenterY) {
		this.mCenterX = pCenterX;
		this.mCenterY = pCenterY;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mCenterX = pCenterX;
		this.mCenterY = pCenterY;
	}

	public float getCenterX() {
		return this.mCenterX;
	}

	public float getCenterY() {
		return this.mCenterY;
	}
}
