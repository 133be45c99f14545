// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.initializer.AccelerationInitializer: a fixed acceleration.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;

public class AccelerationInitializer implements IParticleInitializer {

	private final float mAccelerationX;
	private final float mAccelerationY;

	public AccelerationInitializer(final float pAccelerationX, final float pAccelerationY) {
		this.mAccelerationX = pAccelerationX;
		this.mAccelerationY = pAccelerationY;
	}

	@Override
	public void onInitializeParticle(final Particle pParticle) {
		pParticle.accelerationX = this.mAccelerationX;
		pParticle.accelerationY = this.mAccelerationY;
	}
}
