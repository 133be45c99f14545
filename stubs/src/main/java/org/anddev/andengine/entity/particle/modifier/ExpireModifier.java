// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.modifier.ExpireModifier: a particle dies at the given age (seconds).
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public class ExpireModifier implements IParticleModifier {

	private final float mLifeTime;

	public ExpireModifier(final float pLifeTime) {
		this.mLifeTime = pLifeTime;
	}

	@Override
	public void onUpdateParticle(final Particle pParticle) {
		if(pParticle.lifeTime >= this.mLifeTime) {
			pParticle.dead = true;
		}
	}
}
