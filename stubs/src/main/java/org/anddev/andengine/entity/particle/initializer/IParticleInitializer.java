// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.initializer.IParticleInitializer: sets up each new particle.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;

public interface IParticleInitializer {
	void onInitializeParticle(Particle pParticle);
}
