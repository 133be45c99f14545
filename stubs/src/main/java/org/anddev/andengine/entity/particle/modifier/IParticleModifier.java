// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.modifier.IParticleModifier: changes a particle as it ages.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public interface IParticleModifier {
	void onUpdateParticle(Particle pParticle);
}
