// Stand-in for AndEngine (GLES1) org.anddev.andengine.audio.sound.SoundManager: the SoundPool that holds the sounds.
package org.anddev.andengine.audio.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {

	private static final int MAX_STREAMS = 5;

	private SoundPool mSoundPool;

	/**
	 * The pool is created on the first load, unlike AndEngine, which creates it in the
	 * SoundManager constructor.
	 */
	synchronized int load(final AssetFileDescriptor pFileDescriptor) {
		if(this.mSoundPool == null) {
			this.mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		}
		return this.mSoundPool.load(pFileDescriptor, 1);
	}

	synchronized void play(final int pSoundID) {
		if(this.mSoundPool != null) {
			this.mSoundPool.play(pSoundID, 1, 1, 1, 0, 1);
		}
	}

	public synchronized void releaseAll() {
		if(this.mSoundPool != null) {
			this.mSoundPool.release();
			this.mSoundPool = null;
		}
	}
}
