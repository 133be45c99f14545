// Stand-in for AndEngine (GLES1) org.anddev.andengine.audio.sound.Sound: a short sound played from its SoundManager's pool.
package org.anddev.andengine.audio.sound;

public class Sound {

	private final SoundManager mSoundManager;
	private final int mSoundID;

	Sound(final SoundManager pSoundManager, final int pSoundID) {
		this.mSoundManager = pSoundManager;
		this.mSoundID = pSoundID;
	}

	public void play() {
		this.mSoundManager.play(this.mSoundID);
	}
}
