// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.modifier.ScaleModifier: moves a particle's scale from one value to another between two ages (seconds).
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public class ScaleModifier implements IParticleModifier {

	private final float mFromScale;
	private final float mToScale;
	private final float mFromTime;
	private final float mToTime;

	public ScaleModifier(final float pFromScale, final float pToScale, final float pFromTime, final float pToTime) {
		this.mFromScale = pFromScale;
		this.mToScale = pToScale;
		this.mFromTime = pFromTime;
		this.mToTime = pToTime;
	}

	@Override
	public void onUpdateParticle(final Particle pParticle) {
		final float t = pParticle.lifeTime;
		if(t <= this.mFromTime) {
			pParticle.scale = this.mFromScale;
		} else if(t >= this.mToTime) {
			pParticle.scale = this.mToScale;
		} else {
			pParticle.scale = this.mFromScale + (this.mToScale - this.mFromScale) * (t - this.mFromTime) / (this.mToTime - this.mFromTime);
		}
	}
}
