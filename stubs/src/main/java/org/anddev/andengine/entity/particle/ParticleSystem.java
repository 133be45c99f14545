// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.ParticleSystem: spawns particles at its emitter at a rate, moves and ages them through its modifiers; each is drawn as a small square.
package org.anddev.andengine.entity.particle;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;
import org.anddev.andengine.entity.particle.modifier.IParticleModifier;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;

public class ParticleSystem extends Entity {

	private final PointParticleEmitter mParticleEmitter;
	private final float mRateMinimum;
	private final float mRateMaximum;
	private final int mParticlesMaximum;
	private final TextureRegion mTextureRegion;
	private final ArrayList<IParticleInitializer> mParticleInitializers = new ArrayList<IParticleInitializer>();
	private final ArrayList<IParticleModifier> mParticleModifiers = new ArrayList<IParticleModifier>();
	private final ArrayList<Particle> mParticles = new ArrayList<Particle>();
	private final Paint mPaint = new Paint();
	private boolean mParticlesSpawnEnabled = true;
	private float mParticlesDueToSpawn;
	private int mBlendFunctionSource;
	private int mBlendFunctionDestination;

	public ParticleSystem(final PointParticleEmitter pParticleEmitter, final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum, final TextureRegion pTextureRegion) {
		this.mParticleEmitter = pParticleEmitter;
		this.mRateMinimum = pRateMinimum;
		this.mRateMaximum = pRateMaximum;
		this.mParticlesMaximum = pParticlesMaximum;
		this.mTextureRegion = pTextureRegion;
	}

	/** Drawing here always blends by the particles' alpha. */
	public void setBlendFunction(final int pSourceBlendFunction, final int pDestinationBlendFunction) {
		this.mBlendFunctionSource = pSourceBlendFunction;
		this.mBlendFunctionDestination = pDestinationBlendFunction;
	}

	public void addParticleInitializer(final IParticleInitializer pParticleInitializer) {
		this.mParticleInitializers.add(pParticleInitializer);
	}

	public void addParticleModifier(final IParticleModifier pParticleModifier) {
		this.mParticleModifiers.add(pParticleModifier);
	}

	public void setParticlesSpawnEnabled(final boolean pParticlesSpawnEnabled) {
		this.mParticlesSpawnEnabled = pParticlesSpawnEnabled;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		synchronized(this.mParticles) {
			final Iterator<Particle> it = this.mParticles.iterator();
			while(it.hasNext()) {
				final Particle particle = it.next();
				particle.lifeTime += pSecondsElapsed;
				particle.velocityX += particle.accelerationX * pSecondsElapsed;
				particle.velocityY += particle.accelerationY * pSecondsElapsed;
				particle.x += particle.velocityX * pSecondsElapsed;
				particle.y += particle.velocityY * pSecondsElapsed;
				for(final IParticleModifier modifier : this.mParticleModifiers) {
					modifier.onUpdateParticle(particle);
				}
				if(particle.dead) {
					it.remove();
				}
			}
			if(this.mParticlesSpawnEnabled) {
				this.mParticlesDueToSpawn += MathUtils.random(this.mRateMinimum, this.mRateMaximum) * pSecondsElapsed;
				while(this.mParticlesDueToSpawn >= 1 && this.mParticles.size() < this.mParticlesMaximum) {
					this.mParticlesDueToSpawn--;
					final Particle particle = new Particle();
					particle.x = this.mParticleEmitter.getCenterX();
					particle.y = this.mParticleEmitter.getCenterY();
					for(final IParticleInitializer initializer : this.mParticleInitializers) {
						initializer.onInitializeParticle(particle);
					}
					for(final IParticleModifier modifier : this.mParticleModifiers) {
						modifier.onUpdateParticle(particle);
					}
					this.mParticles.add(particle);
				}
				this.mParticlesDueToSpawn = Math.min(this.mParticlesDueToSpawn, 1);
			}
		}
	}

	@Override
	protected void drawSelf(final Canvas pCanvas) {
		final int baseColor = this.getColor();
		synchronized(this.mParticles) {
			for(final Particle particle : this.mParticles) {
				this.mPaint.setColor(baseColor);
				this.mPaint.setAlpha(Math.round(255 * Math.max(0, Math.min(1, particle.alpha * this.mAlpha))));
				// Only the region's size is used and its texture is never drawn, whereas AndEngine
				// draws each particle as a sprite showing that region.
				final float halfWidth = this.mTextureRegion.getWidth() * particle.scale / 2;
				final float halfHeight = this.mTextureRegion.getHeight() * particle.scale / 2;
				pCanvas.save();
				pCanvas.rotate(particle.rotation, particle.x, particle.y);
				pCanvas.drawRect(particle.x - halfWidth, particle.y - halfHeight, particle.x + halfWidth, particle.y + halfHeight, this.mPaint);
				pCanvas.restore();
			}
		}
	}
}
