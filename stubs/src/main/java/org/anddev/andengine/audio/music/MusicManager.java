// Stand-in for AndEngine (GLES1) org.anddev.andengine.audio.music.MusicManager: keeps the tracks made so they can be released together.
package org.anddev.andengine.audio.music;

import java.util.ArrayList;

public class MusicManager {

	private final ArrayList<Music> mMusics = new ArrayList<Music>();

	synchronized void add(final Music pMusic) {
		this.mMusics.add(pMusic);
	}

	public synchronized void releaseAll() {
		for(final Music music : this.mMusics) {
			music.release();
		}
		this.mMusics.clear();
	}
}
