// Stand-in for AndEngine (GLES1) org.anddev.andengine.entity.particle.Particle: one particle of a ParticleSystem; initializers and modifiers set its fields.
package org.anddev.andengine.entity.particle;

public class Particle {

	public float x;
	public float y;
	public float velocityX;
	public float velocityY;
	public float accelerationX;
	public float accelerationY;
	public float rotation;
	public float scale = 1;
	public float alpha = 1;
	/** Seconds since the particle was spawned. */
	public float lifeTime;
	public boolean dead;
}
