// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.initializer.VelocityInitializer: a random start velocity within the given ranges.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.util.MathUtils;

public class VelocityInitializer implements IParticleInitializer {

	private final float mMinVelocityX;
	private final float mMaxVelocityX;
	private final float mMinVelocityY;
	private final float mMaxVelocityY;

	public VelocityInitializer(final float pMinVelocityX, final float pMaxVelocityX, final float pMinVelocityY, final float pMaxVelocityY) {
		this.mMinVelocityX = pMinVelocityX;
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMinVelocityY = pMinVelocityY;
		this.mMaxVelocityY = pMaxVelocityY;
	}

	@Override
	public void onInitializeParticle(final Particle pParticle) {
		pParticle.velocityX = MathUtils.random(this.mMinVelocityX, this.mMaxVelocityX);
		pParticle.velocityY = MathUtils.random(this.mMinVelocityY, this.mMaxVelocityY);
	}
}
