// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.handler.IUpdateHandler: called by the engine's update loop with the seconds since the last update.
package org.anddev.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
