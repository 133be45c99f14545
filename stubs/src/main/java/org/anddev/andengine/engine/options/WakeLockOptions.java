// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.options.WakeLockOptions.
package org.anddev.andengine.engine.options;

public enum WakeLockOptions {
	SCREEN_ON
}
