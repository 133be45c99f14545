// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.options.TouchOptions: whether touches are handled on the update thread.
package org.anddev.andengine.engine.options;

public class TouchOptions {

	private boolean mRunOnUpdateThread;

	public boolean isRunOnUpdateThread() {
		return this.mRunOnUpdateThread;
	}

	public TouchOptions setRunOnUpdateThread(final boolean pRunOnUpdateThread) {
		this.mRunOnUpdateThread = pRunOnUpdateThread;
		return this;
	}
}
