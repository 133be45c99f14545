// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.modifier.AlphaModifier: moves a particle's alpha from one value to another between two ages (seconds).
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public class AlphaModifier implements IParticleModifier {

	private final float mFromAlpha;
	private final float mToAlpha;
	private final float mFromTime;
	private final float mToTime;

	public AlphaModifier(final float pFromAlpha, final float pToAlpha, final float pFromTime, final float pToTime) {
		this.mFromAlpha = pFromAlpha;
		this.mToAlpha = pToAlpha;
		this.mFromTime = pFromTime;
		this.mToTime = pToTime;
	}

	@Override
	public void onUpdateParticle(final Particle pParticle) {
		final float t = pParticle.lifeTime;
		if(t <= this.mFromTime) {
			pParticle.alpha = this.mFromAlpha;
		} else if(t >= this.mToTime) {
			pParticle.alpha = this.mToAlpha;
		} else {
			pParticle.alpha = this.mFromAlpha + (this.mToAlpha - this.mFromAlpha) * (t - this.mFromTime) / (this.mToTime - this.mFromTime);
		}
	}
}
