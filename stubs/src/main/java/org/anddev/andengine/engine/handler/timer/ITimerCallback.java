// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.handler.timer.ITimerCallback.
package org.anddev.andengine.engine.handler.timer;

public interface ITimerCallback {
	void onTimePassed(TimerHandler pTimerHandler);
}
